/*
 * Holds one printed page of a report as a list of rows and paints it onto a Graphics. PageLayout
 * fills pages through addSection, which adds each section as a row. For sections with
 * sub-sections, addSection spreads their cells left to right and moves cells that overflow the
 * width onto the continuation pages placed beside this one. Rows without sub-sections are shared
 * with every continuation, and overflow rows get NullSection placeholders, so the pages of a
 * side-by-side group stay aligned row by row. paint later walks the rows top to bottom,
 * translating the Graphics per section and cell. paintSection draws the items, using the shared
 * PageLayout for scaling and the DataSource for values.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;

final class Page {
    final Dimension size;
    final int pageNumber;
    /**
     * 0 for a main page and 1 upward for the continuation pages created beside it. It also picks
     * the letter suffix of printed page numbers and whether items are drawn.
     */
    final int copyNumber;
    final String copyName;
    /**
     * Rows in top-to-bottom order. A row without sub-sections is the same object in the
     * continuation pages' lists.
     */
    private final LinkedList rows = new LinkedList();
    /**
     * Only a main page gets entries here; continuation pages keep this list empty.
     */
    private final LinkedList continuations = new LinkedList();
    private final PageLayout layout;
    private final DataSource source;
    private final boolean showBorders;
    /**
     * Set by paintSection for the section being painted and read by paintText to choose the text
     * background.
     */
    private boolean shaded;

    Page(Dimension size, 
            PageLayout layout, 
            DataSource source, 
            int pageNumber, 
            int copyNumber, 
            String copyName,
            boolean showBorders) {
        this.size = size;
        this.layout = layout;
        this.source = source;
        this.pageNumber = pageNumber;
        this.copyName = copyName;
        this.showBorders = showBorders;
        this.copyNumber = copyNumber;
    }

    void addContinuation(Page page) {
        continuations.add(page);
    }

    
    /**
     * Adds section as a new row here; index is the data line passed on to painting. A plain
     * section's row is shared with all continuations. A section with sub-sections gets one cell
     * per sub-section per data row, packed into the last row of the current target page. When a
     * cell would overflow, packing moves to the next continuation and stays there.
     */
    void addSection(Section section, int index, DataSource dataSource) {        
        Page targetPage = this;
        // -1 means no continuation used yet, so the pre-increment below yields index 0 first.
        int continuationCount = -1;
        RowEntry row = new RowEntry(section, index);
        rows.add(row); 
        if (section.getSubSections().length == 0)
            for (Object continuation: continuations) 
                ((Page)continuation).rows.add(row);
        // The sub-section loop runs over every data row reported for the section, so cells of all
        // data rows continue on the same line. Example: 3 data rows of 2 sub-sections give up to 6
        // cells.
        if (section.getSubSections().length != 0) {
            Section spacer = null;
            for (int rowIndex = 0; rowIndex < dataSource.getRowCount(section.getName()); ++rowIndex)
                for (int subIndex = 0; subIndex < section.getSubSections().length; ++subIndex) {
                    Section subSection = section.getSubSections()[subIndex];
                    // A spacer takes no cell here; only the latest one seen is remembered, to lead
                    // each continuation row.
                    if (subSection.isSpacer()) {
                        spacer = subSection;
                        continue;
                    }
                    // Sub-sections without data are skipped and take up no width.
                    if (!dataSource.hasData(subSection.getName()))
                        continue;
                    // Checks against the last row of the current target page, which already holds
                    // this section's row or a placeholder.
                    if (targetPage.fitsWidth(layout.scaleInt(subSection.getWidth()))) {
                        targetPage.addCell(subSection, rowIndex);
                        continue;
                    } 
                    // Cells that do not fit go to the next page placed to the right.
                    targetPage = (Page)continuations.get(++continuationCount);
                    // The placeholder carries this row's height so the moved cells line up
                    // vertically with the main row. The get above throws once continuations run
                    // out, so PageLayout must create enough of them for the widest row.
                    targetPage.addSection(new NullSection(this, row.section.getHeight()), index, dataSource);
                    // The spacer uses data index 0 and is only added at the start of a
                    // continuation row.
                    if (spacer != null)
                        targetPage.addCell(spacer, 0);
                    targetPage.addCell(subSection, rowIndex);
                }
            // Continuations that took no cells still get the placeholder row.
            while (++continuationCount < continuations.size())
                ((Page)continuations.get(continuationCount)).addSection(new NullSection(this, row.section.getHeight()), index, dataSource);
        }
    }

    /**
     * Appends to the last row, so it must follow the call that created that row; with no rows the
     * get throws.
     */
    private void addCell(Section section, int index) {
        RowEntry row = (RowEntry)rows.get(rows.size() - 1);
        row.cells.add(new CellEntry(section, index));
    }

    /**
     * Sums the scaled heights of all rows, including a page footer row once one has been added.
     */
    int getContentHeight() {
        int height = 0;
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            RowEntry row = (RowEntry)iterator.next();
            height += layout.scaleInt(row.section.getHeight());
        }
        
        return height;
    }
    
    boolean fitsHeight(int heightToAdd) {
        // Strict comparison: with page height 1000 and content 900, adding 100 gives 1000, which
        // does not fit.
        return getContentHeight() + heightToAdd < size.height;
    }
    
    private boolean fitsWidth(int widthToAdd) {
        // An empty page reports no room for cells.
        if (rows.size() == 0)
            return false;
        // Row width is summed unscaled and scaled once here. Example: page width 500, row 350,
        // adding 150 gives 500, so the cell goes to a continuation.
        RowEntry row = (RowEntry)rows.get(rows.size() - 1);
        return layout.scaleInt(row.getWidth()) + widthToAdd < size.width;
    }

    /**
     * Paints rows downward from the current origin. A row with cells is painted first at the left
     * edge, then each cell after shifting right by the previous width. dx tracks the total shift
     * so the next row can return to the left edge.
     */
    void paint(Graphics graphics) {
        int dx = 0;
        if (showBorders) {
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawRect(0, 0, size.width, size.height);
        }
        
        Iterator iterator = rows.iterator();
        while (iterator.hasNext()) {
            RowEntry row = (RowEntry)iterator.next();
            // The section's own items use data index 0; the row index drives table lines and
            // shading.
            paintSection(graphics, row.section, 0, row.index);
            if (row.cells.size() > 0) {
                // A section's scaled width sets where its first cell starts.
                int sectionWidth = layout.scaleInt(row.section.getWidth());
                dx += sectionWidth;
                graphics.translate(sectionWidth, 0);
                Iterator i = row.cells.iterator();
                while (i.hasNext()) {
                    CellEntry cell = (CellEntry)i.next();
                    paintSection(graphics, cell.section, cell.index, row.index);
                    int cellWidth = layout.scaleInt(cell.section.getWidth()); 
                    dx += cellWidth;
                    graphics.translate(cellWidth, 0);
                }
            }
            // Returns to the left edge and moves down by the row's scaled height. These
            // translations accumulate on the passed Graphics and are not reversed when paint
            // returns.
            graphics.translate(-dx, layout.scaleInt(row.section.getHeight()));
            dx = 0;
        }
    }

    
    /**
     * index is the cell's data index (0 for a row's own section), and row is the row's data line
     * index. Drawing is relative to the current translation.
     */
    private void paintSection(Graphics graphics, Section section, int index, int row) {
        // A negative width means the section spans the whole page width.
        int sectionWidth = section.getWidth() < 0 ? size.width : layout.scaleInt(section.getWidth()); 

        if (section.getType() == SectionType.PageFooter) {
            // The Graphics already sits below all earlier rows. With the footer as the last row,
            // that offset is content height minus footer height, so this shift puts the footer
            // flush with the page bottom. Example: page 1000, content 600 with a 50 footer, offset
            // 550 plus 400 gives 950.
            graphics.translate(0, size.height - getContentHeight());
            if (showBorders) {
                graphics.setColor(Color.LIGHT_GRAY);
                graphics.drawRect(0, 0, sectionWidth, layout.scaleInt(section.getHeight()));
            }
        }
        
        // Shading applies to shaded table lines with even row index (0, 2, 4…). The flag also
        // tells paintText to fill text backgrounds gray, so it must be reset for every other
        // section.
        if (section.getType() == SectionType.TableLine && section.isShaded() && (row + 2) % 2 == 0) {
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.fillRect(0, 0, sectionWidth, layout.scaleInt(section.getHeight()));
            graphics.setColor(Color.WHITE);
            shaded = true;
        } else {
            shaded = false;
        }
        
        // Section outlines and shading are drawn even when the check below skips the items.
        if (showBorders) {
            graphics.setColor(Color.LIGHT_GRAY);
            graphics.drawRect(0, 0, sectionWidth, layout.scaleInt(section.getHeight()));
        }
        // Continuation pages only print sections marked to be printed always.
        if (copyNumber != 0 && !section.isPrintAlways())
            return;
        // Items are drawn in array order, so later items paint over earlier ones.
        for (Item item:section.getItems()) {
            // Each case checks the item's class before casting, so an item whose class does not
            // match its type is silently skipped.
            switch (item.getType()) {
            case ftLine:
                if (item instanceof LineItem)
                    paintLine(graphics, (LineItem)item);
                break;
            case ftBoxLine:
                if (item instanceof BoxItem)
                    paintBox(graphics, (BoxItem)item);
                break;
            case ftImage:
                if (item instanceof ImageItem)
                    paintImage(graphics, (ImageItem)item, ((ImageItem)item).getImage());
                break;
            case ftImageDynamic:
                if (item instanceof DynamicImageItem) {
                    // The image value is looked up by section and item name only, not by row.
                    Object img = source.getValue(section.getName(), item.getName());
                    Image image = null;
                    if (img instanceof Image)
                        image = (Image)img;
                    else if (img instanceof ImageHolder)
                        image = ((ImageHolder)img).getImage();
                    // A value that is neither an Image nor an ImageHolder, or yields null, falls
                    // back to a placeholder image loaded from the classpath. Any failure while
                    // loading it is swallowed, and the item is then not drawn.
                    if (image == null) {
                        try {
                            image = new ImageIcon(Page.class.getResource("/pl/com/insoft/documentprinting/devices/no_image.png")).getImage();
                        } catch (Throwable t) {
                        }
                    }
                    if (image != null)
                        paintImage(graphics, (DynamicImageItem)item, image);
                }
                break;
            case ftStaticText:
                if (item instanceof StaticTextItem) {
                    String text = ((StaticTextItem)item).getText();
                    paintText(graphics, (TextItem)item, text);
                }
                break;
            case ftCopyName:
                if (item instanceof StaticTextItem)
                    paintText(graphics, (TextItem)item, copyName);
                break;
            case ftDynamicText:
                if (item instanceof TextItem) {
                    // Table lines read the value for their own row and cell index, and table
                    // headers and footers use row 0 with the cell index. Other sections read one
                    // value per section and item name.
                    String value;
                    if (section.getType() == SectionType.TableLine)
                        value = source.getText(section.getName(), row, index, item.getName());
                    else if (section.getType() == SectionType.TableHeader || section.getType() == SectionType.TableFooter)
                        value = source.getText(section.getName(), 0, index, item.getName());
                    else 
                        value = source.getText(section.getName(), item.getName());    
                    paintText(graphics, (TextItem)item, value);
                }
                break;
            case ftPageNo:
                if (item instanceof StaticTextItem) {
                    String value; 
                    // Only a main page with no continuations prints the bare number. Examples for
                    // page 3: copyNumber 0 with continuations gives "3A", 2 gives "3C", and 28
                    // gives group 1 and suffix 2, so "3AC".
                    if (continuations.size() == 0 && copyNumber == 0) {
                        value = String.valueOf(pageNumber);
                    } else {
                        // Pages split sideways get letter suffixes: A..Z, then AA, AB, ...
                        int suffix = copyNumber % 26;
                        int group = copyNumber / 26;
                        if (group == 0) {
                            value = String.format("%d%c", pageNumber, (char)(suffix + 65));
                        } else {
                            value = String.format("%d%c%c", pageNumber,(char)(group + 64), (char)(suffix + 65));
                        }
                    }

                    paintText(graphics, (TextItem)item, value);
                }
                break;
            case ftPageCount: 
                if (item instanceof StaticTextItem) {
                    // Read at paint time, after PageLayout's constructor has set it to the final
                    // page number of the last part laid out.
                    String value = String.valueOf(layout.getLastPageNumber());
                    paintText(graphics, (TextItem)item, value);
                }
                break;
            case ftBarcode:
                if (item instanceof BarcodeItem) {
                    // Barcode data is looked up by section and item name, without a row index.
                    String value = source.getText(section.getName(), item.getName());
                    paintBarcode(graphics, (BarcodeItem)item, value);        
                }
                break;
            }
        }
    }
        
    /**
     * Scales position, size and thickness, then anchors the box to its top-left corner before
     * drawing.
     */
    private void paintBox(Graphics graphics, BoxItem box) {
        Point position = layout.scalePoint(box.getPosition());
        Dimension size = layout.scaleDimension(box.getSize());
        int thickness = layout.scaleInt(box.getThickness());
        position = alignPoint(position, size, box.getAnchor());
        int x = position.x;
        int y = position.y;
        int width = size.width;
        int height = size.height;
        // Draws nested rectangles, one per pixel of line thickness.
        for (;;) {
            // Draws thickness+1 rectangles, each one pixel inside the last, stopping early once
            // width or height reaches zero. Example: thickness 2 on a 10x10 box draws 10x10, 8x8
            // and 6x6.
            if (width <= 0 || height <= 0 || x > position.x + thickness || y > position.y + thickness)
                break;

            width = width < 0 ? 0 : width;
            height = height < 0 ? 0 : height;
            graphics.setColor(box.getColor());
            graphics.drawRect(x, y, width, height);
            ++x;
            ++y;
            width -= 2;
            height -= 2;
        }
    }
        
    private void paintLine(Graphics graphics, LineItem line) {
        Point p1 = layout.scalePoint(line.getPosition());
        Point p2 = layout.scalePoint(line.getTo());
        graphics.setColor(line.getColor());
        graphics.drawLine(p1.x, p1.y, p2.x, p2.y);
    }
        
    /**
     * Only the position is scaled; the bar height and module width are passed on as given. EAN-13
     * and EAN-8 data are first passed through CashRegisterLookup.fitLength and toEan13 or toEan8
     * with lengths 13 and 8. Other types draw the data unchanged.
     */
    private void paintBarcode(Graphics graphics, BarcodeItem barcode, String data) {
        Point position = layout.scalePoint(barcode.getPosition());
        BarcodeSymbology encoding;
        String outString = data;
        switch (barcode.getBarcodeType()) {
        case EAN13:
            encoding = BarcodeSymbology.ID_EAN_13;
            outString = CashRegisterLookup.toEan13(
                    CashRegisterLookup.fitLength(data, 13));
            break;
        case EAN8:
            encoding = BarcodeSymbology.ID_EAN_8;
            outString = CashRegisterLookup.toEan8(
                    CashRegisterLookup.fitLength(data, 8));
            break;
        case CODE39:
            encoding = BarcodeSymbology.ID_CODE_39;
            break;
        case CODE128:
            encoding = BarcodeSymbology.ID_CODE_128;
            break;
        // Types without their own case are drawn as Code 128.
        default:
            encoding = BarcodeSymbology.ID_CODE_128;
            break;
        }
        BarcodeRotation rotation = barcode.getRotation();

        // Any exception while encoding or drawing, including a Graphics that is not a Graphics2D,
        // is printed and swallowed. The rest of the page still paints, but the barcode may be
        // missing or partly drawn.
        try {
            double moduleWidth = barcode.getModuleWidth();

            drawBarcodeBars((Graphics2D)graphics, 
                    position.x, 
                    position.y, 
                    outString,
                    encoding,
                    barcode.getHeight(),
                    moduleWidth,
                    Color.BLACK,
                    Color.WHITE,
                    rotation,
                    barcode.isShowText()
            );
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    /**
     * Draws one rectangle per module, starting at (x, y) and stepping by moduleWidth in the
     * direction given by the rotation, then optionally the human-readable text.
     */
    private void drawBarcodeBars(Graphics2D g2d, 
            double x, 
            double y, 
            String data, 
            BarcodeSymbology encoding, 
            double height, 
            double moduleWidth, 
            Color barColor,
            Color spaceColor,
            BarcodeRotation rotation,
            boolean showText) {

        BarcodeEncoding bar = BarcodeEncoder.encode(encoding, data);
        double c_x = x;
        double c_y = y;
        // Total length along the bar direction, used to centre the text. Example: 100 modules at
        // width 1.5 give 150.
        double barcodeLength = bar.getLength() * moduleWidth;
        for (int i = 0; i < bar.getLength(); i++) {
           Shape drawbar = null;
           // rot0 steps right with bars hanging down from y. rot90 steps up with bars extending
           // right. rot180 steps left with bars above y. rot270 steps down with bars extending
           // left of x.
           if (rotation == BarcodeRotation.rot0) {
               drawbar = new Rectangle2D.Double(c_x, y, moduleWidth, height);
               c_x += moduleWidth;
           } else if (rotation == BarcodeRotation.rot90) {
               drawbar = new Rectangle2D.Double(c_x, c_y - moduleWidth, height, moduleWidth);
               c_y -= moduleWidth;
           } else if (rotation == BarcodeRotation.rot180) {
               drawbar = new Rectangle2D.Double(c_x - moduleWidth, c_y - height, moduleWidth, height);
               c_x -= moduleWidth;
           } else if (rotation == BarcodeRotation.rot270) {
               drawbar = new Rectangle2D.Double(c_x - height, c_y, height, moduleWidth);
               c_y += moduleWidth;
           }
   
           // Spaces are filled too, so the barcode gets its own background colour.
           if (bar.getBar(i) == 1) {
               g2d.setColor(barColor);
           } else {
               g2d.setColor(spaceColor);
           }
           
           g2d.fill(drawbar); 
       }
    
       if (showText) {
           // A fixed 5-point monospaced font, independent of the item's settings and the layout
           // scale.
           Font font = new Font("Monospaced", Font.BOLD, 5);
           FontRenderContext context = g2d.getFontRenderContext();
           TextLayout tl = new TextLayout(data, font, context);
           
           AffineTransform toPosition = new AffineTransform();
           
           // Centers the text below the bars, then rotates it together with the barcode.
           double tx = (barcodeLength / 2.0) 
                       - ((tl.getOutline(toPosition).getBounds2D().getWidth()) / 2.0);
           // Baseline sits one font size below the bottom of the unrotated bars. Example: y 10 and
           // height 40 give 55.
           double ty = y + height + font.getSize();
           toPosition.translate(x + tx, ty);
           Shape transformed = tl.getOutline(toPosition);

           AffineTransform rotate = new AffineTransform();
           // The angle is -90 degrees times the rotation's ordinal, turning about (x, y) like the
           // bars. This relies on the enum's declaration order; ordinal 1 gives -90 degrees.
           int rot = -90 * rotation.ordinal();
           rotate.rotate(Math.toRadians(rot), x, y);
           transformed = new GeneralPath(transformed).createTransformedShape(rotate);

           g2d.setColor(barColor);
           g2d.fill(transformed);
           
        }
    }

    /**
     * The image is drawn at its own pixel size; only the position is scaled.
     */
    private void paintImage(Graphics graphics, DynamicImageItem imageItem, Image image) {
        Point position = layout.scalePoint(imageItem.getPosition());
        // Anchoring uses the image's width and height as reported by the Image.
        position = alignPoint(position, new Dimension(image.getWidth(null), image.getHeight(null)), imageItem.getAnchor());

        graphics.drawImage(image, position.x, position.y, null);
    }

    /**
     * The text area has the item's scaled width and the measured text height, and is anchored to
     * the item's position. Text is cut to fit that width, then aligned inside it.
     */
    private void paintText(Graphics graphics, TextItem textItem, String value) {
        int textWidth = layout.scaleInt(textItem.getWidth());

        // Bounds come from the item's font, measured before and, if needed, after truncation.
        Rectangle2D bounds = graphics.getFontMetrics(textItem.getFont()).getStringBounds(value, graphics);
        Dimension size = new Dimension(textWidth, (int)(bounds.getHeight()));
        Point position = layout.scalePoint(textItem.getPosition());
        position = alignPoint(position, size, textItem.getAnchor());
        
        // Cuts the text until it fits the item's width.
        if ((int)bounds.getWidth() > textWidth) {
            // Drops one character per pass and re-measures. The loop ends when the text fits or is
            // empty, so an overlong value can shrink to nothing.
            do {
                value = value.substring(0, value.length() - 1);
                bounds = graphics.getFontMetrics(textItem.getFont()).getStringBounds(value, graphics);
            } while (((int)bounds.getWidth() > textWidth && value.length() > 0));
        }
        
        int x;
        // Alignment uses the width after truncation. Example: a 100-wide area with 40-wide text
        // puts text at +0 for Left, +60 for Right and +30 otherwise.
        switch (textItem.getAlign()) {
        case Left: 
            x = position.x; 
            break;
        case Right: 
            x = position.x + size.width - (int)bounds.getWidth();
            break;
        default: 
            x = position.x + (size.width - (int)bounds.getWidth()) / 2;
            break;
        }
        Point destination = new Point(x, position.y);
 
        // Border mode shows the text area in red, the text extent in black with white text, and a
        // small cross at the unanchored item position.
        if (showBorders) {
            graphics.setColor(Color.RED);
            graphics.drawRect(position.x, position.y, size.width - 1, size.height);
            graphics.setColor(Color.BLACK);
            graphics.fillRect(destination.x, destination.y, (int)(bounds.getWidth()) - 1, (int)(bounds.getHeight()));
            Point origin = layout.scalePoint(textItem.getPosition());
            graphics.drawLine(origin.x - 1, origin.y - 1, origin.x + 1, origin.y + 1);
            graphics.drawLine(origin.x + 1, origin.y - 1, origin.x - 1, origin.y + 1);
            graphics.setColor(Color.WHITE);
        } else {
            // The area is filled before drawing, covering anything beneath. It matches the section
            // shading so shaded lines stay uniform.
            graphics.setColor(shaded ? Color.LIGHT_GRAY : Color.WHITE);
            graphics.fillRect(position.x, position.y, size.width, size.height);
            graphics.setColor(textItem.getColor());
        }
        
        graphics.setFont(textItem.getFont());
        // getStringBounds is relative to the baseline with a negative y, so subtracting it puts
        // the top of the text at the area's top.
        graphics.drawString(value, x, destination.y - (int)(bounds.getY()));
     }
    
    // Converts an anchored position to the top-left corner of an area of the given size.
    private Point alignPoint(Point position, Dimension size, Anchor anchor) {
        // Any anchor not listed leaves the point as is, treating it as the top-left corner.
        // Example: atRightBottom at (100, 50) for a 30x10 area gives (70, 40).
        switch (anchor) {
        case atLeftBottom: 
            position = new Point(position.x, position.y - size.height);
            break;
        case atRightTop: 
            position = new Point(position.x - size.width, position.y);
            break;
        case atRightBottom: 
            position = new Point(position.x - size.width, position.y - size.height);
            break;
        }
    
        return position;
    }
    
}
