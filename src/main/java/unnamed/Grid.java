package unnamed;

import java.util.Hashtable;

/**
 *  A grid of squares
 *
 */
public final class Grid extends Widget implements Observable {

    private static final int[] shadeColors = new int[]{0x404040, 0x606060, 0x808080, 0xa0a0a0, 0x808080, 0x606060};
    private static final int shadeStep = 300 / shadeColors.length;
    private static final Hashtable registry = new Hashtable(6);
    private int fillColor;
    private byte cellSize;
    private byte cellInset;
    private short animPhase;
    private byte rows;
    private Object key;
    private byte originX;
    private byte originY;
    private byte scaleX;
    private byte scaleY = 1;
    private byte cursor;
    private Widget listeners;
    private short[] tiles;
    private byte columns;

    /**
     *  Adds a {@link Host} to receive notifications
     *
     * @param listener the {@link Host} to receive notifications
     */
    public void addListener(Host listener) {
        if (listeners == null) {
            listeners = new Widget(3);
        }
        listeners.addChild(listener);
    }

    /**
     *  Removes a {@link Host} that will no longer receive notifications
     *
     * @param listener the {@link Host} that will no longer receive
     * notifications
     */
    public void removeListener(Host listener) {
        // The listener list is discarded once it is empty, so notification stays a null check.
        if (listeners != null && listeners.remove(listener) && listeners.getRight() == 0) {
            listeners = null;
        }
    }

    /**
     *  Returns the cursor column
     *
     * @return the cursor column ({@code -1} if cursor inactive)
     */
    public int getCursor() {
        // The cursor is a packed index, row times columns plus column, and -1 means inactive.
        if (cursor != -1) {
            return cursor % columns;
        } else {
            return -1;
        }
    }

    private void notifyListeners(byte event, int data) {
        if (listeners != null) {
            for (int i = 0, n = listeners.getRight(); i < n; ++i) {
                ((Host) listeners.getChild(i)).onEvent(this, event, data);
            }
        }
    }

    /**
     *  Unregisters the grid as a composite element
     */
    protected void onDestroy() {
        Object groupKey = key;
        if (groupKey != null) {
            // The registry is shared by all grids, so access is synchronized on it.
            synchronized (registry) {
                // Only this grid leaves its group; the group goes with its last grid.
                Widget group = (Widget) registry.get(groupKey);
                if (group != null && group.remove(this) && group.getRight() == 0) {
                    registry.remove(groupKey);
                }
            }
        }
    }

    /**
     *  Registers the grid as a composite element
     *
     * @param key a unique identifier for the composite
     */
    public void attach(Object key) {
        this.key = key;
        synchronized (registry) {
            // Grids attached with an equal key form one group, and cursor movement crosses between
            // the grids of that group.
            Widget group = (Widget) registry.get(key);
            if (group == null) {
                registry.put(key, group = new Widget(3));
            }
            group.addChild(this);
        }
    }

