/*
 * Builds a classify request from gender, age range and the symptoms answered yes, then runs it on
 * an AsyncTask. The JSON reply is mapped through DBHelper into Disease and Symptom models, which
 * are handed to a listener on the UI thread. Only one static task is tracked at a time: starting a
 * new request or calling cancelActiveTask flags the previous task so that its results are never
 * delivered.
 */
package com.lornetra.talriLia.view.symptom;

import android.net.Uri;
import android.os.AsyncTask;

import com.lornetra.talriLia.common.util.RemoteUtil;
import com.lornetra.talriLia.db.DBHelper;
import com.lornetra.talriLia.model.Disease;
import com.lornetra.talriLia.model.Symptom;
import com.lornetra.talriLia.model.UserInterviewResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * worker that makes the call to get next symptoms and diseases for multi symptoms
 *
 */
public class MultiSymptomsApiWorker {
	
	private static ApiTask sApiTask;
	
	public interface MultiSymptomsApiListener {
		public void onMultisymptomReturn(ArrayList<Disease> diseases, ArrayList<Symptom> nextSymptoms, ArrayList<String> messages);
	}

	static public void getCausesForSymptom(DBHelper dbHelper,MultiSymptomsApiListener listener, List<Symptom> yesSymptoms, UserInterviewResult.GENDER gender, UserInterviewResult.AGE_RANGE ageRange) {
		// Flagging does not stop the earlier network call; it only suppresses that task's callback
		// in onPostExecute.
		if (sApiTask != null)
			sApiTask.cancel();
		
		if (listener == null)
		    throw new RuntimeException("listener cannot be null");
		if (dbHelper == null)
			throw new RuntimeException("dbHelper cannot be null");

		Uri.Builder builder = Uri.parse("https://api.health-service.example/api/v1/msp/classifiers/symptoms/classify.json").buildUpon();
		
		builder.appendQueryParameter("gender", gender.SERVER_CODE);
		builder.appendQueryParameter("age", ageRange.SERVER_CODE);
		
		if (yesSymptoms != null)
		{
			for (Symptom symptom : yesSymptoms)
			{					
				// UNSURE answers are left out, and each remaining symptom adds another repeated
				// symptom_yes[] parameter, so two yes symptoms give two entries.
				if (symptom.getAnswer() != Symptom.ANSWER.UNSURE)
				{
					builder.appendQueryParameter("symptom_yes[]", "" + symptom.getReasonCode());	
				}	
			}
		}
	
        String url = builder.build().toString();
        sApiTask = new ApiTask(url, listener, dbHelper);
        sApiTask.execute((Void)null);
		
	}

	public static void cancelActiveTask() {
		if (sApiTask != null)
			sApiTask.cancel();
	}
	
	private static class ApiTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Disease> diseases;
		private ArrayList<Symptom> nextSymptoms;
		private ArrayList<String> messages;

		private MultiSymptomsApiListener listener;
		private String url;
		private DBHelper dbHelper;
		/**
		 * Set by cancel() from the static methods and read on the UI thread in onPostExecute.
		 */
		private boolean canceled;
		
		public ApiTask(String url, MultiSymptomsApiListener listener, DBHelper dbHelper) {
			this.url = url;
			this.listener = listener;
			this.dbHelper = dbHelper;
		}

		public void cancel() {
			this.canceled = true; 
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				
				String contents = RemoteUtil.readUrl(url);
							
				JSONObject contentsJson = new JSONObject(contents);
				
				JSONArray scoresJson = contentsJson.getJSONArray("scores");		
				JSONArray nextSymptomsJson = contentsJson.getJSONArray("next_symptoms");		
				JSONArray messagesJson = contentsJson.getJSONArray("messages");		
				
				diseases = new ArrayList<Disease>();
				
				for (int i = 0; i < scoresJson.length(); i++) {
					JSONObject obj = scoresJson.getJSONObject(i);
					int diseaseId = obj.optInt("original_talrilia_diagnosis_id", -1);
					
					Disease disease;
					// A lookup that throws NullPointerException skips that score, so it takes none
					// of the five common slots; with seven resolvable scores, the first five are
					// marked common and the last two are not.
					try {
						disease = dbHelper.getDisease(diseaseId);
						if (diseases.size() < 5) { // give max 5 "common" diseases
							disease.setCommon(true);
						} else {
							disease.setCommon(false);
						}
						diseases.add(disease);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				
				nextSymptoms = new ArrayList<Symptom>();
				
				int counter = 0;
				// The size check stops once two symptoms are collected, so at most two next
				// symptoms are returned; entries whose lookup throws NullPointerException are
				// skipped but still advance the counter.
				while (counter < nextSymptomsJson.length() && nextSymptoms.size() <= 1) {
					JSONObject obj = nextSymptomsJson.getJSONObject(counter);
					int reasonCode = obj.optInt("next_reason_code");
					
					String answerString = obj.getString("answer");
					Symptom.ANSWER answer;
					if (answerString == null) {
						answer = Symptom.ANSWER.UNSURE;
					} else if (answerString.equals("1")) {
						answer = Symptom.ANSWER.YES;
					}else {
						answer = Symptom.ANSWER.UNSURE;
					}
					Symptom symptom;
					try {
						symptom = dbHelper.getSymptomByReasonCode(reasonCode);
						symptom.setAnswer(answer);
						nextSymptoms.add(symptom);
					}
					catch (NullPointerException e) {
						e.printStackTrace();
					}
					counter++;
				}
				
				messages = new ArrayList<String>();

				if (messagesJson != null) {
					for (int i = 0; i < messagesJson.length(); i++) {				
						messages.add(messagesJson.getString(i));
					}
				}
				
			} catch (Exception e) {
				// Any failure, such as a missing scores, next_symptoms or messages array, nulls
				// all three lists, so the listener receives null results.
				e.printStackTrace();
				diseases = null;
				nextSymptoms = null;
				messages = null;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A canceled task still runs to completion, but it never calls the listener.
			if (!canceled)
				listener.onMultisymptomReturn(diseases, nextSymptoms, messages);
			super.onPostExecute(result);
		}
		
	}

}
