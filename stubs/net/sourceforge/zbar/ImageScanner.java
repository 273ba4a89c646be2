/*
 * Stand-in for net.sourceforge.zbar.ImageScanner (ZBar, not served): scans the crop of a grey
 * Image for a QR code, handing the decoding on to ZXing core (com.google.zxing), and keeps the
 * symbols found by the last scan.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {

    private boolean qrEnabled = true;
    private List<Symbol> results = new ArrayList<Symbol>();

    public void setConfig(int symbol, int config, int value) {
        if ((symbol == Symbol.QRCODE || symbol == 0) && config == Config.ENABLE) {
            qrEnabled = value != 0;
        }
    }

    /** Returns the number of symbols found. */
    public int scanImage(Image image) {
        results = new ArrayList<Symbol>();
        if (qrEnabled && image.data != null) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
                    image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
            try {
                String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                        Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
                results.add(new Symbol(Symbol.QRCODE, text));
            } catch (ReaderException e) {
                // no QR code in this frame
            }
        }
        return results.size();
    }

    public Iterable<Symbol> getResults() {
        return results;
    }
}
