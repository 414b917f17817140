/*
 * Shows a scrolling list whose row values sit in a flat cell table, while only a window of row
 * nodes, taken from an item factory's pool, is ever on screen. Scrolling refills those nodes with
 * other rows' data instead of creating more. Callers set columns, bindings and the factory, call
 * setRowCount to allocate cells and nodes, fill cells, then call refresh. select scrolls through
 * scrollToRow, which keeps firstIndex, the node window and each row's highlight bindings in step.
 * Changes are reported to registered Host listeners.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class ListView extends Widget implements Observable {
  /**
   * Row-major values: row r, column c is at r * columns + c, so with 3 columns row 2, column 1 is
   * slot 7.
   */
  private Object[] cells;
  
  /**
   * Per-row key that selects and activates that row in onKeyDown; null until setRowKey runs.
   */
  private byte[] rowKeys;
  
  /**
   * Per-row bits: bit 1 makes the confirm key fire event 2 instead of activating the row, and bit
   * 2 makes moveSelection skip the row.
   */
  private byte[] rowFlags;
  
  // Two entries per column: child id, value type.
  private int[] columnSpec;
  
  /**
   * Pool whose children are popped to become row nodes.
   */
  private Widget itemFactory;
  
  // Four entries per binding: type, child id, selected value, normal value.
  private int[] bindings;
  
  /**
   * Container holding the Host listeners; null while none are registered.
   */
  private Widget listeners;
  
  private int size;
  
  private int selected;
  
  /**
   * Row shown by the first node of the window.
   */
  private int firstIndex;
  
  private int columns;
  
  /**
   * Upper bound on row nodes; visibleCount is the smaller of this and size.
   */
  private int capacity;
  
  private FrameSprite cursor;
  
  private boolean cursorEnabled;
  
  /**
   * Image ids resolved in loadResources and drawn by paintOverlay.
   */
  private short upArrow;
  
  private short downArrow;
  
  private int visibleCount;
  
  private int tickCounter;
  
  /**
   * True when every measured row has the same height, which lets pageSize work from sizes[0].
   */
  private boolean uniformSizes;
  
  /**
   * Measured height of each row, filled by refresh(true); the paging methods need it.
   */
  private short[] sizes;
  
  /**
   * The value -2 turns separator lines off.
   */
  private int separatorColor;
  
  /**
   * Sum of all entries in sizes.
   */
  private int totalSize;
  
  public int getSize() {
    return this.size;
  }
  
  public int getSelected() {
    return this.selected;
  }
  
  /**
   * With firstIndex 5 and visibleCount 4 this is 8.
   */
  private int lastVisible() {
    return this.firstIndex + this.visibleCount - 1;
  }
  
  /**
   * Narrows any integral boxed value to int, truncating a Long; any other object, null included,
   * gives 0.
   */
  private static int asInt(Object object) {
    if (object instanceof Byte)
      return ((Byte)object).intValue(); 
    if (object instanceof Short)
      return ((Short)object).intValue(); 
    if (object instanceof Integer)
      return ((Integer)object).intValue(); 
    if (object instanceof Long)
      return (int)((Long)object).longValue(); 
    return 0;
  }
  
  public ListView() {
    super(false);
    setTickMode((byte)1);
    this.separatorColor = -2;
  }
  
  protected void copyTo(Widget target) {
    super.copyTo(target);
    ((ListView)target).setCursorEnabled(this.cursorEnabled);
  }
  
  public void setSeparatorColor(int color) {
    this.separatorColor = color;
  }
  
  public ListView setColumns(int count) {
    this.columns = count;
    // Changing the column count drops the cell table, so setRowCount must run again before any
    // setCell.
    this.columnSpec = new int[count << 1];
    this.cells = null;
    return this;
  }
  
  public ListView setBindingCount(int count) {
    // Four ints per binding, so count 3 allocates 12; unset bindings keep type 0, which
    // applyBindings ignores.
    this.bindings = new int[count << 2];
    return this;
  }
  
  public Object getSelectedCell(int column) {
    return getCell(this.selected, column);
  }
  
  // Row nodes carry their row index in property 1.
  private Widget rowNode(int row) {
    return findChild(1, row);
  }
  
  public ListView setItemFactory(Widget factory, int capacity) {
    this.capacity = capacity;
    this.itemFactory = factory;
    return this;
  }
  
  public ListView setColumn(int column, int childId, byte type) {
    this.columnSpec[column << 1] = childId;
    this.columnSpec[(column << 1) + 1] = type;
    return this;
  }
  
  public ListView setCell(int row, int column, Object value) {
    // cells is null after clear or setColumns until setRowCount allocates it again.
    this.cells[row * this.columns + column] = value;
    return this;
  }
  
  public Object getCell(int row, int column) {
    return this.cells[row * this.columns + column];
  }
  
  public ListView setBinding(int index, byte type, int childId, int selectedValue, int normalValue) {
    // index <<= 2 turns the binding number into its base slot, so binding 2 writes slots 8 to 11.
    this.bindings[index <<= 2] = type;
    this.bindings[index + 1] = childId;
    this.bindings[index + 2] = selectedValue;
    this.bindings[index + 3] = normalValue;
    return this;
  }
  
  // Observable: a list keeps its selection, so there is no cursor to clear (Grid clears one).
  public void clearSelection() {}
  
  // Observable: the selection of a list is its selected row (callers in the screens use select).
  public void setSelection(int row) {
    select(row);
  }
  
  // Row nodes come from the factory's pool (an object list whose entries point back to it through
  // slot 3): Widget.removeAt hands a removed row back to that pool (returnToPool). The cursor
  // sprite has no pool and is kept, since setRowCount appends it again.
  private void releaseRows() {
    while (getChildCount() > 0) {
      removeAt(0);
    } 
  }
  
  public ListView clear() {
    releaseRows();
    // No rows are left, so navigation and refresh find nothing to scroll to.
    this.size = this.visibleCount = this.firstIndex = this.selected = 0;
    this.cells = null;
    this.sizes = null;
    this.rowKeys = null;
    this.rowFlags = null;
    return this;
  }
  
  /**
   * True while rows lie beyond the node window, or while the base widget can still scroll inside
   * it.
   */
  public boolean canScrollForward(byte axis) {
    if (lastVisible() < this.size - 1 || super.canScrollForward(axis))
      return true; 
    return false;
  }
  
  public boolean canScrollBack(byte axis) {
    if (this.firstIndex > 0 || super.canScrollBack(axis))
      return true; 
    return false;
  }
  
  /**
   * The highlight shows while the list is focused, and at all times once a cursor sprite exists.
   */
  private boolean isCursorVisible() {
    if (isFocused() || this.cursor != null)
      return true; 
    return false;
  }
  
  // Nudges the cursor back and forth every 350 time units while focused.
  protected void onTick(int elapsed) {
    // The remainder is kept, so 400 elapsed triggers one nudge and leaves 50 toward the next.
    if (this.cursor != null && isFocused() && (this.tickCounter += elapsed) >= 350) {
      this.tickCounter %= 350;
      // A start margin of 0 gives shift 1 and a margin of 1 gives 0, so the cursor alternates by
      // one unit.
      int shift = 1 - this.cursor.getMarginStart((byte)0);
      this.cursor.setMargins(shift, 0, -shift, 0);
    } 
  }
  
  private void revealRow(int row) {
    Widget node = rowNode(row);
    if (node != null)
      node.reveal(); 
  }
  
  // Moves the selection by delta, skipping rows flagged with bit 2; when every row has it, the
  // search stops back at the selected row.
  private void moveSelection(int delta) {
    if (this.size > 0) {
      int j = this.selected;
      do {
        j = Canvas2.wrap(j + delta, this.size);
      } while (this.rowFlags != null && (this.rowFlags[j] & 2) != 0 && j != this.selected);
      select(j);
    } 
  }
  
  public ListView setFlag(int row, byte flag, boolean on) {
    // Sized from the current row count on first use; setRowCount and clear drop it, so flags are
    // set after setRowCount.
    if (this.rowFlags == null)
      this.rowFlags = new byte[this.size]; 
    if (!on) {
      // flag ^ 0xFFFFFFFF is the complement of flag, so only the given bits are cleared.
      this.rowFlags[row] = (byte)(this.rowFlags[row] & (flag ^ 0xFFFFFFFF));
      return this;
    } 
    this.rowFlags[row] = (byte)(this.rowFlags[row] | flag);
    return this;
  }
  
  public ListView setRowKey(int row, byte key) {
    if (this.rowKeys == null) {
      // Every row starts with -1, meaning no key, so only assigned rows match in onKeyDown.
      this.rowKeys = new byte[this.size];
      for (int i = 0, j = this.rowKeys.length; i < j; i++)
        this.rowKeys[i] = -1; 
    } 
    this.rowKeys[row] = key;
    return this;
  }
  
  /**
   * Events are sent with 0 for a selection change, 1 for an activated row, and 2 (with row 0) from
   * key 17 or from confirm on a row with bit 1 set.
   */
  private void fireEvent(byte event, int row) {
    if (this.listeners != null)
      for (int i = 0, count = this.listeners.getRight(); i < count; i++)
        ((Host)this.listeners.getChild(i)).onEvent(this, event, row);  
  }
  
  public void removeListener(Host listener) {
    // The container is dropped once empty, so fireEvent skips the loop.
    if (this.listeners != null && this.listeners.remove(listener) && this.listeners.getRight() == 0)
      this.listeners = null; 
  }
  
  public void addListener(Host listener) {
    if (this.listeners == null)
      this.listeners = new Widget(3); 
    this.listeners.addChild(listener);
  }
  
  public ListView setCursorEnabled(boolean enabled) {
    if (this.cursorEnabled != enabled) {
      this.cursorEnabled = enabled;
      if (!enabled) {
        // Disabling assumes a cursor exists; cursorEnabled is only set true alongside creating one.
        this.cursor.destroy();
        this.cursor = null;
      } else {
        this.cursor = new FrameSprite(false);
        this.cursor.setMode(2).setAlign((byte)1, (byte)0).setLayer(1);
        // While detached the image is set later by loadResources.
        if (isAttached())
          this.cursor.setFrame(getCanvas().getImageId("Hand")); 
      } 
    } 
    return this;
  }
  
  protected void loadResources(Canvas2 core) {
    if (this.cursor != null)
      this.cursor.setFrame(core.getImageId("Hand")); 
    this.upArrow = core.getImageId("ArrowUp");
    this.downArrow = core.getImageId("ArrowDown");
    // Resources can arrive after the selection was made, so the selected row is revealed and
    // highlighted again here.
    revealRow(this.selected);
    applyBindings(this.selected, isCursorVisible());
  }
  
  protected void onState(byte state) {
    // In state 0 the selected row's highlight, the cursor visibility and every visible row's
    // toggle (child id 10) follow the focus.
    if (state == 0) {
      applyBindings(this.selected, isCursorVisible());
      if (this.cursor != null)
        this.cursor.setVisible(isFocused()); 
      int row = this.firstIndex;
      for (int last = lastVisible(); row <= last; row++) {
        Widget node = rowNode(row);
        if (node != null) {
          SoftKey toggle = (SoftKey)node.findById(10);
          if (toggle != null)
            toggle.setPressed(isFocused()); 
        } 
      } 
    } 
  }
  
  protected void paintOverlay(Canvas2 core) {
    if (this.cursorEnabled) {
      // The arrows are placed from the current vertical scroll, so they sit at the visible top and
      // bottom edges.
      int top = getScroll((byte)1);
      if (canScrollBack((byte)1))
        core.drawFrame(this.upArrow, 1, top + 1); 
      if (canScrollForward((byte)1))
        core.drawImage(this.downArrow, 1, top + getLayoutSize((byte)1) - 1, 8); 
      core.flush();
    } 
    if (this.separatorColor != -2) {
      int first = this.firstIndex;
      // row < last skips the last visible row, so lines fall only between rows: four visible rows
      // give three lines.
      for (int last = lastVisible(), row = first; row < last; row++) {
        Widget node = rowNode(row);
        if (node != null) {
          int y = node.getPosition((byte)1) + node.getLayoutSize((byte)1);
          core.drawLine(this.separatorColor, 0, y, getLayoutSize((byte)0), y);
        } 
      } 
    } 
  }
  
  /**
   * Row keys are matched before navigation. Key 0 moves up, 2 moves down, 16 confirms the selected
   * row and 17 fires event 2. Any other key returns false so the caller can handle it.
   */
  protected boolean onKeyDown(byte key) {
    if (this.rowKeys != null)
      for (int row = 0, count = this.size; row < count; row++) {
        if (this.rowKeys[row] == key) {
          select(row);
          fireEvent((byte)1, row);
          return true;
        } 
      }  
    if (key != 0) {
      if (key == 2) {
        moveSelection(1);
      } else if (key == 16) {
        if (this.rowFlags != null && (this.rowFlags[this.selected] & 0x1) != 0) {
          fireEvent((byte)2, 0);
        } else {
          fireEvent((byte)1, this.selected);
        } 
      } else {
        if (key == 17) {
          fireEvent((byte)2, 0);
          return true;
        } 
        return false;
      } 
      return true;
    } 
    moveSelection(-1);
    return true;
  }
  
  /**
   * Reads sizes, so refresh(true) must have run for any list that has rows.
   */
  public int maxRowSize() {
    int i = 0;
    for (int row = 0; row < this.size; row++)
      i = Math.max(i, this.sizes[row]); 
    return i;
  }
  
  /**
   * With uniform rows of 20, 5 visible and a 120-high view, the page is min(100, 120) = 100.
   */
  private int pageSize() {
    int i = getLayoutSize((byte)1);
    if (this.uniformSizes && this.sizes.length > 0)
      i = Math.min(this.visibleCount * this.sizes[0], i); 
    return i;
  }
  
  public int pageCount() {
    if (this.sizes == null)
      throw Canvas2.error(1380275760); 
    // Ceiling division: a totalSize of 250 in a 100-high view gives (250 + 99) / 100 = 3 pages.
    return (this.totalSize + getLayoutSize((byte)1) - 1) / getLayoutSize((byte)1);
  }
  
  public int currentPage() {
    if (this.sizes == null)
      throw Canvas2.error(1380275760); 
    int pageHeight = pageSize();
    int offset = 0;
    for (int row = 0; row < this.firstIndex; row++)
      offset += this.sizes[row]; 
    // offset is the height of the rows above the window plus the scroll inside it; with a 100-high
    // page, 0 gives page 1 and 100 gives page 2.
    return (offset + getScroll((byte)1) + pageHeight - 1) / pageHeight + 1;
  }
  
  public void showPage(int page) {
    if (this.sizes != null) {
      int pageHeight = pageSize();
      // Pages are numbered from 1: page 3 with height 100 targets offset 200, clamped so the last
      // page still fills the view.
      int offset = Canvas2.clamp(pageHeight * (page - 1), 0, this.totalSize - pageHeight);
      // Find the row that contains the target offset.
      int row = 0;
      for (int remaining = offset; row < this.size && remaining >= this.sizes[row]; remaining -= this.sizes[row], row++) {}
      int k = 0;
      scrollToRow(row);
      // After the window moves, the heights of the rows before firstIndex are subtracted so the
      // scroll is relative to the first node.
      while (k < this.firstIndex)
        offset -= this.sizes[k++]; 
      setScroll(0, offset);
    } else {
      throw Canvas2.error(1380275760);
    } 
  }
  
  public ListView setRowCount(int count) {
    this.size = count;
    // Any previous cells are discarded and every new cell starts null.
    this.cells = new Object[this.size * this.columns];
    releaseRows();
    // With 50 rows and capacity 8, only 8 nodes are taken from the pool.
    this.visibleCount = Math.min(this.size, this.capacity);
    // One extra slot is kept for the cursor sprite.
    reserve(this.visibleCount + ((this.cursor == null) ? 0 : 1));
    setCellWindow(0, 0, 1, this.visibleCount - 1);
    for (int row = 0; row < this.visibleCount; row++) {
      Widget item;
      try {
        // An empty pool raises NoSuchElementException, which is rethrown as a Canvas2 error.
        item = (Widget)this.itemFactory.popChild();
      } catch (NoSuchElementException e) {
        throw Canvas2.wrap(1261979206, e);
      } 
      // Tags the node with its row so rowNode can find it.
      item.setGridCell(1, row);
      appendChild(item);
    } 
    if (this.cursor != null)
      appendChild(this.cursor); 
    // Keys and flags are dropped because their arrays were sized for the old row count.
    this.firstIndex = 0;
    this.selected = 0;
    this.rowKeys = null;
    this.rowFlags = null;
    return this;
  }
  
  public ListView refresh(boolean measure) {
    Widget node;
    if (measure) {
      node = rowNode(this.firstIndex);
      this.sizes = new short[this.size];
      this.totalSize = 0;
      this.uniformSizes = true;
      for (int row = 0; row < this.size; row++) {
        int extent;
        // Every row is measured through the first visible row's node, which is refilled by the loop
        // below.
        fillRow(node, row);
        node.runLayout();
        this.sizes[row] = (short)(extent = node.getLayoutSize((byte)1));
        this.totalSize += extent;
        // Heights are compared as the shorts they are stored as, and one differing pair clears
        // uniformSizes for the rest of the loop.
        if (row > 0 && this.uniformSizes && this.sizes[row - 1] != (short)extent)
          this.uniformSizes = false; 
      } 
    } 
    // The row nodes hold the rows in view, which start at firstIndex once the list has scrolled.
    for (int row = this.firstIndex, last = lastVisible(); row <= last; row++) {
      fillRow(rowNode(row), row);
      applyBindings(row, false);
    } 
    // Starting from the last row lets moveSelection(1) land on the first row not flagged with bit
    // 2 and report the change through select.
    this.selected = this.size - 1;
    moveSelection(1);
    // Only a list at row 0 resets its pixel scroll; a scrolled list keeps its offset.
    if (this.firstIndex == 0)
      setScroll(0, 0); 
    return this;
  }
  
  /**
   * The index is wrapped into range first. When it lies outside the window, the window moves just
   * enough to hold it: with 5 visible rows and firstIndex 0, selecting 7 scrolls to row 3, making
   * 7 the last visible row.
   */
  public void select(int index) {
    if (this.size != 0) {
      index = Canvas2.wrap(index, this.size);
      if (this.cursor != null)
        this.cursor.setGridCell(0, index); 
      if (this.selected != index) {
        if (index <= lastVisible()) {
          if (index < this.firstIndex)
            scrollToRow(index); 
        } else {
          scrollToRow(index - this.visibleCount + 1);
        } 
        // Runs while selected still names the old row; scrollToRow above also used the old value,
        // so the new row is highlighted only here.
        if (isCursorVisible()) {
          applyBindings(this.selected, false);
          applyBindings(index, true);
        } 
        this.selected = index;
        revealRow(index);
        fireEvent((byte)0, index);
      } 
    } 
  }
  
  // Reuses the row nodes that scroll out of view for the rows that scroll in.
  private void scrollToRow(int row) {
    // Keeps a full window: with 20 rows and 5 visible, first is at most 15.
    int first = Canvas2.clamp(row, 0, this.size - this.visibleCount);
    if (first != this.firstIndex) {
      int max = Math.max(this.firstIndex, first);
      int min = Math.min(lastVisible(), first + this.visibleCount - 1);
      int source;
      int target;
      int count;
      // max..min is where the old and new windows overlap, and only the nodes outside it are
      // refilled. With 5 visible, moving from 0 to 2 gives max 2, min 4 and count 2, so the nodes
      // of rows 0 and 1 become rows 5 and 6. With no overlap every node is refilled in order.
      if (max <= min) {
        if (first < this.firstIndex) {
          source = min + 1;
          target = first;
        } else {
          target = min + 1;
          source = this.firstIndex;
        } 
        count = this.visibleCount - min + max - 1;
      } else {
        target = first;
        source = this.firstIndex;
        count = this.visibleCount;
      } 
      for (int j = 0; j < count; j++) {
        int index = target + j;
        Widget node = rowNode(source + j);
        node.setGridCell(1, index);
        fillRow(node, index);
        boolean highlighted;
        if (this.selected == index && isCursorVisible()) {
          highlighted = true;
        } else {
          highlighted = false;
        } 
        applyBindings(index, highlighted);
      } 
      this.firstIndex = first;
      // The arrows and separators depend on firstIndex, so the widget is repainted.
      invalidatePaint();
    } 
  }
  
  /**
   * Column types are 2 for a sprite frame from an Integer, 1 for a String as text, 3 for a number
   * shown as text and 4 for a SoftKey index. Other types, and columns whose child id is not found
   * in the node, leave the node unchanged.
   */
  private void fillRow(Widget row, int index) {
    for (int base = index * this.columns, column = 0; column < this.columns; column++) {
      Widget child;
      if ((child = row.findById(this.columnSpec[column << 1])) != null) {
        int typeSlot = (column << 1) + 1;
        Object value = this.cells[base + column];
        if (this.columnSpec[typeSlot] == 2) {
          ((FrameSprite)child).setFrame(((Integer)value).shortValue());
        } else if (this.columnSpec[typeSlot] == 1) {
          ((Element)child).setText((String)value);
        } else if (this.columnSpec[typeSlot] == 3) {
          ((Element)child).setText(String.valueOf(asInt(value)));
        } else if (this.columnSpec[typeSlot] == 4) {
          ((SoftKey)child).setIndex((byte)asInt(value)).setPressed(isFocused());
        } 
      } 
    } 
  }
  
  /**
   * Binding types are 1 for font, 2 for text colour and 3 for slider fill, each taking the
   * selected or the normal value. Rows outside the window have no node and are skipped.
   */
  private void applyBindings(int index, boolean highlighted) {
    Widget row;
    if ((row = rowNode(index)) != null && this.bindings != null)
      for (int i = 0, length = this.bindings.length; i < length; i += 4) {
        Widget child;
        if ((child = row.findById(this.bindings[i + 1])) != null) {
          int value = highlighted ? this.bindings[i + 2] : this.bindings[i + 3];
          if (this.bindings[i] == 1) {
            ((Element)child).setFont((byte)value);
            continue;
          } 
          if (this.bindings[i] == 2) {
            ((Element)child).setColor(value);
            continue;
          } 
          if (this.bindings[i] == 3)
            ((Slider)child).setFillColor(highlighted ? this.bindings[i + 2] : this.bindings[i + 3]); 
        } 
      }  
  }
}
