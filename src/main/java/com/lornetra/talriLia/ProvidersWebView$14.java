/*
 * Runnable that turns a JSON address list into a directions action. It strips directionsStr from
 * directionsJSON and parses the rest as an array of objects with street, city, state and zip. Each
 * entry is formatted as 'street, city, state zip'. One address opens maps directly, several open a
 * picker backed by ProvidersWebView$14$1, and a parse failure before the array exists shows a
 * toast.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProvidersWebView$14
    implements Runnable
{

    @Override
	public void run()
    {
        String addressList[] = null;
        try
        {
            // replace removes every occurrence of directionsStr, not only a leading one.
            String jsonStr = directionsJSON.replace(directionsStr, "");
            JSONArray addrList = JSONArrayInstrumentation.init(jsonStr);
            String address = "";
            // Sized from the JSON array, so entries that are not objects stay null in addressList.
            addressList = new String[addrList.length()];
            for(int i = 0; i < addrList.length(); i++)
            {
                JSONObject addr = addrList.optJSONObject(i);
                if(addr != null)
                {
                    String street = addr.getString("street");
                    String city = addr.getString("city");
                    String state = addr.getString("state");
                    String zip = addr.getString("zip");
                    address = street + ", " + city + ", " + state + " " + zip;
                    addressList[i] = address;
                }
            }
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }
        
        if(addressList != null)
        {
            // An empty JSON array gives length 0, which matches neither branch, so nothing is
            // shown.
            if(addressList.length == 1)
            {
                Uri gIntentUri = Uri.parse("http://maps.google.com/maps?f=d&daddr=" + addressList[0]);
                Intent mapIntent = new Intent("android.intent.action.VIEW", gIntentUri);
                mapIntent.setFlags(0x10200000);
                providersWebView.startActivity(mapIntent);
            } else
            if(addressList.length > 1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(providersWebView);
                builder.setTitle(providersWebView.getString(R.string.pick_an_address));
                builder.setItems(addressList, new ProvidersWebView$14$1(this, addressList));
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else
        {
            Toast.makeText(providersWebView, providersWebView.getString(R.string.provider_address_not_available), 0).show();
        }
    }

    ProvidersWebView$14(ProvidersWebView providerswebview, String s, String s1)
    {
        providersWebView = providerswebview;
        directionsJSON = s;
        directionsStr = s1;
    }

    final ProvidersWebView providersWebView;
    final String directionsJSON;
    final String directionsStr;
}
