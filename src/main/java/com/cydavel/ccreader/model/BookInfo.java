package com.cydavel.ccreader.model;

import java.io.Serializable;

public class BookInfo implements Serializable {
    /**
     * Keep this value fixed so instances serialized earlier still deserialize after fields change.
     */
    private static final long serialVersionUID = 8374379247235398129L;
    public long bookId;
    public String title;
    public String summary;
    public String coverUrl;
    public byte type;
    public boolean isLocal = false;

    public boolean finished;

    public String author;

    public String path;

    public int formatVersion = 1;

}
