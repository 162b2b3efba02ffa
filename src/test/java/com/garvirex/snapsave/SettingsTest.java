/*
 * Drives the settings screen end to end under Robolectric, against a stub API server that setUp
 * starts for each test, with the app logged in through its own login screen. Most tests make
 * accounts by direct requests and open settings from home's menu. They act through taps and
 * typing, then check up to three places: the screen dump, the default shared preferences, and the
 * account as the server holds it, read back through updates(). mApp is set inside each test and
 * may still be null at tearDown. The static logIn, waitFor and sendSnap are also used from other
 * tests in the package.
 */
package com.garvirex.snapsave;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.ui.CanvasView;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.JsonObject;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings' jobs from the app's start, logged in through the login screen: opening from home, the
 * account rows, email and privacy, the video, notification and editor prefs, the changelog and
 * links, verifying the mobile number, clearing the feed and logging out; then the rules of the
 * rate row and of the privacy values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest {

    /**
     * A fresh stub server for each test, stopped at the very end of tearDown.
     */
    private ApiServer mServer;
    private AppDriver mApp;
    /**
     * alice's token, set only by openSettings and the feed test; updates() signs its request with
     * it, so a test that never sets it must not call updates().
     */
    private String mToken;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails before launching leaves mApp null; the check keeps tearDown from
        // throwing here, which would skip stopping the server.
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** Starts the app and logs in as the account through the login screen; home is shown. */
    static AppDriver logIn(String username) throws Exception {
        // The whole sequence runs from a cold launch: splash, the Log In button, the form and its
        // submit; the switch to home may lag, so waitFor polls for it.
        AppDriver app = AppDriver.launch().tap("Log In").type("login_username_email", username)
                .type("login_password", "secret1").tap("login_button");
        return waitFor(app, LandingPageActivity.class);
    }

    static AppDriver waitFor(AppDriver app, Class<?> screen) throws Exception {
        // Gives up after 100 rounds of 100 ms settling, about 10 seconds of app time, and stops as
        // soon as the wanted activity is current.
        for (int i = 0; i < 100 && !screen.isInstance(app.activity); i++) {
            app.settle(100);
        }
        // The screen dump is the failure message, so a wrong screen shows what was there; a last
        // 300 ms settle lets the new screen finish before the caller acts.
        assertEquals(app.screen(), screen, app.activity.getClass());
        return app.settle(300);
    }

    /** alice made by the test's own requests, logged in, settings opened from home's menu. */
    private void openSettings() throws Exception {
        // The token is kept so that updates() can read back what the settings screen sent.
        mToken = SendTest.account("alice");
        mApp = logIn("alice").menu("Settings");
        assertEquals(SettingsActivity.class, mApp.activity.getClass());
    }

    private JsonObject updates() throws Exception {
        // alice's account as the server now holds it; tests compare its fields with the changes
        // made on screen.
        return SendTest.post("/bq/updates", mToken, "username", "alice");
    }

    private SharedPreferences prefs() {
        // The prefs file the settings rows are checked against; tests read it directly instead of
        // through the screen.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private boolean shows(String text) {
        return mApp.screen().contains("] " + text + "\n") || mApp.screen().endsWith("] " + text);
    }

    @Test
    public void opensFromHomeAndBackKeepsTheUserLoggedIn() throws Exception {
        openSettings();
        // The system back key and the screen's own back area both return home; neither may log the
        // user out.
        mApp.back();
        assertEquals(LandingPageActivity.class, mApp.activity.getClass());
        assertTrue(User.getInstance(mApp.activity).isLoggedIn());
        mApp.menu("Settings").tap("settings_back_button_area");
        assertEquals(LandingPageActivity.class, mApp.activity.getClass());
    }

    @Test
    public void showsTheAccountRows() throws Exception {
        SendTest.account("alice");
        // Set on the server before login, so the number is in what the app receives; the row is
        // expected to show 5551234567 as 555-123-4567.
        mServer.setMobile("alice", "5551234567");
        mApp = logIn("alice").menu("Settings");
        // The rows a fresh account should show: name, mobile, email, the two privacy values and
        // the version line.
        for (String row : new String[] {"alice", "555-123-4567", "alice@example.com", "Everyone", "My Friends",
                "Version 1.0-beta Snapsave"}) {
            assertTrue(row + " in " + mApp.screen(), shows(row));
        }
        // Video opens a sub-page whose title reads Video and whose rows include the default,
        // Standard.
        mApp.tap("Video");
        assertEquals("Video", ((android.widget.TextView) mApp.find("settings_title")).getText().toString());
        assertTrue(mApp.screen(), shows("Video quality") && shows("Front camera orientation") && shows("Standard"));
    }

    @Test
    public void changesEmailAndPrivacyOnTheServer() throws Exception {
        openSettings();
        mApp.tap("email").type("alice@example.com", "alice@example.org").tap("Save");
        // Save is confirmed by a toast; the server check waits until the privacy taps, so one
        // updates() request covers all three changes.
        assertEquals("Your settings have been saved.", mApp.toast());
        mApp.tap("snap_privacy").tap("My Friends").tap("story_privacy").tap("Custom");
        JsonObject account = updates();
        assertEquals("alice@example.org", account.get("email").getAsString());
        // Snap privacy goes to the server as an index (My Friends is 1), while story privacy goes
        // as an upper-case name.
        assertEquals(1, account.get("snap_p").getAsInt());
        assertEquals("CUSTOM", account.get("story_privacy").getAsString());
        // The next sync brings the same values back.
        mApp.back().tap("feed_refresh_button").settle(1000).menu("Settings");
        assertTrue(mApp.screen(), shows("alice@example.org") && shows("My Friends") && shows("Custom"));
    }

    @Test
    public void videoNotificationAndEditorChoicesAreSaved() throws Exception {
        openSettings();
        // Low and Rotated 180° are each stored as index 1; the -1 default tells a missing key
        // apart from index 0.
        mApp.tap("Video").tap("video_quality").tap("Low").tap("camera_orientation").tap("Rotated 180°");
        assertEquals(1, prefs().getInt("videoQuality", -1));
        assertEquals(1, prefs().getInt("videoOrientation", -1));
        mApp.back().tap("Notifications");
        CheckBox general = (CheckBox) mApp.find("notification_settings_general_checkbox");
        assertTrue(general.isChecked());
        general.performClick();
        // Lets 400 ms of the app's clock run before the pref is read.
        mApp.pass(400);
        // Each default here is the opposite of the expected value, so a missing key fails the
        // check too.
        assertFalse(prefs().getBoolean("notificationsEnabled", true));
        for (String box : new String[] {"vibrate", "sound", "led", "wake_screen"}) {
            // With general notifications off, all four detail boxes are disabled.
            assertFalse(box, mApp.find("notification_settings_" + box + "_checkbox").isEnabled());
        }
        // Checking it again enables the detail boxes again, and then the sound box can turn on
        // notificationSound.
        general.performClick();
        assertTrue(mApp.find("notification_settings_sound_checkbox").isEnabled());
        mApp.tap("notification_settings_sound_checkbox");
        assertTrue(prefs().getBoolean("notificationSound", false));
        mApp.back().tap("settings_enhanced_canvas").tap("Enable").tap("settings_enhanced_keyboard").tap("Enable");
        assertTrue(prefs().getBoolean("enhancedCanvasEnabled", false));
        assertTrue(prefs().getBoolean("enhancedKeyboardEnabled", false));
        // Turning the keyboard off leaves the canvas on: the two enhanced prefs are independent.
        mApp.tap("settings_enhanced_keyboard").tap("Disable");
        assertFalse(prefs().getBoolean("enhancedKeyboardEnabled", true));
        assertTrue(((CheckBox) mApp.find("settings_enhanced_canvas_checkbox")).isChecked());
    }

    /** The enhanced canvas is a beta feature: a release's version name has no marker. */
    @Test
    public void enhancedCanvasIsUsedInABetaBuildOnly() throws Exception {
        openSettings();
        // The canvas is enabled once, so the only thing that varies between rounds is the version
        // name.
        mApp.tap("settings_enhanced_canvas").tap("Enable").back();
        SnapsaveApplication application = (SnapsaveApplication) RuntimeEnvironment.getApplication();
        for (String version : new String[] {"2.0", "2.0-beta"}) {
            // Robolectric's package info can be changed in place; each round rewrites the version
            // name before a photo is taken.
            shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                    .versionName = version;
            Timber.initialize(application);
            SendTest.snapPhoto(mApp, Color.BLUE);
            View canvas = ((ViewGroup) mApp.find("canvas_layout")).getChildAt(0);
            // endsWith("beta") gives the expected case: "2.0" must not get a CanvasView as the
            // layout's first child, and "2.0-beta" must get one.
            assertEquals(version, version.endsWith("beta"), canvas instanceof CanvasView);
            // Closes the picture so the next round starts again from the camera.
            mApp.tap("picture_x").pass(300);
        }
    }

    @Test
    public void showsTheChangelogAndOpensTheBetaLinks() throws Exception {
        openSettings();
        mApp.tap("Changelog");
        assertTrue(mApp.screen(), mApp.screen().contains("Settings for privacy, notifications and video quality."));
        mApp.tap("OK").tap("Beta community").tap("Leave the beta");
        // otherApps records the intents that leave the app, in order: one for each link tapped.
        assertEquals(2, mApp.otherApps.size());
        assertEquals(Intent.ACTION_VIEW, mApp.otherApps.get(0).getAction());
        assertTrue(mApp.otherApps.get(0).getDataString().startsWith("https://plus.google.com/"));
        assertTrue(mApp.otherApps.get(1).getDataString().startsWith("https://play.google.com/apps/testing/"));
    }

    @Test
    public void verifyingTheMobileOpensTheSmsAppWithTheKey() throws Exception {
        openSettings();
        mApp.tap("mobile_number");
        assertTrue(mApp.screen(), shows("Send a text to confirm your mobile number?"));
        // The expected number and key come from the server's account, not from the screen.
        mApp.tap("Send");
        JsonObject account = updates();
        Intent sms = mApp.otherApps.get(0);
        assertEquals("smsto:" + account.get("snapchat_phone_number").getAsString(), sms.getDataString());
        // The key must appear in parentheses inside the message body.
        assertTrue(sms.getStringExtra("sms_body").contains("(" + account.get("mobile_verification_key").getAsString() + ")"));
    }

    @Test
    public void clearingTheFeedKeepsItEmptyAfterASync() throws Exception {
        String bob = SendTest.account("bob");
        mToken = SendTest.account("alice");
        // bob sends alice a snap by direct requests before she logs in, so her first feed has
        // exactly one row.
        sendSnap("bob", bob, "alice");
        mApp = logIn("alice");
        assertEquals(1, ((ListView) mApp.find("feed_list")).getAdapter().getCount());
        mApp.menu("Settings").tap("Clear feed").tap("Yes");
        assertEquals("Feed cleared", mApp.toast());
        mApp.back();
        assertEquals(0, ((ListView) mApp.find("feed_list")).getAdapter().getCount());
        mApp.tap("feed_refresh_button").settle(1000);
        ((LandingPageActivity) mApp.activity).changePage(0);
        mApp.pass(600);
        assertEquals(0, ((ListView) mApp.find("feed_list")).getAdapter().getCount());
        // The server's snap list is empty too, so the clear reached the server and a sync has
        // nothing to bring back.
        assertEquals(0, updates().getAsJsonArray("snaps").size());
    }

    @Test
    public void loggingOutShowsTheSplashPageAndTheNextStartIsLoggedOut() throws Exception {
        openSettings();
        mApp.tap("Log out").tap("Yes").settle(500);
        assertEquals(SplashPageActivity.class, mApp.activity.getClass());
        // A true default makes a missing key fail as well.
        assertFalse(prefs().getBoolean("snapchatUserIsLoggedIn", true));
        // The server ended the session: the old token is refused.
        assertFalse(updates().get("logged").getAsBoolean());
        mApp.close();
        // A new launch with the same prefs must open at the splash page, not at home.
        mApp = AppDriver.launch();
        assertEquals(SplashPageActivity.class, mApp.activity.getClass());
    }

    @Test
    public void theRateRowShowsAfterAWeekAndAThousandSnaps() throws Exception {
        openSettings();
        assertEquals(View.GONE, mApp.activity.findViewById(R.id.rate_snapchat_button).getVisibility());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        long day = 24 * 60 * 60 * 1000L;
        // Each case is {age of the last update in ms, snaps sent, expected visibility}. A minute
        // short of 7 days with 1000 snaps hides the row, 8 days with 999 hides it, and 7 days with
        // 1000 shows it. So both limits are needed, and reaching either one exactly counts.
        long[][] cases = {{7 * day - 60000, 1000, View.GONE}, {8 * day, 999, View.GONE}, {7 * day, 1000, View.VISIBLE}};
        for (long[] c : cases) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                    .lastUpdateTime = System.currentTimeMillis() - c[0];
            User.getInstance(mApp.activity).setNumSnapsSent((int) c[1]);
            // Reopening settings makes the screen decide the row's visibility again with the new
            // values.
            mApp.back().menu("Settings");
            assertEquals(c[0] + "/" + c[1], c[2], mApp.activity.findViewById(R.id.rate_snapchat_button).getVisibility());
        }
        mApp.tap("Rate Snapsave").tap("OK");
        // The rate dialog's OK opens a link to the app's details page.
        assertTrue(mApp.otherApps.get(0).getDataString().contains("details?id="));
    }

    @Test
    public void privacyGoesAsIndexAndStoryPrivacyAsName() throws Exception {
        openSettings();
        mApp.tap("story_privacy").tap("Everyone");
        assertEquals("EVERYONE", updates().get("story_privacy").getAsString());
        // Locally, Everyone is stored as index 0, while the server got the name EVERYONE.
        assertEquals(0, User.getInstance(mApp.activity).getStoryPrivacySetting());
        // The server takes 0 and 1 for snaps; its refusal of "2" is shown, and a sync restores 0.
        mApp.tap("snap_privacy").tap("Custom");
        // The server's refusal reaches the user as this message.
        assertTrue(mApp.screen(), shows("Unknown privacy setting."));
        mApp.tap("OK").back().tap("feed_refresh_button").settle(1000).menu("Settings");
        // After OK and a sync, snap privacy is back to 0 and the row reads Everyone.
        assertEquals(0, User.getInstance(mApp.activity).getSnapPrivacySetting());
        assertTrue(mApp.screen(), shows("Everyone"));
    }

    /** Another account uploads an encrypted picture and sends it, by its own requests. */
    static void sendSnap(String from, String token, String to) throws Exception {
        // A small red 36 by 64 picture, saved as a JPEG at quality 90 and encrypted with the
        // class's second key before it is uploaded.
        Bitmap photo = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).encrypt(jpeg.toByteArray());
        // ts is used both as the timestamp and inside req_token; the media id is the sender in
        // upper case, then ~MEDIA, then ts, so bob at ts 123 gives BOB~MEDIA123.
        String ts = Long.toString(System.currentTimeMillis()), mediaId = from.toUpperCase() + "~MEDIA" + ts;
        // Name and value pairs, read two at a time below.
        String[] fields = {"timestamp", ts, "req_token", RequestAuthorization.createRequestAuthorizationToken(token, ts),
                "username", from, "media_id", mediaId, "type", "0"};
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each pair becomes one text part opened by the --XyZ boundary, with CRLF line ends as
        // multipart form data requires.
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The encrypted bytes go last as a file part named data; the --XyZ-- line that follows
        // closes the body.
        body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"data\"; filename=\"data\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        // The upload goes straight to the stub server named by the snapsave.server property, not
        // through the app.
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + "/ph/upload").openConnection();
        http.setDoOutput(true);
        // The boundary declared here must equal the XyZ written into the body.
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // The upload must succeed before send refers to its media id; the snap goes to one
        // recipient with a time of 5 seconds.
        assertEquals(200, http.getResponseCode());
        SendTest.post("/ph/send", token, "username", from, "media_id", mediaId, "recipient", to, "time", "5");
    }
}
