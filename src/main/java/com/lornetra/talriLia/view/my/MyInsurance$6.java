/*
 * Handles the saved insurance record read from the document database for the insurance screen.
 * When a record is found, it replaces the activity's data item, and the two flags given at
 * construction decide between requesting co-brand data and calling checkToOpenAetnaActivity. When
 * none exists, a blank item is made unless the carrier is isAetnaLikeCarrier. The form is
 * repopulated in both cases.
 */
package com.lornetra.talriLia.view.my;

import android.util.Log;

import com.lornetra.talriLia.my.InsuranceDataItem;
import com.lornetra.talriLia.my.MyTalriliaDataItem;

import java.util.List;

class MyInsurance$6 implements MyTalriliaDataItem.MyTalriliaDataItemListener {
    final MyInsurance insurance;
    final boolean aetnaCarrier;
    final boolean memberIdGroupNumValid;

    MyInsurance$6(MyInsurance insurance, boolean z, boolean z2) {
        this.insurance = insurance;
        this.aetnaCarrier = z;
        this.memberIdGroupNumValid = z2;
    }

    @Override
    public void onNoKey1() {
    }

    @Override
    public void onDocumentsRead(List<MyTalriliaDataItem> items) {
        if (items.size() > 0) {
            Log.d("KIM", "insurance item: found");
            // The old account link id is kept before the item is replaced so it can be passed to
            // checkToOpenAetnaActivity; it stays null when there was no earlier item.
            insurance.mOldLinkId = null;
            if (insurance.mInsuranceDataItem != null) {
                insurance.mOldLinkId = insurance.mInsuranceDataItem.getAccountLinkId();
            }
            insurance.mInsuranceDataItem = (InsuranceDataItem) items.get(0);
            // A carrier is fetched only when none is loaded yet (its name is null) and the saved
            // item has a carrier id other than 0.
            if (insurance.mSelectedCarrierAndPlans.getName() == null) {
                if (insurance.mInsuranceDataItem.getCarrierId() != 0) {
                    insurance.getCarrierFromApi(insurance.mInsuranceDataItem.getCarrierId());
                }
            }
            boolean make_request = false;
            // The request is made when the ids are valid and either aetnaCarrier is true or the
            // carrier collects member ids, or whenever aetnaCarrier is false. For example,
            // aetnaCarrier true with invalid ids skips the request and goes to
            // checkToOpenAetnaActivity.
            if (this.aetnaCarrier && this.memberIdGroupNumValid
                    || insurance.isCarrierCollectingMemberId() && this.memberIdGroupNumValid
                    || !this.aetnaCarrier) {
                make_request = true;
                insurance.getCoBrandDataFromApi();
            }
            if (!make_request) {
                insurance.checkToOpenAetnaActivity(insurance.mOldLinkId);
            }
        } else {
            Log.d("KIM", "insurance item: none");
            // For isAetnaLikeCarrier carriers mInsuranceDataItem is left as it was; otherwise
            // populateFromDataItem below runs on a new empty item.
            if (!insurance.isAetnaLikeCarrier()) {
                insurance.mInsuranceDataItem = new InsuranceDataItem();
            }
        }
        insurance.populateFromDataItem();
    }
}
