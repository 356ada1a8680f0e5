/*
 * Holds one analytics log row in public fields. The constructors chain to the seven-argument one,
 * which sets every field, turns a null or empty subAction or query into "" and starts isClosed and
 * isUploaded at 0. The shorter forms fill in an id of 0 or an empty query.
 */
package com.lornetra.talriLia.log;

import android.text.TextUtils;

public class AnalyticsLogEntry {

    public long id;
    public String time;
    public String sessionId;
    public String action;
    public long actionId;
    public String subAction;
    public String query;
    public int isClosed;
    public int isUploaded;

    public AnalyticsLogEntry(long id, String logtime, String sessionId, String action,
                    long actionId, String subaction) {
        // The chained call sets id to 0, so it is overwritten here.
        this(logtime, sessionId, action, actionId, subaction);
        this.id = id;
    }

    public AnalyticsLogEntry(String logtime, String sessionId, String action,
                    long actionId, String subaction) {
        this(logtime, sessionId, action, actionId, subaction, "");
    }

    public AnalyticsLogEntry(String time, String sessionId, String action, long actionId,
                    String subAction, String query) {
        this(0l, time, sessionId, action, actionId, subAction, query);
    }

    public AnalyticsLogEntry(long id, String time, String sessionId, String action,
                    long actionId, String subAction, String query) {
        this.id = id;
        this.time = time;
        this.sessionId = sessionId;
        this.action = action;
        this.actionId = actionId;
        // TextUtils.isEmpty is true for null as well as "", so neither field is ever null.
        this.subAction = TextUtils.isEmpty(subAction) ? "" : subAction;
        this.query = TextUtils.isEmpty(query) ? "" : query;
        this.isClosed = 0;
        this.isUploaded = 0;
    }

    @Override
    public String toString() {
        // Joins the three fields with hyphens: action "open", subAction "" and query "x" give
        // "open--x".
        return String.format("%s-%s-%s", this.action, this.subAction,
                        this.query);
    }
}
