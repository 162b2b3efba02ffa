package com.garvirex.snapsave.util;

import android.content.Context;
import android.widget.Toast;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.ui.OneButtonDialog;

/**
 * Short ways to tell the user something: a toast, or a dialog with a single okay button.
 */
public class AlertDialogUtils {

    public static void toastIt(int messageResId, Context context) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    public static void toastIt(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the message with an okay button that only closes the dialog.
     */
    public static void showOneButtonAlertDialog(Context context, String message) {
        new OneButtonDialog(context, message) {
            @Override
            protected void doOkayAction() {
                Timber.d("One button dialog closed");
            }
        }.show();
    }
}
