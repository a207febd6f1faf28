package unnamed;

import java.awt.Point;

/**
 * An image taken from the data: the value of the item's name in its section's data.
 */
public class DynamicImageItem extends Item {
    private final Anchor anchor;

    public DynamicImageItem(String name, Point position, Anchor anchor) {
        this(ItemType.ftImageDynamic, name, position, anchor);
    }

    protected DynamicImageItem(ItemType type, String name, Point position, Anchor anchor) {
        super(type, name, position);
        this.anchor = anchor;
    }

    public Anchor getAnchor() {
        return anchor;
    }

}
