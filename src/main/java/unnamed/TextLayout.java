/*
 * Breaks a token list built by parse into lines no wider than availableWidth, centres each line on
 * center while keeping it inside that width, and stacks the lines vertically. The position of each
 * item is written back into the item itself. prepare measures the items in a font, the setters
 * mark the layout dirty, and the getters and draw rebuild it lazily through layout. parse collects
 * its items in a shared static widget while holding its lock.
 */
package unnamed;

/**
 * Lays out parsed text items into lines centered around a given position.
 */
public final class TextLayout extends Component {

    /**
     * Shared scratch parent that collects items during parse; it is used only under its own lock
     * and is emptied before parse returns.
     */
    private static final Widget pool = new Widget(192);

    private short maxLineWidth;
    private short totalHeight;
    /**
     * Stored as a short but read as unsigned, so the constructor's -1 reads as 65535, the widest
     * possible line.
     */
    private short availableWidth;
    private short center;
    private short startY;
    private int startX;
    private byte font;
    private int color;

    private Widget[] items;
    private boolean dirty;

    public int getAvailableWidth() {
        return this.availableWidth & 65535;
    }

    /**
     * Gets the total height (the vertical space that it needs to occupy)
     * of this <tt>TextLayout</tt>.
     */
    public int getHeight() {
        this.layout();
        return this.totalHeight;
    }

    public int getStartX() {
        this.layout();
        return this.startX;
    }

    public int getWidth() {
        this.layout();
        return maxLineWidth;
    }

    private void layout() {
        if (!this.dirty) {
            return;
        }
        // startX begins at the full width and is lowered to the leftmost line start; a startY of
        // -1 marks that no line has been placed yet.
        startX = getAvailableWidth();
        startY = -1;
        maxLineWidth = 0;
        totalHeight = 0;
        
        int i = 0;
        while (i < items.length) {
            // skip leading spaces of the line
            while (i < items.length && items[i].isSpace()) {
                ++i;
            }
            if (i == items.length) {
                break;
            }
            int nextWidth = 0;
            int end = i;
            
            while (end < items.length) {
                Widget item = items[end];
                // A line break ends its line and belongs to it (no width), so "a\nb" is two lines
                // and only a second break in a row makes an empty line.
                if (item.isNewline()) {
                    item.setLeft(nextWidth);
                    ++end;
                    break;
                }
                // An item is taken if it fits or if the line is still empty, so an over-wide item
                // gets a line of its own. Its width counts at most availableWidth: an item 150
                // wide in a width of 100 adds 100.
                if (!item.isNewline() && (nextWidth <= 0 || nextWidth + item.getTokenWidth() <= getAvailableWidth())) {
                    ++end;
                    item.setLeft(nextWidth);
                    nextWidth += Math.min(getAvailableWidth(), item.getTokenWidth());
                    continue;
                }
                // If the line stopped at an overflow and the last taken item is not
                // breakable, it is moved back out; the decrement below then drops one more so end
                // becomes inclusive.
                if (end > i && !items[end - 1].hasText()) {
                    --end;
                }
                break;
            }
            
            // From here on, end is the index of the line's last item.
            if (end > i) {
                --end;
            }
            int lastNonRep = end;
            
            // trailing spaces do not count towards the line width
            while (lastNonRep > i && items[lastNonRep].isSpace()) {
                nextWidth -= items[lastNonRep--].getTokenWidth();
            }
            maxLineWidth = (short)Math.max(maxLineWidth, nextWidth);
            short previousTotal = totalHeight;
            short currentY = totalHeight;
            // Centres the line but keeps it inside the width. With center 50, width 30 and an
            // available width of 100 the line starts at 35; with center 10 the start of -5 is
            // clamped to 0.
            int startX = Canvas2.clamp(center - (nextWidth >>> 1), 0, getAvailableWidth() - nextWidth);
            this.startX = (short)Math.min(this.startX, startX);
            
            int maxHeight = 0;
            // The tallest ascent on the line sets its shared baseline at currentY + maxHeight.
            for (int j = i; j <= end; ++j) {
                maxHeight = Math.max(maxHeight, items[j].getTokenAscent());
            }
            if (startY == -1) {
                startY = (short)(currentY + maxHeight);
            }
            int maxY = 0;
            for (; i <= end; ++i) {
                // setLeft held the offset within the line; the line's start is now added to it.
                items[i].setLeft(items[i].getLeft() + startX);
                // Each item is placed so that its position plus its ascent lands on the baseline.
                // With ascents 10 and 12 and heights 14 and 16 on a line at 0, the items sit at 2
                // and 0 and the line is 16 tall.
                items[i].setBottom(currentY + maxHeight - items[i].getTokenAscent());
                maxY = Math.max(maxY, items[i].getBottom() + items[i].getTokenHeight());
            }
            totalHeight = (short)(previousTotal + (short)(maxY - currentY));
        }
        this.dirty = false;
    }
    
