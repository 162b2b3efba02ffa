package com.garvirex.snapsave.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvirex.snapsave.R;

/**
 * 
 * This is a class that holds all of the methods that interact with the telephony framework of an Android phone
 *
 */
public class TelephonyUtils {

    /**
     * Sends an SMS using the default SMS application
     *
     * @param context  Context of the calling activity
     * @param pSendToNumber  The number to send a text message to
     * @param pMessage  The message body to send
     */
    public static void sendSMS(final Context context, final String pSendToNumber, final String pMessage) {
        // ACTION_VIEW with an smsto: URI opens an SMS app with the number and text filled in.
        // Nothing is sent without the user.
        final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("smsto:" + pSendToNumber));
        // The number and body are set under several extra keys, so apps that read any one of them
        // still get the values.
        sendIntent.putExtra("address", pSendToNumber);
        sendIntent.putExtra("sms_body", pMessage);
        sendIntent.putExtra(Intent.EXTRA_TEXT, pMessage);

        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException anfe) {
            AlertDialogUtils.toastIt(R.string.no_sms_application, context);
        }
    }
}
