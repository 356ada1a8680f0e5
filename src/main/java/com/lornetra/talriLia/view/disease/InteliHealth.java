/*
 * Shows further reading for a disease as an accordion whose section content arrives in the
 * launching intent. onCreate loads the disease by id for the header and takes the section map from
 * the "furtherData" extra. It then wires seven buttons: the first opens a providers dialog, the
 * next five fill a web view from one map entry and toggle its panel, and the last only toggles its
 * panel. openView and mOpenViewId keep at most one panel open. Each content button calls setText
 * before openView, so its web view reloads on every tap, including the tap that closes it.
 */
package com.lornetra.talriLia.view.disease;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.DiseaseInteliHealth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * This is the InteliHealth Page.
 * 
 */
public class InteliHealth extends TalriliaBaseActivity {
    
    /**
     * Only the intent is read for the id, never saved state; a missing extras bundle gives -1.
     */
    long mDiseaseId;
    private Disease mDisease;
    private HashMap<String, DiseaseInteliHealth> mInteliHealthData;
    /**
     * -2 means no panel is open; any other value is the view id of the open panel.
     */
    private int mOpenViewId = -2;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.disease_intelihealth);
        
        Bundle icicle = getIntent().getExtras();
        // When extras exist but lack the key, getLong returns 0, not -1.
        mDiseaseId = (icicle != null) ? icicle.getLong("diseaseId") : -1;
        
        mDisease = sDbHelper.getDisease((int) mDiseaseId);
        
        LinearLayout includeHeader = (LinearLayout) findViewById(R.id.intelihealth_header);
        TextView className = (TextView)includeHeader.findViewById(R.id.av2_text1);
        className.setText(mDisease.getName());
        View saveClass = includeHeader.findViewById(R.id.av2_btn_save);
        
        saveClass.setVisibility(View.GONE);
        // setPadding takes raw pixels, not density-independent units.
        className.setPadding(0, 12, 0, 12);
        
        // Unchecked cast: the extra must be a HashMap keyed by the section keys used below, and
        // setText reads it on every content tap.
        mInteliHealthData = (HashMap<String, DiseaseInteliHealth>) getIntent().getSerializableExtra("furtherData");

        findViewById(R.id.acc1_button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "find_medical_help", null);
                AnalyticsService.showConditionFindMedicalHelpScreen(getApplicationContext(), Long.toString(mDiseaseId));
		        // Stored in the base-class field that showProviders below passes on; the value
		        // goes through as is.
		        mProviderCategory = 3;
	            // Show the Providers Dialog
	            showDialog(1);
            }
        });
        
        /**
         * This click opens the Expected Duration section of InteliHealth's data
         */
        findViewById(R.id.acc1_button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "expected_duration", null);
                AnalyticsService.showConditionDurationScreen(getApplicationContext(), Long.toString(mDiseaseId));
                // Index 0 of the key array selects this section's map entry; buttons 2 to 6 use
                // indices 0 to 4 in order.
                setText(R.id.acc1_Text2, NonDbConstants.intelihealth.INTELIHEALTH_JSON_KEYS[0]);
                openView(R.id.acc1_button2, R.id.acc1_view_2);
            }
        });
        
        findViewById(R.id.acc1_button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "prevention", null);
                AnalyticsService.showConditionPreventionScreen(getApplicationContext(), Long.toString(mDiseaseId));
                setText(R.id.acc1_Text3, NonDbConstants.intelihealth.INTELIHEALTH_JSON_KEYS[1]);
                openView(R.id.acc1_button3, R.id.acc1_view_3);
            }
        });

        findViewById(R.id.acc1_button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "prognosis", null);
                AnalyticsService.showConditionPrognosisScreen(getApplicationContext(), Long.toString(mDiseaseId));
                setText(R.id.acc1_Text4, NonDbConstants.intelihealth.INTELIHEALTH_JSON_KEYS[2]);
                openView(R.id.acc1_button4, R.id.acc1_view_4);
            }
        });
        
        findViewById(R.id.acc1_button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "when_to_call_a_professional", null);
                AnalyticsService.showConditionWhenToCallScreen(getApplicationContext(), Long.toString(mDiseaseId));
                setText(R.id.acc1_Text5, NonDbConstants.intelihealth.INTELIHEALTH_JSON_KEYS[3]);
                openView(R.id.acc1_button5, R.id.acc1_view_5);
            }
        });
        
        findViewById(R.id.acc1_button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "additional_info", null);
                AnalyticsService.showConditionAdditionalInfoScreen(getApplicationContext(), Long.toString(mDiseaseId));
                setText(R.id.acc1_Text6, NonDbConstants.intelihealth.INTELIHEALTH_JSON_KEYS[4]);
                openView(R.id.acc1_button6, R.id.acc1_view_6);
            }
        });
        
        findViewById(R.id.acc1_button7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captureData("disease_intelihealth", mDiseaseId, "additional_info", null);
                AnalyticsService.showConditionAboutContentScreen(getApplicationContext(), Long.toString(mDiseaseId));
                // No setText call here, so this panel shows only what the layout holds.
                openView(R.id.acc1_button7, R.id.acc1_view_7);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsService.showConditionFurtherReadingScreen(this, Long.toString(mDiseaseId));
    }

    /**
     * Handles expansion of views along with ensuring only one view is open at a time.
     * @param button_id the button that is pressed that opens the designated view
     * @param view_id the view id that goes with the button pressed
     */
    final void openView(int button_id, int view_id) {
        // Tapping with nothing open shows the target. Tapping the open panel's button hides it and
        // resets to -2. Any other tap hides the old panel and shows the new one. Example: panel 3
        // is open and button 5 is tapped, so 3 is hidden, 5 is shown and the field holds 5's id;
        // tapping 5 again closes every panel.
        if (mOpenViewId == -2) {
            findViewById(view_id).setVisibility(View.VISIBLE);
            mOpenViewId = view_id;
        }else if (mOpenViewId == view_id) {
            findViewById(view_id).setVisibility(View.GONE);
            mOpenViewId = -2;
        }else {
            findViewById(mOpenViewId).setVisibility(View.GONE);
            findViewById(view_id).setVisibility(View.VISIBLE);
            mOpenViewId = view_id;
        }

    }


    /**
     * Sets text on webviews on the text of the expanded view
     * @param id the web view to fill
     * @param diseaseName key of the section in the InteliHealth data
     */
    @SuppressLint("SetJavaScriptEnabled")
    final void setText(int id, String diseaseName) {
        WebView view = (WebView) findViewById(id);
        // JavaScript is on so scripts in the section content run, and file access is off for this
        // view.
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setAllowFileAccess(false);
        // A key missing from the map gives null, and the getContent call below then throws
        // NullPointerException; a null map fails on this line instead.
        DiseaseInteliHealth dt=mInteliHealthData.get(diseaseName);
        try {
            // loadData reads its data as URL-encoded, so the content is percent-encoded first, and
            // the '+' that URLEncoder writes for a space is turned back into a space. Example: "a
            // b+c" encodes to "a+b%2Bc" and becomes "a b%2Bc", which loads as "a b+c".
            String content = URLEncoder.encode(dt.getContent(), "utf-8").replaceAll("\\+", " ");
            view.loadData(content,"text/html", "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch only logs.
            e.printStackTrace();
        }
        
    }
    
    @Override
    protected void showProviders(Location location, String search) {
        // Passes the category set by the first button and this screen's disease id to the
        // base-class overload.
        showProviders(location, search, mProviderCategory, mDiseaseId);
    }
}
