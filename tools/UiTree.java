package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer of the layout tree files (ui176x208.dat, ui128x128.dat) in the form
 * MessageBuffer(DataInputStream) + readTree/readNode read (big-endian):
 * i32 magic 1447580249, u8 version 3, u16 maxId, u8 readerCount, then the root node.
 * Node: u16 style, i32 present, [0x40000: u8 reader, s8 type, u8 n, n x (s8 tag, typed value)],
 * [1: u16 id] [2: u8 w] [4: u8 h] [8/16: s8 cell x/y] [32/64: s8 align x/y]
 * [128,256,512,1024: s8 margins start x, start y, end x, end y] [0x1000..0x8000: u8 borders l,t,r,b]
 * [0x10000: s8 z-order] [0x20000: u16 value (marker)] [0x800: u8 count, 4 x s8 child cell window, children].
 * Typed values: 0 bool (byte), 1 "varint" (i32), 2 string (writeUTF), 3 int (i32).
 * The type and tag numbers are those MessageBuffer.readNode reads.
 */
public final class UiTree {

    // style bits (readNode): exclusive, opaque, grow x/y, shrink x/y, fill cell x/y
    public static final int EXCLUSIVE = 1, OPAQUE = 4, GROW_X = 8, GROW_Y = 16, SHRINK_X = 32, SHRINK_Y = 64,
            FILL_X = 128, FILL_Y = 256;
    // alignment in the cell
    public static final int CENTRE = 0, START = 1, END = 2;

    // widget types
    public static final int TEXT = 0, SPRITE = 1, PANEL = 2, SELECTOR = 3, OVERLAY = 4, BOARD = 5, INDEXED = 6,
            VALUE = 7, METER = 8, MAP = 9, MINIMAP = 10, CURTAIN = 11, LIST = 12, GRID = 13, KEY = 14, FORM = 15,
            LABEL_SPRITE = 16;

    /**
     * VARINT and INT differ only in their type code; both are written as i32.
     */
    private static final int BOOL = 0, VARINT = 1, STR = 2, INT = 3;

    /** One node. Setters return this. */
    public static final class Node {
        int style;
        int id = -1;
        int type = -1;
        final List<Object[]> props = new ArrayList<Object[]>();
        Integer w, h, x, y, alignX, alignY, z, value;
        int[] margins;
        int[] borders;
        final List<Node> children = new ArrayList<Node>();

        public Node id(int id) { this.id = id; return this; }
        /**
         * Bits are ORed in, so repeated calls accumulate and no call clears a bit.
         */
        public Node style(int bits) { this.style |= bits; return this; }
        public Node size(int w, int h) { this.w = w; this.h = h; return this; }
        public Node width(int w) { this.w = w; return this; }
        public Node height(int h) { this.h = h; return this; }
        public Node at(int x, int y) { this.x = x; this.y = y; return this; }
        public Node align(int ax, int ay) { this.alignX = ax; this.alignY = ay; return this; }
        public Node margins(int l, int t, int r, int b) { this.margins = new int[] {l, t, r, b}; return this; }
        public Node borders(int l, int t, int r, int b) { this.borders = new int[] {l, t, r, b}; return this; }
        public Node z(int z) { this.z = z; return this; }
        public Node marker(int v) { this.value = v; return this; }
        public Node add(Node... kids) { for (Node k : kids) children.add(k); return this; }

        public Node bool(int tag, boolean v) { props.add(new Object[] {tag, BOOL, v}); return this; }
        public Node varint(int tag, int v) { props.add(new Object[] {tag, VARINT, v}); return this; }
        public Node integer(int tag, int v) { props.add(new Object[] {tag, INT, v}); return this; }
        public Node string(int tag, String v) { props.add(new Object[] {tag, STR, v}); return this; }

        // common properties (tags every type reads in MessageBuffer.readNode)
        public Node hidden() { return bool(6, false); }
        public Node text(String s) { return string(5, s); }
    }

    /** A plain container (no typed body: readNode makes a Widget, or reuses a pre-registered entry). */
    public static Node plain() {
        return new Node();
    }

    public static Node typed(int type) {
        Node n = new Node();
        n.type = type;
        return n;
    }

    /** A panel (Slider): fill colour (-1 none), line colour, sides 1 left 2 top 4 right 8 bottom. */
    public static Node panel(int fill, int line, int sides) {
        Node n = typed(PANEL);
        if ((sides & 1) != 0) n.bool(7, true);
        if ((sides & 2) != 0) n.bool(8, true);
        if ((sides & 4) != 0) n.bool(9, true);
        if ((sides & 8) != 0) n.bool(10, true);
        n.integer(11, line).integer(12, fill);
        return n;
    }

