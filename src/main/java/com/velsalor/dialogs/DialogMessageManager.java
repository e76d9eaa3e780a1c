/*
 * Shows the app message from AppConfig in a way chosen by its numeric type: a notification when
 * the app is in the background, otherwise a DialogMessage for types 1, 2 and 3. The static show
 * entry point wraps the whole path in a catch that swallows any exception. Two static flags,
 * shared by every instance, limit the alert and the VPN message to one display each while they
 * stay set. The last handled text is saved under APP_MESSAGE_TEXT, so the welcome type appears
 * only when the text changes.
 */
package com.velsalor.dialogs;

import android.content.Context;

import com.velsalor.AppGLTunnel;
import com.velsalor.R;
import com.config.helper.AndroidHelper;
import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.pridevik.VpnStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public class DialogMessageManager {
    private final Context context;
    /**
     * Set after the first alert dialog; showMessageAlert skips later alerts while it stays true.
     */
    public static final AtomicBoolean alertMessage = new AtomicBoolean(false);
    public static final AtomicBoolean vpnMessage = new AtomicBoolean(false);

    /**
     * @param context El contexto a ser usado
     */
    public static void show(Context context){
        // Any exception from reading config, storage or showing the dialog ends here, with nothing
        // shown and nothing reported.
        try {
            DialogMessageManager messageManager = new DialogMessageManager(context);
            messageManager.showMessage();
        }catch (Exception ex){

        }
    }

    /**
     * @param context El contexto a ser usado
     */
    public DialogMessageManager(Context context) {
        this.context = context;
    }

    private DialogMessage createDialog(){
        return new DialogMessage(this.context);
    }

    /**
     * Returns null for a missing or empty text, which showMessage treats as no message.
     */
    private String getMessage(){
        String app_message_text = null;
        AppConfigHelper.init();
        AppConfig appConfig = AppConfigHelper.getAppConfig();

        if (appConfig != null && appConfig.getApp_message_text() != null && !appConfig.getApp_message_text().isEmpty()){
            app_message_text = appConfig.getApp_message_text();
        }

        return app_message_text;
    }

    private int getMessageType(){
        AppConfigHelper.init();
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        // -1 marks missing config; showMessage skips it just like type 4.
        return (appConfig != null) ? appConfig.getApp_message_type() : -1;
    }

    public void showMessage(){
        //get the mesagge if exists
        String message = getMessage();
        int typeMessage = getMessageType();
        //analizamos el tipo de mensaje para saber cómo mostrarlo.
        if (message != null && typeMessage != 4 && typeMessage != -1){
            //verificamos si la app está en segundo plano
            if (AppGLTunnel.isAppInBackground()){
                // In the background every type becomes a notification, and because the text is
                // still stored afterwards, a welcome with that same text will not later show as a
                // dialog.
                AppGLTunnel.notify(context,
                        context.getString(R.string.message), message,
                        15);
            }else{
                // Types other than 1, 2 and 3 match no case, so nothing is shown, yet the text is
                // still stored below.
                switch (typeMessage){
                    case 1:
                        showMessageWelcome(message);
                        break;
                    case 2:
                        showMessageAlert(message);
                        break;
                    case 3:
                        showMessageVpn(message);
                        break;
                }
            }
            // Stored after showing, so the welcome compares against the message shown before.
            AndroidHelper.storeData("APP_MESSAGE_TEXT", message);
        }
    }

    public void showMessageAlert(String message){
        if (!alertMessage.get()) {
            DialogMessage dialogMessage = createDialog();
            dialogMessage.create(null, message);
            alertMessage.set(true);
        }
    }

    public void showMessageVpn(String message){
        // Shown only while the last VPN state is exactly "CONNECTED"; otherwise the flag stays
        // false and a later call can still show it.
        if (!vpnMessage.get() && VpnStatus.getLastState().equals("CONNECTED")) {
            DialogMessage dialogMessage = createDialog();
            dialogMessage.create(null, message);
            vpnMessage.set(true);
        }
    }

    public void showMessageWelcome(String message){
        if (AppGLTunnel.isAppInBackground()){
            // showMessage sends background cases to a notification first, but a direct call made
            // while in the background throws here; through the static show the exception is
            // swallowed.
            throw new RuntimeException();
        }

        String messageSource = AndroidHelper.retrieveValue("APP_MESSAGE_TEXT");

        // Example: with "Hi" stored and "Hello" in config the dialog shows, then showMessage
        // stores "Hello", so the next run with "Hello" shows nothing.
        if (!message.equals(messageSource)) {
            DialogMessage dialogMessage = createDialog();
            dialogMessage.create(null, message);
        }
    }
}
