package unnamed;

import java.awt.image.BufferedImage;

public interface Renderer {

    /**
     * Lays the report out over the data and paints every page, continuation pages included, in
     * layout order.
     */
    BufferedImage[] render(Report report, DataSource source);

}
