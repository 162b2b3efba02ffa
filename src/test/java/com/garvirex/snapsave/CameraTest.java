package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.garvirex.snapsave.camera.cameraview.CameraView;
import com.garvirex.snapsave.camera.cameraview.VideoCamera;
import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.util.cache.Storage;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page as a user meets it after logging in: a photo from the snap button or a hardware
 * key, a video while the button is held, flash, pinch zoom, tap to focus, switching cameras and
 * the badges on the feed and friends buttons; then the rules they rest on (recording limits, the
 * video quality setting, badge counts). The driver plays the device (two cameras that focus, the
 * preview's surface); the test plays what the device does later (the recorder reporting a limit).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraTest {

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

    /**
     * A request of the test's own to the server, as another user's app sends it (multipart; a
     * byte[] value is a file part). token null: the sign-up paths' static secret.
     */
    static String post(String path, String token, Object... keyValues) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(
                ((token == null ? "snapsave-static-secret" : token) + "|" + ts).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        Object[] all = new Object[keyValues.length + 4];
        System.arraycopy(new Object[] {"timestamp", ts, "req_token", hex.toString()}, 0, all, 0, 4);
        System.arraycopy(keyValues, 0, all, 4, keyValues.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < all.length; i += 2) {
            body.write(("--b0undary\r\nContent-Disposition: form-data; name=\"" + all[i] + "\""
                    + (all[i + 1] instanceof byte[] ? "; filename=\"blob\"" : "") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(all[i + 1] instanceof byte[] ? (byte[]) all[i + 1] : String.valueOf(all[i + 1]).getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write("--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Makes an account through the server's sign-up requests; returns its auth token. */
    static String account(String username) throws Exception {
        post("/bq/register", null, "email", username + "@example.com", "password", "secret1", "age", "30",
                "birthday", "1990-01-01");
        String json = post("/ph/registeru", null, "email", username + "@example.com", "username", username);
        return json.replaceAll(".*\"auth_token\":\"([0-9a-f]+)\".*", "$1");
    }

    /** The sender uploads a picture and sends it to the recipient as a snap. */
    static void sendSnap(String sender, String token, String recipient, String mediaId) throws Exception {
        post("/ph/upload", token, "username", sender, "media_id", mediaId, "type", 0, "data", new byte[] {1, 2, 3});
        post("/ph/send", token, "username", sender, "media_id", mediaId, "recipient", recipient, "time", 3);
    }

    /** Starts the app, logs in through the login screen and waits for home's camera page. */
    private void logIn(String username) throws Exception {
        mApp = AppDriver.launch().tap("Log In").type("login_username_email", username)
                .type("login_password", "secret1").tap("login_button");
        for (int i = 0; i < 100 && !(mApp.activity instanceof LandingPageActivity); i++) {
            mApp.settle(100);
        }
        assertEquals(mApp.screen(), LandingPageActivity.class, mApp.activity.getClass());
        mApp.settle(300);
    }

    private CameraView camera() {
        return (CameraView) mApp.activity.findViewById(R.id.camera_preview);
    }

    /** The device's recorder (the shadow standing in for it) while one is set up, or null. */
    private ShadowMediaRecorder recorder() throws Exception {
        Field videoCamera = CameraView.class.getDeclaredField("mVideoCamera");
        videoCamera.setAccessible(true);
        Object camcorder = videoCamera.get(camera());
        Field recorder = camcorder.getClass().getDeclaredField("mVideoRecorder");
        recorder.setAccessible(true);
        return recorder.get(camcorder) == null ? null : shadowOf((MediaRecorder) recorder.get(camcorder));
    }

    /** The snap home holds while its preview is shown, or null when no preview is shown. */
    private SnapCapturedEvent preview() {
        Fragment preview = ((FragmentActivity) mApp.activity).getSupportFragmentManager()
                .findFragmentByTag("SnapPreviewFragment");
        return preview != null && preview.isVisible() ? ((LandingPageActivity) mApp.activity).getSnapCapturedEvent() : null;
    }

    /** A finger taps the middle of the camera preview (the app has not run on yet). */
    private void tapPreview() throws Exception {
        CameraView view = camera();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f,
                view.getHeight() / 2f, 0));
    }

    private String badge(String id) {
        return ((TextView) mApp.find(id)).getText().toString();
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    @Test
    public void snapButtonTakesAPhotoThatHomeOpensInThePreview() throws Exception {
        account("alice");
        logIn("alice");
        mApp.tap("camera_take_snap_button");
        SnapCapturedEvent snap = preview();
        assertNotNull(mApp.screen(), snap);
        assertEquals(SnapCapturedEvent.SnapType.BITMAP, snap.getType());
        // The shadow camera's 320x240 preview, turned upright.
        Bitmap photo = snap.getPhotoBitmap();
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
    }

    @Test
    public void holdingTheButtonRecordsAVideoAndReleasingOpensItInThePreview() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account("alice");
        logIn("alice");
        mApp.touch("camera_take_snap_button", true).pass(600);
        ShadowMediaRecorder recording = recorder();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        String output = recording.getOutputPath();
        assertTrue(output, output.matches(".*/my_media/snapsave_video_\\d{8}_\\d{6}\\.mp4\\.nomedia"));
        assertTrue(mApp.find("video_recording_button").isShown());
        assertFalse(mApp.activity.findViewById(R.id.camera_switch_camera).isShown());

        mApp.touch("camera_take_snap_button", false).settle(400);
        SnapCapturedEvent snap = preview();
        assertNotNull(mApp.screen(), snap);
        assertEquals(SnapCapturedEvent.SnapType.VIDEO, snap.getType());
        assertEquals(Uri.fromFile(new File(output)), snap.getVideoUri());
        // The camera is shut down while the preview shows the video, and back after it.
        assertNull(camera());
        mApp.back();
        assertNotNull(camera().getCamera());
    }

    @Test
    public void holdingWithoutExternalStorageOnlyAsksForAnSdCard() throws Exception {
        account("alice");
        logIn("alice");
        // The host's part: no card, so no mounted storage and no external folder for the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File external = Storage.getExternalCacheDirectory();
        deleteAll(external);
        try {
            mApp.touch("camera_take_snap_button", true).pass(600).touch("camera_take_snap_button", false);
            assertEquals(mApp.activity.getString(R.string.camera_insert_sd_card), mApp.toast());
            assertNull(recorder());
            assertNull(preview());
        } finally {
            // The folder is the app's for the rest of the run (the storage roots are kept per process).
            external.mkdirs();
        }
    }

    @Test
    public void flashZoomFocusAndSwitchingCamerasWorkOnTheDevice() throws Exception {
        account("alice");
        logIn("alice");
        Camera back = camera().getCamera();
        mApp.tap("camera_flash_off");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());
        assertTrue(mApp.find("camera_flash_on").isShown());
        mApp.tap("camera_flash_on");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, back.getParameters().getFlashMode());

        mApp.pinch("camera_preview", 180, 540).pass(500);
        assertEquals(30, back.getParameters().getZoom());

        tapPreview();
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        // The device's focus completes while the app runs.
        mApp.pass(500);
        assertFalse(shadowOf(back).hasRequestedAutoFocus());

        mApp.tap("camera_switch_camera");
        assertEquals(1, camera().getCameraNumber());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp.activity).getInt("snapchatCameraPreference", 0));
        // The front camera does not zoom.
        mApp.pinch("camera_preview", 180, 540).pass(500);
        assertEquals(0, camera().getCamera().getParameters().getZoom());

        mApp.doubleTap("camera_preview");
        assertEquals(0, camera().getCameraNumber());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // With the flash on, the photo comes once the device has focused.
        mApp.tap("camera_flash_off").tap("camera_take_snap_button");
        assertNotNull(mApp.screen(), preview());
    }

    @Test
    public void badgesCountUnreadSnapsAndNewFriendActivity() throws Exception {
        String alice = account("alice");
        String bob = account("bob");
        String carol = account("carol");
        post("/ph/friend", alice, "username", "alice", "action", "add", "friend", "bob");
        post("/ph/friend", bob, "username", "bob", "action", "add", "friend", "alice");
        post("/ph/friend", carol, "username", "carol", "action", "add", "friend", "alice");
        for (int i = 0; i < 3; i++) {
            sendSnap("bob", bob, "alice", "bob~snap" + i);
        }
        post("/bq/post_story", bob, "username", "bob", "media_id", "bob~story", "client_id", "bob~story", "type", 0,
                "time", 3, "caption_text_display", "", "data", new byte[] {1, 2, 3});
        logIn("alice");
        assertEquals("3", badge("number_unread_snaps"));
        // bob's and carol's friend requests.
        assertEquals("2", badge("number_unviewed_story_collections_and_friend_adds"));
        // A feed refresh also syncs the stories; the badge counts what the last refresh knew.
        mApp.tap("camera_feed_button").tap("feed_refresh_button").settle(1000)
                .tap("feed_refresh_button").settle(1000).back();
        assertEquals("3", badge("number_unread_snaps"));
        assertEquals("3", badge("number_unviewed_story_collections_and_friend_adds"));
    }

    @Test
    public void volumeAndCameraKeysTakeAPhotoOnlyOnTheCameraPage() throws Exception {
        account("alice");
        logIn("alice");
        mApp.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertNotNull(mApp.screen(), preview());
        assertEquals(SnapCapturedEvent.SnapType.BITMAP, preview().getType());
        mApp.back();
        mApp.key(KeyEvent.KEYCODE_CAMERA);
        assertNotNull(preview());
        mApp.back();
        mApp.tap("camera_feed_button").key(KeyEvent.KEYCODE_VOLUME_UP);
        assertNull(preview());
    }

    @Test
    public void recordingStopsWhenTheDeviceReportsALimitEvenWhileHeld() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account("alice");
        logIn("alice");
        mApp.touch("camera_take_snap_button", true).pass(600);
        ShadowMediaRecorder recording = recorder();
        assertEquals(10000, recording.getMaxDuration());
        assertEquals(900000, recording.getMaxFileSize());
        // Later the device's recorder reports the 10 s limit; the finger is still down.
        mApp.settle(200);
        recording.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        mApp.settle(300);
        assertNotNull(mApp.screen(), preview());
        assertEquals(Uri.fromFile(new File(recording.getOutputPath())), preview().getVideoUri());
        mApp.touch("camera_take_snap_button", false);
        assertEquals(SnapCapturedEvent.SnapType.VIDEO, preview().getType());

        // A camcorder that no one listens to and that found no camera takes the report and a
        // release too.
        VideoCamera unconnected = new VideoCamera();
        assertFalse(unconnected.connectToCameraFeed(mApp.activity, null, null, 0));
        unconnected.onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        unconnected.releaseVideoCamera();
    }

    /** A device whose recorder fails to start. */
    @Implements(MediaRecorder.class)
    public static class RecorderThatFailsToStart extends AppDriver.DeviceRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = RecorderThatFailsToStart.class)
    public void aHoldWhoseRecordingFailsToStartTakesNoPhotoOnRelease() throws Exception {
        account("alice");
        logIn("alice");
        mApp.touch("camera_take_snap_button", true).pass(600).touch("camera_take_snap_button", false);
        assertNull(mApp.screen(), preview());
        // The preview runs on, and a tap takes a photo.
        assertTrue(shadowOf(camera().getCamera()).isPreviewing());
        mApp.tap("camera_take_snap_button");
        assertNotNull(mApp.screen(), preview());
    }

    /** A device camera whose first autofocus fails (throws). */
    @Implements(Camera.class)
    public static class CameraWhoseFirstFocusFails extends ShadowCamera {
        private boolean mFailed;

        @Implementation
        @Override
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (!mFailed) {
                mFailed = true;
                throw new RuntimeException("autoFocus failed");
            }
            super.autoFocus(callback);
        }
    }

    @Test
    @Config(shadows = CameraWhoseFirstFocusFails.class)
    public void aTapFocusesAgainAfterAFocusFailed() throws Exception {
        account("alice");
        logIn("alice");
        Camera back = camera().getCamera();
        tapPreview();
        assertFalse(shadowOf(back).hasRequestedAutoFocus());
        mApp.pass(500);
        tapPreview();
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
    }

    @Test
    public void videoQualityComesFromTheSavedSettingIndex() throws Exception {
        // A device whose default quality setting is the low one.
        ShadowBuild.setModel("DROID2 GLOBAL");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        account("alice");
        logIn("alice");
        mApp.touch("camera_take_snap_button", true).pass(600);
        assertEquals(200000, recorder().getVideoEncodingBitRate());
        assertEquals(320, recorder().getVideoWidth());
        mApp.touch("camera_take_snap_button", false).settle(300).back();

        mApp.menu("Settings").tap("Video").tap("video_quality").tap("Standard");
        for (int i = 0; i < 5 && !(mApp.activity instanceof LandingPageActivity); i++) {
            mApp.back();
        }
        mApp.touch("camera_take_snap_button", true).pass(600);
        assertEquals(1000000, recorder().getVideoEncodingBitRate());
        assertEquals(1280, recorder().getVideoWidth());
        mApp.touch("camera_take_snap_button", false);
    }

    @Test
    public void badgeCountsShowOneToNineThenPlusAndNothingAsBlank() throws Exception {
        account("alice");
        String bob = account("bob");
        logIn("alice");
        assertEquals("", badge("number_unread_snaps"));
        assertEquals("", badge("number_unviewed_story_collections_and_friend_adds"));
        for (int i = 0; i < 9; i++) {
            sendSnap("bob", bob, "alice", "bob~snap" + i);
        }
        post("/ph/friend", bob, "username", "bob", "action", "add", "friend", "alice");
        mApp.tap("camera_feed_button").tap("feed_refresh_button").settle(1000).back();
        assertEquals("9", badge("number_unread_snaps"));
        assertEquals("1", badge("number_unviewed_story_collections_and_friend_adds"));
        sendSnap("bob", bob, "alice", "bob~snap9");
        mApp.tap("camera_feed_button").tap("feed_refresh_button").settle(1000).back();
        assertEquals("+", badge("number_unread_snaps"));
    }
}
