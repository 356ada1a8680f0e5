/*
 * Runnable that extracts phone numbers from a JSON array of location objects and starts a call
 * action. It removes callStr from callJSON, parses the remainder and keeps each non-blank phone
 * value. One number opens a tel: URI directly, and several open a picker backed by
 * ProvidersWebView$20$1. A parse error or an empty list shows the click_on_number_for_facility
 * toast.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProvidersWebView$20
    implements Runnable
{

    @Override
	public void run()
    {
        ArrayList<String> locations = null;
        try
        {
            String jsonStr = callJSON.replace(callStr, "");
            JSONArray locList = JSONArrayInstrumentation.init(jsonStr);
            locations = new ArrayList<String>();
            for(int i = 0; i < locList.length(); i++)
            {
                JSONObject loc = locList.optJSONObject(i);
                // Entries that are not objects or have a blank phone are skipped; the stored value
                // keeps its original whitespace, since only the test trims.
                if(loc != null && loc.optString("phone", "").trim().length() > 0)
                    locations.add(loc.optString("phone", ""));
            }

        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        if(locations != null && locations.size() > 0)
        {
            // Copied into an array because AlertDialog.Builder.setItems takes a CharSequence
            // array.
            String locationList[] = new String[locations.size()];
            for(int i = 0; i < locations.size(); i++)
                locationList[i] = (String)locations.get(i);

            if(locationList.length == 1)
            {
                Uri gIntentUri = Uri.parse("tel:" + locationList[0]);
                Intent callIntent = new Intent("android.intent.action.VIEW", gIntentUri);
                providersWebView.startActivity(callIntent);
            } else
            if(locationList.length > 1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(providersWebView);
                builder.setTitle(providersWebView.getString(R.string.pick_a_number));
                builder.setItems(locationList, new ProvidersWebView$20$1(this, locationList));
                AlertDialog alert = builder.create();
                alert.show();
            } else
            {
                Toast.makeText(providersWebView, providersWebView.getString(R.string.phone_numbers_not_available), 0).show();
            }
        } else
        {
            Toast.makeText(providersWebView, providersWebView.getString(R.string.click_on_number_for_facility), 0).show();
        }
    }

    ProvidersWebView$20(ProvidersWebView providerswebview, String s, String s1)
    {
        providersWebView = providerswebview;
        callJSON = s;
        callStr = s1;
    }

    final ProvidersWebView providersWebView;    
    final String callJSON;
    final String callStr;
}
