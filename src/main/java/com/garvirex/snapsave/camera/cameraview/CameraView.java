/*
 * Hosts the Android camera preview inside a layout and turns preview frames into still images and
 * video. onResume opens a camera on a background task through StartCameraTask and setNewCamera;
 * restartCameraSystem then picks the preview surface. From Jelly Bean on this is a TextureView;
 * before that it is a SurfaceView, or an OpenGL view fed by preview callbacks when no preview size
 * matches the screen's aspect ratio. setCameraParametersForPreviewSurface sets the preview size
 * and flash, binds the surface and starts the preview. Stills are read from the preview through
 * the matching capture method and posted on the event bus as SnapCapturedEvent. mCameraUnlocked
 * marks recording, during which preview callbacks and parameter setup are skipped.
 */
package com.garvirex.snapsave.camera.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.WazaBe.HoloEverywhere.widget.Toast;
import com.garvirex.snapsave.R;
import com.garvirex.snapsave.Timber;
import com.garvirex.snapsave.camera.AutofocusCrosshair;
import com.garvirex.snapsave.camera.CameraUtils;
import com.garvirex.snapsave.camera.PreviewSize;
import com.garvirex.snapsave.util.ApiHelper;
import com.garvirex.snapsave.util.AsyncTask;
import com.garvirex.snapsave.util.SnapMediaUtils;
import com.garvirex.snapsave.util.ViewUtils;
import com.garvirex.snapsave.util.eventbus.BusProvider;
import com.garvirex.snapsave.util.eventbus.CameraStateEvent;
import com.garvirex.snapsave.util.eventbus.SnapCapturedEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraView extends RelativeLayout implements SurfaceHolder.Callback, PreviewCallback, OnTouchListener {

    /**
     * Stays 90 until setCameraHardwareOrientation reads the sensor orientation; onPreviewFrame
     * treats 270 as needing a rotate-and-reflect of the GL preview.
     */
    public static final int HARDWARE_ORIENTATION_UNSET = 90;
    /**
     * Argument passed to StartCameraTask to tell a first start from a camera switch.
     */
    private static final boolean INITIALIZE_CAMERA = false, SWITCH_CAMERA = true;
    public SurfaceView mCameraSurfaceView;
    public TextureView mTextureView;
    private boolean mCameraSurfacesPresent = false;
    /**
     * mCallbackBuffer is the single buffer the camera fills with NV21 frames; mYUVCopy is a
     * snapshot of it taken under mYuvBufferLock for still capture. Both are allocated once per
     * camera and cleared in setNewCamera.
     */
    private byte[] mYUVCopy, mCallbackBuffer = null;
    private Camera mCamera;
    private int mCameraNumber;
    private Size mPreviewSize;
    private FrameLayout mCameraPreviewFrameLayout;
    private AutofocusCrosshair mAutofocusCrosshair;
    private FrameLayout.LayoutParams mGlFrameLayoutParams;
    private GLCameraPreview mGlCameraPreview;
    private VideoCamera mVideoCamera;
    private CameraReadyCallback mCameraReadyCallback;
    private boolean mIsInitializing = false;
    private float mZoomFactor = 1.0f;
    private ScaleGestureDetector mZoomDetector;
    private String mFlashMode = Parameters.FLASH_MODE_OFF;
    private boolean mAutofocusing = false;
    private PreviewCallback mOpenGLCallback;
    /**
     * True while video recording owns the camera; onPreviewFrame and
     * setCameraParametersForPreviewSurface do nothing while it is set.
     */
    public boolean mCameraUnlocked = false;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Set by restartCameraSystem when no preview size is within tolerance of the screen's aspect
     * ratio; selects the GL preview before Jelly Bean and the TextureView scale fit after.
     */
    private boolean mBadAspectCamera = false;
    private int mCameraHardwareDeviceOrientation = HARDWARE_ORIENTATION_UNSET;
    /**
     * Guards addCallbackBuffer calls and mYUVCopy so a still capture does not copy the buffer
     * while it is being handed back to the camera or replaced.
     */
    private Lock mYuvBufferLock = new ReentrantLock();
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Cleared when a second finger goes down, so the ACTION_UP that ends a pinch does not also
     * trigger tap-to-focus.
     */
    private boolean mDoAutofocus = true;

    //*********************************************************************************************
    //***********************************Constructors**********************************************
    //*********************************************************************************************

    public CameraView(Context context) {
        super(context);
        initCameraView();
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCameraView();
    }

    /**
     * The frame layout is added before the crosshair, so the crosshair is drawn above every
     * preview surface placed into the frame later. The texture listener must exist before
     * layoutSurfaceTexture attaches it to a new TextureView.
     */
    private void initCameraView() {
        //Set up the Frame Layout for us to place our surfaces into
        mCameraPreviewFrameLayout = new FrameLayout(getContext());
        mCameraPreviewFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(mCameraPreviewFrameLayout);

        mVideoCamera = new VideoCamera();
        mAutofocusCrosshair = new AutofocusCrosshair(getContext());
        this.addView(mAutofocusCrosshair);

        mZoomDetector = new ScaleGestureDetector(getContext(), new ZoomListener());

        initializeSurfaceTextureListener();
        setOnTouchListener(CameraView.this);
    }

    @TargetApi(14)
    private void initializeSurfaceTextureListener() {
        // Before ICS the listener stays null; TextureView is only created from Jelly Bean on, so
        // it is never needed there.
        if (!ApiHelper.PRE_ICS) {
            mSurfaceTextureListener = new SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Timber.d("Surface texture avaialable");
                    mSurfaceTexture = surface;
                    // The TextureView path cannot start the preview until this texture exists, so
                    // a newly created TextureView defers parameter setup to this point.
                    setCameraParametersForPreviewSurface(null, mSurfaceTexture);
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Timber.d("Surface Destroyed");

                    // Releases the camera when the texture goes away; returning true lets the
                    // system release the SurfaceTexture itself.
                    onPause();
                    return true;
                }

                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            };
        }
    }

    public void setCameraReadyCallback(CameraReadyCallback cameraReadyCallback) {
        mCameraReadyCallback = cameraReadyCallback;
    }

    public int getCameraNumber() {
        return mCameraNumber;
    }

    //*********************************************************************************************
    //******************************Lifecycle Methods********************************************
    //********************************************************************************************

    public void onResume(int cameraNumber) {
        // mIsInitializing stays true from here until restartCameraSystem finishes or the camera
        // fails to open, so repeated calls in between are ignored.
        if (!(mIsInitializing)) {
            mIsInitializing = true;

            //Set Camera Number.
            int numCams = 1;
            // Camera.getNumberOfCameras only exists after Froyo; older devices are treated as
            // having one camera.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && Camera.getNumberOfCameras() >= 2) {
                numCams = 2;
            }
            // Wraps the requested index to what exists: with two cameras, 3 becomes 1; with one
            // camera, any index becomes 0.
            mCameraNumber = cameraNumber % numCams;

            if (mGlCameraPreview != null) {
                mGlCameraPreview.untakePhoto();
            }

            //Start the camera immediately if it hasnt been initialized.
            if (mCamera == null) {
                // The first open runs on a thread pool so Camera.open does not block the caller;
                // StartCameraTask then rebuilds the layout with restartCameraSystem.
                new StartCameraTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, INITIALIZE_CAMERA);
            } else {
                restartCameraSystem();
            }

            setCameraHardwareOrientation(mCameraNumber);
            Timber.d("Camera View onResume is Called");
        }
    }

    /**
     * Stops the preview and detaches the callback before release; mCamera is nulled so the next
     * onResume opens a fresh camera.
     */
    public void onPause() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
            } catch (RuntimeException runtimeException) {
                runtimeException.printStackTrace();
            }
            mCamera = null;
        }
    }

    //*********************************************************************************************
    //******************************Camera Surface Creation****************************************
    //*********************************************************************************************

    private void restartCameraSystem() {
        // Chooses and lays out the preview surface for the open camera, then reports readiness.
        // Does nothing while mCamera is null.
        Timber.v("Camera system restarting");
        // A focus callback from a previous camera would never arrive, so the flag is reset to
        // allow tap-to-focus again.
        mAutofocusing = false;

        if (mCamera != null) {
            Context context = getContext();

            // Decided per camera, since front and back cameras can offer different preview sizes.
            mBadAspectCamera = badAspectCamera(ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A newly created TextureView has no SurfaceTexture yet, so setup waits for
                // onSurfaceTextureAvailable; an existing one is reused at once with the stored
                // texture.
                boolean createdTextureView = layoutSurfaceTexture();
                if (!createdTextureView) {
                    setCameraParametersForPreviewSurface(null, mSurfaceTexture);
                }
            } else { //Pre Jelly Bean

                // The SurfaceView is created once and reused across restarts; this class receives
                // its holder callbacks, and push buffers are required on older platforms for a
                // camera preview surface.
                if (mCameraSurfaceView == null) {
                    mCameraSurfaceView = new SurfaceView(context);
                    SurfaceHolder holder = mCameraSurfaceView.getHolder();
                    holder.addCallback(CameraView.this);
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }

                // One device model always uses the plain SurfaceView preview for its first camera,
                // even when it would count as a bad-aspect camera.
                if (Build.MODEL.equals("Nexus S") && mCameraNumber == 0) {
                    //Nexus S standard camera.
                    layoutStandardCameraPreviewSurface();
                } else if (mBadAspectCamera) {
                    layoutGLCameraPreviewSurface();
                } else {
                    layoutStandardCameraPreviewSurface();
                }
            }

            mIsInitializing = false;

            if (mCameraReadyCallback != null) {
                mCameraReadyCallback.onReady();
            }

            //Leave at the end, since it needs to use camera methods.
            if (mFlashMode.equals(Parameters.FLASH_MODE_ON)) {
                setFlashMode(true);
            }
        }
    }

    /**
     * The preview reaches the view rotated by 90 degrees, so the preview height fills the view
     * width and the view is stretched vertically to keep the aspect ratio. Example: view 720x1280,
     * preview 640x480 gives width scale 720/480 = 1.5, desired height 640 * 1.5 = 960, and scaleY
     * 960/1280 = 0.75.
     */
    @TargetApi(14)
    //Required to make the texture view appear how it should
    private void fitTextureViewToDisplay() {
        //Take into account rotation.
        float widthScaleFactor = ((float) mTextureView.getWidth()) / mPreviewSize.height; //Rotated preview size
        float desiredPreviewHeight = mPreviewSize.width * widthScaleFactor;

        float heightCompensationScaleFactor = desiredPreviewHeight / mTextureView.getHeight();
        mTextureView.setScaleY(heightCompensationScaleFactor);
    }

    @TargetApi(14)
    private boolean layoutSurfaceTexture() {
        boolean createdTextureView = false;
        if (mTextureView == null) {

            mTextureView = new TextureView(getContext());
            createdTextureView = true;
            mTextureView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            mCameraPreviewFrameLayout.addView(mTextureView);
        }
        return createdTextureView;
    }

    /**
     * Returns null on the TextureView path, where no SurfaceView exists.
     */
    public Surface getCameraSurface() {
        Surface surface = null;
        if (mCameraSurfaceView != null) {
            surface = mCameraSurfaceView.getHolder().getSurface();
        }
        return surface;
    }

    /**
     * Adds the SurfaceView to the frame only once, tracked by mCameraSurfacesPresent; on later
     * calls it hides the GL preview if it is showing, so the full-size SurfaceView becomes the
     * visible preview.
     */
    private void layoutStandardCameraPreviewSurface() {
        if (!mCameraSurfacesPresent) {
            mCameraPreviewFrameLayout.addView(mCameraSurfaceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (mGlCameraPreview != null && mGlCameraPreview.isVisible()) {
            mGlCameraPreview.setVisibility(View.GONE);
        }

        mCameraSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCameraSurfacesPresent = true;
    }

    /**
     * The GL view draws frames from the preview callback, but the camera still needs a preview
     * display, so the SurfaceView stays attached at 1x1 pixel behind it.
     */
    private void layoutGLCameraPreviewSurface() {
        Timber.d("Bad Aspect Camera. OpenGL triggered.");
        // Holds whether a GL view existed before this call; that decides below whether the view
        // still has to be added to the frame.
        GLCameraPreview currentGlPreview = mGlCameraPreview;
        if (currentGlPreview == null) {
            Timber.d("OpenGL being created and laid out");
            mGlCameraPreview = new GLCameraPreview(this.getContext());
        }
        if (!(mGlCameraPreview.isVisible())) {
            Timber.d("OpenGL is getting laid out");
            mGlFrameLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mGlFrameLayoutParams.gravity = Gravity.BOTTOM;
            mGlCameraPreview.setLayoutParams(mGlFrameLayoutParams);
            mCameraSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
        }
        // From here onPreviewFrame forwards each frame to the GL view instead of only returning
        // the buffer.
        this.connectGLPreviewToCameraPreview(mGlCameraPreview);

        if (currentGlPreview == null) {
            //You need an if statement, or else you will keep adding yourself and it will crash.
            mCameraPreviewFrameLayout.addView(mGlCameraPreview, mGlFrameLayoutParams);
            mGlCameraPreview.setVisible(true);
        }

        if (!(mCameraSurfacesPresent)) {
            mCameraPreviewFrameLayout.addView(mCameraSurfaceView, new FrameLayout.LayoutParams(1, 1));
        }

        mCameraSurfacesPresent = true;
    }

    /**
     * Resets zoom and the TextureView stretch, stops the current preview and disconnects the GL
     * feed before a background task opens the other camera.
     */
    @TargetApi(14)
    public void switchCamera() {
        mZoomFactor = 1f;
        if (mTextureView != null) {
            mTextureView.setScaleY(1.0f);
        }

        if (mCameraSurfaceView != null) {
            this.stopCamera();
            if (mGlCameraPreview != null && mGlCameraPreview.isVisible()) {
                this.stopGlView();
            }
        }

        // Toggles between indices 0 and 1. Flash is cleared because the other camera may not
        // support it.
        mCameraNumber = ((mCameraNumber + 1) % 2);
        mFlashMode = Parameters.FLASH_MODE_OFF;
        new StartCameraTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, SWITCH_CAMERA);
    }

    /**
     * Keeps the flash lit continuously, where the device supports torch mode, so it is on during
     * autofocus and recording. Otherwise it only logs.
     */
    private void turnOnTorchMode() {
        Parameters p = safeGetParameters(mCamera);
        if (p != null) {
            List<String> flashModes = p.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
                p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                safeSetParameters(mCamera, p);
            } else {
                Timber.d("Device does not support FLASH_MODE_TORCH");
            }
        }
    }

    /**
     * Records the chosen mode in mFlashMode only when the camera is open and lists FLASH_MODE_ON;
     * restartCameraSystem uses that record to restore flash on a new camera.
     */
    public void setFlashMode(boolean isOn) {
        if (mCamera != null) {
            if (supportsFlash()) {
                Parameters params = safeGetParameters(mCamera);
                if (params != null) {
                    if (isOn) {
                        mFlashMode = Parameters.FLASH_MODE_ON;
                        params.setFlashMode(Parameters.FLASH_MODE_ON);
                    } else {
                        mFlashMode = Parameters.FLASH_MODE_OFF;
                        params.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }

                    safeSetParameters(mCamera, params);
                }
            }
        }
    }

    /**
     * False when there is no camera, the parameters cannot be read, or FLASH_MODE_ON is not among
     * the supported modes.
     */
    public boolean supportsFlash() {
        boolean supportsFlash = false;
        if (mCamera != null) {
            Parameters params = safeGetParameters(mCamera);
            if (params != null) {
                List<String> flashModes = params.getSupportedFlashModes();
                if (flashModes != null && flashModes.contains(Parameters.FLASH_MODE_ON)) {
                    supportsFlash = true;
                }
            }
        }
        return supportsFlash;
    }

    public boolean getFlashEnabled() {
        return mFlashMode.equals(Parameters.FLASH_MODE_ON);
    }

    /**
     * Cameras can only be counted after Froyo, so older devices always report a single camera.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean supportsMultipleCameras() {
        boolean multipleCameras = false;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && Camera.getNumberOfCameras() > 1){
            multipleCameras = true;
        }
        return multipleCameras;
    }

    /**
     * onReady is called at the end of restartCameraSystem; onFailed is posted to the UI thread
     * when the camera cannot be opened.
     */
    public interface CameraReadyCallback {
        /**
         * Called when the camera has been initialized.
         */
        public void onReady();
        public void onFailed();
    }

    //*********************************************************************************************
    //************************************SnapCapturedListener Methods************************************
    //*********************************************************************************************

    public void takePhotograph() {
        // Skipped while a tap-to-focus is running, since starting a second autoFocus is not
        // allowed; the frame is then taken at once without flash.
        if (getFlashEnabled() && !mAutofocusing) {
            turnOnTorchMode();
            try {
                mCamera.autoFocus(new AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        postSnapCapture();
                        setFlashMode(false);
                    }
                });
            } catch (RuntimeException e) {
                //Sometimes autofocus fails
                postSnapCapture();
                setFlashMode(false);
            }
        } else {
            postSnapCapture();
        }
    }

    /**
     * Nothing is posted when no bitmap could be built, for example when no camera is open.
     */
    private void postSnapCapture() {
        Bitmap capture = getCurrentPreviewImage();
        if (capture != null) {
            BusProvider.getInstance().post(new SnapCapturedEvent(capture));
        }
    }

    //*********************************************************************************************
    //*******************************Camera Autofocus and Zoom*************************************
    //*********************************************************************************************

    private boolean doZoom() {
        boolean zoomSuccessOrUnavailable = false;


        if (!(CameraUtils.isCameraFrontFacing(mCameraNumber))) {
            zoomSuccessOrUnavailable = true;
            if (mCameraSurfaceView != null || mTextureView != null) {

                //Zooming only for the main camera.
                float zoomPercent = 0.8f;
                // Example: a factor of 1.4 gives (1.4 - 1) / 0.8 = 0.5, half of the hardware zoom
                // range.
                float zoomLevel = (mZoomFactor - 1) / zoomPercent; //mZoomFactor should range from 1 to 1 + 0.8 = 1.8

                zoomSuccessOrUnavailable = zoom(zoomLevel);
            }
        }

        return zoomSuccessOrUnavailable;
    }

    /**
     * percent is a fraction from 0 to 1 of the device's maximum zoom step, rounded up. Example:
     * 0.5 with getMaxZoom() 30 gives step 15; 0.51 gives ceil(15.3) = 16. Returns false if there
     * is no camera, the parameters cannot be read or zoom is unsupported.
     */
    public boolean zoom(float percent) {
        boolean zoomSucceeded = false;

        if (mCamera != null) {
            Parameters parameters = safeGetParameters(mCamera);
            if (parameters != null && parameters.isZoomSupported()) {
                int maxZoom = parameters.getMaxZoom();
                int zoom = (int) Math.ceil((maxZoom * percent));
                parameters.setZoom(zoom);
                safeSetParameters(mCamera, parameters);

                zoomSucceeded = true;
            }
        }


        return zoomSucceeded;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Timber.d("Camera View has been touched");
        mZoomDetector.onTouchEvent(event); //Pinch to zoom detector

        int touchEvent = event.getActionMasked();
        switch (touchEvent) {
            case MotionEvent.ACTION_UP:
                // This lift ends a multi-finger gesture; the flag is re-armed so the next single
                // tap focuses.
                if (!mDoAutofocus) {
                    mDoAutofocus = true;
                } else {

                    if (mCamera != null && !mAutofocusing) {
                        Parameters p = safeGetParameters(mCamera);
                        if (p != null) {
                            List<String> focusModes = p.getSupportedFocusModes();
                            // Tap-to-focus only runs where auto focus mode exists; the mode is
                            // written only when it differs, to avoid a needless setParameters
                            // call.
                            if (focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {

                                if (!p.getFocusMode().equals(Parameters.FOCUS_MODE_AUTO)) {
                                    p.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                                    safeSetParameters(mCamera, p);
                                }
                                // Set before autoFocus and cleared in its callback or on failure,
                                // so further taps and flash captures wait until the focus cycle
                                // ends.
                                mAutofocusing = true;
                                mAutofocusCrosshair.start(event.getX(), event.getY());
                                // Sets the focus area from the touch position; it is given the
                                // SurfaceView, which is null on the TextureView path.
                                CameraUtils.localizedAutofocus(event, mCameraSurfaceView, mCamera);
                                try {
                                    mCamera.autoFocus(new AutoFocusCallback() {
                                        public void onAutoFocus(boolean success, Camera camera) {
                                            mAutofocusing = false;
                                        }
                                    });
                                } catch (RuntimeException e) {
                                    //Sometimes autofocus fails, so we cant tell.
                                    mAutofocusing = false;
                                }
                            }
                        }
                    }

                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mDoAutofocus = false;
                break;
        }


        return false;
    }

    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The scale factor compounds across gesture events and is clamped to 1 through 1.8.
            // Example: 1.5 * 1.4 = 2.1 becomes 1.8, and 0.9 becomes 1.
            mZoomFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mZoomFactor = Math.max(1, Math.min(mZoomFactor, (float) (1 + 0.8)));
            // On failure, including the front camera, the factor snaps back to 1 so later pinches
            // start again from no zoom.
            boolean success = doZoom();
            if (!success) {
                //Something went wrong, or using front camera, or zooming unavailable. So cant zoom.
                mZoomFactor = 1f;
            }
            return true;
        }
    }

    /**
     * Returns the camera's parameters, or null if they cannot be read.
     */
    private Parameters safeGetParameters(Camera camera) {
        Parameters parameters = null;
        if (camera != null) {
            try {
                parameters = camera.getParameters();
            } catch (RuntimeException e) {
                Timber.e("camera.getParameters failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return parameters;
    }

    /**
     * Returns whether the parameters were applied; false for a null camera or null parameters, or
     * when the hardware rejects them with a RuntimeException.
     */
    private boolean safeSetParameters(Camera camera, Parameters params) {
        boolean success = false;

        if (camera != null && params != null) {
            try {
                camera.setParameters(params);
                success = true;
            } catch (RuntimeException e) {
                Timber.e("camera.setParameters failed: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return success;
    }


    @Override
    public void onPreviewFrame(byte[] yuvArray, Camera camera) {
        if (camera != null && !mCameraUnlocked) {
            if (mCamera != null) {
                if (mOpenGLCallback == null) {
                    mYuvBufferLock.lock();
                    try {
                        mCamera.addCallbackBuffer(mCallbackBuffer);
                    } finally {
                        mYuvBufferLock.unlock();
                    }
                } else {
                    // The GL view needs the preview dimensions once per camera (setNewCamera
                    // resets them), read from the camera on the first frame.
                    if (!(mGlCameraPreview.previewSizeIsSet())) {
                        Parameters parameters = safeGetParameters(mCamera);
                        if (parameters == null) {
                            return;
                        }
                        Size cameraPreviewSize = parameters.getPreviewSize();
                        Timber.d("Resetting GL Preview Size information now! with a Size of " + cameraPreviewSize.width + " x " + cameraPreviewSize.height);
                        mGlCameraPreview.setPreviewSize(new PreviewSize(cameraPreviewSize.width, cameraPreviewSize.height), false);

                        // A sensor mounted at 270 degrees needs rotation plus mirroring; other
                        // odd-numbered cameras, the front camera on two-camera devices, only need
                        // mirroring.
                        if (mCameraHardwareDeviceOrientation == 270) {
                            mGlCameraPreview.rotateAndReflectPreview();
                        } else if ((mCameraNumber % 2) == 1) {
                            Timber.d("Resetting GL size with reflect preview");
                            mGlCameraPreview.reflectPreview();
                        }
                    }
                    // The GL view consumes the frame before the buffer is re-queued, so the camera
                    // cannot overwrite it mid-draw.
                    mOpenGLCallback.onPreviewFrame(yuvArray, camera);
                    mYuvBufferLock.lock();
                    try {
                        mCamera.addCallbackBuffer(mCallbackBuffer);
                    } finally {
                        mYuvBufferLock.unlock();
                    }
                    // The GL view is made visible only after it has a frame to draw.
                    mGlCameraPreview.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Opens the camera off the UI thread, then rebuilds the preview with restartCameraSystem in
     * onPostExecute. The boolean parameter comes back as the result; onPostExecute does the same
     * work for a first start and a switch.
     */
    private class StartCameraTask extends AsyncTask<Boolean, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Boolean... switchCameras) {
            CameraView.this.setNewCamera(mCameraNumber);

            return switchCameras[0];
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        protected void onPostExecute(Boolean switchCameras) {

            if (mCameraSurfaceView != null) {
                // Only the SurfaceView path applies preview parameters here; TextureView setup
                // happens inside restartCameraSystem or when the texture becomes available.
                CameraView.this.surfaceChanged(null, 0, 0, 0);
            }
            Timber.d("Camera Cover Removed");
            restartCameraSystem();
        }
    }

    /**
     * Releases any open camera and opens cameraNum. Runs on StartCameraTask's background thread,
     * so failure is reported by posting onFailed to the UI thread through the frame layout.
     */
    public void setNewCamera(int cameraNum) {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // Cleared also when onPause already released the camera, so the buffers take the new
        // camera's preview size.
        mCallbackBuffer = null;
        // The buffers are reallocated by allocateCallbackBuffer only when null, so clearing them
        // here makes the sizes follow the new camera's preview size.
        mYuvBufferLock.lock();
        mYUVCopy = null;
        mYuvBufferLock.unlock();
        mCameraNumber = cameraNum;

        try {
            if (ApiHelper.ALLOWS_ACCESS_TO_MULTIPLE_CAMERAS) {
                // Platforms without multiple-camera access only offer the default camera, whatever
                // index was asked for.
                mCamera = Camera.open(mCameraNumber);
            } else {
                //Open the main camera; only one is accessible.
                mCamera = Camera.open();
            }

        } catch (RuntimeException e) {
            //File in use, another app accessing camera
            Timber.e("openCamera() failed: " + e.getMessage());
            mIsInitializing = false;

            mCameraPreviewFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    mCameraReadyCallback.onFailed();
                }
            });
            return;
        }

        setCameraHardwareOrientation(mCameraNumber);

        // The GL view's stored preview size belongs to the old camera; stopping the feed and
        // resetting it makes onPreviewFrame read the new size on the next frame.
        if (mGlCameraPreview != null) {
            Timber.d("Resetting GL Cam Preview Size");
            this.stopGlView();
            mGlCameraPreview.resetCamPreviewSize();
        }

        //setDisplayOrientation was added in API 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                //The openCamera method may return null... if it does, we don't want to call this. Otherwise an exception is thrown.
                if (mCamera == null) {
                    return;
                }

                // Rotates the preview 90 degrees to fit the portrait layout.
                mCamera.setDisplayOrientation(90);
            } catch (Exception e) {
                Timber.e("setDisplayOrientation failed.");
                e.printStackTrace();
            }
        }

        setCameraHardwareOrientation(mCameraNumber);
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Determines whether none of the camera preview sizes match the aspect ratio
     * of the screen, given a small tolerance.
     */
    public boolean badAspectCamera(int screenWidthPixels, int screenHeightPixels) {
        boolean badCam = true;
        if (mCamera == null) {
            Timber.e("BAD_CALL: badAspectCamera() called with uninitialized camera");
            badCam = false;
        } else {
            try {
                if (mCamera != null) {
                    //Take the sizes of the mCamera preview
                    Parameters parameters = mCamera.getParameters();

                    //Try finding a preview size matching the screen's aspect ratio, with a little tolerance.
                    if (getBestPreviewSize(parameters, screenHeightPixels, screenWidthPixels, true) != null) {
                        badCam = false;
                    }
                }
            } catch (Exception e) {
                badCam = false;
            }
        }

        return badCam;
    }

    /**
     * mCameraUnlocked is cleared so later preview callbacks and parameter setup run again.
     */
    private void stopCamera() {
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
            }
        } catch (Exception e) {
            Timber.e("Camera", e.getMessage() + " (i created this message)");
        }

        mCameraUnlocked = false;
    }

    /**
     * Only stores the holder and sets portrait display orientation; the preview is bound and
     * started in surfaceChanged.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Timber.d("Surface Created");


        if (mCamera != null) {
            mSurfaceHolder = holder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                try {
                    mCamera.setDisplayOrientation(90);
                } catch (RuntimeException e) {
                    Timber.d("Orientation Setting Error");
                }
                Timber.d("Setting disp orientation to 90");
            }
        }
    }

    @TargetApi(14)
    private void setCameraParametersForPreviewSurface(SurfaceHolder holder, SurfaceTexture surfaceTexture) {
        if (!mCameraUnlocked && mCamera != null) {
            if (holder != null) {
                mSurfaceHolder = holder;
            }

            Parameters p = safeGetParameters(mCamera);
            if (p != null) {
                Timber.e("Setting CampParams");
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Display dimensions are passed height first, so the ratio sought is that of a
                // landscape preview rotated onto the portrait screen.
                mPreviewSize = getBestPreviewSize(p, dm.heightPixels, dm.widthPixels, false);
                if (mPreviewSize != null) {
                    p.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                    List<String> flashModesList = p.getSupportedFlashModes();
                    // Flash is forced off only when the camera offers more than one flash mode.
                    if (flashModesList != null && flashModesList.size() > 1) {
                        p.setFlashMode(Parameters.FLASH_MODE_OFF);
                    }

                    // Device-specific tuning for one model on Jelly Bean and later: a recording
                    // hint, plus maximum exposure compensation for its odd-numbered (front)
                    // camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.MODEL.equals("Nexus 4")) {
                        p.setRecordingHint(true);

                        if ((mCameraNumber % 2) == 1) {
                            p.setExposureCompensation(p.getMaxExposureCompensation());
                        }
                        Timber.d("DEvice is = " + Build.MODEL);
                    }

                    // A vendor-specific parameter set for odd-numbered cameras on one
                    // manufacturer's devices.
                    if (((mCameraNumber % 2) == 1) && Build.MANUFACTURER.equals("samsung")) {
                        p.set("cam_mode", 1);
                    }
                    Timber.d("manufacturer is " + Build.MANUFACTURER);


                    safeSetParameters(mCamera, p);

                    if (surfaceTexture == null) {
                        //STANDARD CAMERA VIEW
                        try {
                            // An IOException here is swallowed, and the preview start below is
                            // still attempted.
                            mCamera.setPreviewDisplay(mSurfaceHolder);
                        } catch (IOException e) {
                        }
                    } else {
                        try {
                            mCamera.setPreviewTexture(surfaceTexture);
                        } catch (IOException ioe) {
                            //Something went wrong
                            Timber.e("setPreviewTexture failed.");
                            ioe.printStackTrace();
                        }
                    }


                    // Only the SurfaceView and GL paths read frames through the callback buffer;
                    // the TextureView path captures with getBitmap, so it needs no buffer.
                    if (mTextureView == null) {
                        //Set up callback buffer
                        allocateCallbackBuffer(mPreviewSize);
                        mYuvBufferLock.lock();
                        try {
                            mCamera.addCallbackBuffer(mCallbackBuffer);
                        } finally {
                            mYuvBufferLock.unlock();
                        }
                        // Must follow addCallbackBuffer: with buffered callbacks, frames are
                        // delivered only into queued buffers.
                        mCamera.setPreviewCallbackWithBuffer(this);
                    }

                    try {
                        mCamera.startPreview();
                        Timber.d("Starting Camera preview...");
                    } catch (RuntimeException e) {
                        Timber.e("Starting camera failed.");
                        e.printStackTrace();
                    }

                    // The TextureView's size scale uses mPreviewSize and the view's measured size,
                    // and is applied after the preview starts.
                    if (mBadAspectCamera) {
                        if (surfaceTexture != null) {
                            //This must go after the start of the camera preview!!
                            fitTextureViewToDisplay();
                        }
                    }
                }
            }
        }
    }

    /**
     * Its parameters are ignored apart from the holder; StartCameraTask calls it with a null
     * holder, which keeps the previously stored one.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Timber.d("Surface Changed");

        setCameraParametersForPreviewSurface(holder, null);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.d("Surface Destroyed");
    }

    /**
     * Picks the preview size with the closest height among sizes whose width/height ratio is
     * within 0.03 of dispWidth/dispHeight. Example: display args 1280 and 720 give ratio 1.778, so
     * 1280x720 (1.778) qualifies and 640x480 (1.333) does not. If nothing qualifies, it returns
     * null when badAspectRatio is set; otherwise it takes the closest height regardless of ratio.
     * A null size list returns null.
     */
    private Size getBestPreviewSize(Parameters params, int dispWidth, int dispHeight, boolean badAspectRatio) {
        List<Size> sizes = params.getSupportedPreviewSizes();
        Size optimalSize = null;
        if (sizes == null) {
            //Do nothing
        } else {
            final double ASPECT_TOLERANCE = 0.03;

            double desiredCamWidthHeightRatio = (double) dispWidth / dispHeight;
            double offset = ASPECT_TOLERANCE;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = dispHeight;

            // Try to find an size match aspect ratio and size
            for (Size size : sizes) {
                double screenWidthHeightRatio = (double) size.width / size.height;
                if (Math.abs(screenWidthHeightRatio - desiredCamWidthHeightRatio) > offset)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                if (badAspectRatio) {
                    return null;
                }

                minDiff = Double.MAX_VALUE;
                for (Size size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            String msg = "Returning optimal size of " + optimalSize.width + " x " + optimalSize.height + "\nWhere Disp size is " + dispWidth + " x " + dispHeight;
            Timber.d(msg);
        }
        return optimalSize;
    }

    /**
     * Buffer size is width * height * NV21 bytes per pixel, rounded up to a power of two. Example:
     * 640x480 at 12 bits (1.5 bytes) is 460800 bytes, rounded to 524288. Existing buffers are
     * kept, so a size change needs the null reset done in setNewCamera.
     */
    private void allocateCallbackBuffer(Size previewSize) {
        double bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);

        //Change bits per pixel units to bytes
        double bytesPerPixel = bitsPerPixel / 8;

        int finalBytesNeeded = (int) (previewSize.height * previewSize.width * bytesPerPixel);

        //Round the buffer size up to a power of 2
        finalBytesNeeded = nextPowerOf2(finalBytesNeeded);

        Timber.d("Allocating a Callback Buffer of " + previewSize.height * previewSize.width * ImageFormat.getBitsPerPixel(ImageFormat.NV21) + " divided by 8 = " + finalBytesNeeded + " bytes");
        if (mCallbackBuffer == null) {
            mCallbackBuffer = new byte[finalBytesNeeded];
        }

        mYuvBufferLock.lock();
        if (mYUVCopy == null) {
            mYUVCopy = new byte[finalBytesNeeded];
        }
        mYuvBufferLock.unlock();
    }

    /**
     * Returns the smallest power of two not below n: 5 gives 8, 8 gives 8, and any n of 1 or less
     * gives 1.
     */
    public static int nextPowerOf2(int n) {
        int pow = 1;
        while (pow < n) {
            pow <<= 1;
        }
        return pow;
    }


    //*********************************************************************************************
    //*********************************GL Surface Methods**********************************************
    //*********************************************************************************************


    public void connectGLPreviewToCameraPreview(GLCameraPreview glCameraPreview) {
        mOpenGLCallback = glCameraPreview;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setCameraHardwareOrientation(int cameraNumber) {
        if (ApiHelper.ALLOWS_ACCESS_TO_CAMERAS_ORIENTATION) {
            CameraInfo cameraInfo = new CameraInfo();
            try {
                Camera.getCameraInfo(cameraNumber, cameraInfo);
            } catch (Exception e) {
                Timber.e("getCameraInfo() failed.");
                return;
            }

            Timber.d("Camera Orientation = " + cameraInfo.orientation);
            mCameraHardwareDeviceOrientation = cameraInfo.orientation;
        }
    }

    public void stopGlView() {
        mOpenGLCallback = null;
    }

    /**
     * Sizes the SurfaceView to screen width and the height that keeps the given aspect. Example:
     * screen width 720 with height 640 and width 480 gives 720 * 640 / 480 = 960. Devices flagged
     * by ApiHelper get 96 extra pixels of width and horizontal centering instead. Does nothing
     * before a SurfaceView is laid out.
     */
    public void expandCameraPreviewSurface(int height, int width) {
        if (mCameraSurfacesPresent) {
            DisplayMetrics mDisplayMetrics = getResources().getDisplayMetrics();
            int newHeight = (int) (((float) (mDisplayMetrics.widthPixels * height) / width));

            if (ApiHelper.NEEDS_FUCKED_UP_NEXUS_422_SETTINGS()) {
                mCameraSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(mDisplayMetrics.widthPixels + 96, newHeight, Gravity.CENTER_HORIZONTAL));
            } else {
                mCameraSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(mDisplayMetrics.widthPixels, newHeight, Gravity.CENTER_VERTICAL));
            }

            if (mGlCameraPreview != null) {
                mGlCameraPreview.setVisibility(View.GONE);
            }
            mCameraSurfaceView.requestLayout();
        }
    }


    //*********************************************************************************************
    //****************************Video Recording and Capture**************************************
    //*********************************************************************************************


    /**
     * @return recorderStarted
     */
    public boolean startVideoRecording() {
        // The flash stays lit as a torch for the whole recording.
        if (getFlashEnabled()) {
            turnOnTorchMode();
        }

        // The recorder takes the camera, so the GL view stops receiving frames.
        if (mGlCameraPreview != null && mGlCameraPreview.getVisibility() == View.VISIBLE) {
            stopGlView();
        }

        // A failed connection is only logged; initializeVideoRecorder below decides whether
        // recording actually starts.
        if (!mVideoCamera.connectToCameraFeed(getContext(), this, mCamera, mCameraNumber)) {
            Timber.i("Failed to connect to CameraFeed");
        }

        // Set before the recorder starts, so callbacks arriving meanwhile are ignored. The
        // argument is true when there is no SurfaceView, i.e. on the TextureView path.
        mCameraUnlocked = true;
        boolean recorderStarted = mVideoCamera.initializeVideoRecorder(mCameraSurfaceView != null ? false : true);
        if (!recorderStarted) {
            // Nothing records, so the preview that was stopped for the recorder starts again.
            mCameraUnlocked = false;
            setCameraParametersForPreviewSurface(null, mSurfaceTexture);
        }
        return recorderStarted;
    }

    public void stopVideoRecording() {
        if (mGlCameraPreview != null) {
            mGlCameraPreview.untakePhoto();
        }

        // Cleared before stopping so preview callbacks and parameter setup resume once the
        // recorder lets go of the camera.
        mCameraUnlocked = false;

        Uri videoFile = mVideoCamera.stopVideoRecording();
        setFlashMode(false);

        // A null URI means no usable file; the user is told and the camera is fully released and
        // reopened, since the recorder may have left it unusable.
        if (videoFile != null) {
            BusProvider.getInstance().post(new CameraStateEvent(false));
            BusProvider.getInstance().post(new SnapCapturedEvent(videoFile));
        } else {
            Toast.makeText(getContext(), R.string.video_recording_failed, android.widget.Toast.LENGTH_LONG).show();
            onPause();
            onResume(mCameraNumber);
        }
    }

    public void setVideoEventListener(VideoEventListener videoEventListener) {
        mVideoCamera.setVideoEventListener(videoEventListener);
    }

    /**
     * The TextureView is checked first because on that path no callback buffer exists; the GL
     * preview counts only while visible, and otherwise the last frame in the callback buffer is
     * used.
     */
    private Bitmap getCurrentPreviewImage() {
        Bitmap capture;
        if (mCamera == null) {
            capture = null;
        } else if (mTextureView != null) {
            capture = captureTextureViewPreview();
        } else if (mGlCameraPreview != null && mGlCameraPreview.isVisible()) {
            capture = captureGLPreview();
        } else {
            capture = captureStandardPreview();
        }
        return capture;
    }

    /**
     * Requests a bitmap with the preview's dimensions swapped, since the preview is shown rotated
     * to portrait: a 640x480 preview gives a 480x640 bitmap. After an OutOfMemoryError the
     * allocation is tried once more after a garbage collection hint.
     */
    @TargetApi(14)
    private Bitmap captureTextureViewPreview() {
        Bitmap capture;
        if (mPreviewSize == null) {
            capture = null;
        } else {
            setDrawingCacheEnabled(true);

            try {
                capture = mTextureView.getBitmap(mPreviewSize.height, mPreviewSize.width);
            } catch (OutOfMemoryError e) {
                System.gc();
                capture = mTextureView.getBitmap(mPreviewSize.height, mPreviewSize.width);
            }

            setDrawingCacheEnabled(false);
        }
        return capture;
    }

    /**
     * Frames from the GL path come from the front camera mirrored, so stills from it are flipped
     * back before use.
     */
    private Bitmap captureGLPreview() {
        Timber.i("Photo Capture Method: GL Take photo");
        mGlCameraPreview.takePhoto();
        Bitmap capture = convertYUVtoBitmap(mGlCameraPreview.getLastDrawnFrame());
        if (capture != null && (CameraUtils.isCameraFrontFacing(mCameraNumber))) {
            capture = SnapMediaUtils.mirrorBitmap(capture, 180);
        }
        return capture;
    }

    /**
     * Copies the buffer under the lock so the conversion works on a snapshot that does not change
     * while it is encoded. Front-camera stills are mirrored back, except on one device model.
     */
    private Bitmap captureStandardPreview() {
        Bitmap capture;
        if (mCallbackBuffer == null) {
            capture = null;
        } else {
            mYuvBufferLock.lock();
            try {
                System.arraycopy(mCallbackBuffer, 0, mYUVCopy, 0, mCallbackBuffer.length);
                capture = convertYUVtoBitmap(mYUVCopy);
            } finally {
                mYuvBufferLock.unlock();
            }
            if (CameraUtils.isCameraFrontFacing(mCameraNumber) && !Build.MODEL.equals("HTC Glacier")) {
                capture = SnapMediaUtils.mirrorBitmap(capture, 180);
            }
        }
        return capture;
    }


    //Encodes the YUV frame as a jpeg, decodes it and rotates it by 90 degrees
    private Bitmap convertYUVtoBitmap(byte[] yuvByteArray) {
        Bitmap previewBitmap;
        byte[] previewJpeg = convertYuvToJpeg(yuvByteArray);
        if (previewJpeg == null) {
            previewBitmap = null;
        } else {
            Bitmap decodedBitmap = SnapMediaUtils.safeDecodeByteArray(getContext(), previewJpeg);
            if (decodedBitmap == null) {
                return null;
            }

            // Create a matrix for the manipulation
            Matrix matrix = new Matrix();
            matrix.postRotate(90);

            try {
                // After an OutOfMemoryError the rotated copy is tried once more after a garbage
                // collection hint; a second failure propagates.
                previewBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                System.gc();
                previewBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight(), matrix, true);
            }

            decodedBitmap.recycle();
        }
        return previewBitmap;
    }

    /**
     * Encodes an NV21 frame at JPEG quality 75 using the preview size, reading the size from the
     * camera if none is stored yet. Returns null for null data or when no camera is open.
     */
    private byte[] convertYuvToJpeg(byte[] data) {
        byte[] jpegByteArray;

        if (data != null && mCamera != null) {
            if (mPreviewSize == null) {
                Parameters parameters = safeGetParameters(mCamera);
                mPreviewSize = parameters.getPreviewSize();
            }

            if (mPreviewSize == null) {
                jpegByteArray = null;
            } else {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                YuvImage yuv = new YuvImage(data, ImageFormat.NV21, mPreviewSize.width, mPreviewSize.height, null);
                // On devices ApiHelper flags for this branch, zoom is simulated by cropping the
                // frame to its centre. Example: factor 1.8 gives 2.9 * 0.8 = 2.32, final zoom 2.32
                // / 0.8 + 1 = 3.9, keeping 1/3.9 of each side. For 640x480, dx = 640 * (1 - 0.256)
                // = 476, so the crop runs from x 238 to 402.
                if (ApiHelper.IS_NEXUS_4) {
                    float froyoZoom = 2.9f;
                    float freeRealEstate = (mZoomFactor - 1f); //Goes from 1 to 1.8; real estate is equal to mZoomFator - 1 : aka it goes from 0 to 0.8
                    float temp = froyoZoom * freeRealEstate; //Goes from 0 to 2.32
                    float finalZoom = (temp / 0.8f) + 1;
                    float percentage = (1f / finalZoom);
                    int cropLeft, cropTop, cropRight, cropBottom;

                    float dx = mPreviewSize.width * (1 - percentage);
                    float dy = mPreviewSize.height * (1 - percentage);

                    // Half the trimmed amount is cut from each side, so the crop stays centred on
                    // the frame.
                    cropLeft = (int) (0.5 * dx);
                    cropTop = (int) (0.5 * dy);
                    cropRight = mPreviewSize.width - cropLeft;
                    cropBottom = mPreviewSize.height - cropTop;

                    Rect rectangle = new Rect(cropLeft, cropTop, cropRight, cropBottom);
                    yuv.compressToJpeg(rectangle, 75, baos);
                } else {
                    yuv.compressToJpeg(new Rect(0, 0, mPreviewSize.width, mPreviewSize.height), 75, baos);
                }
                jpegByteArray = baos.toByteArray();
            }
        } else {
            jpegByteArray = null;
        }

        return jpegByteArray;
    }

}
