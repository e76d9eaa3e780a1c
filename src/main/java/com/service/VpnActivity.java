/*
 * Asks for the user's VPN consent and then starts the service. On creation with ACTION_MAIN,
 * VpnService.prepare either returns a consent intent, which is launched for a result, or returns
 * null when consent already exists, and onResult then runs at once. The VPN starts only on
 * RESULT_OK; in every case the launcher is unregistered and the activity finishes.
 */
package com.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class VpnActivity extends AppCompatActivity {

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    ActivityResultLauncher<Intent> vpnActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onResult(result.getResultCode()));

    private void onResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            VpnManager.start(this);
        }
        vpnActivityResultLauncher.unregister();
        finish();
    }

    /**
     * Start the VPN if Intent is as expected
     */
    private void startVpnFromIntent() {
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            startVpnPermission();
        }
    }

    /**
     * Start the VPN
     */
    private void startVpnPermission() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // user's first time
            vpnActivityResultLauncher.launch(intent);
        } else {
            // user has permitted
            onResult(RESULT_OK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startVpnFromIntent();
    }

}
