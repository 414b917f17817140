package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MenuScreen extends BaseScreen implements WidgetListener {
    private final TextLabel busyLabel;
    private final ProgressBar progressBar;
    private final FrameSprite secondIcon;
    private final FrameSprite thirdIcon;
    private final FrameSprite firstIcon;
    private final ListBox menuList;
    private final TextLabel statusLabel;
    private final InfoPanel infoPanel;
    private final SlotBox itemDetailBox;
    private final Widget itemContainer;
    private final FrameSprite listIcon;
    private final ListBox optionList;
    private final TextLabel itemMessageLabel;
    private final Widget itemPanel;
    private final Widget switcher;
    private final TextLabel itemTitleLabel;
    private final ListBox choiceList;
    private final Widget footer;
    private final Widget contentArea;
    private final TextLabel nameLabel;
    private final Widget logPanel;
    private final ListBox tradeList;
    private final Grid primaryGrid;
    private final TextLabel logTitleLabel;
    private final SlotBox itemBox;
    private final IndexedLabel leftSelector;
    private final IndexedLabel rightSelector;
    private final TextLabel dialogText;
    private final TextLabel dialogTitle;
    private final Widget dialogPanel;

    /**
     * The list gets focus after it is shown, so keys go to it.
     */
    private void showMenuList(MessageBuffer message) {
        BaseScreen.fillList(message, menuList);
        showContent(menuList, 0);
        menuList.setFocused(true);
    }

    protected void activate() {
        switcher.activate();
    }

    protected boolean isBusy() {
        return progressBar.isRunning();
    }

    /**
     * Only the option list counts as blocking.
     */
    protected boolean isBlocking(Selectable control) {
        if (control == optionList) {
            return true;
        }
        return false;
    }

    /**
     * Pages other than 0, 1 and 2 are ignored.
     */
    protected void showPage(int page) {
        if (page != 0) {
            if (page == 1) {
                BaseScreen.showOnly(getPage(0), 0);
                return;
            }
            if (page == 2) {
                BaseScreen.showOnly(infoPanel, 0);
                return;
            }
        } else {
            BaseScreen.showOnly(getMainPage(), 0);
        }
    }

    /**
     * The third icon and the list icon share icon frame 13.
     */
    protected void refresh(Canvas2 canvas) {
        firstIcon.setFrame(canvas.getIconFrame(12));
        secondIcon.setFrame(canvas.getIconFrame(14));
        short frame = canvas.getIconFrame(13);
        thirdIcon.setFrame(frame);
        listIcon.setFrame(frame);
        BaseScreen.hide(getMainPage(), 0);
        BaseScreen.hide(getPage(0), 0);
        BaseScreen.hide(infoPanel, 0);
        BaseScreen.hide(nameLabel, 0);
        BaseScreen.hide(statusLabel, 0);
        BaseScreen.hide(logPanel, 0);
        BaseScreen.hide(primaryGrid, 0);
        BaseScreen.hide(itemDetailBox, 0);
        BaseScreen.hide(itemMessageLabel, 0);
        BaseScreen.hide(itemPanel, 0);
        // The footer, header and icons stay shown for 10000 and everything else is hidden.
        BaseScreen.show(footer, 10000);
        BaseScreen.show(getHeader(), 10000);
        BaseScreen.show(firstIcon, 10000);
        BaseScreen.show(secondIcon, 10000);
        BaseScreen.show(thirdIcon, 10000);
    }

    /**
     * True only for the three item message ids 4006 to 4008.
     */
    private static boolean isItemMessage(short id) {
        if (id != 4006 && id != 4007 && id != 4008) {
            return false;
        }
        return true;
    }

    /**
     * Replaces whatever the content area held with the single widget.
     */
    private void showContent(Widget widget, int duration) {
        BaseScreen.show(contentArea.removeAll().add(widget), duration);
    }

    /**
     * A null view updates only the title and leaves the item container as it is.
     */
    private void showItemInfo(String title, Widget view) {
        hideItemViews();
        itemTitleLabel.setText(title);
        if (view != null) {
            itemContainer.removeAll().add(view);
            BaseScreen.show(view, 0);
        }
    }

    private void hideItemViews() {
        BaseScreen.hide(itemMessageLabel, 0);
        BaseScreen.hide(itemPanel, 0);
        BaseScreen.hide(itemDetailBox, 0);
    }

    private void hideContent() {
        BaseScreen.hide(contentArea.removeAll(), 0);
    }

    protected boolean canHandle(byte key) {
        return true;
    }

    /**
     * Event 1 toggles the linked widget to the opposite of this widget's visibility.
     */
    public void onWidgetEvent(Widget widget, byte event) {
        if (event == 1) {
            Widget linked = BaseScreen.getLinked(widget);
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
     * The target label follows the current state's message id, not the id argument; any other
     * state throws.
     */
    protected void showStatus(String text, short id, boolean timed, boolean flash) {
        if (text != null) {
            TextLabel label;
            switch (getState().getCurrentMessage().id) {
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
                    throw Canvas2.error(942691634, String.valueOf(getState().getCurrentMessage().id));
            }
            label.setText(text);
            // A timed status stays shown for 5000, an untimed one until hidden; flashing hides it
            // first and then blinks it for 4000.
            if (!flash) {
                int duration;
                if (!timed) {
                    duration = 0;
                } else {
                    duration = 5000;
                }
                BaseScreen.show(label, duration);
                return;
            }
            BaseScreen.hide(label, 0);
            label.blink(4000);
            return;
        }
        // Null text clears all three status labels.
        BaseScreen.hide(busyLabel, 0);
        BaseScreen.hide(statusLabel, 0);
        BaseScreen.hide(itemMessageLabel, 0);
    }

    public void handle(Object source, MessageBuffer message) {
        super.handle(source, message);
        GameState state = getState();
        // The state's current message id decides how messages of shared kinds are shown.
        short stateId = getState().getCurrentMessage().id;
        switch (message.id) {
            case 4000:
                {
                    optionList.clear();
                    BaseScreen.show(getMenuPanel(), 0);
                    return;
                }
            case 4001:
                progressBar.complete();
                BaseScreen.hide(busyLabel, 0);
                return;
            case 4002:
            case 4003:
                {
                    logTitleLabel.setText(formatTitle(message));
                    BaseScreen.show(logPanel, 0);
                    return;
                }
            case 4006:
                {
                    itemContainer.removeAll();
                    // Builds both item lists and adds only the non-null ones, so the container may
                    // stay empty.
                    ListBox firstList = createItemList(message, true);
                    if (firstList != null) {
                        itemContainer.add(firstList);
                    }
                    ListBox secondList = createItemList(message, false);
                    if (secondList != null) {
                        itemContainer.add(secondList);
                    }
                    // Null keeps the lists just added instead of replacing them.
                    showItemInfo(message.getString(0), (Widget) null);
                    return;
                }
            case 4007:
                showItemInfo(message.getString(0), fillSlotBox(itemBox, message).getContent());
                return;
            case 4008:
                showItemInfo(message.getString(0), createItemView(message));
                return;
            case 4012:
                {
                    dialogTitle.setText(message.getString(0));
                    dialogText.setText(message.getString(1));
                    // Scrolls back to the top so new dialog text starts at its first line.
                    dialogText.scrollTo(0, 0);
                    this.popupList.setVisible(false);
                    BaseScreen.setSelectorIndex(message.getInt(0), leftSelector);
                    BaseScreen.setSelectorIndex(message.getInt(1), rightSelector);
                    dialogText.setFocused(true);
                    return;
                }
            // 4016 closes whatever view the given message id opened.
            case 4016:
                switch (message.getInt(0)) {
                    case 4001:
                        BaseScreen.hide(busyLabel, 0);
                        progressBar.abort();
                        return;
                    case 4002:
                    case 4003:
                        BaseScreen.hide(logPanel, 0);
                        BaseScreen.hide(this.primaryGrid, 0);
                        return;
                    case 4006:
                    case 4007:
                    case 4008:
                        BaseScreen.hide(itemPanel.removeAll(), 0);
                        return;
                    case 4012:
                        {
                            dialogText.setText((String) null);
                            this.popupList.clear();
                            dialogPanel.setVisible(false);
                            return;
                        }
                    default:
                        return;
                }
            case 4101:
                {
                    byte kind = message.getByte(0);
                    // Kinds 0 and 1 fill the menu list, as does kind 6 when the config is
                    // disabled.
                    if (kind != 0 && kind != 1) {
                        if (kind == 6) {
                            if (!state.getConfig().isEnabled()) {
                                showMenuList(message);
                                return;
                            }
                            // With one entry or less the choice list is cleared and detached.
                            if (message.size() > 1) {
                                Layout.reset(choiceList.getContent());
                                BaseScreen.fillList(message, choiceList);
                                int height;
                                // Height is 1.5 times the width for several items, otherwise width
                                // plus one.
                                if (choiceList.getItemCount() > 1) {
                                    height = choiceList.getWidth() * 3 / 2;
                                } else {
                                    height = choiceList.getWidth() + 1;
                                }
                                choiceList.getContent().setSize(-1, height);
                                choiceList.setFocused(true);
                                return;
                            }
                            choiceList.clear();
                            choiceList.getContent().detach();
                            return;
                        }
                        if (kind != 2) {
                            if (kind != 3 && kind != 4 && kind != 5) {
                                break;
                            }
                            Widget content = optionList.getContent();
                            // Size is reset before filling so the list measures its natural
                            // height.
                            content.setSize(0, 0);
                            BaseScreen.fillList(message, optionList);
                            optionList.setFocused(true);
                            // The first entry is not an item, so the size minus one is the item
                            // count.
                            if (message.size() - 1 >= 3) {
                                // limit the list to two thirds of its height
                                content.setSize(0, ((optionList.getSize((byte) 1) << 1) + 2) / 3);
                                return;
                            }
                            break;
                        }
                        BaseScreen.fillList(message, tradeList);
                        tradeList.getBody().setFocused(true);
                        return;
                    }
                    showMenuList(message);
                    return;
                }
            case 4102:
                {
                    byte kind = message.getByte(0);
                    int value = message.getInt(0);
                    if (kind == 16) {
                        dialogTitle.setText(message.getString(0));
                        BaseScreen.setSelectorIndex(2, leftSelector);
                        BaseScreen.setSelectorIndex(3, rightSelector);
                        // Row i takes string i + 1, since string 0 is the title.
                        this.popupList.setRowCount(message.size());
                        int count = message.size();
                        for (int row = 0; row < count; row++) {
                            this.popupList.setCell(row, 0, message.getString(row + 1));
                        }
                        this.popupList.setScrollable(false);
                        this.popupList.setFocused(true);
                        // Selecting after the rows are filled keeps the given index in range.
                        this.popupList.select(value);
                        dialogText.setVisible(false);
                        return;
                    }
                    if (kind != 14) {
                        // Character types show a portrait in state 4000 or a detail box in item
                        // states; other states fall through.
                        if (GameState.isCharacterType(kind)) {
                            if (stateId == 4000) {
                                BaseScreen.show(getPortrait((byte) value, true).setFocused(true), 0);
                                BaseScreen.show(nameLabel.setText(getTexts().lookup(GameState.getTypeTextId(kind))), 0);
                                return;
                            }
                            if (isItemMessage(stateId)) {
                                itemDetailBox.select(value);
                                BaseScreen.show(itemDetailBox, 5000).setFocused(true);
                                return;
                            }
                            break;
                        }
                        if (!GameState.isItemType(kind)) {
                            if (kind != 10) {
                                if (kind != 12) {
                                    if (kind == 13) {
                                        hideItemViews();
                                        thirdDetailBox.select(value);
                                        thirdDetailBox.setFocused(true);
                                        return;
                                    }
                                    break;
                                }
                                hideItemViews();
                                secondDetailBox.select(value);
                                secondDetailBox.setFocused(true);
                                return;
                            }
                            hideItemViews();
                            firstDetailBox.select(value);
                            firstDetailBox.setFocused(true);
                            return;
                        }
                        hideItemViews();
                        itemBox.select(value);
                        itemBox.setFocused(true);
                        return;
                    }
                    showSubMenu(message);
                    return;
                }
            case 4103:
                switch (message.getByte(0)) {
                    case 0:
                    case 1:
                        fillGrid(message, null, this.primaryGrid);
                        return;
                    case 2:
                        fillGrid(message, secondaryGridLabel, this.secondaryGrid);
                        return;
                    default:
                        return;
                }
            case 4104:
                {
                    // Removal messages carry the original message nested at index 0.
                    byte kind = ((MessageBuffer) message.getNested(0)).getByte(0);
                    if (kind != 0 && kind != 1) {
                        if (kind == 6) {
                            if (state.getConfig().isEnabled()) {
                                choiceList.setFocused(false);
                                return;
                            }
                            menuList.clear();
                            hideContent();
                            return;
                        }
                        if (kind == 2) {
                            tradeList.clear();
                            BaseScreen.show(logPanel, 0);
                            return;
                        }
                        break;
                    }
                    menuList.clear();
                    hideContent();
                    return;
                }
            case 4105:
                if (GameState.isCharacterType(((MessageBuffer) message.getNested(0)).getByte(0))) {
                    if (stateId == 4000) {
                        int delay;
                        // A true flag hides at once, otherwise after 2000.
                        if (message.getBoolean(0)) {
                            delay = 0;
                        } else {
                            delay = 2000;
                        }
                        BaseScreen.hide(nameLabel, delay);
                        BaseScreen.hide(getHeader(), delay);
                        BaseScreen.hide(getMainPage(), delay);
                        BaseScreen.hide(getPage(0), delay);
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
                    byte kind = ((MessageBuffer) message.getNested(0)).getByte(0);
                    if (kind != 3 && kind != 4) {
                        break;
                    }
                    BaseScreen.hide(dialogTitle, 0);
                    return;
                }
            case 4300:
                {
                    byte kind = message.getByte(0);
                    // Icons are only shown when the menu panel is visible and flag 1 is false.
                    if (getMenuPanel().isVisible() && !message.getBoolean(1)) {
                        boolean active = state.isActive((short) 4100);
                        switch (kind) {
                            case 0:
                                if (active) {
                                    BaseScreen.show(firstIcon, 8000);
                                    return;
                                }
                                break;
                            case 1:
                                if (active) {
                                    BaseScreen.show(secondIcon, 8000);
                                    return;
                                }
                                break;
                            case 2:
                                if (active) {
                                    BaseScreen.show(thirdIcon, 8000);
                                    return;
                                }
                                break;
                            case 3:
                            case 4:
                            case 5:
                                {
                                    BaseScreen.show(footer, 8000);
                                    BaseScreen.show(getHeader(), 8000);
                                    return;
                                }
                            default:
                                // Kinds outside 0 to 5 are rejected.
                                throw Canvas2.error(1263874126, String.valueOf(kind));
                        }
                    }
                    break;
                }
            case 4301:
                {
                    byte kind = message.getByte(0);
                    Widget slot = getSlotWidget(kind, (short) message.getInt(0));
                    // The slot is only popped up in state 4000 when not already visible.
                    if (!message.getBoolean(1) && !slot.isVisible() && stateId == 4000) {
                        BaseScreen.show(slot, 5000);
                    }
                    if (GameState.isSlotIndex((int) kind)) {
                        // Subtracting 0 leaves kind unchanged as the icon index.
                        itemDetailBox.setIcon(kind - 0, getCanvas().getItemIcon((short) message.getInt(0)));
                        return;
                    }
                    break;
                }
            case 4302:
                {
                    // The icon id is built from two bytes as high * 256 + low.
                    itemBox.setIcon(message.getByte(0), getCanvas().getItemIcon((short) (message.getByte(1) * 256 + message.getByte(2))));
                    return;
                }
            case 4305:
                {
                    // With section 4 empty the first child is detached before adding.
                    if (getSection((byte) 4).getCount() == 0) {
                        logPanel.getChild(0).detach();
                    }
                    // The new line is placed just below the existing content.
                    logPanel.add(createLogLine(message).wrap(0, logPanel.getContentSize((byte) 1) + logPanel.getInset((byte) 1)));
                    logPanel.layout();
                    // Scrolling to Integer.MAX_VALUE pins the view to the newest line.
                    logPanel.scrollTo(0, Integer.MAX_VALUE);
                    // remove leading lines until the first one reaches past the view size
                    do {
                        Widget line = logPanel.getChild(0);
                        // Stops at the first line that reaches past the viewport height.
                        if (line.getPosition((byte) 1) + line.getSize((byte) 1) > logPanel.getViewportSize((byte) 1)) {
                            break;
                        }
                        line.detach();
                        // Scrolls again after each removal so the offset stays pinned to the end.
                        logPanel.scrollTo(0, Integer.MAX_VALUE);
                    } while (logPanel.getChildCount() > 0);
                    break;
                }
            case 4306:
                // Entries are shown in the content area for state 4000, in the item panel for
                // 4007, and dropped otherwise.
                if (stateId != 4000) {
                    if (stateId == 4007) {
                        BaseScreen.show(itemPanel.removeAll().add(createEntry(message, false)), 8000);
                        return;
                    }
                    break;
                }
                showContent(createEntry(message, false), 8000);
                return;
            case 4308:
                {
                    Grid grid;
                    switch (message.getByte(0)) {
                        case 0:
                        case 1:
                            grid = this.primaryGrid;
                            break;
                        case 2:
                            grid = this.secondaryGrid;
                            break;
                        default:
                            // Only grid kinds 0 to 2 are valid.
                            throw Canvas2.error(1380275764);
                    }
                    state.submitSelection(grid.getSelection());
                    return;
                }
            case 4311:
                {
                    BaseScreen.show(statusLabel.setText(message.getString(0)), 3000);
                    return;
                }
            case 4312:
                handleUpdate(message);
                return;
            case 4313:
                {
                    if (!message.getBoolean(0)) {
                        // Hides the status only if it still shows text 4122, so other text is left
                        // alone.
                        if (Canvas2.sameText(statusLabel.getText(), getTexts().lookup((short) 4122))) {
                            BaseScreen.hide(statusLabel, 0);
                            return;
                        }
                        break;
                    }
                    BaseScreen.show(statusLabel.setText(getTexts().lookup((short) 4122)), 0);
                    return;
                }
            default:
                break;
        }
    }

    public MenuScreen(Canvas2 canvas) {
        setNavigation(true, true).setScrolling(true, true).setTransitions(true, true);
        MessageBuffer ui;
        try {
            // The popup list must be registered before the root is read from the resource; a read
            // failure is rethrown.
            ui = new MessageBuffer(new DataInputStream(canvas.openResource("ui128x128.dat", "2"))).register((short) 0, new MessageBuffer(false, false))
                    .register((short) 12, popupList);
            setRoot(ui.getRoot());
        } catch (IOException e1) {
            throw Canvas2.wrap(1262891846, e1);
        }
        // Each part is detached from the loaded tree before it is stored, so it is not drawn in
        // two places.
        setPart((byte) 1, ui.getWidget((short) 28).detach().setVisible(true));
        setPart((byte) 0, ui.getWidget((short) 29).detach().setVisible(true));
        setPart((byte) 4, ui.getWidget((short) 3).detach().setVisible(true));
        setPart((byte) 2, ui.getWidget((short) 53).detach().setVisible(true));
        setPart((byte) 3, ui.getWidget((short) 56).detach().setVisible(true));
        setPart((byte) 5, ui.getWidget((short) 24).detach().setVisible(true));
        setPart((byte) 6, ui.getWidget((short) 47).detach().setVisible(true));
        bindWidgets(ui, (short) 40, (short) 52, (short) 51, (short) 50, (short) 49, (short) 44, (short) 45, (short) 46,
                (short) 42, (short) 41, (short) 43);
        setMarker((Marker) ui.getWidget((short) 58));
        setSlotBoxes((SlotBox) ui.getWidget((short) 18).setListener((WidgetListener) this), (SlotBox) ui.getWidget((short) 17).setListener((WidgetListener) this), (SlotBox) ui.getWidget((short) 19).setListener((WidgetListener) this),
                (SlotBox) ui.getWidget((short) 20).setListener((WidgetListener) this));
        firstIcon = (FrameSprite) ui.getWidget((short) 23).setListener((WidgetListener) this);
        secondIcon = (FrameSprite) ui.getWidget((short) 21).setListener((WidgetListener) this);
        thirdIcon = (FrameSprite) ui.getWidget((short) 22).setListener((WidgetListener) this);
        footer = ui.getWidget((short) 54).setListener((WidgetListener) this);
        infoPanel = (InfoPanel) ui.getWidget((short) 27).setListener((WidgetListener) this);
        contentArea = ui.getWidget((short) 0).setListener((WidgetListener) this);
        nameLabel = (TextLabel) ui.getWidget((short) 1).setListener((WidgetListener) this);
        registerList(menuList = (ListBox) ui.getWidget((short) 25).detach(), false).setHandler((ListHandler) this);
        statusLabel = (TextLabel) ui.getWidget((short) 26).setListener((WidgetListener) this);
        progressBar = (ProgressBar) ui.getWidget((short) 16);
        busyLabel = (TextLabel) ui.getWidget((short) 57);
        // The dialog starts hidden.
        dialogPanel = ui.getWidget((short) 30).setVisible(false);
        dialogTitle = (TextLabel) ui.getWidget((short) 15);
        dialogText = (TextLabel) ui.getWidget((short) 14);
        leftSelector = (IndexedLabel) ui.getWidget((short) 11);
        rightSelector = (IndexedLabel) ui.getWidget((short) 13);
        // Dialog text and popup list share a switcher over widgets 10 and 9.
        Widget dialogSwitcher = new Widget(ui.getWidget((short) 10), ui.getWidget((short) 9));
        dialogText.setListener((WidgetListener) dialogSwitcher);
        popupList.setListener((WidgetListener) dialogSwitcher);
        registerList(tradeList = (ListBox) ui.getWidget((short) 4), false).setHandler((ListHandler) this);
        logPanel = ui.getWidget((short) 2);
        logTitleLabel = (TextLabel) ui.getWidget((short) 6);
        (primaryGrid = (Grid) ui.getWidget((short) 5)).getSource().addHandler((MessageHandler) this);
        switcher = new Widget(ui.getWidget((short) 32), ui.getWidget((short) 31));
        itemTitleLabel = (TextLabel) ui.getWidget((short) 38);
        itemMessageLabel = (TextLabel) ui.getWidget((short) 37).setListener((WidgetListener) this);
        itemDetailBox = (SlotBox) ui.getWidget((short) 33);
        itemDetailBox.setHandler((ListHandler) this);
        itemPanel = ui.getWidget((short) 39);
        itemContainer = ui.getWidget((short) 34);
        registerList(optionList = (ListBox) ui.getWidget((short) 36), true).setHandler((ListHandler) this);
        listIcon = (FrameSprite) ui.getWidget((short) 35);
        itemBox = (SlotBox) ui.getWidget((short) 8).setListener((WidgetListener) switcher);
        // The item box content is detached and only shown when an item view asks for it.
        itemBox.getContent().detach();
        itemBox.setHandler((ListHandler) this);
        choiceList = registerList((ListBox) ui.getWidget((short) 48), true);
        choiceList.setHandler((ListHandler) this);
        firstDetailBox.setListener((WidgetListener) switcher);
        secondDetailBox.setListener((WidgetListener) switcher);
        thirdDetailBox.setListener((WidgetListener) switcher);
        progressBar.setActive(true);
    }
}
