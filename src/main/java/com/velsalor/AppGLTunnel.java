/*
 * An Application class that initialises MMKV, tracks the foreground activity through lifecycle
 * callbacks, and registers a Glide loader that turns relative image names into URLs on the panel
 * address. It also offers a static helper that posts notifications which open the splash screen.
 * The static instance and activity fields are set in these callbacks and read through the static
 * getters.
 */
package com.velsalor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.tencent.mmkv.MMKV;
import com.velsalor.activities.SplashScreen;

import java.io.InputStream;

public class AppGLTunnel extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String PANEL_URL = "https://api.tunnel.example/";
    private static final String CHANNEL_ID = "app_messages";
    /**
     * Set in onCreate, and null until the application has been created.
     */
    private static AppGLTunnel appInstance;
    /**
     * Holds the last resumed activity until it pauses.
     */
    private static Activity activity;

    public static AppGLTunnel getAppInstance() {
        return appInstance;
    }

    /**
     * The activity in front, or null.
     */
    public static Activity getActivity() {
        return activity;
    }

    public static boolean isAppInBackground() {
        // Also true in the gap between one activity pausing and the next resuming, since the field
        // is null then.
        return activity == null;
    }

    /**
     * Posts a notification that opens the app.
     */
    public static void notify(Context context, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O onward. Creating the channel again with the same id
        // is allowed, and only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.message), NotificationManager.IMPORTANCE_HIGH));
        Intent intent = new Intent(context, SplashScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id doubles as the request code, so notifications with different ids keep separate
        // PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
        // Posting with an id that is already shown replaces that notification, and auto-cancel
        // removes it when tapped.
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        // MMKV has to be initialised before any instance is opened, so this runs early.
        MMKV.initialize(this);
        // Registering here covers every activity in the process, so getActivity can track all of
        // them.
        registerActivityLifecycleCallbacks(this);
        // The panel's image names ("folder/name") are loaded from the panel's address.
        Glide.get(this).getRegistry().prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                // Hands off to Glide's own URL loader once the string has been turned into a full
                // URL.
                ModelLoader<GlideUrl, InputStream> urlLoader = factory.build(GlideUrl.class, InputStream.class);
                return new ModelLoader<String, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull String model, int width, int height, @NonNull Options options) {
                        // Example: the model "icons/flag.png" loads PANEL_URL followed by
                        // icons/flag.png.
                        return urlLoader.buildLoadData(new GlideUrl(PANEL_URL + model), width, height, options);
                    }

                    @Override
                    public boolean handles(@NonNull String model) {
                        // Strings containing a colon, such as http URLs or content URIs, and
                        // absolute paths starting with / are left to Glide's other loaders.
                        return !model.contains(":") && !model.startsWith("/");
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    @Override
    public void onActivityResumed(@NonNull Activity resumed) {
        // Resume comes after the previous activity's pause, so the new activity stays recorded.
        activity = resumed;
    }

    @Override
    public void onActivityPaused(@NonNull Activity paused) {
        // Only the recorded activity can clear the field, so a late pause from an older activity
        // never erases a newer one.
        if (activity == paused) activity = null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity created, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity started) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity saved, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity destroyed) {
    }
}
