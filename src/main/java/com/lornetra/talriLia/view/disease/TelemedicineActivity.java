/*
 * Reads the saved co-brand data once in onCreate and closes at once when there is none, since
 * every view is filled from it. Each optional part (logo, call button, website button) is hidden
 * when its value is empty. The two buttons log their click under one analytics action before
 * handing off to the phone dialer or to whatever app opens the website.
 */
package com.lornetra.talriLia.view.disease;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lornetra.talriLia.R;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.ui.common.RemoteImageView;

/**
 * The telemedicine option of where-to-get-care: the co-brand's telemedicine service with its details, a call
 * button and its website.
 */
public class TelemedicineActivity extends TalriliaBaseActivity {

    /**
     * One action name for both buttons' click events; the third argument, "call" or "website",
     * tells them apart.
     */
    private static final String CLICKS_ACTION = "telemedicine";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.telemedicine);

        final NarrowNetworkCoBrandData coBrandData = NarrowNetworkHelper.getSavedCoBrandData(this);
        if (coBrandData == null) {
            // finish() does not stop onCreate by itself, so the return keeps the code below from
            // reading the null data.
            finish();
            return;
        }

        RemoteImageView logo = (RemoteImageView) findViewById(R.id.telemedicine_logo);
        if (TextUtils.isEmpty(coBrandData.getTelemedicineLogo())) {
            logo.setVisibility(View.GONE);
        } else {
            logo.setImageURI(coBrandData.getTelemedicineLogo());
        }
        ((TextView) findViewById(R.id.telemedicine_name)).setText(coBrandData.getTelemedicineName());
        ((TextView) findViewById(R.id.telemedicine_details)).setText(coBrandData.getTelemedicineDetails());

        Button call = (Button) findViewById(R.id.telemedicine_call);
        if (TextUtils.isEmpty(coBrandData.getTelemedicinePhoneNumber())) {
            call.setVisibility(View.GONE);
        } else {
            call.setText(coBrandData.getTelemedicinePhoneNumber());
            // The listener is attached only when the number is non-empty, and the number is read
            // from the data again at click time.
            call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    captureData(CLICKS_ACTION, 0, "call");
                    // ACTION_DIAL opens the dialer with the number filled in; the user still
                    // places the call, so no call permission is needed.
                    startActivity(new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + coBrandData.getTelemedicinePhoneNumber())));
                }
            });
        }

        Button website = (Button) findViewById(R.id.telemedicine_website);
        if (TextUtils.isEmpty(coBrandData.getTelemedicineWebsite())) {
            website.setVisibility(View.GONE);
        } else {
            website.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    captureData(CLICKS_ACTION, 0, "website");
                    // The stored website string is parsed as it is and handed to whatever app
                    // handles ACTION_VIEW for that URI.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(coBrandData.getTelemedicineWebsite())));
                }
            });
        }
    }
}
