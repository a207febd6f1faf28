package unnamed;

import java.awt.Point;

/**
 * The common type of everything a section prints. The name is the data field a data-bound item
 * reads; positions are in report units, relative to the section.
 */
public abstract class Item {
    private final ItemType type;
    private final String name;
    private final Point position;

    protected Item(ItemType type, String name, Point position) {
        this.type = type;
        this.name = name;
        this.position = position;
    }

    public ItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Point getPosition() {
        return position;
    }

}
