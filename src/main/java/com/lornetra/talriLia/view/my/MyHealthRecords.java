/*
 * Shows the health-records menu: the member's saved portals, read from the local document
 * database, as tappable rows followed by an add-portal row, plus buttons that open other record
 * screens. The document-service receiver is registered in onResume and unregistered in onPause, so
 * it only listens while the screen is in the foreground. The refresh menu item starts
 * MyTalriliaDocumentService. When the service broadcasts a portal document, the list is rebuilt
 * from the database. Tapping a row passes that portal's JSON and key to PortalSavedDetail.
 */
package com.lornetra.talriLia.view.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.TalriliaHealth;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.WebViewSimple;
import com.lornetra.talriLia.healthrecord.healthvault.phonelib.activity.HomeActivity;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PortalDataItem;
import com.lornetra.talriLia.view.portal.PortalSavedDetail;
import com.talrilia.auth.AuthCore;

import org.json.JSONException;

import java.util.List;

public class MyHealthRecords extends TalriliaBaseActivity
{
	private LinearLayout mCustomPortalsHolder;
	private View mAddPortalView;
	
	/**
	 * Expects a docName extra on each broadcast, and rebuilds the list only when it equals the
	 * portal type's server string.
	 */
	private BroadcastReceiver mDocumentServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle b = intent.getExtras();
			if (b.getString("docName").equals(MyTalriliaDocument.DOCUMENT_TYPE.PORTAL.SERVER_STRING))
			{
				getSavedPortals();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // FLAG_SECURE marks the window as secure, so its contents are kept out of screenshots and
	    // off non-secure displays.
	    getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
	    
	    setContentView(R.layout.my_health_records_menu);
	    mCustomPortalsHolder = (LinearLayout) findViewById(R.id.customPortalsHolder);
	    // Inflated once and reused. Each rebuild detaches it with removeAllViews and appends it
	    // again, so it always stays last.
	    mAddPortalView = getLayoutInflater().inflate(R.layout.add_portal_view, null);
	    
	    mAddPortalView.setOnClickListener(mAddPortalClickListener);
	}

	void refresh()
	{
		// The result of the command 1 request does not come back here; it arrives later through
		// mDocumentServiceReceiver.
		Intent i = new Intent(Intent.ACTION_SYNC, null, this, MyTalriliaDocumentService.class);
		i.putExtra("command", 1);
		startService(i);	
	}

	final void getSavedPortals()
	{
		// Reads synchronously on the calling thread for the current member; onResume and the
		// receiver both call this.
		DocumentDatabase db = new DocumentDatabase(this);
		List<MyTalriliaDataItem> results = db.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PORTAL);
		populateSavedPortals(results);
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		AnalyticsService.showMyHealthguideHealthRecordsScreen(this);
		// Pairs with the unregister in onPause, so registration stays balanced across the
		// foreground lifecycle.
		registerReceiver(mDocumentServiceReceiver, 
				new IntentFilter("DocumentServiceNewDocAction"));
		
		// Reloads on every resume, so the list reflects changes made while the screen was hidden.
		getSavedPortals();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		unregisterReceiver(mDocumentServiceReceiver);
	}
	
	private void populateSavedPortals(List<MyTalriliaDataItem> portals)
	{
		// For example, with two saved portals the holder ends with three children: two portal
		// rows, then the add row.
		mCustomPortalsHolder.removeAllViews();
		for (MyTalriliaDataItem dataItem : portals)
		{
			// The cast relies on the query asking only for the portal document type.
			PortalDataItem portalItem = (PortalDataItem) dataItem;
			View v = getLayoutInflater().inflate(R.layout.custom_portal_view, null);
			v.setOnClickListener(mItemClickListener);
			TextView textView = (TextView) v.findViewById(R.id.textView);
			mCustomPortalsHolder.addView(v);
			textView.setText(portalItem.getName());
			// The tag lets the shared mItemClickListener recover which portal was tapped.
			v.setTag(portalItem);
		}
		mCustomPortalsHolder.addView(mAddPortalView);
	}

	private OnClickListener mAddPortalClickListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			captureData("my_portals", 0, "add", null);
			// Unlike a row click, this opens PortalSavedDetail without portal or key extras.
			Intent i = new Intent(MyHealthRecords.this, PortalSavedDetail.class);
			startActivity(i);
			
		}
	};

	private OnClickListener mItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v)
		{
			captureData("my_portals", 0, "view", null);
			PortalDataItem item = (PortalDataItem) v.getTag();
			
			try
			{
				// If building the JSON throws, no screen opens and only the stack trace is
				// printed.
				String portal = item.getJsonObject().toString();
				String key = item.getItemKey();
				Intent i = new Intent(MyHealthRecords.this, PortalSavedDetail.class);
				i.putExtra("portal", portal);
				i.putExtra("key", key);
				startActivity(i);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Public with a single View parameter, the form that layout XML onClick attributes call.
	 */
	public void onHealthvaultClick(View view)
	{
		captureData("phr", 0, "healthvault");
		Intent i = new Intent(this, HomeActivity.class);
		// The extra named HomeActivity carries the class name of TalriliaHealth.
		i.putExtra("HomeActivity", TalriliaHealth.class.getName());
		i.putExtra("sessionId", mSessionId);
		startActivity(i);
	}
	
	public void onMyActiveHealthClick(View view)
	{
		captureData("health_record", 0, "myactivehealth");
		Intent i = new Intent(this, WebViewSimple.class);
		i.putExtra("url", "https://health-portal.example");
		i.putExtra("sessionId", mSessionId);
		startActivity(i);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();  // Always call the superclass method first

		captureData("my_talrilia", 0, "health_record", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.my_medical_items_menu, menu);
		// The home item launches TalriliaHealth through its attached intent, without a click
		// listener.
		MenuItem item = menu.findItem(R.id.menu_item_home);
		Intent i = new Intent(this, TalriliaHealth.class);
		i.putExtra("sessionId", mSessionId);
		item.setIntent(i);
	
		MenuItem search = menu.findItem(R.id.menu_search);
		search.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				MyHealthRecords.this.onSearchRequested();
				return true;
			}
		});

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs before each time the menu is shown, so the title, icon and listener are set
		// again on every display.
		MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
		refreshItem.setTitle(R.string.refresh);
		refreshItem.setIcon(R.drawable.ic_menu_refresh);
		refreshItem.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{

			public boolean onMenuItemClick(MenuItem item)
			{
				refresh();
				return true;
			}
		});
	
		return true;
	}

}
