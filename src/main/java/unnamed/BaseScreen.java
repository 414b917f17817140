/*
 * Drives a screen that turns incoming message buffers into widget content: handle dispatches on
 * the buffer's opcode to fill a shared group with a title text, a text-entry board or a
 * multi-column list, clearing the previous content first, while helper methods fill item grids,
 * label lists and port tiles. Input arrives through onEvent and the key and character hooks, which
 * consult rules unless the screen is paused, and grid or list selections become an index passed to
 * rules.select. The constructor builds the list views and the slot template pools they draw items
 * from; loadFields and bindPorts must run before the views and ports they set are used. Subclasses
 * supply the panel, toast, reset and pause behaviour.
 */
package unnamed;

import java.util.NoSuchElementException;

public abstract class BaseScreen extends Widget implements MessageHandler, Host {
    /**
     * Length of the side-port array; getPort, takePort and onEvent address the two side ports as
     * index 0 and 1.
     */
    public static final int MAX_PORTS = 2;
    protected final ListView layoutSide;
    /**
     * Two-column list that fillLabels fills and returns.
     */
    protected final ListView layoutBottom;
    /**
     * Three text elements shown above the main list for opcode 4015; the constructor creates
     * placeholders that loadFields replaces with layout entries.
     */
    protected final Element[] textFields;

    /**
     * Child ids that applyProperties looks up with findById and that the list views use as column
     * ids; applyProperties casts the SLOT_TEXT_IMAGE child to FrameSprite and the others to
     * Element.
     */
    public static final byte SLOT_TEXT_COL = 20;
    public static final byte SLOT_TEXT_COL2 = 21;
    public static final byte SLOT_TEXT1 = 22;
    public static final byte SLOT_TEXT2 = 23;
    public static final byte SLOT_TEXT_IMAGE = 24;

    /**
     * Indexes into slots, each naming a pool of item templates that peekSlot reads and getSlot
     * takes from.
     */
    public static final byte SLOT_FORM_COLUMNS = 0;
    public static final byte SLOT_FORM_SIDE = 1;
    public static final byte SLOT_FORM_PRIMARY = 2;
    public static final byte SLOT_FORM_SECONDARY = 3;
    public static final byte SLOT_FORM_PORT_ROW = 4;
    public static final byte SLOT_FORM_MESSAGE = 5;
    public static final byte SLOT_FORM_ITEMS = 6;
    /**
     * Main list for opcode 4015, with three text columns and a boxed icon in column 3.
     */
    protected final ListView layoutMain;
    /**
     * Grids filled by buildLayout, primaryGrid for the selected case and secondaryGrid for the
     * other; event 0 in onEvent shows at most one of them.
     */
    protected final ListView primaryGrid;
    protected final ListView secondaryGrid;
    /**
     * One template pool per SLOT_FORM_ index, so valid keys are 0 to 6.
     */
    private final Widget[] slots = new Widget[7];
    /**
     * Container that handle refills for each message; clearFields detaches its optional rows and
     * hides it.
     */
    protected Widget group;
    protected Element inputBox;
    protected Board groupInput;
    protected Element groupPrompt;
    /**
     * Scroll binding built in loadFields from the two style entries; groupInput, titleBox and
     * layoutMain each add it as a sink.
     */
    protected Widget binding;
    protected Element titleBox;
    protected Element statusBox;
    /**
     * Id saved by the last opcode 4304, compared by 4316 before a close is applied.
     */
    private int toastId;

    protected abstract boolean canOpenPanel(byte panel);

    protected abstract void openPanel(int panel);

    protected abstract boolean acceptsEvent(Observable source);

    protected abstract void reset();

    protected abstract void showToast(String text, short opcode, boolean first, boolean second);

    public final Rules getRules() {
        return rules;
    }

    protected abstract boolean isPaused();

    public Grid getPrimaryPort() {
        return primaryPort;
    }

    public Grid getSecondaryPort() {
        return secondaryPort;
    }

    /**
     * Panel of mode 0: the nearest Slider around the backpack port.
     */
    public final Widget getMainPanel() {
        return findContainer(secondaryPort);
    }

    /**
     * Panels of mode 1: the nearest Slider around side port i (0 or 1).
     */
    public final Widget getSidePanel(final int i) {
        return findContainer(ports[i]);
    }

    /**
     * The nearest Slider around the single-cell port (slot 9).
     */
    public final Widget getHeader() {
        return findContainer(primaryPort);
    }

    /**
     * Reveals the slot, sets its timer to size and returns the same slot for chaining.
     */
    public static Widget configureSlot(final Widget slot, final int size) {
        slot.reveal().setTimer(size);
        return slot;
    }

    protected final void setMap(final Map value) {
        map = value;
    }

    protected void onTick(final int code) {
        rules.tick(code);
    }

    /**
     * Unlike onChar and onKeyDown, key-up is checked against rules even while paused.
     */
    protected boolean onKeyUp(final byte key) {
        return rules.isUp(key);
    }

    /**
     * While paused, every character is accepted without asking the rules.
     */
    protected boolean onChar(final char character) {
        if (!isPaused()) {
            if (!rules.accepts(character)) {
                return false;
            }
        }
        return true;
    }

    public final Map getMap() {
        return map;
    }

