/*
 * Turns the stored config and category JSON arrays into in-memory lookup tables and manages the
 * saved default config. initialize must run first. It clears the three static maps and keeps only
 * ACTIVE configs. It then keeps only ACTIVE categories that own at least one of those configs, and
 * attaches to each its configs sorted by sort_order. The getters read these maps directly and
 * return empty results or null until initialize has filled them.
 */
package com.config.helper;

import android.content.Context;
import android.os.Build;

import com.config.ConfigNetwork;
import com.config.models.Category;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {
    /**
     * Keyed by config id; a later array entry with the same id replaces an earlier one.
     */
    private static final HashMap<Integer, Config> configHashMap = new HashMap<>();
    private static final HashMap<Integer, Category> categoryHashMap = new HashMap<>();
    /**
     * Holds the same list instance that is set on the Category, so changing a list returned by
     * getConfigsByCategoryId also changes that category's configs.
     */
    private static final HashMap<Integer, ArrayList<Config>> categoryArrayListHashMap = new HashMap<>();

    /**
     * Exceptions from removal are swallowed, and the in-memory maps stay as they are until
     * initialize runs again.
     */
    public static void clean(Context context) {
        try {
            AndroidHelper.removeValue("CATEGORY_KEY");
            AndroidHelper.removeValue("CONFIG_KEY");
            AndroidHelper.removeValue("CONFIG_DEFAULT_KEY");
            AndroidHelper.removeValue("CUSTOMER_KEY");
        } catch (Exception ignored) {
        }
    }

    public static void cleanDefaultConfig() {
        AndroidHelper.removeValue("CONFIG_DEFAULT_KEY");
    }

    /**
     * Copies the map values into a new list and sorts it by sort_order, because HashMap iteration
     * order is unspecified.
     */
    public static ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>(categoryHashMap.values());
        sortCategory(categories);
        return categories;
    }

    public static Category getCategoryById(int id) {
        return categoryHashMap.get(id);
    }

    public static Config getConfigById(int id) {
        return configHashMap.get(id);
    }

    /**
     * Gson returns null for the empty string that retrieveValue gives when nothing is stored, so a
     * missing default yields a blank Config rather than null.
     */
    public static Config getConfigDefault() {
        String json = AndroidHelper.retrieveValue("CONFIG_DEFAULT_KEY");

        Gson gson = new Gson();
        Config connection = gson.fromJson(json, Config.class);

        if (connection == null) {
            return new Config();
        }

        return connection;
    }

    public static ConfigNetwork getConfigNetwork() {
        return new ConfigNetwork();
    }

    /**
     * The order follows the HashMap, not sort_order.
     */
    public static ArrayList<Config> getConfigs() {
        return new ArrayList<>(configHashMap.values());
    }

    /**
     * Returns null for an unknown id and for categories dropped during initialize.
     */
    public static ArrayList<Config> getConfigsByCategoryId(int category_id) {
        return categoryArrayListHashMap.get(category_id);
    }

    public static void initialize() {
        configHashMap.clear();
        categoryHashMap.clear();
        categoryArrayListHashMap.clear();

        String config_data = AndroidHelper.retrieveValue("CONFIG_KEY");
        String category_data = AndroidHelper.retrieveValue("CATEGORY_KEY");

        if (!config_data.isEmpty()) {
            JsonArray config_array = JsonParser.jsonArray(config_data);
            if (config_array != null) {
                for (JsonElement elements : config_array) {
                    JsonObject item = elements.getAsJsonObject();
                    int config_id = item.get("id").getAsInt();
                    Config config = new Gson().fromJson(JsonParser.toJson(item), Config.class);
                    if (config.getStatus().equalsIgnoreCase("ACTIVE"))
                        configHashMap.put(config_id, config);
                }
            }
        }

        if (!category_data.isEmpty()) {
            JsonArray category_array = JsonParser.jsonArray(category_data);
            if (category_array != null) {
                for (JsonElement elements : category_array) {
                    JsonObject item = elements.getAsJsonObject();
                    int category_id = item.get("id").getAsInt();
                    Category category = new Gson().fromJson(JsonParser.toJson(item), Category.class);

                    // Worked case: configs 1 (category 5, ACTIVE), 2 (category 5, INACTIVE) and 3
                    // (category 7, ACTIVE), with categories 5 and 9 ACTIVE and 7 INACTIVE. The
                    // config map ends as {1, 3} and only category 5 is kept, holding [1]; category
                    // 9 has no configs and category 7 is inactive. Configs whose category is
                    // dropped stay reachable through getConfigById.
                    if (category.getStatus().equalsIgnoreCase("ACTIVE")) {
                        ArrayList<Config> configsCategory = new ArrayList<>();
                        for (Map.Entry<Integer, Config> elements_config : configHashMap.entrySet()) {
                            Config item_config = elements_config.getValue();
                            if (item_config.getCategory_id() == category.getId())
                                configsCategory.add(item_config);
                        }
                        if (configsCategory.size() > 0) {
                            categoryHashMap.put(category_id, category);
                            sortConfig(configsCategory);
                            category.setConfigs(configsCategory);
                            categoryArrayListHashMap.put(category.getId(), configsCategory);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passing null deletes the saved default, after which getConfigDefault returns a blank Config.
     */
    public static void setConfigDefault(Config config) {
        if (config == null) {
            AndroidHelper.removeValue("CONFIG_DEFAULT_KEY");
            return;
        }
        AndroidHelper.storeData("CONFIG_DEFAULT_KEY", new Gson().toJson(config));
    }

    /**
     * Both branches order by ascending sort_order, so 3, 1, 2 becomes 1, 2, 3. Collections.sort is
     * stable, so equal values keep their incoming order.
     */
    public static void sortCategory(ArrayList<Category> categories) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(categories, Comparator.comparingInt(Category::getSort_order));
        } else {
            Collections.sort(categories, (o1, o2) -> Integer.compare(o1.getSort_order(), o2.getSort_order()));
        }
    }

    public static void sortConfig(ArrayList<Config> configs) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Collections.sort(configs, Comparator.comparingInt(Config::getSort_order));
        } else {
            Collections.sort(configs, (o1, o2) -> Integer.compare(o1.getSort_order(), o2.getSort_order()));
        }
    }
}
