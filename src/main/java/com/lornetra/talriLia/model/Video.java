/*
 * A mutable video record filled by setters: id, title, description, stream and 3gp URLs, thumbnail
 * URL and length text.
 */
package com.lornetra.talriLia.model;

/**
 * A video of the media list: its title, description, stream and 3gp URLs, thumbnail and length.
 */
public class Video {

	/**
	 * All fields start null or 0, since there is no constructor that fills them.
	 */
	private int mId;
	private String mTitle;
	private String mUrl;
	private String m3gpVideoUrl;
	private String mThumbnailUrl;
	private String mDescription;
	/**
	 * The length is kept as text and is not parsed.
	 */
	private String mTime;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * The 3gp URL is held apart from the stream URL, so each can be read on its own.
	 */
	public String get3gpVideoUrl() {
		return m3gpVideoUrl;
	}

	public void set3gpVideoUrl(String videoUrl) {
		this.m3gpVideoUrl = videoUrl;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getTime() {
		return mTime;
	}

	public void setTime(String time) {
		this.mTime = time;
	}
}
