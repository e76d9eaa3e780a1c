/*
 * Runs the app start once and saves pictures of its screens: it boots the device, opens
 * SplashScreen and draws it, lets Device.login reach MainActivity, then draws that as well. Each
 * picture is a 1080 by 1920 PNG under target/screens named after the activity's simple class name,
 * and its path is printed.
 */
package com.velsalor.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.velsalor.Device;
import com.velsalor.activities.MainActivity;
import com.velsalor.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the device's part only. Starts the stand-in servers, opens the launcher
 * activity as a user opens the app, lets it log in, and prints and draws each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Device.boot();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        show(splash);
        MainActivity main = Device.login();
        if (main == null) throw new AssertionError("the app did not reach MainActivity");
        // The condition never holds, so the main looper runs for the full 20 seconds and the main
        // screen can finish loading before it is drawn.
        Device.await(() -> false);
        show(main);
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measure and layout must come before draw, or the views keep zero size and the bitmap
        // stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/screens", activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("SCREEN " + activity.getClass().getSimpleName() + " -> " + out.getAbsolutePath());
    }
}
