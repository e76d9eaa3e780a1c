package com.velsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.velsalor.activities.MainActivity;
import com.velsalor.activities.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void setUp() {
        Device.boot();
    }

    @Test
    public void httpLoginStoresSessionAndOpensMain() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Both the token and the parsed categories arrive through callbacks posted to the main
        // thread, so they appear only while await idles the looper.
        assertTrue(Device.await(() -> !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() > 0));
        assertTrue(AndroidHelper.getUserId() > 0);
        // Premium (sort 1) before Brazil (sort 2); the inactive category is dropped.
        assertEquals("Premium", ConfigHelper.getCategories().get(0).getName());
        assertEquals(2, ConfigHelper.getCategories().size());
        assertNotNull(Device.launchNext(MainActivity.class));
    }

    @Test
    public void storedSessionOfSameVersionSkipsLogin() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(Device.await(() -> ConfigHelper.getCategories().size() > 0));
        String token = AndroidHelper.getToken();
        Device.launchNext(MainActivity.class);

        // A second launch with the same stored version goes straight to MainActivity, so the token
        // must stay the same.
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertNotNull(Device.launchNext(MainActivity.class));
        assertEquals(token, AndroidHelper.getToken());

        // An older stored version makes the next launch write the current one and log in again,
        // which gives a new token.
        AndroidHelper.storeData("APP_VERSION_NAME", "3.3.2");
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertEquals("3.3.3", AndroidHelper.retrieveValue("APP_VERSION_NAME"));
        assertTrue(Device.await(() -> !token.equals(AndroidHelper.getToken())));
    }

    @Test
    public void refusedTokenShowsPanelError() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("update", "not-a-token");
        com.config.APIService service = new com.config.APIService(app, params);
        String[] response = new String[1];
        service.setOnResponseDataListener(data -> response[0] = data);
        // The raw auth request is sent with a token the server refuses, and its body is then
        // passed to validateLogin by hand.
        service.execute("raw/auth.php");
        assertTrue(Device.await(() -> response[0] != null));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.validateLogin(response[0]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unknown app token", ((TextView) dialog.findViewById(R.id.messageError)).getText().toString());
    }
}
