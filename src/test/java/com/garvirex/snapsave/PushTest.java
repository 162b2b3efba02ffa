/*
 * Robolectric tests of how the app handles push messages for alice's account. setUp starts the
 * ApiServer through AppDriver, signs up alice and bob and makes them friends, and each test then
 * logs alice in and calls push() to broadcast intents the way the push service would. Results are
 * read from three places: the NotificationRegistrar and default SharedPreferences, the shadow
 * NotificationManager, and the server. Bob's token lets a test make bob send a snap before or
 * after a push, which decides whether the snap can only arrive through the sync that a push or a
 * tap starts.
 */
package com.garvirex.snapsave;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.garvirex.snapsave.model.ReceivedSnap;
import com.garvirex.snapsave.model.Snap;
import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.notification.GcmMessageReceiver;
import com.garvirex.snapsave.notification.NotificationReceiver;
import com.garvirex.snapsave.notification.NotificationRegistrar;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push: registering with the push service, a push arriving, its notification tapped. The test
 * plays the push service (its broadcasts) and the other accounts' phones (server requests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {

    /**
     * The action a push message is broadcast under; the registration test passes the REGISTRATION
     * action to push() instead.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application mContext = RuntimeEnvironment.getApplication();
    private ApiServer mServer;
    private AppDriver mApp;
    /**
     * Bob's auth token from setUp, needed whenever the test sends a snap as bob.
     */
    private String mBobToken;

    @Before
    public void setUp() throws Exception {
        // The server must be running first, because account() and befriend() send their requests
        // to it.
        mServer = AppDriver.startServer();
        String aliceToken = SendTest.account("alice");
        mBobToken = SendTest.account("bob");
        SendTest.befriend("alice", aliceToken, "bob", mBobToken);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit makes a new instance for each test, so mApp is still null if a test failed before
        // logging in.
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** The push service's broadcast to the app's GcmMessageReceiver (it holds the SEND permission). */
    private void push(String action, String... extras) throws Exception {
        // Granted before every broadcast so that a receiver guarded by this permission still gets
        // the intent.
        shadowOf(mContext).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is the app's package name, so the broadcast is addressed to this app.
        Intent intent = new Intent(action).addCategory(mContext.getPackageName());
        // Extras come as key, value pairs, so the array must have an even length; ("username",
        // "alice", "sender", "bob") gives two extras.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        mContext.sendBroadcast(intent);
        // Gives the receiver, and any sync it starts, time to finish before the caller asserts.
        mApp.settle(800);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so a failed assertion shows
        // what was there instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** Waits (up to 5 s) for a sync to bring alice's phone a snap from bob. */
    private boolean hasSnapFromBob() throws Exception {
        // 50 rounds of 100 ms give the 5 s bound; the user's snaps are read again each round, so a
        // sync that finishes between rounds is seen.
        for (int i = 0; i < 50; i++) {
            for (Snap snap : User.getInstance(mContext).getSnaps()) {
                if (snap instanceof ReceivedSnap && ((ReceivedSnap) snap).getSender().equals("bob")) {
                    return true;
                }
            }
            mApp.settle(100);
        }
        return false;
    }

    private int page() {
        // The tap tests expect index 0, the page they treat as the feed.
        return ((ViewPager) mApp.find("home_pager")).getCurrentItem();
    }

    /**
     * Registration during login, then a renewed id from a REGISTRATION broadcast, must match in
     * the registrar's preferences, the user and the server.
     */
    @Test
    public void homeRegistersForPushAndANewIdIsTakenTheSameWay() throws Exception {
        mApp = SettingsTest.logIn("alice");
        // The registrar keeps the id in its own private preferences file, not in the default
        // preferences read by prefs().
        String id = mContext.getSharedPreferences("NotificationRegistrar", Context.MODE_PRIVATE)
                .getString(NotificationRegistrar.PROPERTY_REG_ID, null);
        assertNotNull(id);
        assertEquals(id, User.getInstanceUnsafe().getNotificationId());
        // The same id must also have reached the server as alice's device token.
        assertEquals(id, mServer.deviceToken("alice"));

        push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "renewed-id");
        assertEquals("renewed-id", mContext.getSharedPreferences("NotificationRegistrar", Context.MODE_PRIVATE)
                .getString(NotificationRegistrar.PROPERTY_REG_ID, null));
        assertEquals("renewed-id", User.getInstanceUnsafe().getNotificationId());
        assertEquals("renewed-id", mServer.deviceToken("alice"));
        // A registration broadcast must not post any notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void pushWhileTheAppIsClosedNotifiesAndSyncsAndTheTapOpensTheFeed() throws Exception {
        mApp = SettingsTest.logIn("alice");
        // Closing the app first shows that the receiver works without home open.
        mApp.close();
        // Bob's snap is already on the server, so the sync started by the push can find it.
        SettingsTest.sendSnap("bob", mBobToken, "alice");

        push(RECEIVE, "username", "alice", "sender", "bob", "text", "bob sent you a snap");
        Notification notification = notifications().getNotification(NotificationReceiver.RECEIVED_SNAP_NOTIFICATION);
        assertEquals("New snap from bob", text(notification, Notification.EXTRA_TEXT));
        // One snap push gives a count of 1.
        assertEquals(1, prefs().getInt("snapsSinceLastOpened", 0));
        assertTrue(hasSnapFromBob());

        mApp.tapNotification(notification).settle(500);
        assertEquals(0, page());
        // The default of -1 tells a missing key apart from a count reset to 0 by the tap.
        assertEquals(0, prefs().getInt("snapsSinceLastOpened", -1));
        // Runs the main-looper work queued for the next second before the test ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void tappingTheNotificationWhileHomeIsOpenShowsTheFeedAndSyncs() throws Exception {
        mApp = SettingsTest.logIn("alice");
        push(RECEIVE, "username", "alice", "sender", "bob", "text", "bob sent you a snap");
        Notification notification = notifications().getNotification(NotificationReceiver.RECEIVED_SNAP_NOTIFICATION);
        // Kept so the test can check that the tap reuses this activity rather than starting a new
        // one.
        Activity home = mApp.activity;
        // Bob sends only after the push, so the snap can reach alice only through the sync that
        // the tap starts.
        SettingsTest.sendSnap("bob", mBobToken, "alice");

        mApp.tapNotification(notification).settle(800);
        assertTrue(home == mApp.activity);
        assertEquals(0, page());
        assertEquals(0, prefs().getInt("snapsSinceLastOpened", -1));
        // The sender list is reset to an empty string rather than removed, so a missing key would
        // fail with the null default.
        assertEquals("", prefs().getString("sendersSinceLastOpened", null));
        assertTrue(hasSnapFromBob());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void notificationsFollowThePushKindTheSettingsAndTheLoggedInUser() throws Exception {
        mApp = SettingsTest.logIn("alice");
        ShadowNotificationManager shown = notifications();
        // A screenshot push carries screenshot_taker and no text.
        push(RECEIVE, "username", "alice", "screenshot_taker", "bob");
        // The push goes on to this app's own receivers only, not to any app that listens for the action.
        Intent forwarded = shadowOf(mContext).getBroadcastIntents().stream()
                .filter(sent -> GcmMessageReceiver.DISPLAY_MESSAGE_ACTION.equals(sent.getAction())).findFirst().get();
        assertEquals(mContext.getPackageName(), forwarded.getPackage());
        assertEquals("bob took a screenshot!", text(shown.getNotification(NotificationReceiver.SCREENSHOT_NOTIFICATION),
                Notification.EXTRA_TEXT));
        // A friend push with empty text shows nothing; the same push with text does.
        push(RECEIVE, "username", "alice", "friend_adder", "carol", "text", "");
        assertNull(shown.getNotification(NotificationReceiver.FRIEND_REQEST_NOTIFICATION));
        push(RECEIVE, "username", "alice", "friend_adder", "carol", "text", "carol added you");
        assertEquals("carol added you as a friend!", text(shown.getNotification(NotificationReceiver.FRIEND_REQEST_NOTIFICATION),
                Notification.EXTRA_TEXT));

        // Snaps since the feed was last opened are counted, each sender named once, newest first.
        push(RECEIVE, "username", "alice", "sender", "bob");
        push(RECEIVE, "username", "alice", "sender", "carol");
        push(RECEIVE, "username", "alice", "sender", "bob");
        // Tracing the sender list: bob gives "bob", carol gives "carol, bob", and the second bob
        // is already listed, so the text stays "carol, bob" while the count reaches 3.
        Notification snaps = shown.getNotification(NotificationReceiver.RECEIVED_SNAP_NOTIFICATION);
        assertEquals("3 new snaps", text(snaps, Notification.EXTRA_TITLE));
        assertEquals("carol, bob", text(snaps, Notification.EXTRA_TEXT));
        // With the vibrate setting still off, the notification has no pattern.
        assertNull(snaps.vibrate);

        // Turning vibrate on in the notification settings makes the next snap notification carry
        // the pattern checked below.
        mApp.menu("Settings").tap("Notifications").tap("notification_settings_vibrate_checkbox");
        push(RECEIVE, "username", "alice", "sender", "bob");
        assertArrayEquals(new long[] {0, 50, 100, 180}, shown.getNotification(NotificationReceiver.RECEIVED_SNAP_NOTIFICATION).vibrate);

        // Nothing is shown with notifications off, for another account, or after logging out.
        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Notifications are switched off for one push, then back on, so that the next push is
        // dropped only because it names bob.
        mApp.tap("notification_settings_general_checkbox");
        push(RECEIVE, "username", "alice", "sender", "bob");
        mApp.tap("notification_settings_general_checkbox");
        push(RECEIVE, "username", "bob", "sender", "alice");
        // Back out of settings, log out and confirm before the last push.
        mApp.back().tap("Log out").tap("Yes").settle(500);
        push(RECEIVE, "username", "alice", "sender", "bob");
        assertTrue(shown.getAllNotifications().isEmpty());
        // Only the four snap pushes shown before cancelAll were counted; the three pushes
        // afterwards, made while off, for bob, or logged out, left the count unchanged.
        assertEquals(4, prefs().getInt("snapsSinceLastOpened", 0));
    }
}
