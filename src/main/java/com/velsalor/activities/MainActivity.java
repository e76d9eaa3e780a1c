/*
 * Hosts the main VPN screen: it inflates the view binding, starts the two config services, adds a
 * FragmentConfig and wires a log list inside an anchored bottom sheet. Appearance comes from the
 * AppConfig returned by AppConfigHelper; updateLayout applies colors, background image, title,
 * logo and contact button, and runs again whenever ConfigAppService reports a response. While
 * resumed, the activity listens to VpnStatus state changes and shows them as colored HTML in the
 * status card. A broadcast receiver registered in onCreate and removed in onDestroy turns start
 * and stop messages into VpnStatus updates, and menu actions toggle the log sheet, exit, reset
 * data or check the user.
 */
package com.velsalor.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;
import com.velsalor.adapters.LoggerAdapter;
import com.velsalor.databinding.ActivityMainBinding;
import com.velsalor.dialogs.DialogExitApp;
import com.velsalor.fragments.FragmentConfig;
import com.velsalor.utilities.checker.ManagerCheckUser;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.pridevik.receiver.AppActions;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import es.dmoral.toasty.Toasty;

import java.io.IOException;

/**
 * Registered as a VpnStatus state listener and a ConfigAppService response listener only between
 * onResume and onPause, so those callbacks stop while the screen is in the background.
 */
public class MainActivity extends AppCompatActivity implements VpnStatus.StateListener, ConfigAppService.OnResponseListener {
    private ActivityMainBinding binding;
    private FragmentConfig fragmentConfig;
    private TextView vpnStateText;
    private CardView vpnState;
    private Toolbar toolbarMain;
    private Handler handler;
    /**
     * Last background color string applied; updateLayout compares against it so the background,
     * toolbar and bar colors are only rewritten when the configured color changes.
     */
    private String lastBackgroundColor;
    private AnchorBottomSheetBehavior bottomSheetBehavior;
    private RecyclerView appLogger;
    /**
     * Cached app configuration, reloaded from AppConfigHelper by setLogoImage and updateLayout and
     * read by the menu, contact button and sheet callback; it may be null, so readers check before
     * use.
     */
    private AppConfig appConfig;
    /**
     * Receiver for AppActions.BROADCAST_ACTION_ACTIVITY; created once in onCreate and set back to
     * null in onDestroy after unregistering, so a repeated onDestroy does not unregister it twice.
     */
    private MainActivityHandler mainActivityHandler;

