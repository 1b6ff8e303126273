// Stand-in for the native ZBar library (not available here): it hands camera frames to ZXing.
package net.sourceforge.zbar;

public class Symbol {
    /**
     * Only the decoded text is kept, while a ZBar symbol also carries its type.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
