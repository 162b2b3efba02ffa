package com.garvirex.snapsave.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.ui.CanvasViewBase;
import com.garvirex.snapsave.ui.SnapCaptionView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap and media helpers. The "safe" decoders downsample a picture that would take more than a
 * quarter of the app's heap, and give null rather than throwing when memory runs out.
 */
public class SnapMediaUtils {
    /** Width of a story thumbnail: the diameter of the story dot in the friends list. */
    private static final int THUMBNAIL_WIDTH = 102;
    private static final int THUMBNAIL_QUALITY = 70;

    public static Bitmap safeDecodeByteArray(Context context, byte[] data) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = getSampleSize(context, options);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory decoding %d bytes", data.length);
            return null;
        }
    }

    public static Bitmap safeDecodeFile(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        options.inSampleSize = getSampleSize(context, options);
        options.inJustDecodeBounds = false;
        return decodeFile(path, options);
    }

    /**
     * BitmapFactory.decodeFile through a stream of our own, giving null on a read error or when
     * memory runs out.
     */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Timber.e("Reading %s failed: %s", path, e);
            return null;
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory decoding %s", path);
            return null;
        } finally {
            closeStream(in);
        }
    }

    public static Bitmap safeDecodeResource(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        options.inSampleSize = getSampleSize(context, options);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory decoding resource %d", resourceId);
            return null;
        }
    }

    /**
     * Reads the whole stream (the caller still closes it) and decodes it.
     */
    public static Bitmap safeDecodeStream(Context context, InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return safeDecodeByteArray(context, out.toByteArray());
        } catch (IOException e) {
            Timber.e("Reading picture stream failed: %s", e);
            return null;
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory reading picture stream");
            return null;
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Timber.w("close failed: %s", e);
            }
        }
    }

    /**
     * The smallest power of two that brings the decoded picture under a quarter of the heap.
     */
    private static int getSampleSize(Context context, BitmapFactory.Options bounds) {
        long heapBytes = Runtime.getRuntime().maxMemory();
        ActivityManager activityManager = context == null ? null
                : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null && activityManager.getMemoryClass() > 0) {
            heapBytes = Math.min(heapBytes, activityManager.getMemoryClass() * 1024L * 1024L);
        }
        long limit = heapBytes / 4;
        int sampleSize = 1;
        while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) * 4 > limit) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * A JPEG of the bitmap, cropped about its centre to the given aspect ratio (height / width)
     * and scaled to the thumbnail width. The bitmap itself is left as it is.
     */
    public static byte[] resizeAndCreateThumbnail(Bitmap bitmap, double aspectRatio) {
        if (bitmap == null || aspectRatio <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect source;
        if ((double) height / width > aspectRatio) {
            int croppedHeight = (int) Math.round(width * aspectRatio);
            source = new Rect(0, (height - croppedHeight) / 2, width, (height + croppedHeight) / 2);
        } else {
            int croppedWidth = (int) Math.round(height / aspectRatio);
            source = new Rect((width - croppedWidth) / 2, 0, (width + croppedWidth) / 2, height);
        }
        int thumbnailHeight = Math.max(1, (int) Math.round(THUMBNAIL_WIDTH * aspectRatio));
        try {
            Bitmap thumbnail = Bitmap.createBitmap(THUMBNAIL_WIDTH, thumbnailHeight, Bitmap.Config.ARGB_8888);
            new Canvas(thumbnail).drawBitmap(bitmap, source, new Rect(0, 0, THUMBNAIL_WIDTH, thumbnailHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            byte[] data = bitmapToByteArray(thumbnail, THUMBNAIL_QUALITY);
            thumbnail.recycle();
            return data;
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory making a thumbnail");
            return null;
        }
    }

    /**
     * @param quality JPEG quality, 0 to 100
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap, int quality) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * @param uriOrPath a file uri ("file:///...") or a plain path
     * @return the file's bytes, or null when it can't be read
     */
    public static byte[] getDataFromFile(String uriOrPath) {
        if (uriOrPath == null) {
            return null;
        }
        String path = uriOrPath.startsWith("file:") ? Uri.parse(uriOrPath).getPath() : uriOrPath;
        File file = new File(path);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("file shrank while reading");
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            Timber.e("Reading %s failed: %s", path, e);
            return null;
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory reading %s", path);
            return null;
        } finally {
            closeStream(in);
        }
    }

    /**
     * The bitmap transformed by the matrix (the input is kept). On running out of memory it tries
     * once more after a collection, then gives null.
     */
    public static Bitmap safeTransformBitmap(Bitmap input, Matrix matrix) {
        try {
            return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
            } catch (OutOfMemoryError again) {
                Timber.e("Out of memory transforming a bitmap");
                return null;
            }
        }
    }

    /**
     * Flips the bitmap left to right, then turns it by the given degrees. The input is recycled
     * when a new bitmap was made.
     */
    public static Bitmap mirrorBitmap(Bitmap input, int degrees) {
        if (input == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);
        matrix.postRotate(degrees);
        Bitmap mirrored = safeTransformBitmap(input, matrix);
        if (mirrored != input) {
            input.recycle();
        }
        return mirrored;
    }

    /**
     * The snap as shown: the preview picture with the drawing and the caption over it, at the
     * preview's size. Must run on the UI thread.
     */
    public static Bitmap getImageBitmap(ImageView imagePreview, CanvasViewBase canvasView, SnapCaptionView captionView) {
        int width = imagePreview.getWidth();
        int height = imagePreview.getHeight();
        if (width <= 0 || height <= 0) {
            width = imagePreview.getResources().getDisplayMetrics().widthPixels;
            height = imagePreview.getResources().getDisplayMetrics().heightPixels;
        }
        Bitmap snap;
        try {
            snap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Timber.e("Out of memory compositing the snap");
            return null;
        }
        Canvas canvas = new Canvas(snap);
        imagePreview.draw(canvas);
        drawOver(canvas, imagePreview, canvasView);
        drawOver(canvas, imagePreview, captionView);
        return snap;
    }

    /**
     * Draws the overlay at its on-screen place relative to the base view.
     */
    private static void drawOver(Canvas canvas, View base, View overlay) {
        if (overlay == null || overlay.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] baseLocation = new int[2];
        int[] overlayLocation = new int[2];
        base.getLocationInWindow(baseLocation);
        overlay.getLocationInWindow(overlayLocation);
        int saveCount = canvas.save();
        canvas.translate(overlayLocation[0] - baseLocation[0], overlayLocation[1] - baseLocation[1]);
        overlay.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
