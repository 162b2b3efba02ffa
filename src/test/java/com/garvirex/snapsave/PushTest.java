package com.garvirex.snapsave;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvirex.snapsave.model.User;
import com.garvirex.snapsave.notification.GcmMessageReceiver;
import com.garvirex.snapsave.notification.NotificationReceiver;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {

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

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String a = SendTest.account("alice"), b = SendTest.account("bob");
        SendTest.befriend("alice", a, "bob", b);
        mApp = AppDriver.launch();
        mApp.tap("Log In");
        mApp.type("login_username_email", "alice").type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 20 && !(mApp.activity instanceof LandingPageActivity); i++) mApp.settle(300);
        mApp.settle(1000);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/push/home.png");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        System.out.println("PREFS " + prefs.getAll());
        System.out.println("GCM " + app.getSharedPreferences("NotificationRegistrar", 0).getAll());
        System.out.println("USER notif " + User.getInstanceUnsafe().getNotificationId() + " server " + mServer.deviceToken("alice"));
        SendTest.post("/ph/upload", b, "username", "bob", "media_id", "BOB~1", "type", "0", "data", "xxxxxxxxxxxxxxxx");
        System.out.println("SEND " + SendTest.post("/ph/send", b, "username", "bob", "media_id", "BOB~1", "recipient", "alice", "time", "5"));
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        push.putExtra("username", "alice").putExtra("sender", "bob").putExtra("text", "bob sent you a snap");
        app.sendBroadcast(push);
        mApp.settle(1000);
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (Notification n : nm.getAllNotifications()) {
            System.out.println("NOTIF " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("PREFS " + prefs.getAll());
        mApp.shot("/tmp/push/after_push.png");
        System.out.println(mApp.screen());
        mApp.tapNotification(nm.getAllNotifications().get(0)).settle(1000);
        System.out.println("AFTER TAP " + mApp.screen());
        System.out.println("PREFS " + prefs.getAll());
        mApp.shot("/tmp/push/after_tap.png");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        mApp.settle(300);
        System.out.println("AFTER IDLE " + mApp.screen());
        mApp.shot("/tmp/push/after_tap2.png");
    }
}
