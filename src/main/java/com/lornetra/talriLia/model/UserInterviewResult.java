/*
 * Stores a user's chosen gender and age range, maps each choice to server, display and clickstream
 * codes through two enums, and persists the choices in a private SharedPreferences file. Values
 * are saved by enum constant name and read back with valueOf, so saved strings and constant names
 * must stay in step. Renaming a constant makes previously saved values fail to load.
 */
package com.lornetra.talriLia.model;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInterviewResult {
    public static enum GENDER {
        MALE("2", "Male", "male"), FEMALE("1", "Female", "female");

        public final String SERVER_CODE;
        public final String DISPLAY_TEXT;
        public final String CLICKSTREAM_TEXT;

        GENDER(String serverCode, String displayText, String clickstreamText) {
            this.SERVER_CODE = serverCode;
            this.DISPLAY_TEXT = displayText;
            this.CLICKSTREAM_TEXT = clickstreamText;
        }
    }

    /**
     * Each constant carries a label, a server code, a clickstream text and minimum and maximum
     * ages, such as 6 and 17 for AGE_GROUP_2. The constructor widens the int bounds to Long.
     */
    public static enum AGE_RANGE {
        AGE_GROUP_1("0-5", "2", "0_5", 0, 5), AGE_GROUP_2("6-17", "12", "6_17", 6, 17),
        AGE_GROUP_3("18-59", "30", "18_59", 18, 59), AGE_GROUP_4("60+", "60", "60", 60, 100);

        public final String AGE_RANGE_TEXT;
        public final String SERVER_CODE;
        public final String CLICKSTREAM_TEXT;
        public final Long MIN_AGE;
        public final Long MAX_AGE;

        AGE_RANGE(String ageRangeText, String serverCode, String clickstreamText, Integer minAge, Integer maxAge) {
            this.AGE_RANGE_TEXT = ageRangeText;
            this.SERVER_CODE = serverCode;
            this.CLICKSTREAM_TEXT = clickstreamText;
            this.MIN_AGE = minAge.longValue();
            this.MAX_AGE = maxAge.longValue();
        }
    }

    private static final String SP_KEY = "com.lornetra.talriLia.model.UserInterviewResult";
    private static final String SP_KEY_GENDER = SP_KEY + ".GENDER";
    private static final String SP_KEY_AGE_RANGE = SP_KEY + ".AGE_RANGE";

    private GENDER gender;
    private AGE_RANGE ageRange;


    /**
     * Missing keys fall back to MALE and AGE_GROUP_3. The age default uses toString, which equals
     * the constant name because the enum does not override it. A stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static UserInterviewResult getFromSaved(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE);
        String gender = sp.getString(SP_KEY_GENDER, GENDER.MALE.name());
        String ageRange = sp.getString(SP_KEY_AGE_RANGE, AGE_RANGE.AGE_GROUP_3.toString());

        UserInterviewResult.GENDER genderEnum;
        UserInterviewResult.AGE_RANGE ageRangeEnum;

        genderEnum = UserInterviewResult.GENDER.valueOf(gender);
        ageRangeEnum = UserInterviewResult.AGE_RANGE.valueOf(ageRange);

        UserInterviewResult result = new UserInterviewResult();
        result.setGender(genderEnum);
        result.setAgeRange(ageRangeEnum);

        return result;
    }

    /**
     * Both values must be set, since name() is called on each. apply writes the change
     * asynchronously.
     */
    public static void save(Context context, UserInterviewResult interview) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit();

        editor.putString(SP_KEY_GENDER, interview.getGender().name());
        editor.putString(SP_KEY_AGE_RANGE, interview.getAgeRange().name());
        editor.apply();
    }

    /**
     * Updates only the gender key and leaves any saved age range in place.
     */
    public static void saveGender(Context context, GENDER gender) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(SP_KEY_GENDER, gender.name());
        editor.apply();
    }

    public static void saveAgeRange(Context context, AGE_RANGE ageRange) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SP_KEY, Context.MODE_PRIVATE).edit();
        editor.putString(SP_KEY_AGE_RANGE, ageRange.name());
        editor.apply();
    }

    public GENDER getGender() {
        return gender;
    }

    public void setGender(GENDER gender) {
        this.gender = gender;
    }

    public AGE_RANGE getAgeRange() {
        return ageRange;
    }

    public void setAgeRange(AGE_RANGE ageRange) {
        this.ageRange = ageRange;
    }
}
