package com.garvirex.snapsave;

import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.garvirex.snapsave.FriendsTest.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StoriesTest {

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

    /** The camera's picture, as the camera hands it to home. */
    static void takePhoto(AppDriver app, int color) throws Exception {
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        BusProvider.getInstance().post(new SnapCapturedEvent(photo));
        app.settle(500);
    }

    //@Test
    public void explore() throws Exception {
        String a = account("alice"), b = account("bob");
        befriend("alice", a, "bob", b);
        mApp = login("alice");
        takePhoto(mApp, Color.RED);
        mApp.tap("story_button");
        System.out.println(mApp.screen());
        mApp.tap("Add").settle(100);
        System.out.println(mApp.screen());
        mApp.back().tap("camera_my_friends_button").pass(600);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s1posting.png");
        mApp.settle(1500);
        System.out.println(mApp.screen());
        takePhoto(mApp, Color.GREEN);
        mApp.tap("picture_send_pic").tap("My Story").tap("Add");
        tapRow(mApp, "send_to_list", "bob");
        mApp.tap("send_to_bottom_panel_send_button").settle(1500);
        System.out.println(mApp.screen());
        System.out.println(post("/bq/stories", b, "username", "bob"));
        logout(mApp);
        login(mApp, "bob");
        mApp.tap("camera_feed_button").pass(600).tap("feed_refresh_button").settle(1500);
        mApp.back().pass(600).tap("camera_my_friends_button").pass(600).settle(1000);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s2sync.png");
        mApp.touch("alice", true).touch("alice", false).settle(1500);
        System.out.println(mApp.screen());
        mApp.touch("alice", true).pass(600);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s3view.png");
        mApp.pass(3100);
        System.out.println(mApp.screen());
        mApp.pass(3100);
        System.out.println(mApp.screen());
        mApp.touch("alice", false).settle(1000);
        System.out.println(mApp.screen());
        logout(mApp);
        login(mApp, "alice");
        mApp.tap("camera_feed_button").pass(600).tap("feed_refresh_button").settle(1500);
        mApp.back().pass(600).tap("camera_my_friends_button").pass(600).settle(500);
        mApp.tap("alice").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s4mine.png");
    }

    @Test
    public void explore2() throws Exception {
        String a = account("alice"), b = account("bob");
        befriend("alice", a, "bob", b);
        mApp = login("alice");
        String server = System.getProperty("snapsave.server");
        System.setProperty("snapsave.server", "http://127.0.0.1:9");
        takePhoto(mApp, Color.RED);
        mApp.tap("story_button").tap("Add").settle(1500);
        System.setProperty("snapsave.server", server);
        mApp.back().tap("camera_my_friends_button").pass(600);
        System.out.println(mApp.screen());
        mApp.tap("alice").settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s6failed.png");
        mApp.tap("Failed to post. Tap to retry.").settle(1500);
        System.out.println(mApp.screen());
        com.google.gson.JsonObject stories = post("/bq/stories", b, "username", "bob");
        System.out.println(stories);
        String id = stories.getAsJsonArray("friend_stories").get(0).getAsJsonObject().getAsJsonArray("stories").get(0)
                .getAsJsonObject().getAsJsonObject("story").get("id").getAsString();
        post("/bq/update_stories", b, "username", "bob", "friend_stories", "[{\"id\":\"" + id + "\",\"screenshot_count\":1,\"timestamp\":0}]");
        mApp.tap("camera_feed_button").pass(600).tap("feed_refresh_button").settle(1500);
        mApp.back().pass(600).tap("camera_my_friends_button").pass(600).settle(500);
        System.out.println(mApp.screen());
        tapRow(mApp, "my_friends_list", "");
        System.out.println(mApp.screen());
        mApp.shot("/tmp/friends/s4viewers.png");
    }
}
