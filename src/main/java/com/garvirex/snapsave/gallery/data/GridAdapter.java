package com.garvirex.snapsave.gallery.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The grid of a gallery folder: the files under the path that ImageFileFilter accepts, pictures
 * and videos as the params say, newest first. Each cell shows a thumbnail made in the background
 * (downsampled when the params say so); a video's thumbnail is its first frame with a play mark.
 */
public class GridAdapter extends BaseAdapter {
    /** The cell size of R.layout.gallery_grid_item. */
    private static final int THUMBNAIL_SIZE_DP = 96;

    private final Context mContext;
    private final int mItemLayout;
    private final boolean mDownSampling;
    private final int mThumbnailSize;
    private final List<File> mFiles = new ArrayList<File>();
    private final List<Boolean> mIsVideo = new ArrayList<Boolean>();
    private final LruCache<String, Bitmap> mThumbnails;

    public GridAdapter(Context context, int itemLayout, GalleryParamValues params) {
        mContext = context;
        mItemLayout = itemLayout;
        mDownSampling = params.isDownSampling();
        mThumbnailSize = (int) (THUMBNAIL_SIZE_DP * context.getResources().getDisplayMetrics().density);
        mThumbnails = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };

        List<File> found = new ArrayList<File>();
        if (params.getPath() != null) {
            collectFiles(new File(params.getPath()), params.isShowTraverse(), found);
        }
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                long difference = b.lastModified() - a.lastModified();
                return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
            }
        });
        for (File file : found) {
            boolean isVideo = !isImage(file);
            if (isVideo ? params.isShowVideo() : params.isShowImages()) {
                mFiles.add(file);
                mIsVideo.add(isVideo);
            }
        }
        Timber.d("Gallery of %s: %d items", params.getPath(), mFiles.size());
    }

    private static void collectFiles(File directory, boolean traverse, List<File> found) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        ImageFileFilter filter = new ImageFileFilter();
        for (File file : files) {
            if (file.isDirectory()) {
                if (traverse) {
                    collectFiles(file, true, found);
                }
            } else if (filter.accept(file)) {
                found.add(file);
            }
        }
    }

    /**
     * The saved files share one extension, so a file is a picture when it decodes as one.
     */
    private static boolean isImage(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        SnapMediaUtils.decodeFile(file.getPath(), options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public File getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(mItemLayout, parent, false);
        }
        ImageView imageView = (ImageView) view.findViewById(R.id.gallery_grid_item_image);
        boolean isVideo = mIsVideo.get(position);

        String path = mFiles.get(position).getPath();
        imageView.setTag(path);
        Bitmap thumbnail = mThumbnails.get(path);
        imageView.setImageBitmap(thumbnail);
        if (thumbnail == null) {
            new LoadThumbnailTask(imageView, path, isVideo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    private Bitmap loadThumbnail(String path, boolean isVideo) {
        if (isVideo) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                return null;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                Bitmap frame = retriever.getFrameAtTime(0);
                return frame == null ? null : addPlayMark(scaleDown(frame));
            } catch (RuntimeException e) {
                Timber.w("No frame from %s: %s", path, e);
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Timber.w("Releasing retriever failed: %s", e);
                }
            }
        }
        if (!mDownSampling) {
            return SnapMediaUtils.safeDecodeFile(mContext, path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        SnapMediaUtils.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= mThumbnailSize) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return SnapMediaUtils.decodeFile(path, options);
    }

    /**
     * A video frame at about the thumbnail size, when downsampling.
     */
    private Bitmap scaleDown(Bitmap frame) {
        int shortSide = Math.min(frame.getWidth(), frame.getHeight());
        if (!mDownSampling || shortSide <= mThumbnailSize) {
            return frame;
        }
        float scale = (float) mThumbnailSize / shortSide;
        Bitmap scaled = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
        if (scaled != frame) {
            frame.recycle();
        }
        return scaled;
    }

    /**
     * A mutable copy of the frame with a white triangle in its middle.
     */
    private static Bitmap addPlayMark(Bitmap frame) {
        Bitmap marked = frame.isMutable() ? frame : frame.copy(Bitmap.Config.ARGB_8888, true);
        if (marked == null) {
            return frame;
        }
        if (marked != frame) {
            frame.recycle();
        }
        float size = Math.min(marked.getWidth(), marked.getHeight()) / 3f;
        float centerX = marked.getWidth() / 2f;
        float centerY = marked.getHeight() / 2f;
        Path triangle = new Path();
        triangle.moveTo(centerX - size / 3, centerY - size / 2);
        triangle.lineTo(centerX + size * 2 / 3, centerY);
        triangle.lineTo(centerX - size / 3, centerY + size / 2);
        triangle.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        new Canvas(marked).drawPath(triangle, paint);
        return marked;
    }

    private class LoadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageView mImageView;
        private final String mPath;
        private final boolean mVideo;

        LoadThumbnailTask(ImageView imageView, String path, boolean isVideo) {
            mImageView = imageView;
            mPath = path;
            mVideo = isVideo;
        }

        @Override
        protected Bitmap doInBackground(Void... nothing) {
            return loadThumbnail(mPath, mVideo);
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            if (thumbnail == null) {
                return;
            }
            mThumbnails.put(mPath, thumbnail);
            // The cell may show another file by now.
            if (mPath.equals(mImageView.getTag())) {
                mImageView.setImageBitmap(thumbnail);
            }
        }
    }
}
