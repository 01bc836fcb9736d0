/*
 * Holds one click record as plain strings, with a getter and setter each and no checks; every
 * field stays null until set.
 */
package com.fenviMex.dvr.model;

/**
 * One click on an article, a row of t_article_clicks.
 */
public class ArticleClicks {

	private String articleId;
	private String attachId;
	private String userId;
	private String imei;
	/**
	 * The coordinates are text, with no parsing or range check here.
	 */
	private String locationLongitude;
	private String locationLatitude;
	/**
	 * The time is text; nothing here parses or validates it.
	 */
	private String clickTime;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getAttachId() {
		return attachId;
	}

	public void setAttachId(String attachId) {
		this.attachId = attachId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(String locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public String getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(String locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public String getClickTime() {
		return clickTime;
	}

	public void setClickTime(String clickTime) {
		this.clickTime = clickTime;
	}
}
