package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.GridView;

import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.cache.FileUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {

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
        SendTest.account("alice");
        mApp = SettingsTest.logIn("alice");
        mApp.tap("Snap").settle(1000);
        System.out.println(mApp.screen());
        mApp.shot("/tmp/gallery-snap.png");
        mApp.tap("picture_save_pic").settle(1000);
        System.out.println(mApp.screen() + "\n" + mApp.toast());
        System.out.println(Arrays.toString(FileUtils.getZwunkStoriesDirectory().list()));
        mApp.back();
        java.io.File clip = new java.io.File(mApp.activity.getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        BusProvider.getInstance().post(new SnapCapturedEvent(android.net.Uri.fromFile(clip)));
        mApp.settle(1000);
        System.out.println(mApp.screen());
        mApp.tap("picture_save_pic").settle(500);
        System.out.println(mApp.screen() + "\n" + mApp.toast());
        System.out.println(Arrays.toString(FileUtils.getZwunkStoriesDirectory().list()));
        mApp.back();
        System.out.println(mApp.screen());
        mApp.menu("Gallery").settle(1000);
        System.out.println(mApp.screen());
        GridView grid = (GridView) mApp.find("gallery_grid_view");
        System.out.println("count " + grid.getAdapter().getCount() + " children " + grid.getChildCount());
        mApp.shot("/tmp/gallery-grid.png");
    }
}
