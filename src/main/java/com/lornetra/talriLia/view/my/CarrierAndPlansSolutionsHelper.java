/*
 * Static helpers that fetch insurance carriers as JSON through RemoteUtil and report back through
 * CarrierSolutionsHelperListener. getCarriers parses a top-level array into lightweight carrier
 * objects, and getCarrier parses one object into a full carrier. A JSON parse failure is routed
 * through the JSON listener's onRemoteException, so listeners see both network and parse errors
 * only through onError.
 */
package com.lornetra.talriLia.view.my;

import android.content.Context;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.model.InsuranceCarrierFromApi;
import com.lornetra.talriLia.model.SkinnyInsuranceCarrierFromApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarrierAndPlansSolutionsHelper {
    public static void getCarriers(Context context, final CarrierSolutionsHelperListener listener) {
      RemoteUtil.JsonListener jsonListener = new RemoteUtil.JsonListener() {
        @Override
        public void onDecodeJson(String url, JSONObject json, int numJustFetched, String jsonString) {
          try {
            List<SkinnyInsuranceCarrierFromApi> carriers = new ArrayList<SkinnyInsuranceCarrierFromApi>();
            // Parses the raw jsonString because the response body is an array; the json argument
            // is not used.
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++){
              carriers.add(SkinnyInsuranceCarrierFromApi.fromJson(array.getJSONObject(i)));
            }

            listener.onGotCarriers(carriers);
          } catch (JSONException e) {
            // Any malformed element aborts the whole list, so onGotCarriers is not called with a
            // partial result.
            onRemoteException(e);
          }
        }

        @Override
        public void onRemoteException(Exception e) {
          listener.onError(e);
        }
      };

      // The request URL is the carriers base URL with ".json" appended.
      RemoteUtil.getJsonFromUrl(String.format("%s%s", NonDbConstants.url.INSURANCE_CARRIERS_URL, ".json"), jsonListener);
    }

    public static void getCarrier(Context context, int carrierId, final CarrierSolutionsHelperListener listener) {
      RemoteUtil.JsonListener jsonListener = new RemoteUtil.JsonListener() {
        @Override
        public void onDecodeJson(String url, JSONObject json, int numJustFetched, String jsonString) {
          try {
            InsuranceCarrierFromApi carrier = InsuranceCarrierFromApi.fromJson(new JSONObject(jsonString));

            listener.onFoundCarrier(carrier);
          } catch (JSONException e) {
            onRemoteException(e);
          }
        }

        @Override
        public void onRemoteException(Exception e) {
          listener.onError(e);
        }
      };

      // For carrierId 42 this requests the base URL followed by "/42.json".
      RemoteUtil.getJsonFromUrl(String.format("%s/%s%s", NonDbConstants.url.INSURANCE_CARRIERS_URL, carrierId, ".json"), jsonListener);
    }

    /**
     * Each fetch calls onError plus only its own success method: onGotCarriers for the list,
     * onFoundCarrier for a single carrier.
     */
    public static interface CarrierSolutionsHelperListener {
        void onError(Exception e);
        void onGotCarriers(List<SkinnyInsuranceCarrierFromApi> carriers);
        void onFoundCarrier(InsuranceCarrierFromApi carrier);
    }
}
