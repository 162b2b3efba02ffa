package com.garvirex.snapsave.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a picture into the app's saved-media folder (FileUtils.getZwunkStoriesDirectory), where
 * the gallery lists it. The picture is taken from {@link #getBitmapToSave()} on the calling thread
 * when the task starts, and written as a JPEG in the background; the result is true on success.
 */
public abstract class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
    private static final int JPEG_QUALITY = 90;

    protected Context mContext;
    private Bitmap mBitmap;

    public SaveImageTask(Context context) {
        mContext = context;
    }

    /**
     * @return the picture to save; it is recycled once written
     */
    protected abstract Bitmap getBitmapToSave();

    @Override
    protected void onPreExecute() {
        mBitmap = getBitmapToSave();
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
        if (mBitmap == null) {
            return false;
        }
        File file = FileUtils.newSavedMediaFile("image_");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean written = mBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
            out = null;
            if (!written) {
                file.delete();
            }
            Timber.d("Image saved to %s: %s", file, written);
            return written;
        } catch (IOException e) {
            Timber.e("Saving image failed: %s", e);
            file.delete();
            return false;
        } finally {
            FileUtils.close(out);
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (!result && mContext != null) {
            Toast.makeText(mContext, R.string.preview_save_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
