/*
 * Shows a menu of six guided tours and, when a row is tapped, opens TourActivity set up for that
 * tour. Each tap first hands a named event to AppBoyCustomLogWrapper. Only when its completion
 * listener fires does the code log the same event name to Appboy and then, on the UI thread,
 * record a clickstream entry and launch TourActivity. The extras carry int resource ids rather
 * than the resources themselves, so the receiving activity resolves the label, description array
 * and image drawables.
 */
package com.lornetra.talriLia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.appboy.Appboy;

/**
 * Keeps no fields of its own; each row's listener builds everything it needs at click time.
 */
public class TourMenu extends TalriliaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; otherwise they return null
        // and setOnClickListener throws.
        setContentView(R.layout.tour_menu);

        ((RelativeLayout) findViewById(R.id.tour_menu_overview)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        // Records the open with category "tour", value 0 and detail
                        // "tour_overview", the same string later sent as the clickstream-details
                        // extra.
                        captureData("tour", 0l, "open", "tour_overview");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        // Label, descriptions and images travel as resource ids under fully
                        // spelled key strings, and the receiver must look them up under exactly
                        // these keys.
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.overview_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_overview);
                        // Four drawable ids for this tour, passed in the listed order as an int[]
                        // extra.
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[]{
                                R.drawable.tour_overview_0, R.drawable.tour_overview_1,
                                R.drawable.tour_overview_2, R.drawable.tour_overview_3});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_overview");
                        startActivity(i);
                    }
                };

                // Passes this activity as context plus the event name; the listener below is the
                // only path that starts the tour.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "overview_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        // After the wrapper signals completion, the same event name is sent
                        // straight to the Appboy instance for this context.
                        Appboy.getInstance(TourMenu.this).logCustomEvent("overview_tour_started");
                        // runOnUiThread posts the launch to the main thread if the callback
                        // arrives elsewhere, or runs it at once if already there, so startActivity
                        // always happens on the UI thread.
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
        ((RelativeLayout) findViewById(R.id.tour_menu_symptom)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same pattern as the overview row, with every string and resource id switched to
                // the symptom tour.
                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        // Detail "tour_symptoms" is repeated in the clickstream-details extra, and
                        // the two must stay in step.
                        captureData("tour", 0l, "open", "tour_symptoms");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.symptom_checker_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_symptom);
                        // Four drawable ids, tour_symptom_0 through tour_symptom_3.
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {R.drawable.tour_symptom_0,
                                R.drawable.tour_symptom_1, R.drawable.tour_symptom_2, R.drawable.tour_symptom_3});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_symptoms");
                        startActivity(i);
                    }
                };

                // Event name "symptoms_tour_started" is used both here and in the direct Appboy
                // call, so a rename must touch both.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "symptoms_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        Appboy.getInstance(TourMenu.this).logCustomEvent("symptoms_tour_started");
                        // The launch waits for this callback; if the wrapper never calls back, the
                        // tour does not open.
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
        ((RelativeLayout) findViewById(R.id.tour_menu_provider)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finding-care row: the clickstream detail "tour_find_care" and the event
                // "findcare_tour_started" are spelled independently, so a rename must update each
                // place.
                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        // Same category and zero value as the other rows; only the detail string
                        // differs.
                        captureData("tour", 0l, "open", "tour_find_care");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.finding_right_provider_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_provider);
                        // Four provider drawables, passed in order 0 to 3.
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {R.drawable.tour_provider_0,
                                R.drawable.tour_provider_1, R.drawable.tour_provider_2, R.drawable.tour_provider_3});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_find_care");
                        startActivity(i);
                    }
                };

                // The listener passed here closes over this row's runnable, so each row launches
                // only its own tour.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "findcare_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        // Logged only after the wrapper completes, never directly from the click.
                        Appboy.getInstance(TourMenu.this).logCustomEvent("findcare_tour_started");
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
        ((RelativeLayout) findViewById(R.id.tour_menu_medical_content)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Medical-content row, built the same way with its own label, description array
                // and images.
                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        captureData("tour", 0l, "open", "tour_medical_content");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.medical_content_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_medical_content);
                        // The array initializer spans three lines but still holds four ids.
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {R.drawable.tour_medical_content_0,
                                R.drawable.tour_medical_content_1, R.drawable.tour_medical_content_2,
                                R.drawable.tour_medical_content_3});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_medical_content");
                        startActivity(i);
                    }
                };

                // Event "medicalcontent_tour_started" is shared by this call and the Appboy call
                // in the listener.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "medicalcontent_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        Appboy.getInstance(TourMenu.this).logCustomEvent("medicalcontent_tour_started");
                        // Hands the launch to the main thread, as in the other rows.
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
        ((RelativeLayout) findViewById(R.id.tour_menu_my_talrilia)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // My-talrilia row, the only tour passing five images instead of four.
                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        captureData("tour", 0l, "open", "tour_my_talrilia");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.my_talrilia_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_my_talrilia);
                        // Five ids, tour_my_talrilia_0 through tour_my_talrilia_4; adding or
                        // removing one changes the length of the int[] extra.
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {R.drawable.tour_my_talrilia_0,
                                R.drawable.tour_my_talrilia_1, R.drawable.tour_my_talrilia_2, R.drawable.tour_my_talrilia_3,
                                R.drawable.tour_my_talrilia_4});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_my_talrilia");
                        startActivity(i);
                    }
                };

                // The event logged for this row is "myitriage_tour_started", not a name built from
                // "my_talrilia", so analytics searches for this tour must use this string.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "myitriage_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted() {
                        // Sent after completion, matching the name given to the wrapper above.
                        Appboy.getInstance(TourMenu.this).logCustomEvent("myitriage_tour_started");
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
        ((RelativeLayout) findViewById(R.id.tour_menu_my_insurance)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // My-insurance row, last of the six, following the same log-then-launch order.
                final Runnable tourStartRunnable = new Runnable() {
                    public void run() {
                        captureData("tour", 0l, "open", "tour_my_insurance");
                        Intent i = new Intent(TourMenu.this, TourActivity.class);
                        i.putExtra("com.lornetra.talrilia.extraActivityLabel", R.string.my_insurance_tour);
                        i.putExtra("com.lornetra.talrilia.extraTourDescriptions", R.array.string_array_tour_my_insurance);
                        // The trailing comma inside the array initializer is legal Java and adds
                        // no element, so this is still a four-element int[].
                        i.putExtra("com.lornetra.talrilia.extraTourImgs", new int[] {R.drawable.tour_my_insurance_0,
                                R.drawable.tour_my_insurance_1, R.drawable.tour_my_insurance_2, R.drawable.tour_my_insurance_3,});
                        i.putExtra("com.lornetra.talrilia.extraTourClickstreamDetails", "tour_my_insurance");
                        startActivity(i);
                    }
                };

                // Event "myinsurance_tour_started" is passed to the wrapper first, and the
                // listener repeats it.
                AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(
                        TourMenu.this, "myinsurance_tour_started", new AppBoyCustomLogWrapper.AppBoyWrapperListener()
                {

                    @Override
                    public void onCustomLogWithOptionalTestingSupportCompleted()
                    {
                        // Runs only once the wrapper reports completion; the runnable then starts
                        // the insurance tour on the UI thread.
                        Appboy.getInstance(TourMenu.this).logCustomEvent("myinsurance_tour_started");
                        runOnUiThread(tourStartRunnable);
                    }
                } );


            }
        });
    }

}
