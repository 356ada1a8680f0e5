/*
 * Caches cost estimates by request key and fills TextViews and ProgressBars once an estimate
 * arrives. loadEstimate serves cached data at once; on a miss it queues the caller's views under
 * the key and starts a CostResultsController request only for the first caller, so concurrent
 * loads of one key share one request. The manager is itself the ResponseCallback: success and
 * failure both go through onEstimateReceived, which caches the result and fills every queued view
 * set, then progress is reported to the Context when it implements ProgressListener2. Failures
 * cache an empty estimate, so a key that failed is not requested again by this manager.
 */
package com.pelbevio.mpelib.costestimate;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.mpelib.callback.ResponseCallback;
import com.pelbevio.mpelib.controller.CostResultsController;
import com.pelbevio.mpelib.controller.ProgressListener2;
import com.pelbevio.mpelib.model.CostEstimateData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

//this class is responsible for handling queueing and caching of Cost Estimates.
public class CostEstimateManager implements ResponseCallback {
    private static final String LOG_TAG = CostEstimateManager.class.getSimpleName();

    /**
     * Holds both real estimates and the empty ones cached on failure; nothing here removes an
     * entry.
     */
    HashMap<String, CostEstimateData> cache;
    /**
     * Views waiting per key; the list is cleared, not removed, once the estimate arrives.
     */
    HashMap<String, ArrayList<PendingRequest>> pendingRequests;
    Context context;
    /**
     * Starts true and becomes false for good after the first loadSingleEstimate call; it changes
     * how a zero estimate is shown.
     */
    private boolean initialLoad;
    /**
     * Limits the failure toast to one per manager instance.
     */
    private boolean errorToastShown;
    String currencySymbol;

    public CostEstimateManager(Context context, String currencySymbol) {
        this.context = context;
        this.currencySymbol = currencySymbol;
        cache = new HashMap<String, CostEstimateData>();
        this.pendingRequests = new HashMap<String, ArrayList<PendingRequest>>();
        this.initialLoad = true;
        this.errorToastShown = false;
    }

    /**
     * Returns null when the key has not been loaded yet.
     */
    public CostEstimateData getCachedEstimate(String key) {
        CostEstimateData data = null;
        if(cache.containsKey(key)) {
            data = cache.get(key);
        }
        return data;
    }

    public void loadSingleEstimate(String key, TextView title, TextView text, ProgressBar progressBar) {
        ArrayList<TextView> text2 = new ArrayList();
        text2.add(text);
        ArrayList<ProgressBar> progressBar2 = new ArrayList<ProgressBar>();
        progressBar2.add(progressBar);
        // From here on a zero estimate renders as currencySymbol plus "0" instead of a
        // locale-formatted amount.
        initialLoad = false;
        loadEstimate(key, title, text2, progressBar2);
    }

