package com.cydavel.core.exception;

/**
 * The chapter content has to come through a carrier billing order.
 */
public class ChapterNeedDownloadException extends Exception {

    public ChapterNeedDownloadException() {
        super();
    }
}
