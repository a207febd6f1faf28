package unnamed;

/**
 * What an item of a section prints.
 */
public enum ItemType {
    ftLine,
    ftBoxLine,
    ftImage,
    ftImageDynamic,
    ftStaticText,
    ftCopyName,
    ftDynamicText,
    ftPageNo,
    ftPageCount,
    ftBarcode
}
