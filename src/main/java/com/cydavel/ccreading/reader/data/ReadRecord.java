/*
 * Plain holder of a history entry's book id, name and date, each a string stored as given; nothing
 * here parses the date.
 */
package com.cydavel.ccreading.reader.data;

/**
 * One entry of the reading history (/book/readLog.htm).
 */
public class ReadRecord {
	private String bookId;
	private String bookName;
	private String date;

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

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
