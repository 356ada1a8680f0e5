/*
 * Click handler for the sort-options dialog. It dismisses the dialog and rebuilds a search URL
 * from either search_url or the activity's current mUrl. It then acts on the chosen option, which
 * is first mapped through returnCorrectMenuIndex with carrierInfoCompleted, so list positions need
 * not equal case numbers. Two cases reload the web view and store the URL in mUrl, one launches
 * CarematchPreferences for a result, and one hands off to inNetworkRelatedMethod.
 */
package com.lornetra.talriLia;

import android.content.DialogInterface;
import android.content.Intent;

class ProvidersWebView$10
    implements android.content.DialogInterface.OnClickListener {

	final ProvidersWebView providersWebView;
	final int carrierInfoCompleted;
	final String search_url;

	ProvidersWebView$10(ProvidersWebView b, String search_url, int carrierInfoCompleted) {

		providersWebView = b;
		
		this.search_url = search_url;
		this.carrierInfoCompleted = carrierInfoCompleted;
	}
	
	public void onClick(DialogInterface dialog, int item) {
		dialog.dismiss();
        String url = search_url;
        
        //When re-running the search, start from the current URL instead of the search URL
        if (providersWebView.mSearchProvidersOrPhysiciansSearch == 1) url = providersWebView.mUrl;
        
        //Clear both Map Portion and Sort by portion of the URL before adding proper ones 
        url = providersWebView.clearMapPortionFromUrl(url);
        url = providersWebView.clearSortByPortionFromUrl(url);
        
         // Carries the no_redirect=true flag over from the current URL, appending it only when the
         // rebuilt URL lacks it, so it is never added twice.
         if (providersWebView.mUrl.contains("no_redirect=true") && !url.contains("no_redirect=true")) {
            url = String.format("%s&%s", url, "no_redirect=true");
        }

        //Admin Narrow network with an account set: replace the insurance portion of the URL with the current member
        if (providersWebView.admin_narrow_network && providersWebView.isAccountSet() && !url.contains("member_id=")
            && !providersWebView.mIsER)
        {
            url = providersWebView.clearInsurancePortionFromUrl(url);
            url = providersWebView.clearInsurancePlanPortionFromUrl(url);
            long[] tempArr = providersWebView.setMemberIdGroupNumber();
            // Only tempArr[0] is used, as the carrier id; the family member id comes from the
            // static familyMemberid field.
            url = String.format("%s&family_member_id=%s&carrier_id=%d", url, ProvidersWebView.familyMemberid, Long.valueOf(tempArr[0]));
        }

        //User selected to filter by one of the Sorting options
        switch (providersWebView.returnCorrectMenuIndex(item, carrierInfoCompleted)) {
          case 0:
            providersWebView.mLastSortSelected = 0;
		    url = String.format("%s&sort_by=%s", url, "featured");
            providersWebView.mWebView.loadUrl(url);
            providersWebView.mUrl = url;
            providersWebView.captureData("basic_sort", 0L, "basic_featured",
            	String.format("Network=%s", providersWebView.mNetworkOnOff));            
            break;

          case 1:
            	providersWebView.mLastSortSelected = 1;
		        url = String.format("%s&sort_by=%s", url, "distance");
                providersWebView.mWebView.loadUrl(url);
                providersWebView.mUrl = url;
                providersWebView.captureData("basic_sort", 0L, "basic_distance",
                	String.format("Network=%s", providersWebView.mNetworkOnOff));                
            break;

          case 2:
        	  	// The carematch case stores 3, not 2, in mLastSortSelected, so stored values do
        	  	// not equal case numbers.
        	  	providersWebView.mLastSortSelected = 3;
        	  	Intent carematch_intent = new Intent(providersWebView, CarematchPreferences.class);
        	  	// The carematch URL starts from search_url, not the rebuilt url, and drops
        	  	// everything from &uuid_hash= onward. For example, 'a?x=1&uuid_hash=9&y=2' becomes
        	  	// 'a?x=1', then 'a?x=1&sort_by=carematch'. A match at index 0 is not cut, since
        	  	// the test is > 0.
        	  	int find_uuid_hash = search_url.indexOf("&uuid_hash=");
        	  	String subString = search_url;
        	  	if (find_uuid_hash > 0) subString = search_url.substring(0, find_uuid_hash);
        	  	carematch_intent.putExtra("carematch_url", String.format("%s&sort_by=%s", subString, "carematch"));
        	  	carematch_intent.putExtra("address", providersWebView.address);
        	  	carematch_intent.putExtra("location", providersWebView.location);
            	carematch_intent.putExtra("subspecialtiesavail", providersWebView.mSubSpecialtiesAvail);
            	// Request code 10001 lets the activity tell this result apart from others it
            	// receives.
            	providersWebView.startActivityForResult(carematch_intent, 10001);
                providersWebView.captureData("basic_sort", 0L, "basic_advanced",
                	String.format("Network=%s", providersWebView.mNetworkOnOff));
                
            break;

          case 3:
        	providersWebView.captureData("basic_sort", 0L, "network",
            		String.format("Network=%s", providersWebView.mNetworkOnOff));
          	providersWebView.inNetworkRelatedMethod();
        	break;
        }

        // Runs after every option, including cases 2 and 3 that do not load url, and after any
        // mapped index that matches no case.
        providersWebView.setAetnaLegalLinkVisibility(url);
	}
}
