/*
 * A one-tile map object whose state lives in the inherited flags and values arrays. The tile
 * position is in flags[8..9], a timed slide toward the current tile in values[0..3], an animation
 * clock in flags[4..5], a cached sprite frame in values[5], and a text label with its own timer.
 * update advances the clock, the slide and the label timer, and draw turns that state into a
 * sprite and a label on the Canvas2. Movement goes through setMoveTarget, which records the tile
 * at once and lets the pixel position catch up over the slide duration.
 */
package unnamed;

public class Box extends FlagWidget
{
	private String name;
	private TextLayout overlay;
	
	public final String getName()
	{
		return name;
	}

	public final byte getSpriteIndex()
	{
		return flags[1];
	}

	public final byte getVariant()
	{
		return flags[2];
	}

	public final byte getRank()
	{
		return flags[10];
	}	

	public final int getTileX()
	{
		return flags[8];
	}	

	/**
	 * Interpolates from the tile back toward where the slide began. With tile size 16, moving from
	 * tile 2 to 3 over 1000 ms stores offset -16, so at 500 ms remaining this returns 48 +
	 * (-16*500)/1000 = 40.
	 */
	public final int getPixelX() 
	{
		int base = flags[8] * Map.tileSize;	
		if (values[1] != 0)
			return (base + (values[2] * values[1]) / values[0]);
		return base;
	}

	public final int getTileY()
	{
		return flags[9];
	}

	public final int getPixelY()
	{
		int base = flags[9] * Map.tileSize;
		if (values[1] != 0)
			return (base + (values[3] * values[1]) / values[0]);
		return base;
	}

	private static TextLayout createLabel(String text, int colorIndex)
	{
		return TextLayout.parse(text).setColor(colorIndex);
	}

	public Box(byte variant, boolean fixed)
	{
		this(11, variant, fixed);
	}

	public void placeAt(int tileX, int tileY)
	{
        setMoveTarget(tileX, tileY, 0);
	}

	public void shiftByDirection(byte direction)
	{
        int offsetX = Map.dx(direction);
		int offsetY = Map.dy(direction);
        setMoveTarget(flags[8] + offsetX, flags[9] + offsetY, 1000);
	}

	/**
	 * Changes the tile directly without starting a slide, and any slide in progress keeps its
	 * offset relative to the new tile.
	 */
	public void shift(byte offsetX, byte offsetY)
	{
		flags[8] += offsetX;
		flags[9] += offsetY;
	}

	/**
	 * values[5] = -1 marks the sprite frame as not yet looked up, so draw fetches it before first
	 * use.
	 */
	Box(int count, byte variant, boolean fixed)
	{
		super(count, 7);
		this.flags[2] = variant;
		setFlag(16, fixed);
		values[5] = -1;
	}

	public final void configure(byte rank, String name, short spriteId, byte marker)
	{
		this.name = name;
		flags[10] = rank;
		flags[6] = marker;
		values[4] = spriteId;
		values[5] = -1;
		refreshOverlay();
	}	

	public void update(int delta)
	{
        super.update(delta);
		// The tick counter is read as unsigned because it is stored in a byte. With 180 stored and
		// a delta of 50, it becomes 30 and the walk frame advances.
		int frameTicks = (flags[5] & 255) + delta;
		if (frameTicks >= 200) 
		{
			flags[5] = (byte) (frameTicks % 200);
			flags[4]++;
			values[5] = -1;
		} else
			flags[5] = (byte) frameTicks;
		if (values[1] > 0) 
		{
			int distance = Math.abs(values[2]) + Math.abs(values[3]);
			// Slides spanning more than two tiles are not animated and snap to the target. When a
			// slide finishes, the stance held back in flags[3] is applied.
			if (distance <= Map.tileSize + Map.tileSize) 
			{
				values[1] -= delta;
				if (values[1] <= 0) 
				{
					values[1] = 0;
					setStance(flags[3], false);
				}
			} 
			else 
				values[1] = 0;
		}
		if (values[6] > 0) 
		{
			values[6] -= delta;
			// When a temporary label expires, the name label for the rank is restored.
			if (values[6] <= 0)
				refreshOverlay();
		}
	}

