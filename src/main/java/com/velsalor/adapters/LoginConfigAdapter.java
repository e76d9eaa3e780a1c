/*
 * Backs the socket-login list with the JSON objects of the bundled config.json array, showing each
 * entry's name. SplashScreen uses it both as a list adapter and for carrier lookups by name.
 */
package com.velsalor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsalor.R;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;

public class LoginConfigAdapter extends BaseAdapter {

    private final ArrayList<JsonObject> items = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;

    public LoginConfigAdapter(Context ctx) {
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        loadItems();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the first entry whose name contains the given text, ignoring case with the root
     * locale: "Main Net 4G" matches "net". A null name or no match gives null, and entries without
     * a name are skipped.
     */
    public JsonObject getItem(String name) {
        for (JsonObject item : items) {
            if (name != null && item.get("name") != null && item.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))
                return item;
        }
        return null;
    }

    @Override
    public JsonObject getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call; the recycled view passed in is not reused.
        view = inflater.inflate(R.layout.item_config_login, null);
        TextView textView = view.findViewById(R.id.configLoginName);
        JsonObject item = items.get(i);
        textView.setText(item.get("name") != null ? item.get("name").getAsString() : null);
        return view;
    }

    public void loadItems() {
        // If the asset does not parse as an array, the current items are kept; each element must
        // be a JSON object, or getAsJsonObject throws IllegalStateException.
        JsonArray array = JsonParser.jsonArray(Utils.loadFileFromAssets(context, "config.json"));
        if (array != null) {
            items.clear();
            for (JsonElement i : array) {
                items.add(i.getAsJsonObject());
            }
        }
    }
}
