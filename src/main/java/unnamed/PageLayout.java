/*
 * Lays a report out into a list of Page objects and supplies the scale those pages use when
 * painting. The constructor first computes the scale, then the number of side-by-side pages a row
 * may need. Then, for each copy and each copy name, it places the section lines in report order
 * and starts a new group of pages whenever the next line no longer fits above the page footer.
 * Pages are stored in creation order, each main page followed by its continuations, and getPage
 * returns them by that position.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;

final class PageLayout {
    private final LinkedList pages = new LinkedList();
    private final int pageCount;
    private final Amount scale;
    private final boolean showBorders;
    /**
     * Page number of the last page of the most recently laid out part; page-count items print it.
     */
    private int lastPageNumber = 0;
    private Section notFirstPageHeader = null;
    private Section pageFooter = null;
    /**
     * Table header repeated at the top of new pages while a table is open; a table footer clears
     * it.
     */
    private Section tableHeader = null;
    
    PageLayout (
            Report report,
            DataSource source,
            Dimension pageSize,
            int copyCount,
            boolean showBorders,
            boolean scaleToFitPage) {
        Amount destWidth = Amounts.of(pageSize.width);
        Amount sourceWidth = Amounts.of(report.getWidth());
        // Must be set before countRows, which scales widths through scaleInt. Example: page width
        // 600 and report width 800 give a scale of 0.75.
        scale = scaleToFitPage ? destWidth.divide(sourceWidth, 4) :  Amounts.ONE; 
        this.showBorders = showBorders;
        // Holds the side-by-side page count from countRows; createPages receives it as
        // heightFactor.
        pageCount = countRows(report, source, pageSize);

        // If a type occurs more than once, the last section of that type wins. These two sections
        // are kept out of the normal flow and are placed only by placeHeader and placeFooter.
        for (Section section: report.getSections()) {
            if (section.getType() == SectionType.NotFirstPageHeader) {
                notFirstPageHeader = section;
            } else if (section.getType() == SectionType.PageFooter) {
                pageFooter = section;
            }
        }
        
        for (int copyIndex = 0; copyIndex < copyCount; ++copyIndex) {
            for (int partIndex = 0; partIndex < report.getCopyNames().length; ++partIndex) {
                // Page numbering restarts at 1 for every copy and copy name.
                Page page = createPages(
                        pageSize, 
                        source, 
                        1,
                        report.getCopyNames()[partIndex], 
                        this.showBorders, 
                        pageCount);

                for (Section section: report.getSections()) {
                    if (section.getType() == SectionType.NotFirstPageHeader || section.getType() == SectionType.PageFooter)
                        continue;
    
                    if (section.getType() == SectionType.TableHeader) 
                        tableHeader = section;
                    if (section.getType() == SectionType.TableFooter)
                        tableHeader = null;
                    
                    // Table lines place one line per data row. Other sections place once, or not
                    // at all when their data count is zero.
                    int lineCount = section.getType() == SectionType.TableLine 
                            ? source.getCount(section.getName()) : 
                              (source.getCount(section.getName()) == 0 ? 0 : 1);
                    for (int lineIndex = 0; lineIndex < lineCount; ++lineIndex) 
                        page = placeSection(page, section, lineIndex, source);
                }
                // Closes the part's last page with the footer; earlier pages got theirs in
                // placeSection.
                placeFooter(page, source);
               
                lastPageNumber = page.pageNumber;
            }
        }
    }

    // Creates the main page and its side-by-side continuation pages.
    private Page createPages(
            Dimension destSize, 
            DataSource dataSource, 
            int pageNumber, 
            String copyName, 
            boolean showBorders, 
            int heightFactor) {
        // The main page gets copyNumber 0, and its continuations get 1 to heightFactor-1. Example:
        // heightFactor 3 adds two continuation pages.
        Page mainPage = new Page(destSize, this, dataSource, pageNumber, 0, copyName, showBorders);
        pages.add(mainPage);
        for (int i = 0; i < heightFactor - 1; ++i) {
            Page page = new Page(destSize, this, dataSource, pageNumber, i + 1, copyName, showBorders);
            mainPage.addContinuation(page);    
            pages.add(page);
        }
        
        return mainPage;
    }
    
    /**
     * Adds the section to the given page if it fits with room left for the footer. Otherwise it
     * closes that page with the footer and opens the next page group with the repeat header and
     * table header. Returns the page later sections should go to.
     */
    private Page placeSection(Page page, Section section, int index, DataSource source) {
        Page targetPage = page;
        int sectionHeight = scaleInt(section.getHeight());
        if (targetPage.fitsHeight(sectionHeight + (pageFooter == null ? 0 : scaleInt(pageFooter.getHeight())))) {
            targetPage.addSection(section, index, source);
        } else {
            placeFooter(targetPage, source);
            targetPage = createPages(targetPage.size, source, targetPage.pageNumber + 1, targetPage.copyName, showBorders, pageCount);
            placeHeader(targetPage, source);
            // A table header that breaks the page is placed below as the section itself.
            if (section != tableHeader)
                placeTableHeader(targetPage, source);
            // On a fresh page no footer room is reserved. A section that still does not fit is not
            // placed.
            if  (targetPage.fitsHeight(sectionHeight))
                targetPage.addSection(section, index, source);
        }
        
        return targetPage;
    }

        
    private void placeHeader(Page page, DataSource source) {
        if (notFirstPageHeader != null)
            page.addSection(notFirstPageHeader, 0, source);
    }
    
    private void placeTableHeader(Page page, DataSource source) {
        if (tableHeader != null)
            page.addSection(tableHeader, 0, source);
    }
    
    private void placeFooter(Page page, DataSource source) {
        if (pageFooter != null)
            page.addSection(pageFooter, 0, source);
    }
    
    // Number of pages placed side by side needed to fit the widest row of sub-sections.
    private int countRows(Report report, DataSource source, Dimension pageSize) {
        int result = 1;
        for (Section section: report.getSections()) {
            int count = 1;
            int lineWidth = 0;
            // A negative width counts as the full page width, so any sub-section then starts a new
            // page.
            int sectionWidth = scaleInt(section.getWidth()) < 0 ? pageSize.width : scaleInt(section.getWidth());
            lineWidth += sectionWidth;
            Section spacer = null;
            if (section.getSubSections().length > 0) {
                int rowCount = source.getRowCount(section.getName());
                for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
                    for (int subIndex = 0; subIndex < section.getSubSections().length; ++subIndex) {
                        Section subSection = section.getSubSections()[subIndex];
                        if (subSection.isSpacer()) {
                            spacer = subSection;
                            continue;
                        }
                        if (!source.hasData(subSection.getName()))
                            continue;
                        // Packs widths like Page.addSection, restarting with the spacer's width
                        // after each overflow. Example: page 500, section 100 and three 150 cells:
                        // 250 and 400 fit, 550 does not, so the count becomes 2.
                        if (lineWidth + scaleInt(subSection.getWidth()) < pageSize.width) {
                            lineWidth += scaleInt(subSection.getWidth());
                        } else {
                            ++count;
                            lineWidth = 0;
                            lineWidth += (spacer == null ? 0 : scaleInt(spacer.getWidth()));
                            lineWidth += scaleInt(subSection.getWidth());
                        }
                    }
                }
            }
            result = count > result ? count : result;
        }
        
        return result;
    }

    int scaleInt(int value) {
        // The rounding applied is whatever Amount.toInt does.
        return Amounts.of(value).multiply(scale).toInt();
    }

    Point scalePoint(Point point) {
        return new Point(scaleInt(point.x), scaleInt(point.y));
    }
    
    Dimension scaleDimension(Dimension dimension) {
        return new Dimension(scaleInt(dimension.width), scaleInt(dimension.height));
    }
    
    int getPageCount() {
        return pages.size();
    }
    
    int getLastPageNumber() {
        return lastPageNumber;
    }

    /**
     * Indexes pages in creation order. An index past the end throws NoSuchFieldException, and a
     * negative one fails inside LinkedList.get.
     */
    Page getPage(int index) throws NoSuchFieldException {
        if (pages.size() <= index)
            throw new NoSuchFieldException("Brak strony o podanym numerze");
        
        return (Page)pages.get(index);
    }

}
