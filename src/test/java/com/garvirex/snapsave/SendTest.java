package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garvirex.snapsave.api.RequestAuthorization;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;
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
public class SendTest {

    private ApiServer mServer;
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = AppDriver.startServer();
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** A server request made by the test itself; the answer as JSON. */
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

    /** Signs up an account and names it; its auth token. */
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

    /** Taps, where it is on the screen, the view showing the text inside the view of the id name. */
    static void tapIn(AppDriver app, String idName, String text) throws Exception {
        android.view.View view = find(app.find(idName), text);
        if (view == null) {
            throw new AssertionError("No '" + text + "' in " + idName + " on " + app.screen());
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        app.drag(at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f).pass(200);
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void exploreVideo() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        mApp = AppDriver.launch();
        mApp.tap("Log In");
        mApp.type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 20 && !(mApp.activity instanceof LandingPageActivity); i++) mApp.settle(500);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        java.io.File video = com.garvirex.snapsave.util.cache.FileUtils.getFile("snapsave_video_test.mp4.nomedia", com.garvirex.snapsave.util.cache.CacheType.MY_MEDIA);
        java.nio.file.Files.write(video.toPath(), "not really an mp4 but bytes".getBytes());
        BusProvider.getInstance().post(new SnapCapturedEvent(android.net.Uri.fromFile(video)));
        mApp.pass(500);
        android.widget.VideoView vv = (android.widget.VideoView) ((android.view.ViewGroup) mApp.find("video_container")).getChildAt(0);
        org.robolectric.shadows.ShadowVideoView svv = org.robolectric.Shadows.shadowOf(vv);
        System.out.println("VV uri=" + svv.getVideoURIString() + " state=" + svv.getCurrentVideoState());
        svv.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        mApp.pass(200);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/video.png");
        mApp.drag(180, 420).pass(1200).type("Video caption").drag(180, 100).pass(800);
        mApp.tap("unmuted_button").pass(100);
        System.out.println("muted vis " + mApp.find("muted_button").getVisibility());
        mApp.tap("picture_save_pic").pass(300);
        System.out.println("toast " + mApp.toast() + " saved vis " + mApp.find("picture_saved").getVisibility());
        System.out.println(java.util.Arrays.toString(com.garvirex.snapsave.util.cache.FileUtils.getZwunkStoriesDirectory().list()));
        mApp.shot("/tmp/send/video2.png");
        mApp.tap("picture_send_pic").pass(300);
        tapIn(mApp, "send_to_list", "bob");
        tapIn(mApp, "send_to_list", "carol");
        mApp.tap("send_to_bottom_panel_send_button");
        mApp.pass(1000).settle(1000).pass(200);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/vfeed.png");
        System.out.println("BOB " + post("/bq/updates", b, "username", "bob"));
        System.out.println("CAROL " + post("/bq/updates", c, "username", "carol"));
    }

