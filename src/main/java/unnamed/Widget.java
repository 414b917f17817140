package unnamed;

import java.util.NoSuchElementException;

public class Widget implements EventSink, KeyFilter, Comparer {

    /**
     * Token string; null marks a space or icon token, and the literal from createNewline marks a
     * line break.
     */
    public String text;
    /**
     * Serves several roles: the element count of a list widget, the inclusive right edge of a
     * rectangle, and for tokens the packed offset and length (0 for the whole text, -1 for
     * nothing, other negative values an unresolved icon reference).
     */
    public short right;
    /**
     * Bits read through hasFlag: 1 visible, 2 set by setExclusive, 4 set by setOpaque, 8 child
     * order stale, 16 skip onPaint, 32 destroyed, 64 to 2048 grow, shrink and fill per axis, 4096
     * shown, 8192 to 131072 layout work, 262144 to 1048576 ticking, 2097152 and 4194304 redraw.
     */
    public int flags;
    /**
     * Left edge of a rectangle and the x offset of a token in draw.
     */
    public short left;
    public String caption;
    /**
     * Token height from measureToken; for the arrow controller, the bits written by
     * setAlwaysShown.
     */
    public byte leadingSpace;
    /**
     * Second token metric from measureToken (for icons, the height minus one), also searched by
     * findByTrailingSpace.
     */
    public byte trailingSpace;
    /**
     * Inclusive bottom edge of a rectangle and the y offset that draw uses for a token.
     */
    public short bottom;
    public short top;
    public String label;
    /**
     * Unsigned shorts: 0 and 1 the base size per axis, 2 and 3 the sum of the per-cell child
     * extents per axis.
     */
    private short[] spanValues;
    public static int count;
    /**
     * Bytes per axis: 0 and 1 leading border, 2 and 3 trailing border, 4 and 5 the signed first
     * cell of the window, 6 and 7 the cell count.
     */
    private byte[] byteValues;
    // Pool for recycling Widget instances (max 32 nodes)
    private static final Widget POOL = new Widget(32);

    // Layout dirty bits: 0x2000 | 0x4000 | 0x8000 | 0x10000 | 0x20000
    private static final int LAYOUT_MASK = 253952;

    // Redraw bits: 0x200000 | 0x400000
    private static final int DIRTY_MASK = 6291456;

    // Tick bits: 0x40000 | 0x80000 | 0x100000
    private static final int TICK_MASK = 1835008;
    /**
     * Shorts: 0 and 1 position inside the parent's content area, 2 and 3 computed size, 4 and 5
     * preferred size, 6 timer, 7 vertical scroll; allocated on the first nonzero write.
     */
    private short[] shortValues;
    /**
     * Token width in pixels, read back unsigned as 0..255.
     */
    private byte tokenWidth;
    /**
     * Bytes: 0 and 1 grid cell, 2 and 3 align, 4 and 5 start margin, 6 and 7 end margin, 8 layer,
     * 9 id, 10 horizontal scroll; allocated with 11 entries on the first nonzero write.
     */
    private byte[] byteArray;
    /**
     * Slots: 0 focus child, 1 child list widget, 2 and 3 cell triples per axis; on a root also 4
     * canvas, 5 message buffer, 6 layout and 7 the pending redraw region.
     */
    private Object[] nodes;
    /**
     * Elements of a list widget; on a tree widget, the slots 0 parent, 1 root, 2 sink list and 3
     * pool.
     */
    public Object[] children;

    static {
        // Adds one blank token (text null, right -1) per slot of the 32-slot capacity; addChild
        // advances POOL.right, which serves as the pool's count.
        int i = 0;
        int length = POOL.children.length;
        while (i < length) {
            i++;
            POOL.addChild(new Widget(false, false, false, false));
        }
    }

    private int textOffset() {
        // Reads bits 6 to 15 of right, as createText packs them.
        return (this.right >> 6) & 1023;
    }

    public int getWidth() {
        // Edges are inclusive, so left 10 and right 14 give width 5, and a rectangle emptied by
        // setEmpty gives 0.
        return (this.right - this.left) + 1;
    }

    public int getHeight() {
        return (this.bottom - this.top) + 1;
    }
    /**
     * Targets of onWidgetEvent and hideArrows, set only by the two-widget constructor.
     */
    private Widget forwardArrow;
    private Widget backArrow;

    public int getTokenWidth() {
        return this.tokenWidth & 255;
    }

    public int getTokenHeight() {
        return this.leadingSpace & 255;
    }

    public int getTokenAscent() {
        return this.trailingSpace & 255;
    }

    public final int getId() {
        // Byte 9 read unsigned, so ids run 0..255 and a widget with no settings array reads 0.
        return this.getByteAt(9) & 0xFF;
    }

    public final int getLayer() {
        // Byte 8 read signed, so layers run -128..127; compare orders siblings by it.
        return this.getByteAt(8);
    }

    public final boolean isDestroyed() {
        return this.hasFlag(32);
    }

    public final boolean isVisible() {
        // Visible is the widget's own switch; isShown also needs every ancestor to be shown.
        return this.hasFlag(1);
    }

    public final boolean isShown() {
        // Flag 4096, kept by propagateShown as visible and parent shown; a root's constructor sets
        // it directly.
        return this.hasFlag(4096);
    }

    public int getChildCapacity() {
        return this.children.length;
    }

    private Widget focusChild() {
        // Next widget down the focus chain, or null at the end of the chain.
        return (Widget) this.getNode(0);
    }

    public final Widget fireScrollChanged() {
        // State 3 tells sinks, such as an arrow controller, to recheck the scroll limits.
        this.fireState((byte) 3);
        return this;
    }

    public Object getChild(final int index) {
        return this.children[index];
    }

    public void setBottom(final int newBottom) {
        this.bottom = (short) newBottom;
    }

    public void setLeft(final int newLeft) {
        this.left = (short) newLeft;
    }

    private void setParentLink(final Widget widget) {
        // Slot 0 of the children slots; passing null detaches the widget from its parent.
        this.setChildAt(0, widget);
    }

    public final Widget setPool(final Widget widget) {
        // Slot 3 names the list that destroy and removeAt hand this widget back to; copyTo copies
        // it to copies.
        this.setChildAt(3, widget);
        return this;
    }

    public final int getGridCell(final byte axis) {
        // Grid cells are signed bytes 0 (x) and 1 (y), so they run -128..127.
        return this.getByteAt(0 + axis);
    }

    public final int getPosition(final byte axis) {
        // Position relative to the parent's area inside its leading border, before scrolling;
        // placeInCell writes it.
        return this.getShortAt(0 + axis);
    }

    public final int getMarginStart(final byte axis) {
        // Margins are signed bytes, so a negative margin lets a widget reach outside its cell.
        return this.getByteAt(4 + axis);
    }

    public final byte getAlign(final byte axis) {
        // placeInCell reads 0 as centre, 2 as end and any other value as start.
        return this.getByteAt(2 + axis);
    }

    public final int getMarginEnd(final byte axis) {
        return this.getByteAt(6 + axis);
    }

    public final int getLayoutSize(final byte axis) {
        // Computed size written by placeInCell; masked so sizes up to 65535 read as positive.
        return this.getShortAt(2 + axis) & 0xFFFF;
    }

    public final int getPreferredSize(final byte axis) {
        // Size asked for through setPreferredSize, or 0 when the size comes from borders and
        // children.
        return this.getShortAt(4 + axis) & 0xFFFF;
    }

    public final int getMaxScroll(final byte axis) {
        // Base size 300 with computed size 200 allows scrolling up to 100; content that fits gives
        // 0.
        return Math.max(0, this.getBaseSize(axis) - this.getLayoutSize(axis));
    }

    public final Widget setGrowable(final boolean growX, final boolean growY) {
        // Part 0 selects the grow bits 64 and 128.
        this.setCellFlag((byte) 0, (byte) 0, growX);
        this.setCellFlag((byte) 1, (byte) 0, growY);
        return this;
    }

    public final Widget setShrinkable(final boolean shrinkX, final boolean shrinkY) {
        // Part 2 selects the shrink bits 256 and 512.
        this.setCellFlag((byte) 0, (byte) 2, shrinkX);
        this.setCellFlag((byte) 1, (byte) 2, shrinkY);
        return this;
    }

    public final Widget setId(final int id) {
        // Truncated to a byte, so id 256 reads back as 0.
        this.setByteAt(9, id);
        return this;
    }

    // A negative right holds an icon reference that resolveIconRef() resolves
    public static Widget createIcon(final int iconRef) {
        final Widget token = obtain();
        // Stores -iconRef-2, so reference 0 becomes -2 and no reference can equal -1, the value for
        // nothing to draw. resolveIconRef turns it back into iconRef.
        token.right = (short) (-iconRef - 2);
        token.trailingSpace = token.leadingSpace;
        return token;
    }

    public Widget setBounds(final int x, final int y, final int width, final int height) {
        this.left = (short) x;
        this.top = (short) y;
        // Negative widths count as 0, so x 10 with width 0 gives right 9, which isEmpty treats as
        // empty.
        this.right = (short) (x + Math.max(0, width) - 1);
        this.bottom = (short) (y + Math.max(0, height) - 1);
        return this;
    }

    public Widget copyBounds(final Widget source) {
        this.left = source.left;
        this.top = source.top;
        this.right = source.right;
        this.bottom = source.bottom;
        return this;
    }

    public static Widget createSpace() {
        final Widget token = obtain();
        // No text and right -1, so draw skips this token and measureToken leaves it alone, keeping
        // this fixed width of 4.
        token.tokenWidth = 4;
        return token;
    }

    public static Widget createNewline() {
        final Widget token = obtain();
        token.text = "\n";
        // right 0 makes draw use drawText on the whole string.
        token.right = 0;
        return token;
    }

    public final Widget setGridCell(final int x, final int y) {
        // Each axis goes through setCellOnAxis so the parent's cell data follows the move.
        this.setCellOnAxis((byte) 0, x);
        this.setCellOnAxis((byte) 1, y);
        return this;
    }

    public final Widget setCellWindow(final int x0, final int y0, final int x1, final int y1) {
        // Turns inclusive end cells into counts: cells 2..5 give a count of 4.
        this.coverCells((byte) 0, x0, x1 - x0 + 1);
        this.coverCells((byte) 1, y0, y1 - y0 + 1);
        return this;
    }

    /**
     * Hooks called by isDown, isUp and accepts after the focus child declines; returning true
     * stops the search.
     */
    protected boolean onKeyDown(byte key) {
        return false;
    }

    protected boolean onKeyUp(byte key) {
        return false;
    }

    protected boolean onChar(char c) {
        return false;
    }

    private int textLength() {
        // Low 6 bits of right, so a packed length runs 0..63.
        return this.right & 63;
    }

