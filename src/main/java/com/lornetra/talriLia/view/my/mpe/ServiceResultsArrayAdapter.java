package com.lornetra.talriLia.view.my.mpe;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelbevio.mpelib.costestimate.CostEstimateManager;
import com.pelbevio.mpelib.model.SearchResultItem;
import com.lornetra.talriLia.R;

import java.util.List;

/**
 * ArrayAdapter needs to obtain cost estimates after the views are inflated
 * for each item in the list.
 * 
 *         TODO: this could be made faster by reusing getView's convertView param.
 */

@SuppressWarnings("hiding")
public class ServiceResultsArrayAdapter extends ArrayAdapter<SearchResultItem>
{

  private Context mContext;
  private CostEstimateManager mCostManager;

  public ServiceResultsArrayAdapter(Context context, int layoutAndTextViewResourceId,
      List<SearchResultItem> objects, CostEstimateManager costManeger)
  {
    super(context, layoutAndTextViewResourceId, objects);

    mContext = context;
    mCostManager = costManeger;

  }

  /**
   * {@inheritDoc} Call {@link CostEstimateManager#loadSingleEstimate} to fill
   * views with cost data.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {

    SearchResultItem serviceProviderData = getItem(position);

    String npi = serviceProviderData.getNpi();


    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // convertView is ignored and a new row is inflated on every call. This makes sure an earlier
    // row's estimate load never writes into a recycled view.
    convertView = inflater.inflate(R.layout.list_view_row_provider_results, parent, false);

    TextView nameText = (TextView) convertView.findViewById(R.id.textview_name);
    TextView specialtyText = (TextView) convertView.findViewById(R.id.textview_specialty);
    TextView addressText = (TextView) convertView.findViewById(R.id.textview_address);
    TextView distanceText = (TextView) convertView.findViewById(R.id.textview_distance);
    TextView youPayTextView = (TextView) convertView.findViewById(R.id.textview_you_pay);
    TextView costTextView = (TextView) convertView.findViewById(R.id.textview_cost);
    ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
    nameText.setText(serviceProviderData.getName());
    specialtyText.setText(serviceProviderData.getSpecialty());
    addressText.setText(serviceProviderData.getStreetAddress() + "\n" + serviceProviderData.getCity() + ", "
        + serviceProviderData.getState() + " " + serviceProviderData.getZipCode());
    String distance = serviceProviderData.getDistance();
    if (distance != null)
    {
      distanceText.setText(distance + " " + mContext.getString(R.string.miles));
    }
    else
    {
      distanceText.setVisibility(View.GONE);
    }

    // Check to see if they have costs, if they do not hide the views
    // and set text to N/A

    youPayTextView.setVisibility(View.GONE);
    costTextView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE); // Show while costs load

    // Without an NPI no estimate can be asked for, so the row shows "N/A" right away and the "you
    // pay" label stays hidden.
    if (npi != null)
    {
      mCostManager.loadSingleEstimate(npi, youPayTextView, costTextView, progressBar);
    }
    else
    {
      progressBar.setVisibility(View.GONE);
      costTextView.setText("N/A"); // no NPI, so no cost
      costTextView.setVisibility(View.VISIBLE);
    }

    return convertView;

  }
}
