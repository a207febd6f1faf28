package unnamed;

/**
 * The corner of an item that its position gives.
 */
public enum Anchor {
    atLeftTop,
    atLeftBottom,
    atRightTop,
    atRightBottom
}
