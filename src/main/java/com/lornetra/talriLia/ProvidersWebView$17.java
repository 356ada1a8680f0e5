/*
 * Dialog item listener for choosing which location of a provider to add to contacts. The clicked
 * index selects parallel entries in providerIds, phoneNumbers and addresses, so all three lists
 * must share order and length. It logs an add_to_contacts clickstream event with the chosen id,
 * then calls addProviderToContacts.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;

import com.lornetra.talriLia.common.util.TalriliaHelper;

import java.util.ArrayList;

class ProvidersWebView$17
    implements android.content.DialogInterface.OnClickListener {

	final ProvidersWebView providersWebView;
	final ArrayList providerIds;
	final String providerName;
	final ArrayList phoneNumbers;
	final ArrayList addresses;

	ProvidersWebView$17(ProvidersWebView b, ArrayList providerIds, String providerName, ArrayList phoneNumbers,
			ArrayList addresses) {

		providersWebView = b;

		this.providerIds = providerIds;
		this.providerName = providerName;
		this.phoneNumbers = phoneNumbers;
		this.addresses = addresses;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The cast requires providerIds to hold Long values; anything else throws
		// ClassCastException.
		TalriliaHelper.logClickstreamEvent(providersWebView.getContentResolver(), providersWebView.mSessionId, "add_to_contacts",
				(Long) providerIds.get(which), "", "");
        String providerNumber = (String) phoneNumbers.get(which);
        String providerAddress = (String) addresses.get(which);
        providersWebView.addProviderToContacts(providerName, providerNumber, providerAddress);
	}
}
