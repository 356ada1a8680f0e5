/*
 * Parses the cost estimate out of a reply and carries it between screens as a Parcelable. The six
 * detail amounts sit in an array whose slots follow DETAIL_KEYS, and each getter reads a fixed
 * slot.
 */
package com.pelbevio.mpelib.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The estimate of a GetCostEstimationsRes reply: what the member pays, then six details (cost of
 * services, covered amount, plan pays, deductible, coinsurance, copay), all as decimal strings.
 */
public class CostEstimateData implements Parcelable {
    private String estimatedCost;
    private String[] details = new String[6];

    /**
     * The order fixes each amount's slot: index 0 is read by getFirstDetailCost and index 5 by
     * getSixthDetailCost.
     */
    static final String[] DETAIL_KEYS = {"costOfServices", "coveredAmount", "planPays", "deductible", "coinsurance", "copay"};

    public CostEstimateData() {
    }

    public void parse(JSONObject response) {
        JSONObject res = response.optJSONObject("GetCostEstimationsRes");
        JSONObject estimate = res == null ? null : res.optJSONObject("costEstimate");
        // Without an estimate the object is left as it was, so a new one keeps hasEstimate false.
        if (estimate == null) return;
        estimatedCost = estimate.optString("estimatedCost", null);
        for (int i = 0; i < DETAIL_KEYS.length; i++) {
            // A missing key gives null; an estimate with only estimatedCost "120.00" and copay
            // "20.00" fills details[5] and leaves the other five null.
            details[i] = estimate.optString(DETAIL_KEYS[i], null);
        }
    }

    public boolean hasEstimate() {
        // An empty string counts as no estimate.
        return estimatedCost != null && estimatedCost.length() > 0;
    }

    public String getEstimatedCost() { return estimatedCost; }
    public String getFirstDetailCost() { return details[0]; }
    public String getSecondDetailCost() { return details[1]; }
    public String getThirdDetailCost() { return details[2]; }
    public String getFourthDetailCost() { return details[3]; }
    public String getFifthDetailCost() { return details[4]; }
    public String getSixthDetailCost() { return details[5]; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(estimatedCost);
        // Written after the cost and read back in the same order by createFromParcel.
        dest.writeStringArray(details);
    }

    public static final Parcelable.Creator<CostEstimateData> CREATOR = new Parcelable.Creator<CostEstimateData>() {
        public CostEstimateData createFromParcel(Parcel in) {
            CostEstimateData data = new CostEstimateData();
            data.estimatedCost = in.readString();
            data.details = in.createStringArray();
            return data;
        }

        public CostEstimateData[] newArray(int size) {
            return new CostEstimateData[size];
        }
    };
}
