package com.velsalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.velsalor.stubs.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/**
 * The device's part in tests and the start: the stand-in servers, the network, the native
 * library folder, Retrofit on the main thread as on a phone, and launching what the app starts.
 */
public class Device {
    private static Activity launched;
    static {
        try {
            StubServers.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prepares a fresh app process as a phone would have it. */
    public static Application boot() {
        // Retrofit hands callbacks to the main thread only when it sees Android's VM.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Device.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("engines.dir");
        wifi();
        // The user has already given the VPN consent.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        return app;
    }

    public static void wifi() {
        network(ConnectivityManager.TYPE_WIFI);
    }

    public static void mobile() {
        network(ConnectivityManager.TYPE_MOBILE);
    }

    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, at most 20 seconds. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 20000);
    }

    public static boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
                // the app's stop interrupts the thread it runs on, the main thread here
            }
        }
        return false;
    }

    /** Opens the app from the launcher and lets it log in; gives the main screen. */
    public static com.velsalor.activities.MainActivity login() {
        Robolectric.buildActivity(com.velsalor.activities.SplashScreen.class).setup();
        if (!await(() -> com.config.helper.ConfigHelper.getCategories().size() > 0)) throw new AssertionError("no login");
        return launchNext(com.velsalor.activities.MainActivity.class);
    }

    /** The next intent for that class that the app or its activity in front started. */
    private static Intent next(Class<?> type, boolean activity) {
        for (android.content.ContextWrapper from : new android.content.ContextWrapper[]{launched, AppGLTunnel.getActivity(), RuntimeEnvironment.getApplication()}) {
            if (from == null) continue;
            Intent intent;
            while ((intent = activity ? shadowOf(from).getNextStartedActivity() : shadowOf(from).getNextStartedService()) != null)
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** Starts the service the app asked for last, as the system would. */
    public static <T extends android.app.Service> T startNextService(Class<T> type) {
        Intent intent = next(type, false);
        if (intent == null) return null;
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** Launches the activity the app asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launchNext(Class<T> type) {
        Intent intent = next(type, true);
        if (intent == null) return null;
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        T activity = controller.setup().get();
        launched = activity;
        return activity;
    }
}
