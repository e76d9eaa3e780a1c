/*
 * Shows the app's message dialog at two moments: when a broadcast reports a successful VPN start,
 * and when ConfigAppService reports a finished config response, with a toast added on success.
 * onCreate registers the broadcast receiver and the response listener, and onDestroy removes both.
 * Any other broadcast key clears DialogMessageManager.vpnMessage.
 */
package com.velsalor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.velsalor.AppGLTunnel;
import com.velsalor.R;
import com.velsalor.dialogs.DialogMessageManager;
import com.config.services.ConfigAppService;
import com.pridevik.receiver.AppActions;

import es.dmoral.toasty.Toasty;

public class MessageAppService extends Service implements ConfigAppService.OnResponseListener {
    private ReceiveMessageHandler messageHandler;
    private Handler handler;

    public static void startMessageAppService(Context context) {
        Intent intent = new Intent(context, MessageAppService.class);
        context.startService(intent);
    }

    public static void stopMessageAppService(Context context) {
        Intent intent = new Intent(context, MessageAppService.class);
        context.stopService(intent);
    }

    /**
     * An activity context is preferred so the dialog can attach to a visible window; the
     * application context is used when no activity is available.
     */
    private Context getContext() {
        Context activity = AppGLTunnel.getActivity();
        return activity == null ? AppGLTunnel.getAppInstance().getApplicationContext() : activity;
    }

    private void showMessage() {
        // Posting moves the dialog onto the handler's thread, whatever thread showMessage was
        // called from.
        handler.post(() -> DialogMessageManager.show(getContext()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, so it runs on the service's main thread.
        if (handler == null)
            this.handler = new Handler();

        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();

        IntentFilter intentFilter = new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY);
        registerReceiver(messageHandler, intentFilter);

        // Add listener on response config
        ConfigAppService.addOnResponseListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.messageHandler != null) {
            unregisterReceiver(messageHandler);
            this.messageHandler = null;
        }

        // Remove listener on response config
        ConfigAppService.removeOnResponseListener(this);
    }

    @Override
    public void onResponse(boolean isSuccessful) {
        // The toast shows only on success, but the message dialog is requested either way.
        if (isSuccessful)
            Toasty.success(getApplicationContext(), R.string.settings_updated, Toast.LENGTH_SHORT).show();

        showMessage();
    }

    public class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            int key = intent.getIntExtra("key", 0);
            if (key == AppActions.MSG_STATE_START_SUCCESS) {
                showMessage();
                return;
            }

            // Any broadcast key other than start success resets vpnMessage to false.
            DialogMessageManager.vpnMessage.set(false);
        }
    }
}
