package com.garvirex.snapsave.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.NoFilterEvent;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Colours a photo with the effect its caption names: a word of the caption that is one of
 * #bw, #sepia, #negative, #vivid or #warm. Executed with the photo, it gives a filtered copy, or
 * null when there is nothing new to show: no effect named, or the photo already is this effect's
 * result. When the caption stops naming the effect of a photo that came from here, a
 * NoFilterEvent is posted so the preview goes back to the original.
 */
public class PhotoEffectTask extends AsyncTask<Bitmap, Void, Bitmap> {
    /** The last result and its effect, to tell an effect's output from a fresh photo. */
    private static WeakReference<Bitmap> sLastResult = new WeakReference<Bitmap>(null);
    private static String sLastEffect;

    private final String mCaption;

    public PhotoEffectTask(String captionText) {
        mCaption = captionText;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... photos) {
        Bitmap photo = photos.length > 0 ? photos[0] : null;
        if (photo == null || photo.isRecycled()) {
            return null;
        }
        String effect = findEffect(mCaption);
        boolean photoIsEffectResult = photo == sLastResult.get();
        if (photoIsEffectResult && effect == null) {
            sLastResult = new WeakReference<Bitmap>(null);
            sLastEffect = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.getInstance().post(new NoFilterEvent());
                }
            });
            return null;
        }
        if (effect == null || (photoIsEffectResult && effect.equals(sLastEffect))) {
            return null;
        }
        Timber.d("Applying photo effect %s", effect);
        Bitmap result;
        try {
            result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory applying %s", effect);
            return null;
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(getColorMatrix(effect)));
        new Canvas(result).drawBitmap(photo, 0, 0, paint);
        sLastResult = new WeakReference<Bitmap>(result);
        sLastEffect = effect;
        return result;
    }

    /**
     * @return the first effect name among the caption's words, or null
     */
    private static String findEffect(String caption) {
        if (caption == null) {
            return null;
        }
        for (String word : caption.toLowerCase(Locale.US).split("\\s+")) {
            switch (word) {
                case "#bw":
                case "#sepia":
                case "#negative":
                case "#vivid":
                case "#warm":
                    return word;
                default:
                    break;
            }
        }
        return null;
    }

    private static ColorMatrix getColorMatrix(String effect) {
        ColorMatrix matrix = new ColorMatrix();
        switch (effect) {
            case "#bw":
                matrix.setSaturation(0f);
                break;
            case "#sepia":
                matrix.setSaturation(0f);
                ColorMatrix tint = new ColorMatrix();
                tint.setScale(1f, 0.89f, 0.71f, 1f);
                matrix.postConcat(tint);
                break;
            case "#negative":
                matrix.set(new float[] {
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0});
                break;
            case "#vivid":
                matrix.setSaturation(1.8f);
                break;
            default: // #warm
                matrix.setScale(1.1f, 1f, 0.82f, 1f);
                break;
        }
        return matrix;
    }
}
