/*
 * A report item that holds the settings for drawing a barcode: its kind, how it is turned, its
 * pixel height, its module width and whether its text shows. The name and position go to Item with
 * the ftBarcode type. Every field is final, so the settings are fixed once the constructor runs
 * and are only read back through the getters.
 */
package unnamed;

import java.awt.Point;

/**
 * A barcode of the item's data value. Height and module width are in pixels and are not scaled.
 */
public class BarcodeItem extends Item {
    private final BarcodeType barcodeType;
    private final BarcodeRotation rotation;
    private final int height;
    private final double moduleWidth;
    private final boolean showText;

    public BarcodeItem(String name, Point position, BarcodeType barcodeType, BarcodeRotation rotation, int height, double moduleWidth, boolean showText) {
        super(ItemType.ftBarcode, name, position);
        this.barcodeType = barcodeType;
        this.rotation = rotation;
        this.height = height;
        this.moduleWidth = moduleWidth;
        this.showText = showText;
    }

    public BarcodeType getBarcodeType() {
        return barcodeType;
    }

    public BarcodeRotation getRotation() {
        return rotation;
    }

    public int getHeight() {
        return height;
    }

    public double getModuleWidth() {
        return moduleWidth;
    }

    public boolean isShowText() {
        return showText;
    }

}
