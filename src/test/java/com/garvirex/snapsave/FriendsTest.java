package com.garvirex.snapsave;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {FriendsTest.RealTabHost.class, FriendsTest.RealTabSpec.class})
public class FriendsTest {

    /** Robolectric's own TabHost stand-in puts the tabs over the content; a phone's TabHost does not. */
    @org.robolectric.annotation.Implements(android.widget.TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    @org.robolectric.annotation.Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private ApiServer mServer;
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    static JsonObject post(String path, String authToken, String... keyValues) throws Exception {
        String ts = Long.toString(System.currentTimeMillis());
        StringBuilder body = new StringBuilder("timestamp=" + ts + "&req_token=" + (authToken == null
                ? RequestAuthorization.createStaticToken(ts) : RequestAuthorization.createRequestAuthorizationToken(authToken, ts)));
        for (int i = 0; i < keyValues.length; i += 2) {
            body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + path).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = http.getResponseCode();
        byte[] answer = (code < 400 ? http.getInputStream() : http.getErrorStream()).readAllBytes();
        return JsonParser.parseString(new String(answer, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static String account(String username) throws Exception {
        post("/bq/register", null, "email", username + "@example.com", "password", "secret1", "age", "30",
                "birthday", "1990-01-01");
        return post("/ph/registeru", null, "email", username + "@example.com", "username", username)
                .get("auth_token").getAsString();
    }

    static void befriend(String a, String aToken, String b, String bToken) throws Exception {
        post("/ph/friend", aToken, "username", a, "action", "add", "friend", b);
        post("/ph/friend", bToken, "username", b, "action", "add", "friend", a);
    }

    /** Logs in from the app's start and waits for home. */
    static AppDriver login(String username) throws Exception {
        return login(AppDriver.launch(), username);
    }

    /** Logs in from the splash page that app shows and waits for home. */
    static AppDriver login(AppDriver app, String username) throws Exception {
        app.tap("Log In").type("login_username_email", username).type("login_password", "secret1").tap("login_button");
        return await(app, LandingPageActivity.class);
    }

    /** Waits (up to 20 s) until the app shows the screen. */
    static AppDriver await(AppDriver app, Class<?> screen) throws Exception {
        for (int i = 0; i < 100 && !screen.isInstance(app.activity); i++) {
            app.settle(200);
        }
        return app.settle(300);
    }

    /** Logs out through the settings, back to the splash page. */
    static AppDriver logout(AppDriver app) throws Exception {
        return app.menu("Settings").tap("account_actions_logout").tap("Yes").settle(500);
    }

    /** Uploads a picture as from and sends it to to (the server counts it for bests and scores). */
    static void snap(String from, String token, String mediaId, String to) throws Exception {
        String ts = Long.toString(System.currentTimeMillis());
        org.apache.http.entity.mime.MultipartEntityBuilder form = org.apache.http.entity.mime.MultipartEntityBuilder.create()
                .addTextBody("timestamp", ts).addTextBody("req_token", RequestAuthorization.createRequestAuthorizationToken(token, ts))
                .addTextBody("username", from).addTextBody("media_id", mediaId).addTextBody("type", "0")
                .addBinaryBody("data", new byte[]{1, 2, 3, 4});
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + "/ph/upload").openConnection();
        http.setDoOutput(true);
        org.apache.http.HttpEntity entity = form.build();
        http.setRequestProperty("Content-Type", entity.getContentType().getValue());
        try (OutputStream out = http.getOutputStream()) {
            entity.writeTo(out);
        }
        http.getInputStream().readAllBytes();
        post("/ph/send", token, "username", from, "media_id", mediaId, "recipient", to, "time", "3");
    }

    //@Test
    public void explore() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol"), d = account("dave"), e = account("erin");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        befriend("alice", a, "dave", d);
        befriend("bob", b, "carol", c);
        snap("bob", b, "m1", "carol");
        post("/ph/friend", a, "username", "alice", "action", "add", "friend", "erin");
        post("/ph/friend", a, "username", "alice", "action", "block", "friend", "dave");
        post("/ph/friend", a, "username", "alice", "action", "display", "friend", "carol", "display", "Ally");
        account("frank");
        mApp = login("alice");
        mApp.tap("camera_my_friends_button").pass(600);
        mApp.tap("Ally").pass(400).tap("friend_profile_settings_button").tap("Edit display name");
        mApp.type("Ally", "Caz").tap("Save").settle(500);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        mApp.tap("bob").pass(400).tap("friend_profile_settings_button").tap("Block").settle(500);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        mApp.tap("dave").pass(400).tap("friend_profile_settings_button").tap("Unblock").settle(500);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        mApp.tap("erin").pass(400).tap("friend_profile_settings_button").tap("Delete");
        System.out.println(mApp.screen());
        mApp.tap("Yes").settle(500);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        mApp.type("my_friends_search_bar", "frank").settle(300);
        tapRow("frank");
        mApp.pass(400).tap("friend_profile_settings_button").settle(500);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        mApp.type("my_friends_search_bar", "").settle(300);
        mApp.shot("/tmp/friends/3after.png");
        System.out.println(mApp.screen());
        System.out.println(post("/bq/updates", a, "username", "alice").get("friends"));
    }

    /** Taps the list row showing the text (not the search bar holding the same text). */
    private void tapRow(String text) throws Exception {
        tapRow(mApp, "my_friends_list", text);
    }

    /** Taps the row of the list (by id name) whose name shows the text. */
    static void tapRow(AppDriver app, String listId, String text) throws Exception {
        android.view.ViewGroup list = (android.view.ViewGroup) app.find(listId);
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<android.view.View>(java.util.List.of(list));
        while (!views.isEmpty()) {
            android.view.View view = views.pop();
            if (view.getId() == R.id.name && ((android.widget.TextView) view).getText().toString().equals(text)) {
                while (!view.isClickable()) {
                    view = (android.view.View) view.getParent();
                }
                view.performClick();
                app.settle(300);
                return;
            }
            for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                views.add(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("No row " + text + " on " + app.screen());
    }

    /** Home opens the send list for a photo the camera took; the list's friend button adds friends. */
    private void openAddFriends() throws Exception {
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(40, 120, 200));
        com.garvirex.snapsave.util.eventbus.BusProvider.getInstance().post(new com.garvirex.snapsave.util.eventbus.SnapCapturedEvent(photo));
        mApp.settle(500).tap("picture_send_pic").tap("send_to_action_bar_friend_button").pass(300);
    }

    //@Test
    public void exploreAdd() throws Exception {
        String a = account("alice"), b = account("bob");
        mApp = login("alice");
        openAddFriends();
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/4add.png");
        mApp.tap("search_button").type("search_bar", "bob").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/4search.png");
        mApp.tap("add_friend_button").settle(800);
        System.out.println(mApp.screen() + " toast " + mApp.toast());
        System.out.println(post("/bq/updates", a, "username", "alice").get("friends"));
        logout(mApp);
        System.out.println(mApp.screen());
        login(mApp, "bob");
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/4badge.png");
        openAddFriends();
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/4addedme.png");
        mApp.tap("add_friend_button").settle(800);
        mApp.back().back().back().pass(300);
        System.out.println(mApp.screen());
        System.out.println(post("/bq/updates", b, "username", "bob").get("friends"));
    }

    /** The phone's contacts provider, holding what a phone's contacts app would have saved. */
    public static class PhoneBook extends android.content.ContentProvider {
        private final java.util.List<android.content.ContentValues> mRows = new java.util.ArrayList<android.content.ContentValues>();

        static void add(String name, String number) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
            row.put(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }

        static void install() {
            org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        }

        @Override public boolean onCreate() { return true; }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<android.content.ContentValues>(mRows);
            rows.sort(java.util.Comparator.comparing(r -> r.getAsString(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
            for (android.content.ContentValues row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            mRows.add(values);
            return android.content.ContentUris.withAppendedId(uri, mRows.size());
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void exploreNewUser() throws Exception {
        account("bob");
        account("carol");
        mServer.setMobile("bob", "+15551234567");
        PhoneBook.install();
        PhoneBook.add("Bob Phone", "+1 555 123 4567");
        PhoneBook.add("Carol", "555-987-6543");
        PhoneBook.add("Zoe", "555 000 1111");
        mApp = AppDriver.launch();
        mApp.tap("Sign Up").type("login_username_email", "newbie@example.com").type("login_password", "secret1")
                .tap("signup_birthday_button").pickDate(2000, 5, 10).tap("signup_button");
        await(mApp, PickUsernameActivity.class).type("pick_username_field", "newbie").tap("pick_username_button");
        await(mApp, LandingPageActivity.class).pass(500);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/5new.png");
        mApp.tap("contacts_permission_button").settle(1000).pass(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/5contacts.png");
        dump(mApp.find("tabHost"), "");
        mServer.setMobile("carol", "5559876543");
        mApp.tap("refresh_button").settle(1000);
        System.out.println(mApp.screen());
        mApp.tap("Zoe").settle(300);
        System.out.println("other apps " + mApp.otherApps);
        mApp.tap("search_button").type("search_bar", "bo").settle(300);
        System.out.println(mApp.screen());
        mApp.type("search_bar", "").tap("search_button");
        mApp.tap("continue_button").pass(300);
        System.out.println(mApp.screen());
    }

    static void dump(android.view.View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof android.view.ViewGroup && indent.length() < 16) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
