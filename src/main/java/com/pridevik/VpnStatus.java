/*
 * Keeps a process-wide VPN state string, the tunnel mode and an in-memory log, and pushes every
 * change to registered listeners. updateStateString stores the state, maps it to a string resource
 * and a ConnectionStatus, and hands both to each state listener. The log methods wrap text or
 * resources in a LogItem and append it through one synchronized method, which also notifies the
 * log listeners. Every member is static, so all callers share the same state.
 */
package com.pridevik;

import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's state and log, shared by the service thread and the UI.
 */
public class VpnStatus {
    /**
     * Copy-on-write lists let listeners be added or removed while another thread is looping over
     * them to notify, without a ConcurrentModificationException.
     */
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    /**
     * This is a plain list guarded by the class lock, because every access to it goes through a
     * static synchronized method. It grows until clearLog is called.
     */
    private static final List<LogItem> logbuffer = new ArrayList<>();
    /**
     * Volatile, so a state written by the service thread is seen by the UI thread. It starts as
     * DISCONNECTED, which isVPNActive reads as inactive.
     */
    private static volatile String lastState = "DISCONNECTED";
    private static volatile VPNMode vpnMode = VPNMode.SSH;

    public enum LogLevel {
        /**
         * Lower numbers are more severe: ERROR is 1 and DEBUG is 4.
         */
        ERROR(1), WARNING(2), INFO(3), DEBUG(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getInt() {
            return level;
        }
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);

        void onClear();
    }

    /**
     * The contains check keeps a listener from being registered twice and then notified twice.
     */
    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener)) logListeners.add(listener);
    }

    public static String getLastState() {
        return lastState;
    }

    public static boolean isVPNActive() {
        // Any state other than exactly DISCONNECTED counts as active, including STOPPING,
        // AUTH_FAILED or an unknown string.
        return !"DISCONNECTED".equals(lastState);
    }

    public static VPNMode getVpnMode() {
        return vpnMode;
    }

    public static void setVpnMode(VPNMode mode) {
        // A null mode is ignored, so vpnMode is never null.
        if (mode != null) vpnMode = mode;
    }

    /**
     * Unknown states, DISCONNECTED among them, map to the disconnected string. A null state throws
     * NullPointerException from the string switch.
     */
    public static int getLocalizedState(String state) {
        switch (state) {
            case "CONNECTING":
                return R.string.state_connecting;
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "AUTH_FAILED":
                return R.string.auth_failed;
            case "CONNECTED":
                return R.string.vpn_establish;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "STOPPING":
                return R.string.state_stopping;
            default:
                return R.string.state_disconnected;
        }
    }

    /**
     * Groups states into levels: CONNECTING, AUTH and RECONNECTING all give LEVEL_CONNECTING,
     * while anything unlisted, such as STOPPING, gives LEVEL_NOTCONNECTED.
     */
    private static ConnectionStatus getLevel(String state) {
        switch (state) {
            case "CONNECTING":
            case "AUTH":
            case "RECONNECTING":
                return ConnectionStatus.LEVEL_CONNECTING;
            case "WAIT":
                return ConnectionStatus.LEVEL_WAITING;
            case "AUTH_FAILED":
                return ConnectionStatus.LEVEL_AUTH_FAILED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            default:
                return ConnectionStatus.LEVEL_NOTCONNECTED;
        }
    }

    public static void updateStateString(String state, String message) {
        // The state is stored before the listeners run, so a listener that calls getLastState
        // already sees the new value. The Intent passed to listeners is always null.
        lastState = state;
        for (StateListener listener : stateListeners)
            listener.updateState(state, message, getLocalizedState(state), getLevel(state), null);
    }

    public static synchronized LogItem[] getlogbuffer() {
        // Returns a snapshot array, so callers can iterate over it while new items keep arriving.
        return logbuffer.toArray(new LogItem[0]);
    }

    public static synchronized void clearLog() {
        logbuffer.clear();
        // Listeners run while the class lock is held, so a listener that blocks also blocks every
        // logging call.
        for (LogListener listener : logListeners) listener.onClear();
    }

    private static synchronized void newLogItem(LogItem item) {
        // Adding and notifying under one lock means listeners receive items in the same order as
        // the buffer holds them.
        logbuffer.add(item);
        for (LogListener listener : logListeners) listener.newLog(item);
    }

    public static void logInfo(String message) {
        newLogItem(new LogItem(LogLevel.INFO, message));
    }

    public static void logInfo(int resId, Object... args) {
        newLogItem(new LogItem(LogLevel.INFO, resId, args));
    }

    public static void logError(String message) {
        newLogItem(new LogItem(LogLevel.ERROR, message));
    }

    public static void logDebug(String message) {
        newLogItem(new LogItem(LogLevel.DEBUG, message));
    }

    public static void logException(Exception e) {
        // Only String.valueOf of the exception is kept, which is its class and message, without a
        // stack trace.
        newLogItem(new LogItem(LogLevel.ERROR, String.valueOf(e)));
    }

    public static void logInformation() {
        // Logs two INFO lines: the fixed app line, then the device maker, model and Android
        // release.
        logInfo("App: com.velsalor 3.3.3");
        logInfo(String.format("Device: %s %s, Android %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
    }
}
