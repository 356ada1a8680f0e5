/*
 * Shows a screen of hotline buttons: each call button looks up a number in the default
 * SharedPreferences, falling back to a string resource, reports the tap to AnalyticsService and
 * opens the dialer with it, while each change button opens a dialog that saves a new number under
 * the same key. onCreate makes this activity the click listener of every button, runs the
 * old-preference migration and then caches the five numbers in fields that seed the edit dialogs.
 * The advice lines button instead opens WebViewSimple with a member-specific URL and a label taken
 * from saved co-brand data when present.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.talrilia.auth.AuthCore;

public class Emergency extends TalriliaBaseActivity implements View.OnClickListener {

    /**
     * Preference keys for the five numbers; each is always read with one matching string resource
     * as default, and onCreate and onClick use the same key/resource pair so reads and writes
     * meet.
     */
    private final static String EMERGENCY_NUMBER_PREFS_KEY = "emergency_number";
    private final static String SUICIDE_NUMBER_PREFS_KEY = "suicide_number";
    private final static String POISON_NUMBER_PREFS_KEY = "poison_number";
    private final static String POLICE_NUMBER_PREFS_KEY = "police_number";
    private final static String DOMESTIC_ABUSE_NUMBER_PREFS_KEY = "domestic_abuse_number";

    /**
     * Co-brand settings loaded once in onCreate; may be null, in which case the advice lines label
     * falls back to a fixed text.
     */
    private NarrowNetworkCoBrandData mCoBrandData;

    /**
     * Cached copies of the stored numbers; they only seed the edit dialog text, since dialing
     * rereads the preference each time.
     */
    String mEmergencyNumber, mDomesticAbuseNumber, mSuicideNumber, mPoliceNumber, mPoisonNumber;
    SharedPreferences mSharedPreferences;
    Button mEmergencyButton;
    private Button mAdviceLinesBtn;
    private TextView mAdviceLinesLabel;

    private static final int BUTTON_BACKGROUND_RESOURCE_ID = R.drawable.normal_button_background;

    /**
     * Callback run after editPhoneNumber has saved a number, so the caller can update its cached
     * field or labels.
     */
    public interface NumberEditorListener
    {
        public void onNumberChange(final String newNumber);
    }

    /**
     * Shows a dialog prefilled with currentNumber; on OK it saves the cleaned entry under prefKey
     * and hands it to listener, while cancel stores nothing.
     */
    private void editPhoneNumber(final String currentNumber,
                                 final String prefKey, final int defaultResourceId,
                                 final int dialogTitle, final NumberEditorListener listener)
    {
        final View numberChangeView = getLayoutInflater().inflate(R.layout.change_hotline_dialog, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(numberChangeView);
        final EditText text = (EditText) numberChangeView.findViewById(R.id.number_text);
        text.setText(currentNumber);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Starting from the stored value, or the resource default, makes an entry that
                // cleans down to nothing re-save that value rather than an empty string; the
                // listener is still called with it.
                String number = mSharedPreferences.getString(prefKey, getString(defaultResourceId));
                // Keeps only digits and hyphens, e.g. " (555) 123-4567 " is trimmed to "(555)
                // 123-4567" and then becomes "555123-4567".
                String entry = text.getText().toString().trim().replaceAll("[^-0-9]", "");
                if (!TextUtils.isEmpty(entry)) {
                    number = entry;
                }
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putString(prefKey, number);
                // apply() writes to disk in the background, but the in-memory preferences already
                // hold the new value, so a dial right after sees it.
                editor.apply();
                listener.onNumberChange(number);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setTitle(dialogTitle);
        dialog.setCancelable(true);
        // The back key dismisses the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Styling runs after show(), when the dialog's positive (button1) and negative (button2)
        // views exist to be found.
        dialog.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.normal_button_background);
        dialog.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.normal_button_background);
        int textColor = getResources().getColor(R.color.label_text);
        ((Button) dialog.findViewById(android.R.id.button1)).setTextColor(textColor);
        ((Button) dialog.findViewById(android.R.id.button2)).setTextColor(textColor);
    }

    /**
     * Reads the number fresh from preferences, records the tap via captureData under "hot_lines"
     * with the given label, then opens the dialer with the number filled in; ACTION_DIAL does not
     * place the call itself.
     */
    private void launchDialActivity(final String prefKey, final int defaultResourceId, final String label)
    {
        String num;
        num = mSharedPreferences.getString(prefKey, getString(defaultResourceId));
        captureData("hot_lines", 0L, label, "");
        startActivity(new Intent(Intent.ACTION_DIAL,
                Uri.parse(String.format("tel:%s", num))));
    }

    /**
     * Gives the stored number as digits only for analytics, e.g. "1-800-555-0100" becomes
     * 18005550100; returns null when nothing is left after stripping or the digits exceed the long
     * range, since parseLong then throws.
     */
    private Long getCleanPhone(final String key, final int defaultPhone) {
        String phoneStr = mSharedPreferences.getString(key, getString(defaultPhone));
        Long cleanPhone = null;
        try {
            cleanPhone = Long.parseLong(phoneStr.replaceAll("\\D+", ""));
        } catch (NumberFormatException e) {}
        return cleanPhone;
    }

    public void onClick(View v) {
        int gold = getResources().getColor(R.color.label_text);

        // Reloads the default preferences on every click before any handler below uses them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        switch (v.getId())
        {
            // Call cases report to AnalyticsService first and then dial; change cases open the
            // editor with the cached number and update that cache from the callback.
            case R.id.call_emergency_btn:
                AnalyticsService.trackCall911(this);
                launchDialActivity(EMERGENCY_NUMBER_PREFS_KEY, R.string.default_emergency_number, "911");
                break;

            case R.id.change_emergency_btn:
                editPhoneNumber(mEmergencyNumber, EMERGENCY_NUMBER_PREFS_KEY, R.string.default_emergency_number, R.string.emergency_number,
                        new NumberEditorListener()
                        {
                            public void onNumberChange(String newNumber)
                            {
                                // Only the emergency number is shown on a button, so only this
                                // callback relabels one.
                                mEmergencyNumber = newNumber;
                                mEmergencyButton.setText(String.format("Call %s", newNumber));
                            }
                        });
                break;

            case R.id.domestic_abuse_btn:
                // The tracked phone may be null here when the stored number holds no digits.
                AnalyticsService.trackCallDomesticAbuseHotline(this, getCleanPhone(DOMESTIC_ABUSE_NUMBER_PREFS_KEY, R.string.domestic_abuse_number));
                launchDialActivity(DOMESTIC_ABUSE_NUMBER_PREFS_KEY, R.string.domestic_abuse_number, "domestic_abuse_hotline");
                break;

            case R.id.change_domestic_btn:
                editPhoneNumber(mDomesticAbuseNumber, DOMESTIC_ABUSE_NUMBER_PREFS_KEY, R.string.domestic_abuse_number, R.string.domestic_abuse_title,
                        new NumberEditorListener()
                        {
                            public void onNumberChange(String newNumber)
                            {
                                mDomesticAbuseNumber = newNumber;
                            }
                        });
                break;

            case R.id.suicide_btn:
                AnalyticsService.trackCallSuicideHotline(getApplicationContext(), getCleanPhone(SUICIDE_NUMBER_PREFS_KEY, R.string.suicide_number));
                launchDialActivity(SUICIDE_NUMBER_PREFS_KEY, R.string.suicide_number, "suicide");
                break;

            case R.id.change_suicide_btn:
                editPhoneNumber(mSuicideNumber, SUICIDE_NUMBER_PREFS_KEY, R.string.suicide_number, R.string.edit_suicide_number_title,
                        new NumberEditorListener()
                        {
                            public void onNumberChange(String newNumber)
                            {
                                mSuicideNumber = newNumber;
                            }
                        });
                break;
            case R.id.police_btn:
                AnalyticsService.trackCallPoliceNonEmergency(this, getCleanPhone(POLICE_NUMBER_PREFS_KEY, R.string.police_number));
                launchDialActivity(POLICE_NUMBER_PREFS_KEY, R.string.police_number, "police_non_emergency");
                break;

            case R.id.change_police_btn:
                editPhoneNumber(mPoliceNumber, POLICE_NUMBER_PREFS_KEY, R.string.police_number, R.string.edit_police_number_title,
                        new NumberEditorListener()
                        {
                            public void onNumberChange(String newNumber)
                            {
                                mPoliceNumber = newNumber;
                            }
                        });
                break;
            case R.id.poison_btn:
                AnalyticsService.trackCallPoisonControl(this, getCleanPhone(POISON_NUMBER_PREFS_KEY, R.string.poison_number));
                launchDialActivity(POISON_NUMBER_PREFS_KEY, R.string.poison_number, "poison_control");
                break;

            case R.id.change_poison_btn:
                editPhoneNumber(mPoisonNumber, POISON_NUMBER_PREFS_KEY, R.string.poison_number, R.string.edit_poison_number_title,
                        new NumberEditorListener()
                        {
                            public void onNumberChange(String newNumber)
                            {
                                mPoisonNumber = newNumber;
                            }
                        });
                break;

            // Opens the in-app web view rather than the dialer, passing the URL and screen title
            // as the "url" and "title" extras.
            case R.id.advice_lines_btn:
                AnalyticsService.showAdviceLinesScreen(this);
                Intent intent = new Intent(this, WebViewSimple.class);
                intent.putExtra("url", getAdviceLinesUrl());
                intent.putExtra("title", getAdviceLinesLabel());
                startActivity(intent);
                break;
        }
    }

    /**
     * Uses the co-brand label only when data was loaded and its label is non-empty; otherwise the
     * fixed "Advice Lines".
     */
    private String getAdviceLinesLabel()
    {
        if (mCoBrandData != null && !TextUtils.isEmpty(mCoBrandData.getAdviceLinesLabel()))
        {
            return mCoBrandData.getAdviceLinesLabel();
        }
        else
        {
            return "Advice Lines";
        }
    }

    /**
     * Appends the current member id from AuthCore as the family_member_id query parameter, e.g.
     * base "BASE" and id 42 give "BASE?family_member_id=42".
     */
    private String getAdviceLinesUrl()
    {
        String first = AuthCore.getInstance().getMemberId();
        return String.format("%s?family_member_id=%s", NonDbConstants.url.ADVICE_LINES_URL, first);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emergency);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mCoBrandData = NarrowNetworkHelper.getSavedCoBrandData(this);

        // Runs before the numbers are read at the end of onCreate, so those reads see anything it
        // stores in mSharedPreferences.
        TalriliaHelper.migrateOldPrefs(this, getString(R.string.settings_file), mSharedPreferences,
                DOMESTIC_ABUSE_NUMBER_PREFS_KEY,
                getString(R.string.domestic_abuse_title),
                EMERGENCY_NUMBER_PREFS_KEY,
                POISON_NUMBER_PREFS_KEY,
                getString(R.string.poison_title),
                POLICE_NUMBER_PREFS_KEY,
                getString(R.string.police_title),
                SUICIDE_NUMBER_PREFS_KEY,
                getString(R.string.suicide_title));

        // Every button routes to onClick, which tells them apart by view id.
        findViewById(R.id.change_emergency_btn).setOnClickListener(this);
        findViewById(R.id.call_emergency_btn).setOnClickListener(this);
        findViewById(R.id.domestic_abuse_btn).setOnClickListener(this);
        findViewById(R.id.change_domestic_btn).setOnClickListener(this);
        findViewById(R.id.suicide_btn).setOnClickListener(this);
        findViewById(R.id.change_suicide_btn).setOnClickListener(this);
        findViewById(R.id.poison_btn).setOnClickListener(this);
        findViewById(R.id.police_btn).setOnClickListener(this);
        findViewById(R.id.change_police_btn).setOnClickListener(this);
        findViewById(R.id.change_poison_btn).setOnClickListener(this);

        mAdviceLinesBtn = ((Button)findViewById(R.id.advice_lines_btn));
        mAdviceLinesBtn.setOnClickListener(this);
        mAdviceLinesBtn.setText(getAdviceLinesLabel());
        // Long co-brand labels are cut to two lines with a trailing ellipsis.
        mAdviceLinesBtn.setMaxLines(2);
        mAdviceLinesBtn.setEllipsize(TextUtils.TruncateAt.END);

        mEmergencyButton = (Button) findViewById(R.id.call_emergency_btn);
        // Primes the cached numbers with the same key/default pairs that onClick dials, so the
        // edit dialogs open showing what would be called.
        mEmergencyNumber = mSharedPreferences.getString(EMERGENCY_NUMBER_PREFS_KEY, getString(R.string.default_emergency_number));
        mEmergencyButton.setText("Call " + mEmergencyNumber);
        mDomesticAbuseNumber = mSharedPreferences.getString(DOMESTIC_ABUSE_NUMBER_PREFS_KEY, getString(R.string.domestic_abuse_number));
        mSuicideNumber = mSharedPreferences.getString(SUICIDE_NUMBER_PREFS_KEY, getString(R.string.suicide_number));
        mPoliceNumber = mSharedPreferences.getString(POLICE_NUMBER_PREFS_KEY, getString(R.string.police_number));
        mPoisonNumber = mSharedPreferences.getString(POISON_NUMBER_PREFS_KEY, getString(R.string.poison_number));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reported on each resume, so returning from the dialer or web view counts as another view
        // of the screen.
        AnalyticsService.showHotlinesScreen(this);
    }

    @Override
    public void onStart()
    {
        // Records a screen-level "hot_lines" entry with an empty label before super.onStart();
        // taps add entries with their own labels.
        captureData("hot_lines", 0L, "", "");
        super.onStart();
    }
}
