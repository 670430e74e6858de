package com.soldetro.kantalagadjdoll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and themes from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** Returns the theme resource that the attribute names, or 0 when it names none. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** Returns the primary text colour of the context's theme. */
    public static int getColorFromTheme(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** Returns the colour half way between the given one and the theme's background. */
    public static int blendColors(Context context, int color) {
        int background = getAttrColor(context, android.R.attr.colorBackground);
        return Color.argb(Color.alpha(color),
                (Color.red(color) + Color.red(background)) / 2,
                (Color.green(color) + Color.green(background)) / 2,
                (Color.blue(color) + Color.blue(background)) / 2);
    }

    /** Returns the colour that the theme attribute holds, or 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
