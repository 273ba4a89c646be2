/*
 * Stand-in for net.sourceforge.zbar.Image (ZBar, not served): a grey ("Y800") frame, width x height
 * luminance bytes first (so an NV21 camera frame fits as is), with an optional crop rectangle.
 */
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;
    int cropX, cropY, cropWidth, cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
        setCrop(0, 0, width, height);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int x, int y, int w, int h) {
        cropX = x;
        cropY = y;
        cropWidth = w;
        cropHeight = h;
    }
}
