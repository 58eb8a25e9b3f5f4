package com.cydavel.ccreader.model;

/**
 * A place in a book: a user bookmark (type 1) with the chapter, the character position in it and
 * the first line shown there.
 */
public class Bookmark {
    public String bookId;
    public String bookName;
    public String author;
    public String source;
    public String chapterId;
    public int chapterIndex;
    public String chapterName;
    /** Character offset of the first line of the marked page in the chapter text. */
    public int position;
    public int pageCount;
    public String title;
    public String content;
    /** Local time as yyyy/MM/dd HH:mm:ss. */
    public String date;
    /** Epoch milliseconds as text. */
    public String time;
    public int type;
    public String extra;
}
