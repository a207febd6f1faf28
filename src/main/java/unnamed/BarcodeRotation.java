package unnamed;

/**
 * Quarter turns counter-clockwise, in that order: Page turns the text by -90 degrees per ordinal.
 */
public enum BarcodeRotation {
    rot0,
    rot90,
    rot180,
    rot270
}
