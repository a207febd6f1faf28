/*
 * Holds the layout of one item that shows text taken from the data: anchor, width, font, color and
 * alignment. All of these are set once in a constructor and only read back. The public constructor
 * always uses the ftDynamicText type.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

/**
 * Text taken from the data, cut to the item's width.
 */
public class TextItem extends Item {
    private final Anchor anchor;
    private final int width;
    private final Font font;
    private final Color color;
    private final Align align;

    public TextItem(String name, Point position, Anchor anchor, int width, Font font, Color color, Align align) {
        this(ItemType.ftDynamicText, name, position, anchor, width, font, color, align);
    }

    /**
     * Subclasses pass their own item type here, while the name and position go to Item.
     */
    protected TextItem(ItemType type, String name, Point position, Anchor anchor, int width, Font font, Color color, Align align) {
        super(type, name, position);
        this.anchor = anchor;
        this.width = width;
        this.font = font;
        this.color = color;
        this.align = align;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public int getWidth() {
        return width;
    }

    public Font getFont() {
        return font;
    }

    public Color getColor() {
        return color;
    }

    public Align getAlign() {
        return align;
    }

}
