/*
 * Collects the two inputs a cost estimate needs, a family member and a ZIP code, before opening
 * CategoryListActivity. onCreate reads the account passed in the intent, picks the description
 * text and asks FamilyMembersController to check eligibility. The member selector stays disabled
 * until the member list arrives through mFamilyMemberDataListener. Taps on the member and location
 * views open dialogs that set mFamilyMemberIndex and mZipCode, and Next checks both before passing
 * the member and ZIP code on. The settings button opens MyInsurance and closes this screen.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.member.AccountInfo;
import com.pelbevio.member.FamilyMember2;
import com.pelbevio.member.FamilyMembersController;
import com.pelbevio.member.FamilyMembersListener;
import com.pelbevio.member.FeaturesParser;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.model.NarrowNetworkCoBrandData;
import com.lornetra.talriLia.service.NarrowNetworkHelper;
import com.lornetra.talriLia.view.my.AetnaBaseActivity;
import com.lornetra.talriLia.view.my.MyInsurance;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class EstimateCostActivity
  extends AetnaBaseActivity
  implements View.OnClickListener
{
  /**
   * Intent extra key under which callers put the AccountInfo; onCreate reads the same literal.
   */
  public static final String MEMBER_ACCOUNT = "aetna_member_account";
  static final String TAG = EstimateCostActivity.class.getSimpleName();
  private Button mButtonNext;
  private TextView mEstimateCostsDetails;
  ArrayList<FamilyMember2> mFamilyMembers;
  /**
   * Position in mFamilyMembers of the chosen member; -1 means none yet, which also makes the
   * member dialog open with no row checked.
   */
  int mFamilyMemberIndex = -1;
  LinearLayout mLoadingGroup;
  private AccountInfo mMemberAccount;
  TextView mLocationTextView;
  TextView mMemberTextView;
  private Button mSettingsButton;
  /**
   * ZIP code as entered; null until a valid entry is accepted, because a failed entry is set back
   * to null.
   */
  String mZipCode;
  /**
   * Only the member-list callback does work: it stores the list, hides the loading group and
   * enables the member selector, which is the point where member selection first becomes possible.
   * The other two callbacks just log.
   */
  private FamilyMembersListener mFamilyMemberDataListener = new FamilyMembersListener()
  {
    public void onFamilyMemberDataRecieved(ArrayList<FamilyMember2> members)
    {
      EstimateCostActivity.this.mFamilyMembers = members;
      EstimateCostActivity.this.mLoadingGroup.setVisibility(8);
      EstimateCostActivity.this.mMemberTextView.setEnabled(true);
    }
    
    public void onFamilyMemberFeatureDataRecieved(String key, FeaturesParser features)
    {
      Log.e(EstimateCostActivity.TAG, "Method Not supported");
    }
    
    public void onAccountDataRecieved(AccountInfo accountInfo)
    {
      Log.e(EstimateCostActivity.TAG, "Method Not supported");
    }
  };
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(8192, 8192);
    setContentView(R.layout.activity_estimate_cost);
    // getExtras() must be non-null here, so this screen has to be started with the account extra.
    this.mMemberAccount = ((AccountInfo)getIntent().getExtras().getSerializable("aetna_member_account"));
    this.mSettingsButton = ((Button)findViewById(R.id.button_navigator_settings));
    this.mButtonNext = ((Button)findViewById(R.id.button_next));
    this.mEstimateCostsDetails = ((TextView)findViewById(R.id.textview_estimate_cost_details));
    this.mMemberTextView = ((TextView)findViewById(R.id.textview_member_select));
    this.mLocationTextView = ((TextView)findViewById(R.id.textview_location_select));
    this.mLoadingGroup = ((LinearLayout)findViewById(R.id.member_progress_group));
    this.mMemberTextView.setEnabled(false);
    this.mSettingsButton.setOnClickListener(this);
    this.mButtonNext.setOnClickListener(this);
    this.mMemberTextView.setOnClickListener(this);
    this.mLocationTextView.setOnClickListener(this);
    this.mEstimateCostsDetails.setText(R.string.estimate_costs);
    // The co-brand MPE description replaces the default text only when it is present and
    // non-empty.
    NarrowNetworkCoBrandData coBrandData = NarrowNetworkHelper.getSavedCoBrandData(this);
    if ((coBrandData != null) && (coBrandData.getMpeDescription() != null) && (!"".equals(coBrandData.getMpeDescription()))) {
      this.mEstimateCostsDetails.setText(coBrandData.getMpeDescription());
    }
    // The loading group shown right after this call is hidden again by mFamilyMemberDataListener
    // when the member list arrives.
    FamilyMembersController familyMembersController = new FamilyMembersController(this.mFamilyMemberDataListener);
    familyMembersController.checkMpeEligibility(this, this.mMemberAccount);
    this.mLoadingGroup.setVisibility(0);
  }
  
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.button_navigator_settings: 
      Intent settingsIntent = new Intent(this, MyInsurance.class);
      settingsIntent.putExtra("SUPPRESS_GOTO_NAVIGATOR_ON_UPDATE", true);
      settingsIntent.putExtra("sessionId", this.mSessionId);
      startActivity(settingsIntent);
      // finish() removes this screen, so leaving settings does not come back here.
      finish();
      break;
    case R.id.textview_member_select: 
      selectFamilyMemberDialog();
      break;
    case R.id.textview_location_select: 
      showLocationDialog();
      break;
    case R.id.button_next: 
      // The range check comes first, so an index of -1 never touches mFamilyMembers; with three
      // members only 0 to 2 pass. The member is checked before the ZIP code, so a user missing
      // both sees the member prompt.
      if ((this.mFamilyMemberIndex >= 0) && (this.mFamilyMemberIndex < this.mFamilyMembers.size()))
      {
        if ((this.mZipCode != null) && (!"".equals(this.mZipCode)))
        {
          Intent categoryIntent = new Intent(this, CategoryListActivity.class);
          categoryIntent.putExtra("familyMember", (FamilyMember2)this.mFamilyMembers.get(this.mFamilyMemberIndex));
          categoryIntent.putExtra("location", this.mZipCode);
          startActivity(categoryIntent);
        }
        else
        {
          Toast.makeText(this, R.string.please_enter_a_zip_code, 0).show();
        }
      }
      else {
        Toast.makeText(this, R.string.please_select_a_member, 0).show();
      }
      break;
    default: 
      Log.w(TAG, "Unimplemented OnClick Event for " + view.getId());
    }
  }
  
  private void selectFamilyMemberDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.select_family_member);
    builder.setIcon(0);
    // Rows show getFullName() in the label colour rather than the item's toString().
    ListAdapter familyMemberAdapter = new ArrayAdapter<FamilyMember2>(this, R.layout.custom_single_choice_list, this.mFamilyMembers)
    {
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView)view.findViewById(android.R.id.text1);
        textView.setText(((FamilyMember2)EstimateCostActivity.this.mFamilyMembers.get(position)).getFullName());
        textView.setTextColor(EstimateCostActivity.this.getResources().getColor(R.color.label_text));
        return view;
      }
    };
    DialogInterface.OnClickListener familyMemberClickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        String memberType = null;
        if ((EstimateCostActivity.this.mFamilyMembers != null) && (EstimateCostActivity.this.mFamilyMembers.size() > which) && (EstimateCostActivity.this.mFamilyMembers.get(which) != null) && (((FamilyMember2)EstimateCostActivity.this.mFamilyMembers.get(which)).getRelationship() != null)) {
          memberType = ((FamilyMember2)EstimateCostActivity.this.mFamilyMembers.get(which)).getRelationship().equals("I") ? "subscriber" : "dependent";
        }
        EstimateCostActivity.this.captureData("mpe_member_selection", 0L, memberType, null);
        EstimateCostActivity.this.mFamilyMemberIndex = which;
        EstimateCostActivity.this.mMemberTextView.setText(EstimateCostActivity.this.getString(R.string.member_colon) + " " + ((FamilyMember2)EstimateCostActivity.this.mFamilyMembers.get(EstimateCostActivity.this.mFamilyMemberIndex)).getFullName());
        dialog.dismiss();
      }
    };
    builder.setSingleChoiceItems(familyMemberAdapter, this.mFamilyMemberIndex, familyMemberClickListener);
    builder.show();
  }
  
  /**
   * Asks for a ZIP code in an EditText; OK validates it against the regex_postal_code string
   * resource, Cancel just closes the dialog.
   */
  private void showLocationDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText zipCodeEditText = new EditText(this);
    zipCodeEditText.setInputType(2);
    builder.setTitle(R.string.zip_code);
    builder.setIcon(0);
    builder.setMessage(R.string.enter_the_zip_code_where_you_would_like_the_health_care_provided);
    builder.setView(zipCodeEditText);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        // The analytics event is logged on every OK tap, before the entry is validated.
        EstimateCostActivity.this.captureData("mpe_location", 0L, "zip_code", null);
        dialog.dismiss();
        // An entry that fails validation below is dropped again, so Next asks for a ZIP code.
        EstimateCostActivity.this.mZipCode = zipCodeEditText.getText().toString();
        if (EstimateCostActivity.this.isValidZipCode(EstimateCostActivity.this.mZipCode, EstimateCostActivity.this.getString(R.string.regex_postal_code)))
        {
          EstimateCostActivity.this.mLocationTextView.setText(EstimateCostActivity.this.getString(R.string.location_colon) + " " + EstimateCostActivity.this.mZipCode);
        }
        else
        {
          Toast.makeText(EstimateCostActivity.this, R.string.please_enter_a_valid_zip_code, 0).show();
          EstimateCostActivity.this.mZipCode = null;
          // Resetting the label also removes any previously accepted ZIP code from the display,
          // matching mZipCode now being null.
          EstimateCostActivity.this.mLocationTextView.setText(R.string.location_colon);
        }
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
      }
    });
    builder.show();
  }
  
  /**
   * zipCode must be non-null. Trimming means surrounding spaces do not affect the result, e.g. "
   * 12345 " is tested as "12345"; a blank string returns false without running the regex, and
   * Pattern.matches requires the whole trimmed string to match.
   */
  public boolean isValidZipCode(String zipCode, String regex)
  {
    String trimmed = zipCode.trim();
    return (trimmed.length() > 0) && (Pattern.matches(regex, trimmed));
  }
}