    public void loadEstimate(String key, TextView title, ArrayList<TextView> text, ArrayList<ProgressBar> progressBar) {

        // Cache hit: views are filled and revealed synchronously with no network call or progress
        // events.
        if(this.cache.containsKey(key)) {
            populateViews(text, this.cache.get(key));

                for(ProgressBar pb : progressBar) {
                    if(pb != null) {
                        pb.setVisibility(View.GONE);
                    }

                }

                if(title != null)
                    title.setVisibility(View.VISIBLE);
                for(TextView t : text) {
                    t.setVisibility(View.VISIBLE);
                }

        } else {
            PendingRequest pr = new PendingRequest();
            pr.key = key;
            pr.summaryView = title;
            pr.textViews = text;
            pr.progressBars = progressBar;

            // only the first request for a key goes to the server, later ones wait for its result
            boolean requestExists = false;
            ArrayList<PendingRequest> list;
            if(this.pendingRequests.containsKey(key)) {
                requestExists = true;
                list = this.pendingRequests.get(key);
            } else {
                list = new ArrayList<PendingRequest>();
            }
            list.add(pr);
            this.pendingRequests.put(key, list);

            if(requestExists == false) {
                // The key itself is sent as the request content, so CostResultsController tags the
                // response with it and onEstimateReceived can find the queued views.
                CostResultsController costRequestController = new CostResultsController();
                costRequestController.requestCostEstimate(this.context, this, key);


                if(context instanceof ProgressListener2) {
                    ((ProgressListener2) this.context).onProgressStarted();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The cast assumes the Pair<String, CostEstimateData> that CostResultsController sends;
        // views are filled before progress is reported finished.
        onEstimateReceived((Pair<String, CostEstimateData>) result);
        notifyProgressFinished();
    }

    @Override
    public void onFailureWithSpecificMessage(String result) {
        // A bare String is not a Pair, so no views are filled; only the toast and the progress end
        // happen.
        onFailure(result);
    }

    @Override
    public void onFailure(Object result) {
        // Only Pair results carry a key, so only they release the waiting views.
        if(result != null && result instanceof Pair<?, ?>) {
            Pair<String, Object> pairResult = (Pair<String, Object>) result;

            if(pairResult.second instanceof JSONObject) {
                JSONObject errorJson = (JSONObject) pairResult.second;

                if (errorJson.optString("StatusCode").equals("600")) {
                    JSONObject additionalStatusError = errorJson.optJSONObject("AdditionalStatus");

                    if (additionalStatusError != null && additionalStatusError.optString("StatusCode", "").equals("EDB-709")) {
                        //error due to member not authorized to get the cost estimate

                        Log.e(LOG_TAG, "Member not authorized to get Cost Estimate");
                    }
                }
            }else if (pairResult.second instanceof String) {
                Log.e(LOG_TAG,(String) pairResult.second);
            }

            String key = (String) pairResult.first;

            // cache an empty estimate so the waiting views are filled with "N/A"
            this.onEstimateReceived(new Pair<String, CostEstimateData>(key, new CostEstimateData()));
        }

        Log.d("RunDLE", "onError in CostEstimateManager getCostEstimate");
        Log.d(LOG_TAG, "Unable to retrieve some Aetna Cost Estimate data.");
        // The toast shows on the first failure only, even across different keys.
        if(!errorToastShown) {
            Toast toast = Toast.makeText(context, "Unable to retrieve some Aetna Cost Estimate data.", Toast.LENGTH_SHORT);
            toast.show();
            this.errorToastShown = true;
        }

        notifyProgressFinished();
    }

    /**
     * The list must hold one view (total only) or at least seven (total plus six detail views),
     * since the detail branch reads indices 1 to 6. Costs are strings that must parse as numbers
     * when hasEstimate is true.
     */
    private void populateViews(ArrayList<TextView> text, CostEstimateData estimateData) {
        if(text.size() >= 1) {
            if(estimateData.hasEstimate()) {
                // Example with a US default locale: "125.5" parses to 125.5 and shows as $125.50,
                // while a zero shows as $0.00 only during the initial load; negative values
                // outside it also take the currencySymbol branch.
                double costEstimate = Double.parseDouble(estimateData.getEstimatedCost());
                // outside the initial load a zero estimate is shown as the currency symbol followed by "0"
                if (this.initialLoad || costEstimate > 0) {
                    NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    text.get(0).setText(nf.format(costEstimate));
                } else {
                    text.get(0).setText(currencySymbol + "0");
                }
            } else {
                text.get(0).setText("N/A");
            }
        }

        if(text.size() >= 2) {
            if(estimateData.hasEstimate()) {
                NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());

                text.get(1).setText(nf.format(Double.parseDouble(estimateData.getFirstDetailCost())));
                text.get(2).setText(nf.format(Double.parseDouble(estimateData.getSecondDetailCost())));
                text.get(3).setText(nf.format(Double.parseDouble(estimateData.getThirdDetailCost())));
                text.get(4).setText(nf.format(Double.parseDouble(estimateData.getFourthDetailCost())));
                text.get(5).setText(nf.format(Double.parseDouble(estimateData.getFifthDetailCost())));
                text.get(6).setText(nf.format(Double.parseDouble(estimateData.getSixthDetailCost())));
            } else {
                text.get(1).setText("N/A");
                text.get(2).setText("N/A");
                text.get(3).setText("N/A");
                text.get(4).setText("N/A");
                text.get(5).setText("N/A");
                text.get(6).setText("N/A");
            }
        }
    }
    private void onEstimateReceived(Pair<String, CostEstimateData> result) {
        // Caching before filling means any later loadEstimate for this key takes the cache path.
        this.cache.put(result.first, result.second);

        if(this.pendingRequests.containsKey(result.first)) {
            ArrayList<PendingRequest> list = this.pendingRequests.get(result.first);
            for (PendingRequest pr : list) {

                // Each view set is filled in its own try so one bad set, such as a list of the
                // wrong size, is logged and the rest still update.
                try {
                    populateViews(pr.textViews, result.second);
                    for(ProgressBar pb : pr.progressBars) {
                        if(pb != null) {
                            pb.setVisibility(View.GONE);
                        }
                    }

                    if (pr.summaryView != null)
                        pr.summaryView.setVisibility(View.VISIBLE);
                    for (TextView t : pr.textViews) {
                        if (t != null)
                            t.setVisibility(View.VISIBLE);
                    }
                } catch(Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }

            }
            // Clearing keeps the key in pendingRequests with an empty list; the cache entry made
            // above keeps later loads from reaching it.
            list.clear();
        }
    }

    private void notifyProgressFinished() {
        // Only a Context that implements ProgressListener2 hears about progress; others are
        // skipped silently.
        if(context instanceof ProgressListener2) {
            ((ProgressListener2) context).onProgressBarFinished();
        }
    }

    /**
     * One caller's views for a key; null entries in textViews and progressBars are skipped when
     * revealing.
     */
    private class PendingRequest {
        String key;
        TextView summaryView;
        ArrayList<TextView> textViews;
        ArrayList<ProgressBar> progressBars;
    }
}
