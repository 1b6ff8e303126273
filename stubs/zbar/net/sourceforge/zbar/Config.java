// Stand-in for the native ZBar library (not available here): it hands camera frames to ZXing.
package net.sourceforge.zbar;

public class Config {
    // same values as ZBar's; ZXing needs no scan density, so ImageScanner ignores them
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
