package com.lornetra.talriLia.utils;

public class StringUtils {
	
	public static String toTitleCase(String text) {
		
		// Consecutive spaces give empty words, which are kept as they are.
		String[] words = text.split(" ");
		StringBuilder builder = new StringBuilder();
		
		// If the text starts with a space, the first word is empty and is kept as it is.
		if (words[0].length() > 0) {
			builder.append(Character.toUpperCase(words[0].charAt(0)) + words[0].subSequence(1, words[0].length()).toString().toLowerCase());
		}
		for (int i = 1; i < words.length; i++) {
			builder.append(" ");
			if (words[i].length() > 0) {
				builder.append(Character.toUpperCase(words[i].charAt(0)) + words[i].subSequence(1, words[i].length()).toString().toLowerCase());
			}
		}

		return builder.toString();
	}
}
