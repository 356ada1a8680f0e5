package com.lornetra.talriLia;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import com.elleno.asotracking.EllenoTrackingManager;
import com.lornetra.talriLia.common.util.TalriliaHelper;
import com.lornetra.talriLia.my.DocumentDatabase;
import com.lornetra.talriLia.my.MyTalriliaDataItem;
import com.lornetra.talriLia.my.MyTalriliaDocument;
import com.talrilia.auth.AuthCore;

/**
 * Contains the javascript interface implementation.
 */
public class JavascriptInterface {
    
	public static final int EVENT_UNSAVE_MEDICAL_FACILITY = 1;
	public static final int EVENT_UNSAVE_PHYSICIAN = 2;

	public interface JavascriptEventListener {
		public void onJavascriptEvent(int eventId, Object data);
	}
	
	private static final String TAG = JavascriptInterface.class.getSimpleName();
    protected Context mContext;
	private String mSessionId;

	private JavascriptEventListener mEventListener;
	
    protected ContentResolver mContentResolver;

    public JavascriptInterface(Context context, String sessionId) {
        mContext = context;
        mSessionId = sessionId;
        // The resolver is kept for clickstream logging in logActivity.
        mContentResolver = mContext.getContentResolver();
    }
    
    /**
     * These are called by JavaScript to show a toast
     * @param message - text to show
     */
    public void setRefreshUrl(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Confirm identity to be out of network or within network.  Currently a no-op.
     * 
     * @param networkType
     * @param confirmMessage
     * @param continueHref
     * @param changeHref
     */
    public void showOutOfNetworkAlertDialog(String networkType, String confirmMessage,
            String continueHref, String changeHref) {
    }
    
    /**
     * Confirm identity to be within network or out of network.  Currently a no-op.
     * 
     * @param networkType
     * @param confirmMessage
     * @param continueHref
     * @param changeHref
     * @param title
     */
    public void showDecisionSupportAlertDialog(String networkType, String confirmMessage,
            String continueHref, String changeHref, String title) {
    }

    /**
     * @param appointmentBookId
     */
    public void bookAppointment(long appointmentBookId) {
        Intent i = new Intent(mContext, AppointmentActivity.class);
        i.putExtra("appointment_book_id", appointmentBookId);
        mContext.startActivity(i);
        // Both tracking calls run after the appointment screen is launched, each time this is
        // called.
        MyApplication.kochavaEvent("Start Appointment Setting",null);
		EllenoTrackingManager.uploadPurchase(mContext, EllenoTrackingManager.PurchaseEvent.EVENT3, 0.0, "USD");
    }
    
    public void bookOpenAppointment(long appointmentBookId) {
        Intent i = new Intent(mContext, OpenAppointmentActivity.class);
        i.putExtra("appointment_book_id", appointmentBookId);
        i.putExtra("HOME_URL", "https://www.careportal.example");
        mContext.startActivity(i);
    }
    
	public void savePhysician(long facilityId) {
		// TODO Implement
	}

	public void saveMedicalFacility(long facilityId) {
		// TODO Implement
	}

	public void unsavePhysician(long facilityId) {
		// TODO Implement
	}

	public void unsaveMedicalFacility(long facilityId) {
		// TODO Implement
	}
	
	/**
	 * Only one listener is held. Events are dropped when none is set.
	 */
	protected void sendEvent(int event, Object data) {
		if (mEventListener != null) {
			mEventListener.onJavascriptEvent(event, data);
		}
	}

	public boolean isMedicalFacilitySaved(long facilityId) {
		boolean isSaved = false;
		DocumentDatabase ddb;
		ddb = new DocumentDatabase(mContext);
		// Saved items are read synchronously from a new DocumentDatabase on every call. The loop
		// stops at the first match.
		List<MyTalriliaDataItem> items = ddb.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.FACILITY);
		// The id is narrowed to int before matching, so values outside int range wrap; 4294967297
		// compares as 1.
		int id = (int)facilityId;
		for(MyTalriliaDataItem item: items) {
			if (item.getId() == id) {
				isSaved = true;
				break;
			}
		}
		return isSaved;
	}

	public boolean isPhysicianSaved(long facilityId) {
		boolean isSaved = false;
		DocumentDatabase ddb;
		ddb = new DocumentDatabase(mContext);
		// This is the same lookup as the facility check, against saved physician items.
		List<MyTalriliaDataItem> items = ddb.getSavedDataItemsSync(AuthCore.getInstance().getMemberId(), MyTalriliaDocument.DOCUMENT_TYPE.PHYSICIAN);

		int id = (int)facilityId;
		for(MyTalriliaDataItem item: items) {
			if (item.getId() == id) {
				isSaved = true;
				break;
			}
		}
		return isSaved;
	}
	
	public void setEventListener(JavascriptEventListener eventListener) {
		mEventListener = eventListener;
	}
	
	public void removeEventListener(JavascriptEventListener eventListener) {
		// This always clears the single listener, whatever argument is passed.
		mEventListener = null;
	}

	public void logActivity(String params) {
		// In the form step/itemid/search-idc/search-cause
		String[] activity = params.split("/");
		String step = "";
		long id = 0;
		String idcCode = "";
		String causeCode = "";
		if (activity.length > 0) {
			step = activity[0];
		}
		if (activity.length > 1) {
			try {
				// A non-numeric id, as in "view/abc", is logged as 0 instead of stopping the log
				// call.
				id = Long.parseLong(activity[1]);
			} catch (NumberFormatException e) {
				// keep id as 0 when it is not numeric
			}
		}
		if (activity.length > 2) {
			idcCode = activity[2];
		}
		if (activity.length > 3) {
			 causeCode = activity [3];
		}
		TalriliaHelper.logClickstreamEvent(mContentResolver, mSessionId, step, id, idcCode, causeCode);
	}
}
