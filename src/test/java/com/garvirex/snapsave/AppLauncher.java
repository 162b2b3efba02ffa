package com.garvirex.snapsave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric (the host's stand-in) against the server
 * that the system property snapsave.server names, and does what the property steps says, one
 * step at a time, separated by ';': "tap:TEXT_OR_ID", "type:ID=TEXT" ("type:=TEXT": into the field
 * that has the focus), "back", "wait:MS",
 * "date:YYYY-MM-DD" (in a shown date dialog), "press:TEXT_OR_ID" and "release:TEXT_OR_ID" (a
 * finger held on a view, then lifted), "doubletap:TEXT_OR_ID", "drag:X1,Y1,X2,Y2" (a finger drawn
 * across the screen, in pixels) and "menu:TITLE" (an options-menu item). After each step it prints
 * the screen's texts; at the end it writes target/screen.png. Not a test: run it by name (see
 * README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        System.out.println(app.screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("tap")) {
                app.tap(parts[1]);
            } else if (parts[0].equals("type") && parts[1].startsWith("=")) {
                app.type(parts[1].substring(1));
            } else if (parts[0].equals("type")) {
                app.type(parts[1].substring(0, parts[1].indexOf('=')), parts[1].substring(parts[1].indexOf('=') + 1));
            } else if (parts[0].equals("date")) {
                String[] date = parts[1].split("-");
                app.pickDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
            } else if (parts[0].equals("back")) {
                app.back();
            } else if (parts[0].equals("wait")) {
                app.elapse(Long.parseLong(parts[1]));
            } else if (parts[0].equals("press") || parts[0].equals("release")) {
                app.press(parts[1], parts[0].equals("press"));
            } else if (parts[0].equals("doubletap")) {
                app.doubleTap(parts[1]);
            } else if (parts[0].equals("drag")) {
                String[] at = parts[1].split(",");
                float[] xy = new float[at.length];
                for (int i = 0; i < at.length; i++) {
                    xy[i] = Float.parseFloat(at[i].trim());
                }
                app.drag(xy);
            } else if (parts[0].equals("menu")) {
                app.menu(parts[1]);
            } else {
                continue;
            }
            System.out.println("> " + step.trim() + "\n" + app.screen() + (app.toast() != null ? "\n  toast: " + app.toast() : "")
                    + (app.activity.isFinishing() ? "\n  (the app is closed)" : ""));
        }
        java.io.File screenshot = new java.io.File(System.getProperty("screenshot", "target/screen.png"));
        screenshot.getAbsoluteFile().getParentFile().mkdirs();
        app.shot(screenshot.getPath());
    }
}
