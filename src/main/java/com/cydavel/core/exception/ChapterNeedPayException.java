package com.cydavel.core.exception;

/**
 * The chapter is charged and no user is signed in: the reader asks for login.
 */
public class ChapterNeedPayException extends Exception {

    public ChapterNeedPayException(String message) {
        super(message);
    }
}
