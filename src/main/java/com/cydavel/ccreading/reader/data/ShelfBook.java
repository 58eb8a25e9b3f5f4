/*
 * Holds one bookshelf tile with plain getters and setters and no logic, storing each value exactly
 * as passed, nulls included. The two times use different scales, so lastReadTime and updateTime
 * cannot be compared with each other or subtracted.
 */
package com.cydavel.ccreading.reader.data;

/**
 * One tile of the bookshelf, filled from a row of goodlook_reader_shujia. Times are longs: the
 * last read time as stored (yyyyMMddHHmmss digits), the update time in epoch milliseconds.
 */
public class ShelfBook {
	private String bookId;
	private String bookName;
	private String author;
	private String description;
	private String coverUrl;
	private String chapterName;
	private String readProgress;// "chapterId#offset"
	private String serialState;// "0" serializing, "1" finished
	private int catalogueSort;
	private int bookType;// the row's source, where the book is read from
	/**
	 * Compared as numbers these digits order correctly, since they run from year down to second at
	 * fixed widths, so a later read is a larger value.
	 */
	private long lastReadTime;
	private long updateTime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getReadProgress() {
		return readProgress;
	}

	/**
	 * Kept as one string and never split here, so a caller that needs the offset must split on "#"
	 * itself.
	 */
	public void setReadProgress(String readProgress) {
		this.readProgress = readProgress;
	}

	public String getSerialState() {
		return serialState;
	}

	public void setSerialState(String serialState) {
		this.serialState = serialState;
	}

	public void setCatalogueSort(int catalogueSort) {
		this.catalogueSort = catalogueSort;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}

	/**
	 * The source stored by setBookType is read back only here, under a different name.
	 */
	public int getReadFrom() {
		return bookType;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
}
