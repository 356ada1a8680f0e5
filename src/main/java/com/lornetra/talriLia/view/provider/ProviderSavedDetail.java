/*
 * Lets the user view, edit, save or remove one saved provider entry (physician, facility or custom
 * provider). The "documentType" extra chooses the item subclass, remote endpoint and analytics
 * calls. An "itemKey" extra loads an existing entry from DocumentDatabase into the form; otherwise
 * an "itemId" extra greater than 0 fills the form from a remote JSON lookup. A specialty picker
 * and an address picker send their choices back through onActivityResult. Saving inserts or
 * replaces the item, and removing flags it as deleted; both then start MyTalriliaDocumentService
 * with a sync intent and finish.
 */
package com.lornetra.talriLia.view.provider;

import android.content.Intent;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.appboy.Appboy;
import com.google.android.gms.analytics.HitBuilders;
import com.lornetra.talriLia.AppBoyCustomLogWrapper;
import com.lornetra.talriLia.AppBoyCustomLogWrapper.AppBoyWrapperListener;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.MyApplication;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.common.util.RemoteUtil.JsonListener;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.DocumentDatabase.DatabaseChangeListener;
import com.lornetra.talriLia.my.FacilityDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem.MyTalriliaDataItemListener;
import com.lornetra.talriLia.my.MyTalriliaDocument.DOCUMENT_TYPE;
import com.lornetra.talriLia.my.MyTalriliaDocumentService;
import com.lornetra.talriLia.my.PhysicianDataItem;
import com.lornetra.talriLia.my.ProviderCustomDataItem;
import com.lornetra.talriLia.my.ProviderDataItem;
import com.talrilia.auth.AuthCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ProviderSavedDetail extends TalriliaBaseActivity {
  /**
   * The two request codes let onActivityResult tell a specialty-picker result from an
   * address-picker result.
   */
  private static final int SPECIALTY_REQUEST_CODE = 1;
  private static final int ADDRESS_PICKER_REQUEST_CODE = 2;

  EditText mNameText;
  EditText mPhoneText;
  EditText mAddressText;
  TextView mTypeText;
  private EditText mNotesText;

  private Button mSaveButton;
  private Button mSaveButton2;
  private Button mRemoveButton;

  /**
   * Directory id read from the "itemId" extra only when no "itemKey" is given, so on the
   * saved-item path it keeps its default of 0.
   */
  long mItemId;

  /**
   * Stays null when the "documentType" extra is absent, and then constructDataItemFromView returns
   * null.
   */
  DOCUMENT_TYPE mDocumentType;

  /**
   * Filled only once the asynchronous database read completes; while it is null, doSave inserts a
   * new item instead of replacing one, and doRemove does nothing.
   */
  ProviderDataItem mSavedItem;
  private String mSavedItemKey;
  RelativeLayout mProgressRelativeLayout;
  private Button mViewInTalriliaButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.provider_saved_detail);

    mNameText = (EditText) findViewById(R.id.nameText);
    mPhoneText = (EditText) findViewById(R.id.phoneText);
    mAddressText = (EditText) findViewById(R.id.addressText);
    mTypeText = (TextView) findViewById(R.id.typeText);
    mNotesText = (EditText) findViewById(R.id.notesText);

    mSaveButton = (Button) findViewById(R.id.saveButton);
    mSaveButton2 = (Button) findViewById(R.id.saveButton2);
    mRemoveButton = (Button) findViewById(R.id.removeButton);
    mViewInTalriliaButton = (Button) findViewById(R.id.viewInTalriliaButton);
    mProgressRelativeLayout = (RelativeLayout) findViewById(R.id.progressRelativeLayout);

    mSaveButton.setOnClickListener(mOnClickListener);
    mSaveButton2.setOnClickListener(mOnClickListener);
    mRemoveButton.setOnClickListener(mOnClickListener);
    mViewInTalriliaButton.setOnClickListener(mOnClickListener);
    mTypeText.setOnClickListener(mOnClickListener);

    mProgressRelativeLayout.setVisibility(View.GONE);

    String docTypeString = getIntent().getStringExtra("documentType");
    if (docTypeString != null) {
      // Enum valueOf throws IllegalArgumentException for a string that names no DOCUMENT_TYPE
      // constant.
      mDocumentType = DOCUMENT_TYPE.valueOf(docTypeString);
      Log.i("PAT", "doc type: " + mDocumentType);
    }

    mSavedItemKey = getIntent().getStringExtra("itemKey");
    // A key means an existing saved entry is being edited, so Remove is offered; otherwise the
    // entry is new and may be pre-filled from the directory by id.
    if (!TextUtils.isEmpty(mSavedItemKey)) {
      mRemoveButton.setVisibility(View.VISIBLE);
      getSavedItem();
    } else {
      mItemId = getIntent().getLongExtra("itemId", 0);
      if (mItemId > 0) {
        getMissingData();
      }
      mRemoveButton.setVisibility(View.GONE);
    }

    captureData("saved_providers", mItemId, "edit_screen_talrilia", null);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Only these three types report a screen view; a null type reports nothing.
    if (mDocumentType == DOCUMENT_TYPE.PROVIDERS_CUSTOM) {
      AnalyticsService.showProviderCustomSaveDetailScreen(this);

    } else if (mDocumentType == DOCUMENT_TYPE.PHYSICIAN) {
      AnalyticsService.showPhysicianSaveDetailScreen(this, Long.toString(mItemId));

    } else if (mDocumentType == DOCUMENT_TYPE.FACILITY) {
      AnalyticsService.showFacilitySaveDetailScreen(this, Long.toString(mItemId));
    }
  }

  /**
   * Looks up the entry by member id, type and key, and keeps only the first result; an empty
   * result leaves the form blank and mSavedItem null, so a later save inserts.
   */
  private void getSavedItem() {
    DocumentDatabase dd = new DocumentDatabase(this);
    String memberId = AuthCore.getInstance().getMemberId();
    MyTalriliaDataItemListener responseListener = new MyTalriliaDataItemListener() {

      @Override
      public void onNoKey1() {
      }

      @Override
      public void onDocumentsRead(List<MyTalriliaDataItem> items) {
        if (items.size() > 0) {
          mSavedItem = (ProviderDataItem) items.get(0);
          populateViewFromSaved();
        }
      }
    };

    dd.getSavedDataItemByKeyAsync(memberId, mDocumentType, mSavedItemKey, responseListener);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled picker returns a code other than RESULT_OK, so the fields stay unchanged.
    if (requestCode == SPECIALTY_REQUEST_CODE && resultCode == RESULT_OK) {
      String specialty = data.getStringExtra("specialty");
      mTypeText.setText(specialty);
    } else if (requestCode == ADDRESS_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
      captureData("saved_providers", mItemId, "multiple_provider_selected", null);
      // The address picker returns one chosen address and phone, which overwrite whatever was in
      // the fields.
      String addresses = data.getStringExtra("address");
      String phones = data.getStringExtra("phone");

      mAddressText.setText(addresses);
      mPhoneText.setText(phones);
    }
  }

  /**
   * Name is the only required field; every other field may be left empty.
   */
  private boolean validateDataItem(ProviderDataItem item) {
    boolean valid = true;
    if (TextUtils.isEmpty(item.getName())) {
      valid = false;
      showMissingFieldError(getString(R.string.name));
    }

    return valid;
  }

  private void showMissingFieldError(String fieldName) {
    showErrorDialog(getString(R.string.the_following_field_is_required) + " \"" + fieldName + "\"");
  }

  /**
   * Opens ProvidersList as a picker; its result comes back under SPECIALTY_REQUEST_CODE and fills
   * the type field.
   */
  final void showSpecialtyPicker() {
    Intent i = new Intent(ProviderSavedDetail.this, ProvidersList.class);
    i.putExtra("returnSpecialtyOnClick", true);
    i.putExtra("showAddSpecialty", true);
    i.putExtra("suppressSearchButtons", true);
    i.putExtra("showFacilitiesSpecialties", true);
    startActivityForResult(i, SPECIALTY_REQUEST_CODE);
  }

  /**
   * Builds a new item from the form, validates it, then writes it; on completion the analytics
   * chain runs first, and the sync and finish happen only at its end.
   */
  final void doSave() {
    ProviderDataItem item = constructDataItemFromView();

    if (validateDataItem(item)) {
      captureData("saved_providers", 0, "save", null);

      DocumentDatabase db = new DocumentDatabase(this);
      String userId = AuthCore.getInstance().getMemberId();
      DocumentDatabase.DatabaseChangeListener l = new DatabaseChangeListener() {

        @Override
        public void problem() {
          Log.i("PAT", "couldn't save appointment");
        }

        @Override
        public void onChangeCompleted() {
          // Kept in a Runnable so the sync start and finish run on the UI thread once the
          // custom-log wrapper calls back, whatever thread that is.
          Runnable completedRunnable = new Runnable() {

            @Override
            public void run() {
              // trigger a sync
              Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
              i.putExtra("command", 1);
              startService(i);

              finish();
            }
          };

          final String eventName;
          // Any type other than FACILITY, PROVIDERS_CUSTOM included, is reported as
          // "doctor_saved".
          if (mDocumentType == DOCUMENT_TYPE.FACILITY) {
            eventName = "facility_saved";
            AnalyticsService.trackFacilitySaved(getApplicationContext(), Long.toString(mItemId));
          } else {
            eventName = "doctor_saved";
            AnalyticsService.trackPhysicianSaved(getApplicationContext(), Long.toString(mItemId));
          }

          // The Appboy custom event and the Google Analytics event are sent only after the wrapper
          // reports completion, and the screen closes after both.
          AppBoyCustomLogWrapper.customLogWithOptionalTestingSupport(ProviderSavedDetail.this, eventName, new AppBoyWrapperListener() {
            @Override
            public void onCustomLogWithOptionalTestingSupportCompleted() {

              // report to the analytics tool
              Appboy.getInstance(ProviderSavedDetail.this).logCustomEvent(eventName);
              MyApplication application = (MyApplication) ProviderSavedDetail.this.getApplication();

              application.getDefaultTracker().send(new HitBuilders.EventBuilder().setCategory("Tags").setAction(eventName).build());

              runOnUiThread(completedRunnable);
            }
          });
        }
      };

      // A new item takes mItemId, narrowed to int, as its id so it stays linked to the directory
      // entry; an existing one keeps its saved id and replaces the stored version.
      if (mSavedItem == null) {
        if (mItemId > 0)
          item.setId((int) mItemId);
        db.insertDataItem(item, userId, l);
      } else {
        item.setId(mSavedItem.getId());
        db.replaceDataItem(mDocumentType, mSavedItem, item, userId, l);
      }
    }
  }

  /**
   * Empty saved values leave the matching field as it is.
   */
  final void populateViewFromSaved() {
    String name = mSavedItem.getName();
    String phone = mSavedItem.getPhone();
    String address = mSavedItem.getAddrtess();
    String specialty = mSavedItem.getSpecialty();
    String notes = mSavedItem.getNotes();
    int id = mSavedItem.getId();

    if (!TextUtils.isEmpty(name)) {
      mNameText.setText(name);
    }
    if (!TextUtils.isEmpty(phone)) {
      mPhoneText.setText(phone);
    }
    if (!TextUtils.isEmpty(address)) {
      mAddressText.setText(address);
    }
    if (!TextUtils.isEmpty(specialty)) {
      mTypeText.setText(specialty);
    }
    if (!TextUtils.isEmpty(notes)) {
      mNotesText.setText(notes);
    }

    // A directory-linked entry saved with neither address nor phone fetches them remotely; since
    // mSavedItem is set by then, the response updates only address and phone, not name or type.
    if (TextUtils.isEmpty(address) && TextUtils.isEmpty(phone) && mSavedItem.getId() > 0) {
      getMissingData();
    }

    // The view-in-directory button appears only for entries with a directory id.
    if (id > 0) {
      mViewInTalriliaButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Physician and custom types both use the physician endpoint; only FACILITY uses the facility
   * one.
   */
  private void getMissingData() {
    Builder uriBuilder;
    if (mDocumentType == DOCUMENT_TYPE.FACILITY)
      uriBuilder = Uri.parse("https://www.provider-directory.example/api/v1/medical_facility").buildUpon();
    else
      uriBuilder = Uri.parse("https://www.provider-directory.example/api/v1/physician").buildUpon();

    // The id becomes the last path segment, so id 42 gives ".../physician/42"; a loaded saved
    // item's id takes precedence over mItemId.
    uriBuilder.appendEncodedPath("" + (mSavedItem == null ? mItemId : mSavedItem.getId()));
    Uri uri = uriBuilder.build();

    String url = uri.toString();
    JsonListener listener = new JsonListener() {

      @Override
      public void onRemoteException(Exception exception) {
        mProgressRelativeLayout.setVisibility(View.GONE);
        Log.i("PAT", "couldn't load provider details", exception);
      }

      @Override
      public void onDecodeJson(String url, JSONObject response, int responseCode, String responseMessage) {
        // The progress overlay is hidden on a decoded response here and on a failed request in
        // onRemoteException.
        mProgressRelativeLayout.setVisibility(View.GONE);

        if (mDocumentType == DOCUMENT_TYPE.FACILITY) {
          try {
            // Name and type are filled only for new entries so that values the user saved are not
            // overwritten.
            if (mSavedItem == null) {
              String name = response.getString("name");
              mNameText.setText(name);

              JSONArray categories = response.getJSONArray("categories");
              String categoriesString = "";
              // The separator is added after every element except the last, so ["A","B","C"]
              // becomes "A, B, C".
              for (int i = 0; i < categories.length(); i++) {
                String sep = (i < categories.length() - 1) ? ", " : "";
                categoriesString += categories.getString(i) + sep;
              }
              mTypeText.setText(categoriesString);
            }

            // Address and phone are always replaced from the response; a missing key throws into
            // the catch, keeping any fields already set.
            String address = response.getString("address");
            String phone = response.getString("phone");
            mAddressText.setText(address);
            mPhoneText.setText(phone);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {

          try {
            if (mSavedItem == null) {
              String name = response.getString("name");
              mNameText.setText(name);

              JSONArray specialties = response.getJSONArray("specialties");
              String specialtiesString = "";
              for (int i = 0; i < specialties.length(); i++) {
                String sep = (i < specialties.length() - 1) ? ", " : "";
                specialtiesString += specialties.getString(i) + sep;
              }
              mTypeText.setText(specialtiesString);
            }

            JSONArray medicalFacilities = response.getJSONArray("medical_facilities");

            int mfLen = medicalFacilities.length();
            // More than one facility sends the user to the address picker: for 3 facilities, two
            // parallel arrays of length 3 are passed and the choice is applied in
            // onActivityResult.
            if (medicalFacilities != null && (mfLen > 1)) {
              String[] addresses = new String[mfLen];
              String[] phones = new String[mfLen];
              JSONObject aFacility;
              String address;
              String phone;

              for (int i = 0; i < mfLen; i++) {
                aFacility = medicalFacilities.getJSONObject(i);
                address = aFacility.getString("address");
                phone = aFacility.getString("phone");
                addresses[i] = address;
                phones[i] = phone;
              }

              showChooseLocation(addresses, phones);
            } else if (medicalFacilities != null) {
              JSONObject aFacility = medicalFacilities.getJSONObject(0);
              String address = aFacility.getString("address");
              String phone = aFacility.getString("phone");
              mAddressText.setText(address);
              mPhoneText.setText(phone);

            }
          } catch (JSONException e) {
            e.printStackTrace();
          }

        }
      }
    };

    // The overlay is shown before the request starts and hidden in whichever callback fires.
    mProgressRelativeLayout.setVisibility(View.VISIBLE);
    RemoteUtil.getJsonFromUrl(url, listener);
  }

  /**
   * The arrays are paired by index, so addresses[i] goes with phones[i].
   */
  final void showChooseLocation(String[] addresses, String[] phones) {
    Intent i = new Intent(ProviderSavedDetail.this, ProviderAddressPicker.class);
    i.putExtra("addresses", addresses);
    i.putExtra("phones", phones);
    startActivityForResult(i, ADDRESS_PICKER_REQUEST_CODE);
  }

  /**
   * Returns a fresh item of the subclass for mDocumentType, or null when the type is null; empty
   * fields are left unset on the item rather than stored as empty strings.
   */
  private ProviderDataItem constructDataItemFromView() {
    ProviderDataItem item = null;
    if (mDocumentType != null) {
      String name = mNameText.getText().toString();
      String phone = mPhoneText.getText().toString();
      String address = mAddressText.getText().toString();
      String specialty = mTypeText.getText().toString();
      String notes = mNotesText.getText().toString();

      switch (mDocumentType) {
      case FACILITY:
        item = new FacilityDataItem();
        break;
      case PHYSICIAN:
        item = new PhysicianDataItem();
        break;
      case PROVIDERS_CUSTOM:
        item = new ProviderCustomDataItem();
        break;
      }

      if (!TextUtils.isEmpty(name)) {
        item.setName(name);
      }
      if (!TextUtils.isEmpty(phone)) {
        item.setPhone(phone);
      }
      if (!TextUtils.isEmpty(address)) {
        item.setAddrtess(address);
      }
      if (!TextUtils.isEmpty(specialty)) {
        item.setSpecialty(specialty);
      }
      if (!TextUtils.isEmpty(notes)) {
        item.setNotes(notes);
      }
    }

    return item;
  }

  /**
   * Nothing happens until the saved entry has loaded, because removal needs its key and id.
   */
  final void doRemove() {
    if (mSavedItem == null) {
      return;
    }
    captureData("saved_providers", 0, "remove", null);

    ProviderDataItem item = constructDataItemFromView();
    // Removal relies on the saved item's key, so nothing is done until the saved item has
    // finished loading; the Remove button is hidden when no "itemKey" was passed.
    item.setItemKey(mSavedItem.getItemKey());

    DocumentDatabase db = new DocumentDatabase(this);
    String userId = AuthCore.getInstance().getMemberId();
    com.lornetra.talriLia.my.DocumentDatabase.DatabaseChangeListener l = new DatabaseChangeListener() {

      @Override
      public void problem() {
        Log.i("PAT", "couldn't remove provider");
      }

      @Override
      public void onChangeCompleted() {
        // trigger a sync
        Intent i = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), MyTalriliaDocumentService.class);
        i.putExtra("command", 1);
        startService(i);

        if (mDocumentType == DOCUMENT_TYPE.FACILITY) {
          // Reports the saved item's id, because mItemId is 0 on the path that reaches removal.
          AnalyticsService.trackFacilityUnsaved(getApplicationContext(), Long.toString(mSavedItem.getId()));
        } else {
          AnalyticsService.trackPhysicianUnsaved(getApplicationContext(), Long.toString(mSavedItem.getId()));
        }

        finish();
      }
    };

    // The entry is flagged as deleted rather than erased; on completion the sync service is
    // started and the screen closes.
    db.flagDataItemAsDeleted(mDocumentType, item, userId, l);
  }

  /**
   * PHYSICIAN opens PhysicianDeep and every other type opens FacilityDeep, passing the saved
   * item's id; the button is shown only after a saved item with a positive id is populated.
   */
  final void viewInTalrilia() {
    captureData("saved_providers", mItemId, "view_in_talrilia", null);

    final Intent i = new Intent();
    if (mDocumentType == DOCUMENT_TYPE.PHYSICIAN) {
      i.setClass(ProviderSavedDetail.this, PhysicianDeep.class);
    } else {
      i.setClass(ProviderSavedDetail.this, FacilityDeep.class);
    }
    i.putExtra("PROVIDER_ID", mSavedItem.getId());
    startActivity(i);
  }

  /**
   * One listener dispatches on view id; both save buttons run the same doSave.
   */
  private OnClickListener mOnClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
      case R.id.saveButton:
        doSave();
        break;

      case R.id.saveButton2:
        doSave();
        break;

      case R.id.removeButton:
        doRemove();
        break;

      case R.id.typeText:
        showSpecialtyPicker();
        break;

      case R.id.viewInTalriliaButton:
        viewInTalrilia();
        break;

      default:
        break;
      }
    }
  };

}
