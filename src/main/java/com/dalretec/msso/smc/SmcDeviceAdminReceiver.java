package com.dalretec.msso.smc;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device administrator. The admin broadcasts come only to this receiver, so it hands
 * them to the command queue, where AdminCmdHandler ends its enable/disable commands.
 */
public class SmcDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Commands.getInstance().parseIntent(intent);
    }
}
