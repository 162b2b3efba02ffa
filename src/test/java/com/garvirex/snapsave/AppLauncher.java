package com.garvirex.snapsave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric (the host's stand-in) against the server
 * that the system property snapsave.server names, and does what the property steps says, one
 * step at a time, separated by ';': "tap:TEXT_OR_ID", "type:ID=TEXT", "back", "wait:MS",
 * "date:YYYY-MM-DD" (in a shown date dialog). After
 * each step it prints the screen's texts; at the end it writes target/screen.png. Not a test:
 * run it by name (see README).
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
            } else if (parts[0].equals("type")) {
                app.type(parts[1].substring(0, parts[1].indexOf('=')), parts[1].substring(parts[1].indexOf('=') + 1));
            } else if (parts[0].equals("date")) {
                String[] date = parts[1].split("-");
                app.pickDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
            } else if (parts[0].equals("back")) {
                app.back();
            } else if (parts[0].equals("wait")) {
                app.settle(Long.parseLong(parts[1]));
            } else {
                continue;
            }
            System.out.println("> " + step.trim() + "\n" + app.screen() + (app.toast() != null ? "\n  toast: " + app.toast() : ""));
        }
        java.io.File screenshot = new java.io.File(System.getProperty("screenshot", "target/screen.png"));
        screenshot.getAbsoluteFile().getParentFile().mkdirs();
        app.shot(screenshot.getPath());
    }
}
