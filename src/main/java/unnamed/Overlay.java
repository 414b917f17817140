/*
 * A scrollable text element that turns its string into a TextLayout and sizes itself to that
 * layout. The layout is built when the element refreshes, or at once when the text changes while
 * attached, and it is released on detach or when the text becomes null. Width is negotiated
 * through onState: fitLayout first requests the unwrapped width, and later state events rewrap the
 * text to the space given. The dirty flag records that a rewrap may still be needed. Keys page the
 * view up and down in steps of lineHeight.
 */
package unnamed;

public final class Overlay extends Element 
{
	private String text;
	private byte alignment;
	private boolean dirty;
	public TextLayout layout;
	private int lineHeight;
	
	public String getText() 
	{
		return text;
	}
	
	protected void onDetach() 
	{
		releaseLayout();
	}
	
	protected void clearText()
	{
		setText(null);
	}
	
	protected void copyTo(Widget target)
	{
		// target must be an Overlay, or the cast throws.
		super.copyTo(target);
		((Overlay) target).setAlignment(alignment);
	}
	
	protected void onRefresh(Canvas2 canvas)
	{
		relayout();
		// lineHeight is a font height and serves as the step for paging through the text.
		lineHeight = canvas.getFontMetric((byte) 2, getFont());
	}
	
	protected void onFontChanged(int font) 
	{
		if (layout != null) 
		{
			lineHeight = getCanvas().getFontMetric((byte) 2, getFont());
			layout.prepare(getCanvas(), (byte) font);
			fitLayout();
		}
	}
	
	protected void onColorChanged(int color) 
	{
		if (layout != null) 
		{
			layout.setColor(color);
			invalidatePaint();
		}
	}
	
	protected void onPaint(Canvas2 canvas) 
	{
		if (layout != null) 
		{
			// Shifting by -getStartX puts the layout's leftmost drawn column at the element's left
			// edge.
			layout.draw(canvas, -layout.getStartX(), 0);
			canvas.flush();
		}
	}
	
	private void relayout()
	{
		releaseLayout();
		if (text != null) 
		{
			layout = TextLayout.parse(text).prepare(getCanvas(), getFont())
					.setColor(getColor());
			fitLayout();
		} 
		else 
		{
			layout = null;
			setPreferredSize(0, 0);
		}
	}
	
	public Overlay setAlignment(byte value)
	{
		if (alignment != value)
		{
			alignment = value;
			if (layout != null)
				applyAlignment();
		}
		return this;
	}
	
	public Element setText(String text)
	{
		if (!Canvas2.sameText(this.text, text)) 
		{
			this.text = text;
			// While detached, the new text is only stored, and the layout is built on the next
			// onRefresh.
			if (isAttached())
				relayout();
		}
		return this;
	}
	
	// scrolls by whole pages, snapping to page boundaries
	protected boolean onKeyDown(byte key) 
	{
		switch (key) 
		{
		case 2:
			if (getMaxScroll((byte) 1) > 0)
			{
				// Next page goes to the next multiple of lineHeight past the view's bottom edge:
				// offset 10, view 30, page 16 gives a remainder of 8 and a target of 18.
				int totalRemainder = (getScroll((byte) 1) + getLayoutSize((byte) 1)) % lineHeight;
				int currentOffset = getScroll((byte) 1);
				int offsetToNextPage;
				if (totalRemainder == 0)
				{
					offsetToNextPage = lineHeight;
				} else
				{
					offsetToNextPage = lineHeight - totalRemainder;
				}
				int target = currentOffset + offsetToNextPage;
				setScroll(0, target);
				return true;
			}
			break;
		case 0:
			if (getMaxScroll((byte) 1) > 0) 
			{
				// Previous page snaps back to the last lineHeight boundary, or a full step if
				// already on one. With lineHeight 16, scroll 18 goes to 16 and scroll 16 goes to
				// 0.
				int remainder = getScroll((byte) 1) % lineHeight;
				int currentOffset2 = getScroll((byte) 1);
				if (remainder == 0)
					remainder = lineHeight;
				setScroll(0, currentOffset2 - remainder);
				return true;
			}
			break;
		}
		return false;
	}
	
	private void applyAlignment() 
	{
		int center;
		if (alignment == 1) 
		{
			// Alignment 1 anchors at half the wrap width, 2 at the full width, and anything else
			// at 0.
			center = layout.getAvailableWidth() >> 1;
		} 
		else if (alignment == 2) 
		{
			center = layout.getAvailableWidth();
		}
		else center = 0;
		layout.setCenter(center);
	}
	
	private void releaseLayout()
	{
		if (layout != null) 
		{
			layout.release();
			layout = null;
			setPreferredSize(0, 0);
		}
	}
	
	private void fitLayout() 
	{
		// A width of 65535 lays the text out unwrapped to find its natural width.
		layout.setAvailableWidth(65535);
		applyAlignment();
		dirty = true;
		setPreferredSize(layout.getWidth(), layout.getHeight());
	}
	
	
	protected void onState(byte event) 
	{
		if (layout != null) 
		{
			if (event == 4) 
			{
				int limit = getLayoutSize((byte) 0);
				// A positive space that differs from the current width triggers a rewrap;
				// otherwise nothing further is pending.
				if (limit > 0 && limit != layout.getWidth()) 
				{
					layout.setAvailableWidth(limit);
					applyAlignment();
					dirty = true;
					setPreferredSize(layout.getWidth(), layout.getHeight());
				} 
				else dirty = false;
			}
			if (event == 6) 
			{
				// After a rewrap, the layout is narrowed again only if the space is still smaller.
				// When nothing is pending, it is reset to the unwrapped width.
				if (dirty) 
				{
					int limit = getLayoutSize((byte) 0);
					if (limit < layout.getWidth()) 
					{
						layout.setAvailableWidth(limit);
						applyAlignment();
						dirty = true;
						setPreferredSize(layout.getWidth(), layout.getHeight());
					} 
					else dirty = false;
				} 
				else fitLayout();
			}
		}
	}
	
}
