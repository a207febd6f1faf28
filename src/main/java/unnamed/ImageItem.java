/*
 * An image given in the definition itself, held with name, position and anchor, typed ftImage
 * instead of ftImageDynamic.
 */
package unnamed;

import java.awt.Image;
import java.awt.Point;

/**
 * An image fixed in the definition.
 */
public class ImageItem extends DynamicImageItem {
    private final Image image;

    public ImageItem(String name, Point position, Anchor anchor, Image image) {
        super(ItemType.ftImage, name, position, anchor);
        this.image = image;
    }

    public Image getImage() {
        return image;
    }

}
