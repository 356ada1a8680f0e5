/*
 * An immutable search-result row holding its title, text, drawable resource id and term id.
 * toString gives the title, which is what a plain list adapter shows.
 */
package com.lornetra.talriLia.model;

/**
 * One row of the search results: the term's title, a line of text, the icon of its kind and the
 * term id.
 */
public class SearchResultItem {
	private String title;
	private String text;
	private int drawableResourceId;
	private long termId;

	public SearchResultItem(String title, String text, int drawableResourceId, long termId) {
		this.title = title;
		this.text = text;
		this.drawableResourceId = drawableResourceId;
		this.termId = termId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getDrawableResourceId() {
		return drawableResourceId;
	}

	public long getTermId() {
		return termId;
	}

	@Override
	public String toString() {
		return title;
	}
}
