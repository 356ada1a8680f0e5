/*
 * Builds a clinical API URL for one decision item, hands it to the caller's
 * NetworkResourceCollector, and turns the JSON reply into a DecisionSupport model for a listener.
 * The decision type picks the path. Results arrive only through the listener callback. Failures
 * are only logged or printed and nothing is returned, so a caller that hears nothing cannot tell a
 * failed fetch from a reply with no decision_support object.
 */
package com.lornetra.talriLia.providers.decisionsupport;

import android.net.Uri;
import android.util.Log;

import com.lornetra.talriLia.providers.ProviderManager;
import com.lornetra.talriLia.providers.decisionsupport.model.DecisionSupport;
import com.lornetra.talriLia.providers.decisionsupport.model.Row;
import com.lornetra.talriLia.providers.decisionsupport.model.Section;

import org.json.JSONObject;

import java.net.URL;

public class DecisionSupportWorker {
	public interface DecisionSupportListener {
		public void onDecisionMade(Section section, Row row);
	}

	public interface DecisionSupportApiHelperListener {
		public void onDecisionSupportFetched(DecisionSupport obj);
	}

	/**
	 * brandId is used only for the condition type and id2 only for the medication type. Example:
	 * condition type, brandId 7, id 12 gives
	 * {baseUrl}/api/v1/clinical/co_brands/7/conditions/12/decision_support.json, and a brandId of
	 * 0 or less drops the co_brands/7 part.
	 */
	public static void getDecisionSupport(final String baseUrl, long id, long id2, final DecisionSupportApiHelperListener listener, int decisionType, int brandId, ProviderManager.NetworkResourceCollector networkResourceCollector) {
		Uri.Builder builder = Uri.parse(baseUrl+"/api/v1/clinical/").buildUpon();
		switch (decisionType) {
			case Constants.bundle.DECISION_TYPE_CONDITION:
				if (brandId>0) {
					builder.appendEncodedPath(Constants.url.COBRANDS);
					builder.appendEncodedPath(brandId+"");
				}
				builder.appendEncodedPath(Constants.url.CONDITIONS);
				break;
			case Constants.bundle.DECISION_TYPE_PROCEDURE:
				builder.appendEncodedPath(Constants.url.PROCEDURES);
				break;
			case Constants.bundle.DECISION_TYPE_MEDICATION:
				// Medication with id2 5 and id 9 gives
				// .../clinical/conditions/5/medications/9/decision_support.json; an id2 of 0 or
				// less leaves out the condition prefix.
				if (id2>0) {
					builder.appendEncodedPath(Constants.url.CONDITIONS);
					builder.appendEncodedPath(id2 + "");
				}
				builder.appendEncodedPath(Constants.url.MEDICATIONS);
				break;
		}
		// Added for every decision type, including a type with no case above, which then gives
		// .../clinical/{id}/decision_support.json.
		builder.appendEncodedPath(id+"");
		builder.appendEncodedPath(Constants.url.DECISION_SUPPORT_JSON);
		String urlString = builder.build().toString();
		try {
			URL url = new URL(urlString);
			networkResourceCollector.getNetworkResource(url, new ProviderManager.NetworkResourceReceiver() {

				@Override
				public void onResourceReceived(JSONObject json) {

					// If the response has no "decision_support" object, it is logged and the
					// listener is not called.
					JSONObject decisionSupportJson = json.optJSONObject("decision_support");
					if (decisionSupportJson == null) {
						Log.d("DecisionSupportWorker", "Response has no decision_support object");
						return;
					}
					DecisionSupport decisionSupport = new DecisionSupport(decisionSupportJson);

					if (listener!=null) {
						listener.onDecisionSupportFetched(decisionSupport);
					}

				}

				// A network failure is only printed; the listener is not told.
				@Override
				public void onException(Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			Log.d("DecisionSupportWorker", "URL could not be parsed");
			e.printStackTrace();
		}
	}
}
