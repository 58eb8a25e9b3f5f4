package com.cydavel.ccreading.reader.data;

import java.io.Serializable;

/**
 * A sub-category handed to BookCateActivity in the "smallcate" list extra.
 */
public class BookCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public BookCategory(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
