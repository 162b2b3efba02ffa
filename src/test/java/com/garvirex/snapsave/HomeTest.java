/*
 * Runs user-level scenarios against a local ApiServer. Other accounts act through raw multipart
 * posts built by post and signed with RequestAuthorization tokens. The user under test acts
 * through AppDriver on the login screen, the home pager and the feed. Each test first signs
 * accounts up, befriends them and sends snaps through the server. It then logs in and checks the
 * screen, often reading server state back through /bq/updates to see what the app's actions
 * changed. until and wait move the app's clock forward in steps.
 */
package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home (its pages and Back), the feed, viewing a received snap and replying to it, run as users:
 * other accounts sign up, befriend and send through the server as their own apps would; the user
 * logs in through the login screen and pages, taps and holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest {

    /**
     * A test may replace this with a restarted server on the same port; tearDown then stops that
     * one.
     */
    private ApiServer mServer;
    /**
     * Stays null until logIn launches the app; later logIn calls reuse the same driver after
     * logging out.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** Another account's app posts to the server (multipart); token null signs with the static secret. */
    private JsonObject post(String path, String token, Object... params) throws Exception {
        // One timestamp both signs the token and is sent as the timestamp field, so the two always
        // match.
        String ts = Long.toString(System.currentTimeMillis());
        // Name/value pairs in sequence: slots 0 to 3 hold timestamp and req_token, then the
        // caller's params. params must have an even length, or all[i + 1] runs past the end of the
        // array.
        Object[] all = new Object[params.length + 4];
        // A null token picks the static token, which serves requests made before an account has
        // its own token, as in signUp.
        System.arraycopy(new Object[] {"timestamp", ts, "req_token", token == null
                ? RequestAuthorization.createStaticToken(ts) : RequestAuthorization.createRequestAuthorizationToken(token, ts)}, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 2) {
            // A byte[] value is sent as a file part named data; any other value goes through
            // String.valueOf, so age 20 is sent as the text 20.
            boolean file = all[i + 1] instanceof byte[];
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
                    + (file ? "; filename=\"data\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) all[i + 1] : String.valueOf(all[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary carries the extra dashes that end the multipart body.
        body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        connection.getOutputStream().write(body.toByteArray());
        // HttpURLConnection throws from getInputStream on 4xx and 5xx, so error bodies are read
        // from the error stream and still parsed as JSON.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** A new account (password secret1); returns its auth token. */
    private String signUp(String username) throws Exception {
        String email = username + "@example.com";
        // Registration takes two steps, both signed with the static token; only the second answer
        // holds the auth_token.
        post("/bq/register", null, "email", email, "password", "secret1", "age", 20, "birthday", "2000-01-01");
        return post("/ph/registeru", null, "email", email, "username", username).get("auth_token").getAsString();
    }

    private void befriend(String a, String tokenA, String b, String tokenB) throws Exception {
        // Each side adds the other with its own token, so the friendship is made in both
        // directions.
        post("/ph/friend", tokenA, "username", a, "action", "add", "friend", b);
        post("/ph/friend", tokenB, "username", b, "action", "add", "friend", a);
    }

    /** The sender's app uploads the media (encrypted, media type 0 picture or 1 video) and sends it. */
    private void send(String from, String token, String to, String mediaId, int type, String caption) throws Exception {
        // These bytes are the video content; for type 0 they are replaced by a JPEG of a solid 120
        // by 200 picture.
        byte[] media = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        if (type == 0) {
            Bitmap picture = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(30, 140, 220));
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            media = jpeg.toByteArray();
        }
        // The media is encrypted with ENCRYPT_KEY_2 before upload, so the app has to decrypt it
        // when it loads the snap.
        byte[] data = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).encrypt(media);
        post("/ph/upload", token, "username", from, "media_id", mediaId, "type", type, "data", data);
        // The upload and the send are linked by the same media_id. time 3 is the countdown's
        // start, which the tests later read as "3".
        post("/ph/send", token, "username", from, "media_id", mediaId, "recipient", to, "time", 3, "caption_text", caption);
    }

    /** The state (st) of the snaps in the account's feed on the server, newest first. */
    private String states(String username, String token) throws Exception {
        StringBuilder states = new StringBuilder();
        // Appends each snap's st digit in feed order; a single snap in state 1 gives "1".
        for (com.google.gson.JsonElement snap : post("/bq/updates", token, "username", username).getAsJsonArray("snaps")) {
            states.append(snap.getAsJsonObject().get("st").getAsInt());
        }
        return states.toString();
    }

    /** From the app's start: log in through the login screen, then wait for home. */
    private void logIn(String username) throws Exception {
        mApp = mApp == null ? AppDriver.launch() : mApp;
        mApp.tap("Log In").type("login_username_email", username).type("login_password", "secret1").tap("login_button");
        // Login answers in the background, so this waits for home to become the current activity.
        until(() -> mApp.activity instanceof LandingPageActivity);
        mApp.settle(300);
    }

    /** Settles until the condition holds (background requests answering), 20 s at most. */
    private void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Stops as soon as the condition holds. Running out of rounds throws nothing, so the
        // assertion after it reports the failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            mApp.settle(100);
        }
    }

    private void logOut() throws Exception {
        // Logging out needs the confirmation dialog's Yes.
        mApp.menu("Settings").tap("account_actions_logout").tap("Yes").settle(500);
    }

    private LandingPageActivity home() {
        return (LandingPageActivity) mApp.activity;
    }

    private int page() {
        // Page 1 is the camera at start; the feed button leads to page 0 and the friends button to
        // page 2.
        return ((ViewPager) mApp.find("home_pager")).getCurrentItem();
    }

    /** The feed page, through the camera's feed button, once its page has scrolled in. */
    private void openFeed() throws Exception {
        mApp.tap("camera_feed_button").pass(600);
    }

    /** Taps a feed row and waits until its media has loaded. */
    private void load(String title) throws Exception {
        mApp.tap(title);
        // The row's "Press and hold to view" text marks its media as loaded.
        until(() -> mApp.screen().contains("Press and hold to view"));
    }

    /**
     * Lets ms of the app's clock pass without drawing frames: a drawn pressed list row starts a
     * ripple that Robolectric's software canvas runs to its end at once, seconds of clock.
     */
    private void wait(int ms) throws Exception {
        // Steps of 16 ms: wait(700) runs 44 steps, t = 0 to 688, so 704 ms pass before the final
        // settle.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        mApp.settle(100);
    }

    private String text(String id) {
        return ((TextView) mApp.find(id)).getText().toString();
    }

    /** Whether the view with this id name is on the screen (find only sees shown views). */
    private boolean shown(String id) {
        // Looks the view up by resource name with findViewById, so hidden views are found too.
        // isShown is false when the view or any ancestor is not visible; an id missing from the
        // layout gives a null view and fails here.
        return mApp.activity.findViewById(mApp.activity.getResources().getIdentifier(id, "id", mApp.activity.getPackageName())).isShown();
    }

    @Test
    public void homeShowsTheCameraFirstAndPagesBySwipesButtonsAndBack() throws Exception {
        signUp("bob");
        logIn("bob");
        assertEquals(1, page());
        // A positive swipe fraction moves to page 0 and a negative one to page 2; Back from either
        // side returns to page 1.
        mApp.swipe("home_pager", 0.8f);
        assertEquals(0, page());
        mApp.back();
        assertEquals(1, page());
        mApp.swipe("home_pager", -0.8f);
        assertEquals(2, page());
        mApp.back();
        openFeed();
        assertEquals(0, page());
        // The second Back returns from the feed to the camera before the friends button is tapped.
        mApp.back().tap("camera_my_friends_button");
        assertEquals(2, page());
        mApp.back();
        assertTrue(home().isCameraFragmentShowing());

        // Back leaves an open search first, then the screens stacked above the pages.
        mApp.tap("camera_take_snap_button");
        // Taking a snap and choosing send stacks the preview and the send list, hence level 2 with
        // the search bar open.
        mApp.tap("picture_send_pic").tap("send_to_action_bar_search_button");
        assertEquals(2, home().getFragmentStackLevel());
        assertTrue(shown("send_to_action_bar_search_bar"));
        // The first Back only closes the search; the two stacked screens stay.
        mApp.back();
        assertFalse(shown("send_to_action_bar_search_bar"));
        assertEquals(2, home().getFragmentStackLevel());
        mApp.back().back();
        assertEquals(0, home().getFragmentStackLevel());
        assertEquals(1, page());
    }

    @Test
    public void feedListsReceivedSnapsAndRefreshLoadsNewOnes() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob");
        befriend("alice", alice, "bob", bob);
        send("alice", alice, "bob", "ALICE~1", 0, null);
        logIn("bob");
        openFeed();
        // The whole screen text is the assertion message, so a failure shows what the feed held.
        assertTrue(mApp.screen(), mApp.screen().contains("moments ago - Tap to load"));

        send("alice", alice, "bob", "ALICE~2", 0, null);
        mApp.tap("Refresh");
        // Splitting on the hint gives 3 parts once it appears twice, that is, once both snaps have
        // loaded after the refresh.
        until(() -> mApp.screen().split("Press and hold to view").length == 3);
        String feed = mApp.screen();
        assertEquals(feed, 2, feed.split("Press and hold to view").length - 1);
        // The refresh button is back on screen after the refresh has finished.
        assertTrue(shown("feed_refresh_button"));
    }

    @Test
    public void heldSnapShowsWithCaptionAndCountdownThenTheSenderSeesItOpened() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob");
        befriend("alice", alice, "bob", bob);
        send("alice", alice, "bob", "ALICE~1", 0, "hello bob");
        logIn("bob");
        openFeed();
        load("alice");

        // Held with press and timed with wait instead of settle, so a drawn ripple cannot use up
        // the clock.
        mApp.press("alice", true);
        wait(700);
        assertTrue(shown("feed_snap_view"));
        assertEquals("hello bob", text("snap_view_caption"));
        // The countdown starts at the 3 seconds the sender chose; 1000 ms later it shows 2.
        assertEquals("3", text("snap_view_timer"));
        wait(1000);
        assertEquals("2", text("snap_view_timer"));

        // Letting go hides it; the countdown runs on in the row, and its end makes the snap viewed.
        mApp.press("alice", false);
        assertFalse(shown("feed_snap_view"));
        // Either 1 or 2 is accepted, depending on where the countdown stands in its second at
        // release.
        assertTrue(text("feed_item_timer").matches("[12]"));
        // While the countdown runs the sender's feed shows state 1; after 2500 ms more, past the 3
        // seconds, it shows state 2.
        assertEquals("1", states("alice", alice));
        wait(2500);
        assertTrue(mApp.screen(), mApp.screen().contains("Double tap to reply"));
        assertEquals("2", states("alice", alice));

        logOut();
        logIn("alice");
        openFeed();
        assertTrue(mApp.screen(), mApp.screen().contains("bob") && mApp.screen().contains(" - Opened"));
    }

    @Test
    public void doubleTapRepliesToTheSenderWithTheNextSnap() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob");
        befriend("alice", alice, "bob", bob);
        send("alice", alice, "bob", "ALICE~1", 0, null);
        logIn("bob");
        openFeed();
        // A double tap on the row opens the camera, page 1, with a reply event for the sender, and
        // hides the feed button while replying.
        mApp.tap("alice").tap("alice").pass(600);
        assertEquals(1, page());
        assertEquals("alice", home().getReplyEvent().getUsername());
        assertFalse(shown("camera_feed_button"));
        // Back gives up the reply.
        mApp.back();
        assertNull(home().getReplyEvent());
        assertTrue(shown("camera_feed_button"));

        openFeed();
        mApp.tap("alice").tap("alice").pass(600);
        mApp.tap("camera_take_snap_button");
        mApp.tap("picture_send_pic").tap("send_to_bottom_panel_send_button");
        // The reply appears as a second snap in the sender's feed; index 0 is the newer one, so
        // its sn is the replier. Sending clears the reply event.
        until(() -> post("/bq/updates", alice, "username", "alice").getAsJsonArray("snaps").size() == 2);
        JsonArray snaps = post("/bq/updates", alice, "username", "alice").getAsJsonArray("snaps");
        assertEquals(snaps.toString(), "bob", snaps.get(0).getAsJsonObject().get("sn").getAsString());
        assertNull(home().getReplyEvent());
    }

    @Test
    public void feedStatusLinesFollowEachSnapsState() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob"), carol = signUp("carol");
        befriend("alice", alice, "bob", bob);
        befriend("alice", alice, "carol", carol);
        send("alice", alice, "bob", "ALICE~1", 0, null);
        send("alice", alice, "bob", "ALICE~2", 0, null);
        send("alice", alice, "carol", "ALICE~3", 0, null);
        // Bob's other app reads his feed and views the first snap there.
        JsonArray bobs = post("/bq/updates", bob, "username", "bob").getAsJsonArray("snaps");
        // Index 1 is the older snap, ALICE~1, because the list is newest first.
        String first = bobs.get(1).getAsJsonObject().get("id").getAsString();
        // Marks that snap through update_snaps, as the recipient's other app would, before the app
        // under test ever sees it.
        post("/bq/update_snaps", bob, "username", "bob", "json", "{\"" + first + "\":{\"c\":0,\"t\":1}}");

        logIn("alice");
        openFeed();
        String feed = mApp.screen();
        // (?s) lets dot match newlines. Newest first, the sender sees carol's snap as Sent, bob's
        // second as Delivered and bob's first as Opened.
        assertTrue(feed, feed.matches("(?s).*carol\n.* - Sent\n.*bob\n.* - Delivered\n.*bob\n.* - Opened\n.*"));
        logOut();
        logIn("bob");
        openFeed();
        feed = mApp.screen();
        // The recipient sees the newer snap as unloaded and the one marked on the server as
        // already viewed elsewhere.
        assertTrue(feed, feed.matches("(?s).*alice\n.* - Tap to load\n.*alice\n.* - Already viewed in official app\n.*"));
    }

    @Test
    public void failedLoadsAndRefreshesAreShown() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob");
        befriend("alice", alice, "bob", bob);
        send("alice", alice, "bob", "ALICE~1", 0, null);
        logIn("bob");
        openFeed();
        // The port is the text after the last colon of the base URL, so a new server can later be
        // started at the same address.
        int port = Integer.parseInt(mServer.baseUrl().replaceAll(".*:", ""));
        // With the server down, both the snap load and the feed refresh fail.
        mServer.stop();
        mApp.tap("alice");
        // Once "Loading" is gone, the row must have fallen back to its unloaded text.
        until(() -> !mApp.screen().contains("Loading"));
        assertTrue(mApp.screen(), mApp.screen().contains("Tap to load"));
        mApp.tap("Refresh");
        until(() -> mApp.toast() != null);
        assertEquals("Could not refresh the feed.", mApp.toast());
        assertTrue(shown("feed_refresh_button"));

        // A server that no longer knows the account answers 401.
        mServer = ApiServer.start(port);
        mApp.tap("Refresh");
        // Waits for a toast starting with "Your", since the earlier refresh toast may still be
        // returned.
        until(() -> mApp.toast().startsWith("Your"));
        assertEquals("Your session has expired. Please log in again.", mApp.toast());
    }

    @Test
    public void videoSnapPlaysInTheVideoViewWhileHeld() throws Exception {
        String alice = signUp("alice"), bob = signUp("bob");
        befriend("alice", alice, "bob", bob);
        send("alice", alice, "bob", "ALICE~V", 1, "a video");
        logIn("bob");
        openFeed();
        load("alice");
        mApp.press("alice", true);
        wait(700);
        VideoView video = (VideoView) mApp.find("snap_view_video");
        ShadowVideoView player = shadowOf(video);
        // The player's path contains the media id, so it plays the file for this snap.
        assertTrue(player.getVideoPath(), player.getVideoPath().contains("ALICE~V"));
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals("3", text("snap_view_timer"));
        mApp.press("alice", false);
        // Releasing the hold stops the player and hides the video view.
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        assertFalse(video.isShown());
    }
}
