package com.garvirex.snapsave.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garvirex.snapsave.R;

/**
 * Allows display of a dialog box where the user can only dismiss the dialog by pressing one button.
 */
public abstract class OneButtonDialog extends AlertDialog {
    private String mMessage;
    private Context mContext;

    protected OneButtonDialog(Context context, String message) {
        super(context);
        mMessage = message;
        mContext = context;
    }

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Message and button are set before super.onCreate, which builds the dialog's views from
        // them.
        setMessage(mMessage);
        // Back closes the dialog without running doOkayAction.
        setCancelable(true);
        setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.okay),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is cancelled, firing any cancel listener, before the subclass
                        // action runs.
                        dialog.cancel();
                        doOkayAction();
                    }
                });
        super.onCreate(savedInstanceState);
    }

    /**
     * Do the desired behavior when the button is clicked.
     */
    protected abstract void doOkayAction();
}
