/*
 * Robolectric UI tests that start the app through AppDriver against a fresh stub server for each
 * test and drive the friends page, friend profiles and the Add Friends screens as a user would.
 * Accounts and friendships are made beforehand through the SendTest helpers; upload() sends media
 * straight to the server. The static helpers share one pattern: act through AppDriver, let the app
 * run with settle or pass, then read the screen back as a "|"-joined text of the visible views.
 * PhoneBook stands in for the device's contacts and has to be registered before any rows are
 * added.
 */
package com.garvirex.snapsave;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static com.garvirex.snapsave.SendTest.account;
import static com.garvirex.snapsave.SendTest.befriend;
import static com.garvirex.snapsave.SendTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The friends page, a friend's profile and settings, adding friends and contacts, each run from
 * the app's start between accounts made on the spot. The static helpers serve StoriesTest too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {FriendsTest.RealTabHost.class, FriendsTest.RealTabSpec.class})
public class FriendsTest {

    /** Robolectric's own TabHost stand-in lays the tabs over the content; a phone's does not. */
    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, this shadow declares no @Implementation methods, so it replaces none of
    // TabSpec's methods; registering it in @Config keeps Robolectric's default TabSpec shadow out.
    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private ApiServer mServer;
    // Stays null until a test logs in or launches, so tearDown checks it before closing.
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        // Profiles are kept for the app's life; each test has a new server
        com.garvirex.snapsave.model.FriendProfileInfo.sUsernamesToProfileInfo.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** Uploads media (already encrypted, as the app sends it) under the id. */
    static void upload(String username, String token, String mediaId, byte[] data) throws Exception {
        // The same timestamp string is both sent and signed into req_token, so the two fields have
        // to come from this one value.
        String ts = Long.toString(System.currentTimeMillis());
        HttpEntity form = MultipartEntityBuilder.create().addTextBody("timestamp", ts)
                .addTextBody("req_token", RequestAuthorization.createRequestAuthorizationToken(token, ts))
                .addTextBody("username", username).addTextBody("media_id", mediaId).addTextBody("type", "0")
                .addBinaryBody("data", data).build();
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + "/ph/upload").openConnection();
        http.setDoOutput(true);
        // The content type carries the boundary the builder generated for this body, so it must be
        // taken from the entity rather than written by hand.
        http.setRequestProperty("Content-Type", form.getContentType().getValue());
        try (OutputStream out = http.getOutputStream()) {
            form.writeTo(out);
        }
        // The reply is read only to complete the request; HttpURLConnection throws on an error
        // status here, so a rejected upload fails the calling test.
        http.getInputStream().readAllBytes();
    }

    /** Logs in from the app's start and waits for home. */
    static AppDriver login(String username) throws Exception {
        return login(AppDriver.launch(), username);
    }

    static AppDriver login(AppDriver app, String username) throws Exception {
        // Fields and buttons are found by id name, "Log In" by its shown text; the fixed password
        // assumes the account was made with "secret1".
        app.tap("Log In").type("login_username_email", username).type("login_password", "secret1").tap("login_button");
        return await(app, LandingPageActivity.class);
    }

    /** Waits (up to 20 s) until the app shows the screen. */
    static AppDriver await(AppDriver app, Class<?> screen) throws Exception {
        // At most 100 rounds of 200 ms; when time runs out it returns without failing, and the
        // caller's next assertion shows the screen that was reached instead.
        for (int i = 0; i < 100 && !screen.isInstance(app.activity); i++) {
            app.settle(200);
        }
        return app.settle(300);
    }

    /** Logs out through the settings, back to the splash page. */
    static AppDriver logout(AppDriver app) throws Exception {
        // The logout button asks for confirmation, so "Yes" has to be tapped before settling.
        return app.menu("Settings").tap("account_actions_logout").tap("Yes").settle(500);
    }

    /** The camera's photo, handed to home as the camera does. */
    static void takePhoto(AppDriver app, int color) throws Exception {
        // The one-colour fill lets a test recognise its own photo later; posting on the bus takes
        // the same route as a real capture, and settling gives home time to open its preview.
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        BusProvider.getInstance().post(new SnapCapturedEvent(photo));
        app.settle(500);
    }

    static AppDriver openFriendsPage(AppDriver app) throws Exception {
        return app.tap("camera_my_friends_button").pass(600);
    }

    /** The shown texts under the view with the id name, joined by "|". */
    static String texts(AppDriver app, String id) {
        // Depth-first walk in on-screen order: children are inserted at the front in their own
        // order, so for rows [A, B], each holding [name, status], A's texts all come before B's.
        StringBuilder out = new StringBuilder();
        List<View> views = new ArrayList<View>();
        views.add(app.find(id));
        while (!views.isEmpty()) {
            View view = views.remove(0);
            // A view that is not VISIBLE is skipped together with its whole subtree, so texts on
            // collapsed or hidden rows never show.
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Empty TextViews add nothing, so no doubled "|" appears.
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(i, ((ViewGroup) view).getChildAt(i));
            }
        }
        return out.toString();
    }

    /** Lets the app run until done holds (up to 10 s, for the server's answers). */
    static void until(AppDriver app, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // done is checked before each settle, at most 50 times 200 ms; a timeout does not throw.
        for (int i = 0; i < 50 && !done.call(); i++) {
            app.settle(200);
        }
    }

    /** The texts under the view once they hold the part. */
    static String textsWith(AppDriver app, String id, String part) throws Exception {
        // Returns whatever is shown at the end, so when the part never appears the caller's
        // assertion reports the full text.
        until(app, () -> texts(app, id).contains(part));
        return texts(app, id);
    }

    /** The row of the list whose name shows the text (not a search bar holding it). */
    static View row(AppDriver app, String listId, String text) {
        // Breadth-first search for the first R.id.name view whose text matches exactly; every
        // R.id.name view is assumed to be a TextView, and a search field carries another id, so it
        // never matches.
        List<View> views = new ArrayList<View>();
        views.add(app.find(listId));
        while (!views.isEmpty()) {
            View view = views.remove(0);
            if (view.getId() == R.id.name && ((TextView) view).getText().toString().equals(text)) {
                // The name label itself is not clickable; climbing to the first clickable ancestor
                // yields the row that takes taps.
                while (!view.isClickable()) {
                    view = (View) view.getParent();
                }
                return view;
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("No row " + text + " on " + app.screen());
    }

    static AppDriver tapRow(AppDriver app, String listId, String text) throws Exception {
        row(app, listId, text).performClick();
        return app.settle(300);
    }

    /** The Add Friends pages lose their views and make them again on the same fragments, as a pager does. */
    static int remakePages(AppDriver app) throws Exception {
        // Setting the same adapter again makes the pager drop its page views and build them anew
        // from the fragments it keeps; the current page is then restored without a scroll
        // animation.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) app.find("viewpager");
        int page = pager.getCurrentItem();
        pager.setAdapter(pager.getAdapter());
        pager.setCurrentItem(page, false);
        // The rows (headers too) the pages' lists hold at once, before any answer of the server
        int rows = 0;
        List<View> views = new ArrayList<View>();
        AppDriver.collect(pager, views);
        for (View view : views) {
            // Counted at once, before any settle, so only rows the rebuilt pages hold without a
            // new server answer count toward the total.
            if (view instanceof android.widget.ListView && ((android.widget.ListView) view).getAdapter() != null) {
                rows += ((android.widget.ListView) view).getAdapter().getCount();
            }
        }
        return rows;
    }

    /** Opens a friend's row and picks one of its settings. */
    private void setting(String friend, String option) throws Exception {
        // Opening the row expands the profile; the option is then picked by its shown text.
        tapRow(mApp, "my_friends_list", friend).pass(400).tap("friend_profile_settings_button").tap(option);
    }

    private String friendsOnServer(String token, String username) throws Exception {
        // The friends entry is turned into a string so tests can look for exact JSON fragments
        // such as {"name":"bob","type":1.
        return post("/bq/updates", token, "username", username).get("friends").toString();
    }

    @Test
    public void friendsPageHasSectionsAndSearch() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol"), d = account("dave");
        account("erin");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        befriend("alice", a, "dave", d);
        post("/ph/friend", a, "username", "alice", "action", "add", "friend", "erin");
        post("/ph/friend", a, "username", "alice", "action", "block", "friend", "dave");
        post("/ph/friend", a, "username", "alice", "action", "display", "friend", "carol", "display", "Ally");
        mApp = openFriendsPage(login("alice"));
        // Traced: alice's own row first, then letter sections; carol appears under A as display
        // name Ally with her username below it, erin's request is Pending..., and blocked dave
        // sits under Blocked at the end.
        assertEquals("alice|A|Ally|carol|B|bob|E|erin|Pending...|Blocked|dave", texts(mApp, "my_friends_list"));

        // By username or display name; an unknown name is offered as a row to add
        mApp.type("my_friends_search_bar", "AL").settle(300);
        assertEquals("A|Ally|carol|AL", texts(mApp, "my_friends_list"));
        mApp.type("my_friends_search_bar", "bob").settle(300);
        assertEquals("B|bob", texts(mApp, "my_friends_list"));
        mApp.type("my_friends_search_bar", "frank").settle(300);
        assertEquals("F|frank", texts(mApp, "my_friends_list"));
        // frank is made only now; the search row was offered before the account existed, and for
        // that row the settings button sends the add request.
        account("frank");
        tapRow(mApp, "my_friends_list", "frank").pass(400).tap("friend_profile_settings_button");
        textsWith(mApp, "my_friends_list", "Pending...");
        assertTrue(friendsOnServer(a, "alice").contains("{\"name\":\"frank\",\"type\":1"));
        mApp.type("my_friends_search_bar", "").settle(300);
        // With the search cleared, frank joins the full list under F as Pending... ahead of the
        // Blocked section.
        assertEquals("alice|A|Ally|carol|B|bob|E|erin|Pending...|F|frank|Pending...|Blocked|dave",
                texts(mApp, "my_friends_list"));
    }

    @Test
    public void friendProfileShowsScoreAndBestFriends() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        befriend("bob", b, "carol", c);
        upload("bob", b, "m1", new byte[]{1, 2, 3});
        post("/ph/send", b, "username", "bob", "media_id", "m1", "recipient", "carol", "time", "3");
        mApp = openFriendsPage(login("alice"));

        // Without the server the open row says so
        String server = System.getProperty("snapsave.server");
        // The app is pointed at an address where the test expects the connection to fail, so
        // loading carol's profile shows the error text.
        System.setProperty("snapsave.server", "http://127.0.0.1:9");
        tapRow(mApp, "my_friends_list", "carol").pass(400);
        String shown = textsWith(mApp, "my_friends_list", "carol|Could not load this profile.");
        assertTrue(shown, shown.contains("carol|Could not load this profile."));
        // Restored before bob's row is opened, so his profile loads from the stub server.
        System.setProperty("snapsave.server", server);

        tapRow(mApp, "my_friends_list", "bob").pass(400);
        // bob sent one snap to carol, which gives Score: 1 and carol starred as bob's best friend.
        shown = textsWith(mApp, "my_friends_list", "bob|Score: 1|★|carol");
        assertTrue(shown, shown.contains("bob|Score: 1|★|carol"));
    }

    @Test
    public void friendSettingsRenameBlockUnblockDelete() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol"), d = account("dave");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        befriend("alice", a, "dave", d);
        post("/ph/friend", a, "username", "alice", "action", "display", "friend", "carol", "display", "Ally");
        upload("alice", a, "m1", new byte[]{1, 2, 3});
        post("/ph/send", a, "username", "alice", "media_id", "m1", "recipient", "bob", "time", "3");
        mApp = openFriendsPage(login("alice"));

        setting("Ally", "Edit display name");
        // The rename field is found by the text it holds, the current display name Ally.
        mApp.type("Ally", "Caz").tap("Save");
        textsWith(mApp, "my_friends_list", "Caz");
        setting("dave", "Block");
        // dave moves into the Blocked section and his D section disappears; unblocking puts him
        // back under D.
        assertEquals("alice|B|bob|C|Caz|carol|Blocked|dave", textsWith(mApp, "my_friends_list", "Blocked"));
        setting("dave", "Unblock");
        textsWith(mApp, "my_friends_list", "D|dave");
        // bob, alice's best friend and recent, leaves both lists
        setting("bob", "Delete");
        mApp.tap("Yes");
        assertEquals("alice|C|Caz|carol|D|dave", textsWith(mApp, "my_friends_list", "alice|C|"));
        String friends = friendsOnServer(a, "alice");
        assertTrue(friends, friends.contains("{\"name\":\"carol\",\"display\":\"Caz\",\"type\":0"));
        assertTrue(friends, friends.contains("{\"name\":\"dave\",\"type\":0") && !friends.contains("bob"));
        takePhoto(mApp, Color.BLUE);
        mApp.tap("picture_send_pic").pass(300);
        assertFalse(texts(mApp, "send_to_list"), texts(mApp, "send_to_list").contains("bob"));
    }

    @Test
    public void addFriendFromSendListAndAddedMe() throws Exception {
        String a = account("alice"), b = account("bob");
        mApp = login("alice");
        takePhoto(mApp, Color.BLUE);
        // The friend button on the send list opens the Add Friends screen used from here on.
        mApp.tap("picture_send_pic").tap("send_to_action_bar_friend_button").pass(300);
        mApp.tap("search_button").type("search_bar", "bob").settle(300);
        // Each tap of the same button toggles the request: add, remove, add; every step waits
        // until the server shows the change.
        mApp.tap("add_friend_button");
        until(mApp, () -> friendsOnServer(a, "alice").contains("{\"name\":\"bob\",\"type\":1"));
        assertTrue(friendsOnServer(a, "alice").contains("{\"name\":\"bob\",\"type\":1"));
        mApp.tap("add_friend_button");
        until(mApp, () -> !friendsOnServer(a, "alice").contains("bob"));
        assertFalse(friendsOnServer(a, "alice").contains("bob"));
        mApp.tap("add_friend_button");
        until(mApp, () -> friendsOnServer(a, "alice").contains("bob"));

        logout(mApp);
        login(mApp, "bob");
        // bob's home badge counts alice's pending request.
        assertEquals("1", ((TextView) mApp.find("number_unviewed_story_collections_and_friend_adds")).getText().toString());
        takePhoto(mApp, Color.BLUE);
        mApp.tap("picture_send_pic").tap("send_to_action_bar_friend_button").pass(300);
        assertEquals("Added Me|alice|Pending...", texts(mApp, "list"));
        // The Added Me row is marked by an exact ARGB background colour.
        assertEquals(0xFFDDF6D8, ((ColorDrawable) row(mApp, "list", "alice").getBackground()).getColor());
        // Pages made again list each request once
        remakePages(mApp);
        assertEquals("Added Me|alice|Pending...", textsWith(mApp, "list", "alice"));
        // Opened again, the screen shows its pages again
        mApp.back().tap("send_to_action_bar_friend_button").pass(300);
        assertEquals("Added Me|alice|Pending...", texts(mApp, "list"));
        // Adding back from the Added Me row turns alice into a friend on bob's list.
        mApp.tap("add_friend_button");
        until(mApp, () -> friendsOnServer(b, "bob").contains("{\"name\":\"alice\",\"type\":0"));
        assertTrue(friendsOnServer(b, "bob").contains("{\"name\":\"alice\",\"type\":0"));
        mApp.back().back().back().pass(300);
        // Once the request has been answered, the badge shows blank instead of a count.
        assertEquals("", ((TextView) mApp.find("number_unviewed_story_collections_and_friend_adds")).getText().toString());
    }

    /** The phone's contacts provider, holding what a phone's contacts app saved. */
    public static class PhoneBook extends android.content.ContentProvider {
        /**
         * Kept in insertion order; query() sorts this list in place.
         */
        private final List<ContentValues> mRows = new ArrayList<ContentValues>();

        /**
         * Goes through the app's content resolver, so it only reaches this provider after
         * setupContentProvider has registered it.
         */
        static void add(String name, String number) {
            ContentValues row = new ContentValues();
            row.put(Phone.DISPLAY_NAME, name);
            row.put(Phone.NUMBER, number);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, row);
        }

        /** Rows by display name, with the columns asked for. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored: every row comes back, sorted by
            // display name with case-sensitive compareTo, and a column a row lacks is filled with
            // null.
            MatrixCursor cursor = new MatrixCursor(projection);
            mRows.sort((x, y) -> x.getAsString(Phone.DISPLAY_NAME).compareTo(y.getAsString(Phone.DISPLAY_NAME)));
            for (ContentValues row : mRows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // The returned URI ends in the row count after the insert, e.g. /1 for the first row.
            return Uri.withAppendedPath(uri, Integer.toString(mRows.size()));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void newUserFindsContacts() throws Exception {
        account("bob");
        account("carol");
        // bob's verified number differs in format from his contact entry "+1 555 123 4567"; the
        // app still matches the two, putting bob under On Snapsave.
        mServer.setMobile("bob", "+15551234567");
        // Registered under the contacts authority so that Phone.CONTENT_URI queries reach
        // PhoneBook; this has to come before PhoneBook.add.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        PhoneBook.add("Bob Phone", "+1 555 123 4567");
        PhoneBook.add("Carol", "555-987-6543");
        PhoneBook.add("Zoe", "555 000 1111");
        mApp = AppDriver.launch();
        mApp.tap("Sign Up").type("login_username_email", "newbie@example.com").type("login_password", "secret1")
                .tap("signup_birthday_button").pickDate(2000, 5, 10).tap("signup_button");
        await(mApp, PickUsernameActivity.class).type("pick_username_field", "newbie").tap("pick_username_button");
        await(mApp, LandingPageActivity.class).pass(500);
        mApp.tap("contacts_permission_button");
        String contacts = textsWith(mApp, "viewpager", "Zoe");
        // endsWith, because the texts of the pager's other pages come first; invited numbers show
        // as bare digits, e.g. 555-987-6543 as 5559876543.
        assertTrue(contacts, contacts.endsWith("On Snapsave|Bob Phone|bob|Invite|Carol|5559876543|Zoe|5550001111"));

        // The carrier verifies carol's number; a refresh finds her
        mServer.setMobile("carol", "5559876543");
        mApp.tap("refresh_button");
        contacts = textsWith(mApp, "viewpager", "Carol|carol");
        assertTrue(contacts, contacts.endsWith("On Snapsave|Bob Phone|bob|Carol|carol|Invite|Zoe|5550001111"));
        // Tapping an invite row hands an SMS intent to another app, recorded in otherApps.
        mApp.tap("Zoe");
        assertEquals("smsto:5550001111", mApp.otherApps.get(mApp.otherApps.size() - 1).getDataString());
        // Pages made again list each contact once
        assertEquals(3, remakePages(mApp));

        mApp.tap("search_button").type("search_bar", "bo").settle(300);
        assertEquals("All|Bob Phone|bob|bo", texts(mApp, "search_list"));
        mApp.tap("search_button").tap("continue_button").pass(300);
        // Continue leaves the Add Friends flow and returns to home's first level.
        assertEquals(0, ((LandingPageActivity) mApp.activity).getFragmentStackLevel());
    }
}
