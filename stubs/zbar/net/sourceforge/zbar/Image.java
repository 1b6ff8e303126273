// Stand-in for the native ZBar library (not available here): it hands camera frames to ZXing.
package net.sourceforge.zbar;

public class Image {
    int width;
    int height;
    String format;
    byte[] data;

    /**
     * The format is stored but never checked, unlike ZBar, which scans only Y800 or GREY frames.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    // a Y800 frame, or an NV21 preview frame whose first width*height bytes are the Y plane
    public void setData(byte[] data) {
        this.data = data;
    }
}
