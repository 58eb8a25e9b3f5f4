package com.cydavel.model;

/**
 * A paragraph: the range [start, end) of the chapter text it shares with the other elements.
 */
public class TextElement extends ContentElement {
    private StringBuilder source;

    public void setSource(StringBuilder source) {
        this.source = source;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    @Override
    public String getType() {
        return "text";
    }

    public String getText() {
        if (source == null || start < 0 || end > source.length() || start >= end) {
            return "";
        }
        return source.substring(start, end);
    }
}
