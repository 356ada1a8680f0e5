// Stand-in for the Samsung Knox SDK's AuditLog: audit logging needs a licence, which this device never has.
package com.sec.enterprise.knox.auditlog;

import android.content.Context;
import android.os.ParcelFileDescriptor;

public class AuditLog {
    private static final AuditLog instance = new AuditLog();

    public static AuditLog getInstance(Context context) {
        return instance;
    }

    public boolean isAuditLogEnabled() {
        return false;
    }

    public boolean enableAuditLog() {
        return false;
    }

    public boolean disableAuditLog() {
        return false;
    }

    public int getCurrentLogFileSize() {
        return 0;
    }

    public int getMaximumLogSize() {
        return 0;
    }

    public boolean dumpLogFile(long begin, long end, String filter, ParcelFileDescriptor out) {
        return isAuditLogEnabled();
    }
}
