/*
 * Two static text helpers: one capitalizes the '-'-separated parts of a string and joins them, the
 * other reads a whole stream into a string.
 */
package com.lornetra.talriLia.healthrecord.healthvault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	/**
	 * Capitalizes each part between '-' and joins the parts: "blood -pressure" becomes
	 * "Blood Pressure", "images" becomes "Images".
	 */
	public static String toCamelCase(String text) {
		StringBuilder builder = new StringBuilder();
		for (String part : text.split("-")) {
			if (part.length() > 0) {
				// Empty parts are skipped, so "a--b" gives "AB"; spaces are kept, which is what
				// separates the words of "Blood Pressure". The case changes use the default
				// locale.
				builder.append(part.substring(0, 1).toUpperCase()).append(part.substring(1).toLowerCase());
			}
		}
		return builder.toString();
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String inputStreamToString(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = stream.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			// Closed in finally, so the stream is closed even when a read throws.
			stream.close();
		}
		return bytes.toString("UTF-8");
	}
}
