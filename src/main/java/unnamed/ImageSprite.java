/*
 * Draws one image with its top-left corner at the given point and reports that image's width and
 * height as the component's size.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageSprite extends Component {

    private final Image image;

    public void draw(Canvas2 canvas, int x, int y) {
        // Anchor 0 puts the image's top-left corner at (x, y).
        canvas.graphics.drawImage(image, x, y, 0);
    }


    public int getHeight() {
        return image.getHeight();
    }

    ImageSprite(Image image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }
}
