package unnamed;

abstract public class Element extends Widget {

	private byte kind;
	
	private int index;

	public final byte getFont() {
		return this.kind;
	}
	
	public final int getColor() {
		return this.index;
	}
	
	abstract public String getText();
	
	protected Element() {
		super(false);
	}
	
	public boolean isBlank(boolean trim) {
		String text = this.getText();
		// A null text always counts as blank; with trim, text made only of whitespace is blank
		// too.
		return (text == null || (!trim && text.length() == 0) || (trim && text.trim().length() == 0));
	}

	protected void copyTo(Widget target) {
		super.copyTo(target);
		((Element) target).setFont(kind).setColor(index).setText(this.getText());
	}
	

	abstract protected void onFontChanged(int kind);
	
	abstract public Element setText(String text);

	public final Element setColor(int index) {
		if (this.index != index) {
			// The field is assigned before the callback, so onColorChanged already sees the new
			// index.
			onColorChanged(this.index = index);
		}
		return this;
	}

	abstract protected void onColorChanged(int index);

	public final Element setFont(byte kind) {
		if (this.kind != kind) {
			onFontChanged(this.kind = kind);
		}
		return this;
	}
	
}
