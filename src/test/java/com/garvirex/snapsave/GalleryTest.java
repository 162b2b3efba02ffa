/*
 * Drives the app through AppDriver against a local ApiServer to check the gallery of saved media.
 * One test saves a picture and then a video from the preview and opens the gallery from the menu
 * to see both. The other writes files straight into the stories directory and checks which of them
 * the grid lists. Each test logs in itself after setUp has started the server and created the
 * account. tearDown closes the app before stopping the server.
 */
package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The gallery of saved media, opened from home's options menu: it shows what the preview saved,
 * and only the files its filter accepts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {

    private ApiServer mServer;
    /**
     * Assigned only inside a test by SettingsTest.logIn, so it is still null if setUp or the start
     * of a test fails.
     */
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        SendTest.account("alice");
    }

    @After
    public void tearDown() throws Exception {
        // Checked for null because a failure before logIn leaves no app to close; the server is
        // stopped either way.
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    /** The camera's part: a snap reaches home as CameraView hands it on; the preview opens. */
    private void capture(SnapCapturedEvent snap) throws Exception {
        // Posted on the shared bus singleton, so any subscriber on home receives it; the settle
        // lets the app react before the caller taps preview buttons.
        BusProvider.getInstance().post(snap);
        mApp.settle(500);
    }

    private GridView openGallery() throws Exception {
        mApp.menu("Gallery");
        return (GridView) mApp.find("gallery_grid_view");
    }

    private boolean galleryShown() {
        // The gallery counts as closed once no fragment with this tag remains in the support
        // fragment manager.
        return ((FragmentActivity) mApp.activity).getSupportFragmentManager().findFragmentByTag("GalleryFragment") != null;
    }

    @Test
    public void showsThePictureAndVideoSavedFromThePreviewAndCloses() throws Exception {
        mApp = SettingsTest.logIn("alice");
        Bitmap photo = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(40, 120, 200));
        capture(new SnapCapturedEvent(photo));
        // Saving the picture and going back returns to home, so the second capture starts from the
        // same state as the first.
        mApp.tap("picture_save_pic").settle(500).back();
        File clip = new File(mApp.activity.getCacheDir(), "clip.mp4");
        // These fixed bytes become the clip's content; the event is built from a file Uri instead
        // of a Bitmap, which sends it down the video path.
        Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        capture(new SnapCapturedEvent(Uri.fromFile(clip)));
        mApp.tap("picture_save_pic");
        // This toast text shows that the save took the video branch and not the picture branch.
        assertEquals("Video saved to the gallery.", mApp.toast());
        mApp.back();
        // The media framework's part: the saved video's first frame.
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(200, 60, 40));
        // Robolectric's retriever returns frames only for paths registered on it. This registers
        // the frame at time 0 for every saved file, so the video entry can get a thumbnail.
        for (File saved : FileUtils.getZwunkStoriesDirectory().listFiles()) {
            ShadowMediaMetadataRetriever.addFrame(saved.getPath(), 0, frame);
        }

        GridView grid = openGallery();
        mApp.settle(500);
        // Two saves, so two entries; the settle before it gives the grid time to fill.
        assertEquals(2, grid.getAdapter().getCount());
        // Newest first: the video, then the picture with its downsampled thumbnail.
        assertTrue(((File) grid.getAdapter().getItem(0)).getName().startsWith("video_"));
        assertTrue(((File) grid.getAdapter().getItem(1)).getName().startsWith("image_"));
        // Child 1 is the picture's cell. Its bitmap must be at most 180 px wide, half of the
        // photo's 360.
        android.widget.ImageView picture = (android.widget.ImageView) grid.getChildAt(1);
        assertTrue(((android.graphics.drawable.BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() <= 360 / 2);

        // Both Close and Back must remove the gallery fragment while staying on
        // LandingPageActivity.
        mApp.tap("Close");
        assertTrue(!galleryShown());
        openGallery();
        mApp.back();
        assertTrue(!galleryShown());
        assertEquals(LandingPageActivity.class, mApp.activity.getClass());
    }

    @Test
    public void showsOnlyTheFilesItsFilterAccepts() throws Exception {
        mApp = SettingsTest.logIn("alice");
        File folder = FileUtils.getZwunkStoriesDirectory();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Only a.snp and B.AAA should pass the filter. The .jpg file, the name ending in .tmp and
        // the file inside sub are written but must not be listed.
        for (String name : new String[] {"a.snp", "B.AAA", "c.jpg", "d.snp.tmp", "sub/e.snp"}) {
            File file = new File(folder, name);
            // mkdirs is needed only for sub/e.snp; for the other names the folder already exists.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Every file gets the same valid PNG bytes, so only the names decide what the
                // gallery shows.
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        GridView grid = openGallery();
        assertEquals(2, grid.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String name = ((File) grid.getAdapter().getItem(i)).getName();
            // The file name is the assertion message, so a failure shows which unexpected file was
            // listed.
            assertTrue(name, name.equals("a.snp") || name.equals("B.AAA"));
        }
    }
}