    public int getBottom() {
        return this.bottom & 0xFFFF;
    }

    public int getLeft() {
        return this.left & 0xFFFF;
    }

    public int getRight() {
        // Unsigned read, so a right of -1 reads as 65535.
        return this.right & 0xFFFF;
    }

    public void setChild(final int index, final Object element) {
        this.children[index] = element;
    }

    public Widget(final boolean b, final boolean b2) {
    }

    public Widget(final int n, final String text, final int n2) {
        this.leadingSpace = (byte) n;
        this.text = text;
        this.trailingSpace = (byte) n2;
    }

    public Widget(final String text, final short bottom, final short right) {
        this.right = right;
        this.text = text;
        this.bottom = bottom;
    }

    public Widget(final int flags, final short left, final String text, final String caption, final String label, final short bottom, final short right) {
        this.flags = flags;
        this.left = left;
        this.text = text;
        this.caption = caption;
        this.label = label;
        this.bottom = bottom;
        this.right = right;
    }

    private Widget(final boolean b, final boolean b2, final boolean b3, final boolean b4) {
        // A blank token: no text and right -1, the state that obtain and recycle hand out.
        this.right = -1;
    }

    public Widget(final boolean b, final boolean b2, final boolean b3) {
        this.bottom = -1;
        this.right = -1;
    }

    public Widget(final Widget backArrow, final Widget forwardArrow) {
        this.backArrow = backArrow;
        this.forwardArrow = forwardArrow;
    }

    protected Widget(final boolean noSelfPaint) {
        // Starts visible; noSelfPaint sets flag 16, which makes paintTree skip onPaint while still
        // painting children.
        this.setFlag(1, true);
        this.setFlag(16, noSelfPaint);
    }

    public Widget() {
        // 17 is visible plus flag 16, so a plain widget paints only its children.
        this.setFlag(17, true);
    }

    public void setEmpty() {
        // Right one left of left and bottom one above top, so width and height read 0 and isEmpty
        // holds.
        this.right = (short) (this.left - 1);
        this.bottom = (short) (this.top - 1);
    }

    /**
     * Runs from removeAt after the root links of the removed subtree are cleared, children before
     * parents.
     */
    protected void onDetach() {
    }

    /**
     * Runs before the children are destroyed, while every field is still set.
     */
    protected void onDestroy() {
    }

    /**
     * Called first by fireState, before any sink.
     */
    protected void onState(final byte state) {
    }

    /**
     * Called by updateTime with the elapsed count under tick mode 2, or mode 1 while visible;
     * exceptions are rethrown wrapped.
     */
    protected void onTick(final int elapsed) {
    }

    /**
     * Called by paintTree with the clip set to this widget's rectangle and the origin moved to its
     * position minus the scroll counts; exceptions are logged, not thrown.
     */
    protected void onPaint(final Canvas2 canvas2) {
    }

    /**
     * Called by attachTree after onAttach, and by paintFrame across the whole tree on a full
     * repaint.
     */
    protected void onRefresh(final Canvas2 canvas2) {
    }

    /**
     * Runs once the root link is set across the subtree; children run it before their parent.
     */
    protected void onAttach(final Canvas2 canvas2) {
    }

    public void sortChildren(final Comparer comparer) {
        // Sorts only the first right elements, the live ones.
        Canvas2.sort(this.children, 0, this.right, comparer);
    }

    public void copyChildren(final Object[] array) {
        // array needs room for right elements.
        System.arraycopy(this.children, 0, array, 0, this.right);
    }

    /**
     * capacity must be at least the current length.
     */
    private void growChildren(final int capacity) {
        final Object[] children = new Object[capacity];
        // Copies the whole old array, which is why capacity may not be smaller than the current
        // length.
        System.arraycopy(this.children, 0, children, 0, this.children.length);
        this.children = children;
    }

    public Widget(final int capacity) {
        // List constructor: right starts at 0 and serves as the element count.
        this.children = new Object[capacity];
    }

    public Widget(final Layout layout, final Canvas2 canvas2, final MessageBuffer messageBuffer) {
        this();
        if (layout != null) {
            if (messageBuffer != null) {
                // A root's root link points at itself, so isAttached and getRoot work on the root
                // too.
                this.setChildAt(1, this);
                // Eight slots, because getCanvas, getBuffer, getLayout and the redraw region use
                // slots 4 to 7, beyond the four that setSlotValue allocates.
                this.nodes = new Object[8];
                this.setSlotValue(4, canvas2);
                this.setSlotValue(5, messageBuffer);
                this.setSlotValue(6, layout);
                // A root is shown from the start, so children appended to it become shown through
                // updateShown.
                this.setFlag(4096, true);
                // Sizes the root to the screen; paintFrame resizes it whenever the screen size
                // differs.
                this.setPreferredSize(canvas2.getScreenWidth(), canvas2.getScreenHeight());
                this.setFocused(true);
            } else {
                throw Canvas2.error(1128942936);
            }
        } else {
            throw Canvas2.error(1196251443);
        }
    }

    /**
     * Sets the bit and marks ancestors with 0x20000. The walk stops at the first ancestor that
     * already has 0x20000, because its ancestors are marked too. layoutPass clears 0x20000
     * together with the other LAYOUT_MASK bits.
     */
    private void markDirty(final int flag, final boolean propagate) {
        this.setFlag(flag, true);
        if (propagate) {
            Widget parent = this.getParent();
            while (parent != null && (parent.flags & 0x20000) == 0) {
                parent.setFlag(131072, true);
                parent = parent.getParent();
            }
        }
    }

    /**
     * Packs offset (10 bits) and length (6 bits) into right. For example, offset 5 with
     * length 3 gives (5 << 6) | 3 = 323, which textOffset and textLength read back as 5 and 3. Offset 0
     * with length 0 packs to 0, which draw treats as the whole string.
     */
    public static Widget createText(String s, int offset, int length) {
        Widget token = obtain();
        // Offsets up to 1023 and lengths up to 63 fit the 10 and 6 bits; anything larger is copied
        // out as a substring instead.
        if (offset < 1024 && length < 64) {
            token.text = s;
            token.right = (short) (((offset & 1023) << 6) | (length & 63));
            return token;
        }
        token.text = s.substring(offset, offset + length);
        // right 0 then means the whole substring.
        token.right = 0;
        return token;
    }

    /**
     * Flag-4 widgets sort first, and a widget for which isFocused holds sorts after its peers.
     * Otherwise the layer decides. Order matters because children are drawn in list order.
     */
    @Override
    public final int compare(Object a, Object b) {
        Widget first = (Widget) a;
        Widget second = (Widget) b;
        // The outer test fails, giving -1, only when first has flag 4 and second does not.
        if (!first.hasFlag(4) || second.hasFlag(4)) {
            if (second.hasFlag(4) && !first.hasFlag(4) || first.isFocused() && !second.isFocused()) {
                return 1;
            }
            // Reached when neither flag 4 nor focus gives 1; with second focused and first not,
            // the result is -1.
            if (!second.isFocused() || first.isFocused()) {
                return Canvas2.compare(first.getLayer(), second.getLayer());
            }
        }
        return -1;
    }

    public final Widget addSink(EventSink sink) {
        // Slot 2 holds a list widget of sinks, created on the first call with room for two and
        // grown by addChild.
        Widget sinks = (Widget) getChildSlot(2);
        if (sinks == null) {
            sinks = new Widget(2);
            this.setChildAt(2, sinks);
        }
        sinks.addChild(sink);
        return this;
    }

    /**
     * Destroys the topmost ancestor, which takes the whole tree down with it.
     */
    public void destroyRoot() {
        Widget root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        root.destroy();
    }

    void recycle() {
        // Resets the token to the blank state that obtain hands out.
        this.bottom = 0;
        this.left = 0;
        this.trailingSpace = 0;
        this.leadingSpace = 0;
        this.tokenWidth = 0;
        this.text = null;
        this.right = -1;
        // POOL.right is the pool's count; once all 32 slots are full, the token is not kept.
        if (POOL.getRight() < POOL.children.length) {
            POOL.addChild(this);
        }
    }

    private static Widget obtain() {
        // Makes a new blank token when the pool is empty, so obtain does not fail on an empty
        // pool.
        if (POOL.getRight() <= 0) {
            return new Widget(false, false, false, false);
        }
        return (Widget) POOL.popChild();
    }

    private Object[] childArray() {
        // Goes through getChildren so a stale order is sorted before callers index into the array.
        Widget children = this.getChildren();
        if (children != null) {
            return children.children;
        }
        return null;
    }

    private void resolveIconRef(Canvas2 canvas2) {
        if (this.right < 0) {
            // Inverts createIcon's encoding: stored -7 gives (-(-7)) - 2 = 5. The result replaces
            // right, so the lookup is skipped later while right is not negative.
            this.right = (short) canvas2.resolveIcon((-this.right) - 2);
        }
    }

    public void addChild(Object obj) {
        // Grows by half when full: a full list of 2 becomes 3, a full list of 32 becomes 48, and
        // capacity 0 becomes 1.
        if (this.right == (short) this.children.length) {
            this.growChildren(Math.max(this.right + 1, (this.children.length * 3) >> 1));
        }
        this.children[this.right++] = obj;
    }

    public short getBoundary(boolean vertical) {
        if (!vertical) {
            return this.right;
        }
        return this.bottom;
    }

    public final boolean isGrowable(byte axis) {
        return this.hasFlag(axis == 0 ? 64 : 128);
    }

    public final boolean isShrinkable(byte axis) {
        return this.hasFlag(axis == 0 ? 256 : 512);
    }

    public final boolean isFillCell(byte axis) {
        return this.hasFlag(axis == 0 ? 1024 : 2048);
    }

    public boolean canScrollForward(byte axis) {
        // Forward means the count is below getMaxScroll; base 300, size 200 and scroll 100 can no
        // longer move forward.
        return this.getScroll(axis) < this.getMaxScroll(axis);
    }

    public boolean canScrollBack(byte axis) {
        return this.getScroll(axis) > 0;
    }

