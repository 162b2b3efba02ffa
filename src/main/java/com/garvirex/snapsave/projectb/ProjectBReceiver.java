package com.garvirex.snapsave.projectb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.api.SendSnapTask;
import com.garvirex.snapsave.api.UploadMediaTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.SentSnap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.SnapUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;
import com.garvirex.snapsave.util.eventbus.SnapReadyForSendingEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver class for receiving Project b requests
 */
public class ProjectBReceiver extends BroadcastReceiver {

    /**
     * Captured Snap Event
     */
    private static SnapCapturedEvent sSnapCapturedEvent = null;

    /**
     * Snap ready for sending
     */
    private static SnapReadyForSendingEvent sSnapReadyForSendingEvent = null;

    /**
     * Selected Timer value
     * -3 by default
     */
    private static int sTimerSelectedValue = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ProjectBReceiver", "Received an intent!");

        //Proceed if user is loggin in snapchat account yet
        if (!User.getInstance(context).isLoggedIn() || User.getInstance(context).isLoggedIntoSnapkidz()) {
            cancelSnap();
            ProjectBReceiver.sendUserNotLoggedIn(context);
            NotificationManager.generateNotification(context, context.getString(R.string.log_in_to_snapchat), context.getString(R.string.log_in_snapchat_phoneside_message), 27782);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        String data = extras.getString("INTENT_DATA");
        if (data == null)
            return;

        if (data.contains(Model.FRIEND_LIST_REQUEST)) {
                sendFriendList(context);
                    sendBestFriendList(context);
        }

        if (data.contains(Model.FILE_DOWN_RESP)) {
                parseImage(context, data);
        }

        if (data.contains(Model.SEND_TIME_SELECTED)) {
                setSnapTime(data);
        }

        if (data.contains(Model.SEND_SNAP_REQUEST)) {
            sendSnap(context, data);
        }

        if (data.contains(Model.CANCEL_SNAP)) {
                cancelSnap();
        }

    }

    /**
     * Method sends the "Friends" list to api part of the project
     *
     * @param context Context
     */
    private void sendFriendList(Context context) {
        User user = User.getInstance(context);
        List<Friend> friends = user.getFriends();

        Intent intent = new Intent();
        intent.setAction("com.garvirex.snapsave.projectb.toprovider");
        intent.setComponent(new ComponentName("com.garvirex.snapsave.bprovider", "com.garvirex.snapsave.bprovider.backend.ProviderReceiver"));

        // first line is the indicator of response type
        String dataIntent = Model.FRIEND_LIST_RESPONSE + "\n";

        for (Friend f : friends) {
            String username = f.getUsername().replace("\t", "").replace("\n", "");
            dataIntent += username + "\t";

            String displayName = f.getDisplayNameSafe().replace("\t", "").replace("\n", "");
            dataIntent += displayName + "\n";
        }

        intent.putExtra("DATA", dataIntent);
        context.sendBroadcast(intent);
    }

    /**
     * Method sends the "Best" list to api part of the project
     *
     * @param context Context
     */
    private void sendBestFriendList(Context context) {
        User user = User.getInstance(context);
        List<Friend> friends = user.getBests();

        Intent intent = new Intent();
        intent.setAction("com.garvirex.snapsave.projectb.toprovider");
        intent.setComponent(new ComponentName("com.garvirex.snapsave.bprovider", "com.garvirex.snapsave.bprovider.backend.ProviderReceiver"));

        // first line is the indicator of response type
        String dataIntent = Model.BEST_FRIEND_LIST_RESPONSE + "\n";

        for (Friend f : friends) {
            dataIntent += f.getUsername() + "\n";
        }

        intent.putExtra("DATA", dataIntent);
        context.sendBroadcast(intent);
    }

