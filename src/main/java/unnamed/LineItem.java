/*
 * A straight line printed in a section from the item's position to the point to, in the given
 * colour, typed ftLine.
 */
package unnamed;

import java.awt.Color;
import java.awt.Point;

public class LineItem extends Item {
    private final Point to;
    private final Color color;

    public LineItem(String name, Point position, Point to, Color color) {
        super(ItemType.ftLine, name, position);
        this.to = to;
        this.color = color;
    }

    public Point getTo() {
        return to;
    }

    public Color getColor() {
        return color;
    }

}
