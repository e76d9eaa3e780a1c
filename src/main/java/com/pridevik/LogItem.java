/*
 * Stores one log entry, either as literal text or as a resource id with format arguments, and
 * stamps it with the time it was built. The text is only resolved when getString is given a
 * Context.
 */
package com.pridevik;

import android.content.Context;

/**
 * One log line: plain text, or a string resource with its arguments.
 */
public class LogItem {
    private final String message;
    private final int resId;
    private final Object[] args;
    private final VpnStatus.LogLevel logLevel;
    /**
     * Set when the object is built, in milliseconds since the epoch.
     */
    private final long logtime = System.currentTimeMillis();

    public LogItem(VpnStatus.LogLevel logLevel, String message) {
        this.logLevel = logLevel;
        this.message = message;
        this.resId = 0;
        this.args = null;
    }

    public LogItem(VpnStatus.LogLevel logLevel, int resId, Object... args) {
        this.logLevel = logLevel;
        this.message = null;
        this.resId = resId;
        this.args = args;
    }

    public String getString(Context context) {
        // Text items take this branch, so their resId of 0 is never looked up.
        if (message != null) return message;
        return context.getString(resId, args);
    }

    public VpnStatus.LogLevel getLogLevel() {
        return logLevel;
    }

    public long getLogtime() {
        return logtime;
    }
}
