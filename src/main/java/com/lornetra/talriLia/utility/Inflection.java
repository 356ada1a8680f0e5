/*
 * Rules are tried in order, and the first whose pattern matches the whole word is applied. The
 * catch-all rule that adds "s" must therefore stay last in PLURALS.
 */
package com.lornetra.talriLia.utility;

/**
 * English noun inflection for the provider headers: "Urgent Care Clinic" to "Urgent Care Clinics" and back.
 * Only the last word changes, keeping its case.
 */
public class Inflection {

    /**
     * Because .* is greedy, only the word's ending decides. "Clinic" reaches the last rule and
     * becomes "Clinics", and "Pharmacy" becomes "Pharmacies". "Day" has a vowel before y, so it
     * falls through to "Days", and "Knife" becomes "Knives".
     */
    private static final String[][] PLURALS = {
            {"(?i)(.*)(quiz)$", "$1$2zes"},
            {"(?i)(.*[^aeiou])y$", "$1ies"},
            {"(?i)(.*)(x|ch|ss|sh|s|z)$", "$1$2es"},
            {"(?i)(.*)(fe)$", "$1ves"},
            {"(?i)(.*)$", "$1s"},
    };

    /**
     * The last rule requires a non-s before the final s, so a word like "Class" matches nothing
     * and comes back unchanged.
     */
    private static final String[][] SINGULARS = {
            {"(?i)(.*[^aeiou])ies$", "$1y"},
            {"(?i)(.*)(x|ch|ss|sh|z)es$", "$1$2"},
            {"(?i)(.*)ves$", "$1fe"},
            {"(?i)(.*[^s])s$", "$1"},
    };

    public static String pluralize(String word) {
        return inflect(word, PLURALS);
    }

    public static String singularize(String word) {
        return inflect(word, SINGULARS);
    }

    private static String inflect(String word, String[][] rules) {
        // Null and blank input are returned as they are.
        if (word == null || word.trim().length() == 0) {
            return word;
        }
        for (String[] rule : rules) {
            if (word.matches(rule[0])) {
                return word.replaceFirst(rule[0], rule[1]);
            }
        }
        return word;
    }
}
