/*
 * Drives the companion-app bridge end to end: each test logs a user into the app, sends it the
 * broadcasts the companion would send through companion(), reads the app's replies from the
 * broadcasts Robolectric recorded, and checks the result on the stub server by acting as the
 * recipients' phones with their own tokens. setUp must run before logging in, because it starts
 * the server and creates alice, bob and carol, with bob and carol as alice's friends; tearDown
 * closes whatever app a test launched and then stops the server.
 */
package com.garvirex.snapsave;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.projectb.Model;
import com.garvirex.snapsave.projectb.ProjectBReceiver;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.JsonArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The companion-app bridge: the test sends the broadcasts the companion app sends and reads the
 * app's answers to it; the recipients' phones are the test's own server requests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BridgeTest {

    /**
     * Both the companion's requests and the app's answers go through this application context, so
     * its shadow holds every broadcast the app sent.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private AppDriver mApp;
    /**
     * Kept so the test can query bob's and carol's inboxes as they would, without logging them
     * into the app.
     */
    private String mBobToken;
    private String mCarolToken;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        String alice = SendTest.account("alice");
        mBobToken = SendTest.account("bob");
        mCarolToken = SendTest.account("carol");
        SendTest.befriend("alice", alice, "bob", mBobToken);
        SendTest.befriend("alice", alice, "carol", mCarolToken);
    }

    @After
    public void tearDown() throws Exception {
        // Guards tests that fail before any app is launched.
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    private void companion(String data) throws Exception {
        mContext.sendBroadcast(new Intent("com.garvirex.snapsave.projectb.ACTION_REQUEST").putExtra("INTENT_DATA", data));
        // Lets the app handle the broadcast and any work it starts before the test asserts on the
        // outcome.
        mApp.settle(500);
    }

    /** The companion's image answer: a 120x200 photo of one colour, as base64 JPEG. */
    private static String photoMessage(int color) throws Exception {
        // 120x200 makes (60, 100) the centre pixel that the first test samples after the round
        // trip.
        Bitmap photo = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return imageMessage(jpeg.toByteArray());
    }

    /** The companion's image answer holding these bytes. */
    private static String imageMessage(byte[] bytes) throws Exception {
        JSONObject image = new JSONObject().put("id", 7).put("name", "photo.jpg").put("size", bytes.length)
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
        // Only the JSON envelope and the image's data field vary; the id, name and size are fixed,
        // and size follows the bytes given.
        return new JSONObject().put(Model.MSG_ID, Model.FILE_DOWN_RESP).put("result", "success")
                .put("downscaledImg", image).toString();
    }

    /** What the app sent the companion, oldest first. */
    private List<String> answers() {
        List<String> data = new ArrayList<String>();
        // The shadow keeps broadcasts in the order they were sent, so the list is oldest first and
        // the last element is the newest answer.
        for (Intent intent : shadowOf(mContext).getBroadcastIntents()) {
            if ("com.garvirex.snapsave.projectb.toprovider".equals(intent.getAction())) {
                data.add(intent.getStringExtra("DATA"));
            }
        }
        return data;
    }

    private JsonArray snapsOfBob() throws Exception {
        return SendTest.post("/bq/updates", mBobToken, "username", "bob").getAsJsonArray("snaps");
    }

    /** Bob's phone downloads a snap's media and decrypts it. */
    private Bitmap bobOpens(String snapId) throws Exception {
        // The request token is built from bob's session token and this same timestamp, so both
        // must match what the form sends.
        String ts = Long.toString(System.currentTimeMillis());
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + "/ph/blob").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("username=bob&id=" + snapId + "&timestamp=" + ts + "&req_token="
                    + RequestAuthorization.createRequestAuthorizationToken(mBobToken, ts)).getBytes(StandardCharsets.UTF_8));
        }
        // The blob comes back encrypted; it is decrypted with the fixed key and then decoded,
        // which yields null if the bytes are not an image.
        byte[] media = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).decrypt(http.getInputStream().readAllBytes());
        return BitmapFactory.decodeByteArray(media, 0, media.length);
    }

    @Test
    public void companionGetsTheFriendListsAndSendsAPhotoThatReachesTheRecipients() throws Exception {
        mApp = SettingsTest.logIn("alice");
        companion(Model.FRIEND_LIST_REQUEST);
        // A single friend-list request produces two answers: the full friend list first, then the
        // best-friend list.
        assertEquals(2, answers().size());
        assertTrue(answers().get(0), answers().get(0).startsWith(Model.FRIEND_LIST_RESPONSE + "\n"));
        // Each friend is one line of two tab-separated fields, here username and display name,
        // both "bob" or "carol".
        assertTrue(answers().get(0), answers().get(0).contains("\nbob\tbob\n") && answers().get(0).contains("\ncarol\tcarol\n"));
        assertTrue(answers().get(1).startsWith(Model.BEST_FRIEND_LIST_RESPONSE + "\n"));

        companion(photoMessage(Color.rgb(200, 60, 40)));
        assertNotNull(((LandingPageActivity) mApp.activity).getSnapCapturedEvent());
        // Sets the view time to 7 seconds, which the server's snap record later shows as t.
        companion(Model.SEND_TIME_SELECTED + "\n7");
        companion(Model.SEND_SNAP_REQUEST + "\nbob\ncarol");
        // Sending runs off the test thread, so the inbox is polled for up to 30 rounds of 100 ms
        // before the count is asserted.
        for (int i = 0; i < 30 && snapsOfBob().size() == 0; i++) {
            mApp.settle(100);
        }
        assertEquals(1, snapsOfBob().size());
        assertEquals("alice", snapsOfBob().get(0).getAsJsonObject().get("sn").getAsString());
        assertEquals(7, snapsOfBob().get(0).getAsJsonObject().get("t").getAsInt());
        Bitmap photo = bobOpens(snapsOfBob().get(0).getAsJsonObject().get("id").getAsString());
        // JPEG at quality 90 shifts colours slightly, so the red channel of 200 is checked within
        // 8.
        assertEquals(200, Color.red(photo.getPixel(60, 100)), 8);
        assertEquals(1, SendTest.post("/bq/updates", mCarolToken, "username", "carol").getAsJsonArray("snaps").size());
        // Once sent, the captured photo is cleared, so a second send request would have nothing to
        // send.
        assertNull(ProjectBReceiver.getSnapCapturedEvent());
    }

    @Test
    public void cancelDropsThePhotoAndALoggedOutOrUnnamedAccountGetsTheError() throws Exception {
        mApp = SettingsTest.logIn("alice");
        // Bytes that are no picture are dropped.
        companion(imageMessage("no picture".getBytes(StandardCharsets.UTF_8)));
        assertNull(ProjectBReceiver.getSnapCapturedEvent());
        companion(photoMessage(Color.BLUE));
        companion(Model.CANCEL_SNAP);
        companion(Model.SEND_SNAP_REQUEST + "\nbob");
        mApp.settle(500);
        // The cancel dropped the blue photo, so the later send request reaches nobody.
        assertEquals(0, snapsOfBob().size());
        assertNull(ProjectBReceiver.getSnapCapturedEvent());

        String error = Model.ERROR_MESSAGE + "\nLog in to Snapsave on your phone first.";
        // Logging out is what makes the next request fail with the error instead of the friend
        // lists.
        mApp.menu("Settings").tap("Log out").tap("Yes").settle(500);
        companion(Model.FRIEND_LIST_REQUEST);
        assertEquals(error, answers().get(answers().size() - 1));
        // The error is also shown on the phone as the notification with id 27782.
        Notification notification = shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(27782);
        assertEquals("Log in to Snapsave", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // A new account that has no username yet is restricted the same way.
        mApp.close();
        mApp = AppDriver.launch().tap("Sign Up").type("login_username_email", "dave@example.com")
                .type("login_password", "secret1").tap("signup_birthday_button").pickDate(2000, 5, 10).tap("signup_button");
        // The new account stops at username selection, which is the state the next request must be
        // refused in.
        SettingsTest.waitFor(mApp, PickUsernameActivity.class);
        companion(Model.FRIEND_LIST_REQUEST);
        assertEquals(error, answers().get(answers().size() - 1));
        // Only the two error answers were ever broadcast, so the dropped image, the cancel and the
        // unanswered send produced no replies to the companion.
        assertEquals(2, answers().size());
    }
}
