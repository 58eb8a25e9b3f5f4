package com.cydavel.ccreading.reader.data;

/**
 * A recommended book ("you may also like"): id, name and cover URL.
 */
public class InterestBook {
	private long id;
	private String bookName;
	private String coverUrl;

	public InterestBook(long id, String bookName, String coverUrl) {
		this.id = id;
		this.bookName = bookName;
		this.coverUrl = coverUrl;
	}

	public long getId() {
		return id;
	}

	public String getBookName() {
		return bookName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}
}
