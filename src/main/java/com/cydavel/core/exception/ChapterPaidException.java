package com.cydavel.core.exception;

/**
 * The chapter is billed by phone and not yet paid; the message carries the chapter's raw marker line.
 */
public class ChapterPaidException extends Exception {

    public ChapterPaidException(String message) {
        super(message);
    }
}
