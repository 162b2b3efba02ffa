package com.garvirex.snapsave;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvirex.snapsave.stubserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
    private final List<ActivityController<? extends Activity>> mControllers =
            new ArrayList<ActivityController<? extends Activity>>();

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
        AppDriver driver = new AppDriver();
        driver.open(launch);
        return driver;
    }

    /** Builds the activity an intent names, as the system would, and settles. */
    public AppDriver open(Intent intent) throws Exception {
        activity = build(intent);
        return settle(300);
    }

    /** Runs the main looper and lets background requests answer for about ms milliseconds. */
    public AppDriver settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(activity.getPackageName())) {
                activity = build(next);
            }
        } while (System.currentTimeMillis() < end);
        return this;
    }

    private Activity build(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        mControllers.add(controller);
        return controller.setup().get();
    }

    /**
     * Ends every screen this driver opened, as leaving the app would, and forgets the app's loaded
     * account (a static that outlives Robolectric's per-test application), so that the next
     * start loads it from what the app saved.
     */
    public void close() throws Exception {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        ShadowLooper.idleMainLooper();
        java.lang.reflect.Field instance = com.garvirex.snapsave.model.User.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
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

    /** Taps the view: the view itself, or its nearest clickable parent. */
    public AppDriver tap(String textOrId) throws Exception {
        View view = find(textOrId);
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

    public AppDriver back() throws Exception {
        activity.onBackPressed();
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
