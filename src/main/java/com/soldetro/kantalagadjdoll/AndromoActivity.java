package com.soldetro.kantalagadjdoll;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays the screen out through setContentView() before the
 * subclass continues, and the theme's primary colour is handed to onToolbarSwatchReady once the
 * screen is created.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells which of the app's themes is in use. */
    public static class ThemeHelper {

        /** Returns whether the application theme's name contains the given name, ignoring case. */
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 as the text colour means the toolbar theme's own colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /** Sets the title shown in the action bar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Finishes the options menu that the subclass inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called with the toolbar's background and text colours, -1 for none. */
    protected void onToolbarSwatchReady(int toolbarSwatchBackColor, int toolbarSwatchTextColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
