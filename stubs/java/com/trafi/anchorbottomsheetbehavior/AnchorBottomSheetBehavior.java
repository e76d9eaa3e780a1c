// Stand-in for AnchorBottomSheetBehavior (not served by Maven Central): shows and hides the sheet
// view by its state and calls back; no dragging.
package com.trafi.anchorbottomsheetbehavior;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AnchorBottomSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    private final View sheet;
    private final List<BottomSheetCallback> callbacks = new ArrayList<>();
    private int state = STATE_COLLAPSED;
    private int peekHeight;
    private boolean skipCollapsed;
    private boolean hideable;

    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int oldState, int newState);

        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private AnchorBottomSheetBehavior(View sheet) {
        this.sheet = sheet;
    }

    public static AnchorBottomSheetBehavior from(View view) {
        return new AnchorBottomSheetBehavior(view);
    }

    public void setSkipCollapsed(boolean skipCollapsed) {
        this.skipCollapsed = skipCollapsed;
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        if (newState == STATE_COLLAPSED && skipCollapsed) newState = STATE_HIDDEN;
        if (newState == STATE_HIDDEN && !hideable) newState = STATE_COLLAPSED;
        int oldState = state;
        state = newState;
        // Any state but expanded makes the sheet GONE and callbacks fire at once, while the
        // library keeps a collapsed sheet visible at its peek height and settles with animation.
        sheet.setVisibility(newState == STATE_EXPANDED ? View.VISIBLE : View.GONE);
        for (BottomSheetCallback callback : callbacks) {
            callback.onSlide(sheet, newState == STATE_EXPANDED ? 1f : 0f);
            callback.onStateChanged(sheet, oldState, newState);
        }
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }
}
