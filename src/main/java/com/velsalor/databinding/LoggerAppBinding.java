/*
 * Looks up the log list, its card and title, and the VPN state card and its text in an inflated
 * logger_app view once, so callers reach them through final fields instead of repeated lookups.
 */
package com.velsalor.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velsalor.R;

/**
 * View binding of layout/logger_app, written by hand as the Android build would generate it.
 */
public final class LoggerAppBinding {
    public final RecyclerView appLogger;
    public final CardView cardAppLogger;
    public final TextView titleAppLogger;
    public final CardView vpnState;
    public final TextView vpnStateText;

    private LoggerAppBinding(View root) {
        appLogger = root.findViewById(R.id.appLogger);
        cardAppLogger = root.findViewById(R.id.cardAppLogger);
        titleAppLogger = root.findViewById(R.id.titleAppLogger);
        vpnState = root.findViewById(R.id.vpnState);
        vpnStateText = root.findViewById(R.id.vpnStateText);
    }

    /**
     * Each call builds a new holder. findViewById gives null for any id missing from rootView's
     * tree, and that null is stored as is.
     */
    public static LoggerAppBinding bind(View rootView) {
        return new LoggerAppBinding(rootView);
    }
}
