/*
 * Kinds of report section, as returned by Section.getType.
 */
package unnamed;

public enum SectionType {
    Basic,
    NotFirstPageHeader,
    PageFooter,
    TableHeader,
    TableLine,
    TableFooter
}
