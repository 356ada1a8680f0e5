/*
 * Shows the account splash screen, where the user can log in, sign up or skip. Each button handler
 * logs an analytics event and sets a result code for the caller, then closes the screen. The
 * layout depends on whether DocumentDatabase reports zero-user data.
 */
package com.lornetra.talriLia;

import android.os.Bundle;
import android.view.View;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.my.DocumentDatabase;

public class Login_Signup extends AppointmentBaseActivity {

    /**
     * These values match TalriliaInsuranceOnboarding's codes of -4 and -3, so a caller must know
     * which activity it launched before reading the result.
     */
    public static final int RESULT_LOGIN = -4;
    public static final int RESULT_NOTHANKS = -3;
    /**
     * -5 is the one code here that TalriliaInsuranceOnboarding does not also use.
     */
    public static final int RESULT_SIGNUP = -5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsService.showAccountSplashScreen(this);

        DocumentDatabase docodb = new DocumentDatabase(mContext);
        // True selects the layout variant for users who already have data stored on the device.
        boolean flag = docodb.zeroUserDataExists();
        if (flag) {
            setContentView(R.layout.login_signedup_existing_data);
        } else {
            setContentView(R.layout.login_signedup);
        }
    }

    public void onLoginClicked(View v) {
        AnalyticsService.trackAccountSplashLoginClicked(this);

        MyApplication.kochavaEvent("Intent to Login 2", null);
        // The result is set before onLoginOrSignup finishes the activity, so the caller receives
        // it.
        this.setResult(RESULT_LOGIN);
        onLoginOrSignup(false);
    }

    public void onSignUpClicked(View v) {
        AnalyticsService.trackAccountSplashRegisterClicked(this);
        MyApplication.kochavaEvent("Intent to Register 2", null);
        this.setResult(RESULT_SIGNUP);
        onLoginOrSignup(true);
    }

    public void noThanksOnLogin(View v) {
        AnalyticsService.trackAccountSplashSkipClicked(this);

        captureData("first_launch_create_account", 0, "no_thanks", null);
        this.setResult(RESULT_NOTHANKS);
        this.finish();
    }

    /**
     * Login and sign-up both just finish here; the caller tells them apart only by the result code
     * set beforehand.
     */
    private void onLoginOrSignup(boolean signUp) {
        this.finish();
    }

    @Override
    protected String getLoginSource() {
        return "login_signedup";
    }
}
