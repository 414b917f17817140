package tools;

import static tools.TextTable.arg;
import static tools.TextTable.concat;
import static tools.TextTable.lit;
import static tools.TextTable.when;
import static tools.UiTree.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes every resource file the client opens, in its plainest working form, under
 * src/main/resources (or the directory given as the first argument):
 * ui176x208.dat, ui128x128.dat (layouts, UiTree), texts0.dat, texts1.dat, texts2.dat (string tables,
 * TextTable; registered by syravel.Main for keys 0.., 4096.., 8192..), dictionary.dat (map table,
 * MapTable) and img/*.img (blank placeholder images, PackedImage; names the Canvas2 callers ask for).
 *
 * Build and run from the project root:
 *   javac -d target/tools tools/*.java && java -cp target/tools tools.ResourceGen
 */
public final class ResourceGen {

    static final int PANEL_FILL = 0xd8d8d8;
    static final int LINE = 0x000000;
    static final int ALL_SIDES = 15;
    /** What BaseScreen gives its lists (grow x/y, shrink y, fill x/y); the layout node must agree. */
    static final int LIST_STYLE = GROW_X | GROW_Y | SHRINK_Y | FILL_X | FILL_Y;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        File img = new File(dir, "img");
        // mkdirs on img also creates dir. Its result is ignored, so a directory that cannot be
        // made shows up as a FileNotFoundException in save.
        img.mkdirs();
        save(new File(dir, "ui176x208.dat"), UiTree.write(gameLayout()));
        save(new File(dir, "ui128x128.dat"), UiTree.write(menuLayout()));
        save(new File(dir, "texts0.dat"), table0().toBytes("en", 0));
        save(new File(dir, "texts1.dat"), table1().toBytes("en", 0));
        save(new File(dir, "texts2.dat"), table2().toBytes("en", 0));
        // Written from the built-in MapTable, so the file matches what new MapTable() encodes
        // with.
        save(new File(dir, "dictionary.dat"), new MapTable().toBytes());
        images(img);
    }

    static void save(File file, byte[] data) throws IOException {
        // An existing file is overwritten.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    // ------------------------------------------------------------------ layouts

    static Node text(int id, String s) {
        return label(s).id(id);
    }

    static Node arrow(int id, String s) {
        // Scroll arrows start hidden.
        return label(s).id(id).hidden();
    }

    /** A framed panel at cell (0,0) of the stage, placed by its alignment. */
    static Node popup(int ax, int ay, int z) {
        return panel(PANEL_FILL, LINE, ALL_SIDES).borders(2, 2, 2, 2).align(ax, ay).z(z);
    }

    /** Row templates of BaseScreen's lists and items (markers = the child ids BaseScreen/ListView look up). */
    static Node[] templates(int columns, int side, int portRow, int primary, int secondary, int message, int items,
            int textWidth) {
        Node menuRow = plain().id(columns).style(FILL_X).add(
                typed(KEY).marker(10).at(0, 0).margins(0, 0, 2, 0),
                label(null).marker(11).at(1, 0).style(GROW_X).align(START, CENTRE));
        Node sideRow = plain().id(side).style(FILL_X).add(
                label(null).marker(20).at(0, 0).align(START, CENTRE),
                label(null).marker(22).at(0, 1).align(START, CENTRE),
                label(null).marker(23).at(0, 2).align(START, CENTRE));
        Node portRowT = plain().id(portRow).style(FILL_X).add(
                label(null).marker(20).at(0, 0).align(START, CENTRE).margins(0, 0, 2, 0),
                label(null).marker(23).at(1, 0).style(GROW_X).align(START, CENTRE));
        // The background panel and the content share cell (0,0); with z 0 and 1, the content is
        // drawn over the background.
        Node primaryRow = plain().id(primary).style(FILL_X).add(
                // GROW_X: the row background and content take the list's width (rows of one width)
                panel(-1, LINE, 0).marker(25).at(0, 0).style(GROW_X | FILL_X | FILL_Y).z(0),
                plain().at(0, 0).style(GROW_X | FILL_X).z(1).add(
                        typed(SPRITE).marker(24).at(0, 0).size(16, 16).margins(1, 1, 2, 1),
                        label(null).marker(20).at(1, 0).style(GROW_X).align(START, CENTRE),
                        label(null).marker(21).at(2, 0).align(END, CENTRE).margins(2, 0, 1, 0),
                        label(null).marker(22).at(1, 1).align(START, CENTRE),
                        label(null).marker(23).at(1, 2).align(START, CENTRE)));
        Node secondaryRow = plain().id(secondary).style(FILL_X).add(
                label(null).marker(20).at(0, 0).style(GROW_X).align(START, CENTRE),
                label(null).marker(21).at(1, 0).align(END, CENTRE).margins(2, 0, 1, 0));
        Node messageRow = plain().id(message).style(FILL_X).add(
                label(null).marker(20).at(0, 0).style(GROW_X).align(START, CENTRE));
        Node itemRow = plain().id(items).style(FILL_X).add(
                label(null).marker(40).at(0, 0).style(GROW_X).align(START, CENTRE),
                label(null).marker(41).at(1, 0).align(END, CENTRE),
                label(null).marker(42).at(0, 1).align(START, CENTRE));
        return new Node[] {menuRow, sideRow, portRowT, primaryRow, secondaryRow, messageRow, itemRow};
    }

    /** Templates container: emptied by the screen (each template is taken out with reattach). */
    static Node templateBox(Node... kids) {
        // Template i goes to row i, so the seven templates take rows 0..6. The box itself is row 2
        // of the root, below the stage (row 0) and the bottom panel (row 1).
        Node box = plain().at(0, 2);
        for (int i = 0; i < kids.length; i++) box.add(kids[i].at(0, i));
        return box;
    }

    /**
     * BaseScreen.loadFields' dialog group (4013/4014/4015): a panel holding the group's rows. textStyle is added to
     * its Overlays (SHRINK_X: they wrap to the panel's width, else they keep their unwrapped width).
     */
    static Node groupPanel(int group, int status, int title, int help, int board, int t1, int t2, int t3, int prev,
            int next, int main, Node extra, int textStyle) {
        // Column 1 holds the scroll arrows beside rows 0 and 4. The extra node, when given, goes
        // to row 5, below the main row.
        Node g = popup(CENTRE, CENTRE, 5).id(group).style(FILL_X).hidden().add(
                text(status, null).at(0, 0).align(START, CENTRE),
                typed(OVERLAY).id(title).at(0, 1).style(textStyle | FILL_X),
                plain().at(0, 1).style(FILL_X).add(
                        text(t1, null).at(0, 0).align(START, CENTRE),
                        text(t2, null).at(0, 1).align(START, CENTRE),
                        text(t3, null).at(0, 2).align(START, CENTRE)),
                plain().at(0, 3).style(FILL_X).add(
                        typed(OVERLAY).id(help).at(0, 0).style(textStyle | FILL_X),
                        typed(BOARD).id(board).varint(15, 100).at(0, 1).style(FILL_X)),
                plain().at(0, 4).style(FILL_X).add(text(main, null).at(0, 0).align(START, CENTRE)),
                arrow(prev, "^").at(1, 0).align(END, START),
                arrow(next, "v").at(1, 4).align(END, END));
        if (extra != null) g.add(extra.at(0, 5));
        return g;
    }

    /** The 4012 dialog: title, text, the pre-registered option list, two buttons, scroll arrows; textStyle as above. */
    static Node dialogPanel(int panelId, int title, int body, int listId, int left, int right, int prev, int next,
            int textStyle) {
        // The empty GROW_X cell between the two buttons takes the spare width, so the left button
        // keeps to the start and the right one to the end.
        Node p = popup(CENTRE, CENTRE, 6).style(FILL_X).hidden().add(
                text(title, null).at(0, 0).align(START, CENTRE),
                typed(OVERLAY).id(body).at(0, 1).style(textStyle | FILL_X),
                plain().id(listId).at(0, 2).style(LIST_STYLE),
                plain().at(0, 3).style(FILL_X).add(
                        plain().at(0, 0).add(typed(INDEXED).id(left)),
                        plain().at(1, 0).style(GROW_X),
                        plain().at(2, 0).add(typed(INDEXED).id(right))),
                arrow(prev, "^").at(1, 1).align(END, START),
                arrow(next, "v").at(1, 2).align(END, END));
        // A negative panelId leaves the panel without an id. Both layouts pass an id.
        if (panelId >= 0) p.id(panelId);
        return p;
    }

    /** Play screen for 176x208 (GameScreen). */
    static Node gameLayout() {
        // Template ids in order: menu row 22, side 24, port 3, primary 42, secondary 46, message
        // 21, items 37. The dialog below is panel 25 with title 14, body 13, list 11, buttons 10
        // and 12, arrows 9 and 8. The group is 30 with status 41, title 40, help 39, board 38,
        // rows 34..36, arrows 32 and 31, and main 33. In the stage the Map has z 0, the popups
        // 2..7 and the curtain 9, so the fade covers every popup.
        Node[] t = templates(22, 24, 3, 42, 46, 21, 37, 170);
        // SHRINK_X (root, stage, map): a cell takes a shortfall only through a shrinkable child, so the Map lets the
        // stage's one cell keep to the screen's 176 px when a popup is wider (a long chat line, a dialog title)
        Node stage = plain().at(0, 0).style(GROW_X | GROW_Y | SHRINK_X | SHRINK_Y | FILL_X | FILL_Y).add(
                typed(MAP).id(48).style(OPAQUE | GROW_X | GROW_Y | SHRINK_X | FILL_X | FILL_Y).z(0),
                // minimap (mode 2)
                popup(END, START, 2).hidden().add(
                        typed(MINIMAP).id(23).varint(29, 48).varint(30, 48).style(OPAQUE)),
                // main panel (mode 0): shop/storage title and lists, backpack 3x3, single slot
                // SHRINK_Y (panel, history): the shop lists / storage grid scroll inside the stage's height
                popup(START, END, 3).style(SHRINK_Y).add(
                        text(29, null).at(0, 0).align(START, CENTRE),
                        plain().id(28).at(0, 1).style(SHRINK_Y).add(grid(10, 7, 15).id(7)),
                        plain().at(0, 2).align(START, CENTRE).add(
                                grid(3, 3, 15).id(1).at(0, 0),
                                panel(-1, LINE, 0).at(1, 0).margins(3, 0, 0, 0).align(CENTRE, START).add(
                                        grid(1, 1, 15).id(0))),
                        // scroll arrows of the play grid and the shop lists (tray)
                        arrow(27, "^").at(1, 1).align(END, START),
                        arrow(26, "v").at(1, 1).align(END, END)),
                // side panels (mode 1)
                popup(START, CENTRE, 3).add(grid(1, 3, 15).id(15)),
                popup(END, CENTRE, 3).add(grid(1, 3, 15).id(16)),
                // chat (4002/4003): title, last lines (SHRINK_X: a long line is cut at the panel's edge), input, recipient list
                popup(CENTRE, END, 4).style(FILL_X).hidden().add(
                        text(6, null).at(0, 0).align(START, CENTRE),
                        plain().id(2).at(0, 1).style(SHRINK_X | FILL_X),
                        typed(BOARD).id(5).varint(15, 40).at(0, 2).style(FILL_X),
                        typed(LIST).id(4).at(0, 3).style(LIST_STYLE)),
                dialogPanel(25, 14, 13, 11, 10, 12, 9, 8, SHRINK_X),
                groupPanel(30, 41, 40, 39, 38, 34, 35, 36, 32, 31, 33, null, SHRINK_X),
                // toast and transition text (SHRINK_X: a long text is cut at the panel's edge, not scrolled)
                popup(CENTRE, START, 7).hidden().add(text(18, null).style(SHRINK_X)),
                popup(CENTRE, CENTRE, 7).hidden().add(text(47, null).style(SHRINK_X)),
                // fade curtain (4001)
                typed(CURTAIN).id(17).integer(31, 0x000000).varint(32, 400).varint(34, 4)
                        .style(FILL_X | FILL_Y).z(9));
        // bottom bar: title and the deck (progress row with the three bars, or the status line)
        Node bars = plain().id(44).at(0, 0).style(FILL_X).add(
                meter(3, 0xc83c28).at(0, 0),
                meter(4, 0x3c8c28).at(1, 0),
                meter(5, 0x2850c8).at(2, 0));
        // The bars (44) and the status line (43) share cell (0,0) of 19.
        Node deckPanel = panel(PANEL_FILL, LINE, 2).at(0, 1).style(FILL_X).borders(2, 1, 2, 1).add(
                text(20, null).at(0, 0).align(START, CENTRE),
                plain().id(19).at(0, 1).style(FILL_X).add(bars, text(43, null).at(0, 0).align(START, CENTRE)));
        // Root rows: stage 0, deck 1, templates 2.
        return plain().style(GROW_X | GROW_Y | SHRINK_X | SHRINK_Y | FILL_X | FILL_Y).add(stage, deckPanel, templateBox(t));
    }

    static Node meter(int mode, int colour) {
        // Only mode (property 23) and the bar colour (property 25) differ between the three bars.
        return typed(METER).integer(23, mode).integer(24, 0x000000).integer(25, colour).integer(27, 0)
                .size(50, 6).margins(1, 2, 1, 2);
    }

    /** Play screen for 128x128 (MenuScreen). */
    static Node menuLayout() {
        // Template ids: 29, 28, 3, 53, 56, 24, 47. The dialog is panel 30 with title 15, body 14,
        // list 12, buttons 11 and 13, arrows 10 and 9. The group is 40 with status 52, title 51,
        // help 50, board 49, rows 44..46, arrows 42 and 41, and main 43. textStyle 0 here, so
        // these overlays keep their unwrapped width.
        Node[] t = templates(29, 28, 3, 53, 56, 24, 47, 124);
        // SHRINK_X/Y (root, stage, map): the Map's preferred 7 cells x 20 px = 140 exceed 128, so the stage takes the shortfall
        Node stage = plain().at(0, 0).style(GROW_X | GROW_Y | SHRINK_X | SHRINK_Y | FILL_X | FILL_Y).add(
                typed(MAP).id(58).style(OPAQUE | GROW_X | GROW_Y | SHRINK_X | SHRINK_Y | FILL_X | FILL_Y).z(0),
                popup(END, START, 2).hidden().add(typed(MINIMAP).id(27).varint(29, 40).varint(30, 40).style(OPAQUE)),
                // main panel: backpack 3x3 and the single slot in its own panel (header)
                popup(START, END, 3).add(
                        grid(3, 3, 11).id(18).at(0, 0),
                        panel(-1, LINE, 0).at(1, 0).margins(2, 0, 0, 0).align(CENTRE, START).add(
                                grid(1, 1, 11).id(17))),
                // both side columns in ONE panel: MenuScreen shows and hides them together (getSidePanel(0), page 1)
                popup(START, CENTRE, 3).hidden().add(grid(1, 3, 11).id(19).at(0, 0),
                        grid(1, 3, 11).id(20).at(1, 0).margins(2, 0, 0, 0)),
                popup(CENTRE, START, 6).hidden().add(text(1, null)),
                popup(CENTRE, START, 7).hidden().add(text(26, null)),
                popup(CENTRE, CENTRE, 7).hidden().add(text(57, null)),
                // chat: title, log, input, recipient list
                popup(CENTRE, END, 4).style(FILL_X).hidden().add(
                        text(6, null).at(0, 0).align(START, CENTRE),
                        plain().id(2).at(0, 1).style(FILL_X),
                        typed(BOARD).id(5).varint(15, 40).at(0, 2).style(FILL_X),
                        typed(LIST).id(4).at(0, 3).style(LIST_STYLE)),
                // item views (shop/storage/services): title, container, message, detail slots, option list
                popup(CENTRE, CENTRE, 4).style(FILL_X).hidden().add(
                        text(38, null).at(0, 0).align(START, CENTRE),
                        plain().id(34).at(0, 1).style(FILL_X).add(grid(10, 7, 11).id(8)),
                        panel(-1, LINE, 0).at(0, 2).style(FILL_X).add(text(37, null).align(START, CENTRE)),
                        // entry panel 39 is no Slider: hiding it (4016, findContainer) closes the whole item view
                        plain().id(39).at(0, 3).style(FILL_X),
                        panel(-1, LINE, 0).at(0, 4).add(grid(3, 3, 11).id(33)),
                        typed(LIST).id(36).at(0, 5).style(LIST_STYLE),
                        typed(SPRITE).id(35).at(1, 0).align(END, START),
                        arrow(32, "^").at(1, 1).align(END, START),
                        arrow(31, "v").at(1, 5).align(END, END)),
                dialogPanel(30, 15, 14, 12, 11, 13, 10, 9, 0),
                groupPanel(40, 52, 51, 50, 49, 44, 45, 46, 42, 41, 43, null, 0),
                // dialog entry list (4101 kind 6): its own panel, so the group keeps a single shrinkable row
                popup(CENTRE, END, 6).style(FILL_X).hidden().add(typed(LIST).id(48).style(LIST_STYLE)),
                // footer icons: an overlay of the stage (MenuScreen flashes it), so the 8-row main menu (120 px) plus
                // the footer do not exceed 128 px in the bottom row
                popup(END, END, 3).id(54).add(
                        typed(SPRITE).id(23).at(0, 0).size(12, 12),
                        typed(SPRITE).id(21).at(1, 0).size(12, 12),
                        typed(SPRITE).id(22).at(2, 0).size(12, 12)),
                typed(CURTAIN).id(16).integer(31, 0x000000).varint(32, 400).varint(34, 4)
                        .style(FILL_X | FILL_Y).z(9));
        Node bottom = plain().at(0, 1).style(FILL_X).add(
                // dark content panel: MenuScreen styles its main menu rows white (styleLayout(menuList, false))
                panel(0x283048, LINE, 2).at(0, 0).style(GROW_X | FILL_X).add(plain().id(0).style(FILL_X)));
        Node box = templateBox(t);
        // Row 7 comes after the seven templates in rows 0..6.
        box.add(typed(LIST).id(25).at(0, 7).style(LIST_STYLE));
        return plain().style(GROW_X | GROW_Y | SHRINK_X | SHRINK_Y | FILL_X | FILL_Y).add(stage, bottom, box);
    }

    // ------------------------------------------------------------------ string tables

    /** Keys 0..4095. */
    static TextTable table0() throws IOException {
        TextTable t = new TextTable();
        t.put(0, "Notice");
        t.put(1, "Invitation");
        t.put(4, "Choose");
        t.put(5, "Game");
        t.put(6, "Item");
        t.put(7, "Reply");
        t.put(12, "Status");
        t.put(14, "You have been defeated.");
        t.put(16, "Choose a slot with an item.");
        t.put(17, "Not enough money.");
        t.put(19, "Not available.");
        t.put(20, "Leave the game?");
        t.put(21, "Quit now?");
        t.put(22, "Nothing to pick up here.");
        // status line: level, money, points
        t.template(23, lit("Lv "), arg(0), lit("  Gold "), arg(1), lit("  Pts "), arg(2));
        // account status: level, stage
        t.template(24, lit("Level "), arg(0), lit(", stage "), arg(1));
        t.put(25, "No free slot.");
        // chat title: to a recipient, or public
        t.template(26, when(arg(0), concat(lit("To "), arg(0)), lit("Chat")));
        t.put(27, "Attack!");
        t.put(28, "Bye");
        t.put(29, "Bought.");
        t.put(30, "Hello!");
        t.template(31, lit("Code: "), arg(0));
        t.put(32, "Activation");
        t.put(33, "Enter your code");
        t.put(34, "Activated.");
        t.put(35, "Wrong code.");
        t.put(36, "Pick up");
        t.put(37, "Use");
        t.put(38, "Drop");
        t.put(39, "Equipment");
        t.put(40, "Backpack");
        t.put(41, "Map");
        t.put(42, "Examine");
        t.put(43, "Show item");
        t.put(44, "Chat");
        t.put(45, "Message");
        t.put(46, "Community");
        t.put(47, "Options");
        t.put(48, "Friends");
        t.put(49, "Status");
        t.put(50, "Join");
        t.put(51, "Register");
        t.put(52, "Ready");
        t.put(53, "Invitation");
        t.put(54, "Request");
        t.put(55, "Send");
        t.put(56, "Close");
        t.put(57, "Input mode");
        t.put(58, "Continue");
        t.put(59, "Close");
        t.put(60, "Buy");
        t.put(61, "Sell");
        t.put(62, "Back");
        t.put(63, "Take");
        t.put(64, "Store");
        t.put(65, "Choose");
        return t;
    }

    /** Keys 4096..8191. */
    static TextTable table1() throws IOException {
        TextTable t = new TextTable();
        t.put(4100, "Message");
        t.put(4104, "Leave");
        t.put(4122, "Please wait...");
        t.put(4136, "Connection closed.");
        String[] states = {
            "Connection failed.", "Server full.", "Wrong password.", "Unknown account.", "Login failed.",
            "Server unavailable.", "Version too old.", "Account locked.", "Already logged in.", "Name taken.",
            "Invalid name.", "Maintenance.", "Too many attempts.", "Access denied.", "Session expired.",
            "Not paid.", "Not activated.", "Timed out.", "Protocol error.", "Connection lost.", "Unknown error."};
        // The 21 states fill keys 4142..4162. One more would take 4163, which the next line sets
        // to "Yes".
        for (int i = 0; i < states.length; i++) t.put(4142 + i, states[i]);
        t.put(4163, "Yes");
        t.put(4164, "No");
        t.put(4165, "OK");
        t.put(4166, "Cancel");
        t.put(4167, "Exit");
        t.put(4168, "Cancel");
        return t;
    }

    /** Keys 8192.. */
    static TextTable table2() throws IOException {
        TextTable t = new TextTable();
        t.put(8193, "Offer");
        t.put(8194, "Offer");
        t.put(8195, "Invitation");
        t.put(8197, "Invitation");
        t.put(8198, "Join the community?");
        t.put(8199, "Register now?");
        t.put(8200, "New request: see Community.");
        t.put(8202, "Request expired.");
        t.put(8203, "Status changed.");
        t.put(8204, "No invitation.");
        t.put(8205, "Accepted.");
        t.put(8206, "Accept the invitation?");
        t.put(8207, "Declined.");
        t.put(8208, "You got an invitation.");
        return t;
    }

    // ------------------------------------------------------------------ images

    static final int[] TILE_COLOURS = {0x808080, 0x3c8c28, 0xc8b464, 0x8c7850, 0x2850c8, 0x505050, 0x1e5a1e,
        0xc83c28, 0xe6e6e6, 0xe6c828};

    static void images(File dir) throws IOException {
        // Block corners are inclusive: Hand fills columns 0..5 and rows 1..5 of a 7x7 image.
        save(new File(dir, "Hand.img"), PackedImage.block(7, 7, 0, 1, 5, 5, 0xffff00));
        save(new File(dir, "ArrowUp.img"), PackedImage.block(7, 4, 0, 0, 6, 3, 0x000000));
        // ArrowDown is the same image as ArrowUp, a filled 7x4 block.
        save(new File(dir, "ArrowDown.img"), PackedImage.block(7, 4, 0, 0, 6, 3, 0x000000));
        save(new File(dir, "PlayerBubble.img"), PackedImage.solid(3, 3, 0xff0000));
        // icon0..icon19, each a grey 6x6 square inside 8x8.
        for (int i = 0; i < 20; i++) {
            save(new File(dir, "icon" + i + ".img"), PackedImage.block(8, 8, 1, 1, 6, 6, 0x404040));
        }
        for (int i = 12; i <= 14; i++) {
            save(new File(dir, "ui" + i + ".img"), PackedImage.block(12, 12, 1, 1, 10, 10, 0x2850c8));
        }
        // A 5x5 mark in the top-left corner of a 20x20 image: green for ui21, red for ui22.
        save(new File(dir, "ui21.img"), PackedImage.block(20, 20, 0, 0, 4, 4, 0x3c8c28));
        save(new File(dir, "ui22.img"), PackedImage.block(20, 20, 0, 0, 4, 4, 0xc83c28));
        // tile i uses TILE_COLOURS[i] for i = 1..9, the image ids in the MapTable values (GRASS
        // 0x1001 gives image 1, ITEM 0x9009 image 9). Entry 0 is not used.
        for (int i = 1; i <= 9; i++) {
            save(new File(dir, "tile" + i + ".img"), PackedImage.solid(20, 20, TILE_COLOURS[i]));
        }
        for (int i = 1; i <= 8; i++) {
            // Colour example: i = 1 gives 0x602020. For i = 8, 0x1010100 is masked to 0x010100,
            // which gives 0x410100.
            save(new File(dir, "item" + i + ".img"), PackedImage.block(14, 14, 2, 2, 11, 11, 0x202020 * i & 0xffffff | 0x400000));
        }
        int[] looks = {0x808080, 0x2020c0, 0xc0a020, 0x20a0c0, 0xa020a0};
        for (int look = 0; look <= 4; look++) {
            for (int stance = 0; stance < 4; stance++) {
                for (int idx = 0; idx < 3; idx++) {
                    // 5 looks x 4 stances x 3 frames = 60 files. Frame 0 starts at row 2; frames 1
                    // and 2 start one row lower.
                    save(new File(dir, "unit" + look + "_" + stance + "_" + idx + ".img"),
                            PackedImage.block(20, 20, 5, 2 + (idx == 0 ? 0 : 1), 14, 19, looks[look]));
                }
            }
        }
        for (int type = 0; type < 4; type++) {
            for (int frame = 0; frame < 4; frame++) {
                // inset 2, 4, 6, 8 shrinks the square from 16x16 to 4x4 (frame 3 fills 8..11).
                // Using 19 - inset keeps it centred in 20x20.
                int inset = 2 + 2 * frame;
                save(new File(dir, "obj" + type + "_" + frame + ".img"),
                        PackedImage.block(20, 20, inset, inset, 19 - inset, 19 - inset, type == 0 ? 0xff8000 : 0xffffff));
            }
        }
    }
}