	public void draw(Canvas2 canvas, byte layer) 
	{
		int pixelX = getPixelX();
		int pixelY = getPixelY();
		if (canvas.isVisibleRect(pixelX, pixelY, Map.tileSize, Map.tileSize)) 
		{
			if (layer == 0) 
			{
				// The frame stays cached until a stance change, an animation step or configure
				// clears it. Moving objects alternate frames 1 and 2, and idle ones use 0.
				if (values[5] == -1) 
				{
					int index = 0;
					if (isMoving()) 
					{
						index = 1 + (flags[4] & 1);
					}
					values[5] = canvas.getSpriteFrame(values[4], flags[1], (byte) index);
				}
				canvas.drawFrame(values[5], pixelX, pixelY);
				switch (flags[6]) {
				case 1:
					canvas.drawFrame(canvas.getIconFrame(21), pixelX, pixelY);
					break;
				case 2:
					canvas.drawFrame(canvas.getIconFrame(22), pixelX, pixelY);
				}
			}
			if (overlay != null && flags[7] == layer) {
				overlay.prepare(canvas, (byte) 1).setAvailableWidth(Map.viewWidth());
				int centerX = pixelX + Map.halfTileSize;
				int halfWidth = overlay.getWidth() >> 1;
				int topY = pixelY - overlay.getHeight();
				// labels that would leave the view are anchored to its left edge
				if (centerX - halfWidth < Map.viewLeft()
						|| centerX + halfWidth > Map.viewRight()) {
					overlay.setCenter(centerX - Map.viewLeft()).draw(canvas, Map.viewLeft(), Math.max(Map.viewTop(), topY));
				} else {
					int halfViewWidth = Map.viewWidth() >> 1;
					overlay.setCenter(halfViewWidth).draw(canvas, centerX - halfViewWidth, topY);
				}
			}
		}
	}

	public final void setOverlay(String text, int colorIndex, byte layer, int duration)
	{
		if (overlay != null) 
		{
			overlay.release();
			overlay = null;
		}
		flags[7] = layer;
		overlay = createLabel(text, colorIndex);
		// Without an explicit duration, the label stays 1250 ms plus 85 ms per character, so
		// "hello" lasts 1675 ms.
		values[6] = (short) (duration > 0 ? duration : (1250 + (text.length() * 85)));
	}

	public final void refreshOverlay()
	{
		if (overlay != null) 
		{
			overlay.release();
			overlay = null;
		}
		// Only objects built with fixed set get a name label, and only for ranks 1 to 3; setting
		// values[6] to 0 stops any temporary-label timer.
		if (hasFlag(16)) 
		{
			flags[7] = 1;
			switch (flags[10]) {
			case 3:
				overlay = createLabel(name, 16776960);
				break;
			case 2:
				overlay = createLabel(name, 16719904);
				break;
			case 1:
				overlay = createLabel(name, 65280);
			}
		}
		values[6] = 0;
	}

	protected void onRemoved()
	{
		if (overlay != null) 
		{
			overlay.release();
			overlay = null;
		}
	}

	/**
	 * A map object is always one tile (Map.tileSize) and has one drawing mode, so the base keeps
	 * nothing here; these are the hooks a subclass extends (the player unlocks on both).
	 */
	public void setSize(int width, int height)
	{
	}

	public void setMode(byte mode)
	{
	}

	public final boolean isMoving() 
	{
		if (values[1] > 0)
			return true;
		return false;
	}

	public final boolean contains(int tileX, int tileY) 
	{
		// Both sides are compared as bytes, matching how setMoveTarget stores tile coordinates.
		if (flags[8] == (byte) tileX && flags[9] == (byte) tileY)
			return true;
		return false;
	}

	public final void setStance(byte stance, boolean immediate) 
	{
		// While a slide is in progress an immediate change is held back in flags[3] and
		// applied when the slide ends.
		if ((!isMoving()) || (!immediate)) 
		{
			flags[1] = stance;
			values[5] = -1;
		}
	    flags[3] = stance;
	}

	protected final void setMoveTarget(int tileX, int tileY, int duration) 
	{
		if (duration > 0) 
		{
			// The start offset is taken from the current pixel position, so retargeting mid-slide
			// continues from where the object is drawn.
			values[2] = (short) (getPixelX() - tileX * Map.tileSize);
			values[3] = (short) (getPixelY() - tileY * Map.tileSize);
			values[1] = (short) duration;
			values[0] = (short) duration;
		} else
			values[1] = 0;
		flags[8] = (byte) tileX;
		flags[9] = (byte) tileY;
	}
}
