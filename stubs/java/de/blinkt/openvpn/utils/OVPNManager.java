// Stand-in for the OpenVPN engine's manager (outside code that is not served): it records the
// OpenVPN mode and says that the engine is not part of this build.
package de.blinkt.openvpn.utils;

import android.content.Context;

import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.pridevik.receiver.MessageUtils;
import com.velsalor.R;

public class OVPNManager {
    public static void startActivityVpn(Context context) {
        VpnStatus.setVpnMode(VPNMode.OPENVPN);
        VpnStatus.logError(context.getString(R.string.openvpn_missing));
        VpnStatus.updateStateString("DISCONNECTED", context.getString(R.string.openvpn_missing));
    }

    public static void stop(Context context) {
        VpnStatus.updateStateString("DISCONNECTED", context.getString(R.string.state_disconnected));
        MessageUtils.sendMessageService(context, AppActions.MSG_STATE_STOP_SUCCESS, "");
        MessageUtils.sendMessageUI(context, AppActions.MSG_STATE_STOP_SUCCESS, "");
    }
}