    private Map map;
    /**
     * With opcode 4003 the base is string 0 and a null string yields null without resolving; any
     * other opcode resolves entry 26 with a null base.
     */
    protected final String readLabel(final MessageBuffer buffer) {
        final String base =
            (buffer.opcode == 4003 ?
             buffer.getString(0) :
             null);
        if (buffer.opcode == 4003 && base == null) {
            return null;
        }
        return getBuffer().resolveWith((short)26, base);
    }

    /**
     * Package-visible and not assigned by this class's methods; every method that consults rules
     * needs it set first.
     */
    Rules rules;
    /**
     * These ports stay null until bindPorts runs, so getPort, takePort, isPortVisible and the
     * panel getters need bindPorts first.
     */
    private Grid primaryPort;
    private Grid secondaryPort;
    private Grid[] ports;

    /**
     * Walks up from widget, itself included, to the first Slider; reaching the top without one
     * throws instead of returning null.
     */
    public static Widget findContainer(Widget widget) {
        while (widget != null && !(widget instanceof Slider)) {
            widget = widget.getParent();
        }
        if (widget == null) throw Canvas2.error(1263226180);
        return widget;
    }

    /**
     * Acts as a toggle: a hidden slot is revealed with timer index, while a visible one is
     * switched off through updateIndex with 0, whatever index is.
     */
    public static void applyIndex(final Widget slot, final int index) {
        if (!slot.isVisible()) {
            configureSlot(slot, index);
        } else {
            updateIndex(slot, 0);
        }
    }
    /**
     * A nonzero index only updates the timer of a visible slot, so a hidden slot stays hidden;
     * zero resets the timer and hides the enclosing Slider, which throws if there is none.
     */
    public static void updateIndex(final Widget slot, final int index) {
        if (index != 0) {
            if (slot.isVisible()) {
                slot.setTimer(index);
            }
        } else {
            findContainer(slot.setTimer(0)).setVisible(false);
        }
    }

    /**
     * Value -1 hides the label's parent and 0 to 6 each set a fixed text id and reveal the label,
     * so 4 sets text 51; any other value throws with the value in the message.
     */
    public static void dispatchAction(final int value, final IndexedLabel slot) {
        switch (value) {
        case -1:  { slot.getParent().setVisible(false); break; }
        case 6:  { slot.setTextId((short)4167).reveal(); break; }
        case 5:  { slot.setTextId((short)46).reveal(); break; }
        case 4:  { slot.setTextId((short)51).reveal(); break; }
        case 3:  { slot.setTextId((short)4166).reveal(); break; }
        case 2:  { slot.setTextId((short)4165).reveal(); break; }
        case 1:  { slot.setTextId((short)4164).reveal(); break; }
        case 0:  { slot.setTextId((short)4163).reveal(); break; }
        default: { throw Canvas2.error(1096103992, String.valueOf(value)); }
        }
    }

    /**
     * While paused, every id is accepted without asking the rules.
     */
    protected boolean onKeyDown(final byte id) {
        if (!isPaused()) {
            if (!rules.isDown(id)) {
                return false;
            }
        }
        return true;
    }

    public final Widget getSlot(final byte index) {
        // The template's children form the pool that setSlot fills; each call removes one child
        // and hands it to the caller.
        final Widget template = peekSlot(index);
        if (template.getRight() == 0) throw Canvas2.error(1295594032, Canvas2.numberText(index));
        try {
            return (Widget)template.popChild();
        } catch (final NoSuchElementException error) {
            throw Canvas2.error(1196438342, Canvas2.numberText(index));
        }
    }

    /**
     * The tile is resolved before routing. A movable non-grid id goes to side port toRowGroup(id)
     * at cell (0, toColumnGroup(id)), id 9 to cell (0, 0) of primaryPort, and a grid-slot id to
     * secondaryPort at column(id), row(id); any other id throws.
     */
    protected final Grid getPort(final byte id, final short texIndex) {
        final short tile = getCanvas().resolveTile(texIndex);
        if (!Rules.isGridSlot(id)) {
            if (Rules.isMovable(id)) {
                final Grid port = ports[Rules.toRowGroup(id)];
                return port.setTile(0, Rules.toColumnGroup(id), tile);
            }
            if (id == 9) {
                return primaryPort.setTile(0, 0, tile);
            }
            throw Canvas2.error(926038091);
        }
        return secondaryPort.setTile(Rules.column(id), Rules.row(id),
                                     tile);
    }

    /**
     * Same routing as getPort. Selection is optional, so isPortVisible can query a port without moving
     * its cursor.
     */
    protected final Grid takePort(final byte id, final boolean select) {
        if (!Rules.isGridSlot(id)) {
            if (Rules.isMovable(id)) {
                final Grid port = ports[Rules.toRowGroup(id)];
                if (select) port.selectCell(0, Rules.toColumnGroup(id));
                return port;
            }
            if (id == 9) {
                if (select) primaryPort.selectCell(0, 0);
                return primaryPort;
            }
            throw Canvas2.error(926038091);
        }
        if (select) {
            secondaryPort.selectCell(Rules.column(id),
                                     Rules.row(id));
        }
        return secondaryPort;
    }

