package com.cydavel.ccreader.model;

import java.io.Serializable;

public class BookInfo implements Serializable {
    /**
     * Keep this value fixed so instances serialized earlier still deserialize after fields change.
     */
    private static final long serialVersionUID = 8374379247235398129L;
    public String bookId;
    public String title;
    public String summary;
    public String coverUrl;
    public byte type;
    public boolean isLocal = false;

    public boolean finished;

    public String author;

    public String path;

    public int formatVersion = 1;

    public String bookName;

    public String source;

    /** Price of a chapter in coins, as the pay dialog shows it. */
    public int price;

    /** Set once a charged chapter of this book has been read or bought. */
    public boolean paid;

    /** The fields the launchers fill; the reader takes its own fields from them. */
    public long id;
    public String name;
    public String apkName;
    public String zipPath;
    public String unZipPath;
    public int openType;
    public int formatStyle;
    /** Set by the launcher once its login and purchase checks have passed a charged chapter. */
    public boolean isCharged;

}
