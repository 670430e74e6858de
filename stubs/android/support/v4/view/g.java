// Stand-in for the support library's MenuItemCompat as a shrinker named it (g). The real class
// can't be had under this name: this one hands on to MenuItem's own action view calls.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
