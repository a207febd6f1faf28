package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * Text that does not come from the data: fixed text (ftStaticText), or what the page supplies
 * (ftCopyName, ftPageNo, ftPageCount), for which the text is not used.
 */
public class StaticTextItem extends TextItem {
    private final String text;

    public StaticTextItem(ItemType type, String name, String text, Point position, Anchor anchor, int width, Font font, Color color, Align align) {
        super(type, name, position, anchor, width, font, color, align);
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
