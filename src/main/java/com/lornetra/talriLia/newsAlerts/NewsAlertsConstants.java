/*
 * Holds shared values for the news alerts feature. One helper builds a code string from a fixed
 * key, the word "android" and the app version. The other returns a new list of the fixed news
 * categories.
 */
package com.lornetra.talriLia.newsAlerts;

import android.content.Context;

import com.lornetra.talriLia.common.R;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.newsAlerts.model.Category;

import java.util.ArrayList;
import java.util.Locale;

public class NewsAlertsConstants {

	/**
	 * Page size; NewsAlertsDbManager uses it as the row limit when reading articles that are not
	 * limited to the newest one.
	 */
	public static final int ARTICLES_PER_PAGE = 25;
	public static final String CATEGORY_CHANGED_FLAG = "isCategoriesChanged";
	public static final String DEVICE_ID_VAR = "deviceId";
	public static final String SECURITY_KEY = "YOUR_SECURITY_KEY";
	public static final String SAVED_NEWS_TEXT = "Saved";
	public static final String RECENT_NEWS_TEXT = "Recent";
	public static final String UNREAD_COUNT_VAR = "unreadCount";

	/**
	 * Parses the app version string as a float and formats it to one decimal, e.g. "3.25" becomes
	 * "3.3" in every locale; a version that is not a plain number throws NumberFormatException.
	 */
	public static String generateSecurityCode(Context c) {
		// The three parts are joined with no separators, e.g. version "3.25" yields SECURITY_KEY
		// followed by "android3.3".
		String securityKey = String.format("%s%s%s", SECURITY_KEY, "android",
				String.format(Locale.US, "%.1f", Float.parseFloat(TalriliaHelper.getAppVersionString(c))));
		return securityKey;
	}

	/**
	 * Builds a new list on each call, each entry created with false as its third argument. Ids are
	 * not in list order: general health (id 7) comes first and health trivia (id 8) last.
	 */
	public static ArrayList<Category> getAllPreferences(Context c) {
		ArrayList<Category> categoryList = new ArrayList<Category>();
		categoryList.add(new Category(7, c
				.getString(R.string.general_health), false));
		categoryList.add(new Category(1, c
				.getString(R.string.mens_health), false));
		categoryList.add(new Category(2, c
				.getString(R.string.womens_health), false));
		categoryList.add(new Category(3, c
				.getString(R.string.senior_health), false));
		categoryList.add(new Category(4, c
				.getString(R.string.child_health), false));
		categoryList.add(new Category(5, c
				.getString(R.string.infant_health), false));
		categoryList.add(new Category(6, c
				.getString(R.string.talrilia_health), false));
		categoryList.add(new Category(8, c
				.getString(R.string.health_trivia), false));
		return categoryList;
	}
}
