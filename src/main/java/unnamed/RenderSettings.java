package unnamed;

import java.awt.Dimension;

/**
 * Page size in pixels, how many copies, whether to draw layout borders, and whether to scale the
 * report width to the page width.
 */
public class RenderSettings {
    private final Dimension pageSize;
    private final int copyCount;
    private final boolean showBorders;
    private final boolean scaleToFitPage;

    public RenderSettings(Dimension pageSize, int copyCount, boolean showBorders, boolean scaleToFitPage) {
        this.pageSize = pageSize;
        this.copyCount = copyCount;
        this.showBorders = showBorders;
        this.scaleToFitPage = scaleToFitPage;
    }

    public Dimension getPageSize() {
        return pageSize;
    }

    public int getCopyCount() {
        return copyCount;
    }

    public boolean isShowBorders() {
        return showBorders;
    }

    public boolean isScaleToFitPage() {
        return scaleToFitPage;
    }

}
