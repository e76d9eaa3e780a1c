/*
 * Shows the tunnel configuration screen, where the user picks a stored configuration, types
 * credentials or a UUID, and starts or stops the VPN. onViewCreated binds the views and attaches
 * SpaceReplacer watchers that write each non-empty field into the default config held by
 * ConfigHelper. It then applies the app theme through updateAppConfig. A button tap goes through
 * validateConfig to startVpnTunnel or stopVpnTunnel, which choose a backend by mode. Listeners
 * added in onResume are removed in onPause, except the error listener, which stays until
 * onDestroy; VPN state callbacks reach updateState and are posted to the handler to refresh the
 * UI.
 */
package com.velsalor.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velsalor.AppGLTunnel;
import com.velsalor.R;
import com.velsalor.activities.MainActivity;
import com.velsalor.dialogs.DialogError;
import com.velsalor.dialogs.DialogMessageManager;
import com.velsalor.fragments.utils.ConfigDialog;
import com.velsalor.services.CheckerUserService;
import com.velsalor.services.MessageAppService;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;
import com.pridevik.ConnectionStatus;
import com.pridevik.VPNMode;
import com.pridevik.VpnStatus;
import com.service.VpnManager;

import de.blinkt.openvpn.utils.OVPNManager;

import es.dmoral.toasty.Toasty;

/**
 * Handles taps on the button and the config area, config-update errors and successes, app-config
 * responses and VPN state changes.
 */
