/*
 * A started service that waits for a broadcast reporting a successful VPN start, then runs three
 * follow-ups: a user check that can stop the tunnel, a silent config refresh and a device
 * validation. The receiver is registered in onCreate and unregistered in onDestroy, so these
 * checks only fire while the service runs. The static helpers start and stop it through plain
 * intents.
 */
package com.velsalor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.velsalor.AppGLTunnel;
import com.velsalor.R;
import com.velsalor.dialogs.DialogError;
import com.velsalor.fragments.utils.ConfigDialog;
import com.velsalor.utilities.Utils;
import com.velsalor.utilities.checker.ManagerCheckUser;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.pridevik.receiver.AppActions;

public class CheckerUserService extends Service {
    private ReceiveMessageHandler messageHandler;
    private Handler handler;

    public static void startServiceCheckUser(Context context) {
        Intent intent = new Intent(context, CheckerUserService.class);
        context.startService(intent);
    }

    public static void stopServiceCheckUser(Context context) {
        Intent intent = new Intent(context, CheckerUserService.class);
        context.stopService(intent);
    }

    /**
     * The check uses the default config's check URL and username, and it is handed a callback that
     * stops the tunnel with the application context, which outlives the activity.
     */
    private void executeCheckUser() {
        Config configDefault = ConfigHelper.getConfigDefault();
        ManagerCheckUser managerCheckUser = new ManagerCheckUser(AppGLTunnel.getActivity(),
                configDefault.getUrl_check_user(), configDefault.getUsername());

        managerCheckUser.setStopVpn(() -> Utils.stopVpnTunnel(getApplicationContext()));
        managerCheckUser.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Handler() binds to the looper of the creating thread, which for a service's onCreate is
        // the main thread.
        if (handler == null)
            this.handler = new Handler();

        if (messageHandler == null)
            messageHandler = new ReceiveMessageHandler();

        // Only BROADCAST_ACTION_ACTIVITY intents reach the receiver, and it ignores every key
        // except the start-success one.
        IntentFilter intentFilter = new IntentFilter(AppActions.BROADCAST_ACTION_ACTIVITY);
        registerReceiver(messageHandler, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the receiver after unregistering stops a second onDestroy from unregistering it
        // again, which Android would reject with IllegalArgumentException.
        if (this.messageHandler != null) {
            unregisterReceiver(messageHandler);
            this.messageHandler = null;
        }
    }

    /**
     * On an invalid result the tunnel is stopped first, then the user is told: by notification
     * while the app is in the background, or by an error dialog on the current activity. If
     * building that dialog throws, a notification is shown instead.
     */
    private void startValidate() {
        CustomerValidate customerValidate = new CustomerValidate(getApplicationContext());
        customerValidate.start(valid -> {
            if (valid) return;

            Utils.stopVpnTunnel(getApplicationContext());
            if (AppGLTunnel.isAppInBackground()) {
                AppGLTunnel.notify(getApplicationContext(), getString(R.string.invalid_device),
                        getString(R.string.invalid_device_text), 20);
            } else {
                try {
                    new DialogError(AppGLTunnel.getActivity()).create(getString(R.string.invalid_device),
                            getString(R.string.invalid_device_text));
                } catch (Exception e) {
                    AppGLTunnel.notify(getApplicationContext(), getString(R.string.invalid_device),
                            getString(R.string.invalid_device_text), 20);
                }
            }
        });
    }

    public class ReceiveMessageHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            // A broadcast without a "key" extra reads as 0 and is ignored unless 0 equals the
            // start-success value.
            int key = intent.getIntExtra("key", 0);
            if (key == AppActions.MSG_STATE_START_SUCCESS) {
                // Both posts run later on the main thread, in posting order. startValidate runs
                // right away, but its request is itself delayed by 500 ms.
                handler.post(() -> executeCheckUser());
                handler.post(() -> ConfigDialog.getUpdates(context,false));
                startValidate();
            }
        }
    }
}
