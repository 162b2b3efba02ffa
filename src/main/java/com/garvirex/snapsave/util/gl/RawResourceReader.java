package com.garvirex.snapsave.util.gl;

import android.content.Context;

import com.garvirex.snapsave.Timber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads text kept in res/raw, such as shader sources or the changelog.
 */
public class RawResourceReader {

    /**
     * Returns the resource's text with its lines joined by '\n', or null if it cannot be read.
     */
    public static String readTextFileFromRawResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder text = new StringBuilder();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Timber.e("Could not read raw resource " + resourceId);
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
                // Nothing left to read from it.
            }
        }
        return text.toString();
    }
}
