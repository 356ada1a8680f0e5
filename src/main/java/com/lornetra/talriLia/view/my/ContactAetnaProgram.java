/*
 * Displays one program's contact text from the intent extras, with its phone numbers and web
 * addresses made tappable. The title, body text and end of the phone section come from the TITLE,
 * TEXT and TDD_endlocation extras. LinkEnabledTextView finds the links in the body and reports
 * taps to onTextLinkClick. Each tap is recorded through captureData; then a web address is opened
 * with ACTION_VIEW and anything else is offered to a dialer.
 */
package com.lornetra.talriLia.view.my;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.LinkEnabledTextView;
import com.lornetra.talriLia.common.util.TextLinkClickListener;

public class ContactAetnaProgram extends TalriliaBaseActivity implements TextLinkClickListener {

    private LinkEnabledTextView mContactsTextView;
    private String mBodyText;
    private int mTDDEndLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
        setContentView(R.layout.contactaetna);
        String title = "";
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            title = extras != null ? extras.getString("TITLE") : "";
            TextView headTitle = (TextView) findViewById(R.id.contact_title);
            headTitle.setText(title);
            mBodyText = extras != null ? extras.getString("TEXT") : "";
            // getInt returns 0 when the TDD_endlocation key is absent.
            mTDDEndLocation =  extras != null ? extras.getInt("TDD_endlocation") : null;
        }

        mContactsTextView = (LinkEnabledTextView) this.findViewById(R.id.contactAetnaText);
        mContactsTextView.setOnTextLinkClickListener(this);
        mContactsTextView.gatherLinksForText(mBodyText);
        mContactsTextView.setTextColor(Color.BLACK);
        mContactsTextView.setLinkTextColor(Color.BLUE);
        MovementMethod m = mContactsTextView.getMovementMethod();
        // LinkMovementMethod is what routes touches to the link spans. It is installed only if
        // links are clickable and no such method is already set.
        if ((m == null || !(m instanceof LinkMovementMethod))
                && mContactsTextView.getLinksClickable()) {
            mContactsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void onTextLinkClick(View textView, String clickedString) {
        // Links just before the end of the phone section count as the TDD number
        int tddStart = mBodyText.indexOf(clickedString);
        // Example: with an end location of 43, links starting at positions 28 through 42 count as
        // TDD.
        if ((mTDDEndLocation - 16) < tddStart
            && tddStart < mTDDEndLocation) {
            captureData("contact_select", 0, "TDD");
        } else {
            captureData("contact_select", 0, "name", mContactsTextView.getOrderOfTheLink(clickedString));
        }
        // If the link contains "http" or "https" then load it into the Web browser
        if (!clickedString.contains("http") && !clickedString.contains("https")) {
            Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
            dialerIntent.setData(Uri.parse(String.format("tel:%s", clickedString)));
            // Dials only if at least one app can handle ACTION_DIAL; with none, the toast
            // is shown instead.
            if (this.getPackageManager().queryIntentActivities(dialerIntent, 0).size() > 0) {
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", clickedString))));
            } else {
                Toast.makeText(this, R.string.no_phone_apps, Toast.LENGTH_LONG).show();
            }
        } else {
            Intent iIntent = new Intent(Intent.ACTION_VIEW);
            iIntent.setData(Uri.parse(clickedString));
            startActivity(iIntent);
        }
    }
}
