/*
 * Shows a confirmation dialog from the dialog_exit_app layout with an exit button and a minimize
 * button, each running its optional listener and then dismissing the dialog. The Dialog and its
 * content view are built once in the constructor, so each show call rewrites the texts, colours
 * and click handlers on the same views before showing it again. Colours come from the shared
 * AppConfig background and text colour when these are present.
 */
package com.velsalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velsalor.R;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;

public class DialogExitApp {
    private final Dialog dialog;
    private OnExitListener onExitListener;
    private OnMinimizeListener onMinimizeListener;

    /**
     * Setting the content view here is what lets findViewById in show find the buttons and texts
     * on every call.
     */
    public DialogExitApp(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_exit_app);
    }

    public interface OnExitListener {
        void onExit();
    }

    public interface OnMinimizeListener {
        void onMinimize();
    }

    public void setOnExitListener(OnExitListener onExitListener) {
        this.onExitListener = onExitListener;
    }

    public void setOnMinimizeListener(OnMinimizeListener onMinimizeListener) {
        this.onMinimizeListener = onMinimizeListener;
    }

    public void show(String title, String message) {
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        Button btnExit = dialog.findViewById(R.id.dialogBtnExit);
        Button btnMinimize = dialog.findViewById(R.id.dialogBtnMinimize);
        TextView txtTitle = dialog.findViewById(R.id.dialogTitle);
        TextView txtMessage = dialog.findViewById(R.id.dialogMessage);

        txtTitle.setText(title);
        txtMessage.setText(message);

        if (appConfig != null && appConfig.getBackgroundColor() != null) {
            CardView cardView = dialog.findViewById(R.id.dialogAppContent);
            cardView.setCardBackgroundColor(Color.parseColor(appConfig.getBackgroundColor()));
        }
        // One text colour covers both buttons and both text views; Color.parseColor throws
        // IllegalArgumentException for a string it cannot read.
        if (appConfig != null && appConfig.getTextColor() != null) {
            int textColor = Color.parseColor(appConfig.getTextColor());
            btnExit.setTextColor(textColor);
            btnMinimize.setTextColor(textColor);
            txtTitle.setTextColor(textColor);
            txtMessage.setTextColor(textColor);
        }

        // Listener fields are read at click time, so they may be set after show.
        btnExit.setOnClickListener(v -> {
            if (onExitListener != null)
                onExitListener.onExit();
            dialog.dismiss();
        });

        btnMinimize.setOnClickListener(v -> {
            if(onMinimizeListener != null)
                onMinimizeListener.onMinimize();
            dialog.dismiss();

        });

        // Set before show so the window opens at full width with its height wrapping the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }
}
