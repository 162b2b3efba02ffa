package com.garvirex.snapsave;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.garvirex.snapsave.projectb.Model;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class BridgeTest {

    private ApiServer mServer;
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

    private void companion(String data) throws Exception {
        Intent intent = new Intent("com.garvirex.snapsave.projectb.ACTION_REQUEST").putExtra("INTENT_DATA", data);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        mApp.settle(500);
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = SendTest.account("alice"), b = SendTest.account("bob"), c = SendTest.account("carol");
        SendTest.befriend("alice", a, "bob", b);
        SendTest.befriend("alice", a, "carol", c);
        mApp = AppDriver.launch();
        mApp.tap("Log In");
        mApp.type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 20 && !(mApp.activity instanceof LandingPageActivity); i++) mApp.settle(300);
        mApp.settle(1000);
        companion(Model.FRIEND_LIST_REQUEST);
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            System.out.println("BCAST " + i + " DATA=" + i.getStringExtra("DATA"));
        }
        Bitmap photo = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 60, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, png);
        JSONObject img = new JSONObject().put("id", 7).put("name", "photo.jpg").put("size", png.size())
                .put("data", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        companion(new JSONObject().put("msgId", Model.FILE_DOWN_RESP).put("result", "success").put("reason", "")
                .put("downscaledImg", img).toString());
        System.out.println("AFTER IMG " + mApp.screen());
        mApp.shot("/tmp/push/bridge_img.png");
        companion(Model.SEND_TIME_SELECTED + "\n7");
        companion(Model.SEND_SNAP_REQUEST + "\nbob");
        mApp.settle(1500);
        System.out.println("AFTER SEND " + mApp.screen());
        mApp.shot("/tmp/push/bridge_sent.png");
        System.out.println("BOB " + SendTest.post("/bq/updates", b, "username", "bob"));
    }
}
