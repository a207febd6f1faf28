package unnamed;

/**
 * The modules of a barcode from left to right, without quiet zones.
 */
public final class BarcodeEncoding {
    private final boolean[] bars;

    BarcodeEncoding(boolean[] bars) {
        this.bars = bars;
    }

    public int getLength() {
        return bars.length;
    }

    /**
     * 1 for a bar, 0 for a space.
     */
    public int getBar(int index) {
        return bars[index] ? 1 : 0;
    }

}
