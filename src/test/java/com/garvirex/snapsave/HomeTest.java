package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.crypto.SnapEncryptionAlgorithm;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HomeTest {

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

    /** Posts to the server as another device would (multipart); token null signs with the static secret. */
    private JsonObject post(String path, String token, Object... params) throws Exception {
        String ts = Long.toString(System.currentTimeMillis());
        String sign = token == null ? RequestAuthorization.createStaticToken(ts)
                : RequestAuthorization.createRequestAuthorizationToken(token, ts);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Object[] all = new Object[params.length + 4];
        System.arraycopy(new Object[] {"timestamp", ts, "req_token", sign}, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        for (int i = 0; i < all.length; i += 2) {
            boolean file = all[i + 1] instanceof byte[];
            body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
                    + (file ? "; filename=\"data\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) all[i + 1] : String.valueOf(all[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        connection.getOutputStream().write(body.toByteArray());
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** A new account; returns its auth token. */
    private String signUp(String username) throws Exception {
        String email = username + "@example.com";
        post("/bq/register", null, "email", email, "password", "secret1", "age", 20, "birthday", "2000-01-01");
        return post("/ph/registeru", null, "email", email, "username", username).get("auth_token").getAsString();
    }

    private void befriend(String a, String tokenA, String b, String tokenB) throws Exception {
        post("/ph/friend", tokenA, "username", a, "action", "add", "friend", b);
        post("/ph/friend", tokenB, "username", b, "action", "add", "friend", a);
    }

    private void sendPhoto(String from, String token, String to, String mediaId, String caption) throws Exception {
        Bitmap picture = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(30, 140, 220));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] data = new SnapEncryptionAlgorithm(SnapEncryptionAlgorithm.ENCRYPT_KEY_2).encrypt(jpeg.toByteArray());
        post("/ph/upload", token, "username", from, "media_id", mediaId, "type", 0, "data", data);
        post("/ph/send", token, "username", from, "media_id", mediaId, "recipient", to, "time", 3,
                "caption_text", caption);
    }

    private AppDriver logIn(String username) throws Exception {
        AppDriver app = AppDriver.launch();
        app.tap("Log In").type("login_username_email", username).type("login_password", "secret1")
                .tap("login_button");
        for (int i = 0; i < 100 && !(app.activity instanceof LandingPageActivity); i++) {
            app.settle(200);
        }
        return app.settle(300);
    }

    private int page() {
        return ((android.support.v4.view.ViewPager) mApp.find("home_pager")).getCurrentItem();
    }

    @Test
    public void probe() throws Exception {
        String tokenA = signUp("alice");
        String tokenB = signUp("bob");
        befriend("alice", tokenA, "bob", tokenB);
        sendPhoto("alice", tokenA, "bob", "ALICE~M1", "hello bob");
        mApp = logIn("bob");
        System.out.println("=== S1 page " + page());
        mApp.swipe("home_pager", 0.8f);
        System.out.println("=== S2 page " + page() + mApp.screen());
        mApp.shot("/tmp/home-shots/p2.png");
        mApp.swipe("home_pager", -0.8f);
        System.out.println("=== S2b page " + page());
        mApp.swipe("home_pager", -0.8f);
        System.out.println("=== S2c page " + page());
        mApp.shot("/tmp/home-shots/p2c.png");
        mApp.tap("camera_my_friends_button");
        System.out.println("=== S2d page " + page());
        mApp.back();
        System.out.println("=== S2e page " + page());
        mApp.tap("camera_feed_button").pass(600);
        System.out.println("=== S2f page " + page());
        mApp.tap("alice").settle(1000);
        System.out.println("=== S3 " + mApp.screen());
        android.widget.ListView list = (android.widget.ListView) mApp.find("feed_list");
        int[] at = new int[2]; list.getLocationInWindow(at);
        int[] at2 = new int[2]; mApp.find("alice").getLocationInWindow(at2);
        System.out.println("=== DBG list at " + at[0] + "," + at[1] + " size " + list.getWidth() + "x" + list.getHeight() + " lc " + list.isLongClickable() + " alice at " + at2[0] + "," + at2[1] + " pager scroll " + mApp.find("home_pager").getScrollX());
        final Thread mainThread = Thread.currentThread();
        Thread watcher = new Thread(() -> {
            long last = android.os.SystemClock.uptimeMillis();
            while (true) {
                long now = android.os.SystemClock.uptimeMillis();
                if (now - last > 1000) {
                    StringBuilder st = new StringBuilder("=== JUMP " + last + " -> " + now + "\n");
                    for (StackTraceElement e : mainThread.getStackTrace()) st.append("    ").append(e).append("\n");
                    System.out.println(st);
                }
                last = now;
                if (now > 20000) return;
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        System.out.println("=== DBG t " + android.os.SystemClock.uptimeMillis());
        mApp.press("alice", true);
        java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mTouchMode"); f.setAccessible(true);
        System.out.println("=== DBG touchmode " + f.get(list) + " timeout " + android.view.ViewConfiguration.getLongPressTimeout() + " t " + android.os.SystemClock.uptimeMillis());
        android.graphics.Canvas frame = new android.graphics.Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            long t0 = android.os.SystemClock.uptimeMillis();
            mApp.activity.getWindow().getDecorView().draw(frame);
            System.out.println("=== DBG i " + i + " t " + t0 + " -> " + android.os.SystemClock.uptimeMillis() + " sv " + ((android.view.View) mApp.activity.findViewById(R.id.feed_snap_view)).getVisibility());
        }
        System.out.println("=== DBG after pass t " + android.os.SystemClock.uptimeMillis() + " sv " + ((android.view.View) mApp.activity.findViewById(R.id.feed_snap_view)).getVisibility());
        mApp.shot("/tmp/home-shots/p4.png");
        mApp.pass(1000);
        System.out.println("=== DBG after pass2 t " + android.os.SystemClock.uptimeMillis() + " sv " + ((android.view.View) mApp.activity.findViewById(R.id.feed_snap_view)).getVisibility());
        java.lang.reflect.Field dc = android.widget.AdapterView.class.getDeclaredField("mDataChanged"); dc.setAccessible(true);
        System.out.println("=== DBG touchmode " + f.get(list) + " dc " + dc.get(list) + " lr " + list.isLayoutRequested() + " t " + android.os.SystemClock.uptimeMillis());
        System.out.println("=== S4 " + mApp.screen());
        mApp.shot("/tmp/home-shots/p4.png");
        mApp.pass(1000).press("alice", false);
        System.out.println("=== S5 " + mApp.screen());
        mApp.pass(2500).settle(800);
        System.out.println("=== S6 " + mApp.screen());
        System.out.println("=== A " + post("/bq/updates", tokenA, "username", "alice").get("snaps"));
    }
}
