/*
 * Builds the screen's widget tree from the layout resource in the constructor and keeps each
 * needed entry by its index, then reacts to opcode messages in handle by showing, filling or
 * clearing panels, lists and labels. The deck holds one content child at a time, normally the
 * progress bar or the status label. showText and opcode 4306 swap other content in after
 * ensurePending saves the deck's first child, its focus and the message text. resolvePending puts
 * that saved state back on the deck's timer event, on an unhandled key, on a null toast or on
 * opcode 4105. refreshPanels and the main menu of opcode 4101 drop the saved state without
 * restoring it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Implements EventSink so that the target element and the deck, both registered in the
 * constructor, report their events to onWidgetEvent.
 */
public final class GameScreen extends BaseScreen implements EventSink {

    /**
     * Content slot whose child is swapped between the progress bar, status label, overlay, menu
     * list and items from opcode 4306.
     */
    private final Widget deck;
    /**
     * Heading text shown with the deck, saved and restored together with the deck's entry.
     */
    private final Element messageBox;
    private final ListView menuList;
    private final Element overlay;
    /**
     * Detached from the layout in the constructor; it takes the progress bar's place in the deck
     * when the deck reports scroll, and opcode 4300 sets its text.
     */
    private final Element statusLabel;
    /**
     * Detached from the layout in the constructor so that refreshPanels can put it into the deck.
     */
    private final Widget progressBar;
    private final MapOverlay minimap;
    private final Grid itemBox;
    private final Controller controller;
    private final Widget itemContainer;
    private final Widget tray;
    private final Element itemTitleLabel;
    private final Element dialogTitle;
    private final IndexedLabel leftSelector;
    private final IndexedLabel rightSelector;
    private final Element dialogText;
    private final Widget dialogPanel;
    private final Board secondaryBoard;
    private final Element target;
    private final Element busyLabel;
    private final Widget chatLog;
    private final ListView chatMenuList;
    private final Board chatBoard;
    private final Element chatTitle;

    /**
     * The three values are always formatted together into string 23, so an update to one keeps the
     * last value of the other two.
     */
    private int scoreValue;
    private int moneyValue;
    private int levelValue;
    /**
     * Saved state: a non-null pendingWidget means an entry is waiting to be restored, and
     * pendingText and pendingFocus belong to it.
     */
    private String pendingText;
    private boolean pendingFocus;
    private Widget pendingWidget;
    /**
     * Never reset, so each chat line gets the next grid row in arrival order.
     */
    private int drawCount;

    @Override
    protected void reset() {
        tray.hideArrows();
    }

    @Override
    protected void onAttach(Canvas2 canvas) {
        // Mode 0 shows the main panel, and refreshPanels then resets the deck and the message
        // text.
        openPanel(0);
        refreshPanels();
    }

    // Remembers the deck's first entry, its focus and the message text so they can be restored later.
    private void ensurePending() {
        // Only the first save is kept. For example, if showText runs twice before the deck's timer
        // fires, the second call returns here, so the later restore brings back the original entry
        // and not the first overlay. An empty deck saves nothing, and resolvePending then returns
        // false.
        if (pendingWidget != null || deck.getChildCount() <= 0) {
            return;
        }

        pendingWidget = deck.getChildAt(0);
        pendingFocus = pendingWidget.isFocused();
        pendingText = messageBox.getText();
    }

    @Override
    protected void openPanel(int mode) {
        // Mode 0 shows the main panel and hides both side panels. Mode 1 does the reverse. Mode 2
        // only shows the minimap, and other modes do nothing.
        if (mode == 0) {
            getMainPanel().reveal();
            getSidePanel(0).setVisible(false);
            getSidePanel(1).setVisible(false);
            return;
        }

        if (mode == 1) {
            getSidePanel(0).reveal();
            getSidePanel(1).reveal();
            getMainPanel().setVisible(false);
            return;
        }

        if (mode == 2) {
            minimap.reveal();
        }
    }

    @Override
    protected boolean isPaused() {
        // Pausing follows the controller's animation state; opcode 4001 and its close start and
        // stop the controller's filling and emptying.
        return controller.isAnimating();
    }

