/*
 * Shows an informational message with the dialog_success layout, styled from AppConfig's success
 * colours, the shared icon colour and the configured message image. The Dialog is made once in the
 * constructor, and create sets its content view again on each call, so the views are fresh each
 * time while the same Dialog is reused. The message may carry HTML, which is rendered with
 * clickable links, and a null or empty title hides the title view. DialogMessageManager builds one
 * of these per message it shows.
 */
package com.velsalor.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velsalor.R;
import com.bumptech.glide.Glide;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.config.utilities.HTMLHelper;

public class DialogMessage {
    private final Dialog dialog;
    /**
     * Read at dismiss time by the listener installed in create.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public DialogMessage(Context context) {
        dialog = new Dialog(context);
    }

    public void create(String title, String message) {

        // Setting the content view again replaces the views, so colours and handlers from an
        // earlier call do not carry over.
        dialog.setContentView(R.layout.dialog_success);
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        String app_dialog_success_background_color = (appConfig != null) ? appConfig.getAppDialogSuccessBackgroundColor() : null;
        String app_image_close_color = (appConfig != null) ? appConfig.getIconColor() : null;
        String app_dialog_image_url = (appConfig != null) ? appConfig.getApp_dialog_image_message() : null;
        String app_dialog_success_text_color = (appConfig != null) ? appConfig.getApp_dialog_success_text_color() : null;

        // The image comes only from config; text before the first underscore names the folder, so
        // "msg_info.png" loads "msg/msg_info.png".
        if (app_dialog_image_url != null && !app_dialog_image_url.isEmpty()){
            String folder = app_dialog_image_url.split("_")[0];
            String imagePath = folder + "/" + app_dialog_image_url;
            ImageView imageSuccessView = dialog.findViewById(R.id.imageSuccessDialog);
            Glide.with(dialog.getContext())
                    .load(imagePath)
                    .into(imageSuccessView);
        }

        if (app_dialog_success_background_color != null) {
            CardView cardView = dialog.findViewById(R.id.cardDialogSuccess);
            cardView.setCardBackgroundColor(Color.parseColor(app_dialog_success_background_color));
        }

        if (app_image_close_color != null) {
            ImageView closeImage = dialog.findViewById(R.id.btnDialogClose);
            closeImage.setColorFilter(Color.parseColor(app_image_close_color), PorterDuff.Mode.SRC_IN);
        }

        dialog.setOnDismissListener(di -> {
            if (onDismissListener != null)
                onDismissListener.onDismiss(di);
        });

        TextView tTitle = dialog.findViewById(R.id.titleSuccess);
        TextView tMessage = dialog.findViewById(R.id.messageSuccess);

        // LinkMovementMethod makes taps on link spans in the rendered HTML open them.
        tMessage.setMovementMethod(LinkMovementMethod.getInstance());


        if (app_dialog_success_text_color != null && !app_dialog_success_text_color.isEmpty()) {
            tTitle.setTextColor(Color.parseColor(app_dialog_success_text_color));
            tMessage.setTextColor(Color.parseColor(app_dialog_success_text_color));
        }

        // The close button only dismisses; any follow-up work belongs in the dismiss listener.
        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> { dialog.dismiss();  });

        // The title view is hidden rather than left blank when there is no title, which is how
        // every DialogMessageManager message appears, since it passes null.
        if (title == null || title.isEmpty())
            tTitle.setVisibility(View.GONE);

        tTitle.setText(title);
        // Only messages that HTMLHelper.isHtml accepts are parsed with Html.fromHtml; anything
        // else is set as plain text.
        tMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);


        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog.show();
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }
}
