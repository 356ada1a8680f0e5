/*
 * Lists medical providers found for the selected service and ZIP code, ten rows at a time with a
 * Load More footer, and opens the detail screen when a row is tapped. onCreate writes a header,
 * starts a postal-code search and makes this activity the base class's result callback.
 * serviceResultsLoaded then builds a new adapter over the first page. Rows ask the shared
 * CostEstimateManager for estimates, while onProgressStarted and onProgressBarFinished count
 * running estimates so that name search is disabled while any is in progress. A tapped row passes
 * the manager's cached estimate, if one exists, to the detail screen.
 */
package com.lornetra.talriLia.view.my.mpe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.mpelib.costestimate.CostEstimateManager;
import com.pelbevio.mpelib.controller.ProgressListener2;
import com.pelbevio.mpelib.controller.ProviderSearchController;
import com.pelbevio.mpelib.model.CostEstimateData;
import com.pelbevio.mpelib.model.SearchResultItem;
import com.lornetra.talriLia.R;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

/**
 * Activity to display list of Service Providers for which cost estimates are
 * available.
 * <p>
 * Tapping on a provider will request an estimate for the provider, and send the
 * user to a detailed screen showing that estimate and more information about
 * the cost.
 * 
 */

public class ServiceProvidersListActivity extends ServiceBaseListActivity implements View.OnClickListener,
    ProgressListener2, ServiceBaseListActivity.AetnaAPICallback
{
  // View Resources
  private View mFooterView;
  /**
   * Button inside mFooterView; its clicks come back to this activity's onClick.
   */
  private Button mLoadMoreButton;

  // Number of list rows shown per page before the Load More button.
  private static final int VIEWS_PER_PAGE = 10;

  /**
   * Number of pages shown, starting at 1; page n covers rows up to n * VIEWS_PER_PAGE. A new name
   * search resets it to 1.
   */
  private int mPage = 1;
  /**
   * Passed to each adapter built in serviceResultsLoaded and used by the item click, so cached
   * estimates are looked up on the same manager the rows used.
   */
  CostEstimateManager mCostManager;

  // Provider Search
  private ImageButton mProviderSearchButton;
  private EditText mProviderSearchEditText;
  private LinearLayout mListHeaderSearch;

  // adapter for service role
  ServiceResultsArrayAdapter mServiceArrayAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    setTitle(R.string.medical_providers);

    Date now = new Date();
    // DateFormat.format is static and is only called through this instance; the header uses
    // MM/dd/yyyy for the date and a 12-hour hh:mm a time.
    DateFormat formatter = new DateFormat();
    StringBuilder strBuilder = new StringBuilder();
    strBuilder
        .append(getString(R.string.cost_estimate_for) + " ")
        .append(mSelectedFamilyMember.getName())
        .append(" " + getString(R.string.on) + " ")
        .append(formatter.format("MM/dd/yyyy", now))
        .append(" " + getString(R.string.at) + " ")
        .append(formatter.format("hh:mm a", now))
        .append("\n")
        .append(
            getString(R.string.service_colon) + " "
                + mSelectedServiceBundle.getName());
    mHeaderTextView.setText(strBuilder.toString());
    mHeaderTextView.setTextSize(12);

    // setup search header
    mProviderSearchEditText = (EditText) findViewById(R.id.edittext_provider_search);
    mProviderSearchButton = (ImageButton) findViewById(R.id.button_provider_search);
    mListHeaderSearch = (LinearLayout) findViewById(R.id.list_header_search);
    mListHeaderSearch.setVisibility(View.VISIBLE);
    // A selected specialty means a doctor search, by last name in onClick; otherwise onClick runs
    // a facility search by full name, and the hint set here matches that choice.
    if( mSelectedSpecialty != null )
    {
      mProviderSearchEditText.setHint(R.string.doctor_search_hint);
    }
    else
    {
      mProviderSearchEditText.setHint(R.string.facility_search_hint);
    }
    mProviderSearchButton.setOnClickListener(this);
    mFooterTextView.setVisibility(View.VISIBLE);
    mFooterTextView.setOnClickListener(this);
    // Makes this activity the callback that receives serviceResultsLoaded.
    mCallback = this;
    mLoadingGroup.setVisibility(View.VISIBLE);
    // The first search is by postal code for page 1; the loading group shown above stays visible
    // until serviceResultsLoaded hides it.
    ProviderSearchController controller = new ProviderSearchController();
    controller.searchProvidersByPostalCode(this,
        this,
        mSelectedServiceBundle.getServiceCode(),
        mSelectedZipCode, 1);

    mCostManager = new CostEstimateManager(this,
        Currency.getInstance(Locale.getDefault()).getSymbol());
    // Starts the running-estimate count at zero, so the first onProgressStarted disables search.
    mActiveProgressBarCount = 0;
  }

  /**
   * Called after service cost summary results are loaded. Allows using search
   * results.
   */
  @Override
  public void serviceResultsLoaded()
  {
    // With no results, the adapter is cleared and the footer removed, so an empty search leaves no
    // rows from an earlier search on screen.
    if (mSearchResultsListData == null
        || mSearchResultsListData.getResults().size() <= 0)
    {
      if (mServiceArrayAdapter != null)
      {
        mServiceArrayAdapter.clear();
      }
      if (mFooterView != null)
      {
        mListView.removeFooterView(mFooterView);
      }
      mLoadingGroup.setVisibility(View.GONE);
      return;
    }

    captureData("mpe_provider_list", 0L,
        "estimates_loaded", null);

    ArrayList<SearchResultItem> serviceData = mSearchResultsListData.getResults();
    boolean addLoadMore = true;
    int addThisManyViewsToList = 0;

    // Example: 25 results show rows 0 to 9 with Load More, and 7 results show all 7 with no
    // footer. Exactly 10 results still get the footer; its first click adds no rows and removes
    // the footer.
    if (serviceData.size() < VIEWS_PER_PAGE)
    {
      addThisManyViewsToList = serviceData.size();
      addLoadMore = false;
    }
    else
    {
      addThisManyViewsToList = VIEWS_PER_PAGE;
    }

    // Setup Load More button
    if (addLoadMore)
    {
      // The footer is added only once per list. A fresh view is inflated and attached only when
      // no footer is present yet.
      if (mListView.getFooterViewsCount() == 0)
      {
        // The list is passed as parent only for layout params, without attaching the view;
        // addFooterView with false makes the footer row not selectable.
        mFooterView = getLayoutInflater().inflate(R.layout.list_view_row_load_more, mListView, false);
        mLoadMoreButton = (Button) mFooterView.findViewById(R.id.button_load_more);
        mLoadMoreButton.setOnClickListener(this);
        mListView.addFooterView(mFooterView, null, false);
      }
    }
    else
    {
      // Less than one page of results, so any footer left from an earlier search is removed.
      if (mFooterView != null)
      {
        mListView.removeFooterView(mFooterView);
      }
    }

    mListView.setOnItemClickListener(mItemClickListener);

    // Backing data for list
    ArrayList<SearchResultItem> visibleServiceData = new ArrayList<SearchResultItem>(
        serviceData.subList(0,
            addThisManyViewsToList));

    // Each load builds a new adapter over a copy of the first page, so Load More appends to that
    // copy and leaves the search result list unchanged.
    mServiceArrayAdapter = new ServiceResultsArrayAdapter(ServiceProvidersListActivity.this,
        R.layout.list_view_row_provider_results,
        visibleServiceData, mCostManager);
    setListAdapter(mServiceArrayAdapter);
    mLoadingGroup.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.button_provider_search:
    {
      ProviderSearchController controller = new ProviderSearchController();
      String searchTerm = mProviderSearchEditText.getText().toString();
      if( mSelectedSpecialty != null )
      {
        controller.searchProvidersByLastName(this,
            this,
            mSelectedServiceBundle.getServiceCode(),
            mSelectedZipCode, 1, searchTerm);
        captureData("mpe_provider_list", 0L, "physician_name_search", null);
      }
      else
      {
        controller.searchProvidersByFullName(this,
            this,
            mSelectedServiceBundle.getServiceCode(),
            mSelectedZipCode, 1, searchTerm);
        captureData("mpe_provider_list", 0L, "facility_name_search", null);
      }
      mLoadingGroup.setVisibility(View.VISIBLE);
      // A new search restarts paging at 1; serviceResultsLoaded then rebuilds the list from the
      // first page.
      mPage = 1;
    }
      break;
    case R.id.textview_footer:
    {
      // The disclaimer HTML comes from the selected family member; when it is null, tapping the
      // footer does nothing.
      String disclaimerText = mSelectedFamilyMember.getDisclaimer();
      if (disclaimerText != null)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServiceProvidersListActivity.this);
        builder.setTitle(R.string.important_notice_about_your_estimate)
            .setMessage(Html.fromHtml(disclaimerText))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
              }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message))
            .setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
      break;

    case R.id.button_load_more:
    {

      // Here is where we add the next 10 views to list
      captureData("mpe_provider_list", 0L, "load_more", null);

      // Example with 25 results: the first click adds rows 10 to 19 and page becomes 2; the second
      // click targets rows 20 to 29, the end is clamped to 25 and the footer is removed.
      int startAddingAtNumber = mPage * VIEWS_PER_PAGE;
      mPage += 1;
      int addThisManyMoreViews = (mPage * VIEWS_PER_PAGE);

      if (mSearchResultsListData.getResults().size() < addThisManyMoreViews)
      {
        addThisManyMoreViews = mSearchResultsListData.getResults().size();
        mListView.removeFooterView(mFooterView); // This takes off the Load
                                                 // More button.
      }

      for (int i = startAddingAtNumber; i < addThisManyMoreViews; i++)
      {
        // ArrayAdapter.add appends to the adapter's list and, by default, refreshes the list view.
        mServiceArrayAdapter.add(mSearchResultsListData.getResults().get(i));
      }
    }
      break;
    default:
      break;
    }
  }


  /**
   * Blocks new provider searches while cost estimates are in progress, since
   * the list items depend on them.
   */
  private void disableProviderSearch()
  {
    // Both the search button and the edit text get this handler, so taps during estimates show a
    // toast instead of starting a search.
    View.OnClickListener toastClickListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Toast.makeText(mContext, "Please wait until Cost Estimates are complete", Toast.LENGTH_SHORT).show();
      }
    };
    mProviderSearchButton.setOnClickListener(toastClickListener);
    // Saves the edit text's state before it loses focus, so enableProviderSearch can restore it.
    mProviderSearchEditTextState = mProviderSearchEditText.onSaveInstanceState();

    mProviderSearchEditText.setFocusable(false);
    mProviderSearchEditText.setOnClickListener(toastClickListener);
  }

  private Parcelable mProviderSearchEditTextState;

  /**
   * Re-enable provider search features.
   */
  private void enableProviderSearch()
  {
    // Reverses disableProviderSearch step by step. Focusable-in-touch-mode is set again because
    // setFocusable(false) also cleared it.
    mProviderSearchButton.setOnClickListener(this);
    mProviderSearchEditText.onRestoreInstanceState(mProviderSearchEditTextState);
    mProviderSearchEditText.setFocusableInTouchMode(true);
    mProviderSearchEditText.setOnClickListener(null);
    mProviderSearchEditText.setFocusable(true);
  }

  @Override
  public void onProgressBarFinished()
  {
    // Search comes back only when the count reaches zero or below, i.e. after the last running
    // estimate finishes.
    mActiveProgressBarCount--;
    if (mActiveProgressBarCount <= 0) enableProviderSearch();
  }

  @Override
  public void onProgressStarted()
  {
    // Search is disabled only on the first start. For example, three rows starting give one
    // disable and a count of 3, and search comes back after the third finish.
    if (mActiveProgressBarCount <= 0) disableProviderSearch();
    mActiveProgressBarCount++;
  }

  private int mActiveProgressBarCount;

  private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {


      // position is used directly as an index into the adapter's list.
      SearchResultItem provider = (SearchResultItem) mServiceArrayAdapter.getItem(position);
      String npi = provider.getNpi();

      // first see if we already have a cost estimate
      CostEstimateData costData = mCostManager.getCachedEstimate(npi);

      Bundle bundle = new Bundle();
      bundle.putParcelable("individual_details", provider);
      // The footer extra is set only when a disclaimer exists; otherwise the detail screen falls
      // back to an empty string.
      if (mSelectedFamilyMember.getDisclaimer() != null)
      {
        bundle.putString("footer", mSelectedFamilyMember.getDisclaimer());
      }

      // If we already have a cost estimate, pass it in as parcelable
      // Else just run without a cost estimate
      if (costData != null)
      {
        // With a cached estimate, the detail screen displays it directly; without one, it requests
        // its own by NPI.
        bundle.putParcelable("cost_data", costData);
      }

      Intent intent = new Intent(ServiceProvidersListActivity.this, ServiceProvidersDetailActivity.class);
      intent.putExtras(bundle);
      startActivity(intent);

    }
  };

}