    public void release() {
        // Items are handed back through recycle and the array is dropped, so a second call does
        // nothing.
        if (items != null) {
            for (int i = 0, count = items.length; i < count; ++i) {
                items[i].recycle();
            }
            items = null;
        }
    }

    TextLayout(final Widget[] items) {
        this.items = items;
        font = -1;
        availableWidth = -1;
        setColor(0);
        dirty = true;
    }

    /**
     * @see MessageBuffer
     */
    public static TextLayout parse(final String text) {
        synchronized (pool) {
            for (MessageBuffer mb = new MessageBuffer(text); true;) {
                int tokenType = mb.nextToken();
                switch (tokenType) {
                case -1:
                    Widget[] items = new Widget[pool.getRight()];
                    // The collected items are copied out into a new array and the pool is cleared,
                    // so the next parse starts empty.
                    pool.copyChildren(items);
                    final TextLayout textLayout = new TextLayout(items);
                    pool.clearChildren();
                    return textLayout;
                case 1:
                    pool.addChild(Widget.createSpace());
                    continue;
                case 2:
                    pool.addChild(Widget.createNewline());
                    continue;
                case 3:
                    // Text and icon tokens are located in text through mb.getMask(); an icon is
                    // built from the character at that position.
                    pool.addChild(Widget.createText(text, mb.getMask(), mb.remaining()));
                    continue;
                case 4:
                    pool.addChild(Widget.createIcon(MessageBuffer.charIndex(text.charAt(mb.getMask()))));
                    continue;
                default:
                    // Any other token type is rejected with an error that carries the type.
                    throw Canvas2.error(1311912526, String.valueOf(tokenType));
                }

            }
        }
    }

    public TextLayout prepare(final Canvas2 canvas, final byte font) {
        // Items are measured again only when the font changes; this marks the layout for
        // rebuilding.
        if (this.font != font) {
            this.font = font;
            for (int i = 0, count = items.length; i < count; i++) {
                items[i].measureToken(canvas, font);
            }
            this.dirty = true;
        }
        return this;
    }

    public void draw(final Canvas2 canvas, final int x, final int y) {
        this.layout();
        for (int i = 0, count = items.length; i < count; i++) {
            Widget item = items[i];
            // Spaces and line breaks only take up positions and are never drawn; the other items
            // are drawn offset by x and y.
            if (!item.isSpace() && !item.isNewline()) {
                item.draw(canvas, x, y, this.font, this.color);
            }
        }
    }

    public TextLayout setAvailableWidth(final int width) {
        if (getAvailableWidth() != width) {
            // Widths outside 0..65535 are clamped. For example, 40000 is stored as the short
            // -25536 and reads back as 40000.
            availableWidth = (short)Canvas2.clamp(width, 0, 65535);
            dirty = true;
        }
        return this;
    }

    public TextLayout setCenter(final int center) {
        // The comparison is made after truncation to short, so values that differ only above 16
        // bits do not mark the layout dirty.
        if (this.center != (short)center) {
            this.center = (short)center;
            dirty = true;
        }
        return this;
    }

    public TextLayout setColor(final int color) {
        this.color = color;
        return this;
    }
}