    /**
     * Full reset, refused with a toast while the VPN is active; otherwise app data and the default
     * config are cleared, SplashScreen is started and finishAffinity closes this activity together
     * with those below it sharing its affinity.
     */
    private void cleanApp() {
        if (VpnStatus.isVPNActive()) {
            Toast.makeText(this, R.string.stop_application, Toast.LENGTH_SHORT).show();
        } else {
            AndroidHelper.cleanApp();
            ConfigHelper.cleanDefaultConfig();

            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * Same guard and restart as cleanApp, but only the default config is cleared; other app data
     * is left in place.
     */
    private void cleanConfigApp() {
        if (VpnStatus.isVPNActive()) {
            Toast.makeText(this, R.string.stop_application, Toast.LENGTH_SHORT).show();
        } else {
            ConfigHelper.cleanDefaultConfig();

            Intent intent = new Intent(this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * Shows the contact area only for a non-empty contact link; tapping opens the link with
     * ACTION_VIEW, and any exception while parsing or starting the activity, such as no app for
     * the URI, ends in an error toast.
     */
    private void setButtonContact() {
        if(appConfig != null && appConfig.getAppContactLink() != null && !appConfig.getAppContactLink().isEmpty()) {
            binding.areaContact.setVisibility(View.VISIBLE);
            if(appConfig.getAppContactIcon() != null) {
                // The path is the text before the first underscore, a slash, then the full name:
                // "abc_icon.png" becomes "abc/abc_icon.png"; a name without an underscore repeats
                // itself, "icon.png" becomes "icon.png/icon.png".
                String imagePath = appConfig.getAppContactIcon().split("_")[0] + "/" + appConfig.getAppContactIcon();
                Glide.with(this)
                        .load(imagePath)
                        .into(binding.imageContact);
            }

            binding.areaContact.setOnClickListener(view -> {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appConfig.getAppContactLink()));
                    startActivity(browserIntent);
                } catch(Exception e) {
                    Toasty.error(MainActivity.this, R.string.error_button_contact, Toast.LENGTH_SHORT).show();
                }
            });
            binding.imageContact.setVisibility(View.VISIBLE);
        } else {
            binding.areaContact.setVisibility(View.GONE);
        }
    }

    private void setLogoImage() {
        // Reloads appConfig as a side effect, so later readers see the same config used for the
        // logo.
        appConfig = AppConfigHelper.getAppConfig();
        int logoWidth = appConfig != null && appConfig.getLogo_width() > 0 ? appConfig.getLogo_width() : 150;
        int logoHeight = appConfig != null && appConfig.getLogo_height() > 0 ? appConfig.getLogo_height() : 150;
        // Each side is scaled by 1.75, truncated, plus one pixel: the 150 default gives (int)
        // 262.5 + 1 = 263.
        int width = (int) (logoWidth * 1.75) + 1;
        int height = (int) (logoHeight * 1.75) + 1;

        binding.appLogoImage.getLayoutParams().width = width;
        binding.appLogoImage.getLayoutParams().height = height;

        if(appConfig != null && appConfig.getAppLogo() != null) {
            // An empty logo name hides both the logo and its card but keeps their space, since
            // INVISIBLE rather than GONE is used.
            if(appConfig.getAppLogo().isEmpty()) {
                binding.appLogoImage.setVisibility(View.INVISIBLE);
                binding.cardAppLogo.setVisibility(View.INVISIBLE);
            } else {
                binding.appLogoImage.setVisibility(View.VISIBLE);
                binding.cardAppLogo.setVisibility(View.VISIBLE);

                String imagePath = appConfig.getAppLogo().split("_")[0] + "/" + appConfig.getAppLogo();
                Glide.with(this)
                        .load(imagePath)
                        .into(binding.appLogoImage);
            }
        } else {
            // Without a config logo, falls back to assets under pictures; each file whose name
            // contains "logo." is loaded into the same view, so a later match replaces an earlier
            // request. If listing fails, the logo is left as it was.
            try {
                String[] pictures = getAssets().list("pictures");
                for(String picture : pictures) {
                    if(picture.contains("logo.")) {
                        Glide.with(this)
                                .load(Uri.parse("file:///android_asset/pictures/" + picture))
                                .into(binding.appLogoImage);
                    }
                }
            } catch(IOException ignored) {}
        }
    }

    // Clears the given flags from the activity window.
    private static void clearWindowFlags(Activity activity, final int bits) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Clears with AND NOT: flags 0b0110 with bits 0b0010 leaves 0b0100; bits not already set
        // are unaffected.
        layoutParams.flags &= ~bits;
        window.setAttributes(layoutParams);
    }

    @SuppressLint("RestrictedApi")
    public void exitApp() {
        // The tunnel is stopped through the fragment before closing; fragmentConfig is assigned in
        // onCreate, so this must not run earlier.
        fragmentConfig.stopVpnTunnel();

        finishAffinity();
    }

    public void hideKeyboard(AppCompatActivity appCompatActivity) {
        InputMethodManager imm = (InputMethodManager) appCompatActivity.getSystemService(INPUT_METHOD_SERVICE);

        // With no focused view, a new View created here supplies the window token passed to
        // hideSoftInputFromWindow.
        View view = appCompatActivity.getCurrentFocus();
        if (view == null) {
            view = new View(appCompatActivity);
        }

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back press never closes the screen directly; the exit dialog chooses between exiting and
        // minimizing.
        showExitDialog();
    }

    @SuppressLint("UnsafeIntentLaunch")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // Both services are started before the config is read; ConfigAppService reports back
        // through onResponse once this activity is registered in onResume.
        ConfigAppService.start(this);
        ConfigService.start(this);

        handler = new Handler();

        AppConfigHelper.init();
        appConfig = AppConfigHelper.getAppConfig();

        fragmentConfig = new FragmentConfig();
        // Added only on a fresh start; commitNow attaches it synchronously, before the rest of
        // onCreate runs.
        if(savedInstanceState == null) getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragmentConfig)
                .commitNow();

