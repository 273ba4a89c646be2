/*
 * Ties the camera to the activity's lifecycle: each onResume builds a CameraManager and onPause
 * releases it. The preview surface arrives separately through the SurfaceHolder callbacks, and the
 * preview starts only once both exist. Decoded codes come in through handleScanResult. The answer
 * arrives either in the listener methods or in printerInfoHandler. A failed lookup resumes the
 * preview rather than ending the screen, so the user can try another code.
 */
package com.cymelia.mobileprint.qrcode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.valmelix.FPIntent;
import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.cymelia.discoverymanager.DiscoveryManager;
import com.cymelia.discoverymanager.datatypes.XeroxPrinterInfo;
import com.cymelia.mobileprint.CallFailure;
import com.cymelia.mobileprint.ErrorDialogs;
import com.cymelia.mobileprint.PrinterRetrievalListener;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.manager.AppServices;
import com.cymelia.mobileprint.manager.FavoritesDeviceManager;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.devices.DisplayableDevice;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.utils.ActivityUtils;
import com.cymelia.mobileprint.utils.AppState;

import java.io.IOException;

/**
 * Shows the camera preview under the viewfinder and scans its frames for a printer's QR code. The
 * printer the code names (a cloud printer by its id, a local printer by its address) is stored in
 * AppState and the activity ends with RESULT_OK; the caller reads the device from AppState.
 */
public class QRCodeScanActivity extends Activity implements SurfaceHolder.Callback, PrinterRetrievalListener {

    private final String tag = FPReflect.getSimpleName(QRCodeScanActivity.class);

    private final Handler handler = new Handler();

    /**
     * Null while paused: onResume creates it and onPause releases and clears it, which is why
     * resumeScan checks for null.
     */
    private CameraManager cameraManager = null;

    private SurfaceView previewView;

    private ViewfinderView viewfinderView;

    /**
     * True between surfaceCreated and surfaceDestroyed. It lets onResume start the preview at once
     * when the surface outlived a pause.
     */
    private boolean hasSurface = false;

    /**
     * Answers to the printer info request for a scanned address: 2003 with its capabilities,
     * 2004 when the printer cannot be reached.
     */
    private final Handler printerInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2003 || msg.what == 2004) {
                // Removes itself on either answer, so it stops listening once its request is
                // settled; other message codes pass by and leave it registered.
                ActivityUtils.getDiscoveryManager(QRCodeScanActivity.this).RemoveCallbackHandler(this);
                if (msg.what == 2003) {
                    XeroxPrinterInfo printerInfo = (XeroxPrinterInfo) FPIntent.getExtra(msg.getData(), "printer_capability");
                    deviceFound(new LocalDevice(printerInfo));
                } else {
                    AppServices.showMessage(QRCodeScanActivity.this, R.string.SDE_CANNOT_FIND_PRINTER);
                    resumeScan();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Like the other screens, the scanner works only while the wrapper holds a key.
        boolean allowed = LockSmithWrapper.ensureKeyOrBlock(this);
        // When blocked, the saved state is dropped and the activity finishes at once; onResume
        // then sees isFinishing and opens no camera.
        super.onCreate(allowed ? savedInstanceState : null);
        if (!allowed) {
            super.finish();
            return;
        }
        // The viewfinder is added after the preview so that it is drawn on top of the camera
        // image.
        FrameLayout root = new FrameLayout(this);
        previewView = new SurfaceView(this);
        viewfinderView = new ViewfinderView(this, null);
        root.addView(previewView);
        root.addView(viewfinderView);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        try {
            // A new manager is built on each resume, since onPause released the previous one. If
            // it cannot be built, the screen ends with a message.
            cameraManager = new CameraManager(this);
        } catch (Exception e) {
            Logger.e(tag, "Camera not available", e);
            AppServices.showMessage(this, R.string.SDE_NO_BARCODE_APP);
            finish();
            return;
        }
        viewfinderView.setCameraManager(cameraManager);
        // With the surface still alive the preview starts now; otherwise surfaceCreated starts it
        // once the surface exists.
        if (hasSurface) {
            startScan(previewView.getHolder());
        } else {
            previewView.getHolder().addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (cameraManager != null) {
            cameraManager.release();
            cameraManager = null;
        }
        // Unregistering while still waiting keeps a surface that appears after the pause from
        // calling startScan with no camera manager.
        if (!hasSurface && previewView != null) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    /**
     * Attaches the preview to the surface, resumes it and redraws the overlay. An IOException from
     * the camera ends the activity with a message.
     */
    private void startScan(SurfaceHolder holder) {
        try {
            cameraManager.startPreview(holder);
            cameraManager.resumePreview();
            viewfinderView.refresh();
        } catch (IOException e) {
            Logger.e(tag, "startPreview()", e);
            AppServices.showMessage(this, R.string.SDE_NO_BARCODE_APP);
            finish();
        }
    }

    private void resumeScan() {
        if (cameraManager != null) {
            cameraManager.resumePreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated callback from starting a second preview.
        if (!hasSurface) {
            hasSurface = true;
            startScan(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next onResume waits for a fresh surface instead of using this one.
        hasSurface = false;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * A printer id is looked up in the cloud; otherwise the address is asked for its printer.
     */
    public void handleScanResult(QrPrinterInfo info) {
        if (info.hasPrinterId()) {
            MobilePrintApplication app = (MobilePrintApplication) getApplication();
            // This activity is the listener, so the answer comes to onPrinterRetrieved or
            // onCallFailed.
            new FavoritesDeviceManager(app.getRestService(), AppState.getInstance().getCacheHelper())
                    .getPrinterById(info.getPrinterId(), this);
        } else {
            DiscoveryManager discoveryManager = ActivityUtils.getDiscoveryManager(this);
            // Registered before the request is sent, so the answer cannot arrive before the
            // handler listens. IPv4 is asked for when the code has one, otherwise IPv6.
            discoveryManager.AddCallbackHandler(printerInfoHandler);
            discoveryManager.getPrinterInfo(info.hasIpv4() ? info.getIpv4() : info.getIpv6());
        }
    }

    private void deviceFound(DisplayableDevice device) {
        // The device is stored before finishing because the caller reads it from AppState, not
        // from the result intent.
        AppState.getInstance().setDevice(device);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onPrinterRetrieved(Device device) {
        // A null device means no printer matched the id: the user is told, and scanning resumes.
        if (device != null) {
            deviceFound(device);
        } else {
            AppServices.showMessage(this, R.string.SDE_CANNOT_FIND_PRINTER);
            resumeScan();
        }
    }

    @Override
    public void onTaskStart() {
    }

    @Override
    public void onTaskFinish() {
    }

    @Override
    public void onCallFailed(CallFailure error) {
        ErrorDialogs.showErrorDialog(this, error);
        resumeScan();
    }
}
