package unnamed;

/**
 * One band of a report definition. A negative width means the full page width.
 */
public interface Section {

    Item[] getItems();

    int getHeight();

    String getName();

    SectionType getType();

    Section[] getSubSections();

    int getWidth();

    boolean isSpacer();

    boolean isPrintAlways();

    boolean isShaded();

}
