/*
 * Plain holder: id and label are fixed at construction, and only the selection can change
 * afterwards.
 */
package com.lornetra.talriLia.newsAlerts.model;

/**
 * A news-alert category the user can follow: its server id, its label and whether it is chosen.
 */
public class Category {
	private int id;
	private String label;
	private boolean selected;

	public Category(int id, String label, boolean selected) {
		this.id = id;
		this.label = label;
		this.selected = selected;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Returns the label so that widgets showing items through toString display it.
	 */
	@Override
	public String toString() {
		return label;
	}
}
