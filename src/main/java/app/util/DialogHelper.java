/*
 * Builds AlertDialogs. A static method shows a one-button confirm dialog at once, and an instance
 * uses its stored context to return title-plus-message and title-plus-input builders that have not
 * been shown yet, so callers can add buttons before calling show.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import tw.com.gartavan.app.scss12.schteaapp.R;

public class DialogHelper {

    private final Context context;

    public DialogHelper(Context context) {
        this.context = context;
    }

    /**
     * Only a positive button labelled with R.string.confirm is added; the listener may be null,
     * and the button then only closes the dialog.
     */
    public static void showConfirmDialog(Context context, String title, String message,
                                         DialogInterface.OnClickListener listener) {
        new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, listener)
                .show();
    }

    public android.app.AlertDialog.Builder createDialogBuilder(String title, String msg) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        return builder;
    }

    /**
     * The EditText becomes the dialog's content view, so it must not already have a parent when
     * the dialog is shown.
     */
    public android.app.AlertDialog.Builder createInputDialogBuilder(String title, EditText input) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(input);
        return builder;
    }
}
