/*
 * Checks whether this device is allowed by sending a GET through APIService on the main looper
 * after a 500 ms delay, and reports a boolean to the listener. Empty replies are retried, and a
 * parsed reply decides validity through the status fields. No result is reported if every retry
 * comes back empty.
 */
package com.velsalor.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.APIService;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomerValidate {
    private final Context context;
    private final Handler handler;

    public CustomerValidate(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void start(OnValidateListener listener) {
        Objects.requireNonNull(listener, "OnValidateListener is null");

        AtomicInteger attempts = new AtomicInteger(0);
        APIService apiService = new APIService(context);
        apiService.setOnResponseDataListener(data -> {
            if (data == null || data.isEmpty()) {
                // Counting works like this: the first empty reply gives 1 and retries, and the
                // tenth gives 10 and still retries. The eleventh gives 11, so the loop stops after
                // eleven requests without calling the listener.
                int count = attempts.addAndGet(1);
                if (count <= 10)
                    apiService.executeGet("raw");

                return;
            }

            JsonObject mainObject = JsonParser.jsonObject(data);
            // If the reply cannot be parsed, mainObject is null and the device is treated as
            // valid.
            JsonObject dataObject = mainObject != null ? mainObject.get("data").getAsJsonObject() : null;
            // Invalid only when the server answered 200 and the device status is not ACTIVE
            boolean isValid = !(mainObject != null && dataObject != null && mainObject.get("status") != null
                    && mainObject.get("status").getAsInt() == 200
                    && (dataObject.get("status") == null || !dataObject.get("status").getAsString().equals("ACTIVE")));

            listener.onValidate(isValid);
        });

        handler.postDelayed(() -> apiService.executeGet("raw"), 500);
    }

    public interface OnValidateListener {
        void onValidate(boolean valid);
    }
}
