/*
 * Downloads the server list of configs, stores them together with the distinct categories they
 * reference, and keeps the user's default config in step with the new data. update throttles
 * requests and calls getConfigsFromApi, whose response reaches onResult. onResult runs
 * parseConfigs, then updateDefaultConfig, then notifies success listeners. Every path through
 * onResult notifies the listeners, with false on failure; the separate error listener is only told
 * the status of a parsed response that is not 200. The listener list, error listener, hasUpdate
 * flag and lastUpdate time are static and shared by every instance.
 */
package com.config.services;

import android.content.Context;

import com.velsalor.internal.ConfigUrls;
import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Vector;

public class ConfigService {

    private static final Vector<OnUpdateSuccessListener> onResponseListeners = new Vector<>();
    /**
     * Only one error listener is held; each call to setOnUpdateErrorListener replaces it.
     */
    public static OnUpdateErrorListener errorListener;
    /**
     * Also set by parseConfigs whenever it stores a non-empty list, so it reflects the most recent
     * change check.
     */
    public static boolean hasUpdate = false;
    /**
     * Starts at class-load time, so the 30-second throttle in update also applies right after the
     * class is first used.
     */
    private static long lastUpdate = System.currentTimeMillis();
    private final Context context;

    public ConfigService(Context context) {
        this.context = context;
    }

    public static void addOnResponseListener(OnUpdateSuccessListener onUpdateSuccessListener) {
        // A listener already in the list is not added again, so each one is notified once per
        // result.
        if (null != onUpdateSuccessListener && !onResponseListeners.contains(onUpdateSuccessListener))
            onResponseListeners.add(onUpdateSuccessListener);
    }

    public static void removeOnResponseListener(OnUpdateSuccessListener onUpdateSuccessListener) {
        if (null != onUpdateSuccessListener) onResponseListeners.remove(onUpdateSuccessListener);
    }

    public static void setOnUpdateErrorListener(OnUpdateErrorListener errorListener) {
        ConfigService.errorListener = errorListener;
    }

    public static void start(Context context) {
        // Forced, so it always requests regardless of the throttle.
        new ConfigService(context).update(true);
    }


    public static long getLastUpdate() {
        return lastUpdate;
    }

    public static void setLastUpdate(long lastUpdate) {
        ConfigService.lastUpdate = lastUpdate;
    }

    private void getConfigsFromApi(int page, int limit) {
        // Paging values are sent as string parameters, e.g. page "1" and limit "512" from update.
        APIService apiService = new APIService(context, new HashMap<String, String>() {{
            put("page", page + "");
            put("limit", limit + "");
        }});
        apiService.setOnResponseDataListener(this::onResult);
        apiService.executeGet(ConfigUrls.config());
    }

    private void notifyObservers(boolean hasUpdate) {
        for (OnUpdateSuccessListener onResponseListener : onResponseListeners)
            onResponseListener.onUpdateSuccess(hasUpdate);
    }

    public void onResult(String data) {
        if (!data.isEmpty()) {
            JsonObject jsonObject = JsonParser.jsonObject(data);
            if (jsonObject != null && jsonObject.get("status") != null && jsonObject.get("status").getAsInt() == 200) {
                // data.results must be an array; the default config is refreshed only after the
                // new lists are stored, because it is looked up in them.
                boolean hasUpdate = parseConfigs(jsonObject.getAsJsonObject("data").getAsJsonArray("results"));
                updateDefaultConfig();
                notifyObservers(hasUpdate);
                return;
            } else if (jsonObject != null && errorListener != null) {
                // A missing status is reported as -1.
                int status = jsonObject.get("status") != null ? jsonObject.get("status").getAsInt() : -1;
                errorListener.onError(status);
            }
        }
        // Reached for an empty body, an unparsable body or a non-200 status.
        notifyObservers(false);
    }

    /**
     * A null or empty array stores nothing, leaves the static hasUpdate untouched and returns
     * false.
     */
    public boolean parseConfigs(JsonArray configs) {
        if (configs != null && configs.size() > 0) {
            JsonArray jsonArray = new JsonArray();
            for (JsonElement jsonElement : configs) {
                JsonObject jsonElementAsJsonObject = jsonElement.getAsJsonObject();
                // JsonArray.contains compares by JSON equality, so a category embedded in many
                // configs is kept once; configs without a category add nothing.
                if (jsonElementAsJsonObject.get("category") != null && !jsonArray.contains(jsonElementAsJsonObject.get("category").getAsJsonObject())) {
                    jsonArray.add(jsonElementAsJsonObject.get("category").getAsJsonObject());
                }
            }
            String oldCategories = AndroidHelper.retrieveValue("CATEGORY_KEY");
            String oldConfigs = AndroidHelper.retrieveValue("CONFIG_KEY");
            AndroidHelper.storeData("CONFIG_KEY", configs);
            AndroidHelper.storeData("CATEGORY_KEY", jsonArray);
            // The stored values are read back, so old and new are compared in the same serialized
            // form.
            String newCategories = AndroidHelper.retrieveValue("CATEGORY_KEY");
            String newConfigs = AndroidHelper.retrieveValue("CONFIG_KEY");
            hasUpdate = !oldCategories.equals(newCategories) || !oldConfigs.equals(newConfigs);
            return hasUpdate;
        }
        return false;
    }

    public void update(boolean force) {
        // A non-forced call is skipped if it is under 30 seconds since the last request and
        // categories already exist; e.g. lastUpdate 1,000,000 ms and now 1,025,000 ms gives 25 s,
        // so it returns. With no categories it always requests.
        if (!force && (System.currentTimeMillis() - getLastUpdate()) / 1000 < 30 && ConfigHelper.getCategories().size() > 0) {
            return;
        }
        // The time is recorded before the request, so calls during a slow response are throttled
        // too.
        setLastUpdate(System.currentTimeMillis());
        getConfigsFromApi(1, 512);
    }

    public void updateDefaultConfig() {
        // Reloads the helper from the lists just stored before looking up the fresh copy of the
        // default.
        ConfigHelper.initialize();
        Config defaultConfig = ConfigHelper.getConfigDefault();
        Config newConfig = ConfigHelper.getConfigById(defaultConfig.getId());
        // The default no longer exists on the server, so it is cleared.
        if (newConfig == null) {
            ConfigHelper.setConfigDefault(null);
            return;
        }
        // Non-empty credentials from the old default are copied onto the fresh copy, so a refresh
        // does not drop values entered for it.
        String username = defaultConfig.getUsername();
        String password = defaultConfig.getPassword();
        String v2ray_uuid = defaultConfig.getV2ray_uuid();
        if (username != null && !username.isEmpty())
            newConfig.setUsername(username);
        if (password != null && !password.isEmpty())
            newConfig.setPassword(password);
        if (v2ray_uuid != null && !v2ray_uuid.isEmpty())
            newConfig.setV2ray_uuid(v2ray_uuid);
        Category newConfigCategory = ConfigHelper.getCategoryById(newConfig.getCategory_id());
        // The default is kept only if its category exists and its status equals ACTIVE in any
        // letter case.
        if (newConfigCategory == null || !newConfigCategory.getStatus().equalsIgnoreCase("ACTIVE")) {
            ConfigHelper.setConfigDefault(null);
        } else {
            ConfigHelper.setConfigDefault(newConfig);
        }
    }

    public interface OnUpdateSuccessListener {
        void onUpdateSuccess(boolean state);
    }

    public interface OnUpdateErrorListener {
        void onError(int status);
    }

}
