package com.cydavel.model;

/**
 * One line of a page: the content element it comes from (-1 for a blank line) and its range
 * [start, end) in the chapter's character stream.
 */
public class TextSpan {
    public int elementIndex;
    public int start;
    public int end;

    public TextSpan(int elementIndex, int start, int end) {
        this.elementIndex = elementIndex;
        this.start = start;
        this.end = end;
    }
}
