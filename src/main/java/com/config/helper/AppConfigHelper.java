/*
 * Keeps one process-wide AppConfig, parsed lazily from the stored APP_CONFIG JSON on first access.
 */
package com.config.helper;

import com.config.models.AppConfig;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class AppConfigHelper {
    private static AppConfig appConfig;

    public static AppConfig getAppConfig() {
        if (appConfig == null) {
            init();
        }
        return appConfig;
    }

    public static void init() {
        JsonObject jsonObject = JsonParser.jsonObject(AndroidHelper.retrieveValue("APP_CONFIG"));
        Gson gson = new Gson();
        AppConfig mAppConfig = gson.fromJson(jsonObject, AppConfig.class);
        setAppConfig(mAppConfig);
    }

    /**
     * The null check replaces the parameter, not the field, with an empty AppConfig, so the cached
     * value is never null after this runs.
     */
    public static void setAppConfig(AppConfig appConfig) {
        if (appConfig == null) {
            appConfig = new AppConfig();
        }
        AppConfigHelper.appConfig = appConfig;
    }
}
