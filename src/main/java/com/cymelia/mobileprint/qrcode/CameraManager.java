/*
 * Opens a camera, shows its preview on a surface, and re-arms a one-shot frame callback so each
 * captured frame goes to a QrFrameScanner. The constructor opens the camera. startPreview binds
 * the surface and sets orientation, preview size and focus mode. resumePreview starts the preview,
 * registers the callback and requests focus. When the scanner wants another frame, it posts the
 * shared PreviewRestarter to the activity's handler, which calls resumePreview again while
 * previewRunning is true. Both framing rectangles are the centered half of the screen or the
 * preview, computed once and then cached.
 */
package com.cymelia.mobileprint.qrcode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This object wraps the Camera service, takes care of all the
 * configuration, and rendering aspect.
 */
public class CameraManager {

    private final String tag = FPReflect.getSimpleName(CameraManager.class);

    /**
     * The main activity
     */
    private QRCodeScanActivity activity = null;

    /**
     * The camera object
     */
    private Camera camera = null;

    /**
     * The size of the screen
     */
    private Point screenSize = null;

    /**
     * The size of the preview
     */
    private Point previewSize = null;

    /**
     * The framing rectangle for the screen
     */
    private Rect screenFramingRect = null;

    /**
     * Invoked every time a frame grab is complete
     */
    private QrFrameScanner previewCallback = null;

    /**
     * The framing rectangle for the preview
     */
    private Rect previewFramingRect = null;

    /**
     * Restarts the preview. Only launched by the previewCallback.
     */
    private PreviewRestarter restarter;

    /**
     * Whether the camera has auto focus
     */
    private boolean autoFocusSupported = false;

    /**
     * Whether the preview is running
     */
    private boolean previewRunning;

    public CameraManager(QRCodeScanActivity activity) throws IOException {
        this.activity = activity;
        // The restarter is created before the scanner because the scanner keeps it to schedule
        // retries.
        this.restarter = new PreviewRestarter();
        this.previewCallback = new QrFrameScanner(activity, restarter);
        // Passes the facing constant as the camera index, and setCameraDisplayOrientation also
        // reads camera index 0. A null result is turned into an IOException.
        Camera camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (camera == null) {
            throw new IOException();
        } else {
            this.camera = camera;
        }
    }

    /**
     * Order matters: updateSizes must run before configureParameters, which reads previewSize.
     * Both framing rectangles stay null until updateSizes has run. The preview itself only starts
     * in resumePreview.
     */
    public void startPreview(SurfaceHolder holder) throws IOException {
        this.camera.setPreviewDisplay(holder);
        setCameraDisplayOrientation();
        updateSizes(this.camera);
        configureParameters(this.camera);
        previewRunning = true;
    }

    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(0, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Subtracts the display rotation from the sensor's mounting angle, and adding 360 keeps
        // the value non-negative. For a sensor at 90 this gives 90 in natural orientation, 0 when
        // the display is rotated 90, and 180 when it is rotated 270.
        int result = (info.orientation - degrees + 360) % 360;
        this.camera.setDisplayOrientation(result);
    }

    /**
     * Does nothing after release, because release sets the camera to null. The callback is
     * one-shot, so each call hands at most one frame to the scanner.
     */
    public void resumePreview() {
        if (this.camera != null) {
            this.camera.setOneShotPreviewCallback(previewCallback);
            this.camera.startPreview();
            requestAutoFocus();
        }
    }

    public void release() {
        if (this.camera != null) {
            this.previewRunning = false;
            // Removes every pending callback and message on the activity's handler, not only
            // restarts, so a queued PreviewRestarter never runs. Setting the camera to null makes
            // a second release and later resumePreview calls do nothing.
            this.activity.getHandler().removeCallbacksAndMessages(null);
            this.camera.stopPreview();
            this.camera.cancelAutoFocus();
            this.camera.setPreviewCallback(null);
            this.camera.release();
            this.camera = null;
        }
    }

    /**
     * autoFocusSupported stays false until configureParameters runs, so a call before startPreview
     * requests no focus.
     */
    private void requestAutoFocus() {
        if (this.autoFocusSupported) {
            this.camera.autoFocus(null);
        }
    }

    /**
     * previewSize must already be set by updateSizes. autoFocusSupported is only ever set to true
     * here and never back to false.
     */
    private void configureParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        if (supportsAutoFocus(camera)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            this.autoFocusSupported = true;
        } else {
            Logger.d(tag, "Device doesn't support auto focus");
        }
        this.camera.setParameters(parameters);
    }

    private void updateSizes(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        Display display = ((WindowManager) LockSmithWrapper.getSystemServiceCompat(activity, Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        this.screenSize = new Point(screenWidth, screenHeight);
        this.previewSize = findBestPreviewSize(parameters, screenSize);
    }

    private Point findBestPreviewSize(Camera.Parameters parameters, Point screenSize) {
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        // Sorts a copy so the list held by parameters keeps its order. Sizes are sorted by area,
        // largest first, and the first one is taken: with 1920x1080 and 1280x720 offered, the
        // result is 1920x1080. Equal areas keep the camera's order because the sort is stable. An
        // empty list makes get(0) throw.
        List<Camera.Size> copyOfSizes = new ArrayList<Camera.Size>(previewSizes);
        // Largest area first
        Collections.sort(copyOfSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size object1, Camera.Size object2) {
                return compareArea(object1, object2);
            }

            public int compareArea(Camera.Size object1, Camera.Size object2) {
                int object1Size = object1.height * object1.width;
                int object2Size = object2.height * object2.width;
                return object2Size < object1Size ? -1 : object2Size > object1Size ? 1 : 0;
            }
        });
        return new Point(copyOfSizes.get(0).width, copyOfSizes.get(0).height);
    }

    /**
     * Get the rectangle that will frame the scannable area.
     */
    public Rect getFramingRect() {
        // Half the screen's width and height, centered. A 1080x1920 screen gives width 540, height
        // 960 and offsets 270 and 480, so Rect(270, 480, 810, 1440). Returns null before
        // startPreview. Once built, the rectangle is cached and is not recomputed if the size
        // changes.
        if (this.screenFramingRect == null) {
            Point screenSize = getScreenSize();
            if (screenSize == null) {
                return null;
            }
            int width = screenSize.x / 2;
            int height = screenSize.y / 2;
            int leftOffset = (screenSize.x - width) / 2;
            int topOffset = (screenSize.y - height) / 2;
            this.screenFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return this.screenFramingRect;
    }

    public Rect getPreviewFramingRect() {
        // Same centering in preview pixels, which is the coordinate space QrFrameScanner crops
        // frame data with. A 1920x1080 preview gives Rect(480, 270, 1440, 810).
        if (this.previewFramingRect == null) {
            Point previewSize = getPreviewSize();
            if (previewSize == null) {
                return null;
            }
            int width = previewSize.x / 2;
            int height = previewSize.y / 2;
            int leftOffset = (previewSize.x - width) / 2;
            int topOffset = (previewSize.y - height) / 2;
            this.previewFramingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
        return this.previewFramingRect;
    }

    private Point getScreenSize() {
        return this.screenSize;
    }

    private Point getPreviewSize() {
        return this.previewSize;
    }

    /**
     * Looks only for FOCUS_MODE_AUTO among the supported focus modes.
     */
    private boolean supportsAutoFocus(Camera camera) {
        return camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    class PreviewRestarter implements Runnable {
        @Override
        public void run() {
            // Posted by QrFrameScanner after a frame without a usable code. The previewRunning
            // check keeps a restart that runs after release from resuming the preview.
            if (previewRunning) {
                resumePreview();
            }
        }

    }

}
