/*
 * Exercises the app's screens and jobs under Robolectric on a booted device with a logged-in main
 * screen. It covers the theme, the config picker and its adapter, the credentials form, mode
 * support, user checks, device validation, welcome and alert messages, an unauthorized config
 * refresh, menu actions, the back-button dialog, the quick settings tile and HTML detection.
 * dialogText reads a text view from the latest dialog, and useConfig makes a stored config the
 * default under a given user name. Several tests change shared static state, such as stored data,
 * VpnStatus or the stub servers, and set it back before they end.
 */
package com.velsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.service.quicksettings.Tile;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.services.ConfigService;
import com.config.utilities.HTMLHelper;
import com.pridevik.VpnStatus;
import com.velsalor.activities.MainActivity;
import com.velsalor.activities.SplashScreen;
import com.velsalor.services.QSTileService;
import com.velsalor.stubs.StubServers;
import com.velsalor.utilities.checker.ManagerCheckUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        Device.boot();
        main = Device.login();
    }

    /**
     * Returns null when there is no dialog or it lacks the view, so tests can poll it inside
     * Device.await without their own checks.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Changes the stored config in place and then makes it the default; a null name is stored as
     * null.
     */
    private void useConfig(int id, String username) {
        Config config = ConfigHelper.getConfigById(id);
        config.setUsername(username);
        ConfigHelper.setConfigDefault(config);
    }

    @Test
    public void themeStylesMainScreen() {
        TextView title = main.findViewById(R.id.toolbarTitle);
        assertEquals("Velsalor Panel", title.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.areaContact).getVisibility());
        assertEquals(android.graphics.Color.parseColor("#FFFFFF"), title.getCurrentTextColor());
        // an empty background colour with no image, a card colour with no log-card colour
        com.config.helper.AndroidHelper.storeData("APP_CONFIG", "{\"background_color\":\"\",\"card_color\":\"#37474F\"}");
        com.config.helper.AppConfigHelper.init();
        main.updateLayout();
        // With an empty background colour and no image, the status bar takes the app's primary
        // colour.
        assertEquals(main.getColor(R.color.primary_app_color), main.getWindow().getStatusBarColor());
    }

    @Test
    public void pickerListsActiveCategoriesAndPickingKeepsCredentials() {
        ((EditText) main.findViewById(R.id.configUsername)).setText("al ice");
        assertEquals("alice", ((EditText) main.findViewById(R.id.configUsername)).getText().toString());
        main.findViewById(R.id.configArea).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView categories = picker.findViewById(R.id.recyclerCategory);
        // Robolectric lays nothing out by itself. Measuring and laying out the lists creates their
        // rows, so getChildAt has something to return.
        categories.measure(0, 0);
        categories.layout(0, 0, 1000, 4000);
        assertEquals(2, categories.getAdapter().getItemCount());
        RecyclerView premium = categories.getChildAt(0).findViewById(R.id.configRecycler);
        premium.measure(0, 0);
        premium.layout(0, 0, 1000, 2000);
        assertEquals("Premium SSL Direct", ((TextView) premium.getChildAt(0).findViewById(R.id.configName)).getText().toString());
        premium.getChildAt(0).performClick();
        // Picking the first Premium row makes config 13 the default, keeps the typed user name and
        // closes the picker.
        assertEquals(13, ConfigHelper.getConfigDefault().getId());
        assertEquals("alice", ConfigHelper.getConfigDefault().getUsername());
        assertFalse(picker.isShowing());
        // a row recycled for a config without an icon drops the previous config's icon
        RecyclerView.Adapter adapter = new com.velsalor.adapters.ConfigAdapter(new java.util.ArrayList<>(java.util.Arrays.asList(ConfigHelper.getConfigById(11), ConfigHelper.getConfigById(12))));
        // Creates and binds a row by hand with premium as parent, so one holder is reused for both
        // positions.
        RecyclerView.ViewHolder row = adapter.createViewHolder(premium, 0);
        android.widget.ImageView image = row.itemView.findViewById(R.id.configImage);
        adapter.bindViewHolder(row, 0);
        // Config 11's icon may load later, so the test waits until the image differs from ic_vpn.
        assertTrue(Device.await(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.ic_vpn));
        adapter.bindViewHolder(row, 1);
        assertEquals(R.drawable.ic_vpn, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void credentialsRulesAndPasswordEye() {
        // The first press opens the config picker. The later press, with config 11 and an empty
        // name, sets an error on the user field instead.
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerCategory));
        useConfig(11, null);
        ((EditText) main.findViewById(R.id.configUsername)).setText("");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertNotNull(((EditText) main.findViewById(R.id.configUsername)).getError());
        EditText password = main.findViewById(R.id.configPassword);
        // Each tap swaps between a visible and a masked password input type.
        main.findViewById(R.id.ic_password_toggle).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        main.findViewById(R.id.ic_password_toggle).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }

    @Test
    public void openVpnAndUuidModes() {
        // Pressing with config 15 switches VpnStatus to OpenVPN mode, while the tunnel is not up
        // at this point.
        useConfig(15, "alice");
        ((EditText) main.findViewById(R.id.configUsername)).setText("alice");
        ((EditText) main.findViewById(R.id.configPassword)).setText("alice-pass");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals(com.pridevik.VPNMode.OPENVPN, VpnStatus.getVpnMode());
        assertFalse(VpnStatus.isVPNActive());
        useConfig(16, null);
        Config v2ray = ConfigHelper.getConfigDefault();
        v2ray.setV2ray_uuid("uuid-1");
        ConfigHelper.setConfigDefault(v2ray);
        // Running the fragment's onResume again refreshes the form for config 16, so the UUID
        // field exists before it is filled. The press then only shows config_not_supported.
        main.getSupportFragmentManager().getFragments().get(0).onResume();
        ((EditText) main.findViewById(R.id.configUUID)).setText("uuid-1");
        main.findViewById(R.id.btnVpnSetup).performClick();
        assertEquals(main.getString(R.string.config_not_supported), ShadowToast.getTextOfLatestToast());
        // Puts the shared mode back to SSH for later tests.
        com.pridevik.VpnStatus.setVpnMode(com.pridevik.VPNMode.SSH);
    }

    @Test
    public void userCheckFromMenuShowsFilledDialogOrToast() {
        useConfig(11, "alice");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.validateItem));
        assertTrue(Device.await(() -> dialogText(R.id.messageSuccess) != null));
        // The check-user template filled from the stub's answer for alice: expiry 31/12/2027, 380
        // days, 1 of 2 connections.
        assertEquals("\uD83D\uDC64 Usuário: alice\n\uD83D\uDCC6 Expira em: 31/12/2027\n\uD83D\uDCC5 Dias: 380\n\uD83D\uDEAB Conexões: 1|2",
                dialogText(R.id.messageSuccess));
        useConfig(17, null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.validateItem));
        // With a null user name, the menu check shows a toast instead of a dialog.
        assertEquals(main.getString(R.string.not_verify_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredOrOverLimitUserStopsVpn() {
        // The stub answers bob as expired and carol as over the limit. Both must call the stop
        // callback and show the matching title.
        for (String user : new String[]{"bob", "carol"}) {
            boolean[] stopped = {false};
            ManagerCheckUser.start(main, ConfigHelper.getConfigById(11).getUrl_check_user(), user, () -> stopped[0] = true);
            assertTrue(user, Device.await(() -> stopped[0] && dialogText(R.id.titleError) != null));
            assertEquals(main.getString(user.equals("bob") ? R.string.user_expired : R.string.user_limit_exceeded), dialogText(R.id.titleError));
        }
        boolean[] stopped = {false};
        // This request gets no usable answer, so it ends in check_user_failed and the callback
        // must not run.
        ManagerCheckUser.start(main, "https://api.tunnel.example/check", "nobody", () -> stopped[0] = true);
        assertTrue(Device.await(() -> main.getString(R.string.check_user_failed).equals(dialogText(R.id.titleError))));
        assertFalse(stopped[0]);
    }

    @Test
    public void inactiveDeviceIsRefused() {
        // The device id the stub's status map is keyed by.
        String device = com.config.utilities.Utils.getDeviceIMEI(main);
        Boolean[] valid = {null};
        new com.velsalor.services.CustomerValidate(main).start(v -> valid[0] = v);
        assertTrue(Device.await(() -> valid[0] != null));
        assertTrue(valid[0]);
        StubServers.deviceStatus.put(device, "INACTIVE");
        valid[0] = null;
        new com.velsalor.services.CustomerValidate(main).start(v -> valid[0] = v);
        assertTrue(Device.await(() -> valid[0] != null));
        // The status is restored before the assertion, so a failure cannot leave the device
        // INACTIVE for other tests.
        StubServers.deviceStatus.put(device, "ACTIVE");
        assertFalse(valid[0]);
        // a revoked session: the panel's 401 leaves the device valid
        java.util.Map<String, Integer> sessions = new java.util.HashMap<>(StubServers.sessions);
        StubServers.sessions.clear();
        valid[0] = null;
        new com.velsalor.services.CustomerValidate(main).start(v -> valid[0] = v);
        assertTrue(Device.await(() -> valid[0] != null));
        StubServers.sessions.putAll(sessions);
        assertTrue(valid[0]);
    }

    @Test
    public void welcomeMessageShowsOnceAndNotifiesInBackground() {
        // The first show displays the stored welcome text; a second call shows nothing.
        com.velsalor.dialogs.DialogMessageManager.show(main);
        assertEquals("Welcome to Velsalor", dialogText(R.id.messageSuccess));
        ShadowDialog.reset();
        com.velsalor.dialogs.DialogMessageManager.show(main);
        assertNull(ShadowDialog.getLatestDialog());
        // After the stored APP_MESSAGE_TEXT value is removed and the activity is paused, show
        // posts exactly one notification instead of a dialog.
        com.config.helper.AndroidHelper.removeValue("APP_MESSAGE_TEXT");
        AppGLTunnel.getAppInstance().onActivityPaused(main);
        com.velsalor.dialogs.DialogMessageManager.show(main);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void alertShowsOnceAndVpnMessageWaitsForConnection() {
        // Resets the shared once-flags so this test does not depend on others having run.
        com.velsalor.dialogs.DialogMessageManager.alertMessage.set(false);
        com.velsalor.dialogs.DialogMessageManager.vpnMessage.set(false);
        com.config.helper.AndroidHelper.storeData("APP_CONFIG", "{\"app_message_type\":\"2\",\"app_message_text\":\"Alert\"}");
        com.velsalor.dialogs.DialogMessageManager.show(main);
        assertEquals("Alert", dialogText(R.id.messageSuccess));
        ShadowDialog.reset();
        com.velsalor.dialogs.DialogMessageManager.show(main);
        assertNull(ShadowDialog.getLatestDialog());
        com.config.helper.AndroidHelper.storeData("APP_CONFIG", "{\"app_message_type\":\"3\",\"app_message_text\":\"On VPN\"}");
        // A type 3 message is held back while the VPN is not connected.
        com.velsalor.dialogs.DialogMessageManager.show(main);
        assertNull(ShadowDialog.getLatestDialog());
        VpnStatus.updateStateString("CONNECTED", "");
        com.velsalor.dialogs.DialogMessageManager.show(main);
        // The state is set back before asserting, so VpnStatus is not left CONNECTED for other
        // tests.
        VpnStatus.updateStateString("DISCONNECTED", "");
        assertEquals("On VPN", dialogText(R.id.messageSuccess));
    }

    @Test
    public void unauthorizedRefreshStopsAndShowsDialog() {
        // The panel refuses this session token, so the refresh ends in the not_authorized dialog.
        com.config.helper.AndroidHelper.setToken("expired-session");
        ConfigService.start(main);
        assertTrue(Device.await(() -> main.getString(R.string.not_authorized_title).equals(dialogText(R.id.titleError))));
        // a main screen that has been destroyed no longer takes the answer
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        boolean[] answered = {false};
        ConfigService.OnUpdateSuccessListener listener = success -> answered[0] = true;
        // The listener is registered statically, so it is removed once it has answered.
        ConfigService.addOnResponseListener(listener);
        ConfigService.start(main);
        assertTrue(Device.await(() -> answered[0]));
        ConfigService.removeOnResponseListener(listener);
    }

    @Test
    public void clearingIsRefusedWhileVpnIsOnAndExitDialog() {
        // Clearing is refused while the state is CONNECTING. After DISCONNECTED, the clear-config
        // item starts SplashScreen.
        VpnStatus.updateStateString("CONNECTING", "");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.clearApp));
        assertEquals(main.getString(R.string.stop_application), ShadowToast.getTextOfLatestToast());
        VpnStatus.updateStateString("DISCONNECTED", "");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.clearConfigApp));
        assertEquals(SplashScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // Minimize starts the HOME intent and leaves the activity running; Exit then finishes it.
        exit.findViewById(R.id.dialogBtnMinimize).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(android.content.Intent.CATEGORY_HOME));
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void quickSettingsTileFollowsVpn() {
        QSTileService tile = Robolectric.buildService(QSTileService.class).create().get();
        tile.onStartListening();
        // The tile starts inactive with the app's name as its label.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Velsalor Panel", tile.getQsTile().getLabel().toString());
        useConfig(11, "alice");
        Config config = ConfigHelper.getConfigDefault();
        // The password is set on the stored default config, not typed, so the tile start finds it
        // there.
        config.setPassword("alice-pass");
        ConfigHelper.setConfigDefault(config);
        tile.onClick();
        assertNotNull(Device.launchNext(com.service.VpnActivity.class));
        assertNotNull(Device.startNextService(com.service.VPNService.class));
        assertTrue(Device.await(() -> "CONNECTED".equals(VpnStatus.getLastState())));
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // While connected, the label shows the config's name.
        assertEquals("BR SSH Direct", tile.getQsTile().getLabel().toString());
        tile.onClick();
        assertTrue(Device.await(() -> "DISCONNECTED".equals(VpnStatus.getLastState())));
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        // The tile is a VpnStatus state listener, so removing it keeps it from reacting in later
        // tests.
        VpnStatus.removeStateListener(tile);
    }

    @Test
    public void htmlIsRecognisedOnlyByTags() {
        assertTrue(HTMLHelper.isHtml("a<br>b"));
        assertTrue(HTMLHelper.isHtml("<font color='red'>x</font>"));
        // A lone < and > with text between them is not a tag.
        assertFalse(HTMLHelper.isHtml("1 < 2 and 3 > 2"));
        assertFalse(HTMLHelper.isHtml(null));
    }
}
