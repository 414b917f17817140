package unnamed;

/**
 * Map object placed on a tile grid, with a timed slide between tiles, a stepped animation frame
 * and an optional text label above it.
 */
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
		return byteValues[1];
	}

	public final byte getVariant()
	{
		return byteValues[2];
	}

	public final byte getRank()
	{
		return byteValues[10];
	}	

	public final int getTileX()
	{
		return byteValues[8];
	}	

	/**
	 * During a slide the offset shrinks in proportion to time left: remaining 500 of 1000 with a
	 * stored offset of 32 gives 16 pixels.
	 */
	public final int getPixelX() 
	{
		int base = byteValues[8] * Viewport.tileSize;	
		if (shortValues[1] != 0)
			return (base + (shortValues[2] * shortValues[1]) / shortValues[0]);
		return base;
	}

	public final int getTileY()
	{
		return byteValues[9];
	}

	public final int getPixelY()
	{
		int base = byteValues[9] * Viewport.tileSize;
		if (shortValues[1] != 0)
			return (base + (shortValues[3] * shortValues[1]) / shortValues[0]);
		return base;
	}

	private static TextLayout createSprite(String text, int colorIndex)
	{
		return TextLayout.parse(text).setColorIndex(colorIndex);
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
        int offsetX = Map.getDirectionX(direction);
		int offsetY = Map.getDirectionY(direction);
        // A single-step move slides over 1000 ms from the current pixel position.
        setMoveTarget(byteValues[8] + offsetX, byteValues[9] + offsetY, 1000);
	}

	public void shift(byte offsetX, byte offsetY)
	{
		// Moves the tile coordinates directly, with no slide and no change to the cached frame.
		byteValues[8] += offsetX;
		byteValues[9] += offsetY;
	}

	Box(int count, byte flags, boolean fixed)
	{
		super(count, 7);
		byteValues[2] = flags;
		setFlag(16, fixed);
		// -1 marks the cached sprite frame as stale so draw looks it up again.
		shortValues[5] = -1;
	}

	public final void configure(byte rank, String name, short spriteId, byte marker)
	{
		this.name = name;
		byteValues[10] = rank;
		byteValues[6] = marker;
		shortValues[4] = spriteId;
		shortValues[5] = -1;
		refreshOverlay();
	}	

	public void update(int delta)
	{
        super.update(delta);
		// Frame time is kept in one byte read as unsigned, so it stays below 200; every 200 ms the
		// animation frame advances.
		int frameTicks = (byteValues[5] & 255) + delta;
		if (frameTicks >= 200) 
		{
			byteValues[5] = (byte) (frameTicks % 200);
			byteValues[4]++;
			shortValues[5] = -1;
		} else
			byteValues[5] = (byte) frameTicks;
		if (shortValues[1] > 0) 
		{
			int distance = Math.abs(shortValues[2]) + Math.abs(shortValues[3]);
			// A slide longer than two tiles in total distance is dropped and the object jumps into
			// place.
			if (distance <= Viewport.tileSize + Viewport.tileSize) 
			{
				shortValues[1] -= (short) delta;
				if (shortValues[1] < 0) 
				{
					shortValues[1] = 0;
					// When the slide ends, the stance held back during the move is applied.
					setStance(byteValues[3], false);
				}
			} 
			else 
				shortValues[1] = 0;
		}
		if (shortValues[6] > 0) 
		{
			shortValues[6] -= (short) delta;
			if (shortValues[6] <= 0)
				refreshOverlay();
		}
	}

	public void draw(Canvas2 canvas, byte layer) 
	{
		int pixelX = getPixelX();
		int pixelY = getPixelY();
		if (canvas.isAreaVisible(pixelX, pixelY, Viewport.tileSize, Viewport.tileSize)) 
		{
			if (layer == 0) 
			{
				if (shortValues[5] == -1) 
				{
					int index = 0;
					if (isMoving()) 
					{
						// While moving, frames 1 and 2 alternate; a still object uses frame 0.
						index = 1 + (byteValues[4] & 1);
					}
					shortValues[5] = canvas.getSpriteFrame(shortValues[4], byteValues[1], (byte) index);
				}
				canvas.drawSprite(shortValues[5], pixelX, pixelY);
				switch (byteValues[6]) {
				case (byte) 1:
					short icon = canvas.getIcon(21);
					canvas.drawSprite(icon, pixelX, pixelY);
					break;
				case (byte) 2:
					icon = canvas.getIcon(22);
					canvas.drawSprite(icon, pixelX, pixelY);
				}
			}
			if (overlay != null && byteValues[7] == layer) {
				overlay.prepare(canvas, (byte) 1).setAvailableWidth(Viewport.getWidth());
				int centerX = pixelX + Viewport.halfTileSize;
				int halfWidth = overlay.getMaxLineWidth() >> 1;
				int topY = pixelY - overlay.getTotalHeight();
				// labels that would leave the view are anchored to its left edge
				if (centerX - halfWidth < Viewport.getLeft()
						|| centerX + halfWidth > Viewport.getRight()) {
					overlay.setCenter(centerX - Viewport.getLeft()).paint(canvas, Viewport.getLeft(), Math.max(Viewport.getTop(), topY));
				} else {
					// A label that fits is centred within a box the width of the view that starts
					// half a view left of the tile centre.
					int offsetY = Viewport.getWidth() >> 1;
					overlay.setCenter(offsetY).paint(canvas, centerX - offsetY, topY);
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
		byteValues[7] = layer;
		overlay = createSprite(text, colorIndex);
		// With no given duration the label shows for 1250 ms plus 85 ms per character, so 10
		// characters stay up 2100 ms.
		shortValues[6] = (short) (duration > 0 ? duration : (1250 + (text.length() * 85)));
	}

	public final void refreshOverlay()
	{
		if (overlay != null) 
		{
			overlay.release();
			overlay = null;
		}
		// Only objects with flag 16 and rank 1 to 3 get a lasting name label; other ranks end up
		// with none.
		if (hasFlag(16)) 
		{
			byteValues[7] = (byte) 1;
			switch (byteValues[10]) {
			case (byte) 3:
				overlay = createSprite(name, 16776960);
				break;
			case (byte) 2:
				overlay = createSprite(name, 16719904);
				break;
			case (byte) 1:
				overlay = createSprite(name, 65280);
			}
		}
		// Zero means no timeout, so this label stays until replaced.
		shortValues[6] = (short) 0;
	}

	protected void onRemoved()
	{
		if (overlay != null) 
		{
			overlay.release();
			overlay = null;
		}
	}

	public final boolean isMoving() 
	{
		if (shortValues[1] > 0)
			return true;
		return false;
	}

	public final boolean contains(int tileX, int tileY) 
	{
		// Coordinates are compared as bytes, so values outside the byte range wrap before
		// matching.
		if (byteValues[8] == (byte) tileX && byteValues[9] == (byte) tileY)
			return true;
		return false;
	}

	public final void setStance(byte stance, boolean immediate) 
	{
		// While a slide is in progress an immediate change is held back in byteValues[3] and
		// applied when the slide ends.
		if ((!isMoving()) || (!immediate)) 
		{
			byteValues[1] = stance;
			shortValues[5] = -1;
		}
	    byteValues[3] = stance;
	}

	protected final void setMoveTarget(int tileX, int tileY, int duration) 
	{
		if (duration > 0) 
		{
			// Stores the pixel offset from the new tile to where the object is now, so the slide
			// starts without a jump.
			shortValues[2] = (short) (getPixelX() - tileX * Viewport.tileSize);
			shortValues[3] = (short) (getPixelY() - tileY * Viewport.tileSize);
			shortValues[1] = (short) duration;
			shortValues[0] = (short) duration;
		} else
			shortValues[1] = 0;
		byteValues[8] = (byte) tileX;
		byteValues[9] = (byte) tileY;
	}
}
