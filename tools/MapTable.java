package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The map table ("dictionary.dat") and an encoder for it, as MessageBuffer.loadDictionary and
 * MessageBuffer.decompress read them. Java SE; the stand-in server may use the encoder.
 *
 * File: u16le N; N symbols as two bytes (hi, lo); N-1 node pairs of s16le (child for bit 0, child
 * for bit 1). Node 0 is the root; a child >= 0 is a leaf (symbol position), a child -k is node k.
 * Bits are taken LSB first from each byte. After every decoded symbol at position p > 0 the
 * symbols at p and p-1 swap places (the tree stays, the symbol list changes); a cell is a list of
 * 16-bit values closed by the value 0 (pair 00 00), the terminator is coded as a symbol as well.
 *
 * Tile value = class << 12 | image id (see Map.java): class 1 grass/2 sand/3 floor (walk),
 * 4 water/5 wall/6 tree (blocked, bumping attacks), 7 door, 8 exit, 9 item to pick up.
 * Every hi and lo byte is chosen so that the unmasked client reads and the "signed bytes add up
 * to 0" terminator test see them unchanged: lo < 0x80, and hi + lo (signed) != 0.
 */
public final class MapTable {

    /** The terminator of a cell. */
    public static final int END = 0x0000;
    /**
     * Each value keeps lo below 0x80 and its signed hi + lo away from 0. GRASS 0x1001, for
     * example, has hi 0x10 and lo 0x01, which add up to 17.
     */
    public static final int GRASS = 0x1001;
    public static final int SAND = 0x2002;
    public static final int FLOOR = 0x3003;
    public static final int WATER = 0x4004;
    public static final int WALL = 0x5005;
    public static final int TREE = 0x6006;
    public static final int DOOR = 0x7007;
    public static final int EXIT = 0x8008;
    public static final int ITEM = 0x9009;

    /** Symbols in file order (position 0 has the shortest code). */
    public static final int[] SYMBOLS = {END, GRASS, WALL, FLOOR, SAND, TREE, DOOR, WATER, ITEM, EXIT};

    /** Weight per position used to shape the tree (more frequent first). */
    private static final int[] WEIGHTS = {40, 30, 12, 10, 6, 5, 3, 3, 2, 1};

    /** tree[2k], tree[2k+1] = children of node k (node 0 = root). */
    private final short[] tree;
    /** Current symbol order (changes while coding). */
    private final int[] symbols;
    /**
     * The file order. reset() and toBytes() use it, never the changing order in symbols.
     */
    private final int[] initial;
    /** code bits (LSB = first bit sent) and code length of each position. */
    private final int[] codes;
    private final int[] lengths;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Pending bits not yet written out: bitBuffer holds bitCount of them (0..7), the first one in
     * bit 0.
     */
    private int bitBuffer;
    private int bitCount;

    /** The built-in table. */
    public MapTable() {
        // SYMBOLS[i] is paired with WEIGHTS[i]. Both arrays must keep the same length, as the tree
        // is built over WEIGHTS but codes are sized by SYMBOLS.
        this(SYMBOLS, buildTree(WEIGHTS));
    }

    private MapTable(int[] symbols, short[] tree) {
        this.initial = (int[]) symbols.clone();
        this.symbols = (int[]) symbols.clone();
        this.tree = tree;
        this.codes = new int[symbols.length];
        this.lengths = new int[symbols.length];
        // Codes are worked out once from the fixed tree. The swaps in writeSymbol change which
        // value sits at a position, never the code of a position.
        assign(0, 0, 0);
    }

