/*
 * Holds one channel's id, title and subtitle as a mutable bean; each getter returns what its
 * setter last stored, which is 0 or null before any set.
 */
package com.fenviMex.dvr.model;

/**
 * A channel, a row of t_channel.
 */
public class ChannelInfo {

	private int channelId;
	private String title;
	private String subtitle;

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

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
}
