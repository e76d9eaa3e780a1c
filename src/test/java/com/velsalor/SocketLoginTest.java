package com.velsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SocketLoginTest {
    private Application app;

    @Before
    public void setUp() {
        app = Device.boot();
        Device.mobile();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(subscriptions).setActiveSubscriptionInfoList(Collections.singletonList(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Carrier Two").buildSubscriptionInfo()));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Unknown");
    }

    @Test
    public void carrierEntryLogsInAndLoadsConfigsThroughItsSocket() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        assertTrue(Device.await(() -> !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() == 2));
        assertTrue(Device.await(() -> Device.launchNext(MainActivity.class) != null));
    }

    @Test
    public void failedLoginOffersModeChooserWithEntries() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.validateLogin("");
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Device.await(() -> splash.findViewById(R.id.modeLogin).getVisibility() == View.VISIBLE));
        splash.findViewById(R.id.modeSocket).performClick();
        ListView list = splash.findViewById(R.id.listConfigLogin);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(Device.await(() -> !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() == 2));
        assertNotNull(AndroidHelper.retrieveValue("CONFIG_KEY"));
    }
}
