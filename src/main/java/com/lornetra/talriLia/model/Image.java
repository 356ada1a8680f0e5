/*
 * Describes one picture by an integer id, a full image URL, four thumbnail URLs and a source
 * string; the thumbnails come as regular and retina forms, each in a plain and a desktop variant.
 * Nothing checks or links these fields: each setter overwrites one field, and each getter returns
 * it unchanged.
 */
package com.lornetra.talriLia.model;

public class Image {
	
	/**
	 * No constructor is declared, so mId is 0 and every string field is null until its setter
	 * runs.
	 */
	private int mId;
	private String mImageUrl;
	private String mThumbnailUrl;
	private String mThumbnailUrlRetina;
	private String mDesktopThumbnailUrl;
	private String mDesktopThumbnailUrlRetina;
	private String mSource;
	
	public int getId() {
		return mId;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	public String getThumbnailUrlRetina() {
		return mThumbnailUrlRetina;
	}
	
	public String getDesktopThumbnailUrl() {
		return mDesktopThumbnailUrl;
	}
	
	public String getDesktopThumbnailUrlRetina() {
		return mDesktopThumbnailUrlRetina;
	}
	
	public String getSource() {
		return mSource;
	}
	
	public void setId(int id) {
		this.mId = id;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}
	
	public void sethumbnailUrlRetina(String thumbnailUrlRetina) {
		this.mThumbnailUrlRetina = thumbnailUrlRetina;
	}
	
	public void setDesktopThumbnailUrl (String desktopThumbnailUrl) {
		mDesktopThumbnailUrl = desktopThumbnailUrl;
	}
	
	public void setDesktopThumbnailUrlRetina(String desktopThumbnailUrlRetina) {
		mDesktopThumbnailUrlRetina = desktopThumbnailUrlRetina;
	}

	public void setSource(String source) {
		this.mSource = source;
	}
}
