/*
 * Stateless static helpers; only getCategory reads app state, through
 * NewsAlertsConstants.getAllPreferences.
 */
package com.lornetra.talriLia.newsAlerts.util;

import android.content.Context;

import com.lornetra.talriLia.newsAlerts.NewsAlertsConstants;
import com.lornetra.talriLia.newsAlerts.model.Category;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Helpers of the news alerts: the request token hash, installation ids, article dates and
 * category names.
 */
public class NewsAlertUtil {

	/** The SHA-1 of the text's UTF-8 bytes, as 40 lower-case hex digits. */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff turns the signed byte into 0–255, so byte -1 prints as "ff" instead of a
			// sign-extended value. %02x pads single digits, e.g. 10 becomes "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * A random version-4 UUID in its 36-character text form.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/** An article time (seconds since 1970, as the server sends it) as a medium date. */
	public static String getDateString(double seconds) {
		// Seconds are scaled to milliseconds for Date, e.g. 1.5 becomes 1500 ms. The format
		// follows the device's default locale and time zone.
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((long) (seconds * 1000)));
	}

	/** The category with this id, or null if there is none. */
	public static Category getCategory(Context c, int id) {
		// Scans the full category list on every call, and the first category with a matching id
		// wins.
		for (Category category : NewsAlertsConstants.getAllPreferences(c)) {
			if (category.getId() == id) {
				return category;
			}
		}
		return null;
	}
}
