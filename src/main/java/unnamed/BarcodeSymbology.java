/*
 * Pairs each supported one-dimensional symbology with a ZXing writer. BarcodeEncoder calls the
 * writer held in the package-private field to turn data into bar modules, and each constant keeps
 * one writer instance.
 */
package unnamed;

import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;

public enum BarcodeSymbology {
    ID_EAN_13(new EAN13Writer()),
    ID_EAN_8(new EAN8Writer()),
    ID_CODE_39(new Code39Writer()),
    ID_CODE_128(new Code128Writer());

    final OneDimensionalCodeWriter writer;

    private BarcodeSymbology(OneDimensionalCodeWriter writer) {
        this.writer = writer;
    }

}
