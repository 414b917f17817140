// Part of the plain stand-in for the game server (see GameServer.java); not a rebuild of the real server.
// Codes map cells with the shipped dictionary.dat the way the client's MessageBuffer.decompress reads them.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Adaptive Huffman coder for map cells, the encoding side of MessageBuffer.loadDictionary/decompress.
 *
 * dictionary.dat: u16le N; N symbols as two bytes (hi, lo); N-1 node pairs of s16le (bit 0 child, bit 1 child).
 * A child >= 0 is a leaf (symbol index), a child < 0 is the internal node -child; node 0 is the root.
 * The symbol table is read exactly as the client reads it (hi << 8 | lo & 0xff), so what this class sends
 * decodes to the same bytes. Bits go LSB first. After every symbol the used index swaps with the one before it.
 * One instance per connection; reset() whenever the client sends its login (op 10/11).
 */
final class MapCoder {
    private final short[] initial;
    private final short[] symbols;
    private final int[][] codes;

    private MapCoder(short[] initial, int[][] codes) {
        this.initial = initial;
        this.symbols = initial.clone();
        this.codes = codes;
    }

    /** A fresh coder with the same table, in file order. */
    MapCoder copy() {
        return new MapCoder(initial, codes);
    }

    void reset() {
        System.arraycopy(initial, 0, symbols, 0, initial.length);
    }

    /** True when the value (hi, lo as the client outputs them) is in the table. */
    boolean has(int value) {
        return indexOf(value) >= 0;
    }

    private int indexOf(int value) {
        byte hi = (byte) (value >> 8);
        byte lo = (byte) value;
        for (int i = 0; i < symbols.length; i++) {
            if ((byte) (symbols[i] >> 8) == hi && (byte) symbols[i] == lo && codes[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /** Writes one cell: its values, then the (0, 0) end pair. */
    void writeCell(GameServer.Frame out, int[] values) {
        for (int v : values) {
            if ((byte) (v >> 8) + (byte) v == 0) {
                throw new IllegalArgumentException("cell value would end the cell early: " + v);
            }
            writeValue(out, v);
        }
        writeValue(out, 0);
    }

    private void writeValue(GameServer.Frame out, int value) {
        int i = indexOf(value);
        if (i < 0) {
            throw new IllegalStateException("value 0x" + Integer.toHexString(value & 0xffff) + " is not in dictionary.dat");
        }
        for (int bit : codes[i]) {
            out.bit(bit);
        }
        if (i > 0) {
            short t = symbols[i];
            symbols[i] = symbols[i - 1];
            symbols[i - 1] = t;
        }
    }

    static MapCoder read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        byte[] d = buf.toByteArray();
        int p = 0;
        int size = (short) (d[p++] & 0xff | d[p++] << 8);
        if (size <= 0) {
            throw new IOException("dictionary.dat: bad symbol count " + size);
        }
        short[] syms = new short[size];
        for (int i = 0; i < size; i++) {
            syms[i] = (short) (d[p++] << 8 | d[p++] & 0xff);
        }
        short[] tree = new short[size * 2];
        for (int i = 0; i < size * 2 - 2; i++) {
            tree[i] = (short) (d[p++] & 0xff | d[p++] << 8);
        }
        // Shortest bit path from the root to every leaf index.
        int[][] codes = new int[size][];
        int[][] nodePath = new int[size][];
        nodePath[0] = new int[0];
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(0);
        while (!queue.isEmpty()) {
            int node = queue.poll();
            for (int bit = 0; bit < 2; bit++) {
                int child = tree[2 * node + bit];
                int[] path = new int[nodePath[node].length + 1];
                System.arraycopy(nodePath[node], 0, path, 0, path.length - 1);
                path[path.length - 1] = bit;
                if (child >= 0) {
                    if (child < size && codes[child] == null) {
                        codes[child] = path;
                    }
                } else if (-child < size && nodePath[-child] == null) {
                    nodePath[-child] = path;
                    queue.add(-child);
                }
            }
        }
        return new MapCoder(syms, codes);
    }

    /** -Dstubs.dictionary=FILE, else the classpath resource /dictionary.dat, else src/main/resources/dictionary.dat. */
    static MapCoder load() throws IOException {
        List<String> tried = new ArrayList<String>();
        String prop = System.getProperty("stubs.dictionary");
        if (prop != null) {
            return fromFile(new File(prop));
        }
        InputStream res = MapCoder.class.getResourceAsStream("/dictionary.dat");
        if (res != null) {
            try {
                return read(res);
            } finally {
                res.close();
            }
        }
        tried.add("classpath:/dictionary.dat");
        String[] paths = {"src/main/resources/dictionary.dat", "target/classes/dictionary.dat"};
        for (String path : paths) {
            File f = new File(path);
            if (f.isFile()) {
                return fromFile(f);
            }
            tried.add(f.getAbsolutePath());
        }
        throw new IOException("dictionary.dat not found (tried -Dstubs.dictionary, " + tried + ")");
    }

    private static MapCoder fromFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return read(in);
        } finally {
            in.close();
        }
    }
}
