package unnamed;

/**
 * A report definition: its width, its sections in print order, and the names of the copies it
 * prints (one pass through the sections for each name).
 */
public class Report {
    private final int width;
    private final Section[] sections;
    private final String[] copyNames;

    public Report(int width, Section[] sections, String[] copyNames) {
        this.width = width;
        this.sections = sections;
        this.copyNames = copyNames;
    }

    public int getWidth() {
        return width;
    }

    public Section[] getSections() {
        return sections;
    }

    public String[] getCopyNames() {
        return copyNames;
    }

}
