/*
 * Shows the insurance onboarding screen and finishes with one of two result codes, depending on
 * which button was tapped. These codes equal Login_Signup's -4 and -3, so the caller must know
 * which screen it started.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class TalriliaInsuranceOnboarding extends Activity {
    public static final int RESULT_GOTO_MY_INSURANCE = -4;
    public static final int RESULT_NOTHANKS = -3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_onboarding);
    }

    public void goToMyInsurance(View v) {
        this.setResult(RESULT_GOTO_MY_INSURANCE);
        this.finish();
    }

    public void noThanksOnboarding(View v) {
        this.setResult(RESULT_NOTHANKS);
        this.finish();
    }
}
