/*
 * A plain holder for one advert, with a getter and setter per field and no checks, so every value
 * passes through as given.
 */
package com.fenviMex.dvr.model;

/**
 * An advert row of t_advertisement; type 1 is a cover advert, 2 a slide advert.
 */
public class Advertisement {

	private String title;
	private String subtitle;
	private String summary;
	private String pic;
	private String url;
	/**
	 * Stored as given; nothing here orders or compares by it.
	 */
	private int sortNo;
	/**
	 * A new object holds 0, neither of the kinds the class comment names, until setType is called.
	 */
	private int type;
	private int site;
	private String remark;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getSite() {
		return site;
	}

	public void setSite(int site) {
		this.site = site;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
