/*
 * Callbacks for Navigator account work, added on top of TalriliaAccountListener. They cover login
 * results, still-working responses, an APV-needed case, exceptions, deletion of a linked account
 * and returned data, and most of them pass a response code, a message and a JSON body.
 */
package com.lornetra.talriLia.appointment;

import com.lornetra.talriLia.TalriliaAccountListener;

import org.json.JSONObject;

public interface NavigatorAccountListener extends TalriliaAccountListener {
    void onNavigatorAccountLogin(int responseCode, String responseMessage,	JSONObject response);
    void onNavigatorStillWorking(int responseCode, String responseMessage,	JSONObject response);
    void onNavigatorAccountAPVNeeded(JSONObject response);
    void onNavigatorAccountException(String exceptionMessage);
    void onDeleteNavigatorLinkedAccountSuccess();
    void onNavigatorDataReturned(int responseCode, String responseMessage, JSONObject response);
}
