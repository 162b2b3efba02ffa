package com.garvirex.snapsave;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvirex.snapsave.stubserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Uses the app as a person would under Robolectric: starts it from its launcher, follows the
 * screens it opens, taps views by their text or id name, types, waits for the server's answers,
 * reads the screen and writes screenshots. Shared by AppLauncher and the tests.
 */
public class AppDriver {

    public Activity activity;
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
            Intent next = shadowOf(activity).getNextStartedActivity();
            org.robolectric.shadows.ShadowActivity.IntentForResult request =
                    next == null ? null : shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                // As the system does, the screen left behind is paused and stopped.
                if (!activity.isFinishing()) {
                    controllerOf(activity).pause().stop();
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
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                // A screen left behind is already paused and stopped.
                if (controller.get().isResumed()) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
        }
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field instance = com.garvirex.snapsave.model.User.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The media folders too (set once per process): the next start takes its own test's.
        com.garvirex.snapsave.util.cache.Storage.setCacheDirectories(null, null);
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    /** The shown view whose text is the given text, or whose id name is the given name. */
    public View find(String textOrId) {
        List<View> views = new ArrayList<View>();
        collect(root(), views);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(textOrId)) {
                return view;
            }
        }
        int id = activity.getResources().getIdentifier(textOrId, "id", activity.getPackageName());
        for (View view : views) {
            if (id != 0 && view.getId() == id) {
                return view;
            }
        }
        throw new AssertionError("No view '" + textOrId + "' on " + screen());
    }

    /** Taps the view: a list's item, the view itself, or its nearest clickable parent. */
    public AppDriver tap(String textOrId) throws Exception {
        View view = find(textOrId);
        View row = view;
        // A text in a list row (no clickable view between them) taps the row.
        while (!row.isClickable() && row.getParent() instanceof View
                && !(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof android.widget.AdapterView) {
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
        Canvas frame = null;
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Each frame is drawn, as the screen would (the screen and a dialog over it), so view
            // animations start and move on.
            View root = activity.getWindow().getDecorView();
            if (frame == null && root.getWidth() > 0 && root.getHeight() > 0) {
                frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            }
            if (frame != null) {
                root.draw(frame);
                if (root() != root) {
                    root().draw(frame);
                }
            }
        }
        return settle(100);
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

    /** Two quick taps with a finger on the view (both land before the app's clock moves on). */
    public AppDriver doubleTap(String textOrId) throws Exception {
        View view = find(textOrId);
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

    private static void collect(View view, List<View> views) {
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
