/*
 * Contract through which Commands drives a handler. A handler supplies its names, dependencies and
 * default timeout. start() returns true while work continues, parseIntent() returns a completed
 * name or null, endTimeout() is called on expiry, and a JSON status is available on request.
 */
package com.dalretec.msso.smc;

import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

public interface ICmdHandler {

    public String[] getCommands();

    public String[] getCommandDependencies();

    public String[] getClassDependencies();

    public String[] getIntents();

    public long getDefaulTimeout();

    public boolean start(String command, HashMap<String, String> instructions);

    public String parseIntent(Intent intent);

    public void endTimeout();

    public JSONObject getStatusDescription();
}
