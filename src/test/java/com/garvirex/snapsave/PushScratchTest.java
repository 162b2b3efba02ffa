package com.garvirex.snapsave;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;

import com.garvirex.snapsave.projectb.Model;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PushScratchTest {
    ApiServer mServer; AppDriver mApp;

    @After
    public void tearDown() throws Exception { if (mApp != null) mApp.close(); mServer.stop(); System.clearProperty("snapsave.playservices"); }

    @Test
    public void scratch() throws Exception {
        mServer = AppDriver.startServer();
        Application app = RuntimeEnvironment.getApplication();
        String a = SendTest.account("alice"), b = SendTest.account("bob");
        SendTest.befriend("alice", a, "bob", b);
        
        System.setProperty("snapsave.playservices", "missing");
        mApp = SettingsTest.logIn("alice");
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + (d != null && d.isShowing()) + " " + mApp.screen());
        mApp.shot("/tmp/push/scratch/playmissing.png");
        if (d != null) d.dismiss();
        System.out.println("GCM " + app.getSharedPreferences("NotificationRegistrar", 0).getAll() + " server " + mServer.deviceToken("alice"));
        // quick companion: photo, time and send back to back
        java.lang.reflect.Method m = BridgeTestAccess.class.getDeclaredMethods()[0];
        String photo = BridgeTestAccess.photo();
        java.lang.reflect.Field f = ApiServer.class.getDeclaredField("mLogRequests"); f.setAccessible(true); f.set(mServer, true);
        app.sendBroadcast(new Intent("com.garvirex.snapsave.projectb.ACTION_REQUEST").putExtra("INTENT_DATA", photo));
        app.sendBroadcast(new Intent("com.garvirex.snapsave.projectb.ACTION_REQUEST").putExtra("INTENT_DATA", Model.SEND_TIME_SELECTED + "\n4"));
        app.sendBroadcast(new Intent("com.garvirex.snapsave.projectb.ACTION_REQUEST").putExtra("INTENT_DATA", Model.SEND_SNAP_REQUEST + "\nbob"));
        System.out.println("STATE uploading=" + com.garvirex.snapsave.api.UploadMediaTask.isMediaUploading() + " id=" + com.garvirex.snapsave.api.UploadMediaTask.getClientId());
        mApp.settle(2000);
        System.out.println("STATE uploading=" + com.garvirex.snapsave.api.UploadMediaTask.isMediaUploading() + " ok=" + com.garvirex.snapsave.api.UploadMediaTask.wasMediaUploadSuccessful() + " id=" + com.garvirex.snapsave.api.UploadMediaTask.getClientId());
        System.out.println("BOB " + SendTest.post("/bq/updates", b, "username", "bob").getAsJsonArray("snaps"));
        System.out.println("ALICE sent " + com.garvirex.snapsave.model.User.getInstanceUnsafe().getSnaps());
        for (com.garvirex.snapsave.model.Snap s : com.garvirex.snapsave.model.User.getInstanceUnsafe().getSnaps()) System.out.println("  " + s.getClass().getSimpleName() + " " + s.getId() + " " + s.getStatus());
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        mApp.back(); mApp.settle(300);
        ((LandingPageActivity) mApp.activity).changePage(0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        mApp.settle(300);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/push/scratch/feed.png");
    }
}
