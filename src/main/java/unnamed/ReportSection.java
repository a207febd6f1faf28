/*
 * Stores a section's settings exactly as passed and returns them unchanged through Section. The
 * arrays are kept by reference, so a caller's later changes to them show through getItems and
 * getSubSections.
 */
package unnamed;

/**
 * A section of a report definition as the caller builds it. Its name also names its data in the
 * DataSource.
 */
public class ReportSection implements Section {
    private final String name;
    private final SectionType type;
    private final int width;
    private final int height;
    private final Item[] items;
    /**
     * Nested sections, each also a Section.
     */
    private final Section[] subSections;
    private final boolean spacer;
    private final boolean printAlways;
    private final boolean shaded;

    /**
     * Nothing is checked: null arrays or names are stored and returned as null, and a negative
     * width keeps its full-page meaning from Section.
     */
    public ReportSection(
            String name,
            SectionType type,
            int width,
            int height,
            Item[] items,
            Section[] subSections,
            boolean spacer,
            boolean printAlways,
            boolean shaded) {
        this.name = name;
        this.type = type;
        this.width = width;
        this.height = height;
        this.items = items;
        this.subSections = subSections;
        this.spacer = spacer;
        this.printAlways = printAlways;
        this.shaded = shaded;
    }

    @Override
    public Item[] getItems() {
        return items;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SectionType getType() {
        return type;
    }

    @Override
    public Section[] getSubSections() {
        return subSections;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public boolean isSpacer() {
        return spacer;
    }

    @Override
    public boolean isPrintAlways() {
        return printAlways;
    }

    @Override
    public boolean isShaded() {
        return shaded;
    }

}
