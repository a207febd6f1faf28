/*
 * The four barcode kinds a BarcodeItem can name: EAN-13, EAN-8, Code 39 and Code 128.
 */
package unnamed;

public enum BarcodeType {
    EAN13,
    EAN8,
    CODE39,
    CODE128
}
