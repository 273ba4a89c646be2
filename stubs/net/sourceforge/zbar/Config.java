/*
 * Stand-in for net.sourceforge.zbar.Config (ZBar's Android binding, a native library not served):
 * the scanner setting names the app passes to ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
}
