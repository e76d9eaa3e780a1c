/*
 * Shows a dialog listing config categories, lets the user pick one and saves it as the default
 * config, keeping the credentials already stored on the old default. start builds the dialog
 * through initialize, colors it with updateDialogColor from AppConfigHelper values, then wires the
 * close, update and item-click handlers. updateDialogColor does nothing until initialize has
 * created dialogConfig, and it also uses the categoryAdapter that initialize sets. getUpdates is
 * static and starts ConfigService and ConfigAppService, with an optional toast.
 */
package com.velsalor.fragments.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;
import com.velsalor.adapters.CategoryAdapter;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.AppConfig;
import com.config.models.Config;
import com.config.services.ConfigAppService;
import com.config.services.ConfigService;

import es.dmoral.toasty.Toasty;

public class ConfigDialog {
    private final Context context;
    private Dialog dialogConfig;
    private CategoryAdapter categoryAdapter;

    public ConfigDialog(Context context) {
        this.context = context;
        ConfigHelper.initialize();
    }

    /**
     * Used both from the update button, which passes true to show the toast, and by background
     * callers that pass false to refresh silently.
     */
    public static void getUpdates(Context context, boolean initializeDialog) {
        if (initializeDialog)
            Toasty.info(context, R.string.looking_for_updates, Toast.LENGTH_SHORT).show();

        ConfigService.start(context);
        ConfigAppService.start(context);
    }

    public void initialize() {
        // Dismissing the previous dialog keeps repeated calls from stacking several config windows
        // on screen.
        if (dialogConfig != null)
            this.dialogConfig.dismiss();

        dialogConfig = new Dialog(context);
        dialogConfig.setContentView(R.layout.dialog_config);

        RecyclerView recyclerCategory = this.dialogConfig.findViewById(R.id.recyclerCategory);
        // Categories are read from ConfigHelper on every initialize call, so reopening the dialog
        // picks up categories refreshed by getUpdates.
        categoryAdapter = new CategoryAdapter(context, ConfigHelper.getCategories());
        recyclerCategory.setLayoutManager(new LinearLayoutManager(context));
        recyclerCategory.setAdapter(categoryAdapter);

        Window window = dialogConfig.getWindow();
        // getWindow can return null; when present, the transparent background lets the layout's
        // own card shape show, and the width fills the screen while the height wraps the list.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        this.dialogConfig.show();
    }

    public void start(OnSelectedConfig onSelectedConfig) {
        initialize();
        updateDialogColor();

        // Listeners are attached after initialize because each initialize call replaces
        // dialogConfig with a new Dialog whose views have no handlers yet.
        dialogConfig.findViewById(R.id.btnConfigClose).setOnClickListener(view -> dialogConfig.dismiss());
        dialogConfig.findViewById(R.id.btnConfigUpdate).setOnClickListener(view -> getUpdates(context, true));

        // On selection the credentials are merged and saved first, so the caller's callback (which
        // may be null) already sees the new default before the dialog closes.
        categoryAdapter.setOnItemClickListener(selectedConfig -> {
            updateDefaultConfig(selectedConfig);

            if (onSelectedConfig != null)
                onSelectedConfig.onSelected(selectedConfig);

            dialogConfig.dismiss();
        });
    }

    /**
     * Changes the passed config in place. For example, if the current default has username "u1"
     * and an empty password, and the chosen config has password "p2", the saved config gets
     * username "u1" and keeps "p2". A null or empty field on the old default never overwrites the
     * chosen config's value.
     */
    public void updateDefaultConfig(Config config) {
        Config configDefault = ConfigHelper.getConfigDefault();
        String currentUsername = configDefault.getUsername();
        String currentPassword = configDefault.getPassword();
        String currentV2rayUuid = configDefault.getV2ray_uuid();

        if (currentUsername != null && !currentUsername.isEmpty())
            config.setUsername(currentUsername);

        if (currentPassword != null && !currentPassword.isEmpty())
            config.setPassword(currentPassword);

        if (currentV2rayUuid != null && !currentV2rayUuid.isEmpty())
            config.setV2ray_uuid(currentV2rayUuid);

        // Saving comes last, so the old default is read before it is replaced.
        ConfigHelper.setConfigDefault(config);
    }

    public void updateDialogColor() {
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        // Returns quietly when the dialog was never opened or no app config is loaded. Each color
        // below is applied only if non-null, and Color.parseColor throws IllegalArgumentException
        // for a string it cannot parse.
        if (dialogConfig == null || appConfig == null)
            return;

        String appDialogBgColor = appConfig.getAppDialogConfigBackgroundColor();
        String textColor = appConfig.getTextColor();
        String iconColor = appConfig.getIconColor();

        if (appDialogBgColor != null) {
            ((CardView) dialogConfig.findViewById(R.id.cardSelectConfig)).setCardBackgroundColor(Color.parseColor(appDialogBgColor));
        }

        if (textColor != null) {
            ((TextView) dialogConfig.findViewById(R.id.titleConfig)).setTextColor(Color.parseColor(textColor));
        }

        // The same icon color tints both header buttons, and SRC_IN replaces their color while
        // keeping their transparency.
        if (iconColor != null) {
            ((ImageView) dialogConfig.findViewById(R.id.btnConfigUpdate)).setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
            ((ImageView) dialogConfig.findViewById(R.id.btnConfigClose)).setColorFilter(Color.parseColor(iconColor), PorterDuff.Mode.SRC_IN);
        }

        // Rebinds every row after the colors change.
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Receives the chosen config after its credentials have been merged and it has been saved as
     * the default.
     */
    public interface OnSelectedConfig {
        void onSelected(Config config);
    }
}
