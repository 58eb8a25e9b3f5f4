/*
 * Holds one reading position in a book as start, length and offset, plus metadata such as chapter,
 * path, colour, note and style. The no-argument constructor fills the numeric fields with -1, or
 * with 0 for color and flag, and the strings with "". equals and hashCode cover the same thirteen
 * fields and leave extra out.
 */
package com.cydavel.ccreader.progress;

import java.util.Objects;

/**
 * 阅读进度类
 */
public class ReadingProgress {

    /**
     * Starts at -1 from the no-argument constructor.
     */
    private int start;
    private int length;
    private int color;

    private int offset;

    private int flag;
    private long bookId;
    private String chapterName;
    private String bookPath;
    private String title;
    private String author;
    private String note;

    private long timestamp;

    private int style;

    /**
     * timestamp is left at 0 here. extra is declared further down without an initializer, so the
     * "" assigned at the end of this constructor stands.
     */
    public ReadingProgress() {
        bookId = -1;
        start = -1;
        length = -1;
        chapterName = "";
        color = 0;
        bookPath = "";
        offset = -1;
        flag = 0;
        author = "";
        note = "";
        title = "";
        style = -1;
        extra = "";
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setBookId(long id) {
        bookId = id;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Only start and length are compared; a change of offset alone does not count as a change.
     */
    public boolean hasChanged(int start, int length) {
        // With stored start 100 and length 20, hasChanged(100, 20) is false and hasChanged(100,
        // 25) is true.
        return this.start != start || this.length != length;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * The int bookId widens to long. note, title and author stay null and timestamp and flag stay
     * 0, so the result never equals an instance built by the no-argument constructor, which uses
     * "".
     */
    public ReadingProgress(int bookId, int start, int chapterYOffset,
                           String chapterName, int color, int offset, String bookPath,
                           int style, String extra) {
        this.bookId = bookId;
        this.start = start;
        this.length = color;
        this.color = color;
        this.chapterName = chapterName;
        this.bookPath = bookPath;
        this.offset = offset;
        this.style = style;
        this.extra = extra;
    }

    /**
     * Left out of equals and hashCode, so two progresses that differ only in extra compare equal.
     */
    private String extra;

    /**
     * Requires the exact same class, so a subclass instance never equals a plain ReadingProgress.
     * String fields are compared null-safely.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null)
            return false;
        if (getClass() != o.getClass())
            return false;
        ReadingProgress localReadProgress = (ReadingProgress) o;
        if (color != localReadProgress.color)
            return false;
        if (offset != localReadProgress.offset)
            return false;
        if (note == null) {
            if (localReadProgress.note != null)
                return false;
        } else if (!note.equals(localReadProgress.note))
            return false;
        if (title == null) {
            if (localReadProgress.title != null)
                return false;
        } else if (!title.equals(localReadProgress.title))
            return false;
        if (bookPath == null) {
            if (localReadProgress.bookPath != null)
                return false;
        } else if (!bookPath.equals(localReadProgress.bookPath))
            return false;
        if (author == null) {
            if (localReadProgress.author != null)
                return false;
        } else if (!author.equals(localReadProgress.author))
            return false;
        if (length != localReadProgress.length)
            return false;
        if (timestamp != localReadProgress.timestamp)
            return false;
        if (bookId != localReadProgress.bookId)
            return false;
        if (chapterName == null) {
            if (localReadProgress.chapterName != null)
                return false;
        } else if (!chapterName.equals(localReadProgress.chapterName))
            return false;
        if (start != localReadProgress.start)
            return false;
        if (flag != localReadProgress.flag)
            return false;
        if (style != localReadProgress.style)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(color, offset, note, title, bookPath, author, length, timestamp, bookId,
                chapterName, start, flag, style);
    }
}
