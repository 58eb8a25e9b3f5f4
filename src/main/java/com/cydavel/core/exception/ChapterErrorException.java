package com.cydavel.core.exception;

/**
 * The chapter content could not be read or parsed.
 */
public class ChapterErrorException extends Exception {

    public ChapterErrorException() {
        super();
    }
}
