/*
 * Sends broadcasts inside this app, each carrying an int "key" and a string "content", to either
 * the service action or the activity action; any exception from sending is printed and swallowed,
 * so callers never see a failure.
 */
package com.pridevik.receiver;

import android.content.Context;
import android.content.Intent;

public class MessageUtils {

    private static void sendMessage(Context context, String action, int key, String content) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            // Setting the package limits delivery to receivers in this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("key", key);
            intent.putExtra("content", content);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendMessageService(Context context, int key, String content) {
        sendMessage(context, AppActions.BROADCAST_ACTION_SERVICE, key, content);
    }

    public static void sendMessageUI(Context context, int key, String content) {
        sendMessage(context, AppActions.BROADCAST_ACTION_ACTIVITY, key, content);
    }

}