    /**
     * Takes a widget from the SLOT_FORM_SIDE pool and writes string 0 to the SLOT_TEXT_COL child,
     * string 1 to SLOT_TEXT1 and string 2 to SLOT_TEXT2, with no number or icon. With note,
     * newlines in string 2 become spaces, so "a\nb" shows as "a b".
     */
    protected final Widget createItem(final MessageBuffer buffer,
                                      final boolean note) {
        final String third = (note ?
                              buffer.getString(2).replace('\n', ' ') :
                              buffer.getString(2));
        final Widget item = getSlot(SLOT_FORM_SIDE);
        final String first = buffer.getString(0);
        final String second = buffer.getString(1);
        applyProperties(item, first, 0, second, third, (short)-1);
        return item;
    }

    /**
     * Shows the input row when value is non-empty or force is set, appending it to group after
     * whatever handle has added so far; otherwise detaches it. A null value with force still shows
     * the row, with null text.
     */
    private void updateText(final String value, final boolean force) {
        final boolean empty = (value == null || value.length() == 0);
        if (!empty || force) {
            group.appendChild(inputBox.getParent());
            inputBox.setText(value);
            // Keeps the input text in the status text's color.
            inputBox.setColor(statusBox.getColor());
        } else {
            inputBox.getParent().removeFromParent();
        }
    }
    /**
     * Resets the shared views before each fill: empties every text and the main list, detaches the
     * text row, main list, groupInput row and title, and hides group. The input row is left
     * attached here; updateText decides it on each fill.
     */
    protected final void clearFields() {
        statusBox.setText(null);
        textFields[0].setText(null);
        textFields[1].setText(null);
        textFields[2].setText(null);
        groupPrompt.setText(null);
        groupInput.setText(null);
        inputBox.setText(null);
        titleBox.setText(null);
        layoutMain.clear();
        textFields[0].getParent().removeFromParent();

        layoutMain.removeFromParent();

        groupInput.getParent().removeFromParent();

        titleBox.removeFromParent();

        group.setVisible(false);
    }

    /**
     * Resolves every view from the buffer, wires the groupInput, title and main list to one scroll
     * binding, then clears. A loaded screen therefore starts empty with its optional rows
     * detached.
     */
    protected final void loadFields(final MessageBuffer layout,
                                    final short sGroup, final short sStatus,
                                    final short sTitle, final short sHelp,
                                    final short sOtherText,
                                    final short sText1, final short sText2,
                                    final short sText3, final short sTextStyle1,
                                    final short sTextStyle2,
                                    final short sInput) {
        // Each short is an entry id in the layout buffer; the casts require Element entries, and a
        // Board for sOtherText.
        titleBox = (Element)layout.getEntry(sTitle);
        inputBox = (Element)layout.getEntry(sInput);
        group = layout.getEntry(sGroup);
        statusBox = (Element)layout.getEntry(sStatus);
        textFields[0] = (Element)layout.getEntry(sText1);
        textFields[1] = (Element)layout.getEntry(sText2);
        textFields[2] = (Element)layout.getEntry(sText3);
        groupPrompt = (Element)layout.getEntry(sHelp);
        groupInput = (Board)layout.getEntry(sOtherText);
        binding = new Widget(layout.getEntry(sTextStyle1), layout.getEntry(sTextStyle2));

        // Registers this screen as one of groupInput's handlers.
        groupInput.getHandlers().add(this);

        groupInput.addSink(binding);

        titleBox.addSink(binding);

        layoutMain.addSink(binding);
        clearFields();
    }

    /**
     * Cycles the board's input mode 0 to 1 to 3 to 2 and back to 0; a board in any other mode is
     * left unchanged.
     */
    public static void cycleState(final Board board) {
        if (board.getInputMode() == 0) board.setInputMode(1);
        else if (board.getInputMode() == 1) board.setInputMode(3);
        else if (board.getInputMode() == 3) {
            board.setInputMode(2);
        } else if (board.getInputMode() == 2) {
            board.setInputMode(0);
        }
    }

    /**
     * The selection is reset to -1 before the row from int 0 is chosen, and that row is clamped to
     * the list: row 7 in a 5-row list selects row 4, and -3 selects row 0.
     */
    protected final void updateLayout(final MessageBuffer data) {
        final int rowIndex = data.intAt(0);
        layoutMain.setFocused(true);
        layoutMain.select(-1);

        final int total = layoutMain.getSize();
        layoutMain.select(Canvas2.clamp(rowIndex, 0,
                                          (total - 1)));
    }

    protected final boolean isPortVisible(final byte id) {
        final Grid port = takePort(id, false);
        return port.isVisible();
    }

    /**
     * Takes a widget from the SLOT_FORM_PORT_ROW pool; string 0 with a colon appended goes to
     * SLOT_TEXT_COL and string 1 to SLOT_TEXT2, so "Size" is shown as "Size:".
     */
    protected final Widget createLabelItem(final MessageBuffer buffer) {
        final Widget result = getSlot(SLOT_FORM_PORT_ROW);
        final String first = buffer.getString(0);
        final String second = buffer.getString(1);
        applyProperties(result, first + ':', 0, null, second, (short)-1);
        return result;
    }
    public Grid getPortAt(final int i) {
        return ports[i];
    }

    public final Widget peekSlot(final byte key) {
        return slots[key];
    }

