package unnamed;

public final class BarcodeEncoder {

    /**
     * Data the symbology cannot encode throws IllegalArgumentException.
     */
    public static BarcodeEncoding encode(BarcodeSymbology symbology, String data) {
        return new BarcodeEncoding(symbology.writer.encode(data));
    }

}
