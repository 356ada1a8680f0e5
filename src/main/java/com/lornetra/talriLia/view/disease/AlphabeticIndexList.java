/*
 * Extends ArrayList directly, so all list operations apply. addItem only wraps a name and an id,
 * which may be null, in an immutable Item.
 */
package com.lornetra.talriLia.view.disease;

import java.util.ArrayList;

/**
 * Condition names with their ids, in the order added, for the filterable condition lists.
 */
public class AlphabeticIndexList extends ArrayList<AlphabeticIndexList.Item> {

	private static final long serialVersionUID = 1L;

	public static class Item {
		private final String mName;
		private final Integer mId;

		public Item(String name, Integer id) {
			mName = name;
			mId = id;
		}

		public String getName() {
			return mName;
		}

		public Integer getId() {
			return mId;
		}

		/**
		 * Returns the name, so widgets that show items through toString display it.
		 */
		@Override
		public String toString() {
			return mName;
		}
	}

	public void addItem(String name, Integer id) {
		add(new Item(name, id));
	}
}