    /**
     * Fills the pool at key from prototype; getSlot later takes widgets from it one at a time.
     */
    public final void setSlot(final byte key, final Widget prototype) {
        Widget.fillPool(slots[key], prototype);
    }
    /**
     * Stores the four grids and registers this screen as a listener on each; onEvent compares its
     * source against these fields to encode a slot id.
     */
    protected final void bindPorts(final Grid secondary, final Grid primary,
                                   final Grid side0, final Grid side1) {
        secondaryPort = secondary;
        secondary.addListener(this);

        primaryPort = primary;
        primary.addListener(this);

        ports[0] = side0;
        side0.addListener(this);

        ports[1] = side1;
        side1.addListener(this);
    }

    /**
     * Int 0 is the row to select and constants 1 onward are the rows, so a buffer of length 4
     * gives 3 rows from constants 1 to 3. Column 0 holds trailingSpace, which is also the row key
     * unless it is -1; leadingSpace -2 sets flag 1 and -1 sets flag 2; column 2 keeps the entry
     * itself.
     */
    public static void fillTable(final MessageBuffer buffer,
                                 final ListView grid) {
        grid.setRowCount(buffer.getLength()
                    - 1);
        for (int row = 0; row < buffer.getLength()
                 - 1; row++) {
            final Widget entry =
                (Widget)buffer.getConstant(row
                                           + 1);
            grid.setCell(row, 0, Canvas2.box(entry.trailingSpace));
            if (entry.trailingSpace != -1) {
                grid.setRowKey(row, entry.trailingSpace);
            }

            if (entry.leadingSpace == -2) {
                grid.setFlag(row,
                             (byte)1,
                             true);
            }

            if (entry.leadingSpace == -1) {
                grid.setFlag(row,
                             (byte)2,
                             true);
            }
            grid.setCell(row, 1, entry.text);
            grid.setCell(row, 2, entry);
        }

        grid.refresh(true);
        grid.select(buffer.intAt(0));
    }

    /**
     * Declares three columns but configures only 0 and 1, with ids 10 and 11, taking items from
     * the SLOT_FORM_COLUMNS pool. flag changes only the last value of each binding: 0 for both
     * when set, 1 and 16777215 otherwise.
     */
    protected final ListView styleLayout(final ListView layout,
                                           final boolean flag) {
        layout.setColumns(3)
            .setColumn(0, 10, (byte)4)
            .setColumn(1, 11, (byte)1)
            .setItemFactory(peekSlot(SLOT_FORM_COLUMNS), 8)
            .setCursorEnabled(true);

        if (flag) {
            layout.setBindingCount(2)
                .setBinding(0, (byte)1, 11, 1, 0)
                .setBinding(1, (byte)2, 11, 16777215, 0);
        } else {
            layout.setBindingCount(2)
                .setBinding(0, (byte)1, 11, 1, 1)
                .setBinding(1, (byte)2, 11, 16777215, 16777215);
        }

        layout.setGrowable(true, true).setFillCell(true, true);
        return layout;
    }

    /**
     * Used for both item grids: columns 0 to 4 show the image and four texts by child id, and
     * column 5 is left for the row's entry widget, which buildLayout stores and onEvent reads
     * back. The item factory gets half the SLOT_FORM_PRIMARY template's child capacity.
     */
    private void styleSecondary(final ListView layout) {
        layout.setColumns(6)
            .setColumn(0, SLOT_TEXT_IMAGE, (byte)2)
            .setColumn(1, SLOT_TEXT_COL, (byte)1)
            .setColumn(2, SLOT_TEXT_COL2, (byte)1)
            .setColumn(3, SLOT_TEXT1, (byte)1)
            .setColumn(4, SLOT_TEXT2, (byte)1);

        layout.setBindingCount(5)
            .setBinding(0, (byte)1, SLOT_TEXT_COL, 1, 0)
            .setBinding(1, (byte)2, SLOT_TEXT_COL, 16777215, 0)
            .setBinding(2, (byte)1, SLOT_TEXT_COL2, 1, 0)
            .setBinding(3, (byte)2, SLOT_TEXT_COL2, 16777215, 0)
            .setBinding(4, (byte)3, 25, 10526880, 4473924);

        final Widget slot = peekSlot(SLOT_FORM_PRIMARY);
        layout.setItemFactory(slot, (slot.getChildCapacity() >> 1));

        layout.setGrowable(true, true).setShrinkable(false, true).setFillCell(true, true);

        layout.addListener(this);
    }

    /**
     * Writes each value into the item's child with the matching SLOT_TEXT id and returns the same
     * item. A null string, a code of 0 or an icon of -1 is skipped, so a code of 0 never reaches
     * the item, and a missing child is passed over. For example code 12 puts numberText(12) into
     * the SLOT_TEXT_COL2 child.
     */
    public static Widget applyProperties(final Widget item,
                                         final String label,
                                         final int code,
                                         final String first,
                                         final String second,
                                         final short icon) {
        if (label !=
            null) {
            final Widget child = item.findById(SLOT_TEXT_COL);
            if (child !=
                null) {
                ((Element)child).setText(label);
            }
        }
        if (code != 0) {
            final Widget child = item.findById(SLOT_TEXT_COL2);
            if (child !=
                null) {
                ((Element)child).setText(Canvas2.numberText(code));
            }
        }
        if (first !=
            null) {
            final Widget child = item.findById(SLOT_TEXT1);
            if (child !=
                null) {
                ((Element)child).setText(first);
            }
        }
        if (second !=
            null) {
            final Widget child = item.findById(SLOT_TEXT2);
            if (child !=
                null) {
                ((Element)child).setText(second);
            }
        }
        if (icon !=
            -1) {
            final Widget child = item.findById(SLOT_TEXT_IMAGE);
            if (child !=
                null) {
                ((FrameSprite)child).setFrame(icon);
            }
        }
        return item;
    }

