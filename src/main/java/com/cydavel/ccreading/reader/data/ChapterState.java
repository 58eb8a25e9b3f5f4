package com.cydavel.ccreading.reader.data;

import com.cydavel.ccreader.application.ReaderApplication;
import com.cydavel.ccreader.util.UserConfig;

/**
 * The purchase state of a charged chapter as the server tells it: the user's coin balance, the
 * price (coins, and in RMB) and how it is sold ("book", "chapter" or "wordsNum"). A bought
 * chapter is free to read.
 */
public class ChapterState {
	private int balance;
	private int rmbPrice;
	private int price;
	private String priceType;
	private boolean charged;
	private boolean bought;
	private boolean free;
	private boolean needBuy;
	private boolean bookPurchase;

	public ChapterState(int balance, int rmbPrice, int price, String priceType, boolean charged,
			boolean bought, boolean free) {
		this.balance = balance;
		this.rmbPrice = rmbPrice;
		this.price = price;
		this.priceType = priceType;
		this.charged = charged;
		this.bought = bought;
		this.free = free;
	}

	public int getBalance() {
		return balance;
	}

	public int getPrice() {
		return price;
	}

	public String getPriceType() {
		return priceType;
	}

	public String getBuyType() {
		return priceType;
	}

	public boolean isBought() {
		return bought;
	}

	public boolean isPurchased() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	public boolean isFree() {
		return free || !charged;
	}

	public boolean isNeedBuy() {
		return needBuy;
	}

	public void setNeedBuy(boolean needBuy) {
		this.needBuy = needBuy;
	}

	public boolean isBookPurchase() {
		return bookPurchase;
	}

	public void setBookPurchase(boolean bookPurchase) {
		this.bookPurchase = bookPurchase;
	}

	/** The user's auto-buy setting: charged chapters are bought without asking. */
	public boolean isAutoBuy() {
		return UserConfig.getInstance(ReaderApplication.getContext()).isAutoBuy();
	}
}
