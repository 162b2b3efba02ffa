package com.garvirex.snapsave;

import android.hardware.Camera;
import android.view.TextureView;

import com.garvirex.snapsave.camera.cameraview.CameraView;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class CameraTest {

    private ApiServer mServer;
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = AppDriver.startServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            org.robolectric.shadows.ShadowCamcorderProfile.addProfile(id, android.media.CamcorderProfile.QUALITY_HIGH,
                    org.robolectric.shadows.ShadowCamcorderProfile.createProfile(30, android.media.CamcorderProfile.QUALITY_HIGH,
                            android.media.MediaRecorder.OutputFormat.MPEG_4, android.media.MediaRecorder.VideoEncoder.H264,
                            1000000, 30, 1280, 720, android.media.MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
    }

    @After
    public void tearDown() throws Exception {
        if (mApp != null) {
            mApp.close();
        }
        mServer.stop();
    }

    private static String post(String path, String secret, String... params) throws Exception {
        String ts = String.valueOf(System.currentTimeMillis());
        StringBuilder body = new StringBuilder("timestamp=" + ts + "&req_token=" + sha256(secret + "|" + ts));
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("snapsave.server") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void signUp(String name) throws Exception {
        String secret = "snapsave-static-secret";
        post("/bq/register", secret, "email", name + "@example.com", "password", "secret1", "age", "20",
                "birthday", "2000-01-01");
        System.out.println(post("/ph/registeru", secret, "email", name + "@example.com", "username", name));
    }

    private AppDriver logIn(String name) throws Exception {
        mApp = AppDriver.launch();
        System.out.println(mApp.screen());
        mApp.tap("Log In").type("login_username_email", name).type("login_password", "secret1").tap("login_button").settle(3000);
        System.out.println("toast " + mApp.toast());
        return mApp;
    }

    private Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try { java.lang.reflect.Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        }
        return null;
    }

    @Test
    public void explore() throws Exception {
        signUp("alice");
        logIn("alice");
        CameraView cv = (CameraView) mApp.find("camera_preview");
        TextureView tv = cv.mTextureView;
        android.graphics.SurfaceTexture st = new android.graphics.SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
        mApp.settle(200);
        Object frag = field(field(field(cv, "mListenerInfo"), "mOnClickListener"), "this$0");
        System.out.println("clickable " + cv.isClickable() + " has " + cv.hasOnClickListeners() + " flag " + field(frag, "mDoubleTapCameraToggle"));
        mApp.touch("camera_preview", true);
        System.out.println("after down flag " + field(frag, "mDoubleTapCameraToggle") + " pressed " + cv.isPressed());
        mApp.touch("camera_preview", false);
        System.out.println("after up flag " + field(frag, "mDoubleTapCameraToggle"));
        mApp.touch("camera_preview", true).touch("camera_preview", false).settle(300);
        System.out.println("DOUBLE num " + cv.getCameraNumber() + " last " + ShadowCamera.getLastOpenedCameraId());
    }
}
