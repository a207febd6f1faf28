/*
 * Renders a report into one RGB image per page. render builds a PageLayout from the report, its
 * data and the settings' page size, copy count, border flag and fit-to-page flag. For each page it
 * fills a white image of the page's size and lets the page paint onto it. Any exception stops the
 * loop: it is logged through the ImportLog, and the images finished so far are returned, which may
 * be none.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.logging.Level;

final class DefaultRenderer implements Renderer {
    private final RenderSettings settings;
    private final ImportLog importLog;

    DefaultRenderer(RenderSettings settings, ImportLog importLog) {
        this.settings = settings;
        this.importLog = importLog;
    }

    /**
     * An error is logged, and the pages painted before it are returned.
     */
    @Override
    public BufferedImage[] render(Report report, DataSource source) {
        LinkedList images = new LinkedList();
        try {
            PageLayout layout = new PageLayout(
                    report,
                    source,
                    settings.getPageSize(),
                    settings.getCopyCount(),
                    settings.isShowBorders(),
                    settings.isScaleToFitPage());
            for (int i = 0; i < layout.getPageCount(); ++i) {
                Page page = layout.getPage(i);
                BufferedImage image = new BufferedImage(page.size.width, page.size.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                // TYPE_INT_RGB starts black and has no alpha, so the page is filled white before
                // painting.
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, page.size.width, page.size.height);
                page.paint(graphics);
                // Each page's Graphics2D is disposed before the next image is made.
                graphics.dispose();
                images.add(image);
            }
        } catch (Exception e) {
            importLog.log(Level.SEVERE, "Błąd wydruku raportu", e);
        }

        return (BufferedImage[])images.toArray(new BufferedImage[0]);
    }

}
