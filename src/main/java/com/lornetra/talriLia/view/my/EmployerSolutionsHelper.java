/*
 * Fetches the employers for one carrier from a remote JSON endpoint and hands the parsed Employer
 * objects, or the failure, to a listener supplied by the caller.
 */
package com.lornetra.talriLia.view.my;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import com.lornetra.talriLia.common.NonDbConstants;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.common.util.RemoteUtil.JsonListener;
import com.lornetra.talriLia.model.Employer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployerSolutionsHelper {

      /**
       * Receives either the parsed employers or the exception; a response that cannot be parsed is
       * reported through onError just like a failed request.
       */
      public static interface EmployerSolutionsHelperListener {
        public void onGotEmployers(List<Employer> employers);

        public void onError(Exception e);
    }

    public static void getEmployersForCarrier(final Context context, final EmployerSolutionsHelperListener listener, long carrierId) {
        // Example: carrier 42 gives
        // <base>/carriers/42/employers.json?logo_size=android&android_version=<app version>. The
        // path parts are appended without encoding, while the query values are encoded.
        Builder builder = Uri.parse(NonDbConstants.url.EMPLOYERS_SOLUTIONS_URL).buildUpon();
        builder.appendEncodedPath("carriers");
        builder.appendEncodedPath(String.valueOf(carrierId));
        builder.appendEncodedPath("employers.json");
        builder.appendQueryParameter("logo_size", "android");
        builder.appendQueryParameter("android_version", TalriliaHelper.getAppVersionString(context));
        String url = builder.build().toString();
        RemoteUtil.getJsonFromUrl(url, new JsonListener() {
            
            @Override
            public void onRemoteException(Exception e) {
                listener.onError(e);
            }

            @Override
            public void onDecodeJson(String url, JSONObject dataItem, int result_code, String errorMessage) {
                try {
                    List<Employer> employers = new ArrayList<Employer>();
                    JSONArray employerArray = dataItem.getJSONArray("employers");
                    for (int i = 0; i < employerArray.length(); i++) {
                        JSONObject employerObject = employerArray.getJSONObject(i);
                        Employer e = Employer.fromJson(employerObject);
                        employers.add(e);
                    }
                    listener.onGotEmployers(employers);
                }  catch (JSONException jse) {
                    onRemoteException(jse);
                }
            }

        });
    }
}
