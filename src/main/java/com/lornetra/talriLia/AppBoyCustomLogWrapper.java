/*
 * Runs a listener callback for an event name, optionally pausing first on a test dialog. When the
 * APPBOY_TESTING_DIALOGS preference is true, a dialog shows the event name and the callback fires
 * only after OK, which also logs the event; otherwise the callback runs at once without logging.
 */
package com.lornetra.talriLia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppBoyCustomLogWrapper {

    public static void customLogWithOptionalTestingSupport(final Context ctx, final String eventName, final AppBoyWrapperListener listener) {

        boolean enableAppboyTestingDialogs = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("APPBOY_TESTING_DIALOGS", false);

        if (enableAppboyTestingDialogs) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

            String dialogTitle = eventName;

            builder.setMessage(dialogTitle);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("MARK","Appboy custom event: "+eventName);
                    listener.onCustomLogWithOptionalTestingSupportCompleted();

                }
            });

            // Non-cancelable, so back or outside taps cannot dismiss it without running the
            // listener.
            builder.setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            listener.onCustomLogWithOptionalTestingSupportCompleted();
        }

    }


    public interface AppBoyWrapperListener {
        abstract void onCustomLogWithOptionalTestingSupportCompleted();
    }
}
