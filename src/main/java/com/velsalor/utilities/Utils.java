/*
 * Starts and stops the VPN together with the user-check and message services that run beside it,
 * and tells whether a given service class is running. Stopping picks the engine from the mode
 * VpnStatus holds. Starting picks it from the default config's mode number: 1 to 4 go to
 * VpnManager and 5 to 7 to OVPNManager.
 */
package com.velsalor.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.service.VpnManager;
import com.velsalor.activities.MainActivity;
import com.velsalor.services.CheckerUserService;
import com.velsalor.services.MessageAppService;

import de.blinkt.openvpn.utils.OVPNManager;

public class Utils {

    /**
     * Stops the check services and the tunnel by the mode VpnStatus reports, as the config screen
     * does.
     */
    public static void stopVpnTunnel(Context context) {
        CheckerUserService.stopServiceCheckUser(context);
        MessageAppService.stopMessageAppService(context);
        if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN))
            OVPNManager.stop(context);
        else
            VpnManager.stop(context);
    }

    /**
     * Starts the default config when it holds the credentials its mode needs; else opens the main
     * screen so they can be typed.
     */
    public static void startVpnTunnelFromToggle(Context context) {
        Config config = ConfigHelper.getConfigDefault();
        int mode = config.getConfigMode();
        // Ready only for modes 1 to 7 with a non-empty username and password. For example, mode 0,
        // or mode 3 with an empty password, opens MainActivity instead.
        boolean ready = mode > 0 && mode <= 7 && notEmpty(config.getUsername()) && notEmpty(config.getPassword());
        if (ready) {
            CheckerUserService.startServiceCheckUser(context);
            MessageAppService.startMessageAppService(context);
            if (mode <= 4) VpnManager.startActivityVpn(context);
            else OVPNManager.startActivityVpn(context);
        } else {
            // The flag lets the activity start from a context that is not an activity, such as a
            // service; Android refuses such a start without it.
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Treats null and "" alike.
     */
    private static boolean notEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name. On newer Android, getRunningServices lists only
        // the caller's own services, which covers this app's classes.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }
}
