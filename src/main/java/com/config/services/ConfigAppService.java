/*
 * Fetches a remote list of name/value settings, flattens it into one JSON object stored under
 * APP_CONFIG, and tells registered listeners whether it changed. start sends a GET through
 * APIService to the layout URL and routes the response body to onResult. onResult stores the
 * result, reloads AppConfigHelper and then notifies the listeners held in a static list shared by
 * every instance.
 */
package com.config.services;

import android.content.Context;

import com.velsalor.internal.LayoutUrls;
import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Vector;

public class ConfigAppService {

    /**
     * Static and shared across instances; duplicates are not filtered, so a listener added twice
     * is called twice.
     */
    private static final Vector<OnResponseListener> onResponseListeners = new Vector<>();
    private final Context context;

    public ConfigAppService(Context context) {
        this.context = context;
    }

    public static void addOnResponseListener(OnResponseListener onResponseListener) {
        if (null != onResponseListener) onResponseListeners.add(onResponseListener);
    }

    public static void removeOnResponseListener(OnResponseListener onResponseListener) {
        if (null != onResponseListener) onResponseListeners.remove(onResponseListener);
    }

    public static void start(Context context) {
        new ConfigAppService(context).start();
    }

    private void notifyObservers(boolean hasUpdate) {
        for (OnResponseListener onResponseListener : onResponseListeners)
            onResponseListener.onResponse(hasUpdate);
    }

    private void onResult(String data) {
        // An empty body ends here without notifying anyone, as does a body that does not parse or
        // whose status is not 200.
        if (data.isEmpty()) return;
        JsonObject jsonObject = JsonParser.jsonObject(data);
        JsonObject newConfig = new JsonObject();
        if (jsonObject != null && jsonObject.get("status") != null && jsonObject.get("status").getAsInt() == 200) {
            JsonArray jsonArray = jsonObject.get("data").getAsJsonArray();
            // Each element must carry name and value; for a repeated name the later value replaces
            // the earlier, so [{name:a,value:1},{name:a,value:2}] gives {"a":"2"}.
            for (JsonElement jsonElement : jsonArray) {
                JsonObject elementAsJsonObject = jsonElement.getAsJsonObject();
                String key = elementAsJsonObject.get("name").getAsString();
                String value = elementAsJsonObject.get("value").getAsString();
                newConfig.addProperty(key, value);
            }
            String newConfigJson = new Gson().toJson(newConfig);
            // The previous JSON is read before it is overwritten, so the two strings can be
            // compared.
            String oldConfigJson = AndroidHelper.retrieveValue("APP_CONFIG");
            AndroidHelper.storeData("APP_CONFIG", newConfigJson);
            // Reloads the helper after storing, so listeners run against the new values.
            AppConfigHelper.init();
            // Change means the serialized strings differ; identical content serialized the same
            // way counts as no update.
            notifyObservers(!newConfigJson.equals(oldConfigJson));
        }
    }

    public void start() {
        APIService apiService = new APIService(context);
        apiService.setOnResponseDataListener(this::onResult);
        apiService.executeGet(LayoutUrls.layout());
    }

    public interface OnResponseListener {
        void onResponse(boolean hasUpdate);
    }

}
