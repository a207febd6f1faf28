/*
 * Tests the page renderer built by RendererFactory by drawing reports into BufferedImages and
 * checking single pixels. Small helpers build reports from sections and items, and a DataSource
 * that maps each section name to its RecordList. render always uses a 400-wide page with a chosen
 * height. assertText draws the expected string alone in the same font on a white image and
 * compares an 80-wide box pixel by pixel, so the rendered text position must match exactly. Layout
 * heights in each test are chosen so that page breaks and continuation pages fall at known places.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.google.zxing.oned.EAN13Writer;

class ReportRendererTest {
    static {
        // Static initializers run in textual order, so this runs before FONT below is created, and
        // fonts and images then work without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Shared by every text item and by assertText, so the expected and the rendered glyphs come
     * from the same font.
     */
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);
    /**
     * Pixels are compared as packed RGB ints from getRGB; GRAY is the shade expected behind shaded
     * table lines.
     */
    private static final int WHITE = Color.WHITE.getRGB();
    private static final int GRAY = Color.LIGHT_GRAY.getRGB();

    private final ImportLog log = new ImportLog("ReportRendererTest");

    @Test
    void rendersLongTableAndWideRowOnNumberedPagesWithContinuations() {
        // Page 400x300. Nine 20-high lines fit under header (40), sizes row (30) and table header
        // (20) with the footer (20) reserved; lines 10-12 go to page 2. Beside the sizes row (100)
        // two 100-wide cells fit and three go on, so every page gets one continuation.
        Section size = new ReportSection("Size", SectionType.TableLine, 100, 30,
                new Item[] {text("Size", 5, 5)}, new Section[0], false, true, false);
        // The footer is 20 high at the bottom of a 300-high page, so its items with y 2 land at
        // 300 - 20 + 2 = 282, the y checked for both numbers below.
        Section footer = new ReportSection("Footer", SectionType.PageFooter, -1, 20,
                new Item[] {label(ItemType.ftPageNo, 10, 2), label(ItemType.ftPageCount, 100, 2)},
                new Section[0], false, true, false);
        Report report = report(400,
                section("Header", SectionType.Basic, -1, 40, text("Title", 10, 10)),
                new ReportSection("Sizes", SectionType.Basic, 100, 30, new Item[0], new Section[] {size}, false, false, false),
                section("Head", SectionType.TableHeader, -1, 20, new StaticTextItem(ItemType.ftStaticText, null, "Name",
                        new Point(10, 2), Anchor.atLeftTop, 80, FONT, Color.BLACK, Align.Left)),
                section("Lines", SectionType.TableLine, -1, 20, text("Name", 10, 2)),
                footer);
        // Arguments alternate a section name with its records; each record carries the single
        // field its items read.
        DataSource source = data(
                "Header", rows("Title", "Report"),
                "Sizes", rows("X", "", "", "", "", ""),
                "Size", rows("Size", "S1", "S2", "S3", "S4", "S5"),
                "Head", rows("X", ""),
                "Lines", rows("Name", "Line 1", "Line 2", "Line 3", "Line 4", "Line 5", "Line 6",
                        "Line 7", "Line 8", "Line 9", "Line 10", "Line 11", "Line 12"));

        BufferedImage[] pages = render(report, source, 300, false);

        // Two pages of lines, each followed by a continuation page, give four images.
        assertEquals(4, pages.length);
        // Main pages end in A and continuations in B. The page count field shows 2, which is the
        // number of main pages.
        String[] numbers = {"1A", "1B", "2A", "2B"};
        for (int i = 0; i < pages.length; ++i) {
            assertEquals(400, pages[i].getWidth());
            assertText(pages[i], 10, 282, numbers[i]);
            assertText(pages[i], 100, 282, "2");
        }
        assertText(pages[0], 10, 10, "Report");
        // Size cells sit at x 100 and 200 beside the 100-wide sizes row, plus the item's 5, and at
        // y 40 + 5 below the header.
        assertText(pages[0], 105, 45, "S1");
        assertText(pages[0], 205, 45, "S2");
        assertText(pages[0], 10, 252, "Line 9");
        // The continuation carries the cells that overflowed, level with the sizes row, and
        // nothing of the sections not printed always.
        assertText(pages[1], 5, 45, "S3");
        assertText(pages[1], 205, 45, "S5");
        // The area is blank where the header and the lines would be, above and below the carried
        // row.
        assertBlank(pages[1], 0, 0, 400, 40);
        assertBlank(pages[1], 0, 70, 400, 200);
        // Page 2 repeats the table header and goes on with line 10.
        assertText(pages[2], 10, 2, "Name");
        assertText(pages[2], 10, 22, "Line 10");
        assertText(pages[2], 10, 62, "Line 12");
    }

    @Test
    void keepsContinuationRowsLevelAndPrintsBreakingTableHeaderOnce() {
        // The sizes row overflows onto the continuation, the colours row fits on the main page;
        // the note below both prints at the same height on each.
        Section size = new ReportSection("Size", SectionType.TableLine, 100, 30,
                new Item[] {text("Size", 5, 5)}, new Section[0], false, true, false);
        Report report = report(400,
                new ReportSection("Sizes", SectionType.Basic, 100, 30, new Item[0], new Section[] {size}, false, false, false),
                new ReportSection("Colors", SectionType.Basic, 100, 30, new Item[0], new Section[] {size}, false, false, false),
                new ReportSection("Note", SectionType.Basic, -1, 20, new Item[] {text("Note", 10, 2)},
                        new Section[0], false, true, false),
                section("Head", SectionType.TableHeader, -1, 20, new StaticTextItem(ItemType.ftStaticText, null, "Name",
                        new Point(10, 2), Anchor.atLeftTop, 80, FONT, Color.BLACK, Align.Left)),
                section("Lines", SectionType.TableLine, -1, 20, text("Name", 10, 2)));
        DataSource source = data("Sizes", rows("X", "", "", ""), "Colors", rows("X", ""),
                "Size", rows("Size", "S1", "S2", "S3"), "Note", rows("Note", "Note"),
                "Head", rows("X", ""), "Lines", rows("Name", "Line 1"));

        // With a 100-high page, Sizes fills 0 to 30, Colors 30 to 60 and Note 60 to 80 (text at
        // 62), leaving only 20 pixels, which is no room for the header and a line together.
        BufferedImage[] pages = render(report, source, 100, false);

        assertEquals(4, pages.length);
        assertText(pages[0], 10, 62, "Note");
        assertText(pages[1], 10, 62, "Note");
        // The table header does not fit under the note, so page 2 starts with it, once.
        assertText(pages[2], 10, 2, "Name");
        assertText(pages[2], 10, 22, "Line 1");
    }

    @Test
    void scalesReportWidthToPage() {
        Report report = report(800, section("Body", SectionType.Basic, -1, 100,
                new LineItem(null, new Point(200, 40), new Point(600, 40), Color.BLACK)));

        // The 800-wide report is scaled by 0.5 onto the 400-wide page, so the line from (200, 40)
        // to (600, 40) is drawn from (100, 20) to (300, 20). The asserts check both ends, the
        // pixel just before the start, and the unscaled position left white.
        BufferedImage page = render(report, data("Body", rows("X", "")), 200, true)[0];

        assertNotEquals(WHITE, page.getRGB(100, 20));
        assertNotEquals(WHITE, page.getRGB(300, 20));
        assertEquals(WHITE, page.getRGB(99, 20));
        assertEquals(WHITE, page.getRGB(200, 40));
    }

    @Test
    void paintsEan13BarsWithCheckDigitSet() {
        // The barcode is placed at (20, 20) with bar height 40 and module width 2.
        Report report = report(400, section("Label", SectionType.Basic, -1, 100,
                new BarcodeItem("Code", new Point(20, 20), BarcodeType.EAN13, BarcodeRotation.rot0, 40, 2, false)));

        BufferedImage page = render(report, data("Label", rows("Code", "5901234123450")), 200, false)[0];

        // The data ends in a wrong check digit. The expected bars encode the same twelve digits
        // with the check digit that EAN-13 computes, so the renderer must replace the last digit.
        boolean[] expected = new EAN13Writer().encode("5901234123457");
        boolean[] bars = new boolean[expected.length];
        for (int i = 0; i < bars.length; ++i)
            bars[i] = page.getRGB(20 + 2 * i + 1, 40) != WHITE;
        assertArrayEquals(expected, bars);
        // The pixel after the last module must be white, so no extra bars are drawn.
        assertEquals(WHITE, page.getRGB(20 + 2 * bars.length + 1, 40));
    }

    @Test
    void dynamicImageShowsStoredImageOrPlaceholder() throws Exception {
        // An 8x8 solid red PNG is stored as bytes, the form a dynamic image field is read from
        // here.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = red.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(0, 0, 8, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // A shaded line paints grey, so the blank placeholder shows as a white square on it.
        Report report = report(400, new ReportSection("Item", SectionType.TableLine, -1, 60,
                new Item[] {new DynamicImageItem("Photo", new Point(10, 10), Anchor.atLeftTop),
                        new DynamicImageItem("Logo", new Point(100, 10), Anchor.atLeftTop)},
                new Section[0], false, false, true));
        // Photo is null, so it should show the placeholder; Logo holds the PNG bytes.
        RecordList rows = new RecordList();
        rows.add(new RecordBuilder().put("Photo", null).put("Logo", png.toByteArray()));

        BufferedImage page = render(report, data("Item", rows), 200, false)[0];

        // (5, 5) lies in the shaded line outside both images. (20, 20) lies inside the placeholder
        // at (10, 10). (104, 14) lies inside the red image at (100, 10).
        assertEquals(GRAY, page.getRGB(5, 5));
        assertEquals(WHITE, page.getRGB(20, 20));
        assertEquals(Color.RED.getRGB(), page.getRGB(104, 14));
    }

    @Test
    void shadesEvenTableLinesBehindTheirText() {
        Report report = report(400, new ReportSection("Lines", SectionType.TableLine, -1, 20,
                new Item[] {text("Name", 10, 2)}, new Section[0], false, false, true));

        BufferedImage page = render(report, data("Lines", rows("Name", "A", "B", "C")), 200, false)[0];

        // Rows are 20 high: A (0 to 20) and C (40 to 60) are shaded, while B (20 to 40) is not.
        assertEquals(GRAY, page.getRGB(300, 5));
        assertEquals(WHITE, page.getRGB(300, 25));
        assertEquals(GRAY, page.getRGB(300, 45));
        // Inside the text box, right of the text.
        assertEquals(GRAY, page.getRGB(80, 5));
        assertEquals(WHITE, page.getRGB(80, 25));
    }

    @Test
    void logsRenderErrors() {
        List<LogRecord> records = new ArrayList<>();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        });
        Report report = report(400, section("Lines", SectionType.TableLine, -1, 20, text("Name", 10, 2)));

        // The item reads "Name" but the records only have "Other". The expected result is no pages
        // and exactly one SEVERE record.
        BufferedImage[] pages = render(report, data("Lines", rows("Other", "A")), 200, false);

        assertEquals(0, pages.length);
        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
    }

    /**
     * The page width is fixed at 400, so every report width in this class is measured against it;
     * scaleToFit is the only per-test switch.
     */
    private BufferedImage[] render(Report report, DataSource source, int height, boolean scaleToFit) {
        RenderSettings settings = new RenderSettings(new Dimension(400, height), 1, false, scaleToFit);
        return RendererFactory.create(settings, log).render(report, source);
    }

    private static Report report(int width, Section... sections) {
        return new Report(width, sections, new String[] {"Oryginał"});
    }

    private static Section section(String name, SectionType type, int width, int height, Item... items) {
        return new ReportSection(name, type, width, height, items, new Section[0], false, false, false);
    }

    /**
     * The 80-wide text box matches the 80 columns assertText compares.
     */
    private static TextItem text(String field, int x, int y) {
        return new TextItem(field, new Point(x, y), Anchor.atLeftTop, 80, FONT, Color.BLACK, Align.Left);
    }

    /**
     * Field and text are null, so what prints comes from the item type alone (page number or page
     * count).
     */
    private static StaticTextItem label(ItemType type, int x, int y) {
        return new StaticTextItem(type, null, null, new Point(x, y), Anchor.atLeftTop, 80, FONT, Color.BLACK, Align.Left);
    }

    /**
     * Builds one record per value, each with the single given field.
     */
    private static RecordList rows(String field, Object... values) {
        RecordList rows = new RecordList();
        for (Object value : values)
            rows.add(new RecordBuilder().put(field, value));
        return rows;
    }

    /**
     * Pairs even-indexed names with the next argument. An odd argument count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private static DataSource data(Object... sectionsAndRows) {
        RecordBuilder data = new RecordBuilder();
        for (int i = 0; i < sectionsAndRows.length; i += 2)
            data.put((String)sectionsAndRows[i], sectionsAndRows[i + 1]);
        return new DataSource(data);
    }

    // Compares the page with the text drawn alone on a blank page, left-top at (x, y).
    private static void assertText(BufferedImage page, int x, int y, String text) {
        BufferedImage expected = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = expected.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, page.getWidth(), page.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(FONT);
        Rectangle2D bounds = graphics.getFontMetrics(FONT).getStringBounds(text, graphics);
        // getStringBounds gives a negative Y (the ascent), so subtracting it puts the top of the
        // text at y rather than its baseline.
        graphics.drawString(text, x, y - (int)bounds.getY());
        int dark = 0;
        for (int i = x; i < x + 80; ++i)
            for (int j = y; j < y + (int)bounds.getHeight(); ++j) {
                assertEquals(expected.getRGB(i, j), page.getRGB(i, j), text + " at " + i + "," + j);
                dark += expected.getRGB(i, j) == WHITE ? 0 : 1;
            }
        // Requiring at least one dark pixel stops a region that is blank in both images from
        // passing.
        assertTrue(dark > 0);
    }

    /**
     * Every pixel of the rectangle must be white; a coordinate outside the image throws.
     */
    private static void assertBlank(BufferedImage page, int x, int y, int width, int height) {
        for (int i = x; i < x + width; ++i)
            for (int j = y; j < y + height; ++j)
                assertEquals(WHITE, page.getRGB(i, j), i + "," + j);
    }

}
