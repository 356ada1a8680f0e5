/*
 * Shows the About and Help screen, appending the app version to its title, and routes each tap
 * through onClick. Most buttons record a captureData event and an AnalyticsService call, then
 * start a screen with the current mSessionId as the "sessionId" extra. Partners and glossary
 * instead reuse the default WebViewSimple intent with a URL extra. Title taps feed titleClick,
 * which counts toward the build info screen. The rate button picks a store link by build target,
 * and feedback opens a web view with device details appended to the feedback URL.
 */
package com.lornetra.talriLia;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;

import java.lang.reflect.Field;

public class AboutAndHelp extends TalriliaBaseActivity implements View.OnClickListener {
    /**
     * Title taps counted since the last reset; only the main thread touches it, since both onClick
     * and the handler's reset run there.
     */
    int clickCount;
    /**
     * Bound to the thread that creates the activity, so the posted reset runs on the same thread
     * as the taps.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.about_and_help);
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			// The suffix is added only when a non-empty version string comes back; otherwise the
			// layout's own title stays.
			String ver = TalriliaHelper.getAppVersionString(this);
			if (!TextUtils.isEmpty(ver)) {
				title.setText(String.format("About and Help (v%s)", ver));
			}
		}
		AnalyticsService.showAboutScreen(this);
		this.findViewById(R.id.abt_btn_tour_talrilia).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_about_talrilia).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_disclaimer).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_partners).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_glossary).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_privacy_policy).setOnClickListener(this);
       this.findViewById(R.id.abt_btn_iba_policy).setOnClickListener(this);
       this.findViewById(R.id.abt_btn_contact_us).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_rate).setOnClickListener(this);
		this.findViewById(R.id.abt_btn_feedback).setOnClickListener(this);
		title.setOnClickListener(this);
    }

	// Seven taps on the title within three seconds open the build info screen.
	private void titleClick() {		
		// Only the first tap of a burst schedules the reset, so the three-second window starts
		// there and later taps do not extend it.
		if (clickCount == 0) {
			Runnable hander = new Runnable() {
				public void run() {
					clickCount = 0;
				}
			};
			handler.postDelayed(hander, 3000);
		}
		clickCount++;
		// Equality, not >=, means taps eight and on in the same window do nothing; the counter
		// must drop back to zero before another seven taps can reopen the screen.
		if (clickCount == 7) {
			Intent getQuestionListIntent = new Intent(this, BuildInfoActivity.class);
			startActivity(getQuestionListIntent);
		}
	}

	@Override
	public void onClick(View v) {
       // Default target for partners and glossary, which only add extras; every other case
       // replaces it.
       Intent i = new Intent(this, WebViewSimple.class);
	   switch (v.getId()) {			
		case R.id.title:
			titleClick();
			break;
		case R.id.abt_btn_tour_talrilia:
			this.captureData("about", 0, "tour", "");
			AnalyticsService.showAboutTourHealthguideScreen(this);
			i = new Intent(this, TourMenu.class);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
		case R.id.abt_btn_about_talrilia:
			this.captureData("about", 0, "about_talrilia", "");						
			AnalyticsService.showAboutHealthguideScreen(this);
			i = new Intent(this, AboutTalrilia.class);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
		case R.id.abt_btn_disclaimer:
			this.captureData("about", 0, "legal", "");
			AnalyticsService.showLegalScreen(this);
			i = new Intent(this, Disclaimer.class);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
		case R.id.abt_btn_partners:
			this.captureData("about", 0, "partners", "");
			AnalyticsService.showPartnersScreen(this);
			i.putExtra("url", NonDbConstants.url.URL_PARTNERS);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
		case R.id.abt_btn_glossary:
			this.captureData("about", 0, "glossary", "");
			AnalyticsService.showGlossaryScreen(this);
			i.putExtra("url", NonDbConstants.url.URL_GLOSSARY);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
		case R.id.abt_btn_privacy_policy:
			this.captureData("about", 0, "privacy", "");
			AnalyticsService.showLegalScreen(this);
			i = new Intent(this, PrivacyPolicy.class);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			break;
        case R.id.abt_btn_iba_policy:
            i = new Intent(this, IBAPolicy.class);
            i.putExtra("sessionId", this.mSessionId);
            startActivity(i);
            break;
        case R.id.abt_btn_contact_us:
            this.captureData("about", 0, "contact_us", "");
            AnalyticsService.showContactUsScreen(this);
            i = new Intent(this, ContactPage.class);
            i.putExtra("sessionId", this.mSessionId);
            startActivity(i);
            break;

		case R.id.abt_btn_rate:
			this.captureData("about", 0, "rate", "");    
			AnalyticsService.trackAboutRateAppClicked(this);
			// getTarget returns an ordinal of TARGET_STORE, used here as an index into values()
			// and below compared with ordinal().
			Log.d("MARK", "rating check: " + NonDbConstants.TargetHelper.TARGET_STORE.values()[NonDbConstants.TargetHelper.getTarget()]);
			Intent rateIntent = null;
			if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.AMAZON.ordinal()) {
				rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.lornetra.talriLia"));
			} else if (NonDbConstants.TargetHelper.getTarget() == NonDbConstants.TargetHelper.TARGET_STORE.GOOGLE.ordinal()) {
				rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.lornetra.talriLia"));
			}
			else {
				// Targets other than the two stores get a short toast and return, so no activity
				// is started.
				Toast.makeText(this, "This device does not allow ratings.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			startActivity(rateIntent);
			
			break;

		case R.id.abt_btn_feedback:
			String url = TalriliaHelper.getFeedbackUrl(this);
			AnalyticsService.showAboutSendFeedbackScreen(this);
			
			String manufacturer = null;
			Build b = new android.os.Build();
			Field field;
			try {
				// MANUFACTURER is a static field, so the object passed to get is ignored; any
				// reflection failure is swallowed and leaves manufacturer null.
				field = b.getClass().getField("MANUFACTURER");
				manufacturer = field != null ? (String) field.get("MANUFACTURER") : null;
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchFieldException e) {
			} catch (SecurityException e) {
			}

			// A null manufacturer is concatenated as the text "null", giving for example
			// "&device_model=null__" followed by the model.
			url += "&device_model=" + manufacturer + "__" + android.os.Build.MODEL;
    

			i = new Intent(this, WebViewSimple.class);
			i.putExtra("url", url);
			i.putExtra("sessionId", this.mSessionId);
			startActivity(i);
			
		}
	}
}
