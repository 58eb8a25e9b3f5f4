package com.cydavel.ccreading.reader.data;

/**
 * A gift a reader can give a book's author (打赏): its price in coins and the message sent with it.
 */
public class RewardItem {
	private String id;
	private String name;
	private int price;
	private String message;
	/** Image URL. */
	private String icon;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
