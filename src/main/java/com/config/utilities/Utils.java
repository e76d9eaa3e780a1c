/*
 * Gathers device details for use elsewhere: build fields as a JSON string, an identifier chosen
 * through a chain of fallbacks, the Wi-Fi MAC address, and the text of an asset file. Loading the
 * class also loads the native library named config.
 */
package com.config.utilities;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    static {
        // Runs once, when the class is first used, before any of its methods.
        System.loadLibrary("config");
    }

    public static String getDeviceData() {
        JsonObject object = new JsonObject();
        // Build.VERSION.SDK is the SDK level as a string.
        object.addProperty("SDK_VERSION", Build.VERSION.SDK);
        object.addProperty("DEVICE", Build.DEVICE);
        object.addProperty("MODEL", Build.MODEL);
        object.addProperty("PRODUCT", Build.PRODUCT);
        return new Gson().toJson(object);
    }

    /**
     * Tries the telephony device ID first, with a missing permission treated as no value, then
     * ANDROID_ID when that is null or empty, then the MAC address when ANDROID_ID is null.
     */
    public static String getDeviceIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = null;
        try {
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException ignored) {
        }
        if (imei == null || imei.length() == 0) {
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (imei == null) {
            imei = getMacAddress(context);
        }
        return imei;
    }

    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddress = wifiManager.getConnectionInfo().getMacAddress();
        if (macAddress == null)
            macAddress = "02:00:00:00:00:00";
        return macAddress;
    }

    public static String loadFileFromAssets(Context context, String path) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(path);
            // The whole file is read with one read call into a buffer sized by available(); any
            // IOException leaves the result as "".
            int size = is.available();
            byte[] buffer = new byte[size];
            int length = is.read(buffer);
            is.close();
            json = new String(buffer, 0, length);
        } catch (IOException ignored) {
        }
        return json;
    }
}
