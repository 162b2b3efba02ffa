package com.garvirex.snapsave.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.garvirex.snapsave.Timber;

/**
 * Applies the app's bundled fonts to text views. Each font is loaded from the assets once.
 */
public class FontUtils {

    private static final String ROBOTO_BOLD_CONDENSED_PATH = "fonts/Roboto-BoldCondensed.ttf";

    private static Typeface sRobotoBoldCondensed;

    /**
     * Sets Roboto Bold Condensed on a TextView or Button; other views are left alone. If the font
     * cannot be loaded, the view keeps its font.
     */
    public static void setTextRobotoBoldCondensed(View view, AssetManager assets) {
        if (!(view instanceof TextView)) {
            return;
        }
        Typeface typeface = getRobotoBoldCondensed(assets);
        if (typeface != null) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    private static synchronized Typeface getRobotoBoldCondensed(AssetManager assets) {
        if (sRobotoBoldCondensed == null) {
            try {
                sRobotoBoldCondensed = Typeface.createFromAsset(assets, ROBOTO_BOLD_CONDENSED_PATH);
            } catch (RuntimeException e) {
                Timber.e("Could not load font " + ROBOTO_BOLD_CONDENSED_PATH);
            }
        }
        return sRobotoBoldCondensed;
    }
}
