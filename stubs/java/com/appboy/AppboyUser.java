// Stand-in for the Appboy Android SDK (com.appboy), which no registry serves.
package com.appboy;

import android.util.Log;

import com.appboy.enums.Gender;
import com.appboy.enums.Month;

/** The profile of the current messaging user; each change is written to the log under "Appboy". */
public class AppboyUser {
    private final String userId;
    private String email;
    private Gender gender;
    private String dateOfBirth;

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean setEmail(String email) {
        this.email = email;
        Log.i(Appboy.TAG, "user " + userId + " email " + email);
        return true;
    }

    public boolean setGender(Gender gender) {
        this.gender = gender;
        Log.i(Appboy.TAG, "user " + userId + " gender " + gender);
        return true;
    }

    public boolean setDateOfBirth(int year, Month month, int day) {
        dateOfBirth = String.format("%04d-%02d-%02d", year, month.ordinal() + 1, day);
        Log.i(Appboy.TAG, "user " + userId + " date of birth " + dateOfBirth);
        return true;
    }
}
