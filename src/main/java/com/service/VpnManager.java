/*
 * Static entry points for the VPN service. start sends the start action straight to VPNService,
 * startActivityVpn goes through VpnActivity so consent is asked for first, and stop broadcasts the
 * stop key that the service's receiver handles.
 */
package com.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;

public class VpnManager {
    /**
     * Start the VPN
     */
    public static void start(final Context context) {
        Intent intent = new Intent(context, VPNService.class);
        intent.setAction(VPNService.VPN_SERVICE_START);

        // From Android O the service must be started with startForegroundService; it then calls
        // startForeground in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    /**
     * Start the VPN. This method launch a activity to catch the permission
     */
    public static void startActivityVpn(final Context context) {
        Intent intent = new Intent(context, VpnActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Stop the VPN
     */
    public static void stop(Context context) {
        MessageUtils.sendMessageService(context, AppActions.MSG_STATE_STOP, "");
    }

}
