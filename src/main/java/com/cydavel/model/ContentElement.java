package com.cydavel.model;

/**
 * One piece of chapter content: a run of text or an image. Start and end are offsets in the
 * chapter's character stream, end exclusive.
 */
public abstract class ContentElement {
    protected int start;
    protected int end;

    /** "text" or "image". */
    public abstract String getType();

    public int getEndPosition() {
        return end;
    }
}
