package com.cydavel.core.exception;

/**
 * The requested chapter is not in the book's catalogue.
 */
public class ChapterNotFoundException extends Exception {

    public ChapterNotFoundException() {
        super();
    }
}
