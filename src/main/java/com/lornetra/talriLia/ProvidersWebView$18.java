/*
 * Dialog button listener that creates a contact through the legacy Contacts provider. It inserts a
 * person named providername into My Contacts, then adds a work phone and a work postal address
 * under that person's URI.
 */
package com.lornetra.talriLia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Contacts;

class ProvidersWebView$18
    implements android.content.DialogInterface.OnClickListener
{

    @Override
	public void onClick(DialogInterface dialog, int which)
    {
        ContentValues values = new ContentValues();
        values.put("name", providername);
        Uri personUri = Contacts.People.createPersonInMyContactsGroup(providersWebView.getContentResolver(), values);
        Uri phoneUri;
        phoneUri = Uri.withAppendedPath(personUri, "phones");
        // values is reused, so it is cleared before each insert to keep the name column out of the
        // phone and address rows.
        values.clear();
        values.put("type", Integer.valueOf(Contacts.PhonesColumns.TYPE_WORK));
        values.put("number", providerNumber);
        providersWebView.getContentResolver().insert(phoneUri, values);
        values.clear();
        // Postal addresses go in the contact_methods sub-table with kind set to postal, while
        // phones use their own phones sub-table.
        Uri addrUri = Uri.withAppendedPath(personUri, "contact_methods");
        values.put("kind", Integer.valueOf(Contacts.KIND_POSTAL));
        values.put("type", Integer.valueOf(Contacts.ContactMethodsColumns.TYPE_WORK));
        values.put("data", providerAddress);
        providersWebView.getContentResolver().insert(addrUri, values);
    }

    ProvidersWebView$18(ProvidersWebView providerswebview, String s, String s1, String s2)
    {
        providersWebView = providerswebview;
        providername = s;
        providerNumber = s1;
        providerAddress = s2;
    }

    final ProvidersWebView providersWebView;
    final String providername;
    final String providerNumber;
    final String providerAddress;
}
