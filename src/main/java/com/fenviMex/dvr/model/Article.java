/*
 * Carries one article's author, channel, category, text, cover, location, counters and flags as
 * plain fields, with a getter and setter each and no checks or logic. The only value set at
 * construction is the attachment list, which starts empty; string fields start null and int fields
 * start at 0.
 */
package com.fenviMex.dvr.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An article cached in t_article_local_data; its attachments are never null.
 */
public class Article {

	private String articleId;
	private String userId;
	private String userHeadpic;
	private String nickname;
	/**
	 * Kept as text; no date parsing or format check happens here.
	 */
	private String uploadTime;
	private String channelId;
	private String channelSubtitle;
	private String articleCategory;
	private String categorySubtitle;
	private String title;
	private String summary;
	private String commentSummary;
	private String coverImage;
	/**
	 * The coordinates and the address are kept as text; nothing here parses them or checks a
	 * range.
	 */
	private String locationLongitude;
	private String locationLatitude;
	private String locationAddress;
	/**
	 * The counters are plain ints with no bounds; nothing here keeps them non-negative or ties
	 * them to the flags below.
	 */
	private int clickCount;
	private int praiseCount;
	private int favorityCount;
	private int commentCount;
	private int total;
	private int type;
	/**
	 * These markers are ints, not booleans, and read 0 until set; the class gives no meaning to
	 * any value.
	 */
	private int isTop;
	private int isHot;
	private int isRed;
	private int favoriteFlag;
	private int praiseFlag;
	/**
	 * Created along with each article, so a fresh article reports an empty list rather than null.
	 */
	private List<ArticleAttachment> attachments = new ArrayList<>();

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserHeadpic() {
		return userHeadpic;
	}

	public void setUserHeadpic(String userHeadpic) {
		this.userHeadpic = userHeadpic;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelSubtitle() {
		return channelSubtitle;
	}

	public void setChannelSubtitle(String channelSubtitle) {
		this.channelSubtitle = channelSubtitle;
	}

	public String getArticleCategory() {
		return articleCategory;
	}

	public void setArticleCategory(String articleCategory) {
		this.articleCategory = articleCategory;
	}

	public String getCategorySubtitle() {
		return categorySubtitle;
	}

	public void setCategorySubtitle(String categorySubtitle) {
		this.categorySubtitle = categorySubtitle;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getCommentSummary() {
		return commentSummary;
	}

	public void setCommentSummary(String commentSummary) {
		this.commentSummary = commentSummary;
	}

	public String getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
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

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public void setPraiseCount(int praiseCount) {
		this.praiseCount = praiseCount;
	}

	public int getFavorityCount() {
		return favorityCount;
	}

	public void setFavorityCount(int favorityCount) {
		this.favorityCount = favorityCount;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}

	public int getIsRed() {
		return isRed;
	}

	public void setIsRed(int isRed) {
		this.isRed = isRed;
	}

	public int getFavoriteFlag() {
		return favoriteFlag;
	}

	public void setFavoriteFlag(int favoriteFlag) {
		this.favoriteFlag = favoriteFlag;
	}

	public int getPraiseFlag() {
		return praiseFlag;
	}

	public void setPraiseFlag(int praiseFlag) {
		this.praiseFlag = praiseFlag;
	}

	/**
	 * Hands out the list itself, so adding to or removing from the result changes this article.
	 */
	public List<ArticleAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Stores the given list reference without copying it and replaces the default empty list;
	 * later changes the caller makes to that list show up here.
	 */
	public void setAttachments(List<ArticleAttachment> attachments) {
		this.attachments = attachments;
	}
}
