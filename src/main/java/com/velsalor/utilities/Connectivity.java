/*
 * Answers questions about the device's network from Android system services. It reports whether
 * the active network is up and of the Wi-Fi or mobile type, and which carrier names the SIM
 * subscriptions or the current network report. Each method fetches its service again from the
 * given context and keeps no state between calls.
 */
package com.velsalor.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class Connectivity {

    /**
     * True only when there is an active network, it is connected and its type matches. With no
     * active network, getActiveNetworkInfo gives null and the answer is false.
     */
    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == type;
    }

    public static boolean isConnectedWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * The carrier names of the active subscriptions (one per SIM); needs READ_PHONE_STATE.
     */
    @SuppressLint("MissingPermission")
    public static List<String> getCarrierNames(Context context) {
        // Without the phone-state permission the lookup throws SecurityException, which is
        // swallowed, so the caller gets an empty list instead of an error. Subscriptions with no
        // carrier name are skipped.
        List<String> names = new ArrayList<>();
        try {
            SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptions = manager.getActiveSubscriptionInfoList();
            if (subscriptions != null)
                for (SubscriptionInfo info : subscriptions)
                    if (info.getCarrierName() != null) names.add(info.getCarrierName().toString());
        } catch (SecurityException ignored) {
        }
        return names;
    }

    /**
     * Reads the name of the network the phone is registered on, not a SIM's carrier name.
     */
    public static String getCarrierName(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getNetworkOperatorName();
    }
}
