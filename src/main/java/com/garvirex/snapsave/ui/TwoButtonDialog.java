package com.garvirex.snapsave.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garvirex.snapsave.R;

/**
 * A dialog box with a message and two buttons, yes and no by default. Subclasses say what each
 * button does.
 */
public abstract class TwoButtonDialog extends AlertDialog {
    private String mMessage;
    private String mYesText;
    private String mNoText;

    protected TwoButtonDialog(Context context, String message) {
        this(context, message, context.getString(R.string.yes), context.getString(R.string.no));
    }

    protected TwoButtonDialog(Context context, String message, String yesText, String noText) {
        super(context);
        mMessage = message;
        mYesText = yesText;
        mNoText = noText;
    }

    /**
     * Message and buttons are set before super.onCreate, which builds the dialog's views from
     * them. Buttons set by a caller before show() are replaced here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setMessage(mMessage);
        // Back closes the dialog without running either action.
        setCancelable(true);
        setButton(AlertDialog.BUTTON_POSITIVE, mYesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                doYesAction();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, mNoText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                doNoAction();
            }
        });
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after the yes button closed the dialog.
     */
    protected abstract void doYesAction();

    /**
     * Runs after the no button closed the dialog.
     */
    protected abstract void doNoAction();
}
