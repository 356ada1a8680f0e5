/*
 * Shows the detail screen for one physician, identified by the PROVIDER_ID extra, with optional
 * coordinates, a preloaded image and a continue flag. onCreate starts two independent lookups: the
 * member's saved physician items in the local document database, and the physician record from
 * ProviderManager, fetched after an optional co-brand request when a member is signed in. Both
 * results are handed to mDeliverable under the keys "item" and "physician", and its run method
 * updates mSaved, builds the screen through layout, and resumes a pending save. The save button
 * goes either to ProviderSavedDetail, whose result restarts the screen, or to unsaveProvider,
 * which flags the stored item as deleted. Directions, call, edit, website and booking buttons each
 * log a click event and then start the matching external or in-app activity.
 */
package com.lornetra.talriLia.view.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.appboy.Appboy;
import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.AppointmentActivity;
import com.lornetra.talriLia.CoBrand;
import com.lornetra.talriLia.CoBrandData;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.OpenAppointmentActivity;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.appointment.AppointmentSettingHelper;
import com.lornetra.talriLia.appointment.TalriliaUser;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.models.Physician;
import com.lornetra.talriLia.providers.models.Provider;
import com.lornetra.talriLia.providers.utility.ProviderHelper;
import com.lornetra.talriLia.ui.common.RemoteImageView;
import com.lornetra.talriLia.utility.Deliverable;
import com.lornetra.talriLia.utility.Measurements;
import com.lornetra.talriLia.utility.Strings;
import com.talrilia.auth.AuthCore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

public class PhysicianDeep extends TalriliaBaseActivity {
	/**
	 * True when the current physician is saved for this member. It is set from the saved-item
	 * lookup, optimistically by saveProvider, from the ProviderSavedDetail result code, and by
	 * toggleSaveState, and it decides whether the save button saves or unsaves.
	 */
	boolean mSaved = false;
	/**
	 * Guarded by mLock, so only the first database callback is delivered to mDeliverable, even if
	 * the listener fires more than once.
	 */
	boolean mItemFetched = false;
	/**
	 * Read from the "continue" extra, which only reloadAndContinue sets. When true, the
	 * deliverable starts saveProvider as soon as the physician arrives, so a save interrupted by a
	 * login finishes without a second tap.
	 */
	boolean mContinue = false;
	final Object mLock = new Object();
	/**
	 * The stored record matching mProviderId, or null when none matched. unsaveProvider passes it
	 * to flagDataItemAsDeleted and reads its id afterwards.
	 */
	PhysicianDataItem mDataItem;
	ProviderManager mManager;
	int mProviderId;
	/**
	 * A one-second debounce shared by every click handler on the screen. It starts at 0, so the
	 * first click always passes. Example: a tap at t=5000 ms stores 5000, and a tap on any guarded
	 * button at 5600 is ignored because 600 < 1000.
	 */
	long mLastClickTime;
	
	String mFamilyMemberCoBrandId;
	/**
	 * Null when no member is signed in, when the co-brand fetch failed, or when it returned no
	 * data. layout uses it only to draw network tier badges.
	 */
	CoBrandData mCoBrand;
	
	/**
	 * Volley queue used only for the appointment-book lookup behind the booking button.
	 */
	RequestQueue mQueue;
	
	/**
	 * Both default to 0 when the extras are missing. They are passed to ProviderManager and
	 * forwarded to CheckInActivity.
	 */
	double mLat;
	double mLng;
	
	ProgressBar mProgress;
	ScrollView mScrollView;
	/**
	 * Optional bitmap handed over by the caller. When present, the premium layout shows it instead
	 * of loading the logo URL, and reload passes it on to the new instance.
	 */
	Bitmap mProviderImage;
	
	ImageView mSaveIcon;
	TextView mSaveText;
	
	Intent mIntent;
	
