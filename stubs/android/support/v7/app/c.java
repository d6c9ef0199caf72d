package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's shrunk alert dialog and its builder, handing the work on to
 * the platform's AlertDialog.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** The builder: a(int) title, b(CharSequence) message, a(View) view, a(OnClickListener) OK, a(OnCancelListener), a() creates. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        public a a(int titleId) {
            a.title = a.a.getText(titleId);
            return this;
        }

        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener positiveListener) {
            a.positiveListener = positiveListener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener cancelListener) {
            a.cancelListener = cancelListener;
            return this;
        }

        public c a() {
            c dialog = new c(a.a);
            if (a.title != null) {
                dialog.setTitle(a.title);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            if (a.l != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }

    /** The builder's parameters: a the context, l the negative button's text, n its listener. */
    public static class Params {
        public final Context a;
        public CharSequence l;
        public DialogInterface.OnClickListener n;
        CharSequence title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnCancelListener cancelListener;

        Params(Context context) {
            a = context;
        }
    }
}
