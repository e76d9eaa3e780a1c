/*
 * Builds and shows an error popup from the dialog_error layout, styled from the shared AppConfig:
 * card background, close icon tint, title and message colour, and an image loaded with Glide. A
 * caller constructs it with a context and an optional image name, may register OnButton and
 * OnDismissListener callbacks, then calls create to build a fresh Dialog and show it. close
 * dismisses whichever dialog create built last. Pressing the close icon runs onClose before
 * dismissing, so the dismiss listener fires after it.
 */
package com.velsalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velsalor.R;
import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;

public class DialogError implements DialogInterface.OnDismissListener {

    private final Context context;
    private Dialog dialog;
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * Image name; when it is null at create time it is replaced by the config's fail image and
     * kept, so later create calls reuse that choice.
     */
    private String urlImage;
    private OnButton onButton;

    public DialogError(Context context) {
        this(context, null);
    }

    public DialogError(Context context, String urlImage) {
        this.context = context;
        this.urlImage = urlImage;
    }

    /**
     * Does nothing before the first create, or once the last dialog is already dismissed.
     */
    public void close() {
        if (dialog != null && dialog.isShowing()) { dialog.dismiss(); }
    }
    public void create(String title, String message) {

        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_error);
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        String app_dialog_error_background_color = (appConfig != null) ? appConfig.getAppDialogErrorBackgroundColor() : null;
        String app_image_close_color = (appConfig != null) ? appConfig.getIconColor() : null;
        String app_dialog_error_text_color = (appConfig != null) ? appConfig.getApp_dialog_error_text_color() : null;
        // Only null falls back to the config image; an empty string given to the constructor is
        // kept, and then no image is loaded.
        this.urlImage = this.urlImage == null ? (appConfig != null) ? appConfig.getApp_dialog_image_fail() : null : this.urlImage;

        // configure image for dialog
        if (urlImage != null && !urlImage.isEmpty()){
            // Text before the first underscore names the folder, so "error_red.png" gives
            // "error/error_red.png"; a name with no underscore is used twice, "logo.png" giving
            // "logo.png/logo.png".
            String folder = urlImage.split("_")[0];
            String imagePath = folder + "/" + urlImage;
            ImageView imageErrorView = dialog.findViewById(R.id.imageErrorDialog);
            Glide.with(dialog.getContext())
                    .load(imagePath)
                    .into(imageErrorView);
        }

        // Each colour string goes to Color.parseColor, which accepts forms such as "#RRGGBB" or
        // "#AARRGGBB" and throws IllegalArgumentException for a string it cannot read.
        if (app_dialog_error_background_color != null) {
            CardView cardView = dialog.findViewById(R.id.cardDialogError);
            cardView.setCardBackgroundColor(Color.parseColor(app_dialog_error_background_color));
        }

        if (app_image_close_color != null) {
            ImageView closeImage = dialog.findViewById(R.id.btnDialogClose);
            closeImage.setColorFilter(Color.parseColor(app_image_close_color), PorterDuff.Mode.SRC_IN);
        }

        // The listener field is read when the dialog is dismissed, not now, so
        // setOnDismissListener still takes effect if called after create.
        dialog.setOnDismissListener(di -> {
            if (onDismissListener != null)
                onDismissListener.onDismiss(di);
        });

        TextView tTitle = dialog.findViewById(R.id.titleError);
        TextView tMessage = dialog.findViewById(R.id.messageError);

        if (app_dialog_error_text_color != null && !app_dialog_error_text_color.isEmpty()) {
            tTitle.setTextColor(Color.parseColor(app_dialog_error_text_color));
            tMessage.setTextColor(Color.parseColor(app_dialog_error_text_color));
        }

        // onClose runs before dismiss, so the caller sees the click ahead of the dismiss listener.
        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            if (onButton != null) onButton.onClose();
            dialog.dismiss();
        });

        tTitle.setText(title);
        tMessage.setText(message);

        // A transparent window background leaves only the card's own background visible; the width
        // fills the screen and the height follows the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface di) {

    }

    public interface OnButton {
        void onClose();
    }
    public void setOnButton(OnButton onButton) {
        this.onButton = onButton;
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