    /**
     * Fills and returns layoutBottom with each entry's text in column 0 and its bottom value as
     * text in column 1.
     */
    protected final ListView fillLabels(final MessageBuffer buffer) {
        // Int 0 gives the row count, and each row comes from constant row+1.
        final int count = buffer.intAt(0);
        layoutBottom.setRowCount(count);
        for (int row = 0; row < count; row++) {
            final Widget entry =
                (Widget)buffer.getConstant(row
                                           + 1);
            layoutBottom.setCell(row, 0, entry.text);
            layoutBottom.setCell(row, 1, Canvas2.numberText(entry.bottom));
        }
        layoutBottom.refresh(false);
        return layoutBottom;
    }

    /**
     * Reads bytes from offset 0 up to the buffer's read position as high-low pairs, writing one
     * resolved tile per pair to tile indexes 0, 1, 2 and so on.
     */
    protected final Grid loadPorts(final Grid port, final MessageBuffer msg) {
        final Canvas2 canvas = getCanvas();
        int index = 0;
        final int capacity = msg.getReadPos();
        // each tile is stored as two bytes, high byte first
        for (int offset = 0; offset < capacity; offset = offset + 2) {
            final int high = msg.byteAt(offset);
            final int low = msg.byteAt(offset
                                       + 1);
            // The high byte keeps its sign while the low byte is masked: bytes 1 and -56 give
            // 1*256 + 200 = 456, and bytes -1 and 0 give -256.
            final short tile = (short)(high * 256 + (low & 255));
            port.setTileIndex(index, canvas.resolveTile(tile));
            index++;
        }
        return port;
    }

    /**
     * Writes string 0 to label when one is given, then configures slot from the style in byte 0:
     * max length from rules, mode key only for a free choice, color 0 and string 1 as its text.
     * The slot ends revealed and focused.
     */
    protected final void applyStyle(final MessageBuffer buffer,
                                    final Element label,
                                    final Board slot) {
        if (label !=
            null) {
            label.setText(buffer.getString(0));
        }
        final byte style = buffer.byteAt(0);
        final boolean mark = rules.isFreeChoice(style);
        // Request answers (3, 4) are typed on the main screen, where no menu confirms or cancels
        // them: their board does both.
        final boolean base = rules.isFirstOption(style) || style == 3 || style == 4;

        // State is 1 for a free choice, replaced by 2 for a second option, and otherwise 0.
        int state = (mark ? 1 : 0);
        final Board styled = slot.setMaxLength(rules.limitFor(style)).setModeKeyEnabled(mark);
        if (rules.isSecondOption(style)) {
            state = 2;
        }

        // Mode 0 leaves the board's mode as it is: the chat input is reopened (4103) right after
        // 4307 switched its mode, and 4014 already set the group input's mode.
        if (state != 0) {
            styled.setInputMode(state);
        }
        // Confirm is also allowed for style 0, where backspace and cancel still follow base.
        styled.setBackspaceEnabled(base).setCancelEnabled(base)
            .setConfirmEnabled(base || style == 0);
        slot.setColor(0);
        slot.setText(buffer.getString(1));

        slot.reveal();

        slot.setFocused(true);
    }