    private void moveCursor(int dx, int dy) {
        int x = getCursor() + dx, y = getCursorRow() + dy;
        final Object groupKey = this.key;
        // Without a key, or while the move stays inside this grid, the cursor wraps within this
        // grid alone.
        if (groupKey == null || x >= 0 && x < columns && y >= 0 && y < rows) {
            selectCell(Canvas2.wrap(x, columns), Canvas2.wrap(y, rows));
            return;
        }
        Grid grid = null;
        Widget group;
        synchronized (registry) {
            group = (Widget) registry.get(groupKey);
        }
        // bounding box of all grids sharing the key
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0, n = group.getRight(); i < n; ++i) {
            grid = (Grid) group.getChild(i);
            left = Math.min(left, grid.originX);
            top = Math.min(top, grid.originY);
            right = Math.max(right, grid.originX + grid.scaleX * grid.columns - 1);
            bottom = Math.max(bottom, grid.originY + grid.scaleY * grid.rows - 1);
        }
        // From here x and y are in shared group coordinates, offset by this grid's origin.
        x += originX;
        y += originY;
        // Steps in the move direction across the shared bounding box, wrapping at its edges, until
        // the point lands inside a visible grid of the same key. The loop never ends if no grid in
        // the group is visible.
        do {
            if (x > right) {
                x = left;
            }
            if (x < left) {
                x = right;
            }
            if (y > bottom) {
                y = top;
            }
            if (y < top) {
                y = bottom;
            }
            for (int i = 0, n = group.getRight(); i < n; ++i) {
                grid = (Grid) group.getChild(i);
                if (grid.isVisible() && Canvas2.inRange(x, grid.originX, grid.originX + grid.columns * grid.scaleX - 1) && Canvas2.inRange(y, grid.originY, grid.originY + grid.rows * grid.scaleY - 1)) {
                    break;
                }
                grid = null;
            }
            if (grid == null) {
                x += dx;
                y += dy;
            }
        } while (grid == null);
        // Clears this grid's cursor before the target grid takes the selection, so only one grid
        // in the group shows a cursor.
        clearSelection();
        grid.selectCell(Canvas2.wrap(x - grid.originX, grid.columns), Canvas2.wrap(y - grid.originY, grid.rows)).setFocused(true);
    }

    /**
     *  Render the grid
     *
     * @param canvas the {@link Canvas2} to draw upon
     */
    protected void onPaint(Canvas2 canvas) {
        int n2 = getScroll((byte) 1), pos, limit;
        Widget clip = canvas.getClip();
        if (fillColor >= 0) {
            canvas.fillRect(fillColor, 0, getScroll((byte) 1), getLayoutSize((byte) 0), getLayoutSize((byte) 1));
        }
        // Rounds clip.left up to the next multiple of cellSize so only grid lines inside the clip
        // are drawn.
        for (pos = (clip.left + cellSize - 1) / cellSize * cellSize, limit = clip.right; pos <= limit; pos += cellSize) {
            canvas.drawLine(0, pos, n2, pos, n2 + getLayoutSize((byte) 1));
        }
        for (pos = (clip.top + cellSize - 1) / cellSize * cellSize, limit = clip.bottom; pos <= limit; pos += cellSize) {
            canvas.drawLine(0, 0, pos, getLayoutSize((byte) 0), pos);
        }
        if (cursor != -1) {
            // The cursor cell is decoded from the packed index. With 5 columns, cursor 12 is
            // column 2, row 2.
            canvas.drawRect(16777215, n2 = cursor % columns * cellSize, pos = cursor / columns * cellSize, cellSize + 1, cellSize + 1);
            // animPhase stays below 300 and shadeStep is 50, so the index stays in the range 0 to
            // 5 of the six shades.
            canvas.fillRect(isFocused() ? shadeColors[animPhase / shadeStep] : 0xa0a0a0, n2 + 1, pos + 1, cellSize - 1, cellSize - 1);
        }
        if (tiles != null) {
            for (int row = clip.top / cellSize, rMax = (clip.bottom - 1) / cellSize; row <= rMax; ++row) {
                for (int col = clip.left / cellSize, cMax = (clip.right - 1) / cellSize; col <= cMax; ++col) {
                    // A tile value of -1 marks an empty cell and is skipped.
                    short toDraw = tiles[row * columns + col];
                    if (toDraw == -1) {
                        continue;
                    }
                    canvas.saveClip();
                    int cSize = cellSize;
                    // Clips to the cell interior, inside its border lines, so a tile can't
                    // overwrite the grid lines or its neighbours.
                    canvas.clipRect(col * cSize + 1, row * cSize + 1, cSize - 1, cSize - 1, (byte) 0);
                    canvas.drawImage(toDraw, col * cellSize + cellInset, row * cellSize + cellInset, 3);
                    canvas.restoreClip();
                }
            }
        }
        canvas.flush();
    }

    /**
     *  Try to handle a key
     *
     * @param key the keycode
     * @return {@code true} iff the key was handled
     */
    protected boolean onKeyDown(byte key) {
        if (cursor != -1) {
            switch (key) {
                case 0:
                    moveCursor(0, -1);
                    return true;
                case 1:
                    moveCursor(1, 0);
                    return true;
                case 2:
                    moveCursor(0, 1);
                    return true;
                case 3:
                    moveCursor(-1, 0);
                    return true;
                case 16:
                    notifyListeners((byte) 1, cursor);
                    return true;
                case 17:
                    clearSelection();
                    notifyListeners((byte) 2, 0);
                    return true;
                default:
                    // On grids of at most 3 by 3, keys 5 to 13 pick a cell directly, in a 3 by 3
                    // keypad layout. Key 9 becomes index 4, which is column 1 and row 1, clamped
                    // to the actual size.
                    if ((columns <= 3) && (rows <= 3)) {
                        if (key >= 5 && key <= 13) {
                            key -= 5;
                            selectCell(Canvas2.clamp(key % 3, 0, columns - 1), Canvas2.clamp(key / 3, 0, rows - 1));
                            notifyListeners((byte) 1, cursor);
                            return true;
                        }
                    }
            }
        }
        return false;
    }

    private void updateSize() {
        setPreferredSize(columns * cellSize + 1, rows * cellSize + 1);
    }

    /**
     *  Sets the tile of a cell
     *
     * @param idx  cell index
     * @param tile tile index
     */
    public Grid setTileIndex(int idx, short tile) {
        return setTile(idx % columns, idx / columns, tile);
    }

    /**
     *  Selects a grid cell index
     *
     * @param idx the cell index
     */
    public void setSelection(int idx) {
        selectCell(idx % columns, idx / columns);
    }

    /**
     *  Returns the cursor row
     *
     * @return the cursor row ({@code -1} if cursor inactive)
     */
    public int getCursorRow() {
        if (cursor != -1) {
            return cursor / columns;
        } else {
            return -1;
        }
    }

    /**
     *  Removes the cursor and notifies the listeners
     */
    public void clearSelection() {
        if (cursor != -1) {
            invalidatePaint();
            // Reset before notifying, so listeners receive -1 and observe the cursor as inactive.
            cursor = -1;
            notifyListeners((byte) 0, cursor);
        }
    }

    protected void onTick(int elapsed) {
        if (cursor != -1 && isFocused()) {
            // The phase cycles modulo 300 and advances only while a focused cursor is shown.
            animPhase = (short) ((animPhase + elapsed) % 300);
            invalidatePaint();
        }
    }

    /**
     *  Sets the tile of a cell
     *
     * @param column the cell column
     * @param row    the cell row
     * @param tile   the tile index
     */
    public Grid setTile(int column, int row, short tile) {
        // Tiles are allocated lazily on first use, with every cell set to -1, meaning empty.
        // Changing rows or columns discards them.
        if (tiles == null) {
            tiles = new short[columns * rows];
            for (int i = 0, n = tiles.length; i < n; ++i) {
                tiles[i] = -1;
            }
        }
        int idx = row * columns + column;
        // Repaints only when the value actually changes.
        if (tiles[idx] != tile) {
            tiles[idx] = tile;
            invalidatePaint();
        }
        return this;
    }

    /**
     *  Sets the grid width in cells
     *
     * @param columns the grid width in cells
     */
    public Grid setColumns(int columns) {
        if (this.columns != columns) {
            // Changing the dimension drops all tiles, because cell indices depend on the column
            // count.
            this.columns = (byte) columns;
            tiles = null;
            updateSize();
        }
        return this;
    }

    /**
     *  Sets the grid height in squares
     *
     * @param rows the grid height in squares
     */
    public Grid setRows(int rows) {
        if (this.rows != rows) {
            this.rows = (byte) rows;
            tiles = null;
            updateSize();
        }
        return this;
    }

    /**
     *  Selects a grid cell
     *
     * @param column cell column
     * @param row    cell row
     */
    public Grid selectCell(int column, int row) {
        int idx = row * columns + column;
        if (idx == cursor) {
            return this;
        }
        invalidatePaint();
        invalidatePaint();
        // The index is stored in a byte, so grids with more than 127 cells overflow the cursor.
        cursor = (byte) idx;
        int rowTop = row * cellSize, scrollY = getScroll((byte) 1);
        // Scrolls up just enough to show the selected row plus the leading margin, then down if
        // its bottom edge plus the trailing margin is below the view.
        int top = rowTop - getMarginStart((byte) 1);
        if (top < scrollY) {
            setScroll(0, top);
        }
        int bottom = rowTop + cellSize + 1 + getMarginEnd((byte) 1) - getLayoutSize((byte) 1);
        if (bottom - scrollY > 0) {
            setScroll(0, bottom);
        }
        notifyListeners((byte) 0, cursor);
        return this;
    }

    /**
     *  Sets the colour filled behind the grid
     *
     * @param fillColor the colour to fill with ({@code -1} for none)
     */
    public Grid setFillColor(int fillColor) {
        if (this.fillColor != fillColor) {
            this.fillColor = fillColor;
            // A fill colour makes the widget opaque, and -1 turns the fill off.
            setOpaque(fillColor >= 0);
            invalidatePaint();
        }
        return this;
    }

    /**
     *  Sets the cell size
     *
     * @param cellSize the cell size in pixels
     */
    public Grid setCellSize(int cellSize) {
        // cellSize stores the requested size plus one so adjacent cells share a one-pixel grid
        // line; the raw byte is masked with 0xff because sizes above 127 wrap negative. For
        // example, 16 is stored as 17 with an inset of 8.
        if (((this.cellSize & 0xff) - 1) != cellSize) {
            this.cellSize = (byte) (cellSize + 1);
            cellInset = (byte) (cellSize >> 1);
            updateSize();
        }
        return this;
    }

    /**
     *  Sets the x-origin
     *
     * @param originX the x-origin to use
     */
    public Grid setOriginX(int originX) {
        this.originX = (byte) originX;
        return this;
    }

    /**
     *  Sets the y-origin
     *
     * @param originY the y-origin to use
     */
    public Grid setOriginY(int originY) {
        this.originY = (byte) originY;
        return this;
    }

    /**
     *  Sets the y-step between adjacent elements
     *
     * @param scaleY the y-step between adjacent elements
     */
    public Grid setScaleY(int scaleY) {
        this.scaleY = (byte) scaleY;
        return this;
    }

    /**
     * Creates a Grid
     */
    public Grid() {
        super(false);
        scaleX = 1;
        // The grid starts with no cursor and no background fill.
        cursor = -1;
        fillColor = -1;
        setTickMode((byte) 1);
    }

    /**
     *  Sets the x-step between adjacent elements
     *
     * @param scaleX the x-step between adjacent elements
     */
    public Grid setScaleX(int scaleX) {
        this.scaleX = (byte) scaleX;
        return this;
    }
}
