/*
 * Shows one provider's details and a seven-row cost breakdown, using the provider, an optional
 * estimate and an optional footer notice taken from the launching intent's extras. onCreate finds
 * the views and records a view event. It then either fills the cost rows from the passed estimate
 * through displayCostData or, when no estimate was passed, gives the row text views and their
 * spinners to a CostEstimateManager that loads one by NPI. The address, phone and footer views
 * share one click listener, which opens a map search, the dialer or a notice dialog.
 * setupCostDataItems must run before either cost path, because both use the view fields and lists
 * it fills.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.mpelib.costestimate.CostEstimateManager;
import com.pelbevio.mpelib.model.CostEstimateData;
import com.pelbevio.mpelib.model.SearchResultItem;
import com.lornetra.talriLia.TalriliaBaseActivity;
import com.lornetra.talriLia.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class ServiceProvidersDetailActivity extends TalriliaBaseActivity
{

  /**
   * Provider read from the "individual_details" extra; the name, address and phone rows and the
   * estimate request all read from it.
   */
  SearchResultItem mProvider;
  /**
   * Estimate read from the "cost_data" extra; it is null when none was passed, and onCreate then
   * requests one instead of calling displayCostData.
   */
  private CostEstimateData mCostData;

  /**
   * Holds the seven cost text views in a fixed order, total first, built alongside
   * mCostProgressSpinners in setupCostDataItems so that index i of both lists refers to the same
   * row.
   */
  private ArrayList<TextView> mCostTextViews;
  private TextView mTotalEstimatedCost;
  private TextView mServicePrice;
  private TextView mAetnaCoveragePrice;
  private TextView mAetnaPayablePrice;
  private TextView mDeductiblePrice;
  private TextView mCoinsurancePrice;
  private TextView mCopayPrice;
  private TextView mNoEstimateAvailableTextView;

  private ArrayList<ProgressBar> mCostProgressSpinners;
  private ProgressBar mTotalEstimatedCostProgress;
  private ProgressBar mCostOfServicesProgress;
  private ProgressBar mAetnaCoverageProgress;
  private ProgressBar mAetnaPayableProgress;
  private ProgressBar mDeductibleProgress;
  private ProgressBar mCoinsuranceProgress;
  private ProgressBar mCopayProgress;

  /**
   * Footer notice text, read as HTML when shown; onCreate turns a missing extra into an empty
   * string, so it is not null after onCreate.
   */
  String mFooterText;
  private TextView mFooterTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_service_providers_detail);
    Intent launchedIntent = getIntent();
    Bundle extras = launchedIntent.getExtras();
    // The list screen's item click always puts "individual_details" into the bundle, so these
    // extras exist when the screen is opened from there.
    mProvider = extras.getParcelable("individual_details");
    mCostData = extras.getParcelable("cost_data");
    if (extras.getString("footer") != null)
    {
      mFooterText = extras.getString("footer");
    }
    else
    {
      mFooterText = "";
    }
    mFooterTextView = (TextView) findViewById(R.id.textview_detail_footer);
    mFooterTextView.setVisibility(View.VISIBLE);
    // The footer shares mTextClickListener; its case in that listener shows the notice in a
    // dialog.
    mFooterTextView.setOnClickListener(mTextClickListener);

    mNoEstimateAvailableTextView = (TextView) findViewById(R.id.textview_no_estimate_available);

    // Log detail view
    String dimension = null;
    // The analytics dimension is set only when a provider ID exists, e.g. "provider_id=42";
    // otherwise null is logged with the event.
    if (mProvider != null && mProvider.getProviderId() != null)
    {
      dimension = "provider_id=" + mProvider.getProviderId();
    }
    captureData("mpe_provider_details", 0L, "cost_details_view", dimension);

    // Must come before both cost paths below, since displayCostData and loadEstimate use the views
    // and lists created here.
    setupCostDataItems();
    displayNameData();
    if (mCostData == null)
    {
      // No estimate was passed, so one is requested by NPI; the second argument is null, and the
      // currency symbol comes from the default locale's currency.
      String npi = mProvider.getNpi();
      CostEstimateManager costManager = new CostEstimateManager(this, Currency.getInstance(
          Locale.getDefault()).getSymbol());
      costManager.loadEstimate(npi, null, mCostTextViews, mCostProgressSpinners);
    }
    else
    {
      displayCostData();
    }
  }

  /**
   * Builds the two-line address shown in the address row and used as the maps query, e.g. "1 Main
   * St\nSpringfield, IL 62701"; any null part appears as the text "null" through string
   * concatenation.
   */
  final String getAddressString()
  {
    return mProvider.getStreetAddress() + "\n" + mProvider.getCity() + ", " + mProvider.getState() + " "
        + mProvider.getZipCode();
  }

  /**
   * Returns true when at least one activity can handle the intent; MATCH_DEFAULT_ONLY limits the
   * query to activities that accept the default category, matching how startActivity resolves
   * implicit intents.
   */
  final boolean isIntentAvailable(Intent intent)
  {
    PackageManager packageManager = getPackageManager();
    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (resolveInfos.size() > 0)
    {
      return true;
    }
    return false;
  }

  private View.OnClickListener mTextClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      switch (v.getId())
      {
      case R.id.addressText:
      {
        // Log details interaction
        captureData("mpe_provider_details", 0L, "address", null);

        // A geo:0,0 URI with a q parameter asks a map app to search for the address text rather
        // than centre on coordinates.
        String urlAddress = "geo:0,0?q=" + getAddressString();
        Uri uriAddress = Uri.parse(urlAddress);
        Intent mapsIntent = new Intent(android.content.Intent.ACTION_VIEW, uriAddress);
        // Checked first because startActivity throws ActivityNotFoundException when nothing
        // handles the intent; here the user gets a toast instead.
        if (isIntentAvailable(mapsIntent))
        {
          startActivity(mapsIntent);
        }
        else
        {
          Toast.makeText(mContext, "This device does not have Maps.", Toast.LENGTH_SHORT).show();
        }
      }
        break;
      case R.id.phoneText:
      {
        // Log details interaction
        captureData("mpe_provider_details", 0L, "call", null);

        // ACTION_DIAL opens the dialer with the number filled in and places no call; with no
        // dialer available, nothing happens and no message is shown.
        String urlTel = "tel:" + mProvider.getPhoneNumber();
        Intent telIntent = new Intent(Intent.ACTION_DIAL);
        telIntent.setData(Uri.parse(urlTel));
        if (isIntentAvailable(telIntent))
        {
          startActivity(telIntent);
        }
      }
        break;
      case R.id.textview_detail_footer:
        // True for every footer after onCreate, so an empty footer still opens a dialog, with an
        // empty message.
        if (mFooterText != null)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvidersDetailActivity.this);
          builder.setTitle(R.string.important_notice_about_your_estimate).setMessage(Html.fromHtml(mFooterText))
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.dismiss();
                }
              });
          AlertDialog dialog = builder.create();
          // The message view exists only once the dialog is shown, so LinkMovementMethod is set
          // after show(); without it, links rendered by Html.fromHtml would not respond to taps.
          dialog.show();
          ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        }
        break;
      default:
        break;
      }
    }
  };

  /**
   * Covers the deprecated one-argument PhoneNumberUtils.formatNumber call below.
   */
  @SuppressWarnings("deprecation")
  private void displayNameData()
  {
    // Fill views in details screen with data from API
    TextView nameText = (TextView) findViewById(R.id.nameText);
    TextView specialtyText = (TextView) findViewById(R.id.specialtyText);
    TextView addressText = (TextView) findViewById(R.id.addressText);
    TextView phoneText = (TextView) findViewById(R.id.phoneText);

    // With no provider, the four rows keep their layout text and get no click listener.
    if (mProvider != null)
    {
      addressText.setOnClickListener(mTextClickListener);
      phoneText.setOnClickListener(mTextClickListener);

      nameText.setText(mProvider.getName());
      specialtyText.setText(mProvider.getSpecialty());
      addressText.setText(getAddressString());
      if (mProvider.getPhoneNumber() != null)
      {
        String phoneDisplay = mProvider.getPhoneNumber();
        // Only 10-character numbers are reformatted, and others are shown as stored. If
        // formatNumber returns "555-123-4567", the next line gives "555) 123-4567" and the one
        // after gives "(555) 123-4567"; the result depends on formatNumber's output for the
        // default locale.
        if (mProvider.getPhoneNumber().length() == 10)
        {
          phoneDisplay = PhoneNumberUtils.formatNumber(mProvider.getPhoneNumber());
          phoneDisplay = phoneDisplay.substring(0, 3) + ") " + phoneDisplay.substring(4);
          phoneDisplay = "(" + phoneDisplay;
        }
        phoneText.setText(phoneDisplay);
      }
    }
  }

  private void displayCostData()
  {

    // Formats amounts as currency in the default locale, e.g. 1234.5 becomes "$1,234.50" under a
    // US locale.
    NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
    try
    {
      // Each amount string is parsed as a double before it is formatted; a NumberFormatException
      // jumps to the catch, so rows after the failing one keep their spinners visible and their
      // text unset.
      if (mCostData.hasEstimate() == true)
      {
        // Costs
        String totalEstimatedCost = nf.format(Double.parseDouble(mCostData.getEstimatedCost()));
        mTotalEstimatedCostProgress.setVisibility(View.GONE); // Hide Progress Spinner
        mTotalEstimatedCost.setText(totalEstimatedCost);

        String costOfServices = nf.format(Double.parseDouble(mCostData.getFirstDetailCost()));
        mCostOfServicesProgress.setVisibility(View.GONE);
        mServicePrice.setText(costOfServices);

        String aetnaCovers = nf.format(Double.parseDouble(mCostData.getSecondDetailCost()));
        mAetnaCoverageProgress.setVisibility(View.GONE);
        mAetnaCoveragePrice.setText(aetnaCovers);

        String paysPortion = nf.format(Double.parseDouble(mCostData.getThirdDetailCost()));
        mAetnaPayableProgress.setVisibility(View.GONE);
        mAetnaPayablePrice.setText(paysPortion);

        String deductible = nf.format(Double.parseDouble(mCostData.getFourthDetailCost()));
        mDeductibleProgress.setVisibility(View.GONE);
        mDeductiblePrice.setText(deductible);

        String coinsurance = nf.format(Double.parseDouble(mCostData.getFifthDetailCost()));
        mCoinsuranceProgress.setVisibility(View.GONE);
        mCoinsurancePrice.setText(coinsurance);

        String copay = nf.format(Double.parseDouble(mCostData.getSixthDetailCost()));
        mCopayProgress.setVisibility(View.GONE);
        mCopayPrice.setText(copay);
      }
      else
      {

        // With no estimate, every row shows "N/A" and the no-estimate message appears; the
        // spinners are hidden in both branches.
        mNoEstimateAvailableTextView.setVisibility(View.VISIBLE);

        mTotalEstimatedCostProgress.setVisibility(View.GONE); // Hide Progress Spinner
        mTotalEstimatedCost.setText("N/A");

        mCostOfServicesProgress.setVisibility(View.GONE);
        mServicePrice.setText("N/A");

        mAetnaCoverageProgress.setVisibility(View.GONE);
        mAetnaCoveragePrice.setText("N/A");

        mAetnaPayableProgress.setVisibility(View.GONE);
        mAetnaPayablePrice.setText("N/A");

        mDeductibleProgress.setVisibility(View.GONE);
        mDeductiblePrice.setText("N/A");

        mCoinsuranceProgress.setVisibility(View.GONE);
        mCoinsurancePrice.setText("N/A");

        mCopayProgress.setVisibility(View.GONE);
        mCopayPrice.setText("N/A");
      }
    }
    catch (NumberFormatException n)
    {
      // TODO: Handle this Exeption
    }
  }

  private void setupCostDataItems()
  {

    // Both lists are filled in the same order, total first and then the six detail rows, so each
    // text view and its spinner share an index.
    mCostTextViews = new ArrayList<TextView>();
    mTotalEstimatedCost = (TextView) findViewById(R.id.totalEstimatedText);
    mCostTextViews.add(mTotalEstimatedCost);
    mServicePrice = (TextView) findViewById(R.id.costOfServicesText);
    mCostTextViews.add(mServicePrice);
    mAetnaCoveragePrice = (TextView) findViewById(R.id.aetnaCoversText);
    mCostTextViews.add(mAetnaCoveragePrice);
    mAetnaPayablePrice = (TextView) findViewById(R.id.yourPlanPaysText);
    mCostTextViews.add(mAetnaPayablePrice);
    mDeductiblePrice = (TextView) findViewById(R.id.paidTowardDedText);
    mCostTextViews.add(mDeductiblePrice);
    mCoinsurancePrice = (TextView) findViewById(R.id.paidTowardsCoinsText);
    mCostTextViews.add(mCoinsurancePrice);
    mCopayPrice = (TextView) findViewById(R.id.yourCopayText);
    mCostTextViews.add(mCopayPrice);

    mCostProgressSpinners = new ArrayList<ProgressBar>();
    mTotalEstimatedCostProgress = (ProgressBar) findViewById(R.id.totalEstimatedSpinenr);
    mCostProgressSpinners.add(mTotalEstimatedCostProgress);
    mCostOfServicesProgress = (ProgressBar) findViewById(R.id.costOfServicesSpinenr);
    mCostProgressSpinners.add(mCostOfServicesProgress);
    mAetnaCoverageProgress = (ProgressBar) findViewById(R.id.aetnaCoversSpinner);
    mCostProgressSpinners.add(mAetnaCoverageProgress);
    mAetnaPayableProgress = (ProgressBar) findViewById(R.id.yourPlanPaysSpinner);
    mCostProgressSpinners.add(mAetnaPayableProgress);
    mDeductibleProgress = (ProgressBar) findViewById(R.id.paidTowardDedSpinner);
    mCostProgressSpinners.add(mDeductibleProgress);
    mCoinsuranceProgress = (ProgressBar) findViewById(R.id.paidTowardsCoinsSpinner);
    mCostProgressSpinners.add(mCoinsuranceProgress);
    mCopayProgress = (ProgressBar) findViewById(R.id.yourCopaySpinner);
    mCostProgressSpinners.add(mCopayProgress);
  }

}