    /**
     * Picks layoutMain while command 4015 is current and titleBox while 4013 is, otherwise returns
     * false. With forward the result is true only when the target cannot scroll back by one;
     * without it, only when it cannot scroll forward.
     */
    public boolean isEditable(final boolean forward) {
        final Widget target =
            (rules.isCurrentCommand((short)4015) ?
             layoutMain :
             (rules.isCurrentCommand((short)4013)
              ? titleBox : null));
        if (target != null) {
            if ((forward ? target.canScrollBack((byte)1) : target.canScrollForward((byte)1))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * True when the view for the root packet's opcode, titleBox for 4013 or layoutMain for 4015,
     * can scroll by one either way; other opcodes give false.
     */
    protected final boolean hasSelection() {
        final MessageBuffer root = rules.getRootPacket();
        switch (root.opcode) {
        case 4013: {
            return titleBox.canScrollForward((byte)1) ||
                titleBox.canScrollBack((byte)1);
        }

        case 4015: {
            return layoutMain.canScrollForward((byte)1) ||
                layoutMain.canScrollBack((byte)1);
        }

        default: {

            return false;
        }
        }
    }

    /**
     * Bit 0 picks the direction and bit 1 a jump instead of one step. For 4013 a step is one
     * layout size, so scroll 30 with size 10 becomes 40 forward or 20 back. For 4015 the list
     * moves one page, or to pageCount or page 0; other root opcodes change nothing.
     */
    protected final void applySelection(final MessageBuffer buffer) {
        final boolean forward = buffer.hasBit(0);
        final boolean large = buffer.hasBit(1);
        final MessageBuffer root = rules.getRootPacket();
        switch (root.opcode) {
        case 4013: {
            // A jump adds what is left below MAX_VALUE, so the sum cannot overflow.
            final int step = (large ? Integer.MAX_VALUE - titleBox.getScroll((byte)1) :
                             titleBox.getLayoutSize((byte)1));
            final int diff =
                (forward ?
                 (step) :
                 -(step));
            titleBox.setScroll(0, (titleBox.getScroll((byte)1) +
                                  diff));

            break;
        }

        case 4015: {
            if (!large) {
                layoutMain
                    .showPage(
                     layoutMain
                     .currentPage() +
                     (forward ? 1 : -1));

            } else {
                layoutMain.showPage(forward ? layoutMain.pageCount() : 0);
            }
            break;
        }

        default: {
        }
        }
    }

    /**
     * Event 0 switches between the two item grids, event 1 turns a selection into an index for
     * rules.select, and event 2 cancels; other events are ignored.
     */
    public final void onEvent(final Observable source, final byte event,
                              final int value) {
        switch (event) {
        // Unless paused, a cancel event asks for move -1.
        case 2: {
            if (!isPaused()) {
                rules.select(-1, false);

            }
            break;
        }

        // Acts only while command 4006 is current with 4101 pending. The source must be a ListView
        // whose column 2 holds a widget: leadingSpace 50 shows primaryGrid at row 0, 51 shows
        // secondaryGrid at row 0, and anything else hides both and calls reset.
        case 0: {
            if (!acceptsEvent(source)) break;
            if (rules.isCurrentCommand((short)4006) &&
                rules.isPendingCommand((short)4101)) {
                final Widget selection = (Widget)((ListView)source).getSelectedCell(2);
                switch (selection.leadingSpace) {
                case 50: {
                    secondaryGrid.setVisible(false);

                    primaryGrid.select(0);

                    primaryGrid.reveal();

                    break;
                }

                case 51: {
                    primaryGrid.setVisible(false);

                    secondaryGrid.select(0);

                    secondaryGrid.reveal();

                    break;
                }

                default: {
                    primaryGrid.setVisible(false);

                    secondaryGrid.setVisible(false);

                    reset();
                    break;
                }
                }
            }
            break;
        }

        // With 4101 pending the index is the value itself, with 4102 it depends on byte 0 of the
        // active command, and otherwise it is 0.
        case 1: {
            if (isPaused()) break;
            int index;
            if (rules.isPendingCommand((short)4101)) {
                index = value;
            } else if (rules.isPendingCommand((short)4102)) {
                final byte opcode =
                    rules.getActiveCommand().byteAt(0);
                switch (opcode) {
                case 6:
                case 8:
                case 13:
                case 14:
                case 16: { index = value; break; }

                // Commands 10 and 12 replace the row value with the flags of the entry widget that
                // buildLayout stored in column 5 of the matching grid.
                case 10: {
                    index = ((Widget)primaryGrid.getCell(value, 5)).flags;

                    break;
                }

                case 12: {
                    index = ((Widget)secondaryGrid.getCell(value, 5)).flags;

                    break;
                }

                // Other commands require a Grid source and encode its cursor as a slot id:
                // primaryPort gives 9, side port i gives encodeSlot(false, i, cursor row), and any
                // other grid encodeSlot(true, cursor, cursor row).
                default: {
                    final Grid src = (Grid)source;
                    if (src == primaryPort) {
                        index = 9;

                    } else if (src == ports[0]) {
                        index = Rules.encodeSlot(false, 0,
                                                      src.getCursorRow());

                    } else if (src == ports[1]) {
                        index = Rules.encodeSlot(false, 1,
                                                      src.getCursorRow());

                    } else {
                        index = Rules.encodeSlot(true, src.getCursor(), src.getCursorRow());
                    }
                    break;

                }
                }
            } else {
                index = 0;
            }
            // The source's selection is cleared before the index is passed to rules.select.
            source.clearSelection();
            rules.select(index, false);
            break;
        }

        default: {
        }
        }
    }

    /**
     * Hides the chosen grid before rebuilding it and returns it still hidden; when the count is 0
     * or less it returns null and the grid stays hidden.
     */
    protected final ListView buildLayout(final MessageBuffer buffer, final boolean selected) {
        final ListView layout = (selected ? primaryGrid : secondaryGrid);
        layout.setVisible(false);

        // The selected grid takes its count from int 1 and the other grid from int 2. The amount
        // column follows the same choice between bottom and right.
        final int total = (!selected ? buffer.intAt(2) : buffer.intAt(1));
        if (total > 0) {
            final Widget items = new Widget(total);
            // Gathers the constants from index 1 onward that pass hasPositive(selected), then
            // sorts them with the matching PlayerRecord comparer.
            for (int index = 1, length = buffer.getLength(); index < length; index++) {
                final Widget item = (Widget)buffer.getConstant(index);
                if (!item.hasPositive(selected)) {
                    continue;
                }
                items.addChild(item);
            }
            final Comparer order =
                (selected ? PlayerRecord.ENABLED :
                 PlayerRecord.DISABLED);
            items.sortChildren(order);
            // The row count is total even when fewer entries pass the filter, so rows past the
            // gathered count get no cells from this loop.
            layout.setRowCount(total);
            for (int row = 0, length = items.getRight(); row < length; row++) {
                final Widget entry = (Widget)items.getChild(row);
                layout.setCell(row, 0, Canvas2.box(getCanvas().resolveTile(entry.left)));
                layout.setCell(row, 1, entry.text);
                final short amount = (selected ? entry.bottom : entry.right);
                layout.setCell(row, 2, Canvas2.numberText(amount));
                layout.setCell(row, 3, entry.caption);
                layout.setCell(row, 4, entry.label);
                layout.setCell(row, 5, entry);
            }

            layout.refresh(false);
            return layout;
        }
        return null;
    }

    /**
     * Each of 4013, 4014 and 4015 begins with clearFields and ends by revealing group, so one
     * message's rows never mix with the previous message's.
     */
    public void handle(final Object source, final MessageBuffer buffer) {
        switch (buffer.opcode) {
        // Shows the status from string 0 and titleBox with string 1; bits 0 and 1 set the
        // binding's always-shown flags.
        case 4013: {
            clearFields();
            statusBox.setText(buffer.getString(0));

            binding.hideArrows();

            binding.setAlwaysShown(buffer.hasBit(0), buffer.hasBit(1));

            group.appendChild(titleBox);

            titleBox.setText(buffer.getString(1));
            // The title text is set first so the scroll test sees it; the empty input row is
            // forced when the title can scroll forward or bit 1 is set.
            updateText((null), (titleBox.canScrollForward((byte)1) ||
                                buffer.hasBit(1)));

            group.reveal();
            return;
        }

        // Appends the input row first, always, then the prompt from string 1 and groupInput;
        // cancel is always enabled and bit 2 enables the mode key.
        case 4014: {
            clearFields();
            statusBox.setText(buffer.getString(0));
            updateText(null, true);

            binding.hideArrows();

            binding.setAlwaysShown(false, false);

            group.appendChild(groupInput.getParent());

            groupPrompt.setText(buffer.getString(1));
            groupInput.setCancelEnabled(true);

            groupInput.setConfirmEnabled(!buffer.hasBit(1));

            // Bit 1 both disables confirm and starts the groupInput in state 2 instead of 0.
            groupInput.setInputMode((!buffer.hasBit(1) ?
                             0 :
                             2));

            groupInput.setModeKeyEnabled((buffer.hasBit(2)));

            group.reveal();
            return;
        }

        case 4015: {
            clearFields();
            // Bit 2 selects separator color 12285713, otherwise -2.
            layoutMain.setSeparatorColor((!buffer.hasBit(2) ?
                                     -2 :
                                     12285713));

            statusBox.setText(buffer.getString(0));

            binding.hideArrows();

            binding.setAlwaysShown(buffer.hasBit(0), buffer.hasBit(1));

            textFields[0].setText(buffer.getString(2));

            textFields[1].setText(buffer.getString(3));

            textFields[2].setText(buffer.getString(4));

            // The text row is appended only when at least one of the three fields is not blank.
            if (textFields[0].isBlank(true) &&
                textFields[1].isBlank(true) &&
                textFields[2].isBlank(true)) ;
            else group.appendChild(textFields[0].getParent());

            group.appendChild(layoutMain.setGridCell(0, 2));

            // Each row reads strings 3*row+5, 3*row+7 and 3*row+6 for columns 0, 1 and 2, so row 1
            // uses 8, 10 and 9. Columns 1 and 2 are swapped against buffer order. The icon comes from
            // int 2+row.
            layoutMain.setRowCount(buffer.intAt(1));
            // Columns 1 and 2 carry child ids 42 and 41, so strings 3*row+5, 3*row+6 and 3*row+7
            // land in ids 40, 41 and 42 in buffer order.
            for (int row = 0, length = buffer.intAt(1); row < length; row++) {
                layoutMain.setCell(row, 0, buffer.getString(row * 3 + 5));
                layoutMain.setCell(row, 1, buffer.getString(row * 3 + 7));
                layoutMain.setCell(row, 2, buffer.getString(row * 3 + 6));
                layoutMain.setCell(row, 3, Canvas2.box(buffer.intAt(2
                                                                + row)));
            }
            // The list is refreshed before canScrollForward is asked, so the input row from string
            // 1 is forced when the new rows can scroll or bit 1 is set.
            layoutMain.refresh(true);
            final String inputText = buffer.getString(1);
            updateText(inputText, layoutMain.canScrollForward((byte)1) ||
                       buffer.hasBit(1));

            group.reveal();
            return;
        }

        // Int 0 names the opcode being closed: 4001 always clears, 4013 to 4015 clear only while
        // the owner packet is not pending, and others are ignored.
        case 4016: {
            switch (buffer.intAt(0)) {
            case 4001: {
                clearFields();
                break;
            }

            case 4013:
            case 4014:
            case 4015: {
                if (!rules.getOwnerPacket().isPending()) clearFields();
                break;
            }

            default: {
            }
            }
            return;
        }

        case 4106: {
            // Only a nested buffer whose first byte is 2 disables the groupInput.
            if (((MessageBuffer)buffer.getConstant(0)).byteAt(0) == 2) {
                groupInput.setFocused(false);
            }
            break;
        }

        // Saves int 0 as toastId, then opens the toast with string 0, the root packet's opcode and
        // bits 0 and 1.
        case 4304: {
            toastId = buffer.intAt(0);

            showToast(buffer.getString(0), rules.getRootPacket().opcode, buffer.hasBit(0), buffer.hasBit(1));
            return;
        }

        case 4316: {
            // A close is ignored unless its id matches the one saved by the last 4304, so a stale
            // close cannot undo a newer showToast.
            if (buffer.intAt(0) == toastId) {
                showToast(null, rules.getRootPacket().opcode, false, false);
                return;
            }
            break;
        }

        // Passes string 0 to rules.finishText only when bit 0 is set, otherwise null.
        case 6000: {
            rules.finishText(!buffer.hasBit(0) ? null : buffer.getString(0));

            return;
        }

        default: {
        }
        }
    }

    /**
     * Creates the seven slot pools before the list views, because each view's item factory reads a
     * pool through peekSlot. Element fields start as fresh placeholders until loadFields replaces
     * them, and ports starts with MAX_PORTS null entries.
     */
    protected BaseScreen() {
        super(false);

        slots[SLOT_FORM_COLUMNS] = new Widget(13);
        slots[SLOT_FORM_SIDE] = new Widget(2);
        slots[SLOT_FORM_PRIMARY] =
            new Widget(8);

        slots[SLOT_FORM_SECONDARY] =
            new Widget(8);

        slots[SLOT_FORM_PORT_ROW] = new Widget(6);
        slots[SLOT_FORM_MESSAGE] =
            new Widget(20);

        slots[SLOT_FORM_ITEMS] = new Widget(13);
        primaryGrid = new ListView();

        styleSecondary(primaryGrid);
        secondaryGrid = new ListView();

        styleSecondary(secondaryGrid);
        // Two columns with ids 20 and 21, the SLOT_TEXT_COL and SLOT_TEXT_COL2 values, and items
        // from the SLOT_FORM_SECONDARY pool.
        layoutBottom = new ListView();

        final ListView bottomList = layoutBottom;
        bottomList.setColumns(2)
            .setColumn(0, 20, (byte)1)
            .setColumn(1, 21, (byte)1);

        bottomList.setBindingCount(4)
            .setBinding(0, (byte)1, 20, 1, 0)
            .setBinding(1, (byte)2, 20, 16777215, 0)
            .setBinding(2, (byte)1, 21, 1, 0)
            .setBinding(3, (byte)2, 21, 16777215, 0);

        final Widget secondarySlot = peekSlot(SLOT_FORM_SECONDARY);
        bottomList.setItemFactory(secondarySlot, secondarySlot.getChildCapacity());

        bottomList.setGrowable(true, true).setShrinkable(false, true).setFillCell(true, true);

        bottomList.addListener(this);
        // Four columns: 0 to 2 show child ids 40, 42 and 41, and column 3 holds the icon that
        // opcode 4015 stores.
        layoutMain = new ListView();

        final ListView mainList = layoutMain;
        mainList.setColumns(4)
            .setColumn(0, 40, (byte)1)
            .setColumn(1, 42, (byte)1);

        mainList.setBindingCount(6)
            .setBinding(0, (byte)1, 40, 1, 0)
            .setBinding(1, (byte)2, 40, 16777215, 0)
            .setBinding(2, (byte)1, 42, 1, 0)
            .setBinding(3, (byte)2, 42, 16777215, 0);

        mainList.setColumn(2, 41, (byte)1);

        mainList.setBinding(4, (byte)1, 41, 1, 0)
            .setBinding(5, (byte)2, 41, 16777215, 0);

        final Widget itemsSlot = peekSlot(SLOT_FORM_ITEMS);
        mainList.setItemFactory(itemsSlot, itemsSlot.getChildCapacity());

        mainList.setGrowable(true, true).setShrinkable(false, true).setFillCell(true, true);

        mainList.addListener(this);
        // One column with id 20 and items from the SLOT_FORM_MESSAGE pool.
        layoutSide = new ListView();

        final ListView sideList = layoutSide;
        sideList.setColumns(1)
            .setColumn(0, 20, (byte)1);

        sideList.setBindingCount(4)
            .setBinding(0, (byte)1, 20, 1, 0)
            .setBinding(1, (byte)2, 20, 16777215, 0)
            .setBinding(2, (byte)1, 21, 1, 0)
            .setBinding(3, (byte)2, 21, 16777215, 0);

        final Widget messageSlot = peekSlot(SLOT_FORM_MESSAGE);
        sideList.setItemFactory(messageSlot, messageSlot.getChildCapacity());

        sideList.setGrowable(true, true).setShrinkable(false, true).setFillCell(true, true);

        sideList.addListener(this);
        group = new Widget();
        statusBox = new TextField();
        textFields = new TextField[3];
        textFields[0] = new TextField();
        textFields[1] = new TextField();
        textFields[2] = new TextField();
        groupPrompt = new Overlay();
        groupInput = new Board();
        titleBox = new Overlay();
        inputBox = new TextField();
        ports = new Grid[MAX_PORTS];
        setExclusive(true);

        setTickMode((byte)1);
    }
}
