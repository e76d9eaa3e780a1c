/*
 * Inflates activity_main with no parent and looks up each view by id once, keeping the results in
 * public final fields. The included logger and toolbar layouts are wrapped in their own binding
 * objects.
 */
package com.velsalor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.velsalor.R;

/**
 * View binding of layout/activity_main, written by hand as the Android build would generate it.
 */
public final class ActivityMainBinding {
    private final CoordinatorLayout rootView;
    public final ImageView appLogoImage;
    public final LinearLayout areaContact;
    public final CardView cardAppConfig;
    public final CardView cardAppLogo;
    public final ImageView imageContact;
    public final LoggerAppBinding loggerApp;
    public final LinearLayout mainApp;
    public final ToolbarMainBinding toolbar;
    public final View viewColor;

    private ActivityMainBinding(CoordinatorLayout root) {
        rootView = root;
        // findViewById returns null when an id is missing from the layout, and that null stays in
        // the field.
        appLogoImage = root.findViewById(R.id.appLogoImage);
        areaContact = root.findViewById(R.id.areaContact);
        cardAppConfig = root.findViewById(R.id.cardAppConfig);
        cardAppLogo = root.findViewById(R.id.cardAppLogo);
        imageContact = root.findViewById(R.id.imageContact);
        // Included layouts are bound through their own binding classes, starting from each
        // include's root view.
        loggerApp = LoggerAppBinding.bind(root.findViewById(R.id.loggerApp));
        mainApp = root.findViewById(R.id.mainApp);
        toolbar = ToolbarMainBinding.bind(root.findViewById(R.id.toolbar));
        viewColor = root.findViewById(R.id.viewColor);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's root view, which
        // is cast to CoordinatorLayout. The layout's root therefore has to be one.
        return new ActivityMainBinding((CoordinatorLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }
}
