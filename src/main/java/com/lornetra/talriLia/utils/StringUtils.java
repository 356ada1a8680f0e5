package com.lornetra.talriLia.utils;

public class StringUtils {
	
	public static String toTitleCase(String text) {
		
		// Consecutive spaces give empty words, and charAt(0) on them throws.
		String[] words = text.split(" ");
		StringBuilder builder = new StringBuilder();
		
		// If the text starts with a space, nothing is appended and an empty string is returned.
		if (words[0].length() > 0) {
			builder.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
			for (int i = 1; i < words.length; i++) {
				builder.append(" ");
				builder.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
			}
		}

		return builder.toString();
	}
}
