package com.garvirex.snapsave;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.View;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvirex.snapsave.camera.cameraview.CameraView;
import com.garvirex.snapsave.stubserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the app as a person would under Robolectric: starts it from its launcher, follows the
 * screens it opens, taps views by their text or id name, types, waits for the server's answers,
 * reads the screen and writes screenshots. It plays the device's part too: two cameras that
 * focus, the camera preview's surface and a recorder that writes its video. Shared by AppLauncher and the
 * tests.
 */
public class AppDriver {

    public Activity activity;
    /** Whether a finger is held on the screen (press). */
    private boolean mHeld;
    /** What the app asked other apps to do (send a text, open a page), oldest first. */
    public final List<Intent> otherApps = new ArrayList<Intent>();
    private final List<ActivityController<? extends Activity>> mControllers =
            new ArrayList<ActivityController<? extends Activity>>();
    private final java.util.Map<Activity, org.robolectric.shadows.ShadowActivity.IntentForResult> mStartedFor =
            new java.util.HashMap<Activity, org.robolectric.shadows.ShadowActivity.IntentForResult>();

    /** Starts the replacement server in-process on a free port and points the app at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("snapsave.server", server.baseUrl());
        return server;
    }

    /** Starts the activity that the launcher starts, then follows the screens it opens. */
    public static AppDriver launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The device's SD card is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's back and front cameras (the back one zooms), each with a camcorder profile.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera device = Camera.open(id);
            device.getParameters().set("zoom-supported", "true");
            device.getParameters().set("max-zoom", "30");
            device.release();
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    1000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
        AppDriver driver = new AppDriver();
        driver.open(launch);
        return driver;
    }

    /** Builds the activity an intent names, as the system would, and settles. */
    public AppDriver open(Intent intent) throws Exception {
        activity = build(intent);
        return settle(300);
    }

    /**
     * Taps a posted notification: as the system does, its intent goes to the shown screen's
     * onNewIntent when it names that screen and asks for the top one (single top), else it opens
     * the screen it names (also when the app's screens have been closed).
     */
    public AppDriver tapNotification(android.app.Notification notification) throws Exception {
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        if (!activity.isDestroyed() && intent.getComponent().getClassName().equals(activity.getClass().getName())
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            controllerOf(activity).newIntent(intent);
            return settle(300);
        }
        return open(intent);
    }

    /** Runs the main looper and lets background requests answer for about ms milliseconds. */
    public AppDriver settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            cameraDevice();
            Intent next = shadowOf(activity).getNextStartedActivity();
            org.robolectric.shadows.ShadowActivity.IntentForResult request =
                    next == null ? null : shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                // As the system does, the screen left behind is paused and stopped.
                if (!activity.isFinishing()) {
                    controllerOf(activity).pause().stop();
                }
                // A screen that clears the task leaves no other screen below it.
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    endScreens();
                }
                activity = build(next);
                mStartedFor.put(activity, request != null && request.requestCode >= 0 ? request : null);
            } else if (next != null) {
                otherApps.add(next);
            } else if (activity.isFinishing()) {
                returnFromFinished();
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /**
     * The host's part: the camera preview's TextureView gets its surface once it is shown, as the
     * system's renderer gives it (under Robolectric it never comes by itself), and the camera
     * completes a requested autofocus (focused), as a device's does once it has focused.
     */
    private void cameraDevice() {
        View view = activity.findViewById(R.id.camera_preview);
        Camera camera = view instanceof CameraView ? ((CameraView) view).getCamera() : null;
        if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        TextureView texture = view instanceof CameraView ? ((CameraView) view).mTextureView : null;
        if (texture != null && texture.isShown() && texture.getSurfaceTexture() == null
                && texture.getSurfaceTextureListener() != null) {
            SurfaceTexture surface = new SurfaceTexture(0);
            texture.setSurfaceTexture(surface);
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
        }
    }

    /**
     * The device's recorder: Robolectric's shadow keeps its settings and state, and on stop, as a
     * device does, the output file holds the recording, whose length (the app's clock from start
     * to stop) the platform reads from it.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        private long mStarted;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStarted = android.os.SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            long length = android.os.SystemClock.uptimeMillis() - mStarted;
            java.io.File video = new java.io.File(getOutputPath());
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(("video, " + length + " ms").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    android.net.Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + length);
        }
    }

    /**
     * The screen below a finished one comes back, and gets the finished screen's result when it
     * started that screen for one.
     */
    private void returnFromFinished() {
        Activity finished = activity;
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity below = mControllers.get(i).get();
            if (below != finished && !below.isFinishing() && !below.isDestroyed()) {
                controllerOf(finished).pause().stop().destroy();
                controllerOf(below).restart();
                activity = below;
                org.robolectric.shadows.ShadowActivity.IntentForResult request = mStartedFor.get(finished);
                if (request != null) {
                    shadowOf(below).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                            shadowOf(finished).getResultIntent());
                }
                controllerOf(below).resume();
                return;
            }
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity screen) {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (controller.get() == screen) {
                return controller;
            }
        }
        return null;
    }

    /** Opens the screen's options menu and picks the item with the given title. */
    public AppDriver menu(String title) throws Exception {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                activity.onOptionsItemSelected(menu.getItem(i));
                return settle(300);
            }
        }
        throw new AssertionError("No menu item '" + title + "' on " + screen());
    }

    private Activity build(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        mControllers.add(controller);
        // As the system does, a screen that finishes in onCreate is destroyed without being shown
        // (never resumed, so it never takes bus events).
        if (controller.create().get().isFinishing()) {
            return controller.destroy().get();
        }
        return controller.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * Ends every screen this driver opened, as leaving the app would, and forgets the app's loaded
     * account (a static that outlives Robolectric's per-test application), so that the next
     * start loads it from what the app saved.
     */
    public void close() throws Exception {
        endScreens();
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field instance = com.garvirex.snapsave.model.User.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The media folders too (set once per process): the next start takes its own test's.
        com.garvirex.snapsave.util.cache.Storage.setCacheDirectories(null, null);
    }

    /** Ends every screen not yet ended. */
    private void endScreens() {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                // A screen left behind is already paused and stopped.
                if (controller.get().isResumed()) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /**
     * The shown view whose text is the given text, or whose id name is the given name; of several,
     * the first that is on the screen (not on a page scrolled away).
     */
    public View find(String textOrId) {
        List<View> views = new ArrayList<View>();
        collect(root(), views);
        int id = activity.getResources().getIdentifier(textOrId, "id", activity.getPackageName());
        View found = null;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (View view : views) {
                boolean named = pass == 0 ? view instanceof TextView
                        && ((TextView) view).getText().toString().equalsIgnoreCase(textOrId) : id != 0 && view.getId() == id;
                if (named && view.getGlobalVisibleRect(new android.graphics.Rect())) {
                    return view;
                }
                found = named && found == null ? view : found;
            }
        }
        if (found == null) {
            throw new AssertionError("No view '" + textOrId + "' on " + screen());
        }
        return found;
    }

    /** The list row that a text in it (no clickable view between them) belongs to, or null. */
    private static View row(View view) {
        while (!view.isClickable() && view.getParent() instanceof View
                && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        return view.getParent() instanceof android.widget.AdapterView ? view : null;
    }

    /** Taps the view: a list's item, the view itself, or its nearest clickable parent. */
    public AppDriver tap(String textOrId) throws Exception {
        View view = find(textOrId);
        View row = row(view);
        if (row != null) {
            view = row;
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return settle(300);
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        return settle(300);
    }

    public AppDriver type(String textOrId, String text) throws Exception {
        EditText field = (EditText) find(textOrId);
        field.requestFocus();
        field.setText(text);
        return settle(100);
    }

    /** Types into the field that has the focus (one with no id or text to name it). */
    public AppDriver type(String text) throws Exception {
        ((EditText) root().findFocus()).append(text);
        return settle(100);
    }

    /**
     * A finger down at the first point (x, y in screen pixels), moved through the next ones and
     * lifted at the last, as the screen gets it; one point is a tap there.
     */
    public AppDriver drag(float... xy) throws Exception {
        long down = android.os.SystemClock.uptimeMillis();
        View root = root();
        for (int i = 0; i <= xy.length; i += 2) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : i == xy.length ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            int at = Math.min(i, xy.length - 2);
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down,
                    android.os.SystemClock.uptimeMillis(), action, xy[at], xy[at + 1], 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            // Frames pass between the finger's events, so the screen lays out what they moved.
            for (int frame = 0; frame < 2; frame++) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }
        return settle(100);
    }

    public AppDriver back() throws Exception {
        activity.onBackPressed();
        return settle(300);
    }

    /** In the shown date dialog, turns the picker to the date (month 1-12), then taps OK. */
    public AppDriver pickDate(int year, int month, int day) throws Exception {
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month - 1, day);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        return settle(300);
    }

    /** Puts a finger down on the view or its nearest clickable parent (down false: lifts it). */
    public AppDriver touch(String textOrId, boolean down) throws Exception {
        View view = find(textOrId);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now,
                down ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        return settle(100);
    }

    /**
     * Puts a finger down on the middle of the shown view through the window, as the screen does,
     * so whatever lies on top there gets it (down false: lifts it from there).
     */
    public AppDriver press(String textOrId, boolean down) throws Exception {
        View view = find(textOrId);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        mHeld = down;
        root().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now,
                down ? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP,
                at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        return settle(100);
    }

    /** Drags a finger across the middle of the view by fraction of its width (positive: rightwards). */
    public AppDriver swipe(String textOrId, float fraction) throws Exception {
        View view = find(textOrId);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() * (fraction > 0 ? 0.1f : 0.9f);
        float y = at[1] + view.getHeight() / 2f;
        long start = android.os.SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : step == 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            root().dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + step * 16, action,
                    x + view.getWidth() * fraction * step / 10f, y, 0));
        }
        return pass(600);
    }

    /** Lets ms of the app's clock pass (animations, timers, a held finger), 16 ms a frame. */
    public AppDriver pass(long ms) throws Exception {
        frames(ms, false);
        return settle(100);
    }

    /**
     * Lets ms pass as for a person waiting: on the app's clock, 16 ms a frame, and in real time for
     * the server's answers.
     */
    public AppDriver elapse(long ms) throws Exception {
        frames(ms, true);
        return this;
    }

    private void frames(long ms, boolean answers) throws Exception {
        Canvas frame = null;
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Each frame is drawn, as the screen would (the screen and a dialog over it), so view
            // animations start and move on.
            View root = activity.getWindow().getDecorView();
            if (frame == null && root.getWidth() > 0 && root.getHeight() > 0) {
                frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            }
            // While a finger is held no frame is drawn: Robolectric's software canvas runs a pressed
            // row's ripple to its end at once, seconds of the app's clock.
            if (frame != null && !mHeld) {
                root.draw(frame);
                if (root() != root) {
                    root().draw(frame);
                }
            }
            if (answers) {
                settle(0);
            }
        }
    }

    /**
     * Two fingers on the view's centre, one above the other, from gap to endGap pixels apart
     * (spreading them zooms in), then lifted.
     */
    public AppDriver pinch(String textOrId, float gap, float endGap) throws Exception {
        View view = find(textOrId);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long start = android.os.SystemClock.uptimeMillis();
        for (int step = 0; step <= 12; step++) {
            int action = step == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : step == 1 ? android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 11 ? android.view.MotionEvent.ACTION_POINTER_UP | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 12 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            float half = (gap + (endGap - gap) * Math.max(0, Math.min(step - 1, 9)) / 9f) / 2f;
            int pointers = step == 0 || step == 12 ? 1 : 2;
            android.view.MotionEvent.PointerProperties[] props = new android.view.MotionEvent.PointerProperties[pointers];
            android.view.MotionEvent.PointerCoords[] coords = new android.view.MotionEvent.PointerCoords[pointers];
            for (int i = 0; i < pointers; i++) {
                props[i] = new android.view.MotionEvent.PointerProperties();
                props[i].id = i;
                props[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new android.view.MotionEvent.PointerCoords();
                coords[i].x = x;
                coords[i].y = i == 0 ? y - half : y + half;
                coords[i].pressure = 1;
                coords[i].size = 1;
            }
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + step * 16, action, pointers,
                    props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        return settle(100);
    }

    /**
     * Two quick taps with a finger on the view, or on the list row it is in (both land before the
     * app's clock moves on).
     */
    public AppDriver doubleTap(String textOrId) throws Exception {
        View view = find(textOrId);
        if (row(view) != null) {
            return tap(textOrId).tap(textOrId);
        }
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, view.getWidth() / 2f,
                    view.getHeight() / 2f, 0));
        }
        return settle(300);
    }

    /** Presses and releases a hardware key (volume, camera...) on the shown screen. */
    public AppDriver key(int keyCode) throws Exception {
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        settle(100);
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        return settle(300);
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen's name and its shown texts. */
    public String screen() {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        List<View> views = new ArrayList<View>();
        collect(root(), views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append("\n  [").append(view.getClass().getSimpleName()).append("] ")
                        .append(((TextView) view).getText());
            }
        }
        return out.toString();
    }

    public AppDriver shot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return this;
    }

    static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }
}
