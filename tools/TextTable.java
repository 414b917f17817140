package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writer of a string table as MessageBuffer(DataInputStream, String locale) reads it (big-endian):
 * u8 L; L x (s8 kind, UTF language); u16 C; L sections, each u16 length + entries. Entry =
 * u16 size, s16 slot (key & 0xfff), s16 head: head -1 = plain text (then u8 0, UTF text);
 * otherwise the entry is a template: u16 node count (= head) and the nodes, size = 2 + template bytes.
 * Template nodes (MessageBuffer.readValue): 0 literal (UTF), 1 argument (u8 index), 2 if (bool hasElse,
 * cond, then[, else]), 3 int (i32), 4 compare, 5 concatenation (u16 n, n nodes), 6 switch.
 * Every slot 0..C-1 gets an entry (unused ones are empty texts), C = highest slot + 1.
 */
public final class TextTable {

    private final TreeMap<Integer, byte[]> entries = new TreeMap<Integer, byte[]>();

    /** A plain text for key (only its low 12 bits are stored). */
    public TextTable put(int key, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // A head of -1 marks plain text; templates write their non-negative node count here
        // instead.
        out.writeShort(-1);
        out.writeByte(0);
        out.writeUTF(text);
        out.flush();
        return store(key, b.toByteArray());
    }

    /** A template: the given top-level nodes, concatenated by resolveString. */
    public TextTable template(int key, Tpl... nodes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // The node count doubles as the head, so its sign is what tells a template from plain
        // text.
        out.writeShort(nodes.length);
        for (Tpl n : nodes) n.write(out);
        out.flush();
        return store(key, b.toByteArray());
    }

    private TextTable store(int key, byte[] body) {
        // Only the low 12 bits pick the slot, so keys such as 0x1005 and 0x005 both land in slot
        // 5.
        int slot = key & 0xfff;
        // A second entry for a used slot is rejected rather than overwriting the first.
        if (entries.containsKey(slot)) throw new IllegalArgumentException("slot twice: " + key);
        entries.put(slot, body);
        return this;
    }

    /** The file with one language. */
    public byte[] toBytes(String language, int kind) throws IOException {
        // C is the highest used slot + 1; an empty table gives C = 0 and an empty section.
        int count = entries.isEmpty() ? 0 : entries.lastKey() + 1;
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(section);
        byte[] empty;
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            out.writeShort(-1);
            out.writeByte(0);
            out.writeUTF("");
            out.flush();
            empty = b.toByteArray();
        }
        for (int slot = 0; slot < count; slot++) {
            // Gaps below the highest slot get an empty text, so every slot 0..C-1 has an entry.
            byte[] body = entries.containsKey(slot) ? entries.get(slot) : empty;
            // The size counts the 2-byte slot plus the body: an empty text body is 2 + 1 + 2 = 5
            // bytes, so its size is 7.
            s.writeShort(2 + body.length);
            s.writeShort(slot);
            s.write(body);
        }
        s.flush();
        // The section length is written as u16, so a longer section could not be described.
        if (section.size() > 65535) throw new IllegalStateException("section too long");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // L = 1: the file holds exactly one language.
        out.writeByte(1);
        out.writeByte(kind);
        out.writeUTF(language);
        out.writeShort(count);
        out.writeShort(section.size());
        out.write(section.toByteArray());
        out.flush();
        return file.toByteArray();
    }

    /**
     * Returns the backing map itself, keyed by slot; changes to it show up in later toBytes calls.
     */
    public Map<Integer, byte[]> entries() {
        return entries;
    }

    /** A template node. */
    public abstract static class Tpl {
        abstract void write(DataOutputStream out) throws IOException;
    }

    public static Tpl lit(final String text) {
        return new Tpl() {
            void write(DataOutputStream out) throws IOException {
                out.writeByte(0);
                out.writeUTF(text);
            }
        };
    }

    public static Tpl arg(final int index) {
        return new Tpl() {
            void write(DataOutputStream out) throws IOException {
                out.writeByte(1);
                out.writeByte(index);
            }
        };
    }

    /** if cond then a else b (b may be null: no else). */
    public static Tpl when(final Tpl cond, final Tpl a, final Tpl b) {
        return new Tpl() {
            void write(DataOutputStream out) throws IOException {
                out.writeByte(2);
                // The hasElse flag comes before the nodes so the reader knows whether a third node
                // follows.
                out.writeBoolean(b != null);
                cond.write(out);
                a.write(out);
                if (b != null) b.write(out);
            }
        };
    }

    public static Tpl concat(final Tpl... parts) {
        return new Tpl() {
            void write(DataOutputStream out) throws IOException {
                out.writeByte(5);
                out.writeShort(parts.length);
                for (Tpl p : parts) p.write(out);
            }
        };
    }
}
