/*
 * Tests the account flows end to end: each test starts a fresh ApiServer in setUp, drives the app
 * through AppDriver, and checks what the screens, the saved preferences and the loaded User show.
 * The post helper builds multipart requests as a second device would; account and bobSendsToAlice
 * use it to make accounts, friendships, snaps and stories that the app must then sync. Because
 * requests answer in the background, until repeatedly settles the driver until a condition holds.
 * tearDown closes the app before it stops the server, so no screen is left talking to a stopped
 * server.
 */
package com.garvirex.snapsave;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.model.Friend;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs from the launcher's start: sign up, pick a username, log in, sync, stay logged
 * in; and the rules under them (birthday, request token, saved account).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AccountTest {

    /**
     * A new server is started for each test. restartGoesStraightHomeWithSavedData replaces it, so
     * tearDown stops whichever instance is current.
     */
    private ApiServer mServer;
    /**
     * Stays null until a test launches the app, so tearDown closes it only when it exists.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            // Ends the screens and clears the static User instance and the cache folders, so a
            // later launch loads only what the app saved.
            mApp.close();
        }
        mServer.stop();
    }

    /** A request of another device (multipart); a null token signs with the static secret. */
    private JsonObject post(String path, String token, Object... params) throws Exception {
        String ts = Long.toString(System.currentTimeMillis());
        // The same timestamp is sent as a field and signed, so the two always match.
        String sign = token == null ? RequestAuthorization.createStaticToken(ts)
                : RequestAuthorization.createRequestAuthorizationToken(token, ts);
        // The four fixed fields come first, then the caller's name/value pairs. For example,
        // params ("username", "bob") gives six entries, written as three parts; an odd count of
        // params reads past the end of the array.
        Object[] all = new Object[params.length + 4];
        System.arraycopy(new Object[] {"timestamp", ts, "req_token", sign}, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 2) {
            // A byte[] value becomes a file part named data. Any other value is sent as its
            // String.valueOf text, so the int 0 is sent as "0".
            boolean file = all[i + 1] instanceof byte[];
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
                    + (file ? "; filename=\"data\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) all[i + 1] : String.valueOf(all[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends the form; the server needs it to see the last part.
        body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        http.getOutputStream().write(body.toByteArray());
        // A status of 400 or above is read from the error stream, because getInputStream throws
        // there. Refused requests therefore still return their JSON body.
        byte[] answer = (http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes();
        return JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** An account made by requests; its auth token. */
    private String account(String username) throws Exception {
        // Account creation takes two requests: register with the email, password and birthday,
        // then registeru to pick the username. The second answer's auth_token is what later calls
        // sign with.
        post("/bq/register", null, "email", username + "@example.com", "password", "secret1", "age", "26",
                "birthday", "2000-05-10");
        return post("/ph/registeru", null, "email", username + "@example.com", "username", username)
                .get("auth_token").getAsString();
    }

    /** bob (made by requests) befriends alice, sends her a snap and posts a story. */
    private String bobSendsToAlice(String aliceToken) throws Exception {
        String bob = account("bob");
        // Each side adds the other, so the snap and the story come from a friend.
        post("/ph/friend", bob, "username", "bob", "action", "add", "friend", "alice");
        post("/ph/friend", aliceToken, "username", "alice", "action", "add", "friend", "bob");
        // The upload, the send and the story all use the same media id.
        post("/ph/upload", bob, "username", "bob", "media_id", "bob~1", "type", 0, "data", new byte[] {1, 2, 3});
        post("/ph/send", bob, "username", "bob", "media_id", "bob~1", "recipient", "alice", "time", 5);
        post("/bq/post_story", bob, "username", "bob", "media_id", "bob~1", "client_id", "bob~1", "type", 0,
                "time", 5, "caption_text_display", "", "zipped", 0);
        return bob;
    }

    /** Settles until the condition holds (the first request loads the HTTP classes: slow). */
    private void until(BooleanSupplier condition) throws Exception {
        // Allows at most 60 rounds of 200 ms. On timeout, the assertion message is the screen
        // dump.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            mApp.settle(200);
        }
        assertTrue(mApp.screen(), condition.getAsBoolean());
    }

    private boolean home() {
        return mApp.activity instanceof LandingPageActivity;
    }

    private boolean shows(String text) {
        // screen() lists each text as "  [Class] text" on its own line, so only a whole text
        // matches: "bob" matches "[TextView] bob" but not "[TextView] bobby". The endsWith check
        // covers the last line, which has no newline after it.
        return mApp.screen().contains("] " + text + "\n") || mApp.screen().endsWith("] " + text);
    }

    private void logIn(String username, String password) throws Exception {
        mApp = AppDriver.launch();
        // Leaves the request in flight; callers wait with until for its outcome.
        mApp.tap("Log In").type("login_username_email", username).type("login_password", password)
                .tap("login_button");
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signUpWithBirthdayAndUsernameGoesHome() throws Exception {
        mApp = AppDriver.launch();
        // The email is typed with a capital letter here, while the later login request uses lower
        // case.
        mApp.tap("Sign Up").type("login_username_email", "Alice@example.com").type("login_password", "secret1")
                .tap("signup_birthday_button").pickDate(2000, 5, 10).tap("signup_button");
        until(() -> mApp.activity instanceof PickUsernameActivity);
        mApp.type("pick_username_field", "alice").tap("pick_username_button");
        until(this::home);
        // The check is made by request, as another device, so it tests the account the screens
        // created and not the app's own state.
        JsonObject login = post("/bq/login", null, "username", "alice@example.com", "password", "secret1");
        assertEquals("alice", login.get("username").getAsString());
        assertTrue(prefs().getBoolean("snapchatUserIsLoggedIn", false));
        assertEquals("alice", prefs().getString("currentUser", null));
        // The sign-up screens are gone: Back on home (after the new user's friend screens) leaves the app.
        for (int i = 0; i < 3 && !mApp.activity.isFinishing(); i++) {
            mApp.back();
        }
        assertTrue(mApp.screen(), home() && mApp.activity.isFinishing());
    }

    @Test
    public void birthdayTodayOrLaterIsRefused() throws Exception {
        mApp = AppDriver.launch();
        mApp.tap("Sign Up").type("login_username_email", "alice@example.com").type("login_password", "secret1");
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, while pickDate takes 1-12, hence the + 1.
        mApp.tap("signup_birthday_button").pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH));
        assertEquals(mApp.activity.getString(R.string.login_future_birthday), mApp.toast());
        assertFalse(mApp.find("signup_button").isEnabled());
        mApp.tap("signup_birthday_button").pickDate(2000, 5, 10);
        assertTrue(mApp.find("signup_button").isEnabled());
        // The picked birthday is expected to show as month/day/year.
        assertTrue(shows("05/10/2000"));
    }

    @Test
    public void logInGoesHomeAndLastUsernameIsPrefilled() throws Exception {
        account("alice");
        // The capitalised username must still log in. The name prefilled after logout is expected
        // in lower case.
        logIn("Alice", "secret1");
        until(this::home);
        assertTrue(prefs().getBoolean("snapchatUserIsLoggedIn", false));
        // Logging out goes through the Settings menu and its Yes confirmation, then back to the
        // splash screen.
        mApp.menu("Settings").tap("account_actions_logout").tap("Yes");
        until(() -> mApp.activity instanceof SplashPageActivity);
        assertFalse(prefs().getBoolean("snapchatUserIsLoggedIn", true));
        mApp.tap("Log In");
        assertTrue(mApp.screen(), shows("alice"));
        // With the username prefilled, the focus starts on the password field.
        assertTrue(mApp.find("login_password").isFocused());
    }

    /** The login screen is gone once home shows: Back on home leaves the app. */
    @Test
    public void backOnHomeAfterLoggingInLeavesTheApp() throws Exception {
        account("alice");
        logIn("alice", "secret1");
        until(this::home);
        mApp.back();
        assertTrue(mApp.screen(), home() && mApp.activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndResetOffer() throws Exception {
        account("alice");
        logIn("alice", "wrong99");
        until(() -> shows("That password is incorrect."));
        mApp.tap("Reset password");
        // Reset password hands an ACTION_VIEW intent to another app, which the driver records
        // instead of opening.
        assertEquals(Intent.ACTION_VIEW, mApp.otherApps.get(0).getAction());
        // A message that does not speak of the password offers no reset.
        mApp.type("login_username_email", "nobody").tap("login_button");
        until(() -> shows("We couldn't find an account named nobody."));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog is the error alert; a hidden positive button means no reset is
        // offered.
        assertFalse(alert.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
    }

    @Test
    public void refreshSyncsFriendsSnapsAndStoriesOfAnotherAccount() throws Exception {
        String alice = account("alice");
        logIn("alice", "secret1");
        until(this::home);
        // Bob's data is made only after alice is home, so only the Refresh tap can bring it in.
        bobSendsToAlice(alice);
        mApp.tap("Refresh");
        User user = User.getInstance(mApp.activity);
        // Waits for both the friend row and bob's story collection, since they may arrive at
        // different times.
        until(() -> shows("bob") && user.getFriendStoryCollection("bob") != null);
        // A Friend built from the username alone is expected to equal the synced one.
        assertTrue(user.getFriends().contains(new Friend("bob", null, null)));
        assertEquals(1, user.getSnaps().size());
        // A null toast means the sync reported no error.
        assertEquals(null, mApp.toast());
    }

    @Test
    public void refusedTokenGoesTo401Path() throws Exception {
        String alice = account("alice");
        logIn("alice", "secret1");
        until(this::home);
        // Logging out elsewhere makes the server issue a new token: this one is refused.
        post("/ph/logout", alice, "username", "alice");
        mApp.tap("Refresh");
        // The 401 path shows itself as the authentication error toast.
        until(() -> mApp.activity.getString(R.string.feed_authentication_error).equals(mApp.toast()));
    }

    @Test
    public void restartGoesStraightHomeWithSavedData() throws Exception {
        bobSendsToAlice(account("alice"));
        logIn("alice", "secret1");
        // Waits for the saved-to-database flag too, so closing afterwards loses nothing.
        until(() -> home() && shows("bob") && prefs().getBoolean("informationSavedInDatabase", false));
        mApp.close();
        // With the server stopped, only saved data can fill the restarted app.
        mServer.stop();
        mApp = AppDriver.launch();
        assertTrue(mApp.screen(), home() && shows("bob"));
        User user = User.getInstance(mApp.activity);
        assertEquals("alice@example.com", user.getEmail());
        assertTrue(user.getFriends().contains(new Friend("bob", null, null)));
        assertEquals(1, user.getSnaps().size());
        // A new server is started so that tearDown has one to stop.
        mServer = AppDriver.startServer();
    }
}
