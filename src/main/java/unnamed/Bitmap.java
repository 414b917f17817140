/*
 * Keeps an off-screen picture as two equal-sized images, each with its own Graphics. The current
 * image takes all fill, pixel and rectangle drawing, and draw paints it onto the canvas. Scrolling
 * copies the current image, shifted, into the other one and makes that one current. Once dispose
 * or releaseBuffers has cleared both arrays, the drawing methods cannot be used.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bitmap extends Component {

	protected final int height;
	
	protected final int width;
	
	/**
	 * Index of the image that is drawn to and painted, either 0 or 1; scroll flips it.
	 */
	private int current;

	private boolean disposed;
	
	private Graphics[] buffers;

	// two images, so scroll can copy one into the other
	private Image[] images;
	
	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void draw(Canvas2 canvas, int x, int y) {
		canvas.graphics.drawImage(this.images[this.current], x, y, 0);
	}
	
	public void scroll(int dx, int dy) {
		if (dx != 0 || dy != 0) {
			// 1 - current swaps 0 and 1. For example, with current 0 and dx 5, image 0 is drawn at
			// x 5 into image 1, and image 1 becomes current.
			int next = 1 - this.current;
			this.buffers[next].drawImage(this.images[this.current], dx, dy, 0);
			this.current = next;
		}
	}
	
	public void fill(int color) {
		this.buffers[this.current].setColor(color);
		this.buffers[this.current].fillRect(0, 0, this.width, this.height);
	}
	
	public void drawPixel(int color, int x, int y) {
		this.buffers[this.current].setColor(color);
		this.buffers[this.current].fillRect(x, y, 1, 1);
	}
	
	protected Bitmap(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	protected static void releaseBuffers(Bitmap bitmap) {
		bitmap.images = null;
		bitmap.buffers = null;
	}
	
	public final void dispose() {
		// The flag makes repeated calls do nothing, while releaseBuffers clears the same arrays
		// without setting it.
		if (!this.disposed) {
			this.disposed = true;
			this.images = null;
			this.buffers = null;
		}
	}
	
	Bitmap(int width, int height, boolean doubleBuffered) {
		this(width, height);
		this.images = new Image[2];
		this.buffers = new Graphics[2];
		// Both images are made whatever doubleBuffered says, and the clip keeps all later drawing
		// inside the bitmap.
		for (int i = 0, count = this.images.length; i < count; i++) {
			this.images[i] = Image.createImage(width, height);
			this.buffers[i] = this.images[i].getGraphics();
			this.buffers[i].setClip(0, 0, width, height);
		}
	}

	public static void fillRect(Bitmap bitmap, int color, int x, int y, int w, int h) {
		bitmap.buffers[bitmap.current].setColor(color);
		bitmap.buffers[bitmap.current].fillRect(x, y, w, h);
	}

}
