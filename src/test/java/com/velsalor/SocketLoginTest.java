/*
 * Covers logins through carrier sockets on mobile data: setUp boots the device, switches it to a
 * connected mobile network, grants phone-state permission and reports one active subscription
 * named Carrier Two while the operator name reads Unknown. The tests check that a carrier entry
 * logs in and loads two categories, that carriers whose TLS cannot connect fall back to the HTTP
 * login, and that a failed login without phone-state permission offers a mode chooser whose socket
 * list logs in from its first entry.
 */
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

import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
        // launchNext is polled inside await because the MainActivity intent may start only after
        // the configs load; each poll takes the started intents it inspects off the queue.
        assertTrue(Device.await(() -> Device.launchNext(MainActivity.class) != null));
    }

    @Test
    public void failedCarrierLoginsFallBackToHttpLogin() throws Exception {
        SubscriptionManager subscriptions = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(subscriptions).setActiveSubscriptionInfoList(java.util.Arrays.asList(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Carrier One").buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Carrier Two").buildSubscriptionInfo()));
        // the carriers' sockets cannot reach the panel: their TLS trusts no certificate
        SSLContext previous = SSLContext.getDefault();
        KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
        empty.load(null, null);
        TrustManagerFactory trustNone = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustNone.init(empty);
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, trustNone.getTrustManagers(), null);
        SSLContext.setDefault(refusing);
        try {
            Robolectric.buildActivity(SplashScreen.class).setup();
            // Two categories still arriving shows that the HTTP login took over once both carriers
            // failed.
            assertTrue(Device.await(() -> !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() == 2));
        } finally {
            SSLContext.setDefault(previous);
        }
        assertTrue(Device.await(() -> Device.launchNext(MainActivity.class) != null));
    }

    @Test
    public void failedLoginOffersModeChooserWithEntries() {
        // Without phone-state permission no carrier is read, and the empty string given to
        // validateLogin counts as a failed login that opens an error dialog, dismissed before the
        // chooser is checked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        splash.validateLogin("");
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Device.await(() -> splash.findViewById(R.id.modeLogin).getVisibility() == View.VISIBLE));
        splash.findViewById(R.id.modeSocket).performClick();
        ListView list = splash.findViewById(R.id.listConfigLogin);
        // The socket list must hold two entries; clicking the first logs in and stores a
        // CONFIG_KEY value.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(Device.await(() -> !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() == 2));
        assertNotNull(AndroidHelper.retrieveValue("CONFIG_KEY"));
    }
}
