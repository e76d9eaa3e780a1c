/*
 * Wraps one multi-process MMKV store, opened by ID on every access, as the app's key-value storage
 * for the API token, the user id and the JSON strings saved by the config helpers. String reads
 * turn a missing key into an empty string, so callers can test isEmpty instead of null.
 */
package com.config.helper;

import com.config.utilities.JsonParser;
import com.google.gson.JsonArray;
import com.tencent.mmkv.MMKV;

public class AndroidHelper {

    /**
     * Clears login and config entries; CATEGORY_KEY and CUSTOMER_KEY stay, and ConfigHelper.clean
     * removes them.
     */
    public static void cleanApp() {
        getMmkv().remove("API_ACCESS_TOKEN");
        getMmkv().remove("API_USER_ID");
        getMmkv().remove("APP_CONFIG");
        getMmkv().remove("CONFIG_KEY");
        getMmkv().remove("CONFIG_DEFAULT_KEY");
    }

    private static MMKV getMmkv() {
        return MMKV.mmkvWithID("DEVICE_ID", MMKV.MULTI_PROCESS_MODE);
    }

    public static String getToken() {
        String token = getMmkv().decodeString("API_ACCESS_TOKEN");
        if (token == null) return "";
        return token;
    }

    public static int getUserId() {
        return getMmkv().decodeInt("API_USER_ID");
    }

    public static void removeValue(String key) {
        getMmkv().remove(key);
    }

    public static String retrieveValue(String key) {
        String value = getMmkv().decodeString(key);
        if (value == null) return "";
        return value;
    }

    public static void setToken(String api_access_token) {
        getMmkv().encode("API_ACCESS_TOKEN", api_access_token);
    }

    public static void setUserId(int user_id) {
        getMmkv().encode("API_USER_ID", user_id);
    }


    /**
     * Stores the array as its JSON text so that retrieveValue can read it back as a string.
     */
    public static void storeData(String key, JsonArray data) {
        getMmkv().encode(key, JsonParser.toJson(data));
    }

    public static void storeData(String key, String value) {
        getMmkv().encode(key, value);
    }
}
