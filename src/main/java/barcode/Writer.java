package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Renders contents as a barcode of the given format and size.
 */
public interface Writer {
    BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map hints) throws WriterException;
}
