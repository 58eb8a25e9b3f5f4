package com.cydavel.ccreading.reader.data;

/**
 * One catalogue entry. A chapter is known by its catalogue sort: getId, getChapterId and
 * getCatalogueSort all give it, so its file is BOOK_DIR/<bookId>/<sort>.t wherever it is named.
 * The charge flag is "0" for a free chapter; "1" marks a charged one.
 */
public class Chapter {
	private String bookId;
	private String chapterSort;
	private String chapterName;
	private String chargeFlag = "0";
	private String price;
	private boolean bought;
	private boolean free;
	private boolean readable;
	private String payWay;
	private String payFlag;
	private String payState;
	private String miguBookId;
	private String miguChapterSort;
	private String cmFeeCode;
	private String cmFeeDesc;
	private String cmFlag;
	private String couponAccount;
	private String couponPassword;
	private String downloaded;
	private String readState;
	private String remark;
	private String newFlag;
	private String updateTime;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getChapterSort() {
		return chapterSort;
	}

	public void setChapterSort(String chapterSort) {
		this.chapterSort = chapterSort;
	}

	public String getId() {
		return chapterSort;
	}

	public String getChapterId() {
		return chapterSort;
	}

	public String getCatalogueSort() {
		return chapterSort;
	}

	public void setCatalogueSort(String catalogueSort) {
		this.chapterSort = catalogueSort;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getName() {
		return chapterName;
	}

	public String getTitle() {
		return chapterName;
	}

	public String getCatalogueName() {
		return chapterName;
	}

	public void setCatalogueName(String catalogueName) {
		this.chapterName = catalogueName;
	}

	public String getChargeFlag() {
		return chargeFlag;
	}

	public String getFeeFlag() {
		return chargeFlag;
	}

	public String getNeedPay() {
		return chargeFlag;
	}

	public void setNeedPay(String needPay) {
		this.chargeFlag = needPay;
	}

	/** A free flag of "1" marks a free chapter, "0" a charged one. */
	public void setFreeFlag(String freeFlag) {
		this.chargeFlag = "1".equals(freeFlag) ? "0" : "1";
	}

	/** The price once the server has told it; until then "0" for a free chapter. */
	public String getPrice() {
		return price != null ? price : chargeFlag;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isBought() {
		return bought;
	}

	public void setBought(boolean bought) {
		this.bought = bought;
	}

	/** Set when the server serves a charged chapter for free. */
	public boolean isLimitedFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	public String getPayWay() {
		return payWay;
	}

	public void setPayWay(String payWay) {
		this.payWay = payWay;
	}

	public String getPayType() {
		return payWay;
	}

	public String getPayFlag() {
		return payFlag;
	}

	public String getPayState() {
		return payState;
	}

	public void setPayState(String payState) {
		this.payState = payState;
	}

	/** The server's message when the chapter could not be delivered. */
	public String getErrorMessage() {
		return payState;
	}

	public String getMiguBookId() {
		return miguBookId;
	}

	public void setMiguBookId(String miguBookId) {
		this.miguBookId = miguBookId;
	}

	public String getMiguChapterSort() {
		return miguChapterSort;
	}

	public void setMiguChapterSort(String miguChapterSort) {
		this.miguChapterSort = miguChapterSort;
	}

	public String getCmBookId() {
		return miguBookId;
	}

	public String getCmChapterId() {
		return miguChapterSort;
	}

	public String getCmFeeCode() {
		return cmFeeCode;
	}

	public String getCmFeeDesc() {
		return cmFeeDesc;
	}

	public String getCmFlag() {
		return cmFlag;
	}

	public String getCouponAccount() {
		return couponAccount;
	}

	public void setCouponAccount(String couponAccount) {
		this.couponAccount = couponAccount;
	}

	public String getCouponPassword() {
		return couponPassword;
	}

	public void setCouponPassword(String couponPassword) {
		this.couponPassword = couponPassword;
	}

	public void setDownloaded(String downloaded) {
		this.downloaded = downloaded;
	}

	public void setDownloadFlag(String downloadFlag) {
		this.downloaded = downloadFlag;
	}

	/** Content that did not come from the book server is sent back to fill its cache. */
	public boolean needUploadContent() {
		return readable && !"1".equals(downloaded);
	}

	public void setReadState(String readState) {
		this.readState = readState;
	}

	public void setReadFlag(String readFlag) {
		this.readState = readFlag;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setNewFlag(String newFlag) {
		this.newFlag = newFlag;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
