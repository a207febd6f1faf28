package unnamed;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image as stored in a record: the bytes of an image file, read when painted.
 */
public class ImageHolder {
    private final byte[] data;

    public ImageHolder(byte[] data) {
        this.data = data;
    }

    /**
     * Null when the bytes are not an image, so the page shows its placeholder.
     */
    public Image getImage() {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

}
