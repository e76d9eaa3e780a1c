/*
 * Checks one user against a remote address and reports the answer on the main thread. start sends
 * a GET through OkHttp with the name as the user query parameter. The body it gets back, or null
 * on a bad address, an empty name, a network failure or a non-success status, goes to onAnswer
 * through the main-looper handler. onAnswer reads the expiry days, connection count and limit. For
 * an expired user, or one over the limit while the limiter is on, it calls the optional stop
 * callback. It then shows a dialog, or a notification when the app is in the background or no
 * context was given.
 */
package com.velsalor.utilities.checker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.utilities.JsonParser;
import com.google.gson.JsonObject;
import com.velsalor.AppGLTunnel;
import com.velsalor.R;
import com.velsalor.dialogs.DialogError;
import com.velsalor.dialogs.DialogSuccess;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the config's check-user address about a user and shows the answer: the user's details, or
 * an error that stops the VPN for an expired user or one over the connection limit.
 */
public class ManagerCheckUser {
    private final Context context;
    private final String url;
    private final String username;
    /**
     * Bound to the main looper, so onAnswer, which builds dialogs, runs on the UI thread even
     * though OkHttp calls back on its own threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May stay null; onAnswer then shows the error without stopping anything.
     */
    private OnStopVpn stopVpn;

    public interface OnStopVpn {
        void onStop();
    }

    public ManagerCheckUser(Context context, String url, String username) {
        this.context = context;
        this.url = url;
        this.username = username;
    }

    public static void start(Context context, String url, String username, OnStopVpn stopVpn) {
        ManagerCheckUser managerCheckUser = new ManagerCheckUser(context, url, username);
        managerCheckUser.setStopVpn(stopVpn);
        managerCheckUser.start();
    }

    public void setStopVpn(OnStopVpn stopVpn) {
        this.stopVpn = stopVpn;
    }

    public void start() {
        // HttpUrl.parse returns null for text that is not an http or https address, so a malformed
        // address ends in the check-failed message instead of an exception.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null || username == null || username.isEmpty()) {
            handler.post(() -> onAnswer(null));
            return;
        }
        // addQueryParameter encodes the name, so "al ice" is sent as user=al%20ice.
        Request request = new Request.Builder().url(httpUrl.newBuilder().addQueryParameter("user", username).build()).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(() -> onAnswer(null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, before posting, and the response is
                // closed to release its connection. A non-2xx status gives null, which leads to
                // the failure message.
                String body = response.isSuccessful() && response.body() != null ? response.body().string() : null;
                response.close();
                handler.post(() -> onAnswer(JsonParser.jsonObject(body)));
            }
        });
    }

    private void onAnswer(JsonObject answer) {
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        Context appContext = AppGLTunnel.getAppInstance();
        // A days value of -1 is treated below as no answer.
        int days = JsonParser.getInteger("expiration_days", answer);
        int connections = JsonParser.getInteger("count_connections", answer);
        int limit = JsonParser.getInteger("limit_connections", answer);
        String validate = JsonParser.getString("expiration_date", answer);
        // No JSON, no expiration_date, or days of -1 all mean the check failed, and the VPN is
        // left running in that case.
        if (answer == null || validate == null || days == -1) {
            showError(appContext.getString(R.string.check_user_failed), username, appConfig.getApp_dialog_image_fail());
            return;
        }
        // Expiry wins over the limit. With 0 days and 3 of 2 connections, the user_expired title
        // and fail image are shown. The limit counts only with the limiter flag on, and equal
        // counts pass: 2 of 2 is fine, 3 of 2 stops.
        if (days <= 0 || (appConfig.getApp_limiter_is_active() && connections > limit)) {
            // The tunnel is stopped before the error is shown.
            if (stopVpn != null) stopVpn.onStop();
            boolean expired = days <= 0;
            showError(appContext.getString(expired ? R.string.user_expired : R.string.user_limit_exceeded), username,
                    expired ? appConfig.getApp_dialog_image_fail() : appConfig.getApp_dialog_image_limit_exceeded());
            return;
        }
        // String.replace swaps every occurrence of each placeholder literally; for example, {days}
        // becomes 380 and {connections} becomes 1.
        String text = appConfig.getApp_text_check_user()
                .replace("{username}", username)
                .replace("{validate}", validate)
                .replace("{days}", String.valueOf(days))
                .replace("{connections}", String.valueOf(connections))
                .replace("{limit_connections}", String.valueOf(limit));
        // A dialog needs a live screen, so with no context or with the app in the background, the
        // text is posted through AppGLTunnel.notify using the application instance.
        if (AppGLTunnel.isAppInBackground() || context == null) {
            AppGLTunnel.notify(appContext, appContext.getString(R.string.validate), text, 16);
        } else {
            new DialogSuccess(context, appConfig.getApp_dialog_image_validate()).create(appContext.getString(R.string.validate), text);
        }
    }

    /**
     * Follows the same background-or-no-context rule as the success path, for both the failure and
     * the stop cases.
     */
    private void showError(String title, String message, String image) {
        if (AppGLTunnel.isAppInBackground() || context == null) {
            AppGLTunnel.notify(AppGLTunnel.getAppInstance(), title, message, 16);
        } else {
            new DialogError(context, image).create(title, message);
        }
    }
}
