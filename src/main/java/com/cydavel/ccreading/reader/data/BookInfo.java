package com.cydavel.ccreading.reader.data;

/**
 * One book of a store list (category, topic, ranking, VIP free books). The lists fill it from
 * replies that name the same things differently (bookcover / coverName, author / authorName,
 * bookmess / intro), so each pair of setters fills one field.
 */
public class BookInfo {
	private String bookId;
	private String bookName;
	private String author;
	private String coverUrl;
	private String description;
	private String source;
	private String sumClick;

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

	public void setAuthorName(String authorName) {
		this.author = authorName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setBookCover(String bookCover) {
		this.coverUrl = bookCover;
	}

	public void setCoverName(String coverName) {
		this.coverUrl = coverName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIntro(String intro) {
		this.description = intro;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSumClick() {
		return sumClick;
	}

	public void setSumClick(String sumClick) {
		this.sumClick = sumClick;
	}
}
