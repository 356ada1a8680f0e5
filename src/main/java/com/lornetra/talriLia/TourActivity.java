/*
 * Pages are indexes into parallel arrays: mImages sets the page count and mDescriptions supplies
 * the text. showPage is the only place that updates the image, text and buttons. mPage is saved
 * across recreation, so a rotated tour resumes on the same page. Start and completion each log a
 * clickstream event carrying the caller's details.
 */
package com.lornetra.talriLia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A guided tour: one page per image, each with its description, paged with Back and Next. The
 * title, descriptions, images and the clickstream tag come from the starting intent.
 */
public class TourActivity extends Activity {
    /**
     * The label and descriptions extras hold resource ids: a string resource for the title and a
     * string-array resource for the descriptions.
     */
    public static final String EXTRA_ACTIVITY_LABEL = "com.lornetra.talrilia.extraActivityLabel";
    public static final String EXTRA_TOUR_DESCRIPTIONS = "com.lornetra.talrilia.extraTourDescriptions";
    public static final String EXTRA_TOUR_IMGS = "com.lornetra.talrilia.extraTourImgs";
    public static final String EXTRA_TOUR_CLICKSTREAM_DETAILS = "com.lornetra.talrilia.extraTourClickstreamDetails";

    private String[] mDescriptions;
    private int[] mImages;
    private String mClickstreamDetails;
    private String mSessionId;
    /**
     * Index of the page shown, from 0 to mImages.length - 1.
     */
    private int mPage;

    private ImageView mImage;
    private TextView mDescription;
    private Button mBack;
    private Button mNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour);

        Bundle extras = getIntent().getExtras();
        setTitle(extras.getInt(EXTRA_ACTIVITY_LABEL));
        mDescriptions = getResources().getStringArray(extras.getInt(EXTRA_TOUR_DESCRIPTIONS));
        mImages = extras.getIntArray(EXTRA_TOUR_IMGS);
        mClickstreamDetails = extras.getString(EXTRA_TOUR_CLICKSTREAM_DETAILS);
        mSessionId = extras.getString("sessionId");

        mImage = (ImageView) findViewById(R.id.tour_image);
        mDescription = (TextView) findViewById(R.id.tour_description);
        mBack = (Button) findViewById(R.id.tour_back);
        mNext = (Button) findViewById(R.id.tour_next);
        mBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back is disabled on page 0, so this never goes below 0.
                showPage(mPage - 1);
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On the last page Next acts as Done, logging completion and returning RESULT_OK.
                // With 4 images, for example, pressing Next on page 3 finishes.
                if (mPage == mImages.length - 1) {
                    TalriliaRootActivity.captureData(mSessionId, TourActivity.this, "tour", 0, mClickstreamDetails, "completed");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showPage(mPage + 1);
                }
            }
        });

        // This is logged on every onCreate, including after a rotation.
        TalriliaRootActivity.captureData(mSessionId, this, "tour", 0, mClickstreamDetails, "started");
        // A saved page is restored, so a recreated screen continues where it left off.
        showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt("page"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page", mPage);
    }

    final void showPage(int page) {
        mPage = page;
        mImage.setImageResource(mImages[page]);
        // If there are fewer descriptions than images, the later pages get empty text; with 3
        // descriptions and 4 images, page 3 is blank.
        mDescription.setText(page < mDescriptions.length ? mDescriptions[page] : "");
        mBack.setEnabled(page > 0);
        // The label switches to Done on the last page, matching the finish branch in the Next
        // handler.
        mNext.setText(page == mImages.length - 1 ? R.string.done : R.string.next);
    }
}
