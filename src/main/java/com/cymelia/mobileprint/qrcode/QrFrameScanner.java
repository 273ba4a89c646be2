package com.cymelia.mobileprint.qrcode;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Vibrator;

import com.valmelix.FPReflect;
import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.logger.Logger;
import com.valmelix.transformer.wrapper.AppStorage;

import java.lang.ref.WeakReference;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * Decodes one preview frame at a time. It either hands a result to the activity or schedules the
 * next frame through the restarter.
 */
public class QrFrameScanner implements Camera.PreviewCallback {

    /**
     * Initializes iconv
     */
    static {
        // Loaded once when the class initialises, before any scanner instance exists.
        AppStorage.loadLibrary("iconv");
    }

    /**
     * The duration of vibration.
     */
    private final long vibrateDuration = 200L;

    /**
     * If no QR codes are found, try again at this delay.
     */
    private final long scanRetryDelay = 1000L;

    /**
     * Holds a reference to our parent activity in a weak way (so that the activity can be
     * garbage collected).
     */
    private WeakReference<QRCodeScanActivity> activityRef;

    /**
     * Our QR scanning library
     */
    private ImageScanner scanner;

    /**
     * Our log tag.
     */
    private final String tag = FPReflect.getSimpleName(QrFrameScanner.class);

    /**
     * Restarts the preview.
     */
    private CameraManager.PreviewRestarter restarter;

    public QrFrameScanner(QRCodeScanActivity activity, CameraManager.PreviewRestarter restarter) {

        // Create a ImageScanner for our purposes
        scanner = new ImageScanner();
        // Enables QR code decoding on this scanner.
        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);

        activityRef = new WeakReference<QRCodeScanActivity>(activity);
        this.restarter = restarter;

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        Camera.Size size = camera.getParameters().getPreviewSize();

        // Create a barcode object and give it the preview frame data
        Image barcode = new Image(size.width, size.height, "Y800");
        // "Y800" reads the buffer as 8-bit grey. The default NV21 preview format starts with its
        // full luminance plane, so the first width×height bytes are used.
        barcode.setData(data);

        // Requires the activity to still be reachable and the preview size to be set. The crop is
        // in preview pixel coordinates.
        Rect cropRect = activityRef.get().getCameraManager().getPreviewFramingRect();
        barcode.setCrop(cropRect.left, cropRect.top, cropRect.width(), cropRect.height());

        // Check for a QR code
        int result = scanner.scanImage(barcode);

        // If several symbols are found, the last one's data is kept.
        String resultData = null;

        // Did we find a barcode?
        if (result != 0) {

            for (Symbol symbol : scanner.getResults()) {
                // Get the QR code payload
                resultData = symbol.getData();
            }

            Logger.d(tag, "QR code :" + resultData);

            // If we got a QR code, parse it and save it.
            QrPrinterInfo info = new QrPrinterInfo();
            new QrPayloadParser(info).parse(resultData);

            // Only a printer id, IPv4 or IPv6 counts. A payload with just a MAC, FQDN or name
            // causes a retry.
            if (info.hasAnyIdentifier()) {
                // No restarter is posted on success, so scanning stops until resumePreview is
                // called again.
                activityRef.get().handleScanResult(info);
                vibrate2();
            } else {
                // Try again after a delay
                activityRef.get().getHandler().postDelayed(restarter, scanRetryDelay);
            }
        } else {
            // Try again after a delay
            activityRef.get().getHandler().postDelayed(restarter, scanRetryDelay);
        }

    }

    /**
     * Vibrates for 200 ms through the activity's context.
     */
    private void vibrate2() {
        Vibrator vibrator = (Vibrator) LockSmithWrapper.getSystemServiceCompat(AppStorage.getApplicationContext(activityRef.get()), Context.VIBRATOR_SERVICE);
        vibrator.vibrate(vibrateDuration);
    }

}