    /**
     * Method to send not logged in warning message to api
     *
     * @param context Context
     */
    public static void sendUserNotLoggedIn(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.garvirex.snapsave.projectb.toprovider");
        intent.setComponent(new ComponentName("com.garvirex.snapsave.bprovider", "com.garvirex.snapsave.bprovider.backend.ProviderReceiver"));
        String dataIntent = Model.ERROR_MESSAGE + "\n" + context.getString(R.string.log_in_snapchat_watchside_message);
        intent.putExtra("DATA", dataIntent);

        context.sendBroadcast(intent);
    }


    /**
     * Parse received image message
     *
     * @param context Context
     * @param data    Json Data of image message
     */
    private void parseImage(Context context, String data) {
        JSONObject obj;
        try {
            obj = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("parseImage() Cannot Convert to Json");
            return;
        }

        ImageFetchModelImpl.ImgRespMsg response = new ImageFetchModelImpl.ImgRespMsg();
        try {
            response.fromJSON(obj);
        } catch (JSONException e) {
            Timber.e("handleFile() Cannot Convert from Json");
            e.printStackTrace();
            return;
        }
        Timber.d("incoming message  indentifier = " + response.getMessageIdentifier());
        Timber.d("Response  result = " + response.getResult() + " with reason as = " + response.getReason());

        /** handle  request if it  successful  */
        if (response.getResult().equalsIgnoreCase("success")) {

            ImageFetchModelImpl.TBModelJson img = response.getDownscaledImg();
            Timber.d("img has come with name = " + img.getName());
            Timber.d("img has come with org size = " + img.getSize());
            Timber.d("img has come with encoded  base64  string lenght = " + img.getData().length());

            ImageStructure image = new ImageStructure(String.valueOf(img.getId()), img.getData(), String.valueOf(img.getSize()), String.valueOf(img.getName()));
            handleReceivedFile(context, image);

        } else {
            Timber.e("Error  response  arrived  for the msg = " + response.getMessageIdentifier());
            Timber.e(" result = " + response.getResult() + " :reason as = " + response.getReason());
        }
    }

    /**
     * handle the file received from api
     *
     * @param context Context
     * @param image   ImageStructure of message
     * @return boolean If Snap was successfully setup.
     */
    private boolean handleReceivedFile(Context context, ImageStructure image) {

        Timber.d("handleReceivedFile() Update  Ui  with  downscaled image named = " + image.mDisplayname);
        Timber.i("handleReceivedFile() base 64 encoded string length received is : " + image.mData.length());

        byte[] decodedString = Base64.decode(image.mData, Base64.NO_WRAP);

        // get the file path
        String filePath;
        File file;
        FileOutputStream fo = null;
        try {
            filePath = context.getFilesDir().getAbsolutePath() + File.separator + image.mDisplayname;
            Timber.i("handleReceivedFile() file Path = " + filePath);

            file = new File(filePath);
            if (!isInsideDirectory(context.getFilesDir(), file)) {
                Timber.e("handleReceivedFile() file path outside of files dir");

                return false;
            }
            file.createNewFile();
            fo = new FileOutputStream(file);
            fo.write(decodedString);
            fo.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Timber.e("handleReceivedFile() FileNotFoundException");

            return false;
        } catch (IOException e) {
            e.printStackTrace();
            Timber.e("handleReceivedFile() IOException");
            SnapMediaUtils.closeStream(fo);

            return false;
        }

        // get FileInputStream
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis == null) {
            Timber.e("Failed to open FileInputStream");
            return false;
        }

        // get bitmap
        Bitmap bitmap = SnapMediaUtils.safeDecodeStream(context, fis);
        SnapMediaUtils.closeStream(fis);
        if (bitmap == null) {
            return false;
        }

        // set up snap
        sSnapReadyForSendingEvent = new SnapReadyForSendingEvent(bitmap);
        String mediaId = (User.getInstanceUnsafe().getUsername() + '~' + UUID.randomUUID()
                .toString()).toUpperCase();
        new UploadMediaTask(context, sSnapReadyForSendingEvent, mediaId).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        sSnapCapturedEvent = new SnapCapturedEvent(deepcopyBitmap(bitmap));
        BusProvider.getInstance().post(sSnapCapturedEvent);

