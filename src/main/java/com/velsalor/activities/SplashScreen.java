/*
 * Decides at launch whether to open MainActivity directly or to log in first, then loads the
 * configs before opening it. A new login runs either over HTTP through APIService or, on mobile
 * data with socket mode available, as SocketLogin attempts on background threads, one per carrier
 * entry matched in the bundled config.json. Every path ends in validateLogin on the main thread,
 * which stores the session and starts the config load that ConfigService reports back through
 * onUpdateSuccess while the screen is resumed. The atomic fields are shared between those threads
 * and the UI thread.
 */
package com.velsalor.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.velsalor.BuildConfig;
import com.velsalor.R;
import com.velsalor.adapters.LoginConfigAdapter;
import com.velsalor.dialogs.DialogError;
import com.velsalor.utilities.Connectivity;
import com.velsalor.utilities.SocketLogin;
import com.config.APIService;
import com.config.helper.AndroidHelper;
import com.config.helper.ConfigHelper;
import com.config.services.ConfigService;
import com.config.utilities.JsonParser;
import com.config.utilities.Utils;
import com.google.gson.JsonObject;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreen extends AppCompatActivity implements ConfigService.OnUpdateSuccessListener {

    private Handler handler;
    private JsonObject socketLoginObj;
    private LoginConfigAdapter loginConfigAdapter;
    /**
     * Set once a response passes validateLogin; later responses are then ignored, and later login
     * calls go straight to loading configs.
     */
    private final AtomicBoolean loginSuccess = new AtomicBoolean(false);
    /**
     * Picks how validateLogin loads configs after success: over the socket with socketLoginObj, or
     * through ConfigService.start.
     */
    private final AtomicBoolean socketLoginMode = new AtomicBoolean(false);
    /**
     * Number of parallel socket attempts still running; raised in selectModeLoginApp and lowered
     * as each attempt's thread ends.
     */
    private final AtomicInteger countThreadLogin = new AtomicInteger(0);

    // UI
    private CardView listConfigLoginArea;
    private ListView listView;
    private LinearLayout configLoginArea;
    private LinearLayout modeLogin;
    private Button modeNormal;
    private Button modeSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        handler = new Handler(Looper.getMainLooper());
        loginConfigAdapter = new LoginConfigAdapter(this);

        modeLogin = findViewById(R.id.modeLogin);
        modeNormal = findViewById(R.id.modeNormal);
        modeSocket = findViewById(R.id.modeSocket);
        configLoginArea = findViewById(R.id.configLoginArea);
        listView = findViewById(R.id.listConfigLogin);
        listConfigLoginArea = findViewById(R.id.listConfigLoginArea);

        listView.setAdapter(loginConfigAdapter);

        if (isAppLogged()) {
            startMainActivity();
        } else
            connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so onUpdateSuccess is only wired up while this screen is resumed.
        ConfigService.removeOnResponseListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConfigService.addOnResponseListener(this);
    }

    @Override
    public void onUpdateSuccess(boolean hasUpdate) {
        // Reloads the helper before checking for categories; with none, dismissing the error
        // dialog closes the app's task instead of opening MainActivity.
        ConfigHelper.initialize();
        if (ConfigHelper.getCategories().isEmpty()) {
            // Posted to the main handler so the dialog is built on the UI thread, whichever thread
            // delivers this callback.
            handler.post(() -> showDialogError(
                    getString(R.string.config_not_found),
                    getString(R.string.config_not_found_message),
                    dialogInterface -> finishAffinity()
            ));
        } else startMainActivity();
    }

    /**
     * Synchronized and guarded by loginSuccess, so only the first accepted response stores a
     * session and starts a config load. Success needs a data object, a non-empty response and
     * status 200; the empty response that socketLogin passes when no answer arrived always takes
     * the error branch.
     */
    public synchronized void validateLogin(String response) {

        if (loginSuccess.get())
            return;

        JsonObject responseObj = JsonParser.jsonObject(response);
        JsonObject data = responseObj != null ? responseObj.getAsJsonObject("data") : null;

        if (data != null && !response.isEmpty() && responseObj.get("status").getAsInt() == 200) {

            loginSuccess.set(true);

            AndroidHelper.setToken(data.get("session_token").getAsString());
            AndroidHelper.setUserId(data.get("id").getAsInt());

            if (socketLoginMode.get()) {
                getConfigFromSocket(socketLoginObj);
            } else {
                ConfigService.start(this);
            }
        } else {
            showDialogError(
                    getString(R.string.login_error),
                    getMessageError(response),
                    (onDismissListener) -> {
                        if (socketModeAvailable()) {
                            showModeLogin();
                        } else finishAffinity();
                    }
            );
            closeSocketConfigList();
        }
    }

    private boolean socketModeAvailable() {
        return BuildConfig.SOCKET_MODE && !Utils.loadFileFromAssets(this, "config.json").isEmpty();
    }

    /**
     * Off Wi-Fi with socket mode available, the carrier-based socket login needs READ_PHONE_STATE:
     * if already granted it proceeds at once, otherwise the permission result continues the flow.
     * Every other case uses the HTTP login.
     */
    private void connect() {

        setupButton();

        closeProgress();

        Toasty.info(this, getString(R.string.initializing), Toast.LENGTH_SHORT).show();

        if (!Connectivity.isConnectedWifi(this) && socketModeAvailable()) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                selectModeLoginApp(true);
            } else requestPermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
        } else
            doAppLogin();
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; the grant result goes straight to selectModeLoginApp.
     */
    ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::selectModeLoginApp);

    /**
     * Wi-Fi is checked again, since the permission dialog may have taken time. On mobile data with
     * the permission, one socket attempt starts per carrier name that matches an entry; otherwise
     * it falls back to one carrier-name lookup, then to the HTTP login.
     */
    private void selectModeLoginApp(boolean granted) {

        if (Connectivity.isConnectedWifi(this)) {
            doAppLogin();
            return;
        }

        if (Connectivity.isConnectedMobile(this) && granted) {

            for (String carrier : Connectivity.getCarrierNames(this)) {
                JsonObject config = loginConfigAdapter.getItem(carrier);
                if (config != null) {
                    // Started after the loop, so every attempt is counted before any can end.
                    handler.post(() -> socketLogin(config));
                    countThreadLogin.incrementAndGet();
                }
            }

            if (countThreadLogin.get() > 0)
                return;
        }

        // With countThreadLogin at 0, as on the first pass, socketLogin always validates this
        // attempt's response and its decrement reaches -1, so no HTTP login is posted after it.
        JsonObject config = loginConfigAdapter.getItem(Connectivity.getCarrierName(this));
        if (config != null)
            socketLogin(config);
        else doAppLogin();
    }

    /**
     * Shows progress from any thread, then either loads configs through this entry if a login
     * already succeeded or runs the blocking SocketLogin on a new thread. JSON-null payload and
     * sni become null; host and port must be present.
     */
    private void socketLogin(JsonObject config) {

        runOnUiThread(this::showProgress);

        if (loginSuccess.get()) {
            getConfigFromSocket(config);
            return;
        }

        String payload = !config.get("payload").isJsonNull() ? config.get("payload").getAsString() : null;
        String sni = !config.get("sni").isJsonNull() ? config.get("sni").getAsString() : null;

        SocketLogin socketLogin = new SocketLogin(payload, sni, config.get("host").getAsString(), config.get("port").getAsInt());

        new Thread(() -> {

            String response = socketLogin.login(
                    Utils.loadFileFromAssets(this, "update"),
                    Utils.getDeviceIMEI(getApplicationContext()),
                    Utils.getDeviceData());

            // só recebe resposta valida de uma conexão.
            if (response != null || countThreadLogin.get() <= 1) {
                // A failed attempt is reported only while it is the last one running. Three
                // attempts that all fail: the first two see counts 3 and 2 and are skipped; the
                // third sees 1, posts validateLogin with an empty response, which shows the error
                // dialog, then decrements to 0 and also posts doAppLogin.
                socketLoginMode.set(true);
                // Only an answered attempt's entry is kept for loading the configs.
                if (response != null)
                    socketLoginObj = config;
                handler.post(() -> validateLogin(response != null ? response : ""));
            }

            // When the last attempt ends without any success, the HTTP login runs on the UI thread.
            if (countThreadLogin.decrementAndGet() == 0 && !loginSuccess.get())
                handler.post(this::doAppLogin);
        }).start();
    }

    /**
     * Feeds ConfigService the socket's config answer from a background thread; a null entry or a
     * null answer is passed on as an empty result. Unlike socketLogin, this tolerates missing
     * payload or sni keys.
     */
    private void getConfigFromSocket(JsonObject config) {

        ConfigService configService = new ConfigService(this);

        if (config == null) {
            configService.onResult("");
            return;
        }

        String payload = config.get("payload") != null && !config.get("payload").isJsonNull() ? config.get("payload").getAsString() : null;
        String sni = config.get("sni") != null && !config.get("sni").isJsonNull() ? config.get("sni").getAsString() : null;

        SocketLogin socketLogin = new SocketLogin(payload, sni, config.get("host").getAsString(), config.get("port").getAsInt());

        new Thread(() -> {

            // Sends the token and user id that validateLogin stored, so this runs only after a
            // successful login.
            String response = socketLogin.loadConfig(
                    AndroidHelper.getToken(), Utils.getDeviceIMEI(getApplicationContext()),
                    Utils.getDeviceData(), String.valueOf(AndroidHelper.getUserId()));

            configService.onResult(response != null ? response : "");

        }).start();
    }

    /**
     * After a successful login, this only starts the config load. Otherwise it posts the bundled
     * update asset to raw/auth.php and hands the answer to validateLogin with socket mode cleared.
     */
    private void doAppLogin() {

        showProgress();

        if (loginSuccess.get()) {
            ConfigService.start(this);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>() {{
            put("update", Utils.loadFileFromAssets(SplashScreen.this, "update"));
        }};

        APIService service = new APIService(this, params);
        service.setOnResponseDataListener(response -> {
            socketLoginMode.set(false);
            validateLogin(response);
        });
        service.execute("raw/auth.php");
    }

    private String getMessageError(String response) {
        JsonObject responseObj = JsonParser.jsonObject(response);
        JsonObject data = responseObj != null ? responseObj.getAsJsonObject("data") : null;
        return data != null ? data.get("error").getAsString() : getString(R.string.login_error_message);
    }

    private void showDialogError(String title, String message, DialogInterface.OnDismissListener listener) {
        DialogError dialog = new DialogError(this);
        dialog.setOnDismissListener(listener);
        dialog.create(title, message);
    }

    /**
     * finishAffinity closes this screen and the activities beneath it in the task, so Back from
     * MainActivity does not return here.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }

    /**
     * A first run or a version change stores the app's version and forces a fresh login, even when
     * a token is stored. For example, a stored "3.3.2" becomes "3.3.3" and the method returns false.
     */
    private boolean isAppLogged() {
        ConfigHelper.initialize();

        final String prevVersion = AndroidHelper.retrieveValue("APP_VERSION_NAME");

        if (prevVersion.isEmpty() || !BuildConfig.VERSION_NAME.equals(prevVersion)) {
            AndroidHelper.storeData("APP_VERSION_NAME", BuildConfig.VERSION_NAME);
            return false;
        } else
            return !AndroidHelper.getToken().isEmpty() && ConfigHelper.getCategories().size() > 0;
    }

    /*---------UI-----------*/

    private void showModeLogin() {
        closeProgress();
        listConfigLoginArea.setVisibility(View.VISIBLE);
        closeSocketConfigList();
        modeLogin.setVisibility(View.VISIBLE);
    }

    private void setupButton() {

        modeNormal.setOnClickListener(view -> {
            modeLogin.setVisibility(View.GONE);
            doAppLogin();
        });

        modeSocket.setOnClickListener(view -> showSocketConfigList());
    }

    private void showSocketConfigList() {
        listConfigLoginArea.setVisibility(View.VISIBLE);
        configLoginArea.setVisibility(View.VISIBLE);
        // Replaced on each reveal; picking an entry hides the chooser and starts a socket login
        // with it, without touching countThreadLogin.
        listView.setOnItemClickListener((parent, view, i, l) -> {
            closeModeLogin();
            socketLogin(loginConfigAdapter.getItem(i));
        });
    }

    private void closeModeLogin() {
        listConfigLoginArea.setVisibility(View.GONE);
        modeLogin.setVisibility(View.GONE);
    }

    private void closeSocketConfigList() {
        configLoginArea.setVisibility(View.GONE);
    }

    private void showProgress() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    private void closeProgress() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
