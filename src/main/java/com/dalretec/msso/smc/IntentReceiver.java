/*
 * Supplies a broadcast receiver that logs each incoming intent's action and extras and then hands
 * the intent to Commands.parseIntent(). That call lets a handler report its command complete,
 * after which the next queued command is started.
 */
package com.dalretec.msso.smc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class IntentReceiver {

    public static BroadcastReceiver getReceiver() {
        // Returns a new receiver each time; the caller is responsible for registering it.
        return new Inner();
    }

    public static class Inner extends BroadcastReceiver {
        protected static String TAG = "SMC IntentRx";

        protected void showToast(Context context, CharSequence toastText) {
            Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
            toast.show();
        }

        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.d(TAG, "Received intent, action: " + action + " (" + intent.toString() + ") at TIME " + Manager.getDate(System.currentTimeMillis()));
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Each extra is logged by key, read back through its string form.
                    Object[] keys = extras.keySet().toArray();
                    if (keys != null && keys.length > 0) {
                        for (Object key : keys) {
                            Log.d(TAG, "Received intent, extra: " + key + " = " + extras.get(key.toString()));
                        }
                    }
                }

                // send intent to commands, if it consumes it then it should return a command complete
                Commands.getInstance().parseIntent(intent);

            } catch (Throwable error) {
                Log.w(TAG, "Received intent, EXCEPTION: ", error);
            }
        }
    }
}
