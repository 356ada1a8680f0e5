/*
 * Shows a "none found" message for a provider search and lets the user rerun that search with a
 * wider radius or from a new location. The search parameters arrive as intent extras under TYPE,
 * DISTANCE, CATEGORY, LATITUDE and LONGITUDE and are kept in fields. They are written back under
 * the same keys to an intent that starts ProviderList, after which this activity finishes. The
 * radius dialog changes mDistance in place. The location path instead sends a fixed radius of 25
 * and takes its coordinates either from a device location or from an address geocoded by
 * ProviderManager.
 */
package com.lornetra.talriLia.view.provider;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.TalriliaRootActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.ProviderManager.ProviderType;

public class ProviderListExpand extends TalriliaBaseActivity {

	/**
	 * Filled with a lowercase type name and the radius, e.g. "doctors" and 25 give "No doctors
	 * were found within 25 miles of the selected location."
	 */
	private static final String sNotFound = "No %s were found within %d miles of the selected location.";
	ProviderType mType;
	/**
	 * Radius in miles; it is 0 when the extra is absent and is overwritten by the seek bar before
	 * being forwarded.
	 */
	int mDistance;
	long mCategory;
	double mLat;
	double mLng;
	/***
	 * Create an expand search activity based on coming from an existing search
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provider_expand_search);
		Intent intent = getIntent();
		// TYPE is required, since switching on a null enum below throws NullPointerException.
		mType = (ProviderType) intent.getSerializableExtra("TYPE");
		mDistance = intent.getIntExtra("DISTANCE", 0);
		mCategory = intent.getLongExtra("CATEGORY", -1);
		mLat = intent.getDoubleExtra("LATITUDE", 0);
		mLng = intent.getDoubleExtra("LONGITUDE", 0);
		String typeName = "";
		String errorMessage = "";
		switch (mType) {
			case physicians:
				typeName = "Doctors";
				errorMessage = String.format(sNotFound, "doctors", mDistance);
				break;
			case medical_facilities:
				typeName = "Facilities";
				errorMessage = String.format(sNotFound, "facilities", mDistance);
				break;
			// Any other type gets the generic title and leaves the error text empty.
			default:
				typeName = "Providers";
				break;
		}
		((TextView)findViewById(R.id.custom_title_left)).setText(typeName);
		((TextView)findViewById(R.id.provider_error)).setText(errorMessage);
		//set tap listeners
		findViewById(R.id.provider_expand_search_button).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				AlertDialog.Builder diagBuilder = new AlertDialog.Builder(mContext);
				LayoutInflater inf = getLayoutInflater();
				View diagContent = inf.inflate(R.layout.provider_expand_search_dialog, null);
				final TextView radiusText = (TextView) diagContent.findViewById(R.id.provider_search_radius_value);
				// Shows 25 when no positive radius was passed in.
				radiusText.setText(String.valueOf(mDistance > 0 ? mDistance : 25));
				SeekBar seekBar = (SeekBar) diagContent.findViewById(R.id.provider_radius_seek);
				seekBar.incrementProgressBy(25);
				// Progress is the radius minus 25, so the bar's zero maps to a radius of 25; a
				// radius of 75 puts the thumb at 50.
				seekBar.setProgress(mDistance-25);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// snap to steps of 25; the radius is offset by 25 from the progress
						int newProgress = (int) Math.round((double)progress/25.0)*25;
						seekBar.setProgress(newProgress);
						radiusText.setText(String.valueOf(newProgress + 25));
						// Written straight to the field, so a cancelled dialog still leaves the
						// new radius in place for the next opening.
						mDistance = newProgress + 25;
					}
				});
				diagBuilder.setView(diagContent);
				diagBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						// Relaunches the list with the original type, category and coordinates and
						// the chosen radius, then closes this screen.
						Intent intent = new Intent(mContext, ProviderList.class);
						intent.putExtra("TYPE", mType);
						intent.putExtra("DISTANCE", mDistance);
						intent.putExtra("CATEGORY", mCategory);
						intent.putExtra("LATITUDE", mLat);
						intent.putExtra("LONGITUDE", mLng);
						startActivity(intent);
						finish();
					}
				});
				diagBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog diag = diagBuilder.create();
				diag.show();
			}
		});
		findViewById(R.id.provider_change_location_button).setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				final Intent intent = new Intent(mContext, ProviderList.class);
				intent.putExtra("TYPE", mType);
				// A new location starts again at the smallest radius rather than the widened one.
				intent.putExtra("DISTANCE", 25);
				intent.putExtra("CATEGORY", mCategory);
				// The intent is final so that both location callbacks can add coordinates to it
				// before starting ProviderList.
				createLocationDialog(new TalriliaRootActivity.OnLocationSetListener() {
					
					public void onLocationReceived(Location loc) {
						// A null location leaves the screen open so the user can try again.
						if (loc == null){
							Toast.makeText(mContext, "Your location could not be determined. Please try again.", Toast.LENGTH_LONG).show();
						} else {
							intent.putExtra("LATITUDE", loc.getLatitude());
							intent.putExtra("LONGITUDE", loc.getLongitude());
							startActivity(intent);
							finish();
						}
					}

					public void onAddressReceived(String address) {
						if (TextUtils.isEmpty(address)){
							Toast.makeText(mContext, "Your address should not be blank. Please try again.", Toast.LENGTH_LONG).show();
						} else {
							// The address is turned into coordinates through a callback, and the
							// progress dialog covers the wait.
							ProviderManager manager = new ProviderManager(new NetworkManager(mContext), "https://www.provider-api.example");
							final ProgressDialog dialog = new ProgressDialog(mContext);
							dialog.setMessage("Loading...");
							dialog.show();
							manager.setLocation(address, new ProviderManager.GeocoderListener() {
								
								public void onLocationReceived(double lat, double lng) {
									dialog.dismiss();
									intent.putExtra("LATITUDE", lat);
									intent.putExtra("LONGITUDE", lng);
									startActivity(intent);
									finish();
								}
								
								// On failure only a toast is shown, and the user stays on this
								// screen.
								public void onException(Exception e) {
									Toast.makeText(mContext, "Your location could not be determined. Please try again.", Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}).show();
			}
		});
	}
}
