// Stand-in for the native ZBar library (not available here): it hands camera frames to ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    // symbology settings are not passed on to ZXing
    public void setConfig(int symbology, int config, int value) {
    }

    // decodes the Y800 plane (first width*height bytes); returns the number of symbols found
    public int scanImage(Image image) {
        results = new SymbolSet();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data,
                image.width, image.height, 0, 0, image.width, image.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Only one symbol per frame is reported here, unlike ZBar, which reports every symbol
            // it finds.
            results.symbols.add(new Symbol(result.getText()));
        } catch (ReaderException e) {
            // nothing found in this frame
        } finally {
            reader.reset();
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