    /**
     * Returns true only when a saved entry was put back; onKeyDown uses that result to decide
     * whether the key was consumed.
     */
    private boolean resolvePending() {
        if (pendingWidget == null) {
            return false;
        }

        // Clears whatever the deck holds at the time, such as the overlay, a menu or an item,
        // before re-adding the saved entry.
        deck.removeAllChildren().appendChild(pendingWidget);
        // Focus is given back only if the entry had it when saved. Nothing is unfocused otherwise.
        if (pendingFocus) {
            pendingWidget.setFocused(true);
        }

        messageBox.setText(pendingText);
        // Clearing the saved widget makes further calls return false until ensurePending saves
        // again.
        pendingWidget = null;
        pendingText = null;
        return true;
    }

    public GameScreen(Canvas2 canvas) {
        setGrowable(true, true).setShrinkable(true, true)
                .setFillCell(true, true);

        secondaryBoard = new Board();
        // Font 1 and this colour apply to the board created here; it is not part of the layout
        // tree.
        secondaryBoard.setFont((byte) 1)
                .setColor(16755200)
                .setGrowable(true, false)
                .setFillCell(true, false).setShrinkable(true, false);

        // Adds this screen to the board's handlers, as is done for the chat board below.
        secondaryBoard.getHandlers().add(this);

        // Built in code with the same styleLayout setting as the chat menu list taken from the
        // layout.
        menuList = styleLayout(new ListView(), true);
        menuList.addListener(this);
        menuList.setFillCell(true, true).setAlign((byte) 1, (byte) 1);

        // Its text is set each time showText puts it into the deck.
        overlay = new Overlay().setColor(8925952);
        overlay.setGrowable(true, true).setFillCell(true, true);

        MessageBuffer layout = null;

        try {
            // Entry 11 is bound to the inherited layoutSide before readTree builds the tree, and
            // the root of that tree becomes this screen's child.
            layout = new MessageBuffer(new DataInputStream(canvas.openResource("ui176x208.dat", "2")));
            layout = layout.setChild((short) 0, new MessageBuffer(false, false)).setEntry((short) 11, layoutSide);
            appendChild(layout.readTree());
        } catch (IOException ex) {
            // A read failure is rethrown wrapped, so no screen is built with its final fields
            // unset.
            throw Canvas2.wrap(1498960693, ex);
        }

        // Each of these seven entries is detached from the tree, made visible and stored in its
        // slot for the base class.
        setSlot(SLOT_FORM_SIDE, layout.getEntry((short) 24).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_COLUMNS, layout.getEntry((short) 22).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_PORT_ROW, layout.getEntry((short) 3).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_PRIMARY, layout.getEntry((short) 42).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_SECONDARY, layout.getEntry((short) 46).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_MESSAGE, layout.getEntry((short) 21).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_ITEMS, layout.getEntry((short) 37).removeFromParent().setVisible(true));
        loadFields(layout, (short) 30, (short) 41, (short) 40, (short) 39, (short) 38, (short) 34, (short) 35, (short) 36, (short) 32, (short) 31, (short) 33);
        setMap((Map) layout.getEntry((short) 48));
        bindPorts((Grid) layout.getEntry((short) 1), (Grid) layout.getEntry((short) 0), (Grid) layout.getEntry((short) 15), (Grid) layout.getEntry((short) 16));

        // Registering as a sink makes the target's events arrive in onWidgetEvent with source
        // equal to target.
        target = (Element) layout.getEntry((short) 18).addSink(this);
        busyLabel = (Element) layout.getEntry((short) 47);
        itemContainer = layout.getEntry((short) 28);
        itemTitleLabel = (Element) layout.getEntry((short) 29);
        itemBox = (Grid) layout.getEntry((short) 7);
        itemBox.addListener(this);
        controller = (Controller) layout.getEntry((short) 17);
        // Detached here so that the deck can take the progress bar and status label in turn.
        progressBar = layout.getEntry((short) 44).removeFromParent();
        statusLabel = (Element) layout.getEntry((short) 43).removeFromParent();
        messageBox = (Element) layout.getEntry((short) 20);
        minimap = (MapOverlay) layout.getEntry((short) 23);
        // The deck's event 1 is what triggers the restore in onWidgetEvent.
        deck = layout.getEntry((short) 19).addSink(this);
        chatLog = layout.getEntry((short) 2);
        chatMenuList = styleLayout((ListView) layout.getEntry((short) 4), true);
        chatMenuList.addListener(this);
        chatTitle = (Element) layout.getEntry((short) 6);
        chatBoard = (Board) layout.getEntry((short) 5);
        chatBoard.getHandlers().add(this);
        dialogPanel = layout.getEntry((short) 25);
        dialogTitle = (Element) layout.getEntry((short) 14);
        dialogText = (Element) layout.getEntry((short) 13);
        leftSelector = (IndexedLabel) layout.getEntry((short) 10);
        rightSelector = (IndexedLabel) layout.getEntry((short) 12);

        tray = new Widget(layout.getEntry((short) 27), layout.getEntry((short) 26));
        // The item box and the three pickers all report to the same tray widget, built from
        // entries 27 and 26.
        itemBox.addSink(tray);
        primaryGrid.addSink(tray);
        secondaryGrid.addSink(tray);
        layoutBottom.addSink(tray);

        // A second tray, built from entries 9 and 8, fed by the dialog text and layoutSide, which
        // opcodes 4012 and 4102 kind 16 fill.
        Widget optionTray = new Widget(layout.getEntry((short) 9), layout.getEntry((short) 8));
        dialogText.addSink(optionTray);
        layoutSide.addSink(optionTray);

        // The item box is detached here and later added to the item container by opcode 4007. The deck
        // starts out holding only the progress bar.
        itemBox.removeFromParent();
        deck.appendChild(progressBar);
    }

