/*
 * Shows the diagnosis and tests screen for one disease. onCreate resolves the disease id from
 * saved state or the intent and loads the disease record. It then sets the title, configures the
 * attribution strip from the record's "workup" attribution entry and calls setupTests. setupTests
 * fills the text views from fields of the same record and from two more database lookups keyed by
 * the same id. It hides the whole recommendation block when its content is empty and wires the
 * link view to open the linked document, either directly or through a web document viewer.
 */
package com.lornetra.talriLia.view.disease;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.model.ContentAttribution;
import com.lornetra.talriLia.model.Disease;

import java.util.Hashtable;

public class DiseaseTestsView extends TalriliaBaseActivity {

    Disease mDisease;
    /**
     * Read in onCreate and reused by setupTests and the link click handler.
     */
    long mDiseaseId;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.disease_tests);
        // mDiseaseId is 0 on a new instance, so the id is always looked up here. Saved state comes
        // first, with the intent as fallback. A missing key reads as -1, so the intent is
        // consulted in that case.
        if (mDiseaseId <= 0) {
            mDiseaseId = (icicle != null) ? icicle.getLong("diseaseId", -1) : -1;
            if (mDiseaseId == -1) {
                Bundle extras = getIntent().getExtras();
                // No default is given here, so a missing extra reads as 0, not -1.
                mDiseaseId = (extras != null) ? extras.getLong("diseaseId") : -1;
            }
        }

        // The long id is cast to int for this lookup, while setupTests passes the full long to the
        // other two queries.
        mDisease = sDbHelper.getDisease((int) mDiseaseId);
        setTitle(getString(R.string.talrilia_condition) + " - " + mDisease.getName());
        
        Hashtable<String, ContentAttribution> attributions = mDisease.getContentAttribution();
        ContentAttribution attr = null;
        if (attributions != null) {
        	// Only the entry keyed "workup" drives the attribution strip.
        	attr = attributions.get("workup");
        }
        LinearLayout linear = (LinearLayout) findViewById(R.id.content_attribution_data2);
        // A logo key that matches neither branch below leaves the strip as the layout declares it.
        if (attr == null) {
        	linear.setVisibility(View.GONE);
        } else if (attr.getLogo().equals("harvard")) {
        	((TextView)linear.findViewById(R.id.content_attribution_text)).setText(Html.fromHtml(attr.getAttributionText()));
        	((ImageView) linear.findViewById(R.id.content_attribution_icon)).setImageResource(getResources().getIdentifier(String.format("%s_logo", attr.getLogo()), "drawable", mContext.getPackageName()));
        	// The drawable is found by name, the logo key followed by "_logo"; getIdentifier
        	// returns 0 when no drawable has that name.
        	linear.setVisibility(View.VISIBLE);
        } else if (attr.getLogo().equals("columbia")) {
        	((TextView)linear.findViewById(R.id.content_attribution_text)).setVisibility(View.GONE);
        	((ImageView) linear.findViewById(R.id.content_attribution_icon)).setImageResource(getResources().getIdentifier(String.format("%s_logo", attr.getLogo()), "drawable", mContext.getPackageName()));
        	// This branch hides the main attribution text and shows a fixed reviewed-by string on
        	// the left instead; the logo is found by name in the same way.
        	linear.setVisibility(View.VISIBLE);
        	
        	TextView columbiaReviewedBy =(TextView)linear.findViewById(R.id.content_attribution_text_left);
        	columbiaReviewedBy.setText(R.string.columbia_attribution_reviewed_by);
        	columbiaReviewedBy.setVisibility(View.VISIBLE);
        }
        setupTests();
    }

    /**
     * Sets up the views with Disease data.
     */
    private void setupTests() {
        TextView workup = (TextView)findViewById(R.id.disease_workup);
        TextView tests = (TextView)findViewById(R.id.disease_tests);
        TextView specificTests = (TextView)findViewById(R.id.disease_specific_tests);
        TextView doctors = (TextView)findViewById(R.id.disease_specialists);
        TextView iNeed = (TextView) findViewById(R.id.disease_do_i_need);
        TextView iNeedDivider = (TextView) findViewById(R.id.disease_i_need_head);
        TextView choosingWiselySubtext = (TextView) findViewById(R.id.disease_do_i_need_subtext);
        TextView choosingWiselyLink = (TextView) findViewById(R.id.choosing_wisely_link);
        TextView choosingWiselyText = (TextView) findViewById(R.id.disease_choosing_wisely);
        TextView choosingWiselyTextDivider = (TextView) findViewById(R.id.disease_choosing_wisely_head);
        RelativeLayout choosingWiselyIcons = (RelativeLayout) findViewById(R.id.choosing_wisely_icons);
        ImageView choosingWiselyIcon = (ImageView) findViewById(R.id.choosing_wisely_dynamic_icon);

        // These four sections are always shown: two come from the record's free text and two from
        // database lookups by disease id.
        workup.setText(mDisease.getWorkup());
        tests.setText(sDbHelper.getDiagnosisMedicalTests(mDiseaseId));
        specificTests.setText(mDisease.getOtherTests());
        doctors.setText(sDbHelper.getDiagnosisMedicalSpecialties(mDiseaseId));
        // Whether the do-I-need content is empty alone decides if all six recommendation views are
        // hidden; the attribution text, icon and content are set only when it is present.
        if (TextUtils.isEmpty(mDisease.getDoINeedContent())) {
            choosingWiselyText.setVisibility(View.GONE);
            choosingWiselyTextDivider.setVisibility(View.GONE);
            choosingWiselyIcons.setVisibility(View.GONE);
            iNeed.setVisibility(View.GONE);
            iNeedDivider.setVisibility(View.GONE);
            choosingWiselySubtext.setVisibility(View.GONE);
        }else {
            choosingWiselyText.setText(mDisease.getWiselyAttributionContent());
            choosingWiselyIcon.setImageBitmap(mDisease.getChoosingWiselyIcon());
            iNeed.setText(mDisease.getDoINeedContent());
        }

        // The link is checked on its own, so it can stay visible while the block above is hidden.
        if (TextUtils.isEmpty(mDisease.getChoosingWiselyLink())) {
            choosingWiselyLink.setVisibility(View.GONE);
        }else {
            choosingWiselyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is recorded before the viewer is launched.
                    captureData("disease_show", mDiseaseId, "PDF", null);
                    Intent showSummary = new Intent(Intent.ACTION_VIEW);
                    // When the device can display PDFs the link is opened as is; otherwise it is
                    // appended, unencoded, to a web viewer address and opened as HTML.
                    if(TalriliaHelper.canDisplayPdf(DiseaseTestsView.this)) {
                        showSummary.setData(Uri.parse(mDisease.getChoosingWiselyLink()));
                    }else {
                        String pdfURL="http://docs.google.com/viewer?url="+ mDisease.getChoosingWiselyLink();
                        showSummary.setDataAndType(Uri.parse(pdfURL), "text/html");
                    }

                    startActivity(showSummary);
                }
            });
        }
    }
}