public class FragmentConfig extends Fragment implements
        View.OnClickListener,
        ConfigService.OnUpdateErrorListener,
        VpnStatus.StateListener, ConfigService.OnUpdateSuccessListener, ConfigAppService.OnResponseListener {

    private Button btnVpnSetup;
    private ImageView iconConfig, iconLock, iconLockUUID, iconPerson, iconDrop, passwordToggle, uuidToggle;
    private EditText configUsername, configPassword, configUUID;
    private TextView configName, configMode;
    private LinearLayout configArea, usernameArea, passwordArea, uuidArea;
    private MainActivity mainActivity;
    /**
     * Null until the config area is first tapped, and replaced on each tap after that;
     * updateAppConfig and onUpdateSuccess recolor it only when it is set.
     */
    private ConfigDialog configDialog;
    /**
     * Built with the no-argument Handler constructor in onViewCreated, so it is bound to that
     * thread's looper; callbacks use it to run UI work there.
     */
    private Handler handler;
    /**
     * Reloaded by updateAppConfig and by both visibility toggles, so it holds the most recently
     * read theme.
     */
    private AppConfig appConfig;

    public FragmentConfig() {
    }

    /**
     * The dismiss listener is attached before create is called, so the caller's action runs once
     * the dialog is closed.
     */
    private void showDialogError(String title, String message, DialogInterface.OnDismissListener onDismiss) {
        DialogError dialogError = new DialogError(getContext());
        dialogError.setOnDismissListener(onDismiss);
        dialogError.create(title, message);
    }

    /**
     * Passes the app config's invalid-data image value to the dialog, or null when no app config
     * has been loaded yet.
     */
    private void showPasswordError() {
        String data = null;
        if (appConfig != null) {
            data = appConfig.getApp_dialog_image_invalid_data();
        }
        DialogError dialogError = new DialogError(mainActivity, data);
        dialogError.create(getString(R.string.title_pass_user_error), getString(R.string.username_password_invalid));
    }

    /**
     * Each color group is applied only when its string is non-null, and Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse. A Show_config_mode other than 0 or 1
     * leaves the mode label's visibility as it was.
     */
    private void updateAppConfig() {
        appConfig = AppConfigHelper.getAppConfig();

        if (appConfig.getShow_config_mode() == 0) {
            configMode.setVisibility(View.GONE);
        }
        if (appConfig.getShow_config_mode() == 1) {
            configMode.setVisibility(View.VISIBLE);
        }

        if (appConfig.getTextColor() != null) {
            int textColor = Color.parseColor(appConfig.getTextColor());
            configName.setTextColor(textColor);
            configMode.setTextColor(textColor);
            configUsername.setTextColor(textColor);
            configUsername.setHintTextColor(textColor);
            configPassword.setHintTextColor(textColor);
            configPassword.setTextColor(textColor);
            configUUID.setHintTextColor(textColor);
            configUUID.setTextColor(textColor);
            // getTextCursorDrawable exists only from API 29 (Q), so cursor tinting is skipped on
            // older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                configUsername.getTextCursorDrawable().setTintList(ColorStateList.valueOf(textColor));
                configPassword.getTextCursorDrawable().setTintList(ColorStateList.valueOf(textColor));
            }
            btnVpnSetup.setTextColor(textColor);
        }
        if (appConfig.getIconColor() != null) {
            int iconColor = Color.parseColor(appConfig.getIconColor());
            iconConfig.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            iconPerson.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            iconLock.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            iconLockUUID.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            iconDrop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            passwordToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            uuidToggle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        if (appConfig.getButtonColor() != null) {
            int color = Color.parseColor(appConfig.getButtonColor());
            // The tinted drawable is set first and then read back as a StateListDrawable. From API
            // 29, each state's shape is recolored directly, because getStateCount and
            // getStateDrawable were added in that level.
            Drawable buttonBackground = getResources().getDrawable(R.drawable.btn_vpn_style);
            buttonBackground.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            btnVpnSetup.setBackground(buttonBackground);
            StateListDrawable background = (StateListDrawable) btnVpnSetup.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (int i = 0; i < background.getStateCount(); i++) {
                    GradientDrawable shape = (GradientDrawable) background.getStateDrawable(i);
                    shape.setColor(color);
                }
            }
        }
        if (appConfig.getBorderColor() != null) {
            // Every bordered area gets the same stroke, 3 pixels wide, in the configured color.
            int borderColor = Color.parseColor(appConfig.getBorderColor());
            ((GradientDrawable) configArea.getBackground()).setStroke(3, borderColor);
            ((GradientDrawable) usernameArea.getBackground()).setStroke(3, borderColor);
            ((GradientDrawable) passwordArea.getBackground()).setStroke(3, borderColor);
            ((GradientDrawable) uuidArea.getBackground()).setStroke(3, borderColor);
        }
        // An open picker dialog is recolored as well, so it matches the theme just applied.
        if (configDialog != null) {
            configDialog.updateDialogColor();
        }
    }

    /**
     * Fills the fields only when the default config has a name or a mode. Inputs are disabled
     * while the VPN is active, so credentials cannot be edited mid-session. Modes up to 7 show the
     * username and password areas; above 7 only the UUID area shows. For example, mode 8 hides
     * both credential rows and shows the UUID row.
     */
    private void updateUI(String status) {
        final Config configDefault = ConfigHelper.getConfigDefault();

        if (configDefault.getName() != null || configDefault.getConfig_mode() != null) {
            configUsername.setText(configDefault.getUsername());
            configPassword.setText(configDefault.getPassword());
            configUUID.setText(configDefault.getV2ray_uuid());
            configName.setText(configDefault.getName());
            configMode.setText(configDefault.getConfig_mode());
        }

        boolean vpnOn = VpnStatus.isVPNActive();


        configUsername.setEnabled(!vpnOn);
        configPassword.setEnabled(!vpnOn);
        configUUID.setEnabled(!vpnOn);

        usernameArea.setVisibility(View.VISIBLE);
        passwordArea.setVisibility(View.VISIBLE);
        uuidArea.setVisibility(View.GONE);

        if (configDefault.getConfigMode() > 7) {
            usernameArea.setVisibility(View.GONE);
            passwordArea.setVisibility(View.GONE);
            uuidArea.setVisibility(View.VISIBLE);
        }

        // Three labels: STOPPING shows the stopping text, otherwise an active VPN shows stop and
        // an inactive one shows the build label.
        if (status.equals("STOPPING")) {
            btnVpnSetup.setText(R.string.state_stopping);
        } else {
            btnVpnSetup.setText(vpnOn ? R.string.stop : R.string.btn_build_vpn);
        }
    }

    /**
     * The button toggles: an active VPN is stopped; otherwise the config is checked, saved and
     * started.
     */
    private void validateConfig() {
        if (VpnStatus.isVPNActive()) {
            stopVpnTunnel();
        } else {
            // Here we check if the configuration is valid
            final Config configDefault = ConfigHelper.getConfigDefault();

            // A config without a name or a mode cannot be started, so the picker is opened by
            // clicking the config area, which routes through onClick.
            if (configDefault.getName() == null || configDefault.getConfig_mode() == null) {
                configArea.performClick();
                // Here we notify to choose a configuration
                Toasty.info(requireContext(), getString(R.string.choose_config), Toast.LENGTH_SHORT).show();
            } else {
                String username = null;
                String password = null;
                String v2ray_uuid = null;

                // Modes up to 7 need both a username and a password, and the first empty one gets
                // an error and stops the flow. Other modes need a UUID. For example, mode 3 with
                // an empty password marks the password field, saves nothing and starts nothing.
                if (configDefault.getConfigMode() <= 7) {
                    username = configUsername.getText() != null ? configUsername.getText().toString() : null;
                    if (username == null || username.isEmpty()) {
                        configUsername.setError(getString(R.string.username_config_invalid));
                        return;
                    }
                    password = configPassword.getText() != null ? configPassword.getText().toString() : null;
                    if (password == null || password.isEmpty()) {
                        configPassword.setError(getString(R.string.password_config_invalid));
                        return;
                    }
                } else {
                    v2ray_uuid = configUUID.getText().toString();
                    if (v2ray_uuid.isEmpty()) {
                        configUUID.setError(getString(R.string.uuid_invalid));
                        return;
                    }
                }

                // Here we set username and password, and save the config
                // The configuration is valid
                configUsername.setError(null);
                // Errors on all three fields are cleared, including those this mode did not check.
                configPassword.setError(null);
                configUUID.setError(null);

                // Fields the mode does not use stay null and are written as null, so a mode-8
                // config is saved with no username or password.
                configDefault.setUsername(username);
                configDefault.setPassword(password);
                configDefault.setV2ray_uuid(v2ray_uuid);

                // The config is saved before startVpnTunnel because that method reads the default
                // config again to pick the backend.
                ConfigHelper.setConfigDefault(configDefault);

                startVpnTunnel();
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Both id checks run on every click, each one independent of the other.
        if (v.getId() == btnVpnSetup.getId()) {
            validateConfig();
        }

        if (v.getId() == configArea.getId()) {
            // After a new config is picked, an active tunnel is stopped and restarted 200 ms later
            // on the handler, so it runs with the new selection. The UI is then refreshed from the
            // last known VPN state.
            configDialog = new ConfigDialog(mainActivity);
            configDialog.start(config -> {
                if (VpnStatus.isVPNActive()) {
                    stopVpnTunnel();

                    handler.postDelayed(this::startVpnTunnel, 200);
                }
                updateUI(VpnStatus.getLastState());
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_config, container, false);
    }

    @Override
    public void onDestroy() {
        // Clears the shared alert flag when the fragment goes away, and its error listener with it.
        DialogMessageManager.alertMessage.set(false);
        // The static error listener is cleared only when it still points at this fragment, so a
        // newer instance's registration is left in place.
        if (ConfigService.errorListener == this)
            ConfigService.setOnUpdateErrorListener(null);
        super.onDestroy();
    }

    @Override
    public void onError(int code) {
        // Only code 401 is handled. The tunnel is stopped in every case, but the not-authorized
        // dialog appears only when the app is in the foreground.
        if (code == 401) {
            stopVpnTunnel();

            // Checking if the current app is in background
            if (!AppGLTunnel.isAppInBackground()) {

                DialogError dialogError = new DialogError(mainActivity);
                dialogError.create(getString(R.string.not_authorized_title), getString(R.string.not_authorized_message));

            }
        }
    }

    @Override
    public void onPause() {
        // Undoes the registrations made in onResume; the update-error listener is not removed
        // here.
        VpnStatus.removeStateListener(this);
        ConfigService.removeOnResponseListener(this);
        ConfigAppService.removeOnResponseListener(this);
        super.onPause();
    }

    @Override
    public void onResponse(boolean success) {
        // Every response reapplies the theme, whatever the success flag says.
        updateAppConfig();
    }

    @Override
    public void onResume() {
        VpnStatus.addStateListener(this);
        ConfigService.addOnResponseListener(this);

        // Checking if there are no configurations yet
        // Then it will show us a Message of searching for configuration
        if (ConfigHelper.getCategories().size() <= 0) {
            Toasty.info(requireContext(), R.string.getting_configurations, Toast.LENGTH_SHORT).show();
        }

        // The error listener is a single slot that is set, not added, so this fragment replaces
        // any previous listener.
        ConfigService.setOnUpdateErrorListener(this);
        ConfigAppService.addOnResponseListener(this);
        super.onResume();
    }

    @Override
    public void onUpdateSuccess(boolean success) {
        // On success the configs are reloaded and any open picker is recolored. The toast is
        // posted to the handler so it runs on the handler's thread.
        if (success) {
            ConfigHelper.initialize();
            if (configDialog != null) {
                configDialog.updateDialogColor();
            }

            handler.post(() -> Toasty.success(requireContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show());
        }

        // When there is no configuration found, we notify the user
        if (ConfigHelper.getCategories().isEmpty()) {
            // No categories at all leads to an error dialog; dismissing it calls finishAffinity,
            // which closes this activity and the ones below it with the same affinity. A failed
            // update that still leaves categories does nothing.
            handler.post(() -> showDialogError(getString(R.string.config_not_found),
                    getString(R.string.config_not_found_message),
                    dialog -> requireActivity().finishAffinity()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a MainActivity.
        mainActivity = (MainActivity) getActivity();
        handler = new Handler();

        configArea = view.findViewById(R.id.configArea);
        configArea.setOnClickListener(this);

        // AppConfigHelper.init runs before the first getAppConfig read here and before
        // updateAppConfig uses it.
        AppConfigHelper.init();
        appConfig = AppConfigHelper.getAppConfig();

        iconConfig = view.findViewById(R.id.icon_config);
        iconLock = view.findViewById(R.id.iconLock);
        iconLockUUID = view.findViewById(R.id.iconLockUUID);
        iconPerson = view.findViewById(R.id.iconPerson);
        iconDrop = view.findViewById(R.id.iconDrop);
        passwordToggle = view.findViewById(R.id.ic_password_toggle);
        uuidToggle = view.findViewById(R.id.ic_password_toggle_uuid);
        usernameArea = view.findViewById(R.id.usernameArea);
        passwordArea = view.findViewById(R.id.passwordArea);
        uuidArea = view.findViewById(R.id.uuidArea);

        configUsername = view.findViewById(R.id.configUsername);
        // With an empty delimiter, spaces and newlines are stripped. Only non-empty text is saved,
        // so clearing the field keeps the previously stored username.
        configUsername.addTextChangedListener(new SpaceReplacer(configUsername, "", text -> {
            final Config configDefault = ConfigHelper.getConfigDefault();

            if (text == null || text.isEmpty())
                return;

            configDefault.setUsername(text);
            ConfigHelper.setConfigDefault(configDefault);
        }));

        configPassword = view.findViewById(R.id.configPassword);
        configPassword.addTextChangedListener(new SpaceReplacer(configPassword, "", text -> {
            final Config configDefault = ConfigHelper.getConfigDefault();

            if (text == null || text.isEmpty())
                return;

            configDefault.setPassword(text);
            ConfigHelper.setConfigDefault(configDefault);
        }));

        configUUID = view.findViewById(R.id.configUUID);
        configUUID.addTextChangedListener(new SpaceReplacer(configUUID, "", text -> {
            final Config configDefault = ConfigHelper.getConfigDefault();

            if (text == null || text.isEmpty())
                return;

            configDefault.setV2ray_uuid(text);
            ConfigHelper.setConfigDefault(configDefault);
        }));

        configName = view.findViewById(R.id.configName);
        configMode = view.findViewById(R.id.configMode);
        btnVpnSetup = view.findViewById(R.id.btnVpnSetup);
        btnVpnSetup.setOnClickListener(this);

        // Configs are loaded before updateAppConfig runs; configDialog is still null at this
        // point, so no dialog is recolored.
        ConfigHelper.initialize();

        // Runs after every view it touches has been bound.
        updateAppConfig();

        // The toggle compares the input type for exact equality with the visible-password
        // variation. Hiding sets class text with the password variation, so taps alternate between
        // the two states. The icon uses white when no icon color is configured: ic_visibility when
        // the text is hidden, ic_visibility_off when it is shown.
        passwordToggle.setOnClickListener((View v) -> {
            appConfig = AppConfigHelper.getAppConfig();
            int iconColor = Color.WHITE;
            if (appConfig != null && appConfig.getIconColor() != null) {
                iconColor = Color.parseColor(appConfig.getIconColor());
            }

            if (configPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                configPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility);
                drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                passwordToggle.setImageDrawable(drawable);
            } else {
                configPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility_off);
                drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                passwordToggle.setImageDrawable(drawable);
            }
        });

        // Same alternation as the password toggle, applied to the UUID field and its own icon.
        uuidToggle.setOnClickListener((View v) -> {
            appConfig = AppConfigHelper.getAppConfig();
            int iconColor = Color.WHITE;
            if (appConfig != null && appConfig.getIconColor() != null) {
                iconColor = Color.parseColor(appConfig.getIconColor());
            }

            if (configUUID.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                configUUID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility);
                drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                uuidToggle.setImageDrawable(drawable);
            } else {
                configUUID.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                Drawable drawable = getResources().getDrawable(R.drawable.ic_visibility_off);
                drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                uuidToggle.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Part of the state listener interface; this screen takes no action when a VPN connection is
     * reported.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    /**
     * The checker and message services are started before the mode is examined. Modes 1 to 4 go to
     * VpnManager and 5 to 7 to OVPNManager; 0, negative values and anything above 7 get the
     * not-supported toast. For example, mode 6 opens the OpenVPN activity.
     */
    public void startVpnTunnel() {
        CheckerUserService.startServiceCheckUser(requireContext());
        MessageAppService.startMessageAppService(requireContext());

        Config configDefault = ConfigHelper.getConfigDefault();

        if (configDefault.getConfigMode() > 0 && configDefault.getConfigMode() <= 4) {
            VpnManager.startActivityVpn(requireContext());
        } else if (configDefault.getConfigMode() > 4 && configDefault.getConfigMode() <= 7) {
            OVPNManager.startActivityVpn(requireContext());
        } else {
            Toasty.error(requireContext(), R.string.config_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The backend is chosen from VpnStatus's current mode, not from the saved config's mode. In
     * SSH mode the application context is used when the app is in the background.
     */
    public void stopVpnTunnel() {
        CheckerUserService.stopServiceCheckUser(requireContext());
        MessageAppService.stopMessageAppService(requireContext());

        if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)) {
            OVPNManager.stop(requireContext());
        } else if (VpnStatus.getVpnMode().equals(VPNMode.SSH)) {
            Context appContext = !AppGLTunnel.isAppInBackground() ? requireContext() : AppGLTunnel.getAppInstance().getApplicationContext();
            VpnManager.stop(appContext);
        } else {
            Toasty.error(requireContext(), R.string.config_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void updateState(final String state, String message, int localizedResId, ConnectionStatus connectionStatus, Intent intent) {
        // Both posts go to the same handler and run in order, so on AUTH_FAILED the UI refresh
        // happens before the password error dialog.
        handler.post(() -> updateUI(state));

        if (state.equals("AUTH_FAILED"))
            handler.post(this::showPasswordError);
    }

    /**
     * TextWatcher that replaces every space and newline with the delimiter, keeps the cursor at
     * the end and passes the cleaned text to a callback.
     */
    public static class SpaceReplacer implements TextWatcher {
        private final EditText editText;
        private final String delimiter;
        private final AfterTextChanged afterTextChanged;

        public SpaceReplacer(final EditText editText, final String delimiter, final AfterTextChanged textListener) {
            this.editText = editText;
            this.delimiter = delimiter;
            this.afterTextChanged = textListener;
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            // replaceAll treats the pattern as a regex, but a single space matches only itself;
            // newlines use the plain replace.
            s = s.replaceAll(" ", delimiter);
            s = s.replace("\n", delimiter);

            // setText runs only when the text changed. It triggers a nested afterTextChanged pass,
            // which finds nothing to replace, so the recursion stops after one level.
            if (!editable.toString().equals(s))
                editText.setText(s);

            // The cursor moves to the end on every pass, including the nested one.
            editText.setSelection(s.length());

            if (afterTextChanged != null) {
                // The callback gets the cleaned text and can run twice for one edit. Typing "a b"
                // calls setText("ab"), whose nested pass reports "ab", and then the outer pass
                // reports "ab" again.
                afterTextChanged.textChanged(s);
            }
        }

        /**
         * Receives the text after replacement; the fragment's callbacks ignore empty strings.
         */
        public interface AfterTextChanged {
            void textChanged(String text);
        }
    }
}