        return true;
    }


    /**
     * Checks whether a file lies within the given directory.
     *
     * @param dir  Base directory
     * @param file File to check
     * @return boolean true if the file resolves to a location inside dir
     * @throws IOException if a canonical path cannot be determined
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String canonicalFilePath = file.getCanonicalPath();
        return canonicalFilePath.startsWith(dirPath + File.separator);
    }


    /**
     * Method to deep-copy a given bitmap
     *
     * @param bitmap Bitmap object to copy.
     * @return Bitmap copied from another bitmap object.
     */
    private Bitmap deepcopyBitmap(Bitmap bitmap) {
        Bitmap copiedBmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                bitmap.getConfig());
        Canvas canvas = new Canvas(copiedBmp);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return copiedBmp;
    }


    /**
     * Set the timer value of snap if a snap is ready for sending.
     *
     * @param data String Timer Selected Command and its value.
     * @return boolean to check whether timer is set or not.
     */
    private boolean setSnapTime(String data) {

        if (sSnapReadyForSendingEvent == null) {
            return false;
        }

        int idx = data.indexOf('\n');

      sTimerSelectedValue = Integer.parseInt(data.substring(idx + 1, data.length()));

        return true;
    }


    /**
     * Send Snap to specific receipients.
     *
     * @param context         Context
     * @param data String of recipients and the sending signal.
     * @return boolean to check whether Snap was sent successfully.
     */
    private boolean sendSnap(Context context, String data) {

        if (sSnapReadyForSendingEvent == null) {
            return false;
        }

        String[] parsedData = data.split("\n");

        String recipientsStr = "";
        String mark = "";
        for (int i = 1; i < parsedData.length; i++) {
            parsedData[i] = parsedData[i].replace("\n", "");
            recipientsStr += mark + parsedData[i];
            mark = ", ";
        }

        sSnapReadyForSendingEvent.setRecipients(recipientsStr);
        sSnapReadyForSendingEvent.setTimerValue(sTimerSelectedValue);

        String currentClientId = UploadMediaTask.getClientId();
        int currentMediaType = UploadMediaTask.getMediaType();

        SentSnap sendingSnap = SnapUtils.createSendingSnap(
                currentClientId,
                currentMediaType,
                sSnapReadyForSendingEvent.getRecipients(),
                sSnapReadyForSendingEvent
        );

        SnapUtils.insertFeedItem(sendingSnap, context);

        if (!UploadMediaTask.isMediaUploading()) {

            if (UploadMediaTask.wasMediaUploadSuccessful()) {
                new SendSnapTask(context,
                        currentClientId,
                        sSnapReadyForSendingEvent.getRecipients(),
                        sSnapReadyForSendingEvent.getStringTimerValue(),
                        sSnapReadyForSendingEvent.getVideoCaptionParameters()
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else {
                sendingSnap.markFailed(sSnapReadyForSendingEvent.getStringTimerValue());
            }

        } else {
            // Still uploading image
            // Alert UploadMediaTask that it should send snap later
            UploadMediaTask.setRecipients(sSnapReadyForSendingEvent.getRecipients());
            UploadMediaTask.setTime(sSnapReadyForSendingEvent.getStringTimerValue());
            UploadMediaTask.setShouldExecuteSendToTask(true);
        }


        cancelSnap();
        return true;
    }

    /**
     * Reset captured snap to null.
     */
    private void cancelSnap() {
        sSnapCapturedEvent = null;
        sSnapReadyForSendingEvent = null;
    }

    /**
     * Returns the current captured picture
     *
     * @return SnapCaptureEvent
     */
    public static SnapCapturedEvent getSnapCapturedEvent() {
        if (sSnapCapturedEvent != null) {
            if (sSnapCapturedEvent.getPhotoBitmap() == null) {
                sSnapCapturedEvent = null;
            }
        }
        return sSnapCapturedEvent;
    }

}
