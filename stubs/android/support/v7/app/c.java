// Stand-in for the support library's alert dialog as a shrinker named it (c, with its Builder a
// and the builder's params b). The real class can't be had under these names: this one hands the
// builder's settings on to android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder's settings. */
    public static class b {
        public Context a;
        public CharSequence f;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener j;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener m;
        public View n;
    }

    /** The dialog builder. */
    public static class a {
        public final b a = new b();

        public a(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Adds the OK button with its listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.m = listener;
            return this;
        }

        /** Sets the dialog's content view. */
        public a a(View view) {
            a.n = view;
            return this;
        }

        /** Creates the dialog. */
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setTitle(a.f).setMessage(a.h).setView(a.n).setOnCancelListener(a.m);
            if (a.i != null) builder.setPositiveButton(a.i, a.j);
            if (a.k != null) builder.setNegativeButton(a.k, a.l);
            return builder.create();
        }
    }
}
