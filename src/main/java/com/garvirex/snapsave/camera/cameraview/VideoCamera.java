/*
 * Records short video clips from an already opened camera through MediaRecorder into a cache file.
 * A caller first hands over the camera and the view's surface with connectToCameraFeed, then
 * initializeVideoRecorder picks a video size from the static preferences, configures and starts
 * the recorder, and stopVideoRecording stops it and returns the file's Uri. While recording, a
 * background task repeatedly publishes file-size events to the registered listener, and onInfo
 * forwards the recorder's limit notices to the same listener. The bitrate and orientation
 * preferences are static, so every instance shares them.
 */
package com.garvirex.snapsave.camera.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;

import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.camera.CameraUtils;
import com.garvirex.snapsave.camera.PreviewSize;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.cache.CacheType;
import com.garvirex.snapsave.util.cache.ExternalStorageUnavailableException;
import com.garvirex.snapsave.util.cache.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoCamera implements MediaRecorder.OnInfoListener {
    /**
     * Limits in milliseconds and bytes, passed to setMaxDuration and setMaxFileSize; when either
     * is reached the recorder calls onInfo.
     */
    public static final int MAX_VIDEO_RECORDING_TIME = 10000;
    public static final int MAX_VIDEO_RECORDING_SIZE = 900000;

    /**
     * Bits per second given to the video encoder; choosing the low rate also makes
     * initializeVideoRecorder use the smallest video size.
     */
    public static final int VIDEO_BITRATE_STANDARD = 1000000;
    public static final int VIDEO_BITRATE_LOW = 200000;

    /**
     * In seconds; stopVideoRecording returns null for any recording shorter than this.
     */
    private static final float MIN_VIDEO_RECORDING_TIME = 0.1f;

    /**
     * Settings values that setPreferredBitrate maps to bitrates; the automatic setting decides by
     * Wi-Fi state.
     */
    public static final int VIDEO_QUALITY_SETTING_STANDARD = 0;
    public static final int VIDEO_QUALITY_SETTING_LOW = 1;
    public static final int VIDEO_QUALITY_SETTING_AUTOMATIC = 2;

    /**
     * Settings values that setPreferredOrientationCompensation maps to 0 or 180 degrees.
     */
    public static final int VIDEO_ORIENTATION_SETTING_STANDARD = 0;
    public static final int VIDEO_ORIENTATION_SETTING_180 = 1;

    /**
     * Candidate recording sizes; only DEFAULT_VIDEO_SIZE triggers a retry with a smaller size when
     * starting the recorder fails.
     */
    private static final PreviewSize DEFAULT_VIDEO_SIZE = new PreviewSize(720, 1280);
    private static final PreviewSize BACKUP_VIDEO_SIZE = new PreviewSize(480, 720);
    private static final PreviewSize PRE_ICS_DEFAULT_FRONT_VIDEO_SIZE = new PreviewSize(480, 640);
    private static final PreviewSize BAD_VIDEO_SIZE = new PreviewSize(240, 320);

    private MediaRecorder mVideoRecorder;
    private Context mContext;
    private Camera mCamera;
    private int mCameraNumber;
    private CameraView mCameraView;
    private Surface mCameraSurface;
    /**
     * System.nanoTime() value taken right after the recorder starts, compared against in
     * stopVideoRecording.
     */
    private long mRecordStartTime;
    private File mVideoFile;

    private VideoEventListener mVideoEventListener;

    /**
     * Read when choosing the video size and when setting the encoder bitrate, so a change only
     * affects recordings initialized afterwards.
     */
    private static int sPreferredBitrate = VIDEO_BITRATE_STANDARD;
    private static int sPreferredOrientationCompensation = 0; //0 degrees = no compensation

    /**
     * Returns true only when the camera is non-null and the view yields a surface; with a null
     * camera the other fields keep their previous values.
     */
    public boolean connectToCameraFeed(Context context, CameraView cameraView, Camera camera, int cameraNumber) {
        boolean cameraSuccessful = false;
        mCamera = camera;
        if(mCamera != null) {
            // Folds a non-negative index into 0 or 1, so 3 becomes 1.
            cameraNumber = cameraNumber % 2;
            mCameraNumber = cameraNumber;
            mContext = context;
            mCameraView = cameraView;
            mCameraSurface = mCameraView.getCameraSurface();
            if(mCameraSurface != null) {
                cameraSuccessful = true;
            }
        }

        return cameraSuccessful;
    }

    /**
     * Uses the profile's format, frame rate, codecs and audio values but replaces its size with
     * the given one and its video bitrate with sPreferredBitrate.
     */
    public void customSetProfile(CamcorderProfile profile, PreviewSize videoSize) {
        mVideoRecorder.setOutputFormat(profile.fileFormat);
        // MediaRecorder.setVideoSize takes width first, so the size's height field becomes the
        // recording width.
        mVideoRecorder.setVideoSize(videoSize.height, videoSize.width);
        mVideoRecorder.setVideoFrameRate(profile.videoFrameRate);
        mVideoRecorder.setVideoEncoder(profile.videoCodec);
        mVideoRecorder.setVideoEncodingBitRate(sPreferredBitrate);
        mVideoRecorder.setAudioEncodingBitRate(profile.audioBitRate);
        mVideoRecorder.setAudioChannels(profile.audioChannels);
        mVideoRecorder.setAudioSamplingRate(profile.audioSampleRate);
        mVideoRecorder.setAudioEncoder(profile.audioCodec);
    }

    /**
     * Builds, configures and starts a recorder at the given size, returning false on any failure
     * after releasing what was acquired; if starting fails at the default size it retries once
     * with a smaller one.
     */
    @TargetApi(9)
    private boolean initializeVideoRecorderWithoutCamcorderProfile(PreviewSize videoSize) {

        try {
            // The camera must be unlocked before MediaRecorder.setCamera; if another process holds
            // it, unlock throws and no recorder is created.
            mCamera.unlock();
        } catch (RuntimeException e) {
            return false;
        }
        mVideoRecorder = new MediaRecorder();
        mVideoRecorder.setCamera(mCamera);

        //Set audio and video sources after the camera is unlocked
        mVideoRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mVideoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        //Take a profile for format, codec and audio settings; the video size is set separately
        CamcorderProfile dummyCamcorderProfile;
        // The camera-index overload of CamcorderProfile.get does not exist at or below this API
        // level.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            dummyCamcorderProfile = CamcorderProfile.get(mCameraNumber, CamcorderProfile.QUALITY_HIGH);
        } else {
            dummyCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }

        // For this one device model the front camera always records at a fixed 176x144 size,
        // ignoring the requested size.
        if(Build.MODEL.equals("GT-I9000B") && mCameraNumber == 1) {
            customSetProfile(dummyCamcorderProfile, new PreviewSize(176, 144));
        } else {
            customSetProfile(dummyCamcorderProfile, videoSize);
        }

        //determine the camera display orientation
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraNumber, info);
            try {
                mVideoRecorder.setOrientationHint(0);
                if (info.orientation == 0) {
                    //A camera orientation of 0 records with a hint of 90 instead
                    Timber.d("infoOri = 0. Set hardware orientation of 90");
                    mVideoRecorder.setOrientationHint(90);
                } else {
                    // Front cameras add the user compensation plus 180 for the listed models; for
                    // example 270 + 180 + 0 = 450, and 450 % 360 gives a hint of 90.
                    if (CameraUtils.isCameraFrontFacing(mCameraNumber)) {
                        int specificPhoneRotationConstant = 0;
                        if(Build.MODEL.equals("HTCEVOV4G")
                                || Build.MODEL.equals("ADR6400L")
                                || Build.MODEL.equals("HTC PH39100")
                                || Build.MODEL.equals("HTC Sensation 4G")
                                || Build.MODEL.equals("ADR6350")) {
                            specificPhoneRotationConstant = 180;
                        }
                        //%360 to keep within 360 degrees
                        int cameraRotation = (info.orientation + sPreferredOrientationCompensation + specificPhoneRotationConstant) % 360;
                        mVideoRecorder.setOrientationHint(cameraRotation);
                    } else mVideoRecorder.setOrientationHint(info.orientation);
                    // Logs the camera's own orientation, not the computed front-camera rotation.
                    Timber.d("Set hardware orientation of " + info.orientation);
                }
                Timber.d("Phone model = " + Build.MODEL);
            } catch (Exception e) {
                //not vital to set the orientation hint hardware
                Timber.d("Failed to set hardware orientation of video");
            }
        }

        //Set video recording limits based on class variables
        mVideoRecorder.setMaxDuration(MAX_VIDEO_RECORDING_TIME);
        mVideoRecorder.setMaxFileSize(MAX_VIDEO_RECORDING_SIZE);

        //Add a .nomedia file extension so the video file does not appear in the gallery during recording
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String videoFileName = "snapsave_video_" + timeStamp + ".mp4.nomedia";
            // If external storage is unavailable the exception is only logged, and the null check
            // below decides whether to continue.
            mVideoFile = FileUtils.getFile(videoFileName, CacheType.MY_MEDIA);
        } catch (ExternalStorageUnavailableException e) {
            e.printStackTrace();
        }

        // Do not attempt to record video without an output file
        if (mVideoFile == null) {
            // Resets and releases the recorder and relocks the camera, so the camera can be used
            // again.
            releaseVideoCamera();
            return false;
        } else {
            mVideoRecorder.setOutputFile(mVideoFile.toString());
        }

        //"Point" the video object to the textureView surface.
        mVideoRecorder.setPreviewDisplay(mCameraSurface);

        //"Prepare" it into recording mode.
        try {
            // prepare must come after every setter above; on failure the recorder is released so
            // the camera is not left unlocked.
            mVideoRecorder.prepare();
        } catch (IllegalStateException e) {
            Timber.d("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseVideoCamera();
            return false;
        } catch (IOException e) {
            Timber.d("IOException preparing MediaRecorder: " + e.getMessage());
            releaseVideoCamera();
            return false;
        }

        //Attempt to start the recorder.  Certain devices fail here if a certain resolution is selected
        try {
            mVideoRecorder.start();
            // Taken only after start succeeds, so a failed start leaves the previous timestamp.
            mRecordStartTime = System.nanoTime();
        } catch (RuntimeException e) {
            Timber.e("VideoCamera", "Failure to begin recording " + e.getMessage());
            releaseVideoCamera();

            //if the default video size failed, recursively try again with a smaller size.
            //The DEFAULT size is 1280x720, which makes the BACKUP = 720x480.
            if(videoSize.equals(DEFAULT_VIDEO_SIZE)) {
                if (CameraUtils.isCameraFrontFacing(mCameraNumber)) {
                    return initializeVideoRecorderWithoutCamcorderProfile(PRE_ICS_DEFAULT_FRONT_VIDEO_SIZE);
                } else {
                    return initializeVideoRecorderWithoutCamcorderProfile(BACKUP_VIDEO_SIZE);
                }
            }
            return false;
        }

        //If it succeeds in activating, stretch the camera image preview to the video size
        mCameraView.expandCameraPreviewSurface(videoSize.height, videoSize.width);
        // Registered only after a successful start, so limit notices arrive only for a running
        // recording.
        mVideoRecorder.setOnInfoListener(this);

        //Start size listening
        new CameraFileSizeListenerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Attempts to create a new MediaRecorder object and initialize it for recording with a video size chosen from the settings
     *
     * @return true for success, false for failure
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean initializeVideoRecorder(boolean usingTextureView) {
        boolean videoRecorderSuccessful;

        // The output file lives on external storage, so there is no point configuring the recorder
        // without it.
        if(!FileUtils.isExternalStorageAvailable()) {
            return false;
        }

        if (mCameraSurface != null && mCamera != null) {
            // Stops the preview before the camera is handed to MediaRecorder.
            mCamera.stopPreview();
        }

        //Choose the video size based on user's settings
        if(sPreferredBitrate == VIDEO_BITRATE_LOW) {
            videoRecorderSuccessful = initializeVideoRecorderWithoutCamcorderProfile(BAD_VIDEO_SIZE);
        } else if(ApiHelper.PRE_ICS && CameraUtils.isCameraFrontFacing(mCameraNumber)) {
            videoRecorderSuccessful = initializeVideoRecorderWithoutCamcorderProfile(PRE_ICS_DEFAULT_FRONT_VIDEO_SIZE);
        } else {
            videoRecorderSuccessful = initializeVideoRecorderWithoutCamcorderProfile(DEFAULT_VIDEO_SIZE);
        }

        return videoRecorderSuccessful;
    }

    /**
     * Each step checks for null, so this can run when nothing is recording; reconnect regains the
     * camera from MediaRecorder and lock makes it usable for preview again.
     */
    public void releaseVideoCamera() {
        if (mVideoRecorder != null) {
            mVideoRecorder.reset(); // clear recorder configuration
            mVideoRecorder.release(); // release the recorder object
            mVideoRecorder = null;
        }

        if (mCamera != null) {
            try {
                mCamera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.lock(); // lock camera for later use
        }

        // Stops the preview only when there is no surface to show it on.
        if (mCameraSurface == null && mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Must follow a successful initializeVideoRecorder, since the recorder is dereferenced;
     * returns null when stop fails or the clip is too short.
     */
    public Uri stopVideoRecording() {
        try {
            mVideoRecorder.stop(); // stop the recording
        } catch (RuntimeException e) {
            //"If valid audio and video data has not been received when stop() is called"
            Timber.e("No valid media captured: " + e.getMessage());
            // The recorder is released even on failure so the camera is relocked.
            releaseVideoCamera();
            return null;
        }

        releaseVideoCamera();

        // Elapsed nanoseconds times 1e-9 gives seconds; for example 50,000,000 ns is 0.05 s, below
        // 0.1, so the clip is dropped.
        if (((System.nanoTime() - mRecordStartTime) * 1.0e-9f) < MIN_VIDEO_RECORDING_TIME) {
            return null;
        } else {
            Uri videoURI = Uri.fromFile(mVideoFile);
            if(mVideoFile != null) {
                Timber.d("Video File Size = " + mVideoFile.length()/1024);
            }
            return videoURI;
        }
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                //Let the listener stop the recording when a limit is reached
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoEvent(new VideoEvent(VideoEvent.Type.EVENT_MAX_FILE_SIZE_REACHED, mVideoFile));
                }
                break;
            default:
                Timber.d("InfoListener what = " + what);
        }
    }

    public static int getPreferredBitrate() {
        return sPreferredBitrate;
    }

    /**
     * Unknown settings leave the bitrate unchanged; the automatic setting checks Wi-Fi only at
     * call time and is not re-evaluated during recording.
     */
    public static void setPreferredBitrate(int videoQualitySetting, Context context) {
        switch (videoQualitySetting) {
            case VIDEO_QUALITY_SETTING_STANDARD:
                sPreferredBitrate = VIDEO_BITRATE_STANDARD;
                break;
            case VIDEO_QUALITY_SETTING_LOW:
                sPreferredBitrate = VIDEO_BITRATE_LOW;
                break;
            case VIDEO_QUALITY_SETTING_AUTOMATIC:
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (mWifi.isConnected()) {
                    sPreferredBitrate = VIDEO_BITRATE_STANDARD;
                } else {
                    sPreferredBitrate = VIDEO_BITRATE_LOW;
                }
                break;
            default:
                break;
        }
    }

    public static int getPreferredOrientationCompensation() {
        return sPreferredOrientationCompensation;
    }

    /**
     * Any unknown setting resets the compensation to 0.
     */
    public static void setPreferredOrientationCompensation(int videoOrientationSetting) {
        switch (videoOrientationSetting) {
            case VIDEO_ORIENTATION_SETTING_STANDARD:
                sPreferredOrientationCompensation = 0;
                break;
            case VIDEO_ORIENTATION_SETTING_180:
                sPreferredOrientationCompensation = 180;
                break;
            default:
                sPreferredOrientationCompensation = 0;
                break;
        }
    }

    //Default bitrate, unlike the preferred bitrate
    public static int getDefaultBitrate() {
        // One device model defaults to the low bitrate; getDefaultBitrateSetting returns the
        // matching setting constant so the two stay consistent.
        if(Build.MODEL.equals("DROID2 GLOBAL")) {
            return VIDEO_BITRATE_LOW;
        } else {
            return VIDEO_BITRATE_STANDARD;
        }
    }

    public static int getDefaultBitrateSetting() {
        if(Build.MODEL.equals("DROID2 GLOBAL")) {
            return VIDEO_QUALITY_SETTING_LOW;
        } else {
            return VIDEO_QUALITY_SETTING_STANDARD;
        }
    }

    public void setVideoEventListener(VideoEventListener videoEventListener) {
        mVideoEventListener = videoEventListener;
    }

    /**
     * Polls for a fixed number of ticks and tells the listener that the recording file may have
     * grown.
     */
    private class CameraFileSizeListenerTask extends AsyncTask<Void, Void, Void> {

        private final static int SIZE_UPDATE_FREQUENCY = 100; //100 updates, 100 ms apart
        /**
         * Created once with the file set at task creation; the listener reads the current length
         * through getVideoSize on each update.
         */
        private VideoEvent mVideoEvent = new VideoEvent(VideoEvent.Type.EVENT_FILE_SIZE_UPDATED, mVideoFile);

        @Override
        protected Void doInBackground(Void... params) {
            // 100 ticks of 100 ms give about 10 seconds, matching MAX_VIDEO_RECORDING_TIME; an
            // interrupt is only logged and the loop continues.
            for (int i = 0; i < SIZE_UPDATE_FREQUENCY; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //no need to publish without a listener
                if(mVideoEventListener != null) {
                    publishProgress(params);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // The same event object is sent each time, since its size is read from the file on
            // demand.
            mVideoEventListener.onVideoEvent(mVideoEvent);
        }
    }
}
