/*
 * Small static helpers for membership tests, joining list or cursor values into one string, and
 * finding the first keyword contained in a string.
 */
package com.lornetra.talriLia.common.util;

import android.database.Cursor;

import java.util.List;

public class IterUtil {
	private static final String TAG = IterUtil.class.getSimpleName();
	
	/**
	 * Matches on null-to-null or obj.equals(s), so in(null, "a", null) is true and in("a") with no
	 * candidates is false.
	 */
	public static boolean in(Object obj, Object... objs) {
		for (Object s : objs) {
			if ((s == null && obj == null) || (obj != null && obj.equals(s))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Elements go through String.valueOf, so a null element appears as "null"; the separator only
	 * goes between items, e.g. [1,2,3] with "," gives "1,2,3".
	 */
	public static String join(List<Object> list, String separator) {
		if (list.isEmpty()) {
			return "";
		}
		StringBuffer joins = new StringBuffer();
		int listSize = list.size();
		for (int i=0; i<listSize-1; i++) {
			joins.append(String.valueOf(list.get(i))).append(separator);
		}
		joins.append(String.valueOf(list.get(listSize-1)));
		return joins.toString();
	}
	/**
	 * Moves the cursor row by row and leaves it on the last row, so callers must reposition it
	 * before reading again.
	 */
	public static String join(Cursor csr, String separator, int colIdx) {
		int count = csr.getCount();
		if (count == 0) {
			return "";
		}
		StringBuffer joins = new StringBuffer();
		for (int i=0; i<count-1; i++) {
			csr.moveToPosition(i);
			joins.append(csr.getString(colIdx)).append(separator);
		}
		csr.moveToLast();
		joins.append(csr.getString(colIdx));
		return joins.toString();
	}
	
	/**
	 * Returns the first keyword in array order that occurs anywhere in str, or null when none
	 * does.
	 */
	public static String matchOneOf(String str, String[] keywords) {
		String matchedString = null;
		for (String key : keywords) {
			if (str.contains(key)) {
				matchedString = key;
				break;
			}
		}
		return matchedString;
	}
}
