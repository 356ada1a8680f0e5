/*
 * Holds the id, name and type of the entity an appointment is for, read by fromJson from the
 * appointable_id, appointable_name and appointable_type keys. A missing key makes fromJson throw
 * JSONException. When a JSON object lacks appointable_info, Appointment.fromJson uses an empty
 * instance instead.
 */
package com.lornetra.talriLia.appointment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of the appointable entity, parsed from an appointment's JSON.
 *
 */

public class AppointableInfo {
    @SuppressWarnings("unused")
	private static final String TAG = AppointableInfo.class.getSimpleName();
    public long mId;
    public String  mName;
    public String mType;
    public static AppointableInfo fromJson(JSONObject obj) throws JSONException {
        AppointableInfo ret = new AppointableInfo();
        ret.mId = obj.getLong("appointable_id");
        ret.mName = obj.getString("appointable_name");
        ret.mType = obj.getString("appointable_type");
        return ret;
    }
}