    /** Reads a table file (e.g. src/main/resources/dictionary.dat). */
    public static MapTable read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The count is little-endian, but each symbol is stored hi byte first.
        int n = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        int[] symbols = new int[n];
        for (int i = 0; i < n; i++) {
            int hi = in.readUnsignedByte();
            int lo = in.readUnsignedByte();
            symbols[i] = hi << 8 | lo;
        }
        short[] tree = new short[2 * n];
        // N-1 node pairs fill tree[0..2N-3]. The last pair of the array stays 0, and toBytes does
        // not write it.
        for (int i = 0; i < 2 * n - 2; i++) {
            // Tree entries are little-endian; the cast to short keeps negative node numbers
            // negative.
            tree[i] = (short) (in.readUnsignedByte() | in.readUnsignedByte() << 8);
        }
        return new MapTable(symbols, tree);
    }

    /** Huffman tree over positions 0..n-1 with the given weights; root = node 0. */
    private static short[] buildTree(int[] weights) {
        int n = weights.length;
        // items: leaves are positions (>= 0), internal nodes are temporary ids (>= n)
        int[] itemWeight = new int[2 * n];
        int[] left = new int[2 * n];
        int[] right = new int[2 * n];
        boolean[] used = new boolean[2 * n];
        for (int i = 0; i < n; i++) {
            itemWeight[i] = weights[i];
        }
        int count = n;
        for (int step = 0; step < n - 1; step++) {
            // a ends as the lightest unused item and b as the next. On equal weights the earlier
            // id stays as a, so the tree is the same on every run. First step with WEIGHTS: a =
            // position 9 (weight 1) and b = position 8 (weight 2) merge into id 10 with weight 3.
            int a = -1, b = -1;
            for (int i = 0; i < count; i++) {
                if (used[i]) continue;
                if (a == -1 || itemWeight[i] < itemWeight[a]) {
                    b = a;
                    a = i;
                } else if (b == -1 || itemWeight[i] < itemWeight[b]) {
                    b = i;
                }
            }
            used[a] = used[b] = true;
            left[count] = b; // heavier side on bit 0
            right[count] = a;
            itemWeight[count] = itemWeight[a] + itemWeight[b];
            count++;
        }
        // number the internal nodes from the root (temporary id count-1) in breadth-first order
        short[] tree = new short[2 * n];
        int[] order = new int[n - 1];
        int[] number = new int[2 * n];
        int head = 0, tail = 0;
        // The last merged item, id 2n-2, is the root. Breadth-first numbering gives it number 0,
        // and the n-1 internal nodes fill order exactly.
        order[tail++] = count - 1;
        while (head < tail) {
            int id = order[head];
            number[id] = head;
            head++;
            if (left[id] >= n) order[tail++] = left[id];
            if (right[id] >= n) order[tail++] = right[id];
        }
        for (int k = 0; k < n - 1; k++) {
            int id = order[k];
            // A child 0 always means leaf 0. The root has number 0 and is never a child, so -0
            // never stands for a node.
            tree[2 * k] = (short) (left[id] >= n ? -number[left[id]] : left[id]);
            tree[2 * k + 1] = (short) (right[id] >= n ? -number[right[id]] : right[id]);
        }
        return tree;
    }

    /**
     * Bit d of a code is the branch taken at depth d, which matches the LSB-first order of
     * writeSymbol. A code is held in an int, so it can carry at most 32 bits.
     */
    private void assign(int node, int code, int length) {
        for (int bit = 0; bit < 2; bit++) {
            int child = tree[2 * node + bit];
            int c = code | bit << length;
            if (child >= 0) {
                codes[child] = c;
                lengths[child] = length + 1;
            } else {
                assign(-child, c, length + 1);
            }
        }
    }

    /** The file bytes. */
    public byte[] toBytes() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int n = initial.length;
        // This is the layout read() parses. The initial order is written, so the file does not
        // depend on any cells coded so far.
        b.write(n & 0xff);
        b.write(n >> 8 & 0xff);
        for (int i = 0; i < n; i++) {
            b.write(initial[i] >> 8 & 0xff);
            b.write(initial[i] & 0xff);
        }
        for (int i = 0; i < 2 * n - 2; i++) {
            b.write(tree[i] & 0xff);
            b.write(tree[i] >> 8 & 0xff);
        }
        return b.toByteArray();
    }

    /** Back to the file order: do this whenever the client sends op 10 or 11 (it reloads the file). */
    public void reset() {
        System.arraycopy(initial, 0, symbols, 0, symbols.length);
        // Pending bits and the bytes of an unfinished command are dropped as well.
        out.reset();
        bitBuffer = 0;
        bitCount = 0;
    }

    /** Adds one cell: its values (ground first) and the terminator. 0 inside a cell is not allowed. */
    public void writeCell(int[] values) {
        for (int i = 0; i < values.length; i++) {
            // Only 0 is checked here. Any other value whose signed bytes add to 0 is not among the
            // built-in SYMBOLS and fails in writeSymbol.
            if (values[i] == END) throw new IllegalArgumentException("0 ends a cell");
            writeSymbol(values[i]);
        }
        writeSymbol(END);
    }

    private void writeSymbol(int value) {
        int p = 0;
        while (p < symbols.length && symbols[p] != value) p++;
        if (p == symbols.length) throw new IllegalArgumentException("no symbol 0x" + Integer.toHexString(value));
        int code = codes[p];
        for (int i = 0; i < lengths[p]; i++) {
            // Example: a code 0b10 of length 2 puts 0 and then 1 into the byte, lowest bits first.
            bitBuffer |= (code >> i & 1) << bitCount;
            if (++bitCount == 8) {
                out.write(bitBuffer);
                bitBuffer = 0;
                bitCount = 0;
            }
        }
        // The swap must come after the bits, because decode reads the value at a position before
        // it swaps. Position 0 has nothing before it to swap with.
        if (p > 0) {
            int t = symbols[p];
            symbols[p] = symbols[p - 1];
            symbols[p - 1] = t;
        }
    }

    /**
     * The bytes of one command (cells written since the last finish), padded to a whole byte: the
     * client starts every command on a byte boundary. The symbol order carries over to the next
     * command, as in the client.
     */
    public byte[] finish() {
        // Padding bits are 0. The symbol order is not reset here.
        if (bitCount > 0) {
            out.write(bitBuffer);
            bitBuffer = 0;
            bitCount = 0;
        }
        byte[] result = out.toByteArray();
        out.reset();
        return result;
    }

    /** Decodes cells as the client does (for tests): returns the values of count cells, 0-terminated each. */
    public int[] decode(byte[] data, int count) {
        // Every symbol takes at least one bit, so data.length * 8 values is an upper bound; count
        // adds some slack.
        int[] result = new int[data.length * 8 + count];
        int r = 0, pos = 0, bit = 0;
        for (int c = 0; c < count; c++) {
            while (true) {
                int node = 0;
                do {
                    int b = data[pos] >> bit & 1;
                    if (++bit == 8) {
                        bit = 0;
                        pos++;
                    }
                    // Node 0 is the root. An internal child -k continues at tree[2k], and a child
                    // >= 0 ends the walk at that position, leaf 0 included.
                    node = tree[2 * -node + b];
                } while (node < 0);
                // This moves the same symbol order that writeSymbol uses. To check bytes made by
                // this instance, call reset() first or use a second MapTable.
                int value = symbols[node];
                if (node > 0) {
                    symbols[node] = symbols[node - 1];
                    symbols[node - 1] = value;
                }
                result[r++] = value;
                if (value == END) break;
            }
        }
        int[] trimmed = new int[r];
        System.arraycopy(result, 0, trimmed, 0, r);
        return trimmed;
    }
}
