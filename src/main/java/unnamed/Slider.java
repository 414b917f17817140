package unnamed;

public final class Slider extends Widget {

	// side bits of sides, in setBorders order (left, top, right, bottom)
	public static final int SIDE_LEFT = 1;
	public static final int SIDE_TOP = 2;
	public static final int SIDE_RIGHT = 4;
	public static final int SIDE_BOTTOM = 8;

	private int alpha;

	private int color = 0xffffffff;

	protected byte sides;

	private byte width;

	@SuppressWarnings("all")
	protected void onPaint(Canvas2 canvas) {
		// Size minus the shadow width, so the shadow strips fit inside the widget's own bounds.
		int width0 = this.getLayoutSize((byte) 0) - this.width;
		int width1 = this.getLayoutSize((byte) 1) - this.width;
		if (this.alpha >= 0) {
			canvas.fillRect(this.alpha, 0, 0, width0, width1 + getBorderStart((byte) 1));
		} else if (this.alpha == -2) {
			// -2 darkens the area instead of filling it
			canvas.darkenRect(0, 0, width0, width1);
		}
		// Sides is a bit mask; 15 means all four bits are set, which is drawn as one rectangle
		// below.
		if (this.sides != 0 && this.sides != 15) {
			if ( (this.sides & SIDE_LEFT) != 0) {
				canvas.drawLine(this.color, 0, 0, 0, width1 - 1);
			}
			if ( (this.sides & SIDE_RIGHT) != 0) {
				canvas.drawLine(this.color, width0 - 1, 0, width0 - 1, width1 - 1);
			}
			if ( (this.sides & SIDE_TOP) != 0) {
				canvas.drawLine(this.color, 0, 0, width0 - 1, 0);
			}
			if ( (this.sides & SIDE_BOTTOM) != 0) {
				canvas.drawLine(this.color, 0, width1 - 1, width0 - 1, width1 - 1);
			}
		} else if (this.sides != 0) {
			// all four sides: one rectangle
			canvas.drawRect(this.color, 0, 0, width0, width1);
		}
		// A positive width draws two darkened strips along the right and bottom edges, offset by
		// width.
		if (this.width > 0) {
			canvas.darkenRect(width0, this.width, this.width, width1);
			canvas.darkenRect(this.width, width1, width0 - this.width, this.width);
		}
		canvas.flush();
	}
	
	private void updateEnabled() {
		// Opaque only when there is no shadow and the whole area is filled; alpha -1 and -2 leave
		// pixels showing through.
		this.setOpaque(this.width == 0 && this.alpha >= 0);
	}
	
	@SuppressWarnings("all")
	protected void copyTo(Widget target) {
		super.copyTo(target);
		((Slider) target).setSides(this.sides).setColor(this.color).setFillColor(this.alpha).setShadowWidth(this.width);
	}

	public Slider() {
		super(false);
		// Starts at -1 so the area is not filled until setFillColor gives a value of zero or more.
		this.alpha = -1;
		updateEnabled();
	}

	public Slider setColor(int color) {
		this.color = color;
		if (this.sides != 0) {
			invalidateLayout();
		}
		return this;
	}

	public Slider setFillColor(int alpha) {
		if (this.alpha != alpha) {
			this.alpha = alpha;
			updateEnabled();
			invalidateLayout();
		}
		return this;
	}

	private void updateInsets() {
		setBorders(
			((this.sides & 1) != 0 ? 1 : 0),
			((this.sides & 2) != 0 ? 1 : 0),
			((this.sides & 4) != 0 ? 1 : 0) + this.width,
			((this.sides & 8) != 0 ? 1 : 0) + this.width);
	}

	public Slider setShadowWidth(int width) {
		if (this.width != width) {
			// Stored as a byte, so widths above 127 wrap around.
			this.width = (byte) width;
			updateInsets();
			updateEnabled();
			invalidateLayout();
		}
		return this;
	}

	public Slider setSides(int sides) {
		if (this.sides != sides) {
			// Only the low eight bits are kept; paint and the insets read bits 1, 2, 4 and 8.
			this.sides = (byte) sides;
			updateInsets();
			invalidateLayout();
		}
		return this;
	}

}
