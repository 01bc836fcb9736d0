package com.fenviMex.dvr.model;

/**
 * A file attached to an article; only its URL is cached.
 */
public class ArticleAttachment {

	/**
	 * Null until set. The URL is the only thing kept for an attachment.
	 */
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
