/*
 * Handles the server's answer to the member id and group number check. On HTTP 200, it stores the
 * employer from the JSON (or -1 when none is given), copies the entered ids into
 * mInsuranceDataItem and marks "MemberIdGroupNumberValid" as valid. It then shows a result dialog
 * while the screen is still open, and saves and repopulates. A failure arrives as an exception
 * whose message is parsed as JSON: a positive employer_id there blanks the ids, while anything
 * else keeps them as valid but unmatched. An unparseable message marks the entry notValid and
 * hands the exception to getValidationErrorMessageFromException.
 */
package com.lornetra.talriLia.view.my;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralvanix.tpi.analytics.AnalyticsService;
import com.lornetra.talriLia.R;
import com.lornetra.talriLia.common.util.RemoteUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

class MemberValidationListener implements RemoteUtil.JsonListener {
	final MyInsurance insurance;
	
	MemberValidationListener(MyInsurance insurance) {
		this.insurance = insurance;
	}
	
    @Override
    public void onDecodeJson(String url, JSONObject json, int statusCode,
            String responseMessage) {
        // The default message reports a match. It is replaced below when no employer is returned.
        String dialogMessage = insurance.getResources().getString(R.string.valid_memberid_groupnumber);

        // Any other status skips this block but still shows the default message, then saves and
        // repopulates.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (json != null) {
                // optInt gives 0 for a missing key, so a response without employer_id takes the
                // no-match branch.
                int employerId = json.optInt("employer_id");
                if (employerId > 0) {
                    insurance.mInsuranceDataItem.setEmployerId(employerId);
                    AnalyticsService.setInsuranceEmployer(insurance.getApplicationContext(), Integer.toString(employerId));
                    insurance.mInsuranceDataItem.setEmployerName(json.optString("employer_name"));
                }
                else {
                    dialogMessage = insurance.getResources().getString(R.string.stored_memberid_groupnumber_nomatch);
                    insurance.mInsuranceDataItem.setEmployerId(-1);
                    // In the no-match case, the name comes from the "name" key rather than
                    // "employer_name".
                    insurance.mInsuranceDataItem.setEmployerName(json.optString("name"));
                }
            }
            // Group number and member id are copied on every 200, with or without JSON. A null
            // body keeps the prior employer.
            insurance.mInsuranceDataItem.setGroupNumber(insurance.combineGroupNumber());
            insurance.mInsuranceDataItem.setMemberId(insurance.mMemberIdTextView.getText().toString());
            insurance.findViewById(R.id.aetna_legal_button).setVisibility(View.VISIBLE);
            PreferenceManager.getDefaultSharedPreferences(insurance).edit().putString("MemberIdGroupNumberValid","valid").commit();
        }

        // No dialog is shown once mMyInsuranceScreenFinished is set, but the save below still
        // runs.
        if (!insurance.mMyInsuranceScreenFinished) {
            AlertDialog.Builder builder = new AlertDialog.Builder(insurance.mContext);
            builder.setTitle("");
            builder.setMessage(dialogMessage);
            builder.create();
            builder.setPositiveButton("OK",
                new MemberValidationDialogListener(this, statusCode));
            builder.show();
        }
        insurance.saveInsuranceDataItem();
        insurance.populateFromDataItem();
    }

    @Override
    public void onRemoteException(Exception e) {
        JSONObject json;
        int employerId;
        
        try {
            // A null message becomes "", which the JSONObject constructor rejects with
            // JSONException, so control lands in the catch.
            json = new JSONObject(e.getMessage() != null ? e.getMessage() : "");
            if (json != null) {
                employerId = json.optInt("employer_id");
                // The employer is cleared to -1 for every parsed error, before branching on the
                // returned id.
                insurance.mInsuranceDataItem.setEmployerId(-1);
            }
            else {
                return;
            }

            String dialogMessage = "";
            // The ids are blanked and mDoNotSaveThisAetnaInvalidData is set. Nothing is saved or
            // repopulated on this path.
            if (employerId > 0) { // member id or group number not valid
                dialogMessage = insurance.getResources().getString(R.string.match_notvalidgroupnumberormemberid);
                insurance.findViewById(R.id.aetna_legal_button).setVisibility(View.GONE);
                PreferenceManager.getDefaultSharedPreferences(insurance).edit().putString("MemberIdGroupNumberValid","notValid").commit();

                insurance.mInsuranceDataItem.setGroupNumber("");
                insurance.mInsuranceDataItem.setMemberId("");
                insurance.mDoNotSaveThisAetnaInvalidData = true;
            }
            else {
                // Without a positive employer_id, the entered ids are kept, marked valid but
                // unmatched, then saved and repopulated.
                dialogMessage = insurance.getResources().getString(R.string.stored_memberid_groupnumber_nomatch);
                insurance.mInsuranceDataItem.setGroupNumber(insurance.combineGroupNumber());
                insurance.mInsuranceDataItem.setMemberId(insurance.mMemberIdTextView.getText().toString());
                insurance.mInsuranceDataItem.setEmployerName(json.optString(""));

                PreferenceManager.getDefaultSharedPreferences(insurance).edit().putString("MemberIdGroupNumberValid","valid").commit();
                insurance.findViewById(R.id.aetna_legal_button).setVisibility(View.VISIBLE);
                insurance.saveInsuranceDataItem();
                insurance.populateFromDataItem();
            }

            // This plain message dialog has no click handler that returns a result, unlike the 200
            // path.
            if (!insurance.mMyInsuranceScreenFinished) {
                insurance.showMsgDialog("", dialogMessage);
            }

        } catch (JSONException e1) {
            // On a parse failure, the status is marked notValid and the original exception is
            // passed on for its message.
            e1.printStackTrace();
            PreferenceManager.getDefaultSharedPreferences(insurance).edit().putString("MemberIdGroupNumberValid","notValid").commit();        	
            insurance.getValidationErrorMessageFromException(e);            
        }
    }
};