    public static Node grid(int columns, int rows, int cell) {
        return typed(GRID).varint(38, cell).varint(36, columns).varint(37, rows);
    }

    public static Node label(String text) {
        Node n = typed(TEXT);
        if (text != null) n.text(text);
        return n;
    }

    /** The file bytes of a tree. */
    public static byte[] write(Node root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1447580249);
        out.writeByte(3);
        out.writeShort(maxId(root));
        // child readers: only slot 0 (the screens register slot 0)
        out.writeByte(0);
        writeNode(out, root);
        out.flush();
        return bytes.toByteArray();
    }

    private static int maxId(Node n) {
        int max = n.id;
        for (Node k : n.children) max = Math.max(max, maxId(k));
        // Nodes without an id hold -1, so a tree with no ids writes maxId 0.
        return Math.max(max, 0);
    }

    private static void writeNode(DataOutputStream out, Node n) throws IOException {
        int present = 0;
        // plain() leaves type at -1, so such nodes carry no typed body and no 0x40000 bit.
        if (n.type >= 0) present |= 0x40000;
        if (n.id >= 0) present |= 1;
        if (n.w != null) present |= 2;
        if (n.h != null) present |= 4;
        // at() always sets x and y together, so one test covers both flags; the same holds for
        // align().
        if (n.x != null) present |= 8 | 16;
        if (n.alignX != null) present |= 32 | 64;
        if (n.margins != null) present |= 128 | 256 | 512 | 1024;
        if (n.borders != null) present |= 0x1000 | 0x2000 | 0x4000 | 0x8000;
        if (n.z != null) present |= 0x10000;
        if (n.value != null) present |= 0x20000;
        if (!n.children.isEmpty()) present |= 0x800;
        out.writeShort(n.style);
        out.writeInt(present);
        if (n.type >= 0) {
            // The reader byte is always 0, matching the single reader slot declared in the header.
            out.writeByte(0);
            out.writeByte(n.type);
            out.writeByte(n.props.size());
            for (Object[] p : n.props) {
                out.writeByte((Integer) p[0]);
                int kind = (Integer) p[1];
                out.writeByte(kind);
                switch (kind) {
                    case BOOL: out.writeByte(((Boolean) p[2]) ? 1 : 0); break;
                    case STR: out.writeUTF((String) p[2]); break;
                    // Covers VARINT and INT, both written as i32.
                    default: out.writeInt((Integer) p[2]);
                }
            }
        }
        if (n.id >= 0) out.writeShort(n.id);
        // Sizes are unsigned bytes; a value outside 0..255 throws instead of being truncated.
        if (n.w != null) out.writeByte(check(n.w, 0, 255));
        if (n.h != null) out.writeByte(check(n.h, 0, 255));
        if (n.x != null) {
            out.writeByte(check(n.x, -128, 127));
            out.writeByte(check(n.y, -128, 127));
        }
        if (n.alignX != null) {
            // Alignment, z and marker are not range-checked; writeByte and writeShort keep only
            // the low 8 or 16 bits.
            out.writeByte(n.alignX);
            out.writeByte(n.alignY);
        }
        if (n.margins != null) for (int m : n.margins) out.writeByte(check(m, -128, 127));
        if (n.borders != null) for (int b : n.borders) out.writeByte(check(b, 0, 255));
        if (n.z != null) out.writeByte(n.z);
        if (n.value != null) out.writeShort(n.value);
        if (!n.children.isEmpty()) {
            // The window is the bounding box of the children's cell positions. The start values
            // are the identities for min and max and are always replaced, because the list is
            // non-empty here.
            int x0 = 127, y0 = 127, x1 = -128, y1 = -128;
            for (Node k : n.children) {
                // A child without at() counts as cell 0,0. For example, children at (0,0) and
                // (2,1) give the window 0,0,2,1.
                int kx = k.x == null ? 0 : k.x, ky = k.y == null ? 0 : k.y;
                x0 = Math.min(x0, kx);
                y0 = Math.min(y0, ky);
                x1 = Math.max(x1, kx);
                y1 = Math.max(y1, ky);
            }
            // The count is one byte, so a node may have 1..255 children; more throws.
            out.writeByte(check(n.children.size(), 1, 255));
            out.writeByte(x0);
            out.writeByte(y0);
            out.writeByte(x1);
            out.writeByte(y1);
            // Children are written depth-first after the window, in the order add() received them.
            for (Node k : n.children) writeNode(out, k);
        }
    }

    private static int check(int v, int min, int max) {
        if (v < min || v > max) throw new IllegalArgumentException(v + " not in " + min + ".." + max);
        return v;
    }
}
