/*
 * Holds a start and end position plus a reversed flag. The constructor stores them as given and
 * does not check that start is at most end.
 */
package com.cydavel.ccreader.model;

public class Range {
    /**
     * 起始位置
     */
    public int start;
    /**
     * 结束位置
     */
    public int end;
    /**
     * 是否反转
     */
    public boolean reversed;

    public Range(int start, int end, boolean reversed) {
        this.start = start;
        this.end = end;
        this.reversed = reversed;
    }
}
