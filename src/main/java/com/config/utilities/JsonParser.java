/*
 * Static Gson helpers that swallow every exception and return a fallback instead: -1 for integers,
 * null for strings and parsed trees, "" for serialization, and an empty or partly filled map for
 * conversions. Callers such as the services check for these fallbacks rather than catching errors.
 */
package com.config.utilities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class JsonParser {

    /**
     * A missing key makes get return null and the call fail, so -1 is returned; a stored -1 looks
     * the same.
     */
    public static int getInteger(String key, JsonObject jsonObject) {
        try {
            return jsonObject.get(key).getAsInt();
        } catch (Exception ignored) {
        }
        return -1;
    }

    public static String getString(String key, JsonObject jsonObject) {
        try {
            return jsonObject.get(key).getAsString();
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Malformed text or JSON of another shape gives null.
     */
    public static JsonArray jsonArray(String data) {
        try {
            return new Gson().fromJson(data, JsonArray.class);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static JsonObject jsonObject(String data) {
        try {
            return new Gson().fromJson(data, JsonObject.class);
        } catch (Exception ignored) {
        }
        return null;
    }

    public static HashMap<String, String> jsonToHashMap(String data) {
        return jsonToHashMap(jsonObject(data));
    }

    /**
     * Nested objects and arrays are kept as JSON strings and other values as text, e.g.
     * {"a":1,"b":{"c":2}} gives a="1" and b="{\"c\":2}"; a null object or a value that cannot be
     * read as a string stops the loop, keeping the entries added so far.
     */
    public static HashMap<String, String> jsonToHashMap(JsonObject jsonObject) {
        HashMap<String, String> data = new HashMap<>();
        try {
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                if (entry.getValue().isJsonObject())
                    data.put(entry.getKey(), toJson(entry.getValue().getAsJsonObject()));
                else if (entry.getValue().isJsonArray())
                    data.put(entry.getKey(), toJson(entry.getValue().getAsJsonArray()));
                else data.put(entry.getKey(), entry.getValue().getAsString());
            }
            return data;
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Gson serializes nulls and most objects itself; "" is returned only if it throws.
     */
    public static String toJson(Object data) {
        try {
            return new Gson().toJson(data);
        } catch (Exception ignored) {
        }
        return "";
    }

}
