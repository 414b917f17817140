/*
 * Builds a screen from the tree in the resource "ui128x128.dat", then reacts to incoming
 * MessageBuffers by opcode. The constructor detaches template entries into slots and keeps the
 * other entries as final fields. handle dispatches each message, often choosing a target by the
 * opcode of the rules' root packet: 4000 for the main view, 4006 to 4008 for the item views and
 * 4012 for the dialog. Helpers such as showContent, showItemInfo and hideItemViews swap the
 * children of containers. They then pass widgets to BaseScreen.configureSlot or
 * BaseScreen.updateIndex with a number (0, 2000, 3000, 5000, 8000 or 10000) chosen per case.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MenuScreen extends BaseScreen implements EventSink {
    /**
     * Every widget field is final and is taken from the ui tree, or built from its entries, in the
     * constructor; nothing replaces it later.
     */
    private final Element busyLabel;
    private final Controller progressBar;
    private final FrameSprite secondIcon;
    private final FrameSprite thirdIcon;
    private final FrameSprite firstIcon;
    private final ListView menuList;
    private final Element statusLabel;
    private final MapOverlay minimap;
    private final Grid itemDetailBox;
    private final Widget itemContainer;
    private final FrameSprite listIcon;
    private final ListView optionList;
    private final Element itemMessageLabel;
    private final Widget itemPanel;
    private final Widget switcher;
    private final Element itemTitleLabel;
    private final ListView choiceList;
    private final Widget footer;
    private final Widget contentArea;
    private final Element nameLabel;
    private final Widget logPanel;
    private final ListView chatMenuList;
    private final Board chatBoard;
    private final Element logTitleLabel;
    private final Grid itemBox;
    private final IndexedLabel leftSelector;
    private final IndexedLabel rightSelector;
    private final Element dialogText;
    private final Element dialogTitle;
    private final Widget dialogPanel;

    /**
     * Serves 4101 kinds 0 and 1, and kind 6 when the owner packet is not dirty. It fills menuList
     * and makes it the only child of contentArea before focusing it.
     */
    private void showMenuList(MessageBuffer message) {
        BaseScreen.fillTable(message, menuList);
        showContent(menuList, 0);
        menuList.setFocused(true);
    }

    protected void reset() {
        switcher.hideArrows();
    }

    /**
     * True while the progress bar animates; 4001 starts it filling and the 4016 close of 4001
     * starts it emptying.
     */
    protected boolean isPaused() {
        return progressBar.isAnimating();
    }

    /**
     * Of all the widgets only optionList is accepted; any other control returns false.
     */
    protected boolean acceptsEvent(Observable control) {
        if (control == optionList) {
            return true;
        }
        return false;
    }

    /**
     * Page 0 is the main panel, 1 is side panel 0 and 2 is the minimap; any other page does
     * nothing.
     */
    protected void openPanel(int page) {
        if (page != 0) {
            if (page == 1) {
                BaseScreen.applyIndex(getSidePanel(0), 0);
                return;
            }
            if (page == 2) {
                BaseScreen.applyIndex(minimap, 0);
                return;
            }
        } else {
            BaseScreen.applyIndex(getMainPanel(), 0);
        }
    }

    /**
     * Icon frames come from the canvas's fixed icon numbers, and number 13 is shared by thirdIcon
     * and listIcon. The panels and labels are then passed to updateIndex with 0, while the footer,
     * the header and the three icons go to configureSlot with 10000.
     */
    protected void onAttach(Canvas2 canvas) {
        firstIcon.setFrame(canvas.getIconFrame(12));
        secondIcon.setFrame(canvas.getIconFrame(14));
        short frame = canvas.getIconFrame(13);
        thirdIcon.setFrame(frame);
        listIcon.setFrame(frame);
        BaseScreen.updateIndex(getMainPanel(), 0);
        BaseScreen.updateIndex(getSidePanel(0), 0);
        BaseScreen.updateIndex(minimap, 0);
        BaseScreen.updateIndex(nameLabel, 0);
        BaseScreen.updateIndex(statusLabel, 0);
        BaseScreen.updateIndex(logPanel, 0);
        BaseScreen.updateIndex(chatBoard, 0);
        BaseScreen.updateIndex(itemDetailBox, 0);
        BaseScreen.updateIndex(itemMessageLabel, 0);
        BaseScreen.updateIndex(itemPanel, 0);
        BaseScreen.configureSlot(footer, 10000);
        BaseScreen.configureSlot(getHeader(), 10000);
        BaseScreen.configureSlot(firstIcon, 10000);
        BaseScreen.configureSlot(secondIcon, 10000);
        BaseScreen.configureSlot(thirdIcon, 10000);
    }

    /**
     * Matches the same three ids that showToast routes to itemMessageLabel and that a 4016 close
     * answers by emptying itemPanel.
     */
    private static boolean isItemMessage(short id) {
        if (id != 4006 && id != 4007 && id != 4008) {
            return false;
        }
        return true;
    }

    /**
     * Replaces everything in contentArea with the given widget; removeAllChildren returns the
     * container, which lets the append be chained.
     */
    private void showContent(Widget widget, int duration) {
        BaseScreen.configureSlot(contentArea.removeAllChildren().appendChild(widget), duration);
    }

    /**
     * The three item views always go through hideItemViews first. A null view leaves itemContainer
     * as it is, which the 4006 branch relies on after filling the container itself.
     */
    private void showItemInfo(String title, Widget view) {
        hideItemViews();
        itemTitleLabel.setText(title);
        if (view != null) {
            itemContainer.removeAllChildren().appendChild(view);
            BaseScreen.configureSlot(view, 0);
        }
    }

    private void hideItemViews() {
        BaseScreen.updateIndex(itemMessageLabel, 0);
        BaseScreen.updateIndex(itemPanel, 0);
        BaseScreen.updateIndex(itemDetailBox, 0);
    }

    private void hideContent() {
        BaseScreen.updateIndex(contentArea.removeAllChildren(), 0);
    }

    protected boolean canOpenPanel(byte panel) {
        return true;
    }

    /**
     * Only event 1 acts: the widget's container gets the opposite of the widget's own visibility,
     * so a visible widget hides its container and a hidden one shows it.
     */
    public void onWidgetEvent(Widget widget, byte event) {
        if (event == 1) {
            Widget linked = findContainer(widget);
            boolean visible;
            if (!widget.isVisible()) {
                visible = true;
            } else {
                visible = false;
            }
            linked.setVisible(visible);
        }
    }

    /**
     * A null text clears all three message labels through updateIndex. Otherwise the root packet
     * opcode picks the label, and an opcode outside the listed ones throws. With flash set the
     * label goes to updateIndex and gets setTimer(4000). Without it the label goes to
     * configureSlot with 5000 when timed, else 0; e.g. timed text in state 4006 goes to
     * itemMessageLabel with 5000.
     */
    protected void showToast(String text, short id, boolean timed, boolean flash) {
        if (text != null) {
            Element label;
            switch (getRules().getRootPacket().opcode) {
                case 4000:
                case 4002:
                case 4003:
                case 4004:
                case 4012:
                case 4013:
                case 4014:
                case 4015:
                    label = statusLabel;
                    break;
                case 4001:
                case 4011:
                    label = busyLabel;
                    break;
                case 4006:
                case 4007:
                case 4008:
                    label = itemMessageLabel;
                    break;
                default:
                    throw Canvas2.error(942691634, String.valueOf(getRules().getRootPacket().opcode));
            }
            label.setText(text);
            if (!flash) {
                int duration;
                if (!timed) {
                    duration = 0;
                } else {
                    duration = 5000;
                }
                BaseScreen.configureSlot(label, duration);
                return;
            }
            BaseScreen.updateIndex(label, 0);
            label.setTimer(4000);
            return;
        }
        BaseScreen.updateIndex(busyLabel, 0);
        BaseScreen.updateIndex(statusLabel, 0);
        BaseScreen.updateIndex(itemMessageLabel, 0);
    }

    public void handle(Object source, MessageBuffer message) {
        // The base class sees every message first; any case below that ends in break does nothing
        // more here.
        super.handle(source, message);
        Rules rules = getRules();
        // The current message id of the rules decides how messages of shared kinds are shown.
        short stateId = getRules().getRootPacket().opcode;
        switch (message.opcode) {
            case 4000:
                {
                    // Opcode 4000 empties the option and choice lists and passes the map to
                    // configureSlot with 0.
                    optionList.clear();
                    // A server dialog's entries go back to the row pool that the main menu shares.
                    choiceList.clear();
                    BaseScreen.configureSlot(getMap(), 0);
                    return;
                }
            case 4001:
                progressBar.startFilling();
                BaseScreen.updateIndex(busyLabel, 0);
                return;
            case 4002:
            case 4003:
                {
                    logTitleLabel.setText(readLabel(message));
                    BaseScreen.configureSlot(logPanel, 0);
                    return;
                }
            // The two buildLayout calls, with true and then false, each add a list only when it is
            // non-null. showItemInfo then gets a null view, so these lists stay as itemContainer's
            // children.
            case 4006:
                {
                    itemContainer.removeAllChildren();
                    ListView firstList = buildLayout(message, true);
                    if (firstList != null) {
                        itemContainer.appendChild(firstList);
                    }
                    ListView secondList = buildLayout(message, false);
                    if (secondList != null) {
                        itemContainer.appendChild(secondList);
                    }
                    showItemInfo(message.getString(0), null);
                    return;
                }
            case 4007:
                // loadPorts fills itemBox from the message, and its result becomes the one child
                // of itemContainer.
                showItemInfo(message.getString(0), loadPorts(itemBox, message));
                return;
            case 4008:
                showItemInfo(message.getString(0), fillLabels(message));
                return;
            // String 0 is the dialog title and string 1 its text, with the scroll reset to the
            // top. The two ints of the message go to the left and right selectors, and layoutSide
            // stays hidden until a 4102 kind 16 fills it.
            case 4012:
                {
                    dialogTitle.setText(message.getString(0));
                    dialogText.setText(message.getString(1));
                    dialogText.setScroll(0, 0);
                    layoutSide.setVisible(false);
                    BaseScreen.dispatchAction(message.intAt(0), leftSelector);
                    BaseScreen.dispatchAction(message.intAt(1), rightSelector);
                    dialogText.setFocused(true);
                    return;
                }
            case 4016:
                // Int 0 names the opcode being closed; each branch undoes what that opcode opened,
                // and any other id does nothing.
                switch (message.intAt(0)) {
                    case 4001:
                        BaseScreen.updateIndex(busyLabel, 0);
                        progressBar.startEmptying();
                        return;
                    case 4002:
                    case 4003:
                        BaseScreen.updateIndex(logPanel, 0);
                        BaseScreen.updateIndex(chatBoard, 0);
                        return;
                    case 4006:
                    case 4007:
                    case 4008:
                        BaseScreen.updateIndex(itemPanel.removeAllChildren(), 0);
                        return;
                    case 4012:
                        {
                            // Closing the dialog drops its text and clears layoutSide before
                            // hiding the dialog panel.
                            dialogText.setText(null);
                            layoutSide.clear();
                            dialogPanel.setVisible(false);
                            return;
                        }
                    default:
                        return;
                }
            case 4101:
                {
                    // Kinds 0 and 1 fill the main menu, 2 the chat menu and 3 to 5 the option
                    // list. Kind 6 goes to the main menu or to the choice list depending on the
                    // owner packet's dirty flag, and any other kind does nothing.
                    byte kind = message.byteAt(0);
                    if (kind != 0 && kind != 1) {
                        if (kind == 6) {
                            if (!rules.getOwnerPacket().isDirty()) {
                                showMenuList(message);
                                return;
                            }
                            if (message.getLength() > 1) {
                                choiceList.setPreferredSize(0, 0);
                                BaseScreen.fillTable(message, choiceList);
                                int height;
                                // More than one entry gives one and a half times the tallest row,
                                // e.g. rows of 20 give 30; a single entry gives that row plus one,
                                // e.g. 21.
                                if (choiceList.getSize() > 1) {
                                    height = choiceList.maxRowSize() * 3 / 2;
                                } else {
                                    height = choiceList.maxRowSize() + 1;
                                }
                                choiceList.setPreferredSize(-1, height);
                                choiceList.setFocused(true);
                                return;
                            }
                            // A message with a length of 1 or less clears the choice list and
                            // detaches it from its parent.
                            choiceList.clear();
                            choiceList.removeFromParent();
                            return;
                        }
                        if (kind != 2) {
                            if (kind != 3 && kind != 4 && kind != 5) {
                                break;
                            }
                            Widget content = optionList;
                            content.setPreferredSize(0, 0);
                            BaseScreen.fillTable(message, optionList);
                            optionList.setFocused(true);
                            // Only a length of 4 or more triggers the cap, e.g. a base height of
                            // 100 gives (200 + 2) / 3 = 67. Shorter lists keep the preferred size
                            // of 0, 0 set above and reach the break.
                            if (message.getLength() - 1 >= 3) {
                                // limit the list to two thirds of its height
                                content.setPreferredSize(0, ((optionList.getBaseSize((byte) 1) << 1) + 2) / 3);
                                return;
                            }
                            break;
                        }
                        BaseScreen.fillTable(message, chatMenuList);
                        chatMenuList.setFocused(true);
                        return;
                    }
                    showMenuList(message);
                    return;
                }
            case 4102:
                {
                    // Byte 0 picks the kind and int 0 is the value to select. Kind 16 fills the
                    // dialog rows and kind 14 goes to updateLayout. The kinds after those depend
                    // on Rules.isActionType, then Rules.isSpecialType, then the numbers 10, 12 and
                    // 13.
                    byte kind = message.byteAt(0);
                    int value = message.intAt(0);
                    if (kind == 16) {
                        dialogTitle.setText(message.getString(0));
                        BaseScreen.dispatchAction(2, leftSelector);
                        BaseScreen.dispatchAction(3, rightSelector);
                        // String 0 is the title, so a length of 4 gives three rows, filled from
                        // strings 1, 2 and 3.
                        layoutSide.setRowCount(message.getLength() - 1);
                        int count = message.getLength() - 1;
                        for (int row = 0; row < count; row++) {
                            layoutSide.setCell(row, 0, message.getString(row + 1));
                        }
                        // The cells reach the row nodes only through refresh.
                        layoutSide.refresh(true);
                        layoutSide.setCursorEnabled(false);
                        layoutSide.setFocused(true);
                        layoutSide.select(value);
                        dialogText.setVisible(false);
                        return;
                    }
                    if (kind != 14) {
                        if (Rules.isActionType(kind)) {
                            // In the main state the value picks a port, which is focused, and the
                            // name label shows the message resolved from the kind's text id. In an
                            // item state the value selects in itemDetailBox with 5000. In any
                            // other state nothing happens.
                            if (stateId == 4000) {
                                BaseScreen.configureSlot(takePort((byte) value, true).setFocused(true), 0);
                                BaseScreen.configureSlot(nameLabel.setText(getBuffer().resolveMessage(Rules.toTextId(kind))), 0);
                                return;
                            }
                            if (isItemMessage(stateId)) {
                                itemDetailBox.setSelection(value);
                                BaseScreen.configureSlot(itemDetailBox, 5000).setFocused(true);
                                return;
                            }
                            break;
                        }
                        if (!Rules.isSpecialType(kind)) {
                            if (kind != 10) {
                                if (kind != 12) {
                                    if (kind == 13) {
                                        hideItemViews();
                                        layoutBottom.select(value);
                                        layoutBottom.setFocused(true);
                                        return;
                                    }
                                    break;
                                }
                                hideItemViews();
                                secondaryGrid.select(value);
                                secondaryGrid.setFocused(true);
                                return;
                            }
                            hideItemViews();
                            primaryGrid.select(value);
                            primaryGrid.setFocused(true);
                            return;
                        }
                        // Special kinds select in itemBox, while kinds 10, 12 and 13 select in the
                        // primary grid, the secondary grid and the bottom layout; every one of
                        // these hides the item views first.
                        hideItemViews();
                        itemBox.setSelection(value);
                        itemBox.setFocused(true);
                        return;
                    }
                    updateLayout(message);
                    return;
                }
            case 4103:
                // Byte 0 picks the title widget and the board the style applies to: kinds 0 and 1
                // have no title and use the chat board, kind 2 uses the group prompt and input,
                // and any other kind does nothing.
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
                        applyStyle(message, logTitleLabel, chatBoard);
                        return;
                    default:
                        return;
                }
            case 4104:
                {
                    // The kind comes from byte 0 of the message held as constant 0, and the
                    // branches mirror the 4101 ones. Kinds 0 and 1 empty the main menu and
                    // contentArea. Kind 6 with a dirty owner packet only takes focus from the
                    // choice list. Kind 2 empties the chat menu and passes the log panel to
                    // configureSlot.
                    byte kind = ((MessageBuffer) message.getConstant(0)).byteAt(0);
                    if (kind != 0 && kind != 1) {
                        if (kind == 6) {
                            if (rules.getOwnerPacket().isDirty()) {
                                choiceList.setFocused(false);
                                return;
                            }
                            menuList.clear();
                            hideContent();
                            return;
                        }
                        if (kind == 2) {
                            chatMenuList.clear();
                            BaseScreen.configureSlot(logPanel, 0);
                            return;
                        }
                        break;
                    }
                    menuList.clear();
                    hideContent();
                    return;
                }
            case 4105:
                if (Rules.isActionType(((MessageBuffer) message.getConstant(0)).byteAt(0))) {
                    // Bit 0 picks the number for the four main-view widgets: 0 when set, 2000
                    // otherwise. In an item state only the item views are hidden.
                    if (stateId == 4000) {
                        int delay;
                        if (message.hasBit(0)) {
                            delay = 0;
                        } else {
                            delay = 2000;
                        }
                        BaseScreen.updateIndex(nameLabel, delay);
                        BaseScreen.updateIndex(getHeader(), delay);
                        BaseScreen.updateIndex(getMainPanel(), delay);
                        BaseScreen.updateIndex(getSidePanel(0), delay);
                        return;
                    }
                    if (isItemMessage(stateId)) {
                        hideItemViews();
                        return;
                    }
                }
                break;
            case 4106:
                {
                    byte kind = ((MessageBuffer) message.getConstant(0)).byteAt(0);
                    // Only kinds 3 and 4 act, passing the dialog title to updateIndex with 0.
                    if (kind != 3 && kind != 4) {
                        break;
                    }
                    BaseScreen.updateIndex(dialogTitle, 0);
                    return;
                }
            case 4300:
                {
                    byte kind = message.byteAt(0);
                    // The whole branch needs a visible map and bit 1 clear; otherwise it does
                    // nothing. The kind is checked only inside it, so an unknown kind throws only
                    // in that case.
                    if (getMap().isVisible() && !message.hasBit(1)) {
                        // Kinds 0 to 2 show their icon with 8000 only while command 4100 is
                        // pending. Kinds 3 to 5 show the footer and header whatever that flag is.
                        boolean active = rules.isPendingCommand((short) 4100);
                        switch (kind) {
                            case 0:
                                if (active) {
                                    BaseScreen.configureSlot(firstIcon, 8000);
                                    return;
                                }
                                break;
                            case 1:
                                if (active) {
                                    BaseScreen.configureSlot(secondIcon, 8000);
                                    return;
                                }
                                break;
                            case 2:
                                if (active) {
                                    BaseScreen.configureSlot(thirdIcon, 8000);
                                    return;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                {
                                    BaseScreen.configureSlot(footer, 8000);
                                    BaseScreen.configureSlot(getHeader(), 8000);
                                    return;
                                }
                            default:
                                throw Canvas2.error(1263874126, String.valueOf(kind));
                        }
                    }
                    break;
                }
            case 4301:
                {
                    byte kind = message.byteAt(0);
                    // The port is looked up from the kind and the item id in int 0. In the main
                    // state with bit 1 clear, a hidden port is passed to configureSlot with 5000.
                    // A grid-slot kind also sets the detail tile to that item's icon.
                    Widget slot = getPort(kind, (short) message.intAt(0));
                    if (!message.hasBit(1) && !slot.isVisible() && stateId == 4000) {
                        BaseScreen.configureSlot(slot, 5000);
                    }
                    if (Rules.isGridSlot(kind)) {
                        itemDetailBox.setTileIndex(kind, getCanvas().getItemIcon((short) message.intAt(0)));
                        return;
                    }
                    break;
                }
            case 4302:
                {
                    // The item id is byte 1 times 256 plus byte 2 masked to 0..255; e.g. bytes 1
                    // and -128 give 256 + 128 = 384, then cast to short.
                    itemBox.setTileIndex(message.byteAt(0), getCanvas().getItemIcon((short) (message.byteAt(1) * 256 + (message.byteAt(2) & 255))));
                    return;
                }
            case 4305:
                {
                    // With the port row template empty the first child is detached before adding.
                    if (peekSlot(SLOT_FORM_PORT_ROW).getRight() == 0) {
                        logPanel.getChildAt(0).removeFromParent();
                    }
                    // The new line goes into grid column 0 at a row offset of the panel's base
                    // size plus its start border on axis 1. runLayout then updates positions
                    // before the scroll and the checks below read them.
                    logPanel.appendChild(createLabelItem(message).setGridCell(0, logPanel.getBaseSize((byte) 1) + logPanel.getBorderStart((byte) 1)));
                    logPanel.runLayout();
                    logPanel.setScroll(0, Integer.MAX_VALUE);
                    // remove leading lines until the first one reaches past the view size
                    do {
                        Widget line = logPanel.getChildAt(0);
                        if (line.getPosition((byte) 1) + line.getLayoutSize((byte) 1) > logPanel.getLayoutSize((byte) 1)) {
                            break;
                        }
                        line.removeFromParent();
                        logPanel.setScroll(0, Integer.MAX_VALUE);
                    } while (logPanel.getChildCount() > 0);
                    break;
                }
            case 4306:
                // State 4000 puts the item in contentArea and state 4007 puts it in itemPanel,
                // both with 8000; other states ignore it.
                if (stateId != 4000) {
                    if (stateId == 4007) {
                        BaseScreen.configureSlot(itemPanel.removeAllChildren().appendChild(createItem(message, false)), 8000);
                        return;
                    }
                    break;
                }
                showContent(createItem(message, false), 8000);
                return;
            case 4308:
                {
                    Board board;
                    // The chosen board's current text is handed to rules.finishText.
                    switch (message.byteAt(0)) {
                        case 0:
                        case 1:
                            board = chatBoard;
                            break;
                        case 2:
                            board = groupInput;
                            break;
                        default:
                            // Only kinds 0 to 2 are valid.
                            throw Canvas2.error(1380275764);
                    }
                    rules.finishText(board.getText());
                    return;
                }
            case 4311:
                {
                    // The status text from string 0 goes to configureSlot with 3000.
                    BaseScreen.configureSlot(statusLabel.setText(message.getString(0)), 3000);
                    return;
                }
            case 4312:
                applySelection(message);
                return;
            case 4313:
                {
                    // With bit 0 set the status label shows message 4122. With it clear the label
                    // is passed to updateIndex only if it still shows that message, so other
                    // status text is left alone.
                    if (!message.hasBit(0)) {
                        if (Canvas2.sameText(statusLabel.getText(), getBuffer().resolveMessage((short) 4122))) {
                            BaseScreen.updateIndex(statusLabel, 0);
                            return;
                        }
                        break;
                    }
                    BaseScreen.configureSlot(statusLabel.setText(getBuffer().resolveMessage((short) 4122)), 0);
                    return;
                }
            default:
                break;
        }
    }

    public MenuScreen(Canvas2 canvas) {
        setGrowable(true, true).setShrinkable(true, true).setFillCell(true, true);
        MessageBuffer ui;
        try {
            // layoutSide is stored as entry 12 before readTree runs, and an IOException while
            // reading is rethrown through Canvas2.wrap.
            ui = new MessageBuffer(new DataInputStream(canvas.openResource("ui128x128.dat", "2"))).setChild((short) 0, new MessageBuffer(false, false))
                    .setEntry((short) 12, layoutSide);
            appendChild(ui.readTree());
        } catch (IOException e) {
            throw Canvas2.wrap(1262891846, e);
        }
        // Template entries are detached from the tree, made visible and kept in slots for later
        // use.
        setSlot(SLOT_FORM_SIDE, ui.getEntry((short) 28).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_COLUMNS, ui.getEntry((short) 29).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_PORT_ROW, ui.getEntry((short) 3).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_PRIMARY, ui.getEntry((short) 53).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_SECONDARY, ui.getEntry((short) 56).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_MESSAGE, ui.getEntry((short) 24).removeFromParent().setVisible(true));
        setSlot(SLOT_FORM_ITEMS, ui.getEntry((short) 47).removeFromParent().setVisible(true));
        loadFields(ui, (short) 40, (short) 52, (short) 51, (short) 50, (short) 49, (short) 44, (short) 45, (short) 46,
                (short) 42, (short) 41, (short) 43);
        setMap((Map) ui.getEntry((short) 58));
        bindPorts((Grid) ui.getEntry((short) 18).addSink(this), (Grid) ui.getEntry((short) 17).addSink(this), (Grid) ui.getEntry((short) 19).addSink(this),
                (Grid) ui.getEntry((short) 20).addSink(this));
        firstIcon = (FrameSprite) ui.getEntry((short) 23).addSink(this);
        secondIcon = (FrameSprite) ui.getEntry((short) 21).addSink(this);
        thirdIcon = (FrameSprite) ui.getEntry((short) 22).addSink(this);
        footer = ui.getEntry((short) 54).addSink(this);
        minimap = (MapOverlay) ui.getEntry((short) 27).addSink(this);
        contentArea = ui.getEntry((short) 0).addSink(this);
        nameLabel = (Element) ui.getEntry((short) 1).addSink(this);
        // menuList and itemBox are detached from the tree here, and showContent and showItemInfo
        // put them back when their messages arrive.
        styleLayout(menuList = (ListView) ui.getEntry((short) 25).removeFromParent(), false).addListener(this);
        statusLabel = (Element) ui.getEntry((short) 26).addSink(this);
        progressBar = (Controller) ui.getEntry((short) 16);
        busyLabel = (Element) ui.getEntry((short) 57);
        dialogPanel = ui.getEntry((short) 30).setVisible(false);
        dialogTitle = (Element) ui.getEntry((short) 15);
        dialogText = (Element) ui.getEntry((short) 14);
        leftSelector = (IndexedLabel) ui.getEntry((short) 11);
        rightSelector = (IndexedLabel) ui.getEntry((short) 13);
        // Each Widget built from two entries collects sinks from other widgets. dialogText and
        // layoutSide feed the dialog one, and itemBox, the two grids and the bottom layout feed
        // switcher.
        Widget dialogSwitcher = new Widget(ui.getEntry((short) 10), ui.getEntry((short) 9));
        dialogText.addSink(dialogSwitcher);
        layoutSide.addSink(dialogSwitcher);
        styleLayout(chatMenuList = (ListView) ui.getEntry((short) 4), false).addListener(this);
        logPanel = ui.getEntry((short) 2);
        logTitleLabel = (Element) ui.getEntry((short) 6);
        (chatBoard = (Board) ui.getEntry((short) 5)).getHandlers().add(this);
        switcher = new Widget(ui.getEntry((short) 32), ui.getEntry((short) 31));
        itemTitleLabel = (Element) ui.getEntry((short) 38);
        itemMessageLabel = (Element) ui.getEntry((short) 37).addSink(this);
        itemDetailBox = (Grid) ui.getEntry((short) 33);
        itemDetailBox.addListener(this);
        itemPanel = ui.getEntry((short) 39);
        itemContainer = ui.getEntry((short) 34);
        styleLayout(optionList = (ListView) ui.getEntry((short) 36), true).addListener(this);
        listIcon = (FrameSprite) ui.getEntry((short) 35);
        itemBox = (Grid) ui.getEntry((short) 8).addSink(switcher);
        itemBox.removeFromParent();
        itemBox.addListener(this);
        choiceList = styleLayout((ListView) ui.getEntry((short) 48), true);
        choiceList.addListener(this);
        primaryGrid.addSink(switcher);
        secondaryGrid.addSink(switcher);
        layoutBottom.addSink(switcher);
        progressBar.setVisible(true);
    }
}