    protected boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0x0;
    }

    private boolean isParentsFocusChild() {
        final Widget parent = this.getParent();
        // A widget without a parent counts as part of the chain.
        return parent == null || parent.focusChild() == this;
    }

    public final boolean isAttached() {
        return this.getRoot() != null;
    }

    private boolean returnToPool() {
        // With slot 3 set, the widget is appended to that list; the caller decides what follows,
        // destroy stopping and removeAt going on.
        if (this.getChildSlot(3) != null) {
            ((Widget) this.getChildSlot(3)).addChild(this);
            return true;
        }
        return false;
    }

    public final int getChildCount() {
        // Reads the child list directly, without the lazy sort that getChildren does.
        final Widget childList = (Widget) this.getNode(1);
        if (childList != null) {
            return childList.getRight();
        }
        return 0;
    }

    public final Widget getChildAt(final int index) {
        final Widget children = this.getChildren();
        if (children != null) {
            // The index counts in sorted order, since getChildren sorts first.
            return (Widget) children.getChild(index);
        }
        return null;
    }

    private Object getNode(final int slot) {
        // Null for a widget that never used a nodes slot.
        if (this.nodes != null) {
            return this.nodes[slot];
        }
        return null;
    }

    private Object getChildSlot(final int slot) {
        if (this.children != null) {
            return this.children[slot];
        }
        return null;
    }

    private short getShortAt(final int index) {
        // Getters read 0 from absent arrays, matching the setters that skip allocating for 0.
        if (this.shortValues != null) {
            return this.shortValues[index];
        }
        return 0;
    }

    private byte getByteAt(final int index) {
        if (this.byteArray != null) {
            return this.byteArray[index];
        }
        return 0;
    }

    private int getCellEnd(final byte axis, final int cell) {
        if (cell >= 0) {
            // Cell triples hold extent, end and packed counts at cell*3, +1 and +2; the end is the
            // cumulative offset inside the content area.
            return ((short[]) this.nodes[2 + axis])[cell * 3 + 1];
        }
        return 0;
    }

    private int getCellExtent(final byte axis, final int cell) {
        // Masked, so an extent reads 0..65535.
        return ((short[]) this.nodes[2 + axis])[cell * 3] & 0xFFFF;
    }

    private void setCellEnd(final byte axis, final int cell, final int end) {
        ((short[]) this.nodes[2 + axis])[cell * 3 + 1] = (short) end;
    }

    private int getFlaggedCount(final byte axis, final byte part, final int index) {
        // High byte counts growable children (part 0), low byte shrinkable ones.
        final int packedCounts = ((short[]) this.nodes[2 + axis])[index * 3 + 2] & 0xFFFF;
        if (part != 0) {
            return packedCounts & 0xFF;
        }
        return packedCounts >> 8;
    }

    public final int getAbsolutePosition(final byte axis) {
        final int position = this.getPosition(axis);
        final Widget parent = this.getParent();
        if (parent != null) {
            // Parent at absolute 100 with leading border 2 and scroll 10, child at 30: 30 + 100 +
            // 2 - 10 = 122.
            return position + (parent.getAbsolutePosition(axis) + parent.getBorderStart(axis) - parent.getScroll(axis));
        }
        return position;
    }

    public final Canvas2 getCanvas() {
        // Services live in the root's nodes slots; an unattached widget throws instead of
        // returning null.
        final Widget rootParent = this.getRoot();
        Canvas2 canvas2;
        if (rootParent != null) {
            canvas2 = (Canvas2) rootParent.getNode(4);
        } else {
            canvas2 = null;
        }
        if (canvas2 == null) {
            throw Canvas2.error(1481328449);
        }
        return canvas2;
    }

    public final Layout getLayout() {
        final Widget rootParent = this.getRoot();
        if (rootParent == null) {
            throw Canvas2.error(1145262150);
        }
        final Layout layout = (Layout) rootParent.getNode(6);
        if (layout == null) {
            throw Canvas2.error(1180251481);
        }
        return layout;
    }

    public final MessageBuffer getBuffer() {
        final Widget rootParent = this.getRoot();
        if (rootParent == null) {
            throw Canvas2.error(844318542);
        }
        final MessageBuffer buffer = (MessageBuffer) rootParent.getNode(5);
        if (buffer == null) {
            throw Canvas2.error(1480083000);
        }
        return buffer;
    }

    private Widget getChildren() {
        final Widget childList = (Widget) this.getNode(1);
        // Flag 8 marks the order as stale; sorting here with this widget as Comparer defers the
        // work until the list is next read, then clears the mark.
        if (this.hasFlag(8)) {
            if (childList != null) {
                childList.sortChildren(this);
            }
            this.setFlag(8, false);
        }
        return childList;
    }

    public final Widget reserve(final int capacity) {
        final Widget childList = (Widget) this.getNode(1);
        // Creates the child list with the given capacity or grows it to at least that; it is never
        // shrunk.
        if (childList != null) {
            if (capacity > childList.getChildCapacity()) {
                childList.growChildren(capacity);
            }
        } else {
            this.setSlotValue(1, new Widget(capacity));
        }
        return this;
    }

    public Widget setTickMode(final byte mode) {
        switch (mode) {
            case 1: {
                // Mode 1 ticks only while flag 1 (visible) is set, as updateTime checks.
                this.setFlag(262144, true);
                // Marks the parent chain with 1048576 so updateTime walks down to this widget.
                if (this.hasParentLink()) {
                    this.getParent().markTicking(true);
                }
                break;
            }
            case 2: {
                // Mode 2 ticks regardless of visibility.
                this.setFlag(524288, true);
                if (this.hasParentLink()) {
                    this.getParent().markTicking(true);
                }
                break;
            }
            case 0: {
                // Clears both modes; the parent drops its ticking mark only if none of its
                // children still has a tick bit.
                this.setFlag(524288, false);
                this.setFlag(262144, false);
                if (this.hasParentLink()) {
                    this.getParent().markTicking(false);
                }
                break;
            }
            default:
                break;
        }
        return this;
    }

    private void setFocusChild(final Widget child) {
        final Widget current = this.focusChild();
        // Unfocuses the old chain below this widget, then repeats upward so each ancestor points
        // at the branch holding the new focus.
        if (current != null && current != child) {
            current.setFocused(false);
        }
        this.setSlotValue(0, child);
        if (this.hasParentLink()) {
            this.getParent().setFocusChild(this);
        }
    }

    public final void destroy() {
        // A destroyed widget ignores later calls.
        if (!this.isDestroyed()) {
            if (!this.hasParentLink()) {
                // A parentless widget with a pool goes back into the pool with its state intact,
                // and is not marked destroyed.
                if (this.returnToPool()) {
                    return;
                }
            } else {
                // removeChild runs the full removeAt bookkeeping, including handing the widget to
                // its pool list when slot 3 is set.
                this.getParent().removeChild(this);
            }
            this.onDestroy();
            // Always destroys index 0, because each destroy removes that child from this list.
            while (this.getChildCount() > 0) {
                this.getChildAt(0).destroy();
            }
            // State 2 fires before the children slots are cleared, because the sink list lives in
            // slot 2.
            this.fireState((byte) 2);
            this.byteArray = null;
            this.shortValues = null;
            this.children = null;
            this.byteValues = null;
            this.spanValues = null;
            this.nodes = null;
            // Flag 32 makes isDestroyed true, so a second destroy returns at once.
            this.setFlag(32, true);
        }
    }

    public final Widget removeAllChildren() {
        // Each removeAt shifts the list down, so index 0 always holds the next child.
        while (this.getChildCount() > 0) {
            this.removeAt(0);
        }
        return this;
    }

    public final Widget removeChild(final Widget child) {
        final Widget children = this.getChildren();
        if (children != null) {
            final int index = children.indexOf(child);
            // A child that is not listed is ignored.
            if (index != -1) {
                this.removeAt(index);
            }
        }
        return this;
    }

    public Object popChild() {
        // Throws NoSuchElementException on an empty list; otherwise clears the vacated slot.
        if (this.right == 0) {
            throw new NoSuchElementException(Canvas2.message(892949331, null, null));
        }
        final Object last = this.children[--this.right];
        this.children[this.right] = null;
        return last;
    }

    /**
     * Removes index and shifts the later elements down, without a bounds check against the
     * count.
     */
    public Object removeChildAt(final int index) {
        final Object removed = this.children[index];
        // Removing the last element only nulls it; otherwise later elements shift down by one, so
        // removing index 1 of [a, b, c] gives [a, c].
        if (index == this.right - 1) {
            this.children[index] = null;
        } else {
            System.arraycopy(this.children, index + 1, this.children, index, this.right - index - 1);
        }
        --this.right;
        return removed;
    }

    private void setChildAt(final int slot, final Object value) {
        // Clearing a slot that never existed allocates nothing; a non-null value allocates four
        // slots.
        if (this.children == null) {
            if (value == null) {
                return;
            }
            this.children = new Object[4];
        }
        this.children[slot] = value;
    }

    private void setSlotValue(final int slot, final Object value) {
        // Only four slots; a root's constructor allocates eight itself because it uses slots 4 to
        // 7.
        if (this.nodes == null) {
            this.nodes = new Object[4];
        }
        this.nodes[slot] = value;
    }

    private void setFlag(final int flag, final boolean on) {
        if (on) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    private boolean setByteAt(final int index, final int value) {
        // Writing 0 into an absent array does nothing, because getByteAt already reads 0 there.
        if (this.byteArray == null) {
            if (value == 0) {
                return false;
            }
            this.byteArray = new byte[11];
        }
        // True only on a real change; callers use this to skip dirty marks.
        if (this.byteArray[index] != (byte) value) {
            this.byteArray[index] = (byte) value;
            return true;
        }
        return false;
    }

    private boolean setShortAt(final int index, final int value) {
        // Same lazy rule as setByteAt, with eight shorts.
        if (this.shortValues == null) {
            if (value == 0) {
                return false;
            }
            this.shortValues = new short[8];
        }
        if (this.shortValues[index] != (short) value) {
            this.shortValues[index] = (short) value;
            return true;
        }
        return false;
    }

    private boolean setShortArrayAt(final int index, final int value) {
        // Unlike setShortAt, this allocates even when writing 0.
        if (this.spanValues == null) {
            this.spanValues = new short[4];
        }
        if (this.spanValues[index] != (short) value) {
            this.spanValues[index] = (short) value;
            return true;
        }
        return false;
    }

    private boolean setFlagByte(final int index, final int value) {
        if (this.byteValues == null) {
            this.byteValues = new byte[8];
        }
        if (this.byteValues[index] != (byte) value) {
            this.byteValues[index] = (byte) value;
            return true;
        }
        return false;
    }

    public void setAlwaysShown(final boolean keepBack, final boolean keepForward) {
        // Bit 1 keeps the back arrow and bit 2 the forward arrow shown, as onWidgetEvent reads
        // them.
        this.leadingSpace = (byte) ((keepBack ? 1 : 0) | (!keepForward ? 0 : 2));
    }

    /**
     * Acts on state 3, or on state 5 from a shown widget. Bit 1 of leadingSpace keeps
     * backArrow visible and bit 2 keeps forwardArrow visible. Otherwise their visibility
     * follows whether the source's vertical scroll count can move that way.
     */
    public void onWidgetEvent(final Widget source, final byte state) {
        if (state == 3 || (state == 5 && source.isShown())) {
            boolean showBack = true;
            if ((this.leadingSpace & 0x1) != 0x0 || source.canScrollBack((byte) 1)) {
                showBack = true;
            } else {
                showBack = false;
            }
            this.backArrow.setVisible(showBack);
            boolean showForward = true;
            if ((this.leadingSpace & 0x2) != 0x0 || source.canScrollForward((byte) 1)) {
                showForward = true;
            } else {
                showForward = false;
            }
            this.forwardArrow.setVisible(showForward);
        }
    }

    public void hideArrows() {
        // Hides both arrows whatever the bits in leadingSpace say.
        this.backArrow.setVisible(false);
        this.forwardArrow.setVisible(false);
    }

    /**
     * A space token (createSpace): no text and no icon reference.
     */
    public boolean isSpace() {
        return this.text == null && this.right == -1;
    }

    public boolean isNewline() {
        // Compares by reference, matching the interned literal from createNewline; an equal string
        // built at run time would not match.
        return this.text == "\n";
    }

    /**
     * True for text and space tokens, after which a line may end; false for icons, which stay with
     * the item after them, and for newlines.
     */
    public boolean hasText() {
        return this.text != "\n" && (this.text != null || this.right == -1);
    }

    public boolean isBlank() {
        return (this.text == null && this.right == -1) || this.text == "\n";
    }

    private boolean hasParentLink() {
        // Slot 0 of the children slots holds the parent.
        return this.getChildSlot(0) != null;
    }

    public boolean hasEdgeStyle() {
        return this.left == 1 || this.left == 3;
    }

    public boolean isEmpty() {
        // Inclusive edges: left 10 with right 9 is empty, left 10 with right 10 is one pixel wide.
        return this.left > this.right || this.top > this.bottom;
    }

    public boolean hasPositive(final boolean vertical) {
        if (vertical) {
            // A vertical query looks at bottom and a horizontal one at right; each must be above
            // 0.
            if (this.bottom > 0) {
                return true;
            }
        }
        return !vertical && this.right > 0;
    }

    public final boolean isFocused() {
        if (this.isParentsFocusChild()) {
            // Focused means the end of the chain: in the chain, with no focus child of its own,
            // and attached to a root.
            final int chainBelow = (this.getNode(0) != null) ? 1 : 0;
            return chainBelow == 0 && this.isAttached();
        }
        return false;
    }

    private void updateShown() {
        boolean shown;
        // Inherits the parent's shown state; without a parent, being attached decides, so a root
        // shows and a detached widget hides.
        if (this.hasParentLink()) {
            shown = this.getParent().isShown();
        } else {
            shown = this.isAttached();
        }
        this.propagateShown(shown);
    }

    public void clearChildren() {
        // Nulls the live slots so they hold no references, then resets the count.
        for (int i = 0; i < this.right; ++i) {
            this.children[i] = null;
        }
        this.right = 0;
    }

    public int indexOf(final Object element) {
        // Compares by identity, not equals; -1 when absent.
        for (int i = 0; i < this.right; ++i) {
            if (this.children[i] == element) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(final Object element) {
        for (int i = 0; i < this.right; ++i) {
            if (this.children[i] == element) {
                return true;
            }
        }
        return false;
    }

    public boolean remove(final Object element) {
        // Removes only the first identical element.
        for (int i = 0; i < this.right; ++i) {
            if (this.children[i] == element) {
                this.removeChildAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the list to its capacity. template itself goes first and copies follow, each pointing
     * at the list through slot 3 so that destroy returns it there.
     */
    public static Widget fillPool(final Widget pool, final Widget template) {
        pool.clearChildren();
        pool.addChild(template.setPool(pool));
        int i = 1;
        // i starts at 1 because template fills the first slot; a capacity of 4 adds 3 copies.
        while (i < pool.getChildCapacity()) {
            i++;
            pool.addChild(template.copy().setPool(pool));
        }
        return pool;
    }

    /**
     * State codes raised here: 0 chain change, 1 timer expired, 2 destroyed, 3 limits changed, 4
     * width changed in a layout pass (an Overlay rewraps its text to it), 5 shown changed, 6 other
     * layout pass. Sinks are called in the order they were added.
     */
    void fireState(final byte state) {
        this.onState(state);
        final Widget sinks = (Widget) this.getChildSlot(2);
        if (sinks != null) {
            // sinkCount is read once, so a sink added while this event runs is not called for it.
            final int sinkCount = sinks.getRight();
            for (int i = 0; i < sinkCount; ++i) {
                ((EventSink) sinks.getChild(i)).onWidgetEvent(this, state);
            }
        }
    }

    private void refreshTree(final Canvas2 canvas2) {
        // Children refresh before their parent.
        final Object[] childArray = this.childArray();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            ((Widget) childArray[i]).refreshTree(canvas2);
        }
        this.onRefresh(canvas2);
    }

    private void releaseTree(final boolean clearRootLink) {
        final Object[] childArray = this.childArray();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            ((Widget) childArray[i]).releaseTree(clearRootLink);
        }
        // With true, clears the root link (slot 1) so isAttached becomes false; with false, runs
        // onDetach.
        if (!clearRootLink) {
            this.onDetach();
        } else {
            this.setChildAt(1, null);
        }
    }

    private void markTicking(final boolean ticking) {
        if (ticking) {
            // Sets 1048576 on this widget and every ancestor, the path that updateTime follows.
            for (Widget widget = this; widget != null; widget = widget.getParent()) {
                widget.setFlag(1048576, true);
            }
        } else {
            boolean childTicking = false;
            final Object[] childArray = this.childArray();
            for (int childCount = this.getChildCount(), j = 0; j < childCount; ++j) {
                // TICK_MASK includes 1048576, so a child with ticking descendants also keeps this
                // mark.
                if (((Widget) childArray[j]).hasFlag(TICK_MASK)) {
                    childTicking = true;
                    break;
                }
            }
            if (!childTicking) {
                this.setFlag(1048576, false);
            }
        }
    }

    private void hideOverlappingSiblings(final Widget ancestor, final Widget branch) {
        // Climbs through ancestors without flag 2 first, so levels are handled from the highest
        // one down to this branch's parent.
        if (!ancestor.hasFlag(2) && ancestor.hasParentLink()) {
            hideOverlappingSiblings(ancestor.getParent(), ancestor);
        }
        final Object[] childArray = ancestor.childArray();
        for (int childCount = ancestor.getChildCount(), i = 0; i < childCount; ++i) {
            final Widget sibling = (Widget) childArray[i];
            // Skips the branch holding the caller, so the widget never hides itself or its
            // ancestors.
            if (sibling != branch) {
                this.hideIfOverlapping(sibling);
            }
        }
    }

    private void attachTree(final Widget root, final Canvas2 canvas2) {
        // The root link is set before recursing and before the hooks, so onAttach can reach
        // getCanvas.
        this.setChildAt(1, root);
        final Object[] childArray = this.childArray();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            ((Widget) childArray[i]).attachTree(root, canvas2);
        }
        this.onAttach(canvas2);
        this.onRefresh(canvas2);
    }

    public void draw(final Canvas2 canvas2, final int x, final int y, final byte font, int color) {
        if (this.text != null) {
            // Asks the canvas whether the token's rectangle, at left and bottom plus x and y with
            // the measured width and height, is visible.
            if (canvas2.isVisibleRect(this.getLeft() + x, this.getBottom() + y, this.getTokenWidth(), this.getTokenHeight())) {
                // right 0 draws the whole text; otherwise the packed offset and length select a
                // range.
                if (this.right == 0) {
                    canvas2.drawText(font, this.text, color, this.getLeft() + x, this.getBottom() + y);
                } else {
                    canvas2.drawTextRange(font, this.text, this.textOffset(), this.textLength(), color, this.getLeft() + x, this.getBottom() + y);
                }
            }
        } else if (this.right != -1) {
            // An icon token: right is resolved to a frame before drawing.
            this.resolveIconRef(canvas2);
            canvas2.drawFrame(this.right, this.getLeft() + x, this.getBottom() + y);
        }
    }

    void measureToken(final Canvas2 canvas2, final byte font) {
        if (this.text != null) {
            // Measures the packed range with the given font; the result is kept in a byte.
            this.tokenWidth = (byte) canvas2.measureText((byte) 0, font, this.text, this.textOffset(), this.textLength());
            this.leadingSpace = (byte) canvas2.getFontMetric((byte) 2, font);
            this.trailingSpace = (byte) canvas2.getFontMetric((byte) 3, font);
        } else if (this.right != -1) {
            this.resolveIconRef(canvas2);
            this.tokenWidth = (byte) canvas2.getFrameWidth(this.right);
            this.leadingSpace = (byte) canvas2.getFrameHeight(this.right);
            this.trailingSpace = (byte) (this.leadingSpace - 1);
        }
    }

    /**
     * Widens this axis's cell window so it covers cellCount cells from firstCell. The first call allocates a
     * window of exactly that range. For example, a window at 2 with 3 cells asked to cover cell 0
     * gains 2 cells in front and becomes 0..4.
     */
    private void coverCells(final byte axis, final int firstCell, final int cellCount) {
        // nodes[2+axis] is only created by the else branch, which also allocates byteValues, so
        // byteValues is non-null here. Start and count are bytes, so the window start stays within
        // -128..127 and the count within 255.
        if (this.getNode(2 + axis) != null) {
            // Window starting at 2 with 3 cells, asked for cell 6 with count 1: addBefore 0,
            // addAfter 6 + 1 - 2 - 3 = 2.
            final int addBefore = Math.max(0, this.getFirstCell(axis) - firstCell);
            final int addAfter = Math.max(0, firstCell + cellCount - this.getFirstCell(axis) - this.getCellCount(axis));
            if (addBefore > 0 || addAfter > 0) {
                this.setSlotValue(2 + axis, Canvas2.expand((short[]) this.getNode(2 + axis), addBefore * 3, addAfter * 3));
                // New cells in front move the window start back by as many cells.
                this.byteValues[4 + axis] -= (byte) addBefore;
                this.byteValues[6 + axis] += (byte) (addAfter + addBefore);
            }
        } else {
            // First call: a window of exactly cellCount triples, all zero.
            this.setSlotValue(2 + axis, new short[cellCount * 3]);
            this.setFlagByte(4 + axis, firstCell);
            this.setFlagByte(6 + axis, cellCount);
        }
    }

    /**
     * The axis and part pick the bit: 64 or 128 for part 0, 256 or 512 otherwise. Only a real
     * change touches the parent's edge counts.
     */
    private void setCellFlag(final byte axis, final byte part, final boolean on) {
        final Widget parent = this.getParent();
        int flag;
        if (axis == 0) {
            if (part != 0) {
                flag = 256;
            } else {
                flag = 64;
            }
        } else if (part == 0) {
            flag = 128;
        } else {
            flag = 512;
        }
        // Only a real change flips the bit and moves the parent's count for the child's current
        // cell.
        if (this.hasFlag(flag) != on) {
            this.flags ^= flag;
            if (parent != null) {
                parent.countFlagged(axis, part, this.getGridCell(axis), on);
            }
        }
    }

    public final Widget setBorders(final int startX, final int startY, final int endX, final int endY) {
        // Uses | rather than || so both ends are written even when the first already changed.
        final boolean changedX = this.setFlagByte(0, Canvas2.clamp(startX, 0, 255)) | this.setFlagByte(2, Canvas2.clamp(endX, 0, 255));
        final boolean changedY = this.setFlagByte(1, Canvas2.clamp(startY, 0, 255)) | this.setFlagByte(3, Canvas2.clamp(endY, 0, 255));
        if (changedX) {
            this.updateBaseSize((byte) 0);
            // 32768 asks layoutPass to redistribute the x cells, since the inner area changed.
            this.markDirty(32768, true);
        }
        if (changedY) {
            this.updateBaseSize((byte) 1);
            this.markDirty(65536, true);
        }
        return this;
    }

    public final Widget setPreferredSize(final int width, final int height) {
        // -1 leaves an axis alone; values are clamped to 0..65535 and kept in a short that is read
        // back masked.
        if (width != -1 && this.setShortAt(4, (short) Canvas2.clamp(width, 0, 65535))) {
            this.updateBaseSize((byte) 0);
            // 40960 is 8192 | 32768: place this widget again and redistribute its x cells.
            this.markDirty(40960, true);
        }
        if (height != -1 && this.setShortAt(5, (short) Canvas2.clamp(height, 0, 65535))) {
            this.updateBaseSize((byte) 1);
            // 81920 is 16384 | 65536, the same for the y axis.
            this.markDirty(81920, true);
        }
        return this;
    }

    public final Widget setAlign(final byte alignX, final byte alignY) {
        if (this.setByteAt(2, alignX)) {
            // Only placement is redone, because cell extents do not depend on alignment.
            this.markDirty(8192, true);
        }
        if (this.setByteAt(3, alignY)) {
            this.markDirty(16384, true);
        }
        return this;
    }

    public final Widget setFillCell(final boolean fillX, final boolean fillY) {
        final boolean changedX = this.hasFlag(1024) != fillX;
        final boolean changedY = this.hasFlag(2048) != fillY;
        // Fill changes only how the widget sits in its cell, so only placement is marked.
        if (changedX) {
            this.flags ^= 1024;
            this.markDirty(8192, true);
        }
        if (changedY) {
            this.flags ^= 2048;
            this.markDirty(16384, true);
        }
        return this;
    }

    /**
     * The base size is the size set with setPreferredSize. When that is 0, it is the borders plus the
     * children's summed extent. A change updates the parent's cell maximum and reclamps the scroll
     * count.
     */
    private void updateBaseSize(final byte axis) {
        int baseSize = this.getPreferredSize(axis);
        if (baseSize == 0) {
            // Preferred size 0, borders 2 and 3, children extent 40: base size 45.
            baseSize = this.getBorderSum(axis) + this.getChildrenExtent(axis);
        }
        // Nothing more happens if the base size is unchanged, which ends the upward cascade
        // through updateCellExtent.
        if (this.setShortArrayAt(0 + axis, (short) baseSize)) {
            final Widget parent = this.getParent();
            if (parent != null) {
                parent.updateCellExtent(axis, this.getGridCell(axis), this, false);
            }
            // A new base size moves getMaxScroll, so the scroll count is clamped again.
            this.clampScroll(axis);
            this.markDirty((axis == 0) ? 8192 : 16384, true);
        }
    }

    private void setCellOnAxis(final byte axis, final int value) {
        final Widget parent = this.getParent();
        // Read before the write so the old cell's counts and extent can be undone.
        final int oldCell = this.getGridCell(axis);
        // Clamped to a signed byte, so cell 200 becomes 127.
        if (this.setByteAt(0 + axis, (byte) Canvas2.clamp(value, -128, 127)) && parent != null) {
            final int newCell = this.getGridCell(axis);
            // Widens the parent's window to include the new cell before any counts are written
            // there.
            parent.coverCells(axis, newCell, 1);
            if (this.isGrowable(axis)) {
                parent.countFlagged(axis, (byte) 0, oldCell, false);
                parent.countFlagged(axis, (byte) 0, newCell, true);
            }
            if (this.isShrinkable(axis)) {
                parent.countFlagged(axis, (byte) 2, oldCell, false);
                parent.countFlagged(axis, (byte) 2, newCell, true);
            }
            // removed = true forces a rescan of the old cell, and the child no longer matches it
            // because its cell byte already changed.
            parent.updateCellExtent(axis, oldCell, this, true);
            parent.updateCellExtent(axis, newCell, this, false);
            this.markDirty((axis == 0) ? 8192 : 16384, true);
            // The parent's cell sizes may have changed, so its cells are redistributed.
            parent.markDirty((axis == 0) ? 32768 : 65536, true);
        }
    }

    public final Widget setMargins(final int startX, final int startY, final int endX, final int endY) {
        final Widget parent = this.getParent();
        // Margins count toward the cell extent, so the parent's cell maximum is redone; | writes
        // both ends.
        if ((this.setByteAt(4, (byte) Canvas2.clamp(startX, -128, 127)) | this.setByteAt(6, (byte) Canvas2.clamp(endX, -128, 127))) && parent != null) {
            parent.updateCellExtent((byte) 0, this.getGridCell((byte) 0), this, false);
            this.markDirty(8192, true);
        }
        if ((this.setByteAt(5, (byte) Canvas2.clamp(startY, -128, 127)) | this.setByteAt(7, (byte) Canvas2.clamp(endY, -128, 127))) && parent != null) {
            parent.updateCellExtent((byte) 1, this.getGridCell((byte) 1), this, false);
            this.markDirty(16384, true);
        }
        return this;
    }

    /**
     * -1 skips an axis. Counts are clamped to 0..getMaxScroll, that is, how far the base size
     * exceeds the computed size.
     */
    public final Widget setScroll(final int x, final int y) {
        boolean changedX = false;
        if (x != -1) {
            // Horizontal scroll lives in byte 10, vertical scroll in short 7.
            if (this.setByteAt(10, (byte) Canvas2.clamp(x, 0, this.getMaxScroll((byte) 0)))) {
                changedX = true;
            } else {
                changedX = false;
            }
        }
        boolean changedY = false;
        if (y != -1) {
            changedY = this.setShortAt(7, (short) Canvas2.clamp(y, 0, this.getMaxScroll((byte) 1)));
        }
        // Any change on either axis gives one repaint and one state 3 event.
        if (changedX | changedY) {
            this.invalidatePaint();
            this.fireScrollChanged();
        }
        return this;
    }

    private void clampScroll(final byte axis) {
        if (axis == 0) {
            // Re-clamps after the limit moved: a max scroll falling from 100 to 40 cuts a count of
            // 70 to 40.
            if (this.setByteAt(10, (byte) Canvas2.clamp(this.getByteAt(10) & 0xFF, 0, this.getMaxScroll((byte) 0)))) {
                this.invalidatePaint();
            }
            // State 3 fires even if the count stayed, since the limit itself may have moved.
            this.fireScrollChanged();
        } else {
            if (this.setShortAt(7, (short) Canvas2.clamp(this.getShortAt(7) & 0xFFFF, 0, this.getMaxScroll((byte) 1)))) {
                this.invalidatePaint();
            }
            this.fireScrollChanged();
        }
    }

    public final int getScroll(final byte axis) {
        if (axis != 0) {
            return this.getShortAt(7) & 0xFFFF;
        }
        return this.getByteAt(10) & 0xFF;
    }

    public int getBaseSize(final byte axis) {
        // Before any base size was computed, falls back to the preferred size.
        if (this.spanValues != null) {
            return this.spanValues[0 + axis] & 0xFFFF;
        }
        return this.getPreferredSize(axis);
    }

    private int getChildrenExtent(final byte axis) {
        if (this.spanValues != null) {
            return this.spanValues[2 + axis] & 0xFFFF;
        }
        return 0;
    }

    public int getFirstCell(final byte axis) {
        if (this.byteValues != null) {
            // Signed, because cells may be negative.
            return this.byteValues[4 + axis];
        }
        return 0;
    }

    public final int getBorderSum(final byte axis) {
        if (this.byteValues != null) {
            return (this.byteValues[0 + axis] & 0xFF) + (this.byteValues[2 + axis] & 0xFF);
        }
        return 0;
    }

    public int getCellCount(final byte axis) {
        if (this.byteValues != null) {
            return this.byteValues[6 + axis] & 0xFF;
        }
        return 0;
    }

    public final int getBorderStart(final byte axis) {
        if (this.byteValues != null) {
            return this.byteValues[0 + axis] & 0xFF;
        }
        return 0;
    }

    public final int getBorderEnd(final byte axis) {
        if (this.byteValues != null) {
            return this.byteValues[2 + axis] & 0xFF;
        }
        return 0;
    }

    public boolean intersects(final Widget other) {
        // Inclusive edges, so rectangles sharing one pixel column intersect.
        return Math.max(this.left, other.left) <= Math.min(this.right, other.right) && Math.max(this.top, other.top) <= Math.min(this.bottom, other.bottom);
    }

    public Widget intersect(final Widget other) {
        // The result is empty when the two do not meet, and isEmpty then holds.
        this.left = (short) Math.max(this.left, other.left);
        this.top = (short) Math.max(this.top, other.top);
        this.right = (short) Math.min(this.right, other.right);
        this.bottom = (short) Math.min(this.bottom, other.bottom);
        return this;
    }

    public Widget union(final Widget other) {
        // An empty receiver takes other's bounds; an empty other leaves the receiver unchanged.
        if (this.isEmpty()) {
            this.copyBounds(other);
        } else if (!other.isEmpty()) {
            this.left = (short) Math.min(this.left, other.left);
            this.top = (short) Math.min(this.top, other.top);
            this.right = (short) Math.max(this.right, other.right);
            this.bottom = (short) Math.max(this.bottom, other.bottom);
        }
        return this;
    }

    public Widget runLayout() {
        final Widget rootParent = this.getRoot();
        if (rootParent != null) {
            // Repeats passes until the root's layout bits stay clear, since onState hooks and
            // sinks run during a pass can set new bits on widgets already visited.
            while ((rootParent.flags & LAYOUT_MASK) != 0x0) {
                rootParent.layoutPass(null);
            }
        }
        return this;
    }

    public final Widget removeFromParent() {
        final Widget parent = this.getParent();
        if (parent != null) {
            parent.removeChild(this);
        }
        return this;
    }

    public final Widget setTimer(final int time) {
        // Counted down by updateTime; mode 2 makes sure updateTime reaches this widget.
        this.setShortAt(6, (short) time);
        // A time of 0 or less is stored but leaves the tick mode as it was.
        if (time > 0) {
            this.setTickMode((byte) 2);
        }
        return this;
    }

    public final Widget setVisible(final boolean visible) {
        // Only a change reruns updateShown over the subtree.
        if (this.hasFlag(1) != visible) {
            this.setFlag(1, visible);
            this.updateShown();
        }
        return this;
    }

    private void propagateShown(final boolean parentShown) {
        final boolean shown = parentShown && this.hasFlag(1);
        if (this.isShown() != shown) {
            // Invalidates while still shown, because invalidatePaint does nothing for a widget
            // that is not shown.
            if (!shown) {
                this.invalidatePaint();
            }
            this.setFlag(4096, shown);
            if (shown) {
                // A newly shown widget with flag 2 hides overlapping flag-2 widgets elsewhere in
                // the tree.
                if (this.hasFlag(2) && this.hasParentLink()) {
                    hideOverlappingSiblings(this.getParent(), this);
                }
                this.invalidatePaint();
            } else {
                // A hidden widget gives up focus.
                this.setFocused(false);
            }
            this.fireState((byte) 5);
        }
        // Recurses into every child whether or not this widget changed.
        final Object[] childArray = this.childArray();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            ((Widget) childArray[i]).propagateShown(shown);
        }
    }

    private void layoutPass(final Widget parent) {
        if ((this.flags & LAYOUT_MASK) != 0x0) {
            int changesY = 0;
            int changesX;
            // changes holds bit 1 for a moved position and bit 2 for a new size, as placeInCell
            // returns them.
            if (this.hasFlag(8192)) {
                changesX = 0 | this.placeInCell(parent, (byte) 0);
            } else {
                changesX = 0;
            }
            // Any placement change, or an explicit 32768 mark, redistributes the x cells.
            if (changesX != 0 || this.hasFlag(32768)) {
                this.distributeSpace((byte) 0);
            }
            if (this.hasFlag(16384)) {
                changesY = 0 | this.placeInCell(parent, (byte) 1);
            }
            if (changesY != 0 || this.hasFlag(65536)) {
                this.distributeSpace((byte) 1);
            }
            // Cleared before the children run, so marks they set on ancestors through markDirty
            // lead runLayout into another pass.
            this.setFlag(LAYOUT_MASK, false);
            // A change of x size gets its own state 4; everything else reports 6.
            if ((changesX & 0x2) != 0x0) {
                this.fireState((byte) 4);
            } else {
                this.fireState((byte) 6);
            }
            if ((changesX | changesY) != 0x0) {
                this.invalidatePaint();
            }
            // Each child is placed against this widget's freshly distributed cell ends.
            final Object[] childArray = this.childArray();
            for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
                ((Widget) childArray[i]).layoutPass(this);
            }
        }
    }

    // Hides a shown widget that overlaps this one on both axes
    private void hideIfOverlapping(final Widget other) {
        boolean overlaps = other.isShown() && other.hasFlag(2);
        if (overlaps) {
            for (int i = 0; i <= 1; ++i) {
                // Per axis, this at 0 with size 10 and other at 10 with size 5 give start 10 and
                // end min(10, 15) = 10, so touching edges do not overlap.
                final int overlapStart = Math.max(this.getAbsolutePosition((byte) i), other.getAbsolutePosition((byte) i));
                if (overlapStart >= Math.min(this.getAbsolutePosition((byte) i) + this.getLayoutSize((byte) i), other.getAbsolutePosition((byte) i) + other.getLayoutSize((byte) i))) {
                    overlaps = false;
                    break;
                }
            }
        }
        if (overlaps) {
            other.setVisible(false);
            return;
        }
        // Only widgets that were not hidden are searched further, since hiding one hides its
        // subtree.
        final Object[] childArray = other.childArray();
        for (int childCount = other.getChildCount(), j = 0; j < childCount; ++j) {
            this.hideIfOverlapping((Widget) childArray[j]);
        }
    }

    private int placeInCell(final Widget parent, final byte axis) {
        final int cell = this.getGridCell(axis);
        int cellStart;
        int cellSize;
        if (parent != null) {
            // getCellEnd returns 0 for index -1, so the first cell of the window starts at 0.
            cellStart = parent.getCellEnd(axis, cell - parent.getFirstCell(axis) - 1);
            cellSize = parent.getCellEnd(axis, cell - parent.getFirstCell(axis)) - cellStart;
        } else {
            // A root fills its own base size, starting at 0.
            cellSize = this.getBaseSize(axis);
            cellStart = 0;
        }
        final int marginStart = this.getMarginStart(axis);
        // Cell from 10 to 50 with margins 2 and 3: available 35 and position 12.
        final int available = cellSize - marginStart - this.getMarginEnd(axis);
        int position = cellStart + marginStart;
        int size;
        if (!this.isFillCell(axis)) {
            size = Math.min(available, this.getBaseSize(axis));
            final int rest = available - size;
            final byte align = this.getAlign(axis);
            // With base 20 in that cell, rest is 15: align 0 gives position 19, align 2 gives 27,
            // other values keep 12.
            if (align != 0) {
                if (align == 2) {
                    position += rest;
                }
            } else {
                position += rest >> 1;
            }
        } else {
            // Fill takes all the space between the margins, ignoring the base size.
            size = available;
        }
        int changes = 0;
        // A new size moves getMaxScroll, so the scroll count is clamped again.
        if (this.setShortAt(2 + axis, size)) {
            this.clampScroll(axis);
            changes |= 0x2;
        }
        if (this.setShortAt(0 + axis, position)) {
            return changes | 0x1;
        }
        return changes;
    }

    public final Widget appendChild(final Widget child) {
        // A child attached elsewhere must be removed first; re-adding a child to its own parent
        // falls through to the contains check and does nothing.
        if (child.isAttached() && child.getParent() != this) {
            throw Canvas2.error(1110783302);
        }
        // Makes sure the child list exists.
        this.reserve(1);
        final Widget children = this.getChildren();
        if (!children.contains(child)) {
            child.setParentLink(this);
            // The child is listed before its cells are registered, because updateCellExtent scans the
            // list.
            children.addChild(child);
            // A new child needs a re-sort before the next read.
            this.setFlag(8, true);
            if (child.hasFlag(TICK_MASK)) {
                this.markTicking(true);
            }
            final int cellX = child.getGridCell((byte) 0);
            final int cellY = child.getGridCell((byte) 1);
            // The window covers the child's cell before its counts are added.
            this.coverCells((byte) 0, cellX, 1);
            if (child.isGrowable((byte) 0)) {
                this.countFlagged((byte) 0, (byte) 0, cellX, true);
            }
            if (child.isShrinkable((byte) 0)) {
                this.countFlagged((byte) 0, (byte) 2, cellX, true);
            }
            this.updateCellExtent((byte) 0, cellX, child, false);
            this.coverCells((byte) 1, cellY, 1);
            if (child.isGrowable((byte) 1)) {
                this.countFlagged((byte) 1, (byte) 0, cellY, true);
            }
            if (child.isShrinkable((byte) 1)) {
                this.countFlagged((byte) 1, (byte) 2, cellY, true);
            }
            this.updateCellExtent((byte) 1, cellY, child, false);
            // The child needs placement on both axes (24576 = 8192 | 16384) and the parent
            // redistribution on both (98304 = 32768 | 65536).
            child.markDirty(24576, true);
            this.markDirty(98304, true);
            child.invalidatePaint();
            this.invalidatePaint();
            // A new child starts outside the focus chain.
            child.setFocused(false);
            // For an attached parent, attachTree sets the root link on the whole subtree and
            // runs its onAttach and onRefresh hooks.
            if (this.isAttached()) {
                child.attachTree(this.getRoot(), this.getCanvas());
            }
            // Derives the child's shown flag from this parent.
            child.updateShown();
        }
        return this;
    }

    /**
     * The child leaves the chain and drops its parent link before the list removal. The list
     * removal comes before updateCellExtent, so the cell maximum is rescanned without this child.
     */
    public final Widget removeAt(final int index) {
        final Widget child = (Widget) this.getChildren().getChild(index);
        // Leaving the chain first clears the parent's focus slot if the child held it.
        child.setFocused(false);
        child.setParentLink(null);
        this.getChildren().removeChildAt(index);
        // The parent drops its ticking mark if no remaining child ticks.
        if (child.hasFlag(TICK_MASK)) {
            this.markTicking(false);
        }
        final int cellX = child.getGridCell((byte) 0);
        final int cellY = child.getGridCell((byte) 1);
        if (child.isGrowable((byte) 0)) {
            this.countFlagged((byte) 0, (byte) 0, cellX, false);
        }
        if (child.isShrinkable((byte) 0)) {
            this.countFlagged((byte) 0, (byte) 2, cellX, false);
        }
        this.updateCellExtent((byte) 0, cellX, child, true);
        if (child.isGrowable((byte) 1)) {
            this.countFlagged((byte) 1, (byte) 0, cellY, false);
        }
        if (child.isShrinkable((byte) 1)) {
            this.countFlagged((byte) 1, (byte) 2, cellY, false);
        }
        this.updateCellExtent((byte) 1, cellY, child, true);
        this.markDirty(98304, true);
        this.invalidatePaint();
        // With the parent link gone, updateShown falls back to isAttached, and the root link is
        // still set at this point.
        child.updateShown();
        child.returnToPool();
        if (this.isAttached()) {
            // Clears every root link in the subtree first, then runs onDetach over it, so onDetach
            // sees isAttached false.
            child.releaseTree(true);
            child.releaseTree(false);
        }
        return this;
    }

    public final void paintFrame() {
        final Widget rootParent = this.getRoot();
        if (rootParent != null && rootParent.isShown()) {
            final Canvas2 canvas = rootParent.getCanvas();
            // A screen whose size differs from the root's preferred size resizes the root and
            // forces a full redraw through paintTree(true).
            final boolean resized = canvas.getScreenWidth() != rootParent.getPreferredSize((byte) 0) || canvas.getScreenHeight() != rootParent.getPreferredSize((byte) 1);
            if (resized) {
                rootParent.setPreferredSize(canvas.getScreenWidth(), canvas.getScreenHeight());
            }
            this.runLayout();
            // The root's bits tell whether anything in the tree waits to be redrawn.
            if (rootParent.hasFlag(DIRTY_MASK)) {
                // Takes and clears the pending region: one widget, or the root itself once two
                // different targets were invalidated.
                final Widget region = (Widget) rootParent.getNode(7);
                rootParent.setSlotValue(7, null);
                canvas.beginFrame();
                if (canvas.isFullRepaint()) {
                    rootParent.refreshTree(canvas);
                }
                if (region != null) {
                    // Clips to the region's absolute rectangle so only that area is repainted.
                    canvas.clipRect(region.getAbsolutePosition((byte) 0), region.getAbsolutePosition((byte) 1), region.getLayoutSize((byte) 0), region.getLayoutSize((byte) 1), (byte) 1);
                }
                rootParent.paintTree(resized);
                canvas.endFrame();
            }
        }
    }

    private boolean paintTree(final boolean parentRedrawn) {
        // Both bits are cleared up front, so they record only work requested since this frame.
        final boolean childDirty = this.hasFlag(4194304);
        final boolean redraw = parentRedrawn || this.hasFlag(2097152);
        this.setFlag(DIRTY_MASK, false);
        // Hidden widgets and untouched branches are skipped; a redraw is passed down to the shown
        // descendants.
        if (this.isShown() && (childDirty || redraw)) {
            final int x = this.getPosition((byte) 0);
            final int y = this.getPosition((byte) 1);
            final int width = this.getLayoutSize((byte) 0);
            final int height = this.getLayoutSize((byte) 1);
            final Canvas2 canvas = this.getCanvas();
            // Flag 16 suppresses only the widget's own paint.
            if (redraw && !this.hasFlag(16)) {
                canvas.saveClip();
                if (canvas.clipRect(x, y, width, height, (byte) 0)) {
                    final int scrollX = this.getScroll((byte) 0);
                    final int scrollY = this.getScroll((byte) 1);
                    // Own content is drawn at the position minus the scroll counts.
                    canvas.translate(x - scrollX, y - scrollY, (byte) 1);
                    try {
                        this.onPaint(canvas);
                    } catch (Throwable t) {
                        // A failing onPaint is logged and the frame goes on.
                        Canvas2.log((byte) 1, 1479618899, this.getClass().getName(), t);
                    }
                    canvas.translate(-x + scrollX, -y + scrollY, (byte) 1);
                }
                canvas.restoreClip();
            }
            final int childCount = this.getChildCount();
            if (childCount > 0) {
                // Children are clipped to the area inside the borders and shifted by the leading
                // border and the scroll count. restoreClip is called whether or not clipRect
                // returned true.
                canvas.saveClip();
                if (canvas.clipRect(x + this.getBorderStart((byte) 0), y + this.getBorderStart((byte) 1), width - this.getBorderSum((byte) 0), height - this.getBorderSum((byte) 1), (byte) 0)) {
                    final int originX = x + this.getBorderStart((byte) 0) - this.getScroll((byte) 0);
                    final int originY = y + this.getBorderStart((byte) 1) - this.getScroll((byte) 1);
                    canvas.translate(originX, originY, (byte) 1);
                    final Object[] childArray = this.childArray();
                    for (int i = 0; i < childCount; ++i) {
                        ((Widget) childArray[i]).paintTree(redraw);
                    }
                    canvas.translate(-originX, -originY, (byte) 1);
                }
                canvas.restoreClip();
            }
        }
        // Reports whether this widget repainted.
        return redraw;
    }

    /**
     * Counts slot 6 down by elapsed. For example, 10 with elapsed 4 becomes 6, then 2, then fires state 1 and
     * stays at 0. Children are visited only while flag 1048576 marks a ticking descendant.
     */
    public final void updateTime(final int elapsed) {
        final int timer = this.getShortAt(6);
        if (timer > 0) {
            int remaining = (short) (timer - (short) elapsed);
            // Reaching 0 or below fires state 1 once and parks the timer at 0, which the timer > 0
            // test then skips.
            if (remaining <= 0) {
                this.fireState((byte) 1);
                remaining = 0;
            }
            this.setShortAt(6, remaining);
        }
        // Mode 2 always ticks; mode 1 only while flag 1 (visible) is set.
        if (this.hasFlag(524288) || (this.hasFlag(262144) && this.hasFlag(1))) {
            try {
                this.onTick(elapsed);
            } catch (Throwable t) {
                // Exceptions from onTick are rethrown wrapped with the class name.
                throw Canvas2.wrap(1313755731, this.getClass().getName(), t);
            }
        }
        if (this.hasFlag(1048576)) {
            final Object[] childArray = this.childArray();
            for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
                ((Widget) childArray[i]).updateTime(elapsed);
            }
        }
    }

    public final Widget findById(final int id) {
        // Depth-first in child order, returning the first match; widgets never given an id match
        // 0.
        if (this.getId() != id) {
            final Object[] childArray = this.childArray();
            for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
                final Widget found = ((Widget) childArray[i]).findById(id);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return this;
    }

    public final Widget reveal() {
        final Widget parent = this.getParent();
        if (parent != null) {
            // Ancestors are revealed first, so the recursion reaches the root, which runs layout
            // before any scroll is computed.
            parent.reveal();
            if (this.isAttached()) {
                for (int i = 0; i <= 1; ++i) {
                    // scroll is read once per axis, and both tests compare against this value.
                    final int scroll = parent.getScroll((byte) i);
                    final int start = this.getPosition((byte) i);
                    // A child starting before the visible area scrolls the parent back to the
                    // child's start.
                    if (start < scroll) {
                        parent.setScroll((i == 0) ? start : -1, (i == 1) ? start : -1);
                    }
                    // With parent size 100, no borders and scroll 0, a child at 150 with size 20
                    // gives 70, so the parent scrolls to 70.
                    final int endScroll = this.getPosition((byte) i) + this.getLayoutSize((byte) i) + this.getMarginEnd((byte) i) - parent.getLayoutSize((byte) i) - parent.getBorderEnd((byte) i);
                    if (endScroll > scroll) {
                        parent.setScroll((i == 0) ? endScroll : -1, (i == 1) ? endScroll : -1);
                    }
                }
            }
        } else if (this.isAttached()) {
            this.runLayout();
        }
        // Each level on the way back becomes visible, so the whole chain ends up visible.
        this.setVisible(true);
        return this;
    }

    public final Widget setFocused(final boolean focused) {
        final Widget parent = this.getParent();
        // In the chain, or a root: the focus below this widget is cut first.
        if (this.isParentsFocusChild()) {
            final Widget current = this.focusChild();
            if (current != null) {
                current.setFocused(false);
                this.setSlotValue(0, null);
            }
            // Losing focus also takes this widget out of its parent's chain.
            if (!focused && parent != null) {
                parent.setSlotValue(0, null);
            }
            // Goes on only when isFocused changes: gaining focus by cutting a chain below, or
            // losing it as the chain's end.
            if (focused != (current != null)) {
                return this;
            }
        } else {
            // Outside the chain, unfocusing has nothing to undo.
            if (!focused) {
                return this;
            }
            // Gaining focus scrolls the widget into view and makes it visible, then links the
            // chain from the root down to it.
            this.reveal();
            if (parent != null) {
                parent.setFocusChild(this);
            }
        }
        this.invalidatePaint();
        if (parent != null) {
            // Focus takes part in compare, so siblings are re-sorted.
            parent.setFlag(8, true);
        }
        // State 0 tells sinks that the chain changed.
        this.fireState((byte) 0);
        return this;
    }

    public final Widget setLayer(final int layer) {
        // Truncated to a byte; only a change re-sorts the parent's children.
        if (this.setByteAt(8, layer)) {
            final Widget parent = this.getParent();
            if (parent != null) {
                parent.setFlag(8, true);
            }
        }
        return this;
    }

    public static Widget findByTrailingSpace(final Widget[] array, final byte wanted) {
        for (int length = array.length, i = 0; i < length; ++i) {
            // Linear search returning the first token whose second metric equals wanted.
            if (array[i].trailingSpace == wanted) {
                return array[i];
            }
        }
        return null;
    }

    public final Widget copy() {
        Widget widget;
        try {
            // Needs an accessible no-argument constructor on the runtime class; failures are
            // wrapped.
            widget = (Widget) this.getClass().newInstance();
        } catch (Exception ex) {
            throw Canvas2.wrap(1379031617, ex);
        }
        this.copyTo(widget);
        return widget;
    }

    private Widget getRoot() {
        // Slot 1: the root of the attached tree, or null when detached.
        return (Widget) this.getChildSlot(1);
    }

    public final Widget getParent() {
        return (Widget) this.getChildSlot(0);
    }

    public final Widget setOpaque(final boolean opaque) {
        // Flag 4 makes this widget a stopping point for invalidatePaint and sorts it first among
        // siblings.
        if (this.hasFlag(4) != opaque) {
            this.setFlag(4, opaque);
            this.invalidatePaint();
            if (this.hasParentLink()) {
                this.getParent().setFlag(8, true);
            }
        }
        return this;
    }

    public final Widget setExclusive(final boolean exclusive) {
        if (this.hasFlag(2) != exclusive) {
            this.setFlag(2, exclusive);
            // Enabling flag 2 on a shown widget hides overlapping flag-2 widgets straight away.
            if (exclusive && this.hasFlag(4096) && this.hasParentLink()) {
                hideOverlappingSiblings(this.getParent(), this);
            }
        }
        return this;
    }

    protected void copyTo(final Widget target) {
        // Goes through the public setters so the target's dirty bits and its parent's counts
        // follow; the pool link is copied too, so a copy returns to the same pool.
        target.setAlign(this.getAlign((byte) 0), this.getAlign((byte) 1)).setVisible(this.hasFlag(1)).setExclusive(this.hasFlag(2)).setFillCell(this.isFillCell((byte) 0), this.isFillCell((byte) 1)).setFocused(this.isFocused())
                .setGridCell(this.getGridCell((byte) 0), this.getGridCell((byte) 1)).setGrowable(this.isGrowable((byte) 0), this.isGrowable((byte) 1)).setId(this.getId())
                .setMargins(this.getMarginStart((byte) 0), this.getMarginStart((byte) 1), this.getMarginEnd((byte) 0), this.getMarginEnd((byte) 1)).setPool((Widget) this.getChildSlot(3))
                .setBorders(this.getBorderStart((byte) 0), this.getBorderStart((byte) 1), this.getBorderEnd((byte) 0), this.getBorderEnd((byte) 1)).setOpaque(this.hasFlag(4)).setPreferredSize(this.getPreferredSize((byte) 0), this.getPreferredSize((byte) 1))
                .setScroll(this.getScroll((byte) 0), this.getScroll((byte) 1)).setShrinkable(this.isShrinkable((byte) 0), this.isShrinkable((byte) 1)).setLayer(this.getLayer());
        final int childCount = this.getChildCount();
        if (childCount > 0) {
            target.reserve(childCount);
            // Gives the target the source's cell window before the children arrive, so empty cells
            // at the ends carry over.
            target.setCellWindow(this.getFirstCell((byte) 0), this.getFirstCell((byte) 1), this.getFirstCell((byte) 0) + this.getCellCount((byte) 0) - 1, this.getFirstCell((byte) 1) + this.getCellCount((byte) 1) - 1);
            final Object[] childArray = this.childArray();
            for (int i = 0; i < childCount; ++i) {
                // Children are deep-copied through copy, recursing down the subtree.
                target.appendChild(((Widget) childArray[i]).copy());
            }
        }
    }

    public final Widget findChild(final int x, final int y) {
        final Object[] childArray = this.childArray();
        for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
            final Widget child = (Widget) childArray[i];
            // Returns the first child in sorted order whose cell matches on both axes.
            if (child.getGridCell((byte) 0) == x && child.getGridCell((byte) 1) == y) {
                return child;
            }
        }
        return null;
    }

    // Counts flagged children per cell; marks dirty when a count leaves or returns to zero
    private void countFlagged(final byte axis, final byte part, final int cell, final boolean add) {
        // Cell indices are relative to the window start in byteValues[4+axis]. Each count is one
        // byte, high byte for part 0 and low byte otherwise, so it wraps past 255.
        final int index = cell - this.getFirstCell(axis);
        final int oldCount = this.getFlaggedCount(axis, part, index);
        int newCount;
        if (add) {
            newCount = oldCount + 1;
            // A count going from 0 to 1 adds a cell to those sharing free space, so the parent
            // redistributes.
            if (oldCount == 0) {
                this.markDirty((axis == 0) ? 32768 : 65536, true);
            }
        } else {
            newCount = oldCount - 1;
            // A count reaching 0 removes the cell from that sharing, so the parent redistributes.
            if (newCount == 0) {
                this.markDirty((axis == 0) ? 32768 : 65536, true);
            }
        }
        final short[] cellData = (short[]) this.nodes[2 + axis];
        final int countsIndex = index * 3 + 2;
        if (part != 0) {
            // Keeps the other byte and replaces this one.
            cellData[countsIndex] = (short) ((cellData[countsIndex] & 0xFF00) + (newCount & 0xFF));
        } else {
            cellData[countsIndex] = (short) ((cellData[countsIndex] & 0xFF) + (newCount << 8));
        }
    }

    /**
     * Keeps slot cell*3 of the cell triple equal to the largest extent (base size plus both margins)
     * among the children in that cell. It also keeps spanValues[2+axis] equal to the sum of those
     * maxima.
     */
    private void updateCellExtent(final byte axis, final int cell, final Widget child, final boolean removed) {
        final int oldExtent = this.getCellExtent(axis, cell - this.getFirstCell(axis));
        // Extent includes margins: base 20 with margins 2 and 3 gives 25.
        int extent = child.getBaseSize(axis) + child.getMarginStart(axis) + child.getMarginEnd(axis);
        // A larger extent is the new maximum outright; a removal or a non-growing change needs a
        // rescan, since the old maximum may have come from this child.
        if (removed || extent <= oldExtent) {
            final Object[] childArray = this.childArray();
            extent = 0;
            for (int childCount = this.getChildCount(), i = 0; i < childCount; ++i) {
                final Widget sibling = (Widget) childArray[i];
                if (sibling.getGridCell(axis) == cell) {
                    extent = Math.max(extent, sibling.getBaseSize(axis) + sibling.getMarginStart(axis) + sibling.getMarginEnd(axis));
                }
            }
        }
        if (oldExtent != extent) {
            final int readIndex = 2 + axis;
            final short[] spanValues = this.spanValues;
            final int writeIndex = 2 + axis;
            short oldTotal;
            if (spanValues != null) {
                oldTotal = spanValues[readIndex];
            } else {
                oldTotal = 0;
            }
            // Adjusts the running sum by the difference: cells 20 and 30, with the second becoming
            // 40, move the sum from 50 to 60.
            this.setShortArrayAt(writeIndex, oldTotal + extent - oldExtent);
            ((short[]) this.nodes[2 + axis])[(cell - this.getFirstCell(axis)) * 3] = (short) extent;
            // The sum feeds this widget's base size, which can cascade to its own parent.
            this.updateBaseSize(axis);
            this.markDirty((axis == 0) ? 32768 : 65536, true);
        }
    }

    private void distributeSpace(final byte axis) {
        if (this.getChildCount() > 0) {
            final Object[] childArray = this.childArray();
            // Free space inside the borders beyond what the cells need; negative means the cells
            // do not fit.
            final int freeSpace = this.getLayoutSize(axis) - this.getChildrenExtent(axis) - this.getBorderSum(axis);
            int part;
            if (freeSpace >= 0) {
                // Extra space goes to cells with growable children, a shortfall to cells with
                // shrinkable ones.
                part = 0;
            } else {
                part = 2;
            }
            int flaggedCells = 0;
            for (int cellCount = this.getCellCount(axis), i = 0; i < cellCount; ++i) {
                if (this.getFlaggedCount(axis, (byte) part, i) > 0) {
                    ++flaggedCells;
                }
            }
            // A shortfall may be taken by at most one cell; two or more throw.
            if (part == 2 && flaggedCells > 1) {
                throw Canvas2.error(1313034322);
            }
            int share;
            int remainder;
            int step;
            if (flaggedCells > 0) {
                // Free 16 over three growable cells gives share 5 and remainder 1.
                share = freeSpace / flaggedCells;
                remainder = freeSpace % flaggedCells;
                step = Canvas2.sign(remainder);
            } else {
                share = 0;
                step = 0;
                remainder = 0;
            }
            int end = 0;
            for (int cellCount = this.getCellCount(axis), j = 0; j < cellCount; ++j) {
                end += this.getCellExtent(axis, j);
                if (flaggedCells > 0 && this.getFlaggedCount(axis, (byte) part, j) > 0) {
                    end += share;
                    // The remainder goes out one pixel per flagged cell from the first while
                    // positive, so cells of 20, 30 and 30 end at 26, 61 and 96.
                    if (remainder > 0) {
                        remainder -= step;
                        end += step;
                    }
                }
                // A changed end is stored complemented (~end, so 5 becomes -6). The negative value
                // marks the cell as moved for the next loop.
                if (end != this.getCellEnd(axis, j)) {
                    this.setCellEnd(axis, j, ~end);
                }
            }
            for (int firstCell = this.getFirstCell(axis), childCount = this.getChildCount(), k = 0; k < childCount; ++k) {
                final Widget child = (Widget) childArray[k];
                final int cell = child.getGridCell(axis) - firstCell;
                // A child moves if its own cell's end or the previous cell's end, its start,
                // changed.
                if (cell > 0 && this.getCellEnd(axis, cell - 1) < 0 || this.getCellEnd(axis, cell) < 0) {
                    // propagate false: this widget is mid-pass and visits its children next, so
                    // ancestors need no mark.
                    child.markDirty((axis == 0) ? 8192 : 16384, false);
                }
            }
            // Undoes the complement so the stored ends are plain again.
            for (int cellCount = this.getCellCount(axis), l = 0; l < cellCount; ++l) {
                final int storedEnd = this.getCellEnd(axis, l);
                if (storedEnd < 0) {
                    this.setCellEnd(axis, l, ~storedEnd);
                }
            }
        }
    }

    public final void invalidatePaint() {
        if (this.isAttached() && this.isShown()) {
            // Climbs to the nearest ancestor-or-self with flag 4; with none, the target becomes
            // the topmost widget.
            Widget candidate = this;
            Widget target;
            do {
                target = candidate;
                if (target.hasFlag(4)) {
                    break;
                }
                candidate = target.getParent();
            } while (candidate != null);
            // Marks the ancestors so paintTree descends to the target.
            for (Widget parent = target.getParent(); parent != null; parent = parent.getParent()) {
                parent.setFlag(4194304, true);
            }
            target.setFlag(2097152, true);
            final Widget rootParent = this.getRoot();
            final Widget region = (Widget) rootParent.getNode(7);
            // Keeps one pending region: the first target, or the whole root once a second,
            // different target appears.
            if (region != null) {
                if (region != target) {
                    rootParent.setSlotValue(7, rootParent);
                }
            } else {
                rootParent.setSlotValue(7, target);
            }
            // Later siblings in the same grid cell are drawn over the target, so they are marked
            // for redraw too, at every level up to the root.
            Widget node = target;
            Widget nodeParent;
            do {
                nodeParent = node.getParent();
                if (nodeParent != null) {
                    final int cellX = node.getGridCell((byte) 0);
                    final int cellY = node.getGridCell((byte) 1);
                    final Object[] childArray = nodeParent.childArray();
                    final Widget children = nodeParent.getChildren();
                    int index;
                    if (children == null) {
                        index = -1;
                    } else {
                        index = children.indexOf(node);
                    }
                    // Starts after the node's index, because only siblings painted later can cover
                    // it.
                    for (int childCount = nodeParent.getChildCount(), i = index + 1; i < childCount; ++i) {
                        final Widget sibling = (Widget) childArray[i];
                        if (sibling.isShown() && sibling.getGridCell((byte) 0) == cellX && sibling.getGridCell((byte) 1) == cellY) {
                            sibling.setFlag(2097152, true);
                        }
                    }
                    node = nodeParent;
                }
            } while (nodeParent != null);
        }
    }

    public final boolean accepts(final char c) {
        // The focus child gets the character first; this widget's onChar runs only if the chain
        // below declines.
        if (this.nodes != null) {
            final Widget chainChild = (Widget) this.nodes[0];
            if (chainChild != null && chainChild.accepts(c)) {
                return true;
            }
        }
        return this.onChar(c);
    }

    public final boolean isDown(final byte key) {
        // Keys go down the focus chain first, so the deepest focused widget answers before its
        // ancestors.
        if (this.nodes != null) {
            final Widget chainChild = (Widget) this.nodes[0];
            if (chainChild != null && chainChild.isDown(key)) {
                return true;
            }
        }
        try {
            return this.onKeyDown(key);
        } catch (Throwable t) {
            // Exceptions from the hook are rethrown wrapped with the class name.
            throw Canvas2.wrap(1264005208, this.getClass().getName(), t);
        }
    }

    public final boolean isUp(final byte key) {
        if (this.nodes != null) {
            final Widget chainChild = (Widget) this.nodes[0];
            if (chainChild != null && chainChild.isUp(key)) {
                return true;
            }
        }
        try {
            return this.onKeyUp(key);
        } catch (Throwable t) {
            throw Canvas2.wrap(825835856, this.getClass().getName(), t);
        }
    }
}
