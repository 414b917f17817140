package unnamed;

public final class Slider extends Widget {

	// side bits of sides, in setBorders order (left, top, right, bottom)
	public static final int SIDE_LEFT = 1;
	public static final int SIDE_TOP = 2;
	public static final int SIDE_RIGHT = 4;
	public static final int SIDE_BOTTOM = 8;

	private int fillColor;

	private int color = 0xffffffff;

	protected byte sides;

	private byte shadowWidth;

	@SuppressWarnings("all")
	protected void onPaint(Canvas2 canvas) {
		// Size minus the shadow width, so the shadow strips fit inside the widget's own bounds.
		int innerWidth = this.getLayoutSize((byte) 0) - this.shadowWidth;
		int innerHeight = this.getLayoutSize((byte) 1) - this.shadowWidth;
		if (this.fillColor >= 0) {
			canvas.fillRect(this.fillColor, 0, 0, innerWidth, innerHeight + getBorderStart((byte) 1));
		} else if (this.fillColor == -2) {
			// -2 darkens the area instead of filling it
			canvas.darkenRect(0, 0, innerWidth, innerHeight);
		}
		// Sides is a bit mask; 15 means all four bits are set, which is drawn as one rectangle
		// below.
		if (this.sides != 0 && this.sides != 15) {
			if ( (this.sides & SIDE_LEFT) != 0) {
				canvas.drawLine(this.color, 0, 0, 0, innerHeight - 1);
			}
			if ( (this.sides & SIDE_RIGHT) != 0) {
				canvas.drawLine(this.color, innerWidth - 1, 0, innerWidth - 1, innerHeight - 1);
			}
			if ( (this.sides & SIDE_TOP) != 0) {
				canvas.drawLine(this.color, 0, 0, innerWidth - 1, 0);
			}
			if ( (this.sides & SIDE_BOTTOM) != 0) {
				canvas.drawLine(this.color, 0, innerHeight - 1, innerWidth - 1, innerHeight - 1);
			}
		} else if (this.sides != 0) {
			// all four sides: one rectangle
			canvas.drawRect(this.color, 0, 0, innerWidth, innerHeight);
		}
		// A positive shadowWidth draws two darkened strips along the right and bottom edges, offset by
		// shadowWidth.
		if (this.shadowWidth > 0) {
			canvas.darkenRect(innerWidth, this.shadowWidth, this.shadowWidth, innerHeight);
			canvas.darkenRect(this.shadowWidth, innerHeight, innerWidth - this.shadowWidth, this.shadowWidth);
		}
		canvas.flush();
	}
	
	private void updateOpaque() {
		// Opaque only when there is no shadow and the whole area is filled; fill colours -1 and -2
		// leave pixels showing through.
		this.setOpaque(this.shadowWidth == 0 && this.fillColor >= 0);
	}
	
	@SuppressWarnings("all")
	protected void copyTo(Widget target) {
		super.copyTo(target);
		((Slider) target).setSides(this.sides).setColor(this.color).setFillColor(this.fillColor).setShadowWidth(this.shadowWidth);
	}

	public Slider() {
		super(false);
		// Starts at -1 so the area is not filled until setFillColor gives a value of zero or more.
		this.fillColor = -1;
		updateOpaque();
	}

	public Slider setColor(int color) {
		this.color = color;
		if (this.sides != 0) {
			invalidatePaint();
		}
		return this;
	}

	public Slider setFillColor(int fillColor) {
		if (this.fillColor != fillColor) {
			this.fillColor = fillColor;
			updateOpaque();
			invalidatePaint();
		}
		return this;
	}

	private void updateInsets() {
		setBorders(
			((this.sides & SIDE_LEFT) != 0 ? 1 : 0),
			((this.sides & SIDE_TOP) != 0 ? 1 : 0),
			((this.sides & SIDE_RIGHT) != 0 ? 1 : 0) + this.shadowWidth,
			((this.sides & SIDE_BOTTOM) != 0 ? 1 : 0) + this.shadowWidth);
	}

	public Slider setShadowWidth(int width) {
		if (this.shadowWidth != width) {
			// Stored as a byte, so widths above 127 wrap around.
			this.shadowWidth = (byte) width;
			updateInsets();
			updateOpaque();
			invalidatePaint();
		}
		return this;
	}

	public Slider setSides(int sides) {
		if (this.sides != sides) {
			// Only the low eight bits are kept; paint and the insets read bits 1, 2, 4 and 8.
			this.sides = (byte) sides;
			updateInsets();
			invalidatePaint();
		}
		return this;
	}

}
