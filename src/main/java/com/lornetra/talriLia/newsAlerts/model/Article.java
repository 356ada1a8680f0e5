/*
 * Plain Serializable value object for one news article, with no logic beyond getters and setters.
 * NewsAlertsDbManager builds these field by field from query rows and writes them back into its
 * table.
 */
package com.lornetra.talriLia.newsAlerts.model;

import java.io.Serializable;

public class Article implements Serializable {

	/**
	 * The server's article id, kept in the article_id column rather than the table's own
	 * autoincrement id.
	 */
	private int mId;
	private String mDate;
	private String mTitle;
	private String mType;
	private String mText;
	private String mSource;
	private String mCreatedAt;
	private String mUpdatedAt;
	/**
	 * Stored in a decimal column and used by NewsAlertsDbManager as the sort key, newest first.
	 */
	private double mLastUpdate;
	private String mLastDeletedAt;
	private String mDeletedAt;
	private int mCategoryId;
	/**
	 * Persisted as the text "true" or "false" and read back with Boolean.parseBoolean, so any
	 * other stored text, or null, reads as false.
	 */
	private boolean mIsSaved;
	/**
	 * Set to the number of rows the query returned, so every article from one result carries the
	 * same value.
	 */
	private int mTotalArticlesCount;
	
	public int getCategoryId() {
		return mCategoryId;
	}
	public String getCreatedAt() {
		return mCreatedAt;
	}
	public String getDate() {
		return mDate;
	}
	public String getDeletedAt() {
		return mDeletedAt;
	}
	public int getId() {
		return mId;
	}
	public boolean getIsSaved() {
		return mIsSaved;
	}
	public String getLastDeletedAt() {
		return mLastDeletedAt;
	}
	public double getLastUpdate() {
		return mLastUpdate;
	}
	public String getSource() {
		return mSource;
	}
	public String getText() {
		return mText;
	}
	public String getTitle() {
		return mTitle;
	}
	public int getTotalArticlesCount() {
		return mTotalArticlesCount;
	}
	public String getType() {
		return mType;
	}
	public String getUpdatedAt() {
		return mUpdatedAt;
	}
	public void setCategoryId(int categoryId) {
		mCategoryId = categoryId;
	}
	public void setCreatedAt(String createdAt) {
		mCreatedAt = createdAt;
	}
	public void setDate(String date) {
		mDate = date;
	}
	public void setDeletedAt(String deletedAt) {
		mDeletedAt = deletedAt;
	}
	public void setId(int id) {
		mId = id;
	}
	public void setIsSaved(boolean isSaved) {
		mIsSaved = isSaved;
	}
	public void setLastDeletedAt(String lastDeletedAt) {
		mLastDeletedAt = lastDeletedAt;
	}
	public void setLastUpdate(double lastUpdate) {
		mLastUpdate = lastUpdate;
	}
	public void setSource(String source) {
		mSource = source;
	}
	public void setText(String text) {
		mText = text;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	/**
	 * The name differs from the getter getTotalArticlesCount; both use mTotalArticlesCount.
	 */
	public void setTotalArticles(int totalArticlesCount) {
		mTotalArticlesCount = totalArticlesCount;
	}
	public void setType(String type) {
		mType = type;
	}
	public void setUpdatedAt(String updatedAt) {
		mUpdatedAt = updatedAt;
	}
}
