package com.soldetro.kantalagadjdoll;

import android.content.Context;

/** Gives the title of a screen by its index in activity_000_classes. */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** Returns the screen's title, or the app name for an index that is not listed. */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
