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
@Config(qualifiers = "w360dp-h640dp")
public class FriendsTest {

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

    static AppDriver login(String username) throws Exception {
        AppDriver app = AppDriver.launch();
        app.tap("Log In").type("login_username_email", username).type("login_password", "secret1")
                .tap("login_button").settle(3000);
        System.out.println(app.screen() + " toast " + app.toast());
        return app;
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

    @Test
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
        mApp = login("alice");
        mApp.tap("camera_my_friends_button").pass(600);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/1page.png");
        mApp.type("my_friends_search_bar", "al").settle(300);
        System.out.println(mApp.screen());
        mApp.type("my_friends_search_bar", "zed").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/1search.png");
        mApp.type("my_friends_search_bar", "").settle(300);
        mApp.tap("bob").pass(400).settle(500).pass(400);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/2profile.png");
        mApp.tap("friend_profile_settings_button").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/3settings.png");
        mApp.tap("Edit display name").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/3name.png");
    }
}
