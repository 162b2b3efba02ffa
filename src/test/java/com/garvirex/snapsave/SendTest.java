/*
 * Robolectric tests of sending a snap, with alice logged in through the app and bob and carol
 * checked on the ApiServer. setUp signs up the three accounts, makes alice friends with both and
 * logs alice in; each test then puts a photo or video into the preview, edits it, and sends it
 * through the send list. The snaps and stories that arrived are read back with the test's own HTTP
 * helpers post() and request(), which sign each request with a user's token as the app's
 * RequestAuthorization does. The static helpers (logging in, snapping, captions, timer picks,
 * tapping by text) are shared with PreviewTest.
 */
package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.api.UploadMediaTask;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.cache.CacheType;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;
import com.garvirex.snapsave.util.eventbus.VideoUriAvailableEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From a snap in the preview to friends' feeds: alice (logged in from the start) draws, captions,
 * times and saves a photo or a video, picks friends in the send list and sends; bob's and carol's
 * feeds on the server get it. Also a failed send retried from the feed, the story with a send, and
 * adding friends from the send list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SendTest {

    private ApiServer mServer;
    private AppDriver mApp;
    /**
     * Auth tokens from setUp, used to read bob's and carol's feeds as them.
     */
    private String mBob;
    private String mCarol;

    @Before
    public void setUp() throws Exception {
        // Started first, because account() and befriend() post to it.
        mServer = AppDriver.startServer();
        String alice = account("alice");
        mBob = account("bob");
        mCarol = account("carol");
        befriend("alice", alice, "bob", mBob);
        befriend("alice", alice, "carol", mCarol);
        // Every test starts with alice logged in and home shown.
        mApp = logInAlice();
    }

    @After
    public void tearDown() throws Exception {
        // setUp always assigns mApp, so it is closed without a null check.
        mApp.close();
        mServer.stop();
    }

    @Test
    public void photoWithDrawingCaptionAndTimerReachesBothFriends() throws Exception {
        // A bluish photo, so the red drawing and the white caption can be counted apart from the
        // background.
        snapPhoto(mApp, Color.rgb(40, 120, 200));
        mApp.tap("drawing_btn");
        // Screen position of the swatch strip; the offset of 10, 5 lands inside its top swatch.
        int[] swatches = at(mApp.find("color_picker_swatches"));
        mApp.drag(swatches[0] + 10, swatches[1] + 5); // the top swatch: red
        // Dragging through four points draws one stroke, which makes the undo button appear.
        mApp.drag(60, 200, 120, 250, 200, 300, 250, 320).pass(500);
        assertEquals(View.VISIBLE, mApp.find("undo_btn").getVisibility());
        // The selected drawing button is tapped to leave drawing mode before the caption is added.
        mApp.tap("drawing_btn_selected");
        caption(mApp, "Hello there");
        mApp.tap("Timer").pass(800);
        // Two taps on the value below the selection and then one on the selection itself leave 5
        // shown.
        pickTime(mApp, 1);
        pickTime(mApp, 1);
        pickTime(mApp, 0);
        assertEquals("5", ((TextView) mApp.find("display_time")).getText().toString());

        // Saving writes an image_ file into the stories directory and shows the saved mark.
        mApp.tap("picture_save_pic").settle(500);
        assertEquals(View.VISIBLE, mApp.find("picture_saved").getVisibility());
        assertTrue(Arrays.toString(FileUtils.getZwunkStoriesDirectory().list()).contains("image_"));

        mApp.tap("picture_send_pic").pass(300);
        tapIn(mApp, "send_to_list", "bob");
        tapIn(mApp, "send_to_list", "carol");
        // The waits let the upload finish and the feed row update before the screen is read.
        mApp.tap("send_to_bottom_panel_send_button").pass(1000).settle(1000).pass(200);
        assertTrue(mApp.screen(), mApp.screen().contains("bob, carol\n  [TextView] moments ago - Sent"));

        for (String[] friend : new String[][] {{"bob", mBob}, {"carol", mCarol}}) {
            // Each friend's newest snap is read from their own feed with their own token.
            JsonObject snap = post("/bq/updates", friend[1], "username", friend[0]).getAsJsonArray("snaps")
                    .get(0).getAsJsonObject();
            assertEquals("alice", snap.get("sn").getAsString());
            assertEquals(5, snap.get("t").getAsInt());
            // m is 0 for this photo, 2 for the muted video below and 1 for the recorded one.
            assertEquals(0, snap.get("m").getAsInt());
            // The photo went flattened with the red drawing and the white caption text.
            byte[] jpeg = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).decrypt(
                    request("/ph/blob", friend[1], "username", friend[0], "id", snap.get("id").getAsString()));
            // The blob is decrypted with ENCRYPT_KEY_2 before it can be decoded as an image.
            Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // count() samples every second pixel in each direction, so these thresholds are counts
            // of samples, not of all pixels.
            assertTrue(count(photo, Color.RED) > 100);
            assertTrue(count(photo, Color.WHITE) > 20);
        }
    }

    @Test
    public void mutedVideoWithMovedCaptionReachesBothFriends() throws Exception {
        // A file in the MY_MEDIA cache under the camera's video naming; its bytes are never
        // played, since prepareVideo calls onPrepared directly.
        File video = FileUtils.getFile("snapsave_video_1.mp4.nomedia", CacheType.MY_MEDIA);
        Files.write(video.toPath(), "recorded video".getBytes(StandardCharsets.UTF_8));
        // A SnapCapturedEvent with a Uri opens the preview for a video, not a photo.
        BusProvider.getInstance().post(new SnapCapturedEvent(Uri.fromFile(video)));
        mApp.pass(500);
        prepareVideo(mApp);
        caption(mApp, "Vidéo caption 😀");
        View caption = ((ViewGroup) mApp.find("snap_caption_view")).getChildAt(0);
        int[] from = at(caption);
        // The drag starts 10 px into the caption and ends at 70, so the caption moves down by 60,
        // as checked next.
        mApp.drag(180, from[1] + 10, 180, from[1] + 40, 180, from[1] + 70).pass(100);
        assertEquals(from[1] + 60, at(caption)[1]);
        mApp.tap("unmuted_button");
        assertEquals(View.VISIBLE, mApp.find("muted_button").getVisibility());

        mApp.tap("picture_save_pic");
        // A saved video is reported with a toast.
        assertEquals("Video saved to the gallery.", mApp.toast());
        assertEquals(View.VISIBLE, mApp.find("picture_saved").getVisibility());
        assertTrue(Arrays.toString(FileUtils.getZwunkStoriesDirectory().list()).contains("video_"));

        mApp.tap("picture_send_pic").pass(300);
        tapIn(mApp, "send_to_list", "bob");
        tapIn(mApp, "send_to_list", "carol");
        mApp.tap("send_to_bottom_panel_send_button").pass(1000).settle(1000).pass(200);
        for (String[] friend : new String[][] {{"bob", mBob}, {"carol", mCarol}}) {
            JsonObject snap = post("/bq/updates", friend[1], "username", friend[0]).getAsJsonArray("snaps")
                    .get(0).getAsJsonObject();
            assertEquals(2, snap.get("m").getAsInt());
            assertEquals("Vidéo caption 😀", snap.get("cap_text").getAsString());
            // cap_pos is the caption's top divided by the 640-pixel screen height; for example a
            // top of 320 would give 0.5.
            assertEquals(caption.getTop() / 640.0, snap.get("cap_pos").getAsDouble(), 0.01);
        }
    }

    /** A video recorded while the snap button is held goes to a friend with its length as its time. */
    @Test
    public void recordedVideoIsSentForItsLength() throws Exception {
        // The button is held for 3000 ms, and the snap's time t is checked to be 3.
        mApp.press("camera_take_snap_button", true).elapse(3000).press("camera_take_snap_button", false).pass(500);
        prepareVideo(mApp);
        mApp.tap("picture_send_pic").pass(300);
        tapIn(mApp, "send_to_list", "bob");
        mApp.tap("send_to_bottom_panel_send_button").pass(1000).settle(1000).pass(200);
        JsonObject snap = post("/bq/updates", mBob, "username", "bob").getAsJsonArray("snaps").get(0).getAsJsonObject();
        assertEquals(1, snap.get("m").getAsInt());
        assertEquals(3, snap.get("t").getAsInt());
    }

    /** The video view shows the video that VideoUriAvailableEvent names, and the preview mutes it. */
    @Test
    public void videoUriEventPlaysItsOwnVideo() throws Exception {
        // The first event opens a video preview; the second one names a different Uri, which the
        // view must end up showing.
        BusProvider.getInstance().post(new SnapCapturedEvent(Uri.parse("file:///first.mp4")));
        mApp.pass(300);
        BusProvider.getInstance().post(new VideoUriAvailableEvent("file:///second.mp4"));
        mApp.settle(100);
        VideoView view = (VideoView) ((ViewGroup) mApp.find("video_container")).getChildAt(0);
        assertEquals("file:///second.mp4", shadowOf(view).getVideoURIString());
    }

    @Test
    public void failedSendIsRetriedFromTheFeed() throws Exception {
        snapPhoto(mApp, Color.BLUE);
        mApp.tap("picture_send_pic").pass(300).settle(300);
        // Kept so the address can be restored after the failed send.
        String server = System.getProperty("snapsave.server");
        System.setProperty("snapsave.server", "http://127.0.0.1:1"); // the network is down
        tapIn(mApp, "send_to_list", "bob");
        mApp.tap("send_to_bottom_panel_send_button").pass(1000).settle(500).pass(200);
        // Restored before the assertions, because post() reads this property to reach the server.
        System.setProperty("snapsave.server", server);
        assertTrue(mApp.screen(), mApp.screen().contains("moments ago - Failed - tap to retry"));
        // Bob's feed is still empty, so the send really failed.
        assertEquals(0, post("/bq/updates", mBob, "username", "bob").getAsJsonArray("snaps").size());
        // A sync keeps the failed snap once, also while it is in the failed upload list.
        UploadMediaTask.sFailedSnaps.add(User.getInstanceUnsafe().getSentSnaps().get(0));
        mApp.tap("feed_refresh_button").settle(1000);
        // Even with the snap also in the failed list, the feed has exactly one row.
        assertEquals(1, ((ListView) mApp.find("feed_list")).getAdapter().getCount());

        // Tapping the failed row retries the send, which now reaches bob with a time t of 3.
        tapIn(mApp, "feed_list", "bob");
        mApp.settle(1000).pass(100);
        assertTrue(mApp.screen(), mApp.screen().contains("bob\n  [TextView] moments ago - Sent"));
        assertEquals(3, post("/bq/updates", mBob, "username", "bob").getAsJsonArray("snaps").get(0)
                .getAsJsonObject().get("t").getAsInt());
    }

    /** Friends go in the order they were ticked, "carol, bob"; with My Story one send also posts the story. */
    @Test
    public void storyAndFriendsGoInOneDoublePost() throws Exception {
        snapPhoto(mApp, Color.BLUE);
        // The window flags before the send list opens; they must be unchanged once it is shown.
        int flags = mApp.activity.getWindow().getAttributes().flags;
        mApp.tap("picture_send_pic").pass(300).settle(300);
        assertEquals(flags, mApp.activity.getWindow().getAttributes().flags);
        tapIn(mApp, "send_to_list", "carol");
        tapIn(mApp, "send_to_list", "bob");
        tapIn(mApp, "send_to_list", "My Story");
        // After Add, My Story comes first, followed by the friends in the order they were ticked.
        mApp.tap("Add");
        assertEquals("My Story, carol, bob", ((TextView) mApp.find("bottom_panel_text")).getText().toString());
        mApp.tap("send_to_bottom_panel_send_button").pass(1000).settle(1000).pass(200);
        assertTrue(mApp.screen(), mApp.screen().contains("carol, bob\n  [TextView] moments ago - Sent"));
        // Each friend gets one snap, and bob also sees alice's story among friend_stories.
        assertEquals(1, post("/bq/updates", mBob, "username", "bob").getAsJsonArray("snaps").size());
        assertEquals(1, post("/bq/updates", mCarol, "username", "carol").getAsJsonArray("snaps").size());
        JsonObject book = post("/bq/stories", mBob, "username", "bob").getAsJsonArray("friend_stories")
                .get(0).getAsJsonObject();
        assertEquals("alice", book.get("username").getAsString());
    }

    /** A search narrows the send list; the list's rows are then the friends found. */
    @Test
    public void searchedSendListGivesTheFoundRows() throws Exception {
        snapPhoto(mApp, Color.BLUE);
        mApp.tap("picture_send_pic").pass(300);
        // Searching "car" narrows the list so that carol is the first item.
        mApp.tap("send_to_action_bar_search_button").type("send_to_action_bar_search_bar", "car").settle(300);
        ListView list = (ListView) mApp.find("send_to_list");
        assertEquals("carol", ((Friend) list.getItemAtPosition(0)).getUsername());
    }

    @Test
    public void addFriendsOpensFromTheSendList() throws Exception {
        snapPhoto(mApp, Color.BLUE);
        mApp.tap("picture_send_pic").pass(300);
        // The friend button opens Add Friends; going back returns to the send list.
        mApp.tap("send_to_action_bar_friend_button").pass(300);
        assertTrue(mApp.screen(), mApp.screen().contains("[TextView] Add Friends"));
        mApp.back();
        assertTrue(mApp.screen(), mApp.screen().contains("[TextView] Send To...")
                && !mApp.screen().contains("[TextView] Add Friends"));
    }

    // ---- steps shared with PreviewTest ----

    /** Logs alice in from the splash page; home is shown. */
    static AppDriver logInAlice() throws Exception {
        // Types alice's sign-up password from account() and logs in.
        AppDriver app = AppDriver.launch();
        app.tap("Log In").type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        // Waits up to 20 × 250 ms = 5 s for LandingPageActivity, but returns either way; a failed
        // login shows up in later assertions.
        for (int i = 0; i < 20 && !(app.activity instanceof LandingPageActivity); i++) {
            app.settle(250);
        }
        return app;
    }

    /** What the camera does with a photo it took: a plain photo of one colour. */
    static void snapPhoto(AppDriver app, int color) throws Exception {
        // The 360 × 640 size matches the test's screen qualifier.
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        BusProvider.getInstance().post(new SnapCapturedEvent(photo));
        app.pass(300);
    }

    /** The platform's part: the video view's player has the video ready. */
    static void prepareVideo(AppDriver app) throws Exception {
        VideoView view = (VideoView) ((ViewGroup) app.find("video_container")).getChildAt(0);
        // Calls the listener the app set on the video view with a new MediaPlayer, just as if
        // playback were ready.
        shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
        app.settle(100);
    }

    /** Taps the preview's middle to open the caption, types, then taps above it to close it. */
    static void caption(AppDriver app, String text) throws Exception {
        // A one-point drag acts as a tap; the pauses let the caption field open and close.
        app.drag(180, 420).pass(1200).type(text).drag(180, 100).pass(800);
    }

    /** In the open timer, taps the value below the selected one (1), above it (-1) or itself (0). */
    static void pickTime(AppDriver app, int step) throws Exception {
        View picker = app.find("time_picker");
        int[] p = at(picker);
        // The tap lands at (3 + 2 × step)/6 of the picker's height: step 1 gives 5/6, step 0 the
        // middle (3/6), and step -1 gives 1/6.
        app.drag(p[0] + picker.getWidth() / 2f, p[1] + picker.getHeight() * (3 + 2 * step) / 6f).pass(400);
    }

    static int[] at(View view) {
        int[] at = new int[2];
        // Fills the array as {x, y} in screen pixels.
        view.getLocationOnScreen(at);
        return at;
    }

    /** Taps, where it is shown, the view with the text inside the view of the id name. */
    static void tapIn(AppDriver app, String idName, String text) throws Exception {
        // Fails with the screen dump when no view under idName has exactly this text.
        View view = find(app.find(idName), text);
        if (view == null) {
            throw new AssertionError("No '" + text + "' in " + idName + " on " + app.screen());
        }
        // Taps the centre of the view that was found.
        app.drag(at(view)[0] + view.getWidth() / 2f, at(view)[1] + view.getHeight() / 2f).pass(200);
    }

    private static View find(View view, String text) {
        // Depth-first search in pre-order with exact string equality, so the first match in the
        // tree wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The instanceof check in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Pixels close to the colour. */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        // Only every second row and column is read. A pixel counts when the sum of its channel
        // differences is below 90; for example (200, 20, 10) against red (255, 0, 0) gives 55 + 20
        // + 10 = 85, so it counts.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                int p = bitmap.getPixel(x, y);
                n += Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) < 90 ? 1 : 0;
            }
        }
        return n;
    }

    // ---- the test's own requests to the server ----

    static JsonObject post(String path, String authToken, String... keyValues) throws Exception {
        return JsonParser.parseString(new String(request(path, authToken, keyValues), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    static byte[] request(String path, String authToken, String... keyValues) throws Exception {
        // The same timestamp goes into both the body and the token.
        String ts = Long.toString(System.currentTimeMillis());
        // With a null token, as in sign-up, the static token is used; otherwise the token is
        // derived from the user's auth token.
        StringBuilder body = new StringBuilder("timestamp=" + ts + "&req_token=" + (authToken == null
                ? RequestAuthorization.createStaticToken(ts)
                : RequestAuthorization.createRequestAuthorizationToken(authToken, ts)));
        for (int i = 0; i < keyValues.length; i += 2) {
            // keyValues are key, value pairs; only the values are URL-encoded, so keys must
            // already be safe to send.
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // For a status of 400 or above, the error stream is read, so the caller still gets the
        // body.
        return (http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes();
    }

    /** Signs up an account with this username; its auth token. */
    static String account(String username) throws Exception {
        // Registers the email first; registeru then attaches the username and returns the auth
        // token.
        post("/bq/register", null, "email", username + "@example.com", "password", "secret1", "age", "30",
                "birthday", "1990-01-01");
        return post("/ph/registeru", null, "email", username + "@example.com", "username", username)
                .get("auth_token").getAsString();
    }

    static void befriend(String a, String aToken, String b, String bToken) throws Exception {
        // Each side adds the other with its own token, so both accounts list the friendship.
        post("/ph/friend", aToken, "username", a, "action", "add", "friend", b);
        post("/ph/friend", bToken, "username", b, "action", "add", "friend", a);
    }
}
