/*
 * A box item for a section, always of type ftBoxLine, that holds its size, anchor corner, line
 * thickness and color, each set once in the constructor and only read afterwards.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class BoxItem extends Item {
    private final Dimension size;
    /**
     * Which corner of the box the inherited position gives; with atRightBottom, the position is
     * the box's bottom-right corner.
     */
    private final Anchor anchor;
    private final int thickness;
    private final Color color;

    public BoxItem(String name, Point position, Dimension size, Anchor anchor, int thickness, Color color) {
        super(ItemType.ftBoxLine, name, position);
        this.size = size;
        this.anchor = anchor;
        this.thickness = thickness;
        this.color = color;
    }

    public Dimension getSize() {
        return size;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public int getThickness() {
        return thickness;
    }

    public Color getColor() {
        return color;
    }

}