        toolbarMain = binding.toolbar.toolbarMain;
        vpnState = binding.loggerApp.vpnState;
        vpnStateText = binding.loggerApp.vpnStateText;

        final LoggerAdapter loggerAdapter = new LoggerAdapter(this);
        appLogger = binding.loggerApp.appLogger;
        appLogger.setLayoutManager(new LinearLayoutManager(this));
        appLogger.setAdapter(loggerAdapter);
        appLogger.setScrollY(130);
        // Only onChanged is overridden, so just full data-change notifications scroll the list.
        // The scroll to the last row waits 200 ms for layout, and with one item or none
        // (lastPosition 0 or -1) nothing scrolls.
        loggerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                appLogger.postDelayed(() -> {
                    final int lastPosition = loggerAdapter.getItemCount() - 1;

                    if (lastPosition <= 0) return;
                    appLogger.smoothScrollToPosition(lastPosition);
                }, 200);
            }
        });

        // The log sheet starts hidden, skips the collapsed state and peeks 65 px;
        // DrawableCustomTarget raises the peek height when a background image loads.
        bottomSheetBehavior = AnchorBottomSheetBehavior.from(findViewById(R.id.bottomSheet));
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(65);
        bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new LoggerSheetCallback());

        setSupportActionBar(toolbarMain);
        // The action bar title is cleared so only the toolbarTitle view shows the app name, which
        // updateLayout sets.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(null);

        setLogoImage();
        setButtonContact();
        // setLogoImage loads appConfig first; updateLayout reloads it and repeats the logo and
        // contact setup.
        updateLayout();

        if(mainActivityHandler == null) mainActivityHandler = new MainActivityHandler();
        // Stays registered until onDestroy, so start and stop broadcasts are handled even while
        // the activity is paused.
        registerReceiver(mainActivityHandler, new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Menu icons are tinted with the configured color; Color.parseColor throws
        // IllegalArgumentException if that string is not a valid color such as "#RRGGBB".
        if(appConfig != null && appConfig.getIconColor() != null) {
            for(int i = 0; i < toolbarMain.getMenu().size(); i++) {
                MenuItem menuItem = toolbarMain.getMenu().getItem(i);

                if (menuItem.getIcon() != null)
                    menuItem.getIcon().setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
            }
        }

        // The overflow icon uses the configured color when present, otherwise the ic_color_bar
        // resource color.
        Drawable overflowIcon = toolbarMain.getOverflowIcon();
        if(overflowIcon != null) {
            if(appConfig != null && appConfig.getIconColor() != null) {
                overflowIcon.setColorFilter(Color.parseColor(appConfig.getIconColor()), PorterDuff.Mode.SRC_IN);
            } else {
                overflowIcon.setColorFilter(ContextCompat.getColor(this, R.color.ic_color_bar), PorterDuff.Mode.SRC_IN);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (mainActivityHandler != null) {
            unregisterReceiver(mainActivityHandler);
            mainActivityHandler = null;
        }

        super.onDestroy();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids are tested one after another rather than with else; only one can match, and the
        // item is still passed to the superclass afterwards.
        if(item.getItemId() == R.id.loggerItem) {
            // Toggles the log sheet: hidden opens it expanded, and any other state, including
            // anchored, hides it.
            if(bottomSheetBehavior.getState() == AnchorBottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_EXPANDED);
            } else {
                bottomSheetBehavior.setState(AnchorBottomSheetBehavior.STATE_HIDDEN);
            }
        }

        if(item.getItemId() == R.id.exitApp) {
            exitApp();
        }

        if(item.getItemId() == R.id.clearConfigApp) {
            cleanConfigApp();
        }

        if(item.getItemId() == R.id.clearApp) {
            cleanApp();
        }

        if(item.getItemId() == R.id.validateItem) {
            // Checking a user needs both a non-empty check URL and a non-empty username from the
            // default config; otherwise an error toast is shown.
            final Config configDefault = ConfigHelper.getConfigDefault();
            String urlCheckUser = configDefault.getUrl_check_user();
            String username = configDefault.getUsername();

            if(urlCheckUser != null && !urlCheckUser.isEmpty() && username != null && !username.isEmpty()) {
                Toasty.info(this, R.string.checking_user, Toast.LENGTH_SHORT).show();

                ManagerCheckUser.start(this, configDefault.getUrl_check_user(), configDefault.getUsername(), null);
            } else {
                Toasty.error(this, R.string.not_verify_user, Toast.LENGTH_SHORT).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Listeners removed here are re-added in onResume, pairing registration with the visible
        // lifetime.
        VpnStatus.removeStateListener(this);

        ConfigAppService.removeOnResponseListener(this);
    }

    @Override
    public void onResponse(boolean success) {
        // Re-reads the config after the service responds, whether or not it succeeded, then
        // reapplies the layout.
        AppConfigHelper.init();
        updateLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ConfigAppService.addOnResponseListener(this);

        VpnStatus.addStateListener(this);

        hideKeyboard(this);
    }

    public void showExitDialog() {
        final DialogExitApp dialogExitApp = new DialogExitApp(this);
        dialogExitApp.setOnExitListener(this::exitApp);
        // Minimize sends the user to the home screen with a HOME intent, without stopping the
        // tunnel.
        dialogExitApp.setOnMinimizeListener(() -> {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        dialogExitApp.show(getString(R.string.attention), getString(R.string.alert_exit));
    }

    public void updateLayout() {
        appConfig = AppConfigHelper.getAppConfig();
        // Without a config nothing is restyled.
        if(appConfig == null) return;

        String appBackgroundNoColor = appConfig.getApp_background_no_color();
        // noColor is true only for the exact string "0"; then background and card colors resolve
        // to 0, which is fully transparent.
        boolean noColor = appBackgroundNoColor != null && appBackgroundNoColor.equals("0");

        String backgroundColor = appConfig.getBackgroundColor();
        // Runs only when the color string differs from lastBackgroundColor: "#112233" applied
        // twice recolors once. The status and navigation bars take the parsed color even when
        // noColor leaves the main background transparent.
        if(backgroundColor != null && !backgroundColor.isEmpty() && !backgroundColor.equals(lastBackgroundColor)) {
            int bgColor = 0;
            if(!noColor) bgColor = Color.parseColor(backgroundColor);

            lastBackgroundColor = appConfig.getBackgroundColor();

            binding.mainApp.setBackgroundColor(bgColor);
            // viewColor and the toolbar are set to transparent so the main background shows
            // through.
            binding.viewColor.setBackgroundColor(0);
            toolbarMain.setBackgroundColor(0);

            getWindow().setStatusBarColor(Color.parseColor(lastBackgroundColor));
            getWindow().setNavigationBarColor(Color.parseColor(lastBackgroundColor));
        }

        String appBackgroundImage = appConfig.getApp_background_image();
        // A background image takes the place of the plain color: it is loaded into
        // DrawableCustomTarget, which tints it and switches the window to edge-to-edge. The path
        // follows the same underscore rule as the logo.
        if(appBackgroundImage != null && !appBackgroundImage.isEmpty()) {
            String imagePath = appBackgroundImage.split("_")[0] + "/" + appBackgroundImage;
            Glide.with(this)
                    .load(imagePath)
                    .into(new DrawableCustomTarget(backgroundColor, noColor));
        } else {
            // Without an image, the configured color or primary_app_color fills the bars and main
            // background; noColor is not consulted here.
            int bgColor;
            if(backgroundColor != null && !backgroundColor.isEmpty()) {
                bgColor = Color.parseColor(backgroundColor);
            } else {
                bgColor = ContextCompat.getColor(this, R.color.primary_app_color);
            }

            getWindow().setStatusBarColor(bgColor);
            getWindow().setNavigationBarColor(bgColor);

            Drawable colorDrawable = new ColorDrawable(bgColor);
            binding.mainApp.setBackground(colorDrawable);
        }

        // Card colors apply only when a card color is set; the log card tint is nested inside, so
        // a log color set without a card color is ignored.
        if(appConfig.getCardColor() != null && !appConfig.getCardColor().isEmpty()) {
            int color = 0;
            if(!noColor) color = Color.parseColor(appConfig.getCardColor());
            binding.cardAppConfig.setCardBackgroundColor(color);
            vpnState.setCardBackgroundColor(color);

            if(appConfig.getRegistroColor() != null && !appConfig.getRegistroColor().isEmpty()) {
                int colorRegistro = Color.parseColor(appConfig.getRegistroColor());
                ColorStateList backgroundTint = ColorStateList.valueOf(colorRegistro);
                binding.loggerApp.cardAppLogger.setBackgroundTintList(backgroundTint);
            }
        }

        if(appConfig.getCardColorLogo() != null && !appConfig.getCardColorLogo().isEmpty()) {
            int colorLogo = Color.parseColor(appConfig.getCardColorLogo());
            binding.cardAppLogo.setCardBackgroundColor(colorLogo);
        }

        // Runs after the card color, so a status color overrides the card color on vpnState.
        if(appConfig.getStatusColor() != null && !appConfig.getStatusColor().isEmpty()) {
            int color = Color.parseColor(appConfig.getStatusColor());
            vpnState.setCardBackgroundColor(color);
        }

        String textColor = appConfig.getTextColor();
        if(textColor != null && !textColor.isEmpty()) {
            binding.loggerApp.titleAppLogger.setTextColor(Color.parseColor(textColor));
            binding.toolbar.toolbarTitle.setTextColor(Color.parseColor(textColor));
        }

        // The app name is rendered as HTML, and LinkMovementMethod makes links in it tappable.
        if(appConfig.getAppName() != null) {
            binding.toolbar.toolbarTitle.setText(Html.fromHtml(appConfig.getAppName()));
            binding.toolbar.toolbarTitle.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Clears and rebuilds the menu so new icon colors apply immediately.
        if(appConfig.getIconColor() != null && toolbarMain.getMenu() != null) {
            toolbarMain.getMenu().clear();
            onCreateOptionsMenu(toolbarMain.getMenu());
        }

        // Run last so the logo and contact button reflect the freshly loaded config.
        setLogoImage();
        setButtonContact();
    }

    @Override
    public void setConnectedVPN(String uuid) {}

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // Posts to handler, created on the main thread in onCreate, so the text view is updated on
        // the UI thread whatever thread VpnStatus calls from.
        handler.post(() -> {
            // The color follows isVPNActive, not the state string: red while inactive, green while
            // active. CONNECTED shows vpn_establish; any other state shows the string resource
            // from VpnStatus.getLocalizedState.
            final String connectedColor = !VpnStatus.isVPNActive() ? "#F41F1F" : "#00FF0A";
            String finalText;
            if (state.equals("CONNECTED")) {
                finalText = String.format("<font color='%s'> %s </font>", connectedColor, getString(R.string.vpn_establish));
            } else {
                finalText = String.format("<font color='%s'> %s </font>", connectedColor, getString(VpnStatus.getLocalizedState(state)));
            }
            vpnStateText.setText(Html.fromHtml(finalText));
        });
    }

    //region Classes
    class LoggerSheetCallback extends AnchorBottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int oldState, int newState) {
            // The contact area only changes when a contact link exists: visible while the sheet is
            // hidden or collapsed, gone in every other state.
            if(appConfig != null && appConfig.getAppContactLink() != null && !appConfig.getAppContactLink().isEmpty()) {
                if(newState == AnchorBottomSheetBehavior.STATE_HIDDEN || newState == AnchorBottomSheetBehavior.STATE_COLLAPSED) {
                    binding.areaContact.setVisibility(View.VISIBLE);
                } else {
                    binding.areaContact.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // The status card fades as the sheet rises: slideOffset 0.25 gives alpha 0.75; at 1,
            // fully expanded, alpha is 0 and the card becomes GONE.
            vpnState.setAlpha(1 - slideOffset);
            vpnState.setVisibility(vpnState.getAlpha() <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    public class MainActivityHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message code comes from the int extra "key", 0 when absent.
            int extra = intent.getIntExtra("key", 0);

            // Stop success or start failure marks the state DISCONNECTED and logs it, but only
            // while VpnStatus still reports the VPN as active.
            if (extra == AppActions.MSG_STATE_STOP_SUCCESS || extra == AppActions.MSG_STATE_START_FAILURE) {
                if (VpnStatus.isVPNActive()) {
                    VpnStatus.updateStateString("DISCONNECTED", getString(R.string.state_disconnected));
                    VpnStatus.logInfo("<b>" + getString(R.string.state_disconnected) + "</b>");
                }
            }

            // A start success sets CONNECTED only in VPNMode.V2RAY; in other modes this message
            // changes nothing here.
            if (extra == AppActions.MSG_STATE_START_SUCCESS) {
                if (VpnStatus.getVpnMode().equals(VPNMode.V2RAY)) {
                    VpnStatus.updateStateString("CONNECTED", getString(R.string.vpn_establish));
                    VpnStatus.logInfo(getString(R.string.vpn_establish));
                }
            }
        }
    }

    /**
     * Glide target that applies a loaded background image, keeping the color string and noColor
     * from the updateLayout call that started the load.
     */
    class DrawableCustomTarget extends CustomTarget<Drawable> {
        private final String backgroundColor;
        private final boolean noColor;

        public DrawableCustomTarget(String backgroundColor, boolean noColor) {
            this.backgroundColor = backgroundColor;
            this.noColor = noColor;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The toolbar gets a top margin of _20sdp because, from here on, content is laid out
            // under the status bar.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int marginLayout = (int) getResources().getDimension(R.dimen._20sdp);
            layoutParams.setMargins(0, marginLayout, 0, 0);
            toolbarMain.setLayoutParams(layoutParams);

            binding.mainApp.setBackground(resource);
            // Peek height and the contact area's bottom margin grow to suit the layout that now
            // extends behind the navigation bar.
            bottomSheetBehavior.setPeekHeight((int) getResources().getDimension(R.dimen._45sdp));
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) binding.areaContact.getLayoutParams();
            params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen._50sdp));
            binding.areaContact.setLayoutParams(params);

            // Lays content behind the status and navigation bars and clears the translucent flags
            // so the transparent bar colors set below take effect.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            clearWindowFlags(MainActivity.this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if(backgroundColor != null) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
                // SRC_ATOP tints the image with the background color; with noColor the filter
                // color is 0, transparent, which leaves the image unchanged.
                resource.setColorFilter(noColor ? 0 : Color.parseColor(backgroundColor), PorterDuff.Mode.SRC_ATOP);
            }
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {}
    }
    //endregion
}
