package com.velsalor.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velsalor.R;

/**
 * View binding of layout/toolbar_main, written by hand as the Android build would generate it.
 */
public final class ToolbarMainBinding {
    public final Toolbar toolbarMain;
    public final TextView toolbarTitle;

    private ToolbarMainBinding(Toolbar toolbarMain, TextView toolbarTitle) {
        this.toolbarMain = toolbarMain;
        this.toolbarTitle = toolbarTitle;
    }

    public static ToolbarMainBinding bind(View rootView) {
        return new ToolbarMainBinding((Toolbar) rootView, rootView.findViewById(R.id.toolbarTitle));
    }
}