    private void refreshPanels() {
        // The saved widget is dropped, not restored; pendingText and pendingFocus keep stale
        // values until ensurePending next overwrites them.
        pendingWidget = null;

        messageBox.setText(getBuffer().resolveMessage((short) 5));
        // The timer is set to 0 before the children are cleared, the same value the clear path of
        // showToast gives the target.
        deck.setTimer(0).removeAllChildren();
        deck.appendChild(progressBar);

        progressBar.reveal();

        // If, with the progress bar in it, the deck reports a positive scroll on either axis, the
        // status label takes its place.
        if (deck.getScroll((byte) 0) > 0 || deck.getScroll((byte) 1) > 0) {
            progressBar.removeFromParent();
            deck.appendChild(statusLabel);
        }
    }

    @Override
    public void onWidgetEvent(Widget source, byte event) {
        // Only event 1 is handled; any other event byte is ignored.
        if (event == 1) {
            // A deck event is acted on only while the deck is visible. An event from a hidden deck
            // falls through and changes nothing.
            if (source == deck && source.isVisible()) {
                resolvePending();
                return;
            }

            // A target event toggles it: a hidden target is revealed, and a visible one has its
            // container hidden.
            if (source == target) {
                if (!target.isVisible()) {
                    target.reveal();
                    return;
                }

                findContainer(target).setVisible(false);
            }
        }
    }

    private void showText(short titleId, String text) {
        // Saves the current entry before the deck is cleared so it can come back when the timer
        // fires.
        ensurePending();

        messageBox.setText(getBuffer().resolveMessage(titleId));
        deck.removeAllChildren().appendChild(overlay.setText(text));
        overlay.reveal();
        // The overlay hides itself after 5000 ms. The deck event handled in onWidgetEvent then
        // restores the saved entry.
        deck.setTimer(5000);
    }

