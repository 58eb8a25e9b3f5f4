/*
 * Holds one comment's fields, filled either at once by the twelve-argument constructor or one by
 * one through the setters after the empty constructor; no method checks or converts a value. Being
 * Serializable, the whole object, with every field, can travel in an Intent extra.
 */
package com.cydavel.ccreading.reader.data;

import java.io.Serializable;

/**
 * One reader comment on a book (/book/commentlist). Passed between screens in Intent extras.
 */
public class Comment implements Serializable {
	/**
	 * A fixed value keeps the serialization version check from depending on the compiler's
	 * computed default, so adding a field does not by itself stop an older serialized Comment from
	 * loading.
	 */
	private static final long serialVersionUID = 1L;

	private int userSex;
	private String userName;
	private String commentTime;
	private String commentText;
	private int praise;
	private String userId;
	private String commentId;
	private String replys;
	private String avatarUrl;
	/** 1 once this reader has liked the comment. */
	private int liked;
	private int userLevel;
	private int topFlag;

	public Comment() {
	}

	/**
	 * Values are stored as given. Neighbouring String and int parameters share types, so a swapped
	 * pair still compiles and lands in the wrong field.
	 */
	public Comment(int userSex, String userName, String commentTime, String commentText, int praise,
			String userId, String commentId, String replys, String avatarUrl, int liked, int userLevel,
			int topFlag) {
		this.userSex = userSex;
		this.userName = userName;
		this.commentTime = commentTime;
		this.commentText = commentText;
		this.praise = praise;
		this.userId = userId;
		this.commentId = commentId;
		this.replys = replys;
		this.avatarUrl = avatarUrl;
		this.liked = liked;
		this.userLevel = userLevel;
		this.topFlag = topFlag;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCommentId() {
		return commentId;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public int getLiked() {
		return liked;
	}

	public void setLiked(int liked) {
		this.liked = liked;
	}

	@Override
	public String toString() {
		// For logs only: id, name, time, praise count and text, with any null field printed as
		// "null".
		return "Comment[" + commentId + ", " + userName + ", " + commentTime + ", " + praise + ", " + commentText + "]";
	}
}
