// Stand-in for the ad service: it shows no ads. The screen hands it its ad container, which stays
// empty.
package com.soldetro.kantalagadjdoll;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void reload() {
    }
}