    @Test
    public void exploreRetry() throws Exception {
        String a = account("alice"), b = account("bob");
        befriend("alice", a, "bob", b);
        mApp = AppDriver.launch();
        mApp.tap("Log In");
        mApp.type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 20 && !(mApp.activity instanceof LandingPageActivity); i++) mApp.settle(500);
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        BusProvider.getInstance().post(new SnapCapturedEvent(photo));
        mApp.pass(300);
        mApp.tap("picture_send_pic").pass(300).settle(500);
        String server = System.getProperty("snapsave.server");
        System.setProperty("snapsave.server", "http://127.0.0.1:1");
        tapIn(mApp, "send_to_list", "bob");
        mApp.tap("send_to_bottom_panel_send_button");
        mApp.pass(1000).settle(1000).pass(200);
        System.setProperty("snapsave.server", server);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/failed.png");
        tapIn(mApp, "feed_list", "bob");
        mApp.settle(1000).pass(100);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/retried.png");
        System.out.println("BOB " + post("/bq/updates", b, "username", "bob"));
        // add friends from the send list
        Bitmap photo2 = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888); photo2.eraseColor(Color.GREEN); BusProvider.getInstance().post(new SnapCapturedEvent(photo2));
        mApp.pass(300);
        mApp.tap("picture_send_pic").pass(300);
        mApp.tap("send_to_action_bar_friend_button").pass(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/addfriends.png");
    }

    @Test
    public void explore() throws Exception {
        String a = account("alice"), b = account("bob"), c = account("carol");
        befriend("alice", a, "bob", b);
        befriend("alice", a, "carol", c);
        mApp = AppDriver.launch();
        System.out.println(mApp.screen());
        mApp.tap("Log In");
        System.out.println(mApp.screen());
        mApp.type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 20 && !(mApp.activity instanceof LandingPageActivity); i++) mApp.settle(500);
        System.out.println(mApp.screen());
        System.out.println("ACT " + mApp.activity + " finishing=" + mApp.activity.isFinishing());
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        BusProvider.getInstance().post(new SnapCapturedEvent(photo));
        mApp.settle(300);
        mApp.tap("drawing_btn");
        android.view.View sw = mApp.find("color_picker_swatches");
        int[] loc = new int[2]; sw.getLocationOnScreen(loc);
        System.out.println("SW " + loc[0] + "," + loc[1] + " " + sw.getWidth() + "x" + sw.getHeight());
        mApp.drag(loc[0] + sw.getWidth() - 5, loc[1] + 5);
        mApp.drag(60, 200, 120, 250, 200, 300, 250, 320);
        System.out.println("undo vis " + mApp.find("undo_btn").getVisibility());
        mApp.shot("/tmp/send/drawn.png");
        mApp.tap("drawing_btn_selected");
        mApp.drag(180, 420);
        mApp.pass(1200);
        System.out.println("focus " + mApp.activity.getCurrentFocus());
        android.view.ViewGroup cv = (android.view.ViewGroup) mApp.find("snap_caption_view");
        android.view.View et = cv.getChildAt(0);
        System.out.println("cap vis=" + et.getVisibility() + " focused=" + et.isFocused() + " fit=" + et.isFocusableInTouchMode() + " touchmode=" + et.isInTouchMode());
        for (String f : new String[]{"mIsAnimating", "mDrawingEnabled", "mTimerOpen", "mKeyboardHeight"}) {
            java.lang.reflect.Field fl = cv.getClass().getDeclaredField(f); fl.setAccessible(true); System.out.println(f + "=" + fl.get(cv));
        }
        mApp.type("Hello there");
        mApp.drag(180, 100);
        mApp.pass(800);
        mApp.shot("/tmp/send/caption.png");
        mApp.tap("Timer");
        mApp.pass(800);
        android.view.View picker = mApp.find("time_picker");
        picker.getLocationOnScreen(loc);
        System.out.println("PK " + loc[0] + "," + loc[1] + " " + picker.getWidth() + "x" + picker.getHeight());
        mApp.drag(loc[0] + picker.getWidth() / 2, loc[1] + picker.getHeight() * 5 / 6).pass(400);
        mApp.drag(loc[0] + picker.getWidth() / 2, loc[1] + picker.getHeight() * 5 / 6).pass(400);
        mApp.shot("/tmp/send/timer.png");
        mApp.drag(loc[0] + picker.getWidth() / 2, loc[1] + picker.getHeight() / 2).pass(800);
        System.out.println(mApp.screen());
        System.out.println("PREF " + android.preference.PreferenceManager.getDefaultSharedPreferences(mApp.activity).getInt("snapchatTimerPreference", -1));
        mApp.tap("picture_send_pic").pass(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/sendto.png");
        tapIn(mApp, "send_to_list", "bob");
        tapIn(mApp, "send_to_list", "carol");
        mApp.pass(300);
        mApp.shot("/tmp/send/sendto2.png");
        mApp.tap("send_to_bottom_panel_send_button");
        mApp.shot("/tmp/send/sending.png");
        mApp.pass(1000).settle(1000).pass(200);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/send/feed.png");
        System.out.println("BOB " + post("/bq/updates", b, "username", "bob"));
        System.out.println("CAROL " + post("/bq/updates", c, "username", "carol"));
    }
}
