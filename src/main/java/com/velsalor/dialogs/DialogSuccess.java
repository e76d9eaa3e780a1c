/*
 * Builds and shows a success popup from the dialog_success layout, styled from AppConfig's success
 * colours, the shared icon colour and an image name. Each create call makes a new Dialog, wires
 * its close button and dismiss listener, sets the title and message, and shows it; close dismisses
 * the one made last. The message may contain HTML, rendered with Html.fromHtml and with clickable
 * links. The image passed to the constructor wins; when it is null, the config's success image is
 * used and kept in the field for later calls.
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

public class DialogSuccess implements DialogInterface.OnDismissListener {

    private final Context context;
    private Dialog dialog;
    private String urlImage;
    /**
     * Public and read at dismiss time, so it can be assigned before or after create.
     */
    public DialogInterface.OnDismissListener onDismissListener;
    /**
     * Run by the close button before dismissing.
     */
    private OnButtonClose onButtonClose;

    public DialogSuccess(Context context, String urlImage) {
        this.context = context;
        this.urlImage = urlImage;
    }

    /**
     * Does nothing before create, or when the last dialog is already dismissed.
     */
    public void close(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    public void create(String title, String message) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_success);

        AppConfig appConfig = AppConfigHelper.getAppConfig();
        //Obtiene los colores de la configuracion
        String app_dialog_success_background_color = (appConfig != null) ? appConfig.getAppDialogSuccessBackgroundColor() : null;
        String app_image_close_color = (appConfig != null) ? appConfig.getIconColor() : null;
        String app_dialog_success_text_color = (appConfig != null) ? appConfig.getApp_dialog_success_text_color() : null;
        // An empty string from the constructor is not null, so it is kept and no image is loaded.
        this.urlImage = this.urlImage == null ? (appConfig != null) ? appConfig.getApp_dialog_image_success() : null : this.urlImage;

        // configure image for dialog
        if (urlImage != null && !urlImage.isEmpty()){
            // Text before the first underscore becomes the folder, so "ok_green.png" loads
            // "ok/ok_green.png"; a name with no underscore repeats itself, "ok.png" giving
            // "ok.png/ok.png".
            String folder = urlImage.split("_")[0];
            String imagePath = folder + "/" + urlImage;
            ImageView imageSuccessView = dialog.findViewById(R.id.imageSuccessDialog);
            Glide.with(dialog.getContext())
                    .load(imagePath)
                    .into(imageSuccessView);
        }

        // Each colour goes through Color.parseColor, which throws IllegalArgumentException for
        // strings it cannot read; the text colour alone is also skipped when empty.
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

        if (app_dialog_success_text_color != null && !app_dialog_success_text_color.isEmpty()) {
            tTitle.setTextColor(Color.parseColor(app_dialog_success_text_color));
            tMessage.setTextColor(Color.parseColor(app_dialog_success_text_color));
        }

        // Needed so that taps on links in the HTML message open them.
        tMessage.setMovementMethod(LinkMovementMethod.getInstance());

        // onClose runs before dismiss, so the dismiss listener fires after it.
        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            if (onButtonClose != null)
                onButtonClose.onClose();
            dialog.dismiss();
        });

        tTitle.setText(title);
        // HTMLHelper.isHtml decides between Html.fromHtml and plain text.
        tMessage.setText(HTMLHelper.isHtml(message) ? Html.fromHtml(message) : message);

        // A transparent window background leaves only the card visible, at full width with the
        // height wrapping the content.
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

    public interface OnButtonClose{
        void onClose();
    }
}