    @Override
    protected boolean canOpenPanel(byte kind) {
        // Returns false when the panel needed for the action kind is already visible (0: main
        // panel, 1: first side panel, 2: minimap). Otherwise returns true, including for any
        // kind above 2. The minimap is shown and hidden with its panel, so its own
        // visible flag stays set: isShown tells whether it is on screen.
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2 || minimap.isShown()) {
                    return false;
                }
            } else {
                if (getSidePanel(0).isVisible()) {
                    return false;
                }
            }
        } else {
            if (getMainPanel().isVisible()) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected boolean acceptsEvent(Observable item) {
        // Only the main menu list is accepted; the chat menu list and the item box are not.
        if (item == menuList) {
            return true;
        }

        return false;
    }

    @Override
    protected boolean onKeyDown(byte key) {
        // The key counts as handled here only when the base class did not take it and a saved
        // entry that had focus was restored. For example, while the overlay from showText is
        // showing over a focused entry, an unhandled key restores that entry early and returns
        // true.
        if (super.onKeyDown(key) || pendingWidget == null || !pendingFocus || !resolvePending()) {
            return false;
        }

        return true;
    }

    @Override
    protected void showToast(String text, short requestId, boolean autoHide, boolean hideFrame) {
        // A null text means clear: the saved deck entry is restored and the target and busy label
        // are hidden. A non-null text with a request id not listed below is ignored.
        if (text != null) {
            switch (requestId) {
                case 4000:
                case 4002:
                case 4003:
                case 4004:
                case 4011:
                case 4012:
                case 4013:
                case 4014:
                case 4015:
                    target.setText(text);

                    // With hideFrame the target's container is hidden, and the target gets a 4000
                    // ms timer.
                    if (hideFrame) {
                        findContainer(target).setVisible(false);
                        target.setTimer(4000);
                    } else {
                        Widget shown = target.reveal();
                        int timeout;

                        // autoHide chooses between a 5000 ms timer and 0, the value the clear path
                        // below also gives the target.
                        if (!autoHide) {
                            timeout = 0;
                        } else {
                            timeout = 5000;
                        }

                        shown.setTimer(timeout);
                    }

                    return;
                case 4001:
                    // Request 4001 uses the separate busy label, which the clear path and the
                    // close of 4001 both hide.
                    busyLabel.setText(text).reveal();
                    return;
                case 4006:
                case 4007:
                case 4008:
                    // These three requests share title message 45 and go through showText, so the
                    // deck entry is saved and comes back after 5000 ms.
                    showText((short) 45, text);
                    return;
            }

            return;
        }

        resolvePending();
        target.setTimer(0);
        findContainer(target).setVisible(false);
        findContainer(busyLabel).setVisible(false);
    }

    @Override
    public void handle(Object source, MessageBuffer message) {
        super.handle(source, message);
        // Fetched once here and used by opcodes 4104, 4306 and 4308.
        Rules rules = getRules();

        // super.handle runs first, so the base class state is updated before this screen
        // reacts to the opcode.
        switch (message.opcode) {
            case 4000:
                getMap().reveal();
                setFocused(true);
                break;
            case 4001:
                setFocused(true);
                controller.startFilling();
                break;
            case 4002:
            case 4003:
                chatLog.reveal();
                chatBoard.reveal();
                chatTitle.setText(readLabel(message));
                break;
            case 4006:
                // Builds the two lists in turn, true first, and a null result is skipped, so the
                // container can end up with zero, one or two lists.
                itemTitleLabel.setText(message.getString(0));
                itemContainer.removeAllChildren();

                ListView firstList = buildLayout(message, true);
                if (firstList != null) {
                    itemContainer.appendChild(firstList);
                }

                ListView secondList = buildLayout(message, false);
                if (secondList != null) {
                    itemContainer.appendChild(secondList);
                }

                getMainPanel().reveal();
                break;
            case 4007:
                // loadPorts fills the item box from the message before the box is moved into the
                // emptied item container.
                loadPorts(itemBox, message);
                itemTitleLabel.setText(message.getString(0));
                itemContainer.removeAllChildren().appendChild(itemBox).reveal();
                getMainPanel().reveal();
                break;
            case 4008:
                itemTitleLabel.setText(message.getString(0));
                itemContainer.removeAllChildren().appendChild(fillLabels(message)).reveal();
                break;
            case 4012:
                // The two ints of the message go to the left and right selectors, and layoutSide
                // is hidden while the dialog text has focus.
                dialogTitle.setText(message.getString(0));
                dialogText.setText(message.getString(1)).setFocused(true);
                dialogText.setScroll(0, 0);
                layoutSide.setVisible(false);

                BaseScreen.dispatchAction(message.intAt(0), leftSelector);
                BaseScreen.dispatchAction(message.intAt(1), rightSelector);
                break;
            case 4016:
                // The inner int names the screen being closed. Nothing follows the outer switch,
                // so return and break end the method the same way here.
                switch (message.intAt(0)) {
                    case 4013:
                    case 4014:
                    case 4015:
                        refreshPanels();
                        return;
                    case 4001:
                        controller.startEmptying();
                        findContainer(busyLabel).setVisible(false);
                        return;
                    case 4002:
                    case 4003:
                        chatBoard.setText(null);
                        refreshPanels();
                        break;
                    case 4006:
                    case 4007:
                    case 4008:
                        // The shop lists, storage grid or service list leave the main panel with
                        // their screen.
                        itemContainer.removeAllChildren();
                        itemTitleLabel.setText(null);
                        refreshPanels();
                        return;
                    case 4012:
                        dialogPanel.setVisible(false);
                        dialogText.setText(null);
                        layoutSide.clear();
                        return;
                }

                break;
            case 4101:
                // Byte values 0, 1 and 3 to 6 fill the main menu in the deck. Value 2 fills the
                // chat menu list, and any other value does nothing.
                switch (message.byteAt(0)) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        // The menu list takes over the deck outright, so any saved entry is
                        // dropped rather than restored.
                        pendingWidget = null;

                        messageBox.setText(message.getString(0));
                        BaseScreen.fillTable(message, menuList);

                        deck.setTimer(0).removeAllChildren().appendChild(menuList);
                        menuList.setFocused(true);
                        break;
                    case 2:
                        BaseScreen.fillTable(message, chatMenuList);
                        chatMenuList.setFocused(true);
                        break;
                }

                break;
            case 4102:
                int value = message.intAt(0);
                byte kind = message.byteAt(0);
                if (kind == 16) {
                    this.dialogTitle.setText(message.getString(0));
                    BaseScreen.dispatchAction(2, leftSelector);
                    BaseScreen.dispatchAction(3, rightSelector);

                    // Every string after the first is a row. For example, a message of length 4
                    // gives three rows from strings 1, 2 and 3, and int 0 picks the selected row.
                    layoutSide.setRowCount(message.getLength() - 1);
                    int count = message.getLength() - 1;

                    for (int row = 0; row < count; row = row + 1) {
                        layoutSide.setCell(row, 0, message.getString(row + 1));
                    }
                    // The cells reach the row nodes only through refresh.
                    layoutSide.refresh(true);

                    layoutSide.setCursorEnabled(false);
                    layoutSide.setFocused(true);
                    layoutSide.select(value);
                    dialogText.setVisible(false);
                } else if (kind == 14) {
                    updateLayout(message);
                } else {
                    // Action kinds are checked before kinds 10, 12, 13, 8 and 6. takePort gets the
                    // int cast to a byte, and the matching text is shown with title 4.
                    if (Rules.isActionType(kind)) {
                        takePort((byte) value, true).setFocused(true);
                        showText((short) 4, getBuffer().resolveMessage(Rules.toTextId(kind)));
                        return;
                    }

                    if (kind == 10) {
                        primaryGrid.select(value);
                        primaryGrid.setFocused(true);
                    } else if (kind == 12) {
                        secondaryGrid.select(value);
                        secondaryGrid.setFocused(true);
                    } else if (kind == 13) {
                        layoutBottom.select(value);
                        layoutBottom.setFocused(true);
                    } else if (kind == 8 || kind == 6) {
                        // Kinds 8 and 6 both select in the item box. A kind matching none of these
                        // still shows its text.
                        itemBox.setSelection(value);
                        itemBox.setFocused(true);
                    }

                    showText((short) 4, getBuffer().resolveMessage(Rules.toTextId(kind)));
                    return;
                }

                break;
            case 4103:
                // Byte values 0 and 1 style the chat board with no title element, value 2 styles
                // the group prompt and input, and values 3 and 4 style the chat title and board.
                switch (message.byteAt(0)) {
                    case 0:
                    case 1:
                        applyStyle(message, null, chatBoard);
                        return;
                    case 2:
                        applyStyle(message, groupPrompt, groupInput);
                        return;
                    case 3:
                    case 4:
                        // Request answers (2041, pending entry 94) are typed on the main screen in the
                        // chat input, the question as its title.
                        applyStyle(message, chatTitle, chatBoard);
                        return;
                }

                break;
            case 4104:
                // The kind is read from the nested message held in constant 0, not from this
                // message's own bytes.
                switch (((MessageBuffer) message.getConstant(0)).byteAt(0)) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        menuList.clear();
                        refreshPanels();
                        break;
                    case 2:
                        chatMenuList.clear();
                        chatLog.reveal();
                        chatBoard.setFocused(true);
                        break;
                    case 6:
                        // When the rules state is not running, the panels are rebuilt; otherwise
                        // only the menu list loses focus.
                        if (!rules.getOwnerPacket().isDirty()) {
                            refreshPanels();
                            return;
                        }

                        menuList.setFocused(false);
                        break;
                }

                break;
            case 4105:
                // Only a close answer for request 4000 restores the saved entry; other ints are
                // ignored.
                if (message.intAt(0) == 4000) {
                    resolvePending();
                }

                break;
            case 4300:
                int changed;
                // Byte 0 picks the field: 0 for level, 1 for score, 2 for money. Any other value
                // changes nothing and leaves the status label alone.
                switch (message.byteAt(0)) {
                    case 0:
                        levelValue = message.intAt(0);
                        changed = 1;
                        break;
                    case 1:
                        scoreValue = message.intAt(0);
                        changed = 1;
                        break;
                    case 2:
                        moneyValue = message.intAt(0);
                        changed = 1;
                        break;
                    default:
                        changed = 0;
                }

                if (changed == 0) {
                    break;
                }

                // With bit 1 set the new value is stored but the label is left as it was, so the
                // next update without the bit shows it.
                if (message.hasBit(1)) {
                    return;
                }

                // String 23 gets level, money and score in that order.
                statusLabel.setText(getBuffer().resolveString((short) 23, new Object[]{Canvas2.box(levelValue), Canvas2.box(moneyValue), Canvas2.box(scoreValue)}));
                return;
            case 4301:
                // The result of getPort is not used here.
                getPort(message.byteAt(0), (short) message.intAt(0));
                return;
            case 4302:
                // The icon id is byte 1 times 256 plus byte 2 read as unsigned. For example, bytes
                // 1 and 44 give 300, and a byte 2 of -1 counts as 255.
                itemBox.setTileIndex(message.byteAt(0), getCanvas().getItemIcon((short) (message.byteAt(1) * 256 + (message.byteAt(2) & 255))));
                return;
            case 4305:
                // keep at most three entries before appending the new one
                while (chatLog.getChildCount() > 3) {
                    chatLog.removeAt(0);
                }

                // drawCount numbers lines in arrival order. The scroll to Integer.MAX_VALUE moves
                // the list to its far end so the newest line is in view.
                chatLog.appendChild(createLabelItem(message).setGridCell(0, drawCount++)).setScroll(0, Integer.MAX_VALUE);
                break;
            case 4306:
                // Only while the root packet is 4000, 4006 or 4007 is the item shown; any other
                // root leaves the deck untouched.
                switch (rules.getRootPacket().opcode) {
                    case 4000:
                    case 4006:
                    case 4007:
                        ensurePending();
                        messageBox.setText(getBuffer().resolveMessage((short) 6));
                        deck.removeAllChildren().appendChild(createItem(message, false));
                        deck.reveal();

                        // If the first form makes the deck report a positive scroll on axis 1, it
                        // is replaced by the form built with true.
                        if (deck.getScroll((byte) 1) > 0) {
                            deck.removeAllChildren().appendChild(createItem(message, true));
                        }

                        // The 5000 ms timer leads to the deck event that restores the saved entry.
                        deck.setTimer(5000);
                        return;
                }

                break;
            case 4307:
                BaseScreen.cycleState(chatBoard);
                return;
            case 4308:
                Board board;
                // Bytes 0 and 1 submit the chat board's text. Any other byte submits the
                // groupInput board's text.
                switch (message.byteAt(0)) {
                    case 0:
                    case 1:
                        board = chatBoard;
                        break;
                    default:
                        board = groupInput;
                        break;
                }

                // The text is read at the moment of this message, and it is the board's own text
                // that is passed to the rules.
                rules.finishText(board.getText());
                return;
            case 4311:
                // Shows the message's string under title 12, saving and later restoring the deck
                // entry like the other showText callers.
                showText((short) 12, message.getString(0));
                return;
            case 4312:
                applySelection(message);
                return;
            case 4313:
                // With bit 0 cleared, the container is hidden only while the target still shows
                // message 4122, so a different toast shown since then stays visible.
                if (!message.hasBit(0)) {
                    if (Canvas2.sameText(target.getText(), getBuffer().resolveMessage((short) 4122))) {
                        findContainer(target).setVisible(false);
                    }

                    return;
                }

                // Timer 0 keeps the message up, unlike toasts that hide after 5000 ms.
                target.setText(getBuffer().resolveMessage((short) 4122)).reveal().setTimer(0);
                return;
        }
    }
}
