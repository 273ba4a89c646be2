/*
 * Drives the QR scanning screen end to end under Robolectric. A signed-in cloud user is set up
 * against the test server and a camera is registered with ShadowCamera. The preview surface's
 * callbacks are then fired by hand so the scanner can start its camera. A synthetic NV21 frame
 * holding a QR code for printer d1 is pushed through the camera's preview callback. The test spins
 * the main looper until the screen finishes, then checks that the result is OK and that AppState
 * holds device d1.
 */
package com.cymelia.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.cymelia.mobileprint.app.MobilePrintApplication;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.qrcode.QRCodeScanActivity;
import com.cymelia.mobileprint.models.user.CloudPrintUser;
import com.cymelia.mobileprint.utils.AppState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valmelix.host.LockSmithDevice;
import com.valmelix.host.LockSmithHost;
import com.valmelix.host.PassedLicenceCheck;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner first loads ZBar's native "iconv"; under Robolectric System.loadLibrary is a no-op in
 * instrumented classes (as for the framework's own), so the wrapper's AppStorage is instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PassedLicenceCheck.class,
        instrumentedPackages = "com.valmelix.transformer.wrapper.AppStorage")
public class QRCodeScanTest extends CloudTestBase {

    @After
    public void endProcess() throws Exception {
        // Calls newProcess again after the test, matching the call the test makes before
        // registering and signing in.
        LockSmithDevice.newProcess();
    }

    /** Activities job 9: a camera frame showing a printer's QR code gives the caller that printer. */
    @Test
    public void frameWithAPrinterCodeGivesThePrinter() throws Exception {
        server.addDevice(json("{Id:'d1',Name:'Lobby'}"), null);
        LockSmithDevice.newProcess();
            LockSmithDevice.register(RuntimeEnvironment.getApplication());
        LockSmithHost.signIn(RuntimeEnvironment.getApplication());
        MobilePrintApplication app = (MobilePrintApplication) AppStart.createApplication();
        HttpRequestExecutor.setCertValidationEnabled(false);
        CloudPrintUser user = new CloudPrintUser();
        user.setPrimaryUrl(server.getHostPort());
        user.setTokenId("token");
        app.setUserQuietly(user);
        // ShadowCamera reports no cameras until one is added; registering id 0 gives the scanner a
        // camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView preview = (SurfaceView) root.getChildAt(0);
        // The fake surface holder never announces creation by itself, so every registered callback
        // is invoked by hand with the preview's holder.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera object is read from the manager's private "camera" field so its Robolectric
        // shadow can deliver a frame.
        Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "camera");
        // Only printerid is filled in the key=value; payload. The frame is sized from the camera's
        // current preview size, so its byte layout matches the buffer the scanner expects.
        shadowOf(camera).invokePreviewCallback(frame("printerid=d1;ipv4=;ipv6=;mac=;fqdn=;displayname=;",
                camera.getParameters().getPreviewSize()));

        // The result arrives asynchronously. The loop runs pending main-looper tasks every 10 ms
        // until the screen finishes or 20 seconds pass; the assertions after it then report a
        // timeout as a wrong result code.
        long end = System.currentTimeMillis() + 20000;
        while (!scan.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("d1", ((Device) AppState.getInstance().getDevice()).getDeviceId());
    }

    /** An NV21 preview frame with the code in the middle, inside the scanner's crop. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // The code's side is half the preview's shorter edge; for a 640x480 preview that is 240
        // pixels.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-resolution luma plane followed by an interleaved chroma plane of half
        // that size, hence width*height*3/2 bytes. For 640x480 that is 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes every luma sample white, the background on which the dark modules
        // are drawn.
        Arrays.fill(nv21, (byte) 255);
        // The offsets centre the code; 640x480 with side 240 gives left 200 and top 120.
        int left = (size.width - side) / 2;
        int top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written, at row (top + y) times the width plus column
                    // (left + x). A set module becomes luma 0, which is black.
                    nv21[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return nv21;
    }
}
