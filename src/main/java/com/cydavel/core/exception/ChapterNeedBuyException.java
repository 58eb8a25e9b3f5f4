package com.cydavel.core.exception;

/**
 * The chapter is charged and not bought: the reader offers the pay dialog.
 */
public class ChapterNeedBuyException extends Exception {

    public ChapterNeedBuyException(String message) {
        super(message);
    }
}
