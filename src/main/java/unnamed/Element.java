/*
 * Holds the font and colour that text widgets share, and leaves text storage and the change hooks
 * to subclasses. Each setter calls its hook only when the value differs and returns this, so
 * copyTo can chain font, colour and text onto the target.
 */
package unnamed;

abstract public class Element extends Widget {

	private byte font;
	
	private int color;

	public final byte getFont() {
		return this.font;
	}
	
	public final int getColor() {
		return this.color;
	}
	
	abstract public String getText();
	
	protected Element() {
		super(false);
	}
	
	public boolean isBlank(boolean trim) {
		String text = this.getText();
		// Null is always blank. With trim, whitespace-only text such as "  " is also blank;
		// without it, only "" is.
		return (text == null || (!trim && text.length() == 0) || (trim && text.trim().length() == 0));
	}

	protected void copyTo(Widget target) {
		super.copyTo(target);
		((Element) target).setFont(font).setColor(color).setText(this.getText());
	}
	

	abstract protected void onFontChanged(int font);
	
	abstract public Element setText(String text);

	public final Element setColor(int color) {
		if (this.color != color) {
			// The field is assigned before the callback, so onColorChanged already sees the new
			// colour.
			onColorChanged(this.color = color);
		}
		return this;
	}

	abstract protected void onColorChanged(int color);

	public final Element setFont(byte font) {
		if (this.font != font) {
			onFontChanged(this.font = font);
		}
		return this;
	}
	
}
