/*
 * Checks the snap preview, reached through SendTest's helpers after logging in during setUp. The
 * tests cover drawing and undo on both canvas classes, chosen by the enhancedCanvasEnabled
 * preference, and that a stroke fills the points between touch positions. They also check the
 * timer picker's limits and stored value, and that a caption switches the preview to a filtered
 * image. tearDown closes the app and then stops the server.
 */
package com.garvirex.snapsave;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvirex.snapsave.stubserver.ApiServer;
import com.garvirex.snapsave.ui.CanvasView;
import com.garvirex.snapsave.ui.CanvasViewBase;
import com.garvirex.snapsave.ui.LegacyCanvasView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.garvirex.snapsave.SendTest.at;
import static com.garvirex.snapsave.SendTest.pickTime;
import static com.garvirex.snapsave.SendTest.snapPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The snap preview's rules: undo back to an empty drawing on either canvas, the timer's 1 to 10
 * seconds kept for the next snap, and a caption that names an effect.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PreviewTest {

    private ApiServer mServer;
    private AppDriver mApp;

    @Before
    public void setUp() throws Exception {
        mServer = AppDriver.startServer();
        SendTest.account("alice");
        mApp = SendTest.logInAlice();
    }

    @After
    public void tearDown() throws Exception {
        mApp.close();
        mServer.stop();
    }

    @Test
    public void undoGoesBackToAnEmptyDrawingOnEitherCanvas() throws Exception {
        for (boolean enhanced : new boolean[] {false, true}) {
            // commit writes synchronously before the snap is taken, so the canvas created for that
            // preview reads the new value.
            PreferenceManager.getDefaultSharedPreferences(mApp.activity).edit()
                    .putBoolean("enhancedCanvasEnabled", enhanced).commit();
            snapPhoto(mApp, Color.BLUE);
            CanvasViewBase canvas = (CanvasViewBase) ((ViewGroup) mApp.find("canvas_layout")).getChildAt(0);
            assertTrue(enhanced ? canvas instanceof CanvasView : canvas instanceof LegacyCanvasView);
            mApp.tap("drawing_btn");
            // Swatch offsets pick the colors: the first stroke uses the swatch at +5, which the
            // later undo shows to be red, and the second uses the one at +160.
            int[] swatches = at(mApp.find("color_picker_swatches"));
            mApp.drag(swatches[0] + 10, swatches[1] + 5).drag(60, 200, 120, 250, 200, 300).pass(500);
            mApp.drag(swatches[0] + 10, swatches[1] + 160).drag(60, 400, 150, 420, 250, 450).pass(500);
            // The last stroke's color matches the currently picked color.
            assertEquals(canvas.getColor(), canvas.getLastColor());

            // The first undo removes only the second stroke, leaving the red one, and the undo
            // button stays visible.
            mApp.tap("undo_btn");
            assertEquals(Color.RED, canvas.getLastColor());
            assertEquals(View.VISIBLE, mApp.find("undo_btn").getVisibility());
            // The second undo empties the drawing, and the button then leaves the layout entirely
            // (GONE, not just hidden).
            mApp.tap("undo_btn");
            assertTrue(canvas.isEmpty());
            assertEquals(View.GONE, mApp.activity.findViewById(R.id.undo_btn).getVisibility());
            // Discarding the preview lets the next loop round snap a fresh photo under the other
            // canvas setting.
            mApp.tap("picture_x").pass(300);
        }
    }

    @Test
    public void aStrokeGoesThroughEveryPointTheFingerMovesTo() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp.activity).edit()
                .putBoolean("enhancedCanvasEnabled", true).commit();
        snapPhoto(mApp, Color.BLUE);
        CanvasViewBase canvas = (CanvasViewBase) ((ViewGroup) mApp.find("canvas_layout")).getChildAt(0);
        mApp.tap("drawing_btn");
        // The canvas's screen position is added to each point, so the stroke runs through
        // (60,200), (200,200) and (200,400) in canvas coordinates.
        int[] at = at(canvas);
        // Rightwards, then down from the corner at (200, 200).
        mApp.drag(at[0] + 60, at[1] + 200, at[0] + 200, at[1] + 200, at[0] + 200, at[1] + 400).pass(500);
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        // Neither checked pixel, (100,200) on the first segment or (200,350) on the second, is a
        // touch point, so both must be filled in between points.
        canvas.draw(new Canvas(drawn));
        assertEquals(canvas.getColor(), drawn.getPixel(100, 200));
        assertEquals(canvas.getColor(), drawn.getPixel(200, 350));
    }

    @Test
    public void timerStaysWithinOneToTenSecondsAndIsKept() throws Exception {
        snapPhoto(mApp, Color.BLUE);
        assertEquals("3", ((TextView) mApp.find("display_time")).getText().toString());
        mApp.tap("Timer").pass(800);
        for (int i = 0; i < 3; i++) {
            // Three steps down from 3 would reach 0, yet the display reads 1, the lower bound.
            pickTime(mApp, -1);
        }
        pickTime(mApp, 0);
        assertEquals("1", ((TextView) mApp.find("display_time")).getText().toString());
        mApp.tap("Timer").pass(800);
        // Eleven steps up from 1 would reach 12, yet it stops at 10; the stored preference and the
        // next snap both keep 10.
        for (int i = 0; i < 11; i++) {
            pickTime(mApp, 1);
        }
        pickTime(mApp, 0);
        assertEquals("10", ((TextView) mApp.find("display_time")).getText().toString());
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(mApp.activity)
                .getInt("snapchatTimerPreference", 0));

        mApp.tap("picture_x").pass(300);
        snapPhoto(mApp, Color.BLUE);
        assertEquals("10", ((TextView) mApp.find("display_time")).getText().toString());
    }

    @Test
    public void captionNamingAnEffectFadesToTheFilteredPhoto() throws Exception {
        snapPhoto(mApp, Color.rgb(200, 40, 40));
        // The tap at (180,420) opens the caption field; the focused view is then asked how the
        // keyboard should treat it.
        mApp.drag(180, 420).pass(1200);
        // The keyboard is told it is a text field.
        EditorInfo field = new EditorInfo();
        mApp.activity.getWindow().getDecorView().findFocus().onCreateInputConnection(field);
        // Only the class bits are compared, so flags added to the input type do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType & InputType.TYPE_MASK_CLASS);
        mApp.type("Old times #bw").drag(180, 100).pass(800);
        // The extra second lets the fade end before the shown bitmap is read.
        mApp.pass(1000);
        Bitmap shown = ((BitmapDrawable) ((ImageView) mApp.find("image_preview")).getDrawable()).getBitmap();
        int pixel = shown.getPixel(10, 10);
        // The photo was red (200,40,40); red, green and blue within 2 of each other mean the shown
        // pixel is now gray.
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.green(pixel), Color.blue(pixel), 2);
    }
}