	/**
	 * Receives "item" from getSavedItem and "physician" from the doctor lookup, two callbacks that
	 * can finish in either order. run reads the physician from the same map, so it relies on the
	 * physician having been delivered by the time it runs.
	 */
	Deliverable mDeliverable = new Deliverable(2) {
		@Override
		public void run(Map<String, Object> data) {
			// containsKey separates "no lookup result" from "looked up but not saved". A delivered
			// null item sets mSaved to false, while a missing key leaves mSaved as it is.
			if (data.containsKey("item")) {
				mSaved = data.get("item") != null;
			}
			Physician physician = (Physician) data.get("physician");
			layout(physician);
			// Set only after a login restart, so the save the user asked for before signing in
			// continues here.
			if (mContinue) {
				saveProvider(physician);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.provider_physician_deep);
		this.mProgress = (ProgressBar)findViewById(R.id.progress);
		this.mScrollView = (ScrollView)findViewById(R.id.provider_scroll);
		this.mIntent = getIntent();		
		// getDoubleExtra and getIntExtra return 0 for absent keys. That is why an id of 0 is
		// treated below as "no provider given".
		mLat = mIntent.getDoubleExtra("LATITUDE", 0);
		mLng = mIntent.getDoubleExtra("LONGITUDE", 0);
		mProviderId = mIntent.getIntExtra("PROVIDER_ID", 0);
		// getParcelableExtra returns null when the caller sent no image, which makes layout fall
		// back to loading the logo.
		mProviderImage = (Bitmap)mIntent.getParcelableExtra("PROVIDER_IMAGE");
		mContinue = mIntent.getBooleanExtra("continue", false);
		
		if (mProviderId == 0) {
			Toast.makeText(this, "No provider ID was given", Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
		// The saved-item lookup starts before the network request, and the two proceed
		// independently through mDeliverable.
		getSavedItem(mProviderId);
		
		// The manager carries the caller's coordinates, so the physician lookup is made relative
		// to that location.
		mManager = new ProviderManager(new NetworkManager(this), "https://www.provider-directory.example", mLat, mLng);
		mQueue = Volley.newRequestQueue(this);
		final String memberId = AuthCore.getInstance().getMemberId();
		// The doctor fetch is wrapped in a Runnable so each of the three paths below can start it
		// only after mFamilyMemberCoBrandId is settled. A failed fetch closes the screen and shows
		// a toast.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mManager.getDoctor(mProviderId, mFamilyMemberCoBrandId, new ProviderManager.PhysicianListener() {
					@Override
					public void onPhysicianReceived(Physician physician) {
						mDeliverable.deliver("physician", physician);
					}

					@Override
					public void onException(Exception e) {
						finish();
						Toast.makeText(PhysicianDeep.this, "Unable to find provider", Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		// With no signed-in member, the co-brand step is skipped and the fetch runs with a null
		// co-brand id.
		if (memberId == null) {
			runnable.run();
		} else {
			CoBrand.getInstance(this, memberId, "https://www.provider-directory.example").getData(new CoBrand.Listener() {
				@Override
				public void onCoBrandReceived(CoBrandData data, boolean isCached) {
					mCoBrand = data;
					// The member id is used as the co-brand id only when co-brand data exists.
					// Otherwise the fetch is made without one.
					if (data == null) {
						mFamilyMemberCoBrandId = null;
					} else {
						mFamilyMemberCoBrandId = memberId;
					}
					runnable.run();
				}

				@Override
				public void onException(Exception e) {
					e.printStackTrace();
					runnable.run();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These analytics and event calls run on every resume, not only on the first creation.
		AnalyticsService.showPhysicianDetailScreen(this, Long.toString(mProviderId));
		EllenoTrackingManager.uploadPurchase(mContext, EllenoTrackingManager.PurchaseEvent.EVENT4, 0.00, "USD");
		AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(this, "doctor_viewed", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
			@Override
			public void onCustomLogWithOptionalTestingSupportCompleted() {
				Appboy.getInstance(PhysicianDeep.this).logCustomEvent("doctor_viewed");
			}
		});
		// findViewById can return null when the layout lacks the view, hence the check. Scrolling
		// to the top makes a returning user start at the header.
		if (mScrollView != null) {
			mScrollView.scrollTo(0, 0);
		}
	}

	@Override
	public void onAccountLogin(TalriliaUser user,
			Map<String, String> arguments, CookieStore cookies) {
		super.onAccountLogin(user, arguments, cookies);
		reloadAndContinue();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. In this file only saveProvider starts an activity for a
		// result. RESULT_OK counts as saved, and then the screen is rebuilt.
		mSaved = resultCode == RESULT_OK;
		reload();
	}
	
	private void reload() {
		// Starts a fresh instance with only the id and image. Coordinates and the continue flag
		// are not copied, so the new instance reads 0 for latitude and longitude. finish removes
		// the current instance from the back stack.
		Intent intent = new Intent(mContext, PhysicianDeep.class);
		intent.putExtra("PROVIDER_ID", mProviderId);
		intent.putExtra("PROVIDER_IMAGE", mProviderImage);
		startActivity(intent);
		finish();
	}
	
	private void reloadAndContinue() {
		// Same as reload but with "continue" set to true, which makes the new instance start
		// saveProvider once its physician arrives.
		Intent intent = new Intent(mContext, PhysicianDeep.class);
		intent.putExtra("PROVIDER_ID", mProviderId);
		intent.putExtra("PROVIDER_IMAGE", mProviderImage);
		intent.putExtra("continue", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Requires layout to have assigned mSaveText and mSaveIcon first, because it writes to both
	 * without null checks.
	 */
	private void toggleSaveState(boolean isSaved) {
		mSaved = isSaved;
		if (isSaved) {
			mSaveText.setText("Unsave");
			mSaveIcon.setImageResource(R.drawable.btn_provider_saved);
		} else {
			mSaveText.setText("Save");
			mSaveIcon.setImageResource(R.drawable.btn_provider_unsaved);
		}
	}
	
	static final int REQUEST_CODE = 1232345;
	
	/**
	 * Reads every saved physician item for the member and keeps the one whose id equals
	 * providerId. If several match, the last one wins. An empty list, or a null first element,
	 * yields null, meaning not saved. Example: items with ids 5 and 9 and providerId 9 select the
	 * second item.
	 */
	private void getSavedItem(final int providerId) {
		DocumentDatabase db = new DocumentDatabase(this);
		PreferenceManager.getDefaultSharedPreferences(this);
		String memberId = AuthCore.getInstance().getMemberId();
		db.getSavedDataItemsAsync(memberId, MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, new MyTalriliaDataItem.MyTalriliaDataItemListener() {
			@Override
			public void onDocumentsRead(List<MyTalriliaDataItem> items) {
				// The lock together with mItemFetched makes delivery happen at most once, even if
				// this callback runs more than once.
				synchronized (mLock) {
					PhysicianDataItem item = null;
					if (items.size() > 0 && items.get(0) != null) {
						for (MyTalriliaDataItem i : items) {
							if (i instanceof PhysicianDataItem && ((PhysicianDataItem)i).getId() == providerId) {
								item = ((PhysicianDataItem)i);
							}
						}
					}
					if (!mItemFetched) {
						mItemFetched = true;
						mDataItem = item;
						mDeliverable.deliver("item", item);
					}
				}
			}
			@Override
			public void onNoKey1() {
				Log.e("PhysicianDeep", "No key available");
			}
		});
	}
	
	final void saveProvider(Physician p /* unused */) {
		// Set before the result comes back. onActivityResult then replaces it with the actual
		// outcome.
		mSaved = true;
		MyTalriliaDocument.DOCUMENT_TYPE type = MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN;
		// No database write happens here. ProviderSavedDetail receives the document type and the
		// id as a long, and its result comes back through onActivityResult with REQUEST_CODE.
		Intent intent = new Intent(this, ProviderSavedDetail.class);
		intent.putExtra("documentType", type.toString());
		intent.putExtra("itemId", (long)mProviderId);
		startActivityForResult(intent, REQUEST_CODE);
	}

	final void unsaveProvider(Physician physician) {
		// The button flips to "Save" at once, before the database change completes. A failure is
		// only logged and does not restore the label.
		toggleSaveState(false);
		DocumentDatabase db = new DocumentDatabase(this);
		PreferenceManager.getDefaultSharedPreferences(this);
		String memberId = AuthCore.getInstance().getMemberId();
		// Depends on mDataItem, which is non-null only when the startup lookup found a matching
		// saved record.
		db.flagDataItemAsDeleted(MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN, mDataItem, memberId, new DocumentDatabase.DatabaseChangeListener() {
			@Override
			public void onChangeCompleted() {
				// After the deletion flag is stored, the document service is started with command
				// 1, and the unsave is recorded against the stored item's id.
				Intent notifyIntent = new Intent (Intent.ACTION_SYNC, null,
						getApplicationContext(),
						MyTalriliaDocumentService.class);
				notifyIntent.putExtra("command", 1);
				startService(notifyIntent);
				AnalyticsService.trackPhysicianUnsaved(getApplicationContext(), Long.toString(mDataItem.getId()));
			}

			@Override
			public void problem() {
				Log.i("PhysicianDeep", "Unable to remove physician");
				return;
			}
		});
	}
	
	final void doMapClick(Physician physician) {
		// Shares the one-second debounce with the other buttons. With one facility, directions
		// open directly. With several, a picker dialog lists full addresses. With none, a toast
		// explains that no locations are known.
		if (mLastClickTime == 1 || System.currentTimeMillis() - mLastClickTime >= 1000) {
			mLastClickTime = System.currentTimeMillis();
			// Declared final so the dialog's click listener can fill in the data and start the
			// same intent later.
			final Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			Provider[] facilities = physician.getMedicalFacilities();
			if (facilities.length == 1) {
				// Uri.encode keeps spaces, commas and ampersands in the address from breaking the
				// q parameter of the geo URI.
				intent.setData(Uri.parse(String.format("geo:0,0?f=d&q=%s", Uri.encode(ProviderHelper.buildAddress(facilities[0], false)))));
				startActivity(intent);
			} else if (facilities.length > 1) {
				final List<Provider> list = Arrays.asList(facilities);
				// The resource id 0 passed to the constructor is never inflated, because getCount,
				// getItem and getView are all overridden to read from list.
				ArrayAdapter<Provider> adapter = new ArrayAdapter<Provider>(mContext, 0) {
					@Override
					public int getCount() {
						return list.size();
					}
					@Override
					public Provider getItem(int position) {
						return list.get(position);
					}
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Reuses a recycled row when the list supplies one and inflates
						// list_item_1 only for new rows.
						if (convertView == null) {
							convertView = inflater.inflate(R.layout.list_item_1, parent, false);
						}
						((TextView)convertView.findViewById(R.id.text_1)).setText(ProviderHelper.buildAddress(getItem(position), true));
						return convertView;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Pick an office location:");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row, and it indexes the same list the adapter
						// displayed, so the chosen row's address is opened.
						String address = ProviderHelper.buildAddress(list.get(which), false);
						intent.setData(Uri.parse(String.format("geo:0,0?f=d&q=%s", Uri.encode(address))));
						startActivity(intent);
					}
				});
				builder.create().show();
			} else {
				Toast.makeText(mContext, "Unfortunately, we don't have any locations for this provider", Toast.LENGTH_LONG).show();
			}
		}
	}

	final void doCallClick(Physician physician) {
		// Works the same way as doMapClick but builds a tel: URI, which ACTION_VIEW hands to the
		// dialer rather than placing the call directly.
		if (mLastClickTime == 1 || System.currentTimeMillis() - mLastClickTime >= 1000) {
			mLastClickTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			Provider[] facilities = physician.getMedicalFacilities();
			if (facilities.length == 1) {
				intent.setData(Uri.parse(String.format("tel:%s", facilities[0].getPhone())));
				startActivity(intent);
			} else if (facilities.length > 1) {
				final List<Provider> list = Arrays.asList(facilities);
				ArrayAdapter<Provider> adapter = new ArrayAdapter<Provider>(mContext, 0) {
					@Override
					public int getCount() {
						return list.size();
					}
					@Override
					public Provider getItem(int position) {
						return list.get(position);
					}
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						if (convertView == null) {
							convertView = inflater.inflate(R.layout.list_item_1, parent, false);
						}
						((TextView)convertView.findViewById(R.id.text_1)).setText(getItem(position).getPhone());
						return convertView;
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Pick a number:");
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = list.get(which).getPhone();
						intent.setData(Uri.parse(String.format("tel:%s", phone)));
						startActivity(intent);
					}
				});
				builder.create().show();
			} else {
				Toast.makeText(mContext, "Unfortunately, we don't have any locations for this provider", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Called from mDeliverable once the physician has arrived. It swaps the spinner for the
	 * content, fills the header, applies either the premium or the basic branch, wires every
	 * button, and appends one contact row per facility.
	 */
	final void layout(final Physician physician) {
		captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "", "premium_status="+physician.isPremium());
		mProgress.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);
		
		final RemoteImageView image = (RemoteImageView)findViewById(R.id.provider_image);
		final View imageWrapper = (View) findViewById(R.id.provider_image_wrapper);
		final View imageProgress = findViewById(R.id.provider_image_progress);
		TextView name = (TextView)findViewById(R.id.provider_name);
		TextView speciality = (TextView)findViewById(R.id.provider_specialty);
		TextView tagline = (TextView)findViewById(R.id.provider_tagline);
		View mapDirectionsButton = findViewById(R.id.provider_map_directions_button);
		View callButton = findViewById(R.id.provider_call_button);
		View saveButton = findViewById(R.id.provider_save_button);
		mSaveIcon = (ImageView)findViewById(R.id.provider_save_icon);
		mSaveText = (TextView)findViewById(R.id.provider_save_text);

		ViewGroup contactWrapper = (ViewGroup)findViewById(R.id.provider_contact_wrapper);
		final TextView url = (TextView)findViewById(R.id.provider_url);
		TextView button = (TextView)findViewById(R.id.provider_button);
		WebView premium = (WebView)findViewById(R.id.provider_premium_content);
		
		View edit = findViewById(R.id.provider_edit);
		View editButton = findViewById(R.id.provider_edit_button);

		// Example: name "X" with degree "MD" is shown as "X, MD". An empty or null degree shows
		// the name alone.
		if (TextUtils.isEmpty(physician.getDegree())) {
			name.setText(physician.getName());
		} else {
			name.setText(String.format("%s, %s", physician.getName(), physician.getDegree()));
		}
		speciality.setText(Strings.joinString(physician.getSpecialties(), ", "));
		
		if (!TextUtils.isEmpty(physician.getTagline())) {
			// The tagline is rendered as HTML, so markup in it shows as styled text instead of raw
			// tags.
			tagline.setText(Html.fromHtml(physician.getTagline()));
		} else {
			tagline.setVisibility(View.GONE);
		}
		
		if (physician.isPremium()) {
			if (this.mProviderImage != null) {
				imageProgress.setVisibility(View.GONE);
				// The image is forced to 80 dp wide, and its height keeps the bitmap's aspect
				// ratio. Example: if 80 dp is 160 px, a 200×300 bitmap gets a height of
				// 300/200×160 = 240 px.
				final int maxWidth = (int)Measurements.convertDpToPixels(80, this);
				int calculatedWidth = maxWidth;
				int calculatedHeight = (int)(this.mProviderImage.getHeight() / (double)this.mProviderImage.getWidth() * (double)calculatedWidth);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(calculatedWidth, calculatedHeight);
				params.setMargins(0, 0, (int)Measurements.convertDpToPixels(10, this), 0);
				imageWrapper.setLayoutParams(params);
				image.setLayoutParams(new FrameLayout.LayoutParams(calculatedWidth, calculatedHeight));

				image.setImageBitmap(this.mProviderImage);
			} else {
				// With no preloaded bitmap, the spinner shows while the logo loads. The image
				// stays INVISIBLE, which keeps its space, until the listener sizes it the same
				// way. A load failure hides the whole wrapper.
				imageProgress.setVisibility(View.VISIBLE);
				image.setVisibility(View.INVISIBLE);
				imageWrapper.setVisibility(View.VISIBLE);
				image.setImageLoadedListener(new RemoteImageView.ImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap b) {
						imageProgress.setVisibility(View.GONE);
						final int maxWidth = (int)Measurements.convertDpToPixels(80, mContext);
						int calculatedWidth = maxWidth;
						int calculatedHeight = (int)(b.getHeight() / (double)b.getWidth() * (double)calculatedWidth);
						imageWrapper.setLayoutParams(new LinearLayout.LayoutParams(calculatedWidth, calculatedHeight));
						image.setLayoutParams(new FrameLayout.LayoutParams(calculatedWidth, calculatedHeight));
						image.setImageBitmap(b);
						image.setVisibility(View.VISIBLE);
					}
					@Override
					public void onException(Exception e) {
						imageProgress.setVisibility(View.GONE);
						imageWrapper.setVisibility(View.GONE);
						e.printStackTrace();
					}
				});
				image.setImageURI(physician.getLogoUrl());
			}
			if (TextUtils.isEmpty(physician.getWebsite())) {
				url.setVisibility(View.GONE);
			} else {
				url.setText(physician.getWebsite());
			}
			
			String premiumContent = physician.getPremiumContent();
			if (TextUtils.isEmpty(physician.getPremiumContent())) {
				premium.setVisibility(View.GONE);
			} else {
				// Literal backslash-n pairs are removed first, then any remaining backslashes.
				// Reversing the order would leave a stray "n": "a\nb" would become "anb" instead
				// of "ab".
				premiumContent = premiumContent.replace("\\n", "");
				premiumContent = premiumContent.replace("\\", "");
				
				// The charset inside the MIME type tells the WebView how to decode the string, and
				// a null encoding means the data is not base64.
				premium.loadData(premiumContent, "text/html; charset=UTF-8", null);
				premium.setVerticalScrollBarEnabled(false);
				premium.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			}
			
			// The edit-listing row is hidden for premium physicians and shown for every other
			// physician.
			edit.setVisibility(View.GONE);
		} else {
			imageWrapper.setVisibility(View.GONE);
			url.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			premium.setVisibility(View.GONE);
			edit.setVisibility(View.VISIBLE);
		}
		
		mapDirectionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "directions",
						"premium_status="+physician.isPremium());
				// doMapClick runs inside the wrapper's completion callback, not directly in
				// onClick, so directions open only after that callback fires.
				AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(PhysicianDeep.this, "doctor_mapped", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
					@Override
					public void onCustomLogWithOptionalTestingSupportCompleted() {
						Appboy.getInstance(PhysicianDeep.this).logCustomEvent("doctor_mapped");
						doMapClick(physician);
					}
				});
			}
		});
		
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "call",
						"premium_status="+physician.isPremium());
				AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(PhysicianDeep.this, "doctor_clicked_to_call", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
					@Override
					public void onCustomLogWithOptionalTestingSupportCompleted() {
						Appboy.getInstance(PhysicianDeep.this).logCustomEvent("doctor_clicked_to_call");
						doCallClick(physician);
					}
				});
			}
		});
		
		// Safe to call only here, because mSaveIcon and mSaveText were just assigned above.
		toggleSaveState(mSaved);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastClickTime == 1 || System.currentTimeMillis() - mLastClickTime >= 1000) {
					mLastClickTime = System.currentTimeMillis();
					// When the login session check fails, a login prompt is shown instead of
					// saving. A later onAccountLogin restarts the screen with continue set, so the
					// save resumes.
					if(!AppointmentSettingHelper.isActiveLoginSessionLow()){
						captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "save",
								"premium_status="+physician.isPremium());
						showLoginPrompt();
					}else{
						if (mSaved) {
							captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "unsave", "premium_status="+physician.isPremium());
							unsaveProvider(physician);
						} else {
							captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "save", "premium_status="+physician.isPremium());
							saveProvider(physician);
						}
					}
				}
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLastClickTime == 1 || System.currentTimeMillis() - mLastClickTime >= 1000) {
					mLastClickTime = System.currentTimeMillis();
					captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "edit_listing",
							"premium_status="+physician.isPremium());
					// The edit screen receives the split names, the physician type and the
					// provider id.
					Intent intent = new Intent(mContext, EditListing.class);
					intent.putExtra("first_name", physician.getFirstName());
					intent.putExtra("last_name", physician.getLastName());
					intent.putExtra("type", ProviderManager.ProviderType.physicians);
					intent.putExtra("id", mProviderId);
					startActivity(intent);
				}
			}
		});
		
		url.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Logs the website and its URL on each touch event, so one tap can record down,
				// move and up events. Returning false leaves the touch to the TextView's own
				// handling.
				captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "website", "premium_status="+physician.isPremium()+"&URL="+url.getText());
				return false;
			}
		});
		
		// Only the first facility's first button is used. With no facilities, or no buttons, the
		// booking button is hidden.
		Provider[] facilities = physician.getMedicalFacilities();
		List<com.lornetra.talriLia.providers.models.Button> buttons = null;
		if (facilities.length > 0) {
			buttons = facilities[0].getButtons();
		}
		if (buttons != null && buttons.size() != 0) {
			final com.lornetra.talriLia.providers.models.Button pButton = buttons.get(0);
			button.setText(Html.fromHtml(pButton.getFullText(ProviderManager.ProviderType.physicians)));
			button.setContentDescription(String.format("%s with %s %s",
					pButton.getText(),
					physician.getName(),
					pButton.getSubtext()));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mLastClickTime == 1 || System.currentTimeMillis() - mLastClickTime >= 1000) {
						mLastClickTime = System.currentTimeMillis();
						final Intent intent = new Intent();
						switch (pButton.getType()) {
						case APPOINTMENT:
							// An appointment book id of 0 means there is no book to open. The tap
							// still resets the debounce, but nothing else happens.
							if (pButton.getAppointmentBookId() != 0) {
								// Method 0 is a Volley GET. The nested open_appointment flag
								// chooses between OpenAppointmentActivity, which also gets a
								// HOME_URL, and AppointmentActivity.
								final String url2 = String.format("%s/appointment_books/%d", "https://www.provider-directory.example", pButton.getAppointmentBookId());
								JsonObjectRequest request = new JsonObjectRequest(0, url2, (JSONObject) null, new Response.Listener<JSONObject>() {
									@Override
									public void onResponse(JSONObject response) {
										try {
											Boolean isOpenAppointment = response.getJSONObject("appointment_book").getJSONObject("appointment_setting").getJSONObject("appointment_setting").getBoolean("open_appointment");
											if (isOpenAppointment) {
												intent.setClass(mContext, OpenAppointmentActivity.class);
												intent.putExtra("HOME_URL", "https://www.provider-directory.example");
											}else{
												intent.setClass(mContext, AppointmentActivity.class);
											}
											intent.putExtra("source", "listview");
											intent.putExtra("appointment_book_id", (long)pButton.getAppointmentBookId());
											startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.", Toast.LENGTH_LONG).show();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										error.printStackTrace();
										Toast.makeText(mContext, "The doctor's appointment book could not be found. Please try again later.", Toast.LENGTH_LONG).show();
									}
								});
								mQueue.add(request);
							}
							break;
						case CHECK_IN:
							// Check-in receives the button's URL, the physician id and the
							// screen's coordinates.
							intent.setClass(mContext, CheckInActivity.class);
							intent.putExtra("url", pButton.getUrl());
							intent.putExtra("PROVIDER_ID", physician.getId());
							intent.putExtra("LATITUDE", mLat);
							intent.putExtra("LONGITUDE", mLng);
							startActivity(intent);
							break;
						default:
							Toast.makeText(mContext, "Unknown schedule type. This app may need to be updated to support this healthcare provider.", Toast.LENGTH_LONG).show();
							break;
						}
					}	
				}
			});
		} else {
			button.setVisibility(View.GONE);
		}
		
		// Each facility gets its own inflated row with address, distance, phone, an optional tier
		// badge and a category icon, appended to contactWrapper.
		LayoutInflater inflater  = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (Provider f : physician.getMedicalFacilities()) {
			View contactView = inflater.inflate(R.layout.provider_facilily_contact, null);

			TextView tier = (TextView) contactView.findViewById(R.id.provider_tier);
			TextView address = (TextView)contactView.findViewById(R.id.provider_address);
			TextView km = (TextView)contactView.findViewById(R.id.provider_distance);
			TextView phone = (TextView)contactView.findViewById(R.id.provider_phone);
			RemoteImageView bestIcon = (RemoteImageView) contactView.findViewById(R.id.provider_best_icon);
			TextView bestText = (TextView) contactView.findViewById(R.id.provider_best_category);
			// The category icon and text are set only when both views exist in the inflated
			// layout.
			boolean useBest = bestIcon != null && bestText != null;
			
			address.setText(ProviderHelper.buildAddress(f, true));
			// The distance is shown through its string form, with no units or rounding added here.
			km.setText(String.format("%s", f.getDistance()));
			phone.setText(f.getPhone());
			if (tier != null) {
				// A badge needs loaded co-brand data, a non-null par status and a tier of 0 or
				// more. The tier number is the key used to look up the badge text and color.
				if (this.mCoBrand != null && f.isCarrierParStatus() != null && f.getCarrierParTier() >= 0) {
					CoBrandData.TierData tierData = (CoBrandData.TierData) mCoBrand.getTierData().get(f.getCarrierParTier());
					Drawable background = mContext.getResources().getDrawable(R.drawable.network_status);
					// The network_status drawable is tinted with the tier's badge color through
					// getColorFilter.
					background.setColorFilter(getColorFilter(tierData.getBadgeColor()));
					tier.setBackgroundDrawable(background);
					tier.setText(tierData.getBadgeText());
					tier.setVisibility(View.VISIBLE);
				} else {
					tier.setVisibility(View.GONE);
				}
			}
			ProviderLayoutHelper.setNarrowNetworkCategoryIcon(useBest, f, bestIcon, bestText);
			
			// Tapping an address or a phone number in a row goes to the same handlers as the top
			// buttons, so the chooser covers every facility, not just this row's.
			address.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "address",
							"premium_status="+physician.isPremium());
					AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(PhysicianDeep.this, "doctor_mapped", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
						@Override
						public void onCustomLogWithOptionalTestingSupportCompleted() {
							Appboy.getInstance(PhysicianDeep.this).logCustomEvent("doctor_mapped");
							doMapClick(physician);
						}
					});
				}
			});
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					captureData(ProviderClicks.PHYSICIAN_DEEP_VIEW, mProviderId, "phone_number",
							"premium_status="+physician.isPremium());
					AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(PhysicianDeep.this, "doctor_clicked_to_call", new AppBoyCustomLogWrapper.AppBoyWrapperListener() {
						@Override
						public void onCustomLogWithOptionalTestingSupportCompleted() {
							Appboy.getInstance(PhysicianDeep.this).logCustomEvent("doctor_clicked_to_call");
							doCallClick(physician);
						}
					});
				}
			});
			
			contactWrapper.addView(contactView);
		}
	}
	
	/**
	 * Returns a plain ColorFilter when no color is given. Otherwise Color.parseColor accepts forms
	 * such as "#RRGGBB" and throws IllegalArgumentException for strings it cannot read.
	 */
	private ColorFilter getColorFilter(String badgeColor) {
		ColorFilter filter = new ColorFilter();
		if (badgeColor != null) {
			int color = Color.parseColor(badgeColor);
			float r = (float)Color.red(color);
			float g = (float)Color.green(color);
			float b = (float)Color.blue(color);
			final float max = 255.0F;
			// Scales each color channel by the badge color, keeping alpha
			float[] matrix = {
					r / max, 0, 0, 0, 0,
					0, g / max, 0, 0, 0,
					0, 0, b / max, 0, 0,
					0, 0, 0, 1, 0
			};
			filter = new ColorMatrixColorFilter(new ColorMatrix(matrix));
		}
		return filter;
	}
}
