package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements MessageSink through onMessage, which encodes outbound commands on the channel, and
 * MessageHandler through handle, which reacts to decoded server messages in the session role.
 */
public class MessageBuffer implements MessageSink, MessageHandler {
    // CRC of the empty IEND chunk
    private static final int IEND_CRC = -1371381630;
    // body of a PNG IHDR chunk; width, height and bit depth are patched in per image
    private static final byte[] IHDR_CHUNK = new byte[] {
            (byte)73, (byte)72, (byte)68, (byte)82, (byte)0, (byte)0,
            (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0,
            (byte)0, (byte)3, (byte)0, (byte)0, (byte)0
    };
    /**
     * boxBool returns this object for false; the template language counts an empty string as false
     * and any non-empty string, such as ONE_STRING, as true.
     */
    public static final Object EMPTY_STRING = "";
    public static final Object ONE_STRING = "1";
    /**
     * Child readers addressed by a byte in readNode; each one borrows the shared input stream for
     * the property list of one typed widget and gives it back in a finally block.
     */
    private MessageBuffer[] children;
    /**
     * Session services used by the request and menu logic: packets are obtained, the current
     * command is checked and dialogs, menus and toasts are opened and closed through it.
     */
    private Rules session;
    /**
     * Empty argument array passed by resolveMessage so templates without arguments need no
     * allocation.
     */
    private Object[] noArgs;
    /**
     * One-slot argument array filled by resolveWith for a single evaluation and cleared again
     * afterward.
     */
    private Object[] singleArg;
    /**
     * Collects template output inside resolveString and is emptied before that method returns.
     */
    private StringBuffer textBuffer;
    /**
     * The connection object of the channel role; canRead asks whether it is still connected and
     * resetChannel disconnects it.
     */
    private MessageBuffer parent;
    /**
     * Store role: maps a key string to a packed record id, with the store slot in the top 8 bits
     * and the record id in the low 24 bits.
     */
    private Canvas2 index;
    /**
     * Widgets by id, filled by readNode so that a later node naming the same id reuses the first
     * widget registered for it.
     */
    private Widget[] entries;
    /**
     * Reusable outbound message; beginCommand resets it on every call, so only one command can be
     * under construction at a time.
     */
    private MessageBuffer commandBuffer;
    /**
     * Byte source wrapped by input in the string-table role; resolveString loads a compiled
     * template into it before evaluation.
     */
    private ByteSource reader;
    /**
     * Channel role: listener registry used both to create inbound messages through newMessage and
     * to add or remove handlers under its own lock.
     */
    private Canvas2 listeners;
    /**
     * The two pump threads started by the channel constructor: index 0 is given writeBuffer and
     * index 1 readBuffer, and resetChannel asks both to stop.
     */
    private StoppableThread[] workers;
    /**
     * Outbound ring in the channel role; in the store, key and PNG roles it is the reusable
     * scratch buffer that data is written into.
     */
    private MessageBuffer writeBuffer;
    /**
     * Session: the server has opened a dialog for the current request; store: the index has
     * changes not yet written; connection: a stream or socket failed to open or close.
     */
    private boolean dirty;
    /**
     * Byte storage whose meaning depends on the role: ring contents, message byte slots counted by
     * readPos, one flag byte per entry in the session, or readOptString's scratch on the channel.
     */
    private byte[] data;
    /**
     * Ring index mask (capacity minus 1) in rings; int-slot count in messages; wait timeout in ms
     * on the channel; selected entry index in the session; token start in the tokenizer.
     */
    private int mask;
    private char[] chars;
    private OutputStream out;
    /**
     * Free bytes a writer may still reserve in a ring, lowered by tryConsume and raised by
     * addCount; in the tokenizer, the scan position within the source.
     */
    private int count;
    /**
     * Session flag copied from bit 8 of a dialog message; when set, the next entry list is
     * followed by packet 4103 or sendEnd, depending on the current command.
     */
    private boolean pendingFlag;
    /**
     * Socket input on a connection, the template stream in the string table, or the layout stream
     * in the widget reader.
     */
    private DataInputStream input;
    private SocketConnection socket;
    /**
     * Int slots of a message, counted by mask.
     */
    private int[] ints;
    /**
     * Inbound ring in the channel role; in the store role it briefly holds an oversized buffer
     * handed out by getWriteBuffer until store takes and clears it.
     */
    private MessageBuffer readBuffer;
    /**
     * Store role: the index has been read from record 1; session role: cancel has run since the
     * last startScan.
     */
    private boolean flushed;
    /**
     * Object slots of a message, counted by length; in the string table, String constants or
     * byte[] templates placed at the low 12 bits of their id.
     */
    private Object[] constants;
    /**
     * Receiver of send(); beginCommand sets it to the channel, so commands built there reach
     * onMessage.
     */
    private MessageSink callback;
    /**
     * Language byte picked by the string-table constructor; in the session, 1 or -1 for the flag
     * kind of the last chosen entry, and 0 otherwise.
     */
    private byte kind;
    /**
     * Next ring slot to write; storeByte and the bulk writers advance it modulo the capacity.
     */
    private int writePos;
    /**
     * Session: set by message 2507 and cleared on reset or cancel; while it is set, flushPending
     * sends packet 4001.
     */
    private boolean pending;
    private RecordStore recordStore;
    /**
     * While parsing, set once a record is short or malformed, after which checkAvailable fails for
     * the rest of the call; in the session, set when a new request repeats the previous id.
     */
    private boolean aborted;
    /**
     * Arguments of the template being evaluated; set only for the duration of resolveString.
     */
    private Object[] args;
    /**
     * Bytes published by a writer and not yet claimed by a reader; read and changed under the
     * buffer's own lock.
     */
    private int readyCount;
    /**
     * Two-byte output symbols of the Huffman decoder, reordered as decoding proceeds.
     */
    private short[] symbols;
    private Canvas2 resources;
    private Widget[] currentEntries;
    /**
     * Message type; onMessage and handle switch on it.
     */
    public short opcode;
    /**
     * Message text slot, the session request title, the base name of the record stores, or the
     * tokenizer's string source.
     */
    public String name;
    /**
     * Read index in a ring; byte-slot count in a message; bytes left in the record while parsing;
     * open store slot, -1 for none; soft key code in the key role; request id in the session, -1
     * for none and -1000 for the local activation prompt.
     */
    public int readPos;
    /**
     * Next bit of bits to decode in decompress; readRawByte resets it to 0, which makes the next
     * decode load a fresh byte.
     */
    public int bitPos;
    /**
     * Object-slot count in a message; bytes written since takeLength in a ring; nesting depth in
     * the store; size of the open section on the channel; open toast id, -1 for none, in the
     * session; one-value-pending toggle in a property reader.
     */
    public int length;
    /**
     * Huffman tree stored as two entries per internal node, entry 2k for bit 0 and 2k+1 for bit 1;
     * a negative entry names internal node -entry and a non-negative one names a symbol index.
     */
    short[] tree;
    /**
     * Byte currently being decoded bit by bit.
     */
    int bits;

    /**
     * Encodes one outbound command in the write ring. Each case reserves a section with
     * beginSection, writes the payload in the order the receiver expects and then calls flushWrite
     * to publish it; the size given to beginSection has to equal the bytes written, since
     * flushWrite publishes exactly that many.
     */
    public void onMessage(MessageBuffer msg) {
        switch(msg.opcode) {
            case 3000:
                // Commands without payload go out as a 3-byte section: the length 1 as a
                // little-endian short, then the op byte.
                this.sendOp(20);
                return;
            case 3001:
                this.sendOp(30);
                return;
            case 3002:
                this.sendOp(31);
                return;
            case 3003:
                this.sendOp(153);
                return;
            case 3004:
                this.sendOp(161);
                return;
            case 3007:
                this.sendOp(51);
                return;
            case 3008:
                // One-byte payload copied unchanged from byte slot 0 of the message.
                this.sendOpByte(41, msg.byteAt(0));
                return;
            case 3009:
                // These commands send slot 0 plus one, so 0 goes out as 1 and 127 wraps to -128.
                this.sendOpByte(110, (byte)(msg.byteAt(0) + 1));
                return;
            case 3010:
                this.sendOpByte(111, (byte)(msg.byteAt(0) + 1));
                return;
            case 3011:
                this.sendOpByte(120, (byte)(msg.byteAt(0) + 1));
                return;
            case 3012:
                this.sendOpByte(131, (byte)(msg.byteAt(0) + 1));
                return;
            case 3013:
                this.sendOpByte(140, msg.byteAt(0));
                return;
            case 3014:
                this.sendOpByte(152, msg.byteAt(0));
                return;
            case 3015:
                this.sendOpByte(163, msg.byteAt(0));
                return;
            case 3016:
                this.sendOpByte(168, msg.byteAt(0));
                return;
            case 3017:
                // packNibbles puts slot 0 in the low and slot 1 in the high four bits: 3 and 5
                // give 0x53.
                this.sendOpByte(130, packNibbles(msg.byteAt(0), msg.byteAt(1)));
                return;
            case 3018:
                this.sendOpByte(160, packNibbles(msg.byteAt(0), msg.byteAt(1)));
                return;
            case 3019:
                // The size comes from encodedLength and matches what writeString produces: "abc"
                // takes 4 bytes and a 300-char text 303.
                this.beginSection(encodedLength(msg.getString(0)), 40).writeString(msg.getString(0));
                this.flushWrite();
                return;
            case 3020:
                this.sendOpBytes(162, msg.byteAt(0), (byte)(msg.byteAt(1) + 1));
                return;
            case 3021:
                this.sendOpBytes(164, (byte)(msg.byteAt(0) + 1), (byte)(msg.byteAt(1) + 1));
                return;
            case 3022:
                this.sendOpBytes(165, (byte)(msg.byteAt(0) + 1), (byte)(msg.byteAt(1) + 1));
                return;
            case 3023:
                // 15 fixed bytes (four single bytes, two ints, one byte and a short) plus the
                // encoded text; the short is the low 16 bits of int slot 2.
                this.beginSection(15 + encodedLength(msg.getString(0)), 1).writeByte(msg.byteAt(0)).writeByte(
                        msg.byteAt(1)).writeByte(msg.byteAt(2)).writeByte(msg.byteAt(3)).writeString(msg.getString(0))
                        .writeInt(msg.intAt(0)).writeInt(msg.intAt(1)).writeByte(msg.byteAt(4)).writeShort((short)msg.intAt(2));
                this.flushWrite();
                return;
            case 3024: {
                int idx = 0;
                // Rereads the symbol table and tree from dictionary.dat, which also undoes any
                // reordering decompress has made.
                this.loadDictionary();
                // 16 fixed bytes (four bytes, two ints, two bytes, the pair count and the trailing
                // byte) plus two per pair and the four encoded strings.
                this.beginSection(
                        16 + msg.byteAt(6) * 2 + encodedLength(msg.getString(0)) + encodedLength(msg.getString(1)) +
                                encodedLength(msg.getString(2)) + encodedLength(msg.getString(3)), 10)
                        .writeByte(msg.byteAt(0)).writeByte(msg.byteAt(1)).writeByte(msg.byteAt(2)).writeByte(
                                msg.byteAt(3)).writeString(msg.getString(0)).writeInt(msg.intAt(0)).writeInt(msg.intAt(1))
                        .writeString(msg.getString(1)).writeString(msg.getString(2)).writeByte((byte)(msg.byteAt(4) + 1))
                        .writeByte((byte)(msg.byteAt(5) + 1));
                // Pair bytes start at slot 7 of the message; with 2 pairs they fill slots 7 to 10
                // and the trailing byte comes from slot 11.
                byte pairs = msg.byteAt(6);
                this.writeBuffer.writeByte(pairs);
                int pos = 7;
                while(idx < pairs) {
                    idx++;
                    this.writeBuffer.writeByte(msg.byteAt(pos));
                    this.writeBuffer.writeByte(msg.byteAt(pos + 1));
                    pos += 2;
                }

                this.writeBuffer.writeString(msg.getString(3));
                // pos has moved past the last pair, so this is the byte right after them.
                this.writeBuffer.writeByte(msg.byteAt(pos));
                this.flushWrite();
                return;
            }
            case 3025: {
                this.loadDictionary();
                // beginSection returns the write ring, so sub is the same buffer case 3024 writes
                // to. 14 fixed bytes: two bytes, a flag written as -1 or 0 from byte slot 2, one
                // byte, two ints, the pair count and the trailing byte.
                MessageBuffer sub = this.beginSection(
                        14 + msg.byteAt(4) * 2 + encodedLength(msg.getString(0)) + encodedLength(msg.getString(1)) +
                                encodedLength(msg.getString(2)) + encodedLength(msg.getString(3)), 11)
                        .writeByte(msg.byteAt(0)).writeByte(msg.byteAt(1)).writeBool(msg.hasBit(2)).writeByte(msg.byteAt(3))
                        .writeString(msg.getString(0)).writeInt(msg.intAt(0)).writeInt(msg.intAt(1)).writeString(
                        msg.getString(1)).writeString(msg.getString(2));
                byte pairs = msg.byteAt(4);
                sub.writeByte(pairs);
                int idx = 0;
                // Here pairs start at slot 5; with one pair the trailing byte comes from slot 7.
                int pos = 5;
                while(idx < pairs) {
                    idx++;
                    sub.writeByte(msg.byteAt(pos));
                    sub.writeByte(msg.byteAt(pos + 1));
                    pos += 2;
                }

                sub.writeString(msg.getString(3));
                sub.writeByte(msg.byteAt(pos));
                this.flushWrite();
                return;
            }
            case 3026:
                // With a first string present, op 151 carries both strings; without it, op 150
                // carries only the second.
                if(msg.getString(0) != null) {
                    this.beginSection(
                            encodedLength(msg.getString(0)) + encodedLength(msg.getString(1)), 151).writeString(
                            msg.getString(0)).writeString(msg.getString(1));
                    this.flushWrite();
                    return;
                }

                this.beginSection(encodedLength(msg.getString(1)), 150).writeString(msg.getString(1));
                this.flushWrite();
                return;
            case 3027: {
                int cardOp;
                // Selector values 0 to 3 map to ops 100 to 103; any other value returns without
                // sending anything.
                switch(msg.byteAt(0)) {
                    case 0:
                        cardOp = 100;
                        break;
                    case 1:
                        cardOp = 101;
                        break;
                    case 2:
                        cardOp = 102;
                        break;
                    case 3:
                        cardOp = 103;
                        break;
                    default:
                        return;
                }

                this.sendOp(cardOp);
                return;
            }
            case 3028:
                this.beginSection(encodedLength(msg.getString(0)), 42).writeString(msg.getString(0));
                this.flushWrite();
                return;
            case 3029:
                this.beginSection(1, 50).writeByte(msg.byteAt(0));
                this.flushWrite();
                return;
            case 3030:
                this.beginSection(encodedLength(msg.getString(0)) + 1, 52).writeString(msg.getString(0)).writeByte(
                        msg.byteAt(0));
                this.flushWrite();
                return;
            case 3031: {
                int last = 0;
                byte valueCount = msg.byteAt(0);
                // The section holds the count byte, the values and a trailing byte: valueCount + 2.
                this.beginSection(valueCount + 2, 10);
                this.writeBuffer.writeByte(valueCount);
                for(int i = 0; i < valueCount; ++i) {
                    this.writeBuffer.writeByte(msg.byteAt(i + 1));
                    last = i + 1;
                }

                // The trailing byte sits right after the values, at slot valueCount + 1. When
                // valueCount is 0, last stays 0, so slot 1 is used.
                this.writeBuffer.writeByte(msg.byteAt(last + 1));
                this.flushWrite();
                return;
            }
            case 3032:
                this.sendOp(43);
                return;
            case 3033:
                this.sendOp(53);
                return;
            case 3034:
                this.beginSection(encodedLength(msg.getString(0)) + 1, 60).writeString(msg.getString(0)).writeByte(
                        msg.byteAt(0));
                this.flushWrite();
                return;
            case 3035:
                this.beginSection(encodedLength(msg.getString(0)) + 1, 61).writeString(msg.getString(0)).writeByte(
                        msg.byteAt(0));
                this.flushWrite();
                return;
            case 3036:
                this.beginSection(encodedLength(msg.getString(0)) + encodedLength(msg.getString(1)) + 1, 62)
                        .writeString(msg.getString(0)).writeByte(msg.byteAt(0)).writeString(msg.getString(1));
                this.flushWrite();
                return;
            case 3037:
                this.beginSection(encodedLength(msg.getString(0)) + 3, 63).writeString(msg.getString(0))
                        .writeByte(msg.byteAt(0)).writeShort((short)msg.intAt(0));
                this.flushWrite();
                return;
            case 3038:
                this.beginSection(encodedLength(msg.getString(0)), 64).writeString(msg.getString(0));
                this.flushWrite();
                return;
            case 3039:
                this.beginSection(encodedLength(msg.getString(0)) + 4, 65).writeString(msg.getString(0))
                        .writeShort((short)msg.intAt(0)).writeShort((short)msg.intAt(1));
                this.flushWrite();
                return;
            case 3040:
                this.beginSection(encodedLength(msg.getString(0)), 69).writeString(msg.getString(0));
                this.flushWrite();
                return;
            case 3500:
                // Commands 3500 to 3503 are the ones sendEntry, startScan, selectEntry, submitText
                // and cancel build; each int takes 4 little-endian bytes.
                this.beginSection(8, 70).writeInt(msg.intAt(0)).writeInt(msg.intAt(1));
                this.flushWrite();
                return;
            case 3501:
                this.beginSection(12, 71).writeInt(msg.intAt(0)).writeInt(msg.intAt(1)).writeInt(msg.intAt(2));
                this.flushWrite();
                return;
            case 3502:
                // 8 bytes for the two ints plus the encoded text.
                this.beginSection(encodedLength(msg.getString(0)) + 8, 72).writeInt(msg.intAt(0)).writeInt(
                        msg.intAt(1)).writeString(msg.getString(0));
                this.flushWrite();
                return;
            case 3503:
                this.beginSection(4, 73).writeInt(msg.intAt(0));
                this.flushWrite();
                return;
            default:
                // Any opcode not listed throws, with the opcode as detail text.
                throw Canvas2.error(1194735960, String.valueOf(msg.opcode));
        }
    }

    // Rebuilds a PNG file from the packed image format into the write buffer.
    public void buildPng(InputStream inputStream) throws IOException {
        // Packed layout: width-1, height-1, bit depth, colour count-1, colour format, the palette,
        // four big-endian chunk CRCs, the image data length minus 1, then the compressed image
        // data.
        DataInputStream input = new DataInputStream(inputStream);
        // Storing size minus one lets one byte cover 1 to 256, so a stored 0 means 1 pixel.
        int width = input.readUnsignedByte() + 1;
        int height = input.readUnsignedByte() + 1;
        byte bitDepth = input.readByte();
        int colorCount = input.readUnsignedByte() + 1;
        int colorFmt = input.readUnsignedByte();
        int[] colors = new int[colorCount];
        // Format 0 stores each colour in 16 bits and format 1 as a 32-bit int with alpha in the
        // top byte; any other format throws.
        if(colorFmt != 0) {
            if(colorFmt != 1) {
                throw Canvas2.error(1162103637, String.valueOf(colorFmt));
            }

            for(int j = 0, n = colors.length; j < n; ++j) {
                colors[j] = input.readInt();
            }
        } else {
            for(int j = 0, n = colors.length; j < n; ++j) {
                colors[j] = input.readUnsignedShort();
            }
        }

        // The CRCs are copied into the output as given; nothing here computes or checks them.
        int headerCrc = input.readInt();
        int paletteCrc = input.readInt();
        int alphaCrc = input.readInt();
        int dataCrc = input.readInt();
        // Masked to unsigned before adding 1, so 0xFFFF means 65536 bytes.
        int dataSize = (input.readShort() & 0xffff) + 1;
        // Total PNG size: 8 signature bytes, 25 for IHDR and 12 framing bytes each for PLTE, tRNS,
        // IDAT and IEND add up to 81, plus 3 palette and 1 alpha byte per colour and the data. 16
        // colours with 500 data bytes give 81 + 64 + 500 = 645.
        this.readPos = 81 + (colorCount << 2) + dataSize;
        // The image has to fit the write ring without wrapping, or its last bytes would land on
        // top of its first.
        if(this.readPos > this.writeBuffer.data.length) {
            throw Canvas2.error(1179141968, String.valueOf(this.readPos));
        } else {
            // Writing starts at slot 0, so the finished file occupies getBuffer() from index 0 up
            // to the total computed above.
            this.writeBuffer.rewind();
            // PNG signature
            this.writeBuffer.writeLong(-8552249625308161526L);
            // PNG chunk lengths exclude the 4-byte type, which IHDR_CHUNK carries at its front.
            this.writeBuffer.writeIntBE(IHDR_CHUNK.length - 4);
            // Offsets count from the start of IHDR_CHUNK including "IHDR". The two low bytes of each
            // 32-bit width/height field are set (256 needs the second), and the higher bytes stay zero.
            IHDR_CHUNK[12] = bitDepth;
            // The static chunk is patched in place, so each call overwrites the previous image's
            // width, height and depth. Width 256 stores 0x01 at offset 6 and 0x00 at offset 7.
            IHDR_CHUNK[6] = (byte)(width >> 8);
            IHDR_CHUNK[7] = (byte)width;
            IHDR_CHUNK[10] = (byte)(height >> 8);
            IHDR_CHUNK[11] = (byte)height;
            // Offset 13 of the chunk stays 3, the PNG colour type for palette-indexed images.
            this.writeBuffer.write(IHDR_CHUNK, 0, IHDR_CHUNK.length);
            this.writeBuffer.writeIntBE(headerCrc);
            // PLTE holds 3 bytes per palette colour.
            this.writeBuffer.writeIntBE(colorCount * 3);
            // "PLTE"
            this.writeBuffer.writeIntBE(1347179589);
            if(colorFmt == 0) {
                for(int i = 0; i < colorCount; ++i) {
                    int color = colors[i];
                    // A 16-bit colour holds red in bits 10-14, green in 5-9 and blue in 0-4; each
                    // field is moved to the top of its byte, so 0x7FFF gives 0xF8 for all three
                    // channels.
                    this.writeBuffer.writeByte((byte)(color >>> 7 & 0xf8));
                    this.writeBuffer.writeByte((byte)(color >>> 2 & 0xf8));
                    this.writeBuffer.writeByte((byte)(color << 3 & 0xf8));
                }
            } else {
                for(int i = 0; i < colorCount; ++i) {
                    int color = colors[i];
                    this.writeBuffer.writeByte((byte)(color >>> 16 & 0xff));
                    this.writeBuffer.writeByte((byte)(color >>> 8 & 0xff));
                    this.writeBuffer.writeByte((byte)(color & 0xff));
                }
            }

            this.writeBuffer.writeIntBE(paletteCrc);
            // tRNS holds one alpha byte per palette entry.
            this.writeBuffer.writeIntBE(colorCount);
            // "tRNS"
            this.writeBuffer.writeIntBE(1951551059);
            if(colorFmt != 0) {
                for(int i = 0; i < colorCount; ++i) {
                    // For 32-bit colours the top byte is the alpha value.
                    this.writeBuffer.writeByte((byte)(colors[i] >>> 24));
                }
            } else {
                for(int i = 0; i < colorCount; ++i) {
                    // For 16-bit colours only bit 15 decides: set gives opaque 255, clear gives
                    // fully transparent 0.
                    int alpha = (colors[i] & 0x8000) != 0 ? 255 : 0;
                    this.writeBuffer.writeByte((byte)alpha);
                }
            }

            this.writeBuffer.writeIntBE(alphaCrc);
            this.writeBuffer.writeIntBE(dataSize);
            // "IDAT"
            this.writeBuffer.writeIntBE(1229209940);
            // The image data is copied straight from the stream into the ring behind the IDAT
            // header.
            this.writeBuffer.readFully(input, dataSize);
            this.writeBuffer.writeIntBE(dataCrc);
            // IEND has length 0 and no data, only its type and fixed CRC.
            this.writeBuffer.writeIntBE(0);
            // "IEND"
            this.writeBuffer.writeIntBE(1229278788);
            this.writeBuffer.writeIntBE(IEND_CRC);
        }
    }

    /**
     * Builds menu packet 4101: raw byte 6, the title from message 4, each visible entry and the
     * selection. Entries with flag bit 1 need allowMain and those with bit 2 need allowAlt; with a
     * host selection both are allowed, and without one they are allowed only during command 4015
     * or 4013 and only as root packet bits 1 and 0 permit.
     */
    MessageBuffer buildEntryList(int selectedIndex) {
        boolean allowAlt = this.session.getHost().hasSelection();
        boolean allowMain;
        if((allowAlt || !this.session.isCurrentCommand((short)4015)) && !this.session.isCurrentCommand((short)4013)) {
            allowMain = allowAlt;
        } else {
            boolean alt = allowAlt | this.session.getRootPacket().hasBit(0);
            allowMain = allowAlt | this.session.getRootPacket().hasBit(1);
            allowAlt = alt;
        }

        MessageBuffer list = this.session.obtainPacket((short)4101).writeRaw((byte)6).writeObject(
                this.session.getHost().getBuffer().resolveMessage((short)4));
        int entryCount = this.currentEntries.length;

        for(int i = 0; i < entryCount; ++i) {
            if(!allowMain && (this.data[i] & 1) != 0 || !allowAlt && (this.data[i] & 2) != 0) {
                // Each hidden entry at or before the selection moves it down one place, so
                // selection 3 with entry 1 hidden becomes 2; it never drops below 0.
                if(selectedIndex >= i && selectedIndex > 0) {
                    --selectedIndex;
                }
            } else {
                list.writeObject(this.currentEntries[i]);
            }
        }

        // The selection goes into the packet's last int slot.
        list.writeIntValue(selectedIndex);
        return list;
    }

    /**
     * Reacts to server messages 2500 to 2507 in the session role; processResponse fills their
     * slots from ops 70 to 75, 186 and 187.
     */
    public void handle(Object sender, MessageBuffer msg) {
        switch(msg.opcode) {
            case 2500: {
                // 2500 opens a request, with int 0 as its id and string 0 as its title; a repeat
                // of the current id sets aborted, which case 2504 uses to preselect an entry and
                // report with 4312.
                int pos = msg.intAt(0);
                this.aborted = pos == this.readPos;
                this.readPos = pos;
                this.name = msg.getString(0);
                this.pendingFlag = false;
                // -1 means no entry has been chosen yet.
                this.mask = -1;
                return;
            }
            case 2501:
                this.dirty = true;
                // Bits 2 and 1 of the flag byte become the first two booleans of dialog 4013,
                // followed by the request id, the title and the message text.
                this.session.obtainPacket((short)4013).writeBoolValue((msg.byteAt(0) & 2) != 0)
                        .writeBoolValue((msg.byteAt(0) & 1) != 0).writeIntValue(this.readPos).writeObject(this.name)
                        .writeObject(msg.getString(0)).send();
                return;
            case 2502:
                this.dirty = true;
                // Bit 8 goes into pendingFlag, which makes case 2504 send a follow-up packet after
                // the entry list.
                this.pendingFlag = (msg.byteAt(0) & 8) != 0;
                this.session.obtainPacket((short)4014).writeBoolValue((msg.byteAt(0) & 1) != 0)
                        .writeBoolValue((msg.byteAt(0) & 2) != 0).writeBoolValue((msg.byteAt(0) & 4) != 0)
                        .writeIntValue(this.readPos).writeIntValue(msg.intAt(0)).writeObject(this.name)
                        .writeObject(msg.getString(0)).send();
                return;
            case 2503: {
                this.dirty = true;
                this.pendingFlag = (msg.byteAt(0) & 8) != 0;
                // Bits 0x80, 0x40 and 0x20 give the three booleans; string 3 goes before strings 0
                // to 2, in the order processResponse op 73 stored them: four strings, then the
                // flag byte, the count and the items.
                MessageBuffer sub = this.session.obtainPacket((short)4015).writeBoolValue((msg.byteAt(0) & 0x80) != 0)
                        .writeBoolValue((msg.byteAt(0) & 0x40) != 0).writeBoolValue((msg.byteAt(0) & 0x20) != 0)
                        .writeIntValue(this.readPos).writeIntValue(msg.intAt(0)).writeObject(this.name)
                        .writeObject(msg.getString(3));
                sub.writeObject(msg.getString(0)).writeObject(msg.getString(1)).writeObject(msg.getString(2));
                int itemCount = msg.intAt(0);

                // Item i has its id in int slot i+1 and its strings at 4+3i to 6+3i, so item 0
                // uses strings 4 to 6; a -1 raw byte precedes each item in the packet.
                for(int i = 0; i < itemCount; ++i) {
                    sub.writeRaw((byte)-1);
                    sub.writeIntValue(msg.intAt(i + 1));
                    sub.writeObject(msg.getString(i * 3 + 4));
                    sub.writeObject(msg.getString(i * 3 + 5));
                    sub.writeObject(msg.getString(i * 3 + 6));
                }

                sub.send();
                return;
            }
            case 2504: {
                // Entries arrive with the count in int 0, per entry an id in int i+1, a label in
                // string i and two bytes: slot 2i goes through SoftKey.indexOf and slot 2i+1 holds
                // the flags.
                this.data = new byte[msg.intAt(0)];
                this.currentEntries = new Widget[msg.intAt(0)];
                int entryCount = msg.intAt(0);

                for(int i = 0; i < entryCount; ++i) {
                    byte key = SoftKey.indexOf(msg.byteAt(i * 2) & 0xff);
                    // Key indexes 0 to 3, 16 and 17 are stored in the widget as -1.
                    switch(key) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 16:
                        case 17:
                            key = -1;
                            break;
                        default:
                            break;
                    }

                    Widget entry = new Widget(msg.intAt(i + 1), msg.getString(i), key);
                    this.data[i] = msg.byteAt(i * 2 + 1);
                    this.currentEntries[i] = entry;
                }

                // Closes the waiting toast before the list is shown.
                this.flushPos();
                // If cancel ran since the last startScan, the entries are dropped, cancel runs
                // again for this request and the flag is cleared.
                if(this.flushed) {
                    this.cancel();
                    this.flushed = false;
                    return;
                }

                // Without a dialog for this request, open dialogs are closed before the menu
                // appears.
                if(!this.dirty) {
                    this.session.closeDialogs();
                }

                int selectedIndex = 0;
                // For a repeated request the first entry with the flag of the last chosen kind is
                // preselected: kind 1 looks for bit 1 and kind -1 for bit 2.
                if(this.aborted) {
                    for(int i = 0; i < this.data.length; ++i) {
                        if(this.kind == 1 && (this.data[i] & 1) != 0 || this.kind == -1 && (this.data[i] & 2) != 0) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }

                this.buildEntryList(selectedIndex).send();
                // During command 4014 the follow-up is packet 4103 with root string 1; during 4015
                // it is sendEnd; in any other state the flag is an error.
                if(this.pendingFlag) {
                    if(this.session.isCurrentCommand((short)4014)) {
                        this.session.obtainPacket((short)4103).writeRaw((byte)2).writeObject(
                                this.session.getRootPacket().getString(1)).writeObject(null).send();
                        return;
                    }

                    if(!this.session.isCurrentCommand((short)4015)) {
                        throw Canvas2.error(1146444368);
                    }

                    this.sendEnd();
                    return;
                }

                if(this.aborted) {
                    // For a repeated request, 4312 reports whether the last kind was -1, with true
                    // as its second value.
                    this.session.obtainPacket((short)4312).writeBoolValue(this.kind == -1).writeBoolValue(true).send();
                    return;
                }
                break;
            }
            case 2505:
                // 2505 closes the request: pending work is flushed, the state reset and dialogs
                // closed.
                this.flushPending();
                this.resetState();
                this.pending = false;
                this.session.closeDialogs();
                this.flushPos();
                return;
            case 2506: {
                this.resetState();
                this.flushPos();
                this.session.closeDialogs();
                String text = msg.getString(0);
                // Non-blank text is shown with packet 4003; blank or missing text sends 4002
                // instead.
                if(text != null && text.trim().length() != 0) {
                    this.session.obtainPacket((short)4003).writeObject(text).send();
                    return;
                }

                this.session.obtainPacket((short)4002).send();
                break;
            }
            case 2507:
                this.pending = true;
                return;
            default:
                break;
        }
    }

    /**
     * Handles the choice of a menu entry by its id, or leaving the menu when index is -1; with no
     * open request (readPos -1) nothing happens.
     */
    public void select(int index, boolean fromSubmit) {
        if(this.readPos != -1) {
            // The local activation prompt only needs closing; nothing goes to the server.
            if(this.readPos == -1000) {
                this.resetState();
                this.session.closeDialogs();
                return;
            }

            if(index != -1) {
                int entryIndex = -1;

                // Entry ids are matched against each widget's leadingSpace; an id with no match
                // throws.
                for(int i = 0; i < this.currentEntries.length; ++i) {
                    if(index == this.currentEntries[i].leadingSpace) {
                        entryIndex = i;
                        break;
                    }
                }

                if(entryIndex == -1) {
                    throw Canvas2.error(842613588, String.valueOf(index));
                }

                this.mask = entryIndex;
                byte flags = this.data[entryIndex];
                // Flags 0 mark a plain entry: it is sent at once and the request is closed.
                if(flags == 0) {
                    this.kind = 0;
                    this.sendEntry(index);
                    this.resetState();
                    this.selectState();
                    return;
                }

                // Bit 1 entries need root bit 1 and an editable host; when refused, 4312 reports
                // it and the menu is shown again below.
                if((flags & 1) != 0) {
                    if(this.session.getRootPacket().hasBit(1) && this.session.getHost().isEditable(false)) {
                        this.kind = 1;
                        // Unlike a plain entry the request stays open here, since resetState is
                        // not called.
                        this.sendEntry(index);
                        this.selectState();
                        return;
                    }

                    this.session.obtainPacket((short)4312).writeBoolValue(true).writeBoolValue(false).send();
                } else if((flags & 2) != 0) {
                    if(this.session.getRootPacket().hasBit(0) && this.session.getHost().isEditable(true)) {
                        this.kind = -1;
                        this.sendEntry(index);
                        this.selectState();
                        return;
                    }

                    this.session.obtainPacket((short)4312).writeBoolValue(false).writeBoolValue(false).send();
                } else {
                    this.kind = 0;
                    // Bit 4 cancels the request and, only when the connection has an activation
                    // code, starts the local activation flow.
                    if((flags & 4) != 0) {
                        this.cancel();
                        String code = this.session.getConnection().getActivationCode();
                        if(code != null) {
                            String title = this.hostBuffer().resolveMessage((short)32);
                            // With connection flag 2 unset, text dialog 4014 opens under the local
                            // id -1000, and submitText checks the reply against the code.
                            if(!this.session.getConnection().isFlagSet((byte)2)) {
                                this.resetState();
                                this.readPos = -1000;
                                this.session.obtainPacket((short)4014).writeBoolValue(false).writeBoolValue(false)
                                        .writeBoolValue(false).writeIntValue(-1000).writeIntValue(6).writeObject(title)
                                        .writeObject(this.hostBuffer().resolveMessage((short)33)).send();
                                this.session.openMenu(this.hostBuffer().resolveMessage((short)4), (byte)6, 0).send();
                                this.session.obtainPacket((short)4103).writeRaw((byte)2).writeObject(
                                        this.session.getRootPacket().getString(1)).writeObject(null).send();
                                return;
                            }

                            // With flag 2 already set, a notice built from message 31 and the code
                            // is shown instead of the prompt.
                            this.startTask(-1000, title, this.hostBuffer().resolveWith((short)31, code));
                        }
                        return;
                    }
                }

                // Entries that were not sent at once leave the menu open with the chosen entry
                // selected; in command 4015 an entry with flag 8 is followed by sendEnd's packet.
                this.buildEntryList(entryIndex).send();
                if(this.session.isCurrentCommand((short)4015) && (flags & 8) != 0) {
                    this.sendEnd();
                }
                return;
            }

            // Leaving the menu cancels the request, except when fromSubmit arrives for a repeated
            // request.
            if(!this.aborted || !fromSubmit) {
                this.cancel();
            }
        }
    }

    /**
     * Evaluates one template node from input and returns its value; every branch consumes the
     * whole node, including parts not taken, so the stream ends at the start of the next node.
     */
    private Object readValue() throws IOException {
        // Node types: 0 literal string, 1 argument, 2 if/else, 3 int, 4 comparison, 5
        // concatenation, 6 switch; any other type throws.
        int type = this.input.readUnsignedByte();
        switch(type) {
            case 0:
                return Canvas2.readString(this.input);
            case 1: {
                int slot = this.input.readUnsignedByte();
                // A missing argument prints as "#" plus its slot, such as "#3"; a null argument
                // prints as an empty string.
                if(slot >= this.args.length) {
                    return "#" + slot;
                }

                return this.args[slot] != null ? this.args[slot] : "";
            }
            case 2: {
                // Layout: else flag, condition, then-branch, and the else-branch only when the
                // flag is set.
                boolean hasElse = this.input.readBoolean();
                Object cond = this.readValue();
                boolean condBool = false;
                // Truth rules: a Boolean by its value, an Integer when nonzero, a String when
                // non-empty; null and other types count as false.
                if(cond != null) {
                    if(!(cond instanceof Boolean)) {
                        if(!(cond instanceof Integer)) {
                            if(cond instanceof String && ((String)cond).length() > 0) {
                                condBool = true;
                            }
                        } else if(((Integer)cond).intValue() != 0) {
                            condBool = true;
                        }
                    } else {
                        condBool = ((Boolean)cond).booleanValue();
                    }
                }

                // A false condition with no else yields the empty string.
                if(!condBool) {
                    if(!hasElse) {
                        this.skipValue();
                        return "";
                    }

                    this.skipValue();
                    return this.readValue();
                }

                Object thenVal = this.readValue();
                if(hasElse) {
                    this.skipValue();
                }

                return thenVal;
            }
            case 3:
                return Canvas2.box(this.input.readInt());
            case 4:
                // Operator byte first, then the left and right operands, evaluated in that order.
                return Canvas2.box(compareValues(this.input.readByte(), this.readValue(), this.readValue()));
            case 5: {
                StringBuffer buf = new StringBuffer(16);

                // A 16-bit count of parts, each evaluated and appended, so a literal and an
                // argument can be joined into one text.
                for(int i = this.input.readUnsignedShort(); i > 0; --i) {
                    buf.append(this.readValue());
                }

                return buf.toString();
            }
            case 6: {
                // switch: key, case keys, case values, optional default
                int i = 0;
                // The key is evaluated once and compared with each case key in turn.
                Object key = this.readValue();
                int cases = this.input.readUnsignedByte();
                int match = -1;

                for(; i < cases; ++i) {
                    // Operator 0 is equality, so the first case key equal to the key wins.
                    if(compareValues(0, this.readValue(), key)) {
                        match = i;
                        break;
                    }
                }

                // Steps past the matched key, or past the end when nothing matched, before
                // skipping the remaining keys; with 3 cases and a match at 1, key 2 is skipped
                // here.
                ++i;

                for(; i < cases; ++i) {
                    this.skipValue();
                }

                if(match != -1) {
                    int j = 0;
                    // Skips the values before the match, reads the matched one and skips the rest;
                    // with 3 cases and match 1, value 0 is skipped, value 1 read and value 2
                    // skipped.
                    while(j < match) {
                        ++j;
                        this.skipValue();
                    }

                    int k = j + 1;
                    Object result = this.readValue();
                    while(k < cases) {
                        ++k;
                        this.skipValue();
                    }

                    // A default that is present is skipped after a match.
                    if(this.input.readBoolean()) {
                        this.skipValue();
                    }

                    return result;
                }

                // No match: all values are skipped and the default is used, or the empty string
                // when there is none.
                for(int j = 0; j < cases; ++j) {
                    this.skipValue();
                }

                if(this.input.readBoolean()) {
                    return this.readValue();
                }

                return "";
            }
            default:
                throw Canvas2.error(861419610, String.valueOf(type));
        }
    }

    /**
     * Consumes one node without evaluating it, following the same layout as readValue; readValue
     * relies on it to pass over branches and cases not taken.
     */
    private void skipValue() throws IOException {
        int type = this.input.readUnsignedByte();
        switch(type) {
            case 0:
                Canvas2.readString(this.input);
                return;
            case 1:
                // An argument node is just its slot byte.
                this.input.readByte();
                return;
            case 2: {
                boolean hasElse = this.input.readBoolean();
                this.skipValue();
                this.skipValue();
                if(hasElse) {
                    this.skipValue();
                }

                return;
            }
            case 3:
                this.input.readInt();
                return;
            case 4:
                this.input.readByte();
                this.skipValue();
                this.skipValue();
                return;
            case 5:
                for(int nodesLeft = this.input.readUnsignedShort(); nodesLeft > 0; --nodesLeft) {
                    this.skipValue();
                }

                return;
            case 6:
                this.skipValue();

                // Case keys and case values together make 2n nodes.
                for(int nodesLeft = this.input.readUnsignedByte() << 1; nodesLeft > 0; --nodesLeft) {
                    this.skipValue();
                }

                if(this.input.readBoolean()) {
                    this.skipValue();
                }

                return;
            default:
                throw Canvas2.error(826822216, String.valueOf(type));
        }
    }

    /**
     * Returns the text of message index: -1 gives "", a String constant is returned as is, and a
     * byte[] template is evaluated with args.
     */
    public String resolveString(short index, Object[] args) {
        if(index == -1) {
            return "";
        } else {
            // Only the low 12 bits pick the constant, so 0x1005 and 0x0005 name the same one.
            Object constant = this.constants[index & 0xfff];
            if(constant instanceof String) {
                return (String)constant;
            } else if(!(constant instanceof byte[])) {
                throw Canvas2.error(1179071053);
            } else {
                // setBuffer gives the template bytes to the reader behind input; the first two
                // bytes are read as the number of top-level nodes.
                ByteSource.setBuffer(this.reader, (byte[])constant);
                this.args = args;

                try {
                    int count = this.input.readUnsignedShort();

                    for(int i = 0; i < count; ++i) {
                        this.textBuffer.append(this.readValue());
                    }
                } catch (IOException e) {
                    throw Canvas2.wrap(1180321862, e);
                } finally {
                    // args is cleared even when evaluation fails.
                    this.args = null;
                }

                String result = this.textBuffer.toString();
                // Empties the shared buffer for the next call; StringBuffer.delete clamps the end
                // index to the current length.
                this.textBuffer.delete(0, this.textBuffer.capacity());
                return result;
            }
        }
    }

    /**
     * Reads the symbol table and tree of the Huffman decoder from the resource dictionary.dat.
     */
    private void loadDictionary() {
        try {
            DataInputStream input = new DataInputStream(this.resources.openResource("dictionary.dat", "3"));

            try {
                // The count is little-endian, low byte first.
                short size = (short)(input.readByte() & 0xff | input.readByte() << 8);
                this.symbols = new short[size];

                // Symbols are stored high byte first; the low byte is masked like every other one.
                for(int i = 0; i < size; ++i) {
                    this.symbols[i] = (short)(input.readByte() << 8 | input.readByte() & 0xff);
                }

                // n symbols need n-1 internal nodes, so n-1 pairs are read and the last pair of
                // the array stays 0.
                this.tree = new short[size * 2];

                for(int i = 0; i < size * 2 - 2; i += 2) {
                    // Tree entries are little-endian signed shorts.
                    this.tree[i] = (short)(input.readByte() & 0xff | input.readByte() << 8);
                    this.tree[i + 1] = (short)(input.readByte() & 0xff | input.readByte() << 8);
                }
            } finally {
                input.close();
            }

        } catch (IOException e) {
            throw Canvas2.wrap(1261646660, e);
        }
    }

    /**
     * Builds the string table for locale from a stream of languages and constants; the stream is
     * closed when done, whether reading succeeded or not.
     */
    public MessageBuffer(DataInputStream input, String locale) throws IOException {
        this();
        this.textBuffer = new StringBuffer(32);
        this.reader = new ByteSource(this, null);
        this.input = new DataInputStream(this.reader);

        try {
            int found = -1;
            // A null locale takes the first language; otherwise the first whose name matches wins.
            int languages = input.readUnsignedByte();
            for(int i = 0; i < languages; ++i) {
                byte languageKind = input.readByte();
                String language = Canvas2.readString(input);
                if(found == -1 && (locale == null || Canvas2.matches(language, locale))) {
                    found = i;
                    this.kind = languageKind;
                }
            }

            if(found == -1) {
                throw Canvas2.error(1161122899, locale);
            }

            // One constant count serves every language.
            int constantCount = input.readUnsignedShort();
            this.constants = new Object[constantCount];

            // skip the sections of the languages before the chosen one
            while(found-- > 0) {
                // Each skipped language section is prefixed by its byte length; a short skip
                // throws.
                int len = input.readUnsignedShort();
                if(len != input.skipBytes(len)) {
                    throw Canvas2.error(1163221316);
                }
            }

            // A 16-bit value before the chosen language's entries is read and not used.
            input.readUnsignedShort();

            for(int i = 0; i < constantCount; ++i) {
                int size = input.readUnsignedShort();
                // Slots use the low 12 bits, the same way resolveString reads its index.
                int slot = input.readShort() & 0xfff;
                short head = input.readShort();
                // Head -1 marks a plain string, followed by a zero byte and the text; any other
                // byte there throws.
                if(head == -1) {
                    if(input.readByte() != 0) {
                        throw Canvas2.error(1163479623);
                    }

                    this.constants[slot] = Canvas2.readString(input);
                } else {
                    // Otherwise size also counts the slot and head shorts: size 10 gives an 8-byte
                    // template whose first two bytes are head and whose last six come from the
                    // stream.
                    byte[] bytes = new byte[size - 2];
                    bytes[0] = (byte)(head >> 8);
                    bytes[1] = (byte)head;
                    Canvas2.readFully(input, bytes, 2, bytes.length - 2);
                    this.constants[slot] = bytes;
                }
            }
        } finally {
            input.close();
        }
    }

    /**
     * Adds the write buffer's bytes as a new record and indexes it under hash. Records over 30000
     * bytes are not stored; only a log line with the size in KB, rounded up, is written, so 30500
     * bytes show as 30 Kb.
     */
    private void saveRecord(MessageBuffer writeBuffer, String hash) throws RecordStoreException {
        int recordSize = writeBuffer.writePos;
        if(recordSize <= 30000) {
            int slot = 0;
            RecordStore storeCandidate;
            int records;
            // Slots are tried from 1, since slot 0 holds the index. A slot is passed over when it
            // holds 16 records, or when it holds any record and lacks room for this one plus 128
            // bytes or would pass 30000 bytes; an empty store always qualifies, so the search
            // ends.
            do {
                ++slot;
                storeCandidate = this.openStore(slot);
                records = storeCandidate.getNumRecords();
            } while(records >= 16 || storeCandidate.getSizeAvailable() < recordSize + 128 && records > 0
                    || records > 0 && storeCandidate.getSize() + recordSize + 128 > 30000);

            // Packed id: slot 2 with record 5 gives 0x02000005.
            int prefix = slot << 24;
            RecordStore store = this.storeFor(prefix);
            int recordId = store.getNextRecordID();
            // The record id has to fit the low 24 bits; otherwise the save fails.
            if((recordId & ~0xffffff) == 0) {
                // addRecord has to return the predicted id, since that id is what the index
                // records.
                if(store.addRecord(writeBuffer.data, 0, recordSize) != recordId) {
                    throw new RecordStoreException(Canvas2.message(1177631065, null, null));
                }

                this.index.put(hash, Canvas2.box(prefix | recordId));
                this.dirty = true;
                return;
            }

            throw new RecordStoreException(Canvas2.message(1163019847, String.valueOf(recordId), null));
        }

        Canvas2.log((byte)2, 928593223, hash.substring(0, 1) + "-" + hash.substring(1) + " (" + ((recordSize + 1023) / 1024) + " Kb)");
    }

    /**
     * Saves the bytes written after getWriteBuffer under hash, replacing an existing record, and
     * returns this store.
     */
    public MessageBuffer store(String hash) throws RecordStoreException {
        MessageBuffer writeBuffer;
        // An oversized buffer from getWriteBuffer takes precedence and is used only once.
        if(this.readBuffer != null) {
            writeBuffer = this.readBuffer;
            this.readBuffer = null;
        } else {
            writeBuffer = this.writeBuffer;
        }

        // length counts the bytes written since getWriteBuffer; more than the capacity means the
        // ring wrapped over its own start.
        int length = writeBuffer.takeLength();
        if(length > writeBuffer.data.length) {
            throw new RecordStoreException(Canvas2.message(894589013, length + ">" + writeBuffer.getCapacity(), null));
        } else {
            // acquire and release nest, so the inner calls below share one session and the index
            // is written back once at the end.
            this.acquire();

            try {
                int packedId = this.findRecordId(hash);
                if(packedId != -1) {
                    int recordId = packedId & 0xffffff;
                    RecordStore store = this.storeFor(packedId);
                    // When the record grows past the slot's free space or its 30000-byte limit, it
                    // is deleted and saved again, possibly into another slot and under a new
                    // packed id.
                    int deltaSize = writeBuffer.writePos - store.getRecordSize(recordId);
                    if(deltaSize > 0 && (store.getSizeAvailable() < deltaSize || store.getSize() + deltaSize > 30000)) {
                        store.deleteRecord(recordId);
                        this.saveRecord(writeBuffer, hash);
                    } else {
                        // Otherwise the record is overwritten in place and its packed id stays the
                        // same.
                        store.setRecord(recordId, writeBuffer.data, 0, writeBuffer.writePos);
                    }
                } else {
                    this.saveRecord(writeBuffer, hash);
                }
            } finally {
                this.release();
            }

            return this;
        }
    }

    /**
     * Returns the record stored under hash, or null for an unknown key. Records that fit come back
     * in the shared write buffer, which the next load, store or getWriteBuffer reuses; larger ones
     * get a buffer of their own.
     */
    public MessageBuffer load(String hash) throws RecordStoreException {
        this.acquire();

        MessageBuffer result;
        try {
            int recordId = this.findRecordId(hash);
            if(recordId == -1) {
                return null;
            }

            int id = recordId & 0xffffff;
            RecordStore store = this.storeFor(recordId);
            int bufLen = store.getRecordSize(id);
            if(bufLen > this.writeBuffer.data.length) {
                result = new MessageBuffer(bufLen, false);
            } else {
                result = this.writeBuffer;
            }

            // Read position 0 and write position at the record's end, so readers see exactly its
            // bytes.
            result.rewind();
            int read = store.getRecord(id, result.data, 0);
            // A short read is reported as an error.
            if(read != bufLen) {
                throw new RecordStoreException(Canvas2.message(859322423, read + " != " + bufLen, null));
            }

            result.setWritePos(read);
        } finally {
            this.release();
        }

        return result;
    }

    /**
     * Fills the key-to-id map from record 1 of store 0, once; flushed marks it as loaded until
     * clearStore clears it.
     */
    private void loadIndex() throws RecordStoreException {
        if(!this.flushed) {
            this.index.clear();
            this.acquire();

            try {
                RecordStore store = this.openStore(0);

                try {
                    int indexSize = store.getRecordSize(1);
                    if(indexSize > 0) {
                        // Read into its own buffer: the shared write buffer may hold the bytes a
                        // store is about to save (getWriteBuffer, write, then store looks up the key).
                        MessageBuffer indexBuffer = new MessageBuffer(indexSize, false);
                        store.getRecord(1, indexBuffer.data, 0);
                        // A first byte of 255 is followed by a 16-bit count; any other value is
                        // itself the count, so 3 means three entries follow directly.
                        int flag = indexBuffer.readUnsignedByte();
                        if(flag == 255) {
                            int i = 0;
                            int entryCount = indexBuffer.readUnsignedShort();
                            while(i < entryCount) {
                                ++i;
                                String key = indexBuffer.readString();
                                // Each entry is a length-prefixed key followed by a little-endian
                                // int packed id.
                                int recordId = indexBuffer.readInt32();
                                this.index.put(key, Canvas2.box(recordId));
                            }
                        } else {
                            int i = 0;
                            while(i < flag) {
                                ++i;
                                String key = indexBuffer.readString();
                                int recordId = indexBuffer.readInt32();
                                this.index.put(key, Canvas2.box(recordId));
                            }
                        }
                    }
                } catch (InvalidRecordIDException e) {
                    // A fresh store has no record 1, so an empty record is added, and it must
                    // receive id 1.
                    int recordId = store.addRecord(this.writeBuffer.data, 0, 0);
                    if(recordId != 1) {
                        throw new RecordStoreException(Canvas2.message(1462850643, String.valueOf(recordId), null));
                    }
                }
            } finally {
                this.release();
            }

            this.flushed = true;
        }
    }

    // Leaves a storage section; the outermost call writes the index back and closes the store.
    public void release() throws RecordStoreException {
        // Inner calls only step the nesting depth down.
        if(this.length != 1) {
            --this.length;
            return;
        }

        try {
            // Writing the index opens store 0 again, so the depth is raised to 2 and the inner
            // release lowers it to 1 without re-entering this branch.
            if(this.dirty) {
                this.acquire();

                try {
                    this.writeBuffer.rewind();
                    // Index record layout: the 255 marker, a 16-bit count, then key and packed id
                    // pairs, the form loadIndex checks for first.
                    this.writeBuffer.writeByte((byte)-1);
                    this.writeBuffer.writeShort((short)this.index.size());
                    Widget keys = this.index.keys();
                    int i = 0;

                    while(i < keys.getRight()) {
                        String key = keys.getChild(i).toString();
                        ++i;
                        int value = ((Integer)this.index.get(key)).intValue();
                        this.writeBuffer.writeString(key);
                        this.writeBuffer.writeInt(value);
                    }

                    // This uses the shared write buffer, which is why store finishes its own
                    // setRecord before its release runs.
                    this.openStore(0).setRecord(1, this.writeBuffer.data, 0, this.writeBuffer.writePos);
                } finally {
                    this.release();
                }

                this.dirty = false;
            }

            this.closeStore();
        } finally {
            // The depth returns to 0 even if saving or closing fails.
            this.length = 0;
        }
    }

    /**
     * Waits until the read ring holds at least 2 published bytes, enough for a record length,
     * checking every 250 ms. Gives up after mask ms (60000 from the channel constructor), or once
     * the connection is gone and nothing is left buffered.
     */
    public boolean waitForData() {
        long started = System.currentTimeMillis();

        do {
            MessageBuffer buffer = this.readBuffer;
            boolean gotData;
            synchronized(buffer) {
                try {
                    if(buffer.readyCount < 2) {
                        buffer.wait(250);
                    }

                    gotData = buffer.readyCount >= 2;
                } catch (InterruptedException e) {
                    gotData = false;
                }
            }

            if(gotData) {
                return true;
            }
        } while(this.canRead() && System.currentTimeMillis() - started < this.mask);

        return false;
    }

    /**
     * Delivers queued key events to target. All published bytes are taken at once (at least 3) and
     * consumed 3 per event in order; addCount gives each event's space back so writeFlag and
     * classify can queue more.
     */
    public void dispatchKeys(KeyFilter target) {
        int available = this.writeBuffer.takeAvailable(3, true, -1);

        while(available > 0) {
            switch(this.writeBuffer.readRawByte()) {
                // Type 0 from writeFlag: key index and pressed flag. A failing handler is logged,
                // and the remaining events in the batch are still delivered.
                case 0: {
                    byte key = this.writeBuffer.readRawByte();
                    boolean pressed = this.writeBuffer.readRawByte() != 0;
                    available -= 3;
                    this.writeBuffer.addCount(3);

                    try {
                        if(!pressed) {
                            target.isUp(key);
                        } else {
                            target.isDown(key);
                        }
                    } catch (Throwable e) {
                        Canvas2.log((byte)2, 1295601753, e);
                    }
                    break;
                }
                // Type 1 from classify: a character stored as a little-endian short.
                case 1: {
                    char ch = (char)this.writeBuffer.readShort();
                    available -= 3;
                    this.writeBuffer.addCount(3);
                    target.accepts(ch);
                    break;
                }
                default:
                    throw Canvas2.error(844707139);
            }
        }

    }

    // Huffman decoding with a move-to-front symbol table; stops after a zero pair.
    private void decompress(MessageBuffer dst) {
        // Each leaf yields one two-byte symbol; node goes back to 0 to decode the next symbol.
        short node = 0;

        while(true) {
            // Starting a new byte uses one byte of the record budget in readPos.
            if(this.readBuffer.bitPos == 0) {
                --this.readPos;
            }

            MessageBuffer source = this.readBuffer;
            if(source.bitPos == 0) {
                // readRawByte also sets bitPos to 0, so the new byte is read from bit 0; any byte
                // read by the parser between runs resets bitPos too, so every run starts on a
                // fresh byte.
                source.bits = source.readRawByte();
            }

            // Bits are taken from the least significant end, bit 0 first and bit 7 last.
            int bit = source.bits & 1 << source.bitPos;
            source.bitPos = source.bitPos + 1 & 7;
            // A negative node -k has its branches at entries 2k and 2k+1; the walk starts at node
            // 0, whose branches are entries 0 and 1.
            node = this.tree[(-node << 1) + (bit != 0 ? 1 : 0)];
            if(node >= 0) {
                // The symbol's high byte is written first.
                byte first = (byte)(this.symbols[node] >> 8);
                byte second = (byte)this.symbols[node];
                // The found symbol swaps places with the one before it, so often used symbols move
                // toward index 0: decoding index 2 of [A, B, C] leaves [A, C, B].
                if(node > 0) {
                    this.symbols[node] ^= this.symbols[node - 1];
                    this.symbols[node - 1] ^= this.symbols[node];
                    this.symbols[node] ^= this.symbols[node - 1];
                }

                dst.writeRaw(first);
                dst.writeRaw(second);
                // The run ends with the symbol whose two bytes sum to zero, and that symbol is
                // written to dst as well.
                if(first + second != 0) {
                    node = 0;
                    continue;
                }

                return;
            }
        }
    }

    /**
     * Parses one record of a reduced command set: 10 gives a one-byte message and 11 a text
     * message, both built with mode. Returns null when nothing is ready, for other commands, or
     * when the record is malformed.
     */
    public MessageBuffer readPacket(int mode) {
        // Takes every published byte without waiting and treats them as one record with a 2-byte
        // length prefix.
        int packetSize = this.readBuffer.takeAvailable(2, true, -1);
        if(packetSize == -1) {
            return null;
        } else {
            this.aborted = false;
            MessageBuffer msg = null;
            int remaining;
            if(packetSize > 0) {
                int size = packetSize - 2;
                int declared = this.readBuffer.readUnsignedShort();
                // From here readPos is the byte budget left in the record.
                this.readPos = declared;
                if(declared > size) {
                    this.logAndAbort(2051688569, null);
                }

                if(!this.aborted && this.readPos > 0) {
                    int cmd = this.readBuffer.readUnsignedByte();
                    --this.readPos;
                    switch(cmd) {
                        case 10:
                            if(this.checkAvailable(1412452420, 1)) {
                                --this.readPos;
                                msg = new MessageBuffer(mode, this.readBuffer.readByteValue());
                            }
                            break;
                        case 11: {
                            String text = this.readOptString();
                            if(text != null) {
                                msg = new MessageBuffer(mode, text);
                            }
                            break;
                        }
                        default: {
                            MessageBuffer source = this.readBuffer;
                            // Other commands are left for another parser: the read position moves
                            // back 3 bytes (length and command) with wrap, so 1 becomes 4094 in a
                            // 4096-byte ring, and the bytes are published again.
                            source.readPos = source.readPos + source.data.length - 3 & source.mask;
                            this.readBuffer.addReady(packetSize);
                            return null;
                        }
                    }
                }

                // The record used declared minus readPos bytes; the rest of what was taken is
                // skipped. With 10 bytes taken, declared 8 and 3 used, 5 remain.
                remaining = size - (declared - this.readPos);
            } else {
                remaining = packetSize;
            }

            this.readBuffer.skipBytes(remaining);
            // Gives the whole record's space back to the writer.
            this.readBuffer.addCount(packetSize);
            return msg;
        }
    }

    /**
     * Reads a length-prefixed string from the read ring within the record budget; returns null
     * when the budget runs short, with aborted then set.
     */
    private String readOptString() {
        if(this.checkAvailable(1462914353, 1)) {
            int len = this.readBuffer.readUnsignedByte();
            --this.readPos;
            // 255 escapes to a little-endian 16-bit length, the same prefix writeString produces.
            if(len == 255) {
                if(!this.checkAvailable(1464022341, 2)) {
                    return null;
                }

                len = this.readBuffer.readUnsignedShort();
                this.readPos -= 2;
            }

            if(len == 0) {
                return "";
            }

            if(this.checkAvailable(1465205313, len)) {
                byte[] bytes;
                // Strings that fit use the 256-byte scratch array from the channel constructor
                // instead of a new array.
                if(len <= this.data.length) {
                    bytes = this.data;
                } else {
                    bytes = new byte[len];
                }

                this.readBuffer.read(bytes, 0, len);
                this.readPos -= len;
                return Canvas2.decode(bytes, 0, len);
            }
        }

        return null;
    }

    /**
     * Reads a length-prefixed string from this ring: decoded in place when it does not cross the
     * ring's end, otherwise copied out first.
     */
    public String readString() {
        int len = this.readUnsignedByte();
        if(len == 255) {
            len = this.readUnsignedShort();
        }

        if(this.readPos + len <= this.data.length) {
            String result = Canvas2.decode(this.data, this.readPos, len);
            this.readPos = this.readPos + len & this.mask;
            return result;
        } else {
            byte[] buf = new byte[len];
            this.read(buf, 0, buf.length);
            return Canvas2.decode(buf, 0, buf.length);
        }
    }

    /**
     * Writes len copies of value at writePos, split at the ring end like write.
     */
    public MessageBuffer fill(byte value, int len) {
        int toEnd = this.data.length - this.writePos;
        if(len > toEnd) {
            Canvas2.fill(this.data, this.writePos, toEnd, value);
            Canvas2.fill(this.data, 0, len - toEnd, value);
        } else {
            Canvas2.fill(this.data, this.writePos, len, value);
        }

        this.writePos = this.writePos + len & this.mask;
        this.length += len;
        return this;
    }

    /**
     * Reads count bytes from input straight into the ring, in at most two pieces.
     */
    public MessageBuffer readFully(DataInputStream input, int count) throws EOFException {
        int toEnd = this.data.length - this.writePos;
        if(count > toEnd) {
            Canvas2.readFully(input, this.data, this.writePos, toEnd);
            Canvas2.readFully(input, this.data, 0, count - toEnd);
        } else {
            Canvas2.readFully(input, this.data, this.writePos, count);
        }

        this.writePos = this.writePos + count & this.mask;
        this.length += count;
        return this;
    }

    /**
     * Appends len bytes; with capacity 8, writePos 6 and len 4, slots 6-7 and then 0-1 are written
     * and writePos ends at 2.
     */
    public MessageBuffer write(byte[] src, int srcPos, int len) {
        int toEnd = this.data.length - this.writePos;
        if(len > toEnd) {
            System.arraycopy(src, srcPos, this.data, this.writePos, toEnd);
            System.arraycopy(src, srcPos + toEnd, this.data, 0, len - toEnd);
        } else {
            System.arraycopy(src, srcPos, this.data, this.writePos, len);
        }

        this.writePos = this.writePos + len & this.mask;
        // length counts bytes written, for takeLength.
        this.length += len;
        return this;
    }

    /**
     * Reads count bytes, split at the ring end. Example: capacity 8, readPos 6, count 4 copies slots
     * 6..7 then 0..1.
     */
    public MessageBuffer read(byte[] dst, int dstPos, int count) {
        if(this.readPos + count > this.data.length) {
            int toEnd = this.data.length - this.readPos;
            System.arraycopy(this.data, this.readPos, dst, dstPos, toEnd);
            System.arraycopy(this.data, 0, dst, dstPos + toEnd, count - toEnd);
        } else {
            System.arraycopy(this.data, this.readPos, dst, dstPos, count);
        }

        this.readPos = this.readPos + count & this.mask;
        return this;
    }

    /**
     * Sends count bytes from readPos to output, in two writes when they wrap.
     */
    public MessageBuffer writeTo(OutputStream output, int count) throws IOException {
        if(this.readPos + count > this.data.length) {
            int toEnd = this.data.length - this.readPos;
            output.write(this.data, this.readPos, toEnd);
            output.write(this.data, 0, count - toEnd);
        } else {
            output.write(this.data, this.readPos, count);
        }

        this.readPos = this.readPos + count & this.mask;
        return this;
    }

    // Fills this ring buffer from the given source.
    public MessageBuffer writeFrom(MessageBuffer source, int count) {
        // Each pass fills up to the ring end and then wraps; source.read handles wrapping on its
        // own side. Unlike write, length is left unchanged.
        while(count > 0) {
            int len = Math.min(count, this.data.length - this.writePos);
            source.read(this.data, this.writePos, len);
            this.writePos = this.writePos + len & this.mask;
            count -= len;
        }

        return this;
    }

    /**
     * Closes output, input and socket in that order; each field is nulled even when close fails,
     * and a failure is logged and sets dirty.
     */
    public void disconnect() {
        synchronized(this) {
            if(this.out != null) {
                try {
                    this.out.close();
                } catch (IOException e) {
                    Canvas2.log((byte)1, 893864533, e);
                    this.dirty = true;
                } finally {
                    this.out = null;
                }
            }

            if(this.input != null) {
                try {
                    this.input.close();
                } catch (IOException e) {
                    Canvas2.log((byte)1, 878265392, e);
                    this.dirty = true;
                } finally {
                    this.input = null;
                }
            }

            if(this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    Canvas2.log((byte)1, 1496859442, e);
                    this.dirty = true;
                } finally {
                    this.socket = null;
                }
            }

        }
    }

    /**
     * The socket is opened for reading and writing. A stream that fails to open leaves the object
     * disconnected, with dirty set, and does not throw.
     */
    public MessageBuffer(HostPort address) throws IOException {
        // A connection that is not a socket connection becomes a connect error naming the address.
        try {
            this.socket = (SocketConnection)Connector.open("socket://" + address.host + ':' + address.port, Connector.READ_WRITE, false);
        } catch (ClassCastException e) {
            throw Canvas2.error(893539905, "Connect failed: " + address);
        }

        try {
            this.input = this.socket.openDataInputStream();
        } catch (IOException e) {
            this.disconnect();
            this.dirty = true;
            Canvas2.log((byte)1, 861296705, e);
            // After the input fails, no output stream is opened.
            return;
        }

        try {
            this.out = this.socket.openOutputStream();
        } catch (IOException e) {
            this.disconnect();
            this.dirty = true;
            Canvas2.log((byte)1, 878072388, e);
        }

    }

    /**
     * Reads one widget and, recursively, its children, depth first. style holds on/off layout
     * flags and present says which fields follow in the stream; a field that is absent keeps the
     * widget's current value.
     */
    private Widget readNode() throws IOException {
        int style = this.input.readUnsignedShort();
        Widget item = null;
        int present = this.input.readInt();
        // Bit 0x40000 marks a typed widget whose type byte and property list follow, read through
        // the child reader named by the next byte.
        if(hasFlag(present, 262144)) {
            MessageBuffer sub = this.children[this.input.readUnsignedByte()];
            if(sub == null) {
                throw Canvas2.error(1160856909);
            }

            DataInputStream port = this.input;
            sub.input = port;
            // length 0 means a property id is expected next; the value readers require 1.
            sub.length = 0;

            try {
                byte type = port.readByte();
                // readPos becomes the number of properties; readByteOrEnd counts it down and
                // returns -1 at 0.
                sub.readPos = port.readUnsignedByte();

                try {
                    // Type bytes 0 to 16 pick the widget class; other values throw.
                    switch(type) {
                        case 0:
                            item = new TextField();
                            break;
                        case 1:
                            item = new FrameSprite(false);
                            break;
                        case 2:
                            item = new Slider();
                            break;
                        case 3:
                            item = new ListSelector();
                            break;
                        case 4:
                            item = new Overlay();
                            break;
                        case 5:
                            item = new Board();
                            break;
                        case 6:
                            item = new IndexedLabel();
                            break;
                        case 7:
                            item = new ValueLabel();
                            break;
                        case 8:
                            item = new Meter();
                            break;
                        case 9:
                            item = new Map(15, 7, 20);
                            break;
                        case 10:
                            item = new MapOverlay();
                            break;
                        case 11:
                            item = new Controller();
                            break;
                        case 12:
                            item = new ListView();
                            break;
                        case 13:
                            item = new Grid();
                            break;
                        case 14:
                            item = new SoftKey();
                            break;
                        case 15:
                            item = new SelectionController();
                            break;
                        case 16:
                            item = new LabelSprite();
                            break;
                        default:
                            throw Canvas2.error(1161970230, String.valueOf(type));
                    }
                } catch (Throwable e) {
                    // No widget constructor reads the stream, so no IOException can occur here;
                    // anything thrown is wrapped with the type byte for diagnosis.
                    throw Canvas2.wrap(1128617808, String.valueOf(type), Canvas2.wrap(1262956867, null, e));
                }

                byte property = -1;
                try {
                    // Each property id is followed by exactly one value, read through readBool,
                    // readInt, readVarInt or readStr, which check the value's type tag.
                    for(byte next = sub.readByteOrEnd(); next != -1; next = sub.readByteOrEnd()) {
                        property = next;
                        switch(property) {
                            case 0:
                                item.setId(sub.readInt());
                                break;
                            case 1: {
                                int align;
                                // Property 1 accepts only 4, stored as alignment 0, or 5, stored
                                // as 1.
                                switch(sub.readInt()) {
                                    case 4:
                                        align = 0;
                                        break;
                                    case 5:
                                        align = 1;
                                        break;
                                    default:
                                        throw Canvas2.error(1129010485);
                                }

                                try {
                                    ((Captioned)item).setCaptionAlign((byte)align);
                                } catch (Throwable e) {
                                    throw Canvas2.wrap(1514489433, e);
                                }
                                break;
                            }
                            case 2:
                                ((Captioned)item).setCaptionId(sub.readInt());
                                break;
                            case 3:
                                ((Captioned)item).setCaption(sub.readStr());
                                break;
                            case 4:
                                ((FrameSprite)item).setFrame((short)sub.readInt());
                                break;
                            case 5:
                                ((Element)item).setText(sub.readStr());
                                break;
                            case 6:
                                item.setVisible(sub.readBool());
                                break;
                            case 7:
                                if(sub.readBool()) {
                                    // Properties 7 to 10 each OR one side bit (1, 2, 4 or 8) into
                                    // the slider; false leaves sides unchanged.
                                    Slider list = (Slider)item;
                                    list.setSides(list.sides | 1);
                                }
                                break;
                            case 8:
                                if(sub.readBool()) {
                                    Slider list = (Slider)item;
                                    list.setSides(list.sides | 2);
                                }
                                break;
                            case 9:
                                if(sub.readBool()) {
                                    Slider list = (Slider)item;
                                    list.setSides(list.sides | 4);
                                }
                                break;
                            case 10:
                                if(sub.readBool()) {
                                    Slider list = (Slider)item;
                                    list.setSides(list.sides | 8);
                                }
                                break;
                            case 11:
                                ((Slider)item).setColor(sub.readInt());
                                break;
                            case 12:
                                ((Slider)item).setFillColor(sub.readInt());
                                break;
                            case 13:
                                ((Slider)item).setShadowWidth(sub.readVarInt());
                                break;
                            case 14:
                                ((Overlay)item).setAlignment((byte)sub.readInt());
                                break;
                            case 15:
                                ((Board)item).setMaxLength(sub.readVarInt());
                                break;
                            case 16:
                                ((Board)item).setInputMode((byte)sub.readInt());
                                break;
                            case 17:
                                ((Board)item).setModeKeyEnabled(sub.readBool());
                                break;
                            case 18:
                                ((Board)item).setBackspaceEnabled(sub.readBool());
                                break;
                            case 19:
                                ((Board)item).setCancelEnabled(sub.readBool());
                                break;
                            case 20:
                                ((Board)item).setColor(sub.readVarInt());
                                break;
                            case 21:
                                ((IndexedLabel)item).setTextId((short)sub.readInt());
                                break;
                            case 22:
                                ((ValueLabel)item).withTag((byte)sub.readInt());
                                break;
                            case 23:
                                ((Meter)item).setMode((byte)sub.readInt());
                                break;
                            case 24:
                                ((Meter)item).setBackColor(sub.readInt());
                                break;
                            case 25:
                                ((Meter)item).setBarColor(sub.readInt());
                                break;
                            case 26:
                                ((Meter)item).setFromEnd((byte)sub.readInt());
                                break;
                            case 27: {
                                int direction;
                                // Property 27 folds 0 and 1 to orientation 0 and 2 and 3 to
                                // orientation 1.
                                switch(sub.readInt()) {
                                    case 0:
                                        direction = 0;
                                        break;
                                    case 1:
                                        direction = 0;
                                        break;
                                    case 2:
                                        direction = 1;
                                        break;
                                    case 3:
                                        direction = 1;
                                        break;
                                    default:
                                        throw Canvas2.error(1129010485);
                                }

                                ((Meter)item).setOrientation((byte)direction);
                                break;
                            }
                            case 28:
                                ((Meter)item).setRate(sub.readVarInt());
                                break;
                            case 29:
                                ((MapOverlay)item).setViewWidth(sub.readVarInt());
                                break;
                            case 30:
                                ((MapOverlay)item).setViewHeight(sub.readVarInt());
                                break;
                            case 31:
                                ((Controller)item).setFillColor(sub.readInt());
                                break;
                            case 32:
                                ((Controller)item).setMaxLevel(sub.readVarInt());
                                break;
                            case 33:
                                ((Controller)item).reset(sub.readBool());
                                break;
                            case 34:
                                ((Controller)item).setStepSize(sub.readVarInt());
                                break;
                            case 35:
                                ((ListView)item).setCursorEnabled(sub.readBool());
                                break;
                            case 36:
                                ((Grid)item).setColumns(sub.readVarInt());
                                break;
                            case 37:
                                ((Grid)item).setRows(sub.readVarInt());
                                break;
                            case 38:
                                ((Grid)item).setCellSize(sub.readVarInt());
                                break;
                            case 39:
                                ((Grid)item).attach(sub.readStr());
                                break;
                            case 40:
                                ((Grid)item).setOriginX(sub.readVarInt());
                                break;
                            case 41:
                                ((Grid)item).setOriginY(sub.readVarInt());
                                break;
                            case 42:
                                ((Grid)item).setScaleX(sub.readVarInt());
                                break;
                            case 43:
                                ((Grid)item).setScaleY(sub.readVarInt());
                                break;
                            case 44:
                                ((Grid)item).setFillColor(sub.readInt());
                                break;
                            case 45:
                                ((SoftKey)item).setIndex((byte)sub.readInt());
                                break;
                            case 46:
                                ((SoftKey)item).setPressed(sub.readBool());
                                break;
                            default:
                                throw Canvas2.error(1263878992, String.valueOf(property));
                        }
                    }
                } catch (IOException e) {
                    // Stream errors pass through unchanged; any other failure, such as a property
                    // the widget class does not support, is wrapped with the class name and
                    // property id.
                    throw e;
                } catch (Throwable e) {
                    throw Canvas2.wrap(1096309297, item.getClass().getName() + ':' + String.valueOf(property),
                            Canvas2.wrap(1295332184, null, e));
                }
            } finally {
                // The shared stream is taken back from the child reader whatever happens.
                sub.input = null;
            }
        }

        int id;
        // Bit 1: a 16-bit id that ties the widget to a slot in entries.
        if(hasFlag(present, 1)) {
            id = this.input.readUnsignedShort();
        } else {
            id = -1;
        }

        // An untyped node reuses the widget already registered under its id, or becomes a plain
        // Widget.
        if(item == null) {
            if(id != -1 && this.entries[id] != null) {
                item = this.entries[id];
            } else {
                item = new Widget();
            }
        }

        // Only the first widget seen for an id is registered.
        if(id != -1 && this.entries[id] == null) {
            this.entries[id] = item;
        }

        int width;
        if(hasFlag(present, 2)) {
            // Sizes are unsigned bytes, 0 to 255; the offsets, alignments and margins below are
            // signed bytes.
            width = this.input.readByte() & 0xff;
        } else {
            width = item.getPreferredSize((byte)0);
        }

        int height;
        if(hasFlag(present, 4)) {
            height = this.input.readByte() & 0xff;
        } else {
            height = item.getPreferredSize((byte)1);
        }

        item.setPreferredSize(width, height);
        int offsetX;
        if(hasFlag(present, 8)) {
            offsetX = this.input.readByte();
        } else {
            offsetX = item.getGridCell((byte)0);
        }

        int offsetY;
        if(!hasFlag(present, 16)) {
            offsetY = item.getGridCell((byte)1);
        } else {
            offsetY = this.input.readByte();
        }

        item.setGridCell(offsetX, offsetY);
        byte alignX;
        if(!hasFlag(present, 32)) {
            alignX = item.getAlign((byte)0);
        } else {
            alignX = this.input.readByte();
        }

        byte alignY;
        if(!hasFlag(present, 64)) {
            alignY = item.getAlign((byte)1);
        } else {
            alignY = this.input.readByte();
        }

        item.setAlign(alignX, alignY);
        int marginLeft;
        if(hasFlag(present, 128)) {
            marginLeft = this.input.readByte();
        } else {
            marginLeft = item.getMarginStart((byte)0);
        }

        int marginTop;
        if(!hasFlag(present, 256)) {
            marginTop = item.getMarginStart((byte)1);
        } else {
            marginTop = this.input.readByte();
        }

        int marginRight;
        if(hasFlag(present, 512)) {
            marginRight = this.input.readByte();
        } else {
            marginRight = item.getMarginEnd((byte)0);
        }

        int marginBottom;
        if(hasFlag(present, 1024)) {
            marginBottom = this.input.readByte();
        } else {
            marginBottom = item.getMarginEnd((byte)1);
        }

        item.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        int borderLeft;
        if(hasFlag(present, 4096)) {
            // Borders are unsigned bytes again.
            borderLeft = this.input.readByte() & 0xff;
        } else {
            borderLeft = item.getBorderStart((byte)0);
        }

        int borderTop;
        if(hasFlag(present, 8192)) {
            borderTop = this.input.readByte() & 0xff;
        } else {
            borderTop = item.getBorderStart((byte)1);
        }

        int borderRight;
        if(hasFlag(present, 16384)) {
            borderRight = this.input.readByte() & 0xff;
        } else {
            borderRight = item.getBorderEnd((byte)0);
        }

        int borderBottom;
        if(hasFlag(present, 32768)) {
            borderBottom = this.input.readByte() & 0xff;
        } else {
            borderBottom = item.getBorderEnd((byte)1);
        }

        item.setBorders(borderLeft, borderTop, borderRight, borderBottom);
        int styleValue;
        if(!hasFlag(present, 65536)) {
            styleValue = item.getLayer();
        } else {
            styleValue = this.input.readByte();
        }

        item.setLayer(styleValue);
        int value;
        // Bit 0x20000 sets the widget's id from a 16-bit value; without it the current id is kept.
        if(hasFlag(present, 131072)) {
            value = this.input.readUnsignedShort();
        } else {
            value = item.getId();
        }

        item.setId(value);
        // Style bits: 1 exclusive, 4 opaque, 8 and 16 growable, 128 and 256 fill cell, 32 and 64
        // shrinkable.
        item.setExclusive(hasFlag(style, 1));
        item.setOpaque(hasFlag(style, 4));
        item.setGrowable(hasFlag(style, 8), hasFlag(style, 16));
        item.setFillCell(hasFlag(style, 128), hasFlag(style, 256));
        item.setShrinkable(hasFlag(style, 32), hasFlag(style, 64));
        // Bit 0x800: child count, four cell-window bytes, then the children, each read with
        // readNode.
        if(hasFlag(present, 2048)) {
            int childCount = this.input.readUnsignedByte();
            item.reserve(childCount);
            item.setCellWindow(this.input.readByte(), this.input.readByte(), this.input.readByte(), this.input.readByte());

            int i = 0;
            while(i < childCount) {
                ++i;
                item.appendChild(this.readNode());
            }
        }

        return item;
    }

    /**
     * Value tag 0, then one byte; nonzero is true.
     */
    protected boolean readBool() throws IOException {
        if(this.length != 1) {
            throw Canvas2.error(1111048791);
        } else if(this.input.readByte() != 0) {
            throw Canvas2.error(1129010485);
        } else {
            boolean result = this.input.readByte() != 0;
            this.length = 0;
            return result;
        }
    }

    /**
     * Value tag 3, then a big-endian 4-byte int.
     */
    protected int readInt() throws IOException {
        if(this.length != 1) {
            throw Canvas2.error(1112823386);
        } else if(this.input.readByte() != 3) {
            throw Canvas2.error(1129010485);
        } else {
            int result = this.input.readInt();
            this.length = 0;
            return result;
        }
    }

    /**
     * Value tag 1, then a big-endian 4-byte int; only the tag differs from readInt.
     */
    protected int readVarInt() throws IOException {
        if(this.length != 1) {
            throw Canvas2.error(1127238469);
        } else if(this.input.readByte() != 1) {
            throw Canvas2.error(1129010485);
        } else {
            int result = this.input.readInt();
            this.length = 0;
            return result;
        }
    }

    /**
     * Value tag 2, then a string read by Canvas2.readString.
     */
    protected String readStr() throws IOException {
        if(this.length != 1) {
            throw Canvas2.error(1127762753);
        } else if(this.input.readByte() != 2) {
            throw Canvas2.error(1129010485);
        } else {
            String result = Canvas2.readString(this.input);
            this.length = 0;
            return result;
        }
    }

    /**
     * Returns the next property id, or -1 once readPos ids have been read; calling it again before
     * a value has been read throws.
     */
    protected byte readByteOrEnd() throws IOException {
        if(this.length != 0) {
            throw Canvas2.error(1127632212);
        } else if(--this.readPos >= 0) {
            byte result = this.input.readByte();
            this.length = 1;
            return result;
        } else {
            return -1;
        }
    }

    /**
     * Keeps one record store open: asking for the open slot returns it, and another slot closes it
     * first. Slot 0 uses the base name and slot 2 of "x" opens "x-2"; missing stores are created.
     */
    private RecordStore openStore(int slot) throws RecordStoreException {
        if(slot != this.readPos) {
            if(this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }

            String storeName;
            if(slot != 0) {
                storeName = new StringBuffer().append(this.name).append('-').append(slot).toString();
            } else {
                storeName = this.name;
            }

            this.recordStore = RecordStore.openRecordStore(storeName, true);
            this.readPos = slot;
            return this.recordStore;
        }

        return this.recordStore;
    }

    /**
     * Digits 0..9 map to 4..13, '#' to 14 and '*' to 15. The soft key (readPos) or FIRE maps to
     * 16. LEFT, RIGHT, UP and DOWN map to 3, 1, 0 and 2. Other codes give 17, or, in text mode, 16 for
     * line breaks.
     */
    private byte classify(int code, int gameAction, boolean allowNewline) {
        if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return (byte)(code - Canvas.KEY_NUM0 + 4);
        } else if(code == Canvas.KEY_POUND) {
            return 14;
        } else if(code == Canvas.KEY_STAR) {
            return 15;
        } else if(code == this.readPos || gameAction == Canvas.FIRE) {
            return 16;
        } else if(gameAction == Canvas.LEFT) {
            return 3;
        } else if(gameAction == Canvas.RIGHT) {
            return 1;
        } else if(gameAction == Canvas.UP) {
            return 0;
        } else if(gameAction == Canvas.DOWN) {
            return 2;
        } else if(!allowNewline || code <= 0 || code == 8) {
            return 17;
        } else if(code == 10 || code == 13) {
            return 16;
        } else {
            // In text mode, printable characters (space to tilde and the listed extra letters) are
            // queued as a type-1 event and no key event is made; without 3 free bytes the
            // character is dropped.
            if(" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u00b0\u00c4\u00dc\u00d6\u00e4\u00fc\u00f6\u00df"
                    .indexOf(code) != -1) {
                char ch = (char)code;
                // Timeout -1 means no waiting.
                if(this.writeBuffer.tryConsume(3, -1)) {
                    this.writeBuffer.writeByte((byte)1);
                    this.writeBuffer.writeShort((short)ch);
                    this.writeBuffer.addReady(3);
                }
            }

            return -1;
        }
    }

    /**
     * Queues a 3-byte key event: type 0, the key index, then -1 for pressed or 0 for released; the
     * event is dropped when the ring is full.
     */
    private void writeFlag(byte key, boolean pressed) {
        if(this.writeBuffer.tryConsume(3, -1)) {
            this.writeBuffer.writeByte((byte)0);
            this.writeBuffer.writeByte(key);
            this.writeBuffer.writeByte((byte)(pressed ? -1 : 0));
            this.writeBuffer.addReady(3);
        }

    }

    public MessageBuffer writeBool(boolean value) {
        // Goes through the ring; writeBoolValue appends to the message byte slots instead.
        this.writeByte((byte)(value ? -1 : 0));
        return this;
    }

    public MessageBuffer writeBoolValue(boolean value) {
        this.writeRaw((byte)(value ? -1 : 0));
        return this;
    }

    public boolean isConnected() {
        synchronized(this) {
            return this.socket != null;
        }
    }

    /**
     * Returns space to writers and wakes any thread waiting in tryConsume.
     */
    public MessageBuffer addCount(int count) {
        synchronized(this) {
            this.count += count;
            this.notifyAll();
            return this;
        }
    }

    /**
     * Publishes bytes to readers and wakes threads in takeAvailable or waitForData.
     */
    public MessageBuffer addReady(int ready) {
        synchronized(this) {
            this.readyCount += ready;
            this.notifyAll();
            return this;
        }
    }

    public MessageBuffer removeListener(MessageHandler listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
            return this;
        }
    }

    public MessageBuffer addListener(MessageHandler listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
            return this;
        }
    }

    /**
     * Claims published bytes. With too few, waits once for timeout ms (0 waits until notified,
     * negative not at all) and returns -1 if still short. With readyCount 7 and minCount 3,
     * takeAll returns 7 and leaves 0, otherwise 3 and leaves 4.
     */
    public int takeAvailable(int minCount, boolean takeAll, int timeout) {
        synchronized(this) {
            if(this.readyCount < minCount && timeout >= 0) {
                try {
                    this.wait(timeout);
                } catch (InterruptedException e) {
                    return -1;
                }
            }

            if(this.readyCount < minCount) {
                return -1;
            } else if(takeAll) {
                int result = this.readyCount;
                this.readyCount = 0;
                return result;
            } else {
                this.readyCount -= minCount;
                return minCount;
            }
        }
    }

    /**
     * Reserves amount free bytes, waiting once like takeAvailable; false when there is still too
     * little room or the wait is interrupted.
     */
    public boolean tryConsume(int amount, int timeout) {
        synchronized(this) {
            if(this.count < amount && timeout >= 0) {
                try {
                    this.wait(timeout);
                } catch (InterruptedException e) {
                    return false;
                }
            }

            if(this.count < amount) {
                return false;
            } else {
                this.count -= amount;
                return true;
            }
        }
    }

    /**
     * Splits the text source into tokens, each spanning chars mask to count-1, and returns the
     * kind: 1 blanks, 2 one line break (CR LF counts as one), 4 a char in 0xB0-0xC3, 3 other text,
     * -1 at the end. For "ab cd" the calls give 3 ("ab"), 1, 3 ("cd"), then -1.
     */
    public int nextToken() {
        if(this.name == null && this.chars == null) {
            this.count = 0;
            this.mask = 0;
            return -1;
        }

        this.mask = this.count;

        do {
            char cur = this.peekChar();
            // A '\0' char marks the end of the source.
            if(cur == '\0') {
                // A boundary right at the token start is consumed as its own token; after some
                // text it instead ends the text token and is read on the next call.
                if(this.mask >= this.count) {
                    this.clearSource();
                    return -1;
                }

                return 3;
            }

            if(isBlank(cur)) {
                if(this.mask >= this.count) {
                    do {
                        ++this.count;
                    } while(isBlank(this.peekChar()));

                    return 1;
                }

                return 3;
            }

            if(cur == '\r' || cur == '\n') {
                if(this.mask >= this.count) {
                    ++this.count;
                    if(cur == '\r' && this.peekChar() == '\n') {
                        ++this.count;
                    }

                    return 2;
                }

                return 3;
            }

            if(isSpecialChar(cur)) {
                if(this.mask >= this.count) {
                    ++this.count;
                    return 4;
                }

                return 3;
            }

            // Text runs stop after 21 chars, so a 25-char word gives 21 chars and then the 4 left
            // over.
            ++this.count;
        } while(this.count - this.mask < 21);

        return 3;
    }

    /**
     * In command 4015, index picks a type from the root packet, whose int 1 is the number of
     * choices and int index+2 the type. The choice goes out as 3501 with the request id and
     * current entry type, and the request closes.
     */
    public void selectEntry(int index) {
        if(!this.session.isCurrentCommand((short)4015)) {
            throw Canvas2.error(893665857);
        } else if(index != -1) {
            if(index >= 0 && index < this.session.getRootPacket().intAt(1)) {
                int type = this.session.getRootPacket().intAt(index + 2);
                this.session.getClient().beginCommand((short)3501).writeIntValue(this.readPos)
                        .writeIntValue(this.currentEntryType()).writeIntValue(type).send();
                this.resetState();
                this.selectState();
                return;
            }

            throw Canvas2.error(1163216951, String.valueOf(index));
        } else {
            if(this.currentEntries != null && this.currentEntries.length != 0) {
                this.buildEntryList(this.mask).send();
                return;
            }

            this.cancel();
        }
    }

    /**
     * Takes the text of dialog 4014; null cancels the request.
     */
    public void submitText(String arg) {
        if(this.session.isCurrentCommand((short)4014)) {
            if(arg == null) {
                this.cancel();
            } else if(this.readPos == -1000) {
                this.resetState();
                this.session.closeDialogs();
                String code = this.session.getConnection().getActivationCode();
                // The activation prompt accepts the code in any letter case but only when
                // Canvas2.length gives 6, and sets connection flag 2 on success; a notice follows
                // either way, message 34 or 35.
                if(code != null && code.equals(arg.toUpperCase()) && Canvas2.length(arg) == 6) {
                    this.session.getConnection().setFlag((byte)2, 1);
                    this.startTask(-1000, this.hostBuffer().resolveMessage((short)32), this.hostBuffer().resolveMessage((short)34));
                } else {
                    this.startTask(-1000, this.hostBuffer().resolveMessage((short)32), this.hostBuffer().resolveMessage((short)35));
                }
            } else {
                // Server requests get 3502 with the request id, the current entry type and the
                // text.
                this.session.getClient().beginCommand((short)3502).writeIntValue(this.readPos)
                        .writeIntValue(this.currentEntryType()).writeObject(arg).send();
                this.resetState();
                this.selectState();
            }
        } else {
            throw Canvas2.error(1196307255);
        }
    }

    /**
     * Ends the current request: the server is told with 3503 unless the request is the local one,
     * pending work and the toast are flushed, and flushed is set so entries arriving later are
     * dropped by handle.
     */
    public void cancel() {
        if(this.readPos != -1000) {
            this.flushPending();
            this.session.getClient().beginCommand((short)3503).writeIntValue(this.readPos).send();
        }

        this.resetState();
        this.pending = false;
        this.flushed = true;
        this.kind = 0;
        this.flushPos();
        this.session.closeDialogs();
    }

    /**
     * Sends 3500 with 0 and 11, accepts entries again and shows the waiting toast.
     */
    public void startScan() {
        this.session.getClient().beginCommand((short)3500).writeIntValue(0).writeIntValue(11).send();
        this.flushed = false;
        this.selectState();
    }

    /**
     * 3500 with the request id and the chosen entry id.
     */
    private void sendEntry(int index) {
        this.session.getClient().beginCommand((short)3500).writeIntValue(this.readPos).writeIntValue(index).send();
    }

    /**
     * Packet 4102 with raw byte 14 and int 0.
     */
    private void sendEnd() {
        this.session.obtainPacket((short)4102).writeRaw((byte)14).writeIntValue(0).send();
    }

    /**
     * Acts only while message 2507 has left pending set.
     */
    private void flushPending() {
        if(this.pending) {
            this.flushPos();
            this.session.obtainPacket((short)4001).send();
            this.session.resetPosition();
        }

    }

    /**
     * length holds the id of the toast opened by selectState; -1 means none is open.
     */
    private void flushPos() {
        if(this.length != -1) {
            this.session.closeToast(this.length);
            this.length = -1;
        }

    }

    public boolean hasPosition() {
        return this.length != -1;
    }

    /**
     * Any nonzero byte counts as set; slots past the end read as 0.
     */
    public boolean hasBit(int bit) {
        return this.byteAt(bit) != 0;
    }

    /**
     * True only when every bit of bit is set in mask.
     */
    private static boolean hasFlag(int mask, int bit) {
        return (mask & bit) == bit;
    }

    public boolean readFlag() {
        return this.readRawByte() != 0;
    }

    /**
     * Twenty chars, 0xB0 to 0xC3, which charIndex numbers 0 to 19.
     */
    public static boolean isSpecialChar(char c) {
        return c >= '\u00b0' && c <= '\u00c3';
    }

    private static boolean isBlank(char ch) {
        return ch == ' ' || ch == '\t';
    }

    /**
     * True during any of commands 4013, 4014 and 4015.
     */
    public boolean canEdit() {
        return this.session.isCurrentCommand((short)4014) || this.session.isCurrentCommand((short)4015) || this.session.isCurrentCommand((short)4013);
    }

    /**
     * A connected channel is readable; after disconnect, only while published bytes remain, so
     * data already received can still be parsed.
     */
    public boolean canRead() {
        if(!this.parent.isConnected()) {
            MessageBuffer buffer = this.readBuffer;
            int ready;
            synchronized(buffer) {
                ready = buffer.readyCount;
            }

            if(ready <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strings compare as text only when both sides are strings. Otherwise both are converted with
     * toInt. Operators: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=. Only the sign of diff counts, since
     * compareTo gives the distance of the first differing characters.
     */
    private static boolean compareValues(int operator, Object left, Object right) {
        int diff;
        // "12" against "5" compares as text, so operator 2 is false; "12" against the int 5
        // converts both sides, and 12 > 5 is true.
        if(left instanceof String && right instanceof String) {
            diff = ((String)left).compareTo((String)right);
        } else {
            diff = Canvas2.compare(toInt(left), toInt(right));
        }

        switch(operator) {
            case 0:
                return diff == 0;
            case 1:
                return diff != 0;
            case 2:
                return diff > 0;
            case 3:
                return diff >= 0;
            case 4:
                return diff < 0;
            case 5:
                return diff <= 0;
            default:
                throw Canvas2.error(876170074, String.valueOf(operator));
        }
    }

    /**
     * The key queue holds 32 free bytes, room for ten 3-byte events. The soft key code for
     * classify, kept in readPos, comes from device-specific classes if present, else from
     * getKeyName on 21 and -6, and is 0 when none is found.
     */
    public MessageBuffer(Canvas canvas) {
        this.writeBuffer = new MessageBuffer(32, false);
        int softKey;
        if(!classExists("com.nokia.mid.ui.FullCanvas")) {
            if(!classExists("com.siemens.mp.lcdui.Image")) {
                if(!classExists("com.motorola.phonebook.PhoneBookRecord")) {
                    if(hasSoftKey(canvas, 21)) {
                        softKey = 21;
                    } else if(hasSoftKey(canvas, -6)) {
                        softKey = -6;
                    } else {
                        softKey = 0;
                    }
                } else if(hasSoftKey(canvas, -21)) {
                    softKey = -21;
                } else {
                    softKey = 21;
                }
            } else {
                softKey = -1;
            }
        } else {
            softKey = -6;
        }

        this.readPos = softKey;
    }

    public MessageBuffer(MessageBuffer parent, Canvas2 resources) {
        this.parent = parent;
        // The channel waits up to 60000 ms for ring space or data.
        this.mask = 60000;
        // The 256-byte array is readOptString's scratch space.
        this.data = new byte[256];
        this.workers = new StoppableThread[2];
        this.commandBuffer = new MessageBuffer(false, false, false, false);
        // The reusable command starts with 6 byte, 3 int and 3 object slots; more grow on demand.
        this.commandBuffer.ensureCapacity(6, 3, 3);
        // 2048 free bytes in a 4096-byte write ring, and below 4096 in an 8192-byte read ring;
        // each pump starts as soon as its ring exists.
        this.writeBuffer = new MessageBuffer(2048, false);
        (this.workers[0] = new OutputPump(parent, this.writeBuffer)).start();
        this.readBuffer = new MessageBuffer(4096, false);
        (this.workers[1] = new InputPump(parent, this.readBuffer)).start();
        this.listeners = new Canvas2(this);
        this.resources = resources;
    }

    public MessageBuffer(String storeName, int indexCapacity) {
        this.name = storeName;
        this.index = new Canvas2(indexCapacity);
        this.writeBuffer = new MessageBuffer(2048, false);
        // readPos -1: no record store is open.
        this.readPos = -1;
    }

    public MessageBuffer(int capacity) {
        this.writeBuffer = new MessageBuffer(capacity, false);
    }

    /**
     * Returns a buffer with room for size bytes, to be filled before store. Larger requests get a
     * new buffer, parked in readBuffer for store to pick up.
     */
    public MessageBuffer getWriteBuffer(int size) {
        if(size > this.writeBuffer.data.length) {
            this.readBuffer = new MessageBuffer(size, false);
            return this.readBuffer;
        } else {
            this.writeBuffer.rewind();
            // Zeroes the written count so takeLength in store sees only the new bytes.
            this.writeBuffer.takeLength();
            return this.writeBuffer;
        }
    }

    /**
     * Copies the other message's used byte, int and object slots; object slots share the same
     * references rather than copies of the objects.
     */
    public MessageBuffer copyFrom(MessageBuffer other) {
        this.ensureCapacity(other.readPos, other.mask, other.length);
        if((this.readPos = other.readPos) > 0) {
            System.arraycopy(other.data, 0, this.data, 0, other.readPos);
        }

        if((this.mask = other.mask) > 0) {
            System.arraycopy(other.ints, 0, this.ints, 0, other.mask);
        }

        if((this.length = other.length) > 0) {
            System.arraycopy(other.constants, 0, this.constants, 0, other.length);
        }

        return this;
    }

    /**
     * Allocates missing arrays and grows short ones to exactly the requested size, keeping their
     * contents; arrays never shrink.
     */
    public MessageBuffer ensureCapacity(int byteSlots, int intSlots, int objectSlots) {
        if(byteSlots > 0 && this.data == null) {
            this.data = new byte[byteSlots];
        }

        if(intSlots > 0 && this.ints == null) {
            this.ints = new int[intSlots];
        }

        if(objectSlots > 0 && this.constants == null) {
            this.constants = new Object[objectSlots];
        }

        if(this.data != null && this.data.length < byteSlots) {
            byte[] grownData = new byte[byteSlots];
            System.arraycopy(this.data, 0, grownData, 0, this.data.length);
            this.data = grownData;
        }

        if(this.ints != null && this.ints.length < intSlots) {
            int[] grownInts = new int[intSlots];
            System.arraycopy(this.ints, 0, grownInts, 0, this.ints.length);
            this.ints = grownInts;
        }

        if(this.constants != null && this.constants.length < objectSlots) {
            Object[] grownConstants = new Object[objectSlots];
            System.arraycopy(this.constants, 0, grownConstants, 0, this.constants.length);
            this.constants = grownConstants;
        }

        return this;
    }

    /**
     * Deletes every record store whose name starts with the base name, which covers the numbered
     * ones, and forgets the index.
     */
    public MessageBuffer clearStore() throws RecordStoreException {
        this.acquire();

        try {
            // A record store has to be closed before it can be deleted.
            this.closeStore();
            String[] names = RecordStore.listRecordStores();
            if(names != null) {
                for(int i = 0, n = names.length; i < n; ++i) {
                    if(names[i].startsWith(this.name)) {
                        RecordStore.deleteRecordStore(names[i]);
                    }
                }
            }

            this.index.clear();
            this.flushed = false;
        } finally {
            this.release();
        }

        return this;
    }

    /**
     * Wakes threads waiting for data before disconnecting, then asks both pumps to stop.
     */
    public void resetChannel() {
        this.wakeReaders();
        this.parent.disconnect();

        for(int i = 0, n = this.workers.length; i < n; ++i) {
            this.workers[i].requestStop();
        }

    }

    /**
     * Big-endian, the order used for the PNG signature.
     */
    public MessageBuffer writeLong(long value) {
        this.storeByte((byte)(value >> 56 & 255L));
        this.storeByte((byte)(value >> 48 & 255L));
        this.storeByte((byte)(value >> 40 & 255L));
        this.storeByte((byte)(value >> 32 & 255L));
        this.storeByte((byte)(value >> 24 & 255L));
        this.storeByte((byte)(value >> 16 & 255L));
        this.storeByte((byte)(value >> 8 & 255L));
        this.storeByte((byte)(value & 255L));
        return this;
    }

    /**
     * Indices outside the used byte slots read as 0 instead of throwing; intAt does the same for
     * int slots.
     */
    public byte byteAt(int idx) {
        return this.data != null && idx >= 0 && idx < this.readPos ? this.data[idx] : 0;
    }

    public int intAt(int idx) {
        return this.ints != null && idx >= 0 && idx < this.mask ? this.ints[idx] : 0;
    }

    /**
     * leadingSpace of the entry at mask, or 1 when there is no valid selection.
     */
    private byte currentEntryType() {
        return this.currentEntries != null && this.currentEntries.length != 0 && this.mask >= 0
                && this.mask < this.currentEntries.length ? this.currentEntries[this.mask].leadingSpace : 1;
    }

    /**
     * Loads the index first; -1 means the key is unknown.
     */
    private int findRecordId(String key) throws RecordStoreException {
        this.loadIndex();
        Integer found = (Integer)this.index.get(key);
        return found != null ? found.intValue() : -1;
    }

    /**
     * getKeyName throws IllegalArgumentException for codes the device does not have, which counts
     * as no soft key.
     */
    private static boolean hasSoftKey(Canvas canvas, int code) {
        String keyName;
        try {
            keyName = canvas.getKeyName(code);
        } catch (IllegalArgumentException e) {
            return false;
        }

        return keyName != null && keyName.toUpperCase().indexOf("SOFT") != -1;
    }

    /**
     * Non-numeric strings, null and other types give 0, true gives 1, so "abc" and null both
     * become 0.
     */
    private static int toInt(Object value) {
        if(value != null) {
            if(!(value instanceof Boolean)) {
                if(value instanceof Integer) {
                    return ((Integer)value).intValue();
                }

                if(value instanceof String) {
                    try {
                        return Integer.parseInt((String)value);
                    } catch (NumberFormatException e) {
                        // not a number, treated as 0
                    }
                }
            } else if(((Boolean)value).booleanValue()) {
                return 1;
            }
        }

        return 0;
    }

    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Fills argument slot 0 for one evaluation and clears it afterward, also when evaluation
     * fails.
     */
    public final String resolveWith(short index, Object arg) {
        this.singleArg[0] = arg;

        try {
            return this.resolveString(index, this.singleArg);
        } finally {
            this.singleArg[0] = null;
        }
    }

    /**
     * Notifies under the read ring's lock, so threads in waitForData or takeAvailable check again
     * at once.
     */
    public void wakeReaders() {
        MessageBuffer buffer = this.readBuffer;
        synchronized(buffer) {
            buffer.notifyAll();
        }
    }

    public boolean isDirty() {
        synchronized(this) {
            return this.dirty;
        }
    }

    public DataInputStream getInput() {
        synchronized(this) {
            return this.input;
        }
    }

    public OutputStream getOutput() {
        synchronized(this) {
            return this.out;
        }
    }

    /**
     * Closes the layout stream even when reading fails.
     */
    public Widget readTree() throws IOException {
        try {
            return this.readNode();
        } finally {
            this.input.close();
        }
    }

    /**
     * Deletes the record and its index entry; unknown names are ignored.
     */
    public MessageBuffer removeRecord(String name) throws RecordStoreException {
        this.acquire();

        try {
            int recordId = this.findRecordId(name);
            if(recordId != -1) {
                this.storeFor(recordId).deleteRecord(recordId & 0xffffff);
                this.index.remove(name);
                this.dirty = true;
            }
        } finally {
            this.release();
        }

        return this;
    }

    /**
     * Close failures are only logged; readPos -1 makes the next openStore open a store again.
     */
    private void closeStore() {
        if(this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
                Canvas2.log((byte)2, 1145393754, e);
            }

            this.recordStore = null;
            this.readPos = -1;
        }

    }

    /**
     * Array sources are read at chars[length + count], where length is the offset and readPos the
     * size.
     */
    private char peekChar() {
        if(this.name != null) {
            if(this.count != this.name.length()) {
                return this.name.charAt(this.count);
            }
        } else if(this.count != this.readPos) {
            return this.chars[this.length + this.count];
        }

        return '\0';
    }

    /**
     * True while the record still holds remaining bytes; otherwise logs and sets aborted, after
     * which every check fails for the rest of the call.
     */
    private boolean checkAvailable(int logId, int remaining) {
        if(!this.aborted) {
            if(this.readPos >= remaining) {
                return true;
            }

            this.logAndAbort(logId, null);
        }

        return false;
    }

    /**
     * Message 2011: the slot index, then 15 decompressed runs.
     */
    private MessageBuffer startSequence(byte slot) {
        MessageBuffer sub = this.listeners.newMessage((short)2011).writeIntValue(slot);

        int i = 0;
        while(i < 15) {
            ++i;
            this.decompress(sub);
        }

        return sub;
    }

    /**
     * Ids outside the array or never set throw.
     */
    public Widget getEntry(short index) {
        if(index >= 0 && index < this.entries.length) {
            Widget entry = this.entries[index];
            if(entry != null) {
                return entry;
            }
        }

        throw Canvas2.error(945441347, String.valueOf(index));
    }

    /**
     * Character 0xB5 gives 5; anything outside 0xB0 to 0xC3 throws.
     */
    public static int charIndex(char c) {
        int idx = c - 176;
        if(idx >= 0 && idx <= 19) {
            return idx;
        } else {
            throw Canvas2.error(1196314680, String.valueOf((int)c));
        }
    }

    /**
     * Bytes writeString uses: a length byte and the chars, or from 255 chars on an escape byte, a
     * 2-byte length and the chars; 254 chars take 255 bytes and 255 chars take 258.
     */
    public static int encodedLength(String text) {
        int len = text.length() + 1;
        return len < 256 ? len : len + 2;
    }

    /**
     * Releases use no text mode, so printable characters are not queued again on release.
     */
    public void writeKeyReleased(int code, int gameAction) {
        byte value = this.classify(code, gameAction, false);
        if(value != -1) {
            this.writeFlag(value, false);
        }

    }

    /**
     * Presses of printable characters become character events instead of key events.
     */
    public void writeKeyPressed(int code, int gameAction) {
        byte value = this.classify(code, gameAction, true);
        if(value != -1) {
            this.writeFlag(value, true);
        }

    }

    public static Object boxBool(boolean value) {
        return value ? ONE_STRING : EMPTY_STRING;
    }

    /**
     * Clears object references so they can be collected, then empties all three slot counts; the
     * arrays are kept for reuse.
     */
    public MessageBuffer reset() {
        int size = this.length;

        for(int i = 0; i < size; ++i) {
            this.constants[i] = null;
        }

        this.length = 0;
        this.mask = 0;
        this.readPos = 0;
        return this;
    }

    /**
     * Capacity is the smallest power of two above space, so 2048 gives 4096. mask wraps indices,
     * and all space bytes are counted as free.
     */
    public MessageBuffer(int space, boolean bool) {
        int size = 2;

        while(size <= space) {
            size <<= 1;
        }

        this.data = new byte[size];
        this.mask = size - 1;
        // count starts at space, which is below the capacity, so writers can never fill every
        // slot.
        this.count = space;
    }

    /**
     * Reserves payload + 3 bytes: a 2-byte little-endian length counting the op byte and payload,
     * then the op. A 1-byte payload for op 41 starts 02 00 29. The full size stays in length for
     * flushWrite.
     */
    private MessageBuffer beginSection(int length, int op) {
        this.length = length + 3;
        // Each try waits up to mask ms; the loop repeats until addCount frees enough room.
        while(!this.writeBuffer.tryConsume(this.length, this.mask)) {
            // wait until the write buffer has room for the section
        }

        return this.writeBuffer.writeShort((short)(length + 1)).writeByte((byte)op);
    }

    /**
     * Message 2015: one byte from the record, then the fixed second byte chosen by the opcode.
     */
    private MessageBuffer readBytePair(byte second) {
        if(this.checkAvailable(1414805830, 1)) {
            --this.readPos;
            return this.listeners.newMessage((short)2015).writeRaw(this.readBuffer.readRawByte()).writeRaw(second);
        } else {
            return null;
        }
    }

    /**
     * Message 2017 with op as its byte slot and one unsigned byte as an int.
     */
    private MessageBuffer readCounted(int op) {
        if(this.checkAvailable(1430606658, 1)) {
            --this.readPos;
            return this.listeners.newMessage((short)2017).writeRaw((byte)op).writeIntValue(this.readBuffer.readUnsignedByte());
        } else {
            return null;
        }
    }

    /**
     * Like readCounted, with a 4-byte little-endian value.
     */
    private MessageBuffer readIntCounted(int op) {
        if(this.checkAvailable(1431122995, 4)) {
            this.readPos -= 4;
            return this.listeners.newMessage((short)2017).writeRaw((byte)op).writeIntValue(this.readBuffer.readInt32());
        } else {
            return null;
        }
    }

    public Object getConstant(int index) {
        return this.constants != null && index >= 0 && index < this.length ? this.constants[index] : null;
    }

    /**
     * Each char is cut to its low 8 bits: "hi" becomes 02 'h' 'i', and from 255 chars on the
     * prefix is FF followed by a little-endian length.
     */
    public MessageBuffer writeString(String text) {
        if(text.length() >= 255) {
            this.storeByte((byte)-1);
            this.writeShort((short)text.length());
        } else {
            this.storeByte((byte)text.length());
        }

        int len = text.length();

        for(int i = 0; i < len; ++i) {
            this.storeByte((byte)text.charAt(i));
        }

        return this;
    }

    /**
     * Checks the layout stream's magic number and version 3, then sizes entries and children so
     * that ids 0 up to the given count fit.
     */
    public MessageBuffer(DataInputStream input) throws IOException {
        this.input = input;
        if(input.readInt() != 1447580249) {
            throw Canvas2.error(1129984342);
        } else if(input.readUnsignedByte() != 3) {
            throw Canvas2.error(1146634553);
        } else {
            this.entries = new Widget[input.readUnsignedShort() + 1];
            this.children = new MessageBuffer[input.readUnsignedByte() + 1];
        }
    }

    /**
     * Tokenizer over a whole string.
     */
    public MessageBuffer(String name) {
        this.name = name;
        this.chars = null;
        this.count = 0;
        this.mask = 0;
    }

    /**
     * Tokenizer over size chars of chars, starting at offset.
     */
    public void setSource(char[] chars, int offset, int size) {
        this.chars = chars;
        this.length = offset;
        this.readPos = size;
        this.name = null;
        this.count = 0;
        this.mask = 0;
    }

    /**
     * Forgets the current request, its title, entries and flags; the toast id in length is left
     * for flushPos.
     */
    private void resetState() {
        this.readPos = -1;
        this.mask = -1;
        this.name = null;
        this.data = null;
        this.currentEntries = null;
        this.pendingFlag = false;
        this.dirty = false;
        this.aborted = false;
    }

    public void clearSource() {
        this.chars = null;
        this.name = null;
    }

    /**
     * Opens a storage section; every call has to be paired with release.
     */
    public void acquire() {
        ++this.length;
    }

    /**
     * Writes without checking free space; callers reserve bytes first with tryConsume or check the
     * capacity.
     */
    private void storeByte(byte value) {
        this.data[this.writePos] = value;
        this.writePos = this.writePos + 1 & this.mask;
        ++this.length;
    }

    /**
     * Shows toast 4122 and keeps its id so flushPos can close it.
     */
    private void selectState() {
        this.length = this.session.showToastId((short)4122, false, true);
    }

    /**
     * Publishes the section sized by the last beginSection to the reader of the write ring.
     */
    private void flushWrite() {
        this.writeBuffer.addReady(this.length);
    }

    protected MessageBuffer() {
        this.noArgs = new Object[0];
        this.singleArg = new Object[1];
    }

    /**
     * Session role: no toast open yet (-1) and no request.
     */
    public MessageBuffer(Rules session) {
        this.session = session;
        this.length = -1;
        this.resetState();
    }

    /**
     * Text message built by readPacket: mode in readPos, text in name.
     */
    public MessageBuffer(int mode, String text) {
        this.readPos = mode;
        this.name = text;
        this.length = -1;
    }

    public MessageBuffer(int mode, int step) {
        this.readPos = mode;
        this.length = step;
    }

    /**
     * Message of the given type with no receiver yet.
     */
    public MessageBuffer(short type) {
        this.begin(type, null);
    }

    private void sendOp(int op) {
        this.beginSection(0, op);
        this.flushWrite();
    }

    private void sendOpByte(int op, byte value) {
        this.beginSection(1, op).writeByte(value);
        this.flushWrite();
    }

    private void sendOpBytes(int op, byte first, byte second) {
        this.beginSection(2, op).writeByte(first).writeByte(second);
        this.flushWrite();
    }

    /**
     * Shows a local notice: dialog 4013 with title and note under id readPos, then a menu holding
     * one entry with id -2 and label message 4168.
     */
    private void startTask(int readPos, String name, String note) {
        this.resetState();
        this.readPos = readPos;
        this.name = name;
        this.session.obtainPacket((short)4013).writeBoolValue(false).writeBoolValue(false).writeIntValue(readPos)
                .writeObject(name).writeObject(note).send();
        this.session.openMenu(this.session.getHost().getBuffer().resolveMessage((short)4), (byte)6, 0)
                .writeObject(new Widget(-2, this.session.getHost().getBuffer().resolveMessage((short)4168), -1)).send();
    }

    private MessageBuffer hostBuffer() {
        return this.session.getHost().getBuffer();
    }

    /**
     * The write buffer's backing array; after buildPng it holds the PNG from index 0.
     */
    public byte[] getBuffer() {
        return this.writeBuffer.data;
    }

    public byte[] getData() {
        return this.data;
    }

    public byte[] getRawData() {
        return this.data;
    }

    public byte getKind() {
        return this.kind;
    }

    public byte readByteValue() {
        return this.readRawByte();
    }

    public boolean isPending() {
        return this.pending;
    }

    public int getMask() {
        return this.mask;
    }

    public int getReadPos() {
        return this.readPos;
    }

    public int getReadPosAlt() {
        return this.readPos;
    }

    public int getCount() {
        return this.count;
    }

    public int getWritePos() {
        return this.writePos;
    }

    public int getLength() {
        return this.length;
    }

    public MessageBuffer(boolean bool, boolean boolA, boolean boolB) {
    }

    public MessageBuffer(boolean boolA, boolean boolB, boolean boolC, boolean boolD) {
    }

    public MessageBuffer(boolean bool) {
    }

    public MessageBuffer(boolean boolA, boolean boolB) {
        this(false);
    }

    public int getCapacity() {
        return this.data.length;
    }

    /**
     * Loads the index first, so the count is right before any load or store.
     */
    public int countRecords() throws RecordStoreException {
        this.loadIndex();
        return this.index.size();
    }

    public Widget getIndexTree() throws RecordStoreException {
        this.loadIndex();
        return this.index.keys();
    }

    /**
     * For a command from beginCommand the receiver is the channel, so this ends in onMessage.
     */
    public MessageBuffer send() {
        this.callback.onMessage(this);
        return this;
    }

    public MessageBuffer rewind() {
        this.writePos = 0;
        this.readPos = 0;
        return this;
    }

    /**
     * count minus mask; in the tokenizer, the length of the last token.
     */
    public int remaining() {
        return this.count - this.mask;
    }

    public int readUnsignedByte() {
        return this.readRawByte() & 0xff;
    }

    /**
     * Little-endian, like writeShort. readString and the index use this order.
     */
    public int readUnsignedShort() {
        return (this.readRawByte() & 0xff | this.readRawByte() << 8) & 0xffff;
    }

    /**
     * Little-endian; the top byte keeps its sign and the lower three are masked.
     */
    public int readInt32() {
        return this.readRawByte() & 0xff | this.readRawByte() << 8 & 0xff00 | this.readRawByte() << 16 & 0xff0000 | this.readRawByte() << 24;
    }

    /**
     * Little-endian signed 16-bit value.
     */
    public short readShort() {
        return (short)(this.readRawByte() & 0xff | this.readRawByte() << 8);
    }

    /**
     * Low byte first, matching readUnsignedShort.
     */
    public MessageBuffer writeShort(short value) {
        this.storeByte((byte)value);
        this.storeByte((byte)(value >>> 8));
        return this;
    }

    /**
     * Little-endian, matching readInt32.
     */
    public MessageBuffer writeInt(int value) {
        this.storeByte((byte)value);
        value >>>= 8;
        this.storeByte((byte)value);
        value >>>= 8;
        this.storeByte((byte)value);
        this.storeByte((byte)(value >>> 8));
        return this;
    }

    /**
     * Big-endian, as PNG requires for chunk lengths, types and CRCs.
     */
    public MessageBuffer writeIntBE(int value) {
        this.storeByte((byte)(value >> 24 & 0xff));
        this.storeByte((byte)(value >> 16 & 0xff));
        this.storeByte((byte)(value >> 8 & 0xff));
        this.storeByte((byte)(value & 0xff));
        return this;
    }

    /**
     * Moves readPos with wrap; readyCount is not touched, so callers account for the bytes
     * themselves.
     */
    public MessageBuffer skipBytes(int count) {
        this.readPos = this.readPos + count & this.mask;
        return this;
    }

    private byte readRawByte() {
        byte value = this.data[this.readPos];
        this.readPos = this.readPos + 1 & this.mask;
        this.bitPos = 0;
        return value;
    }

    /**
     * Appends a byte slot; readPos is the byte count in the message role.
     */
    public MessageBuffer writeRaw(byte value) {
        this.ensureCapacity(this.readPos + 1, this.mask, this.length);
        this.data[this.readPos++] = value;
        return this;
    }

    /**
     * Appends an int slot, counted by mask.
     */
    public MessageBuffer writeIntValue(int value) {
        this.ensureCapacity(this.readPos, this.mask + 1, this.length);
        this.ints[this.mask++] = value;
        return this;
    }

    /**
     * Appends an object slot, counted by length.
     */
    public MessageBuffer writeObject(Object value) {
        this.ensureCapacity(this.readPos, this.mask, this.length + 1);
        this.constants[this.length++] = value;
        return this;
    }

    /**
     * Sets the byte-slot count to limit after making room; used to receive a raw block into
     * getData().
     */
    public MessageBuffer setReadLimit(int limit) {
        this.ensureCapacity(limit, this.mask, this.length);
        this.readPos = limit;
        return this;
    }

    public MessageBuffer setPosition(int readPos) {
        this.readPos = readPos;
        return this;
    }

    public MessageBuffer setWritePos(int writePos) {
        this.writePos = writePos;
        return this;
    }

    public MessageBuffer writeByte(byte value) {
        this.storeByte(value);
        return this;
    }

    public MessageBuffer setChild(short index, MessageBuffer child) {
        this.children[index] = child;
        return this;
    }

    public MessageBuffer setEntry(short index, Widget value) {
        this.entries[index] = value;
        return this;
    }

    public MessageBuffer setDataAt(int idx, byte value) {
        this.data[idx] = value;
        return this;
    }

    public MessageBuffer copyInto(MessageBuffer target, int count) {
        target.writeFrom(this, count);
        return this;
    }

    /**
     * The store slot is the top 8 bits of a packed id.
     */
    private RecordStore storeFor(int id) throws RecordStoreException {
        return this.openStore(id >>> 24);
    }

    /**
     * Throws ClassCastException when the slot holds something other than a String; empty slots
     * give null.
     */
    public String getString(int idx) {
        return (String)this.getConstant(idx);
    }

    /**
     * Returns the bytes written since the last call and restarts the count.
     */
    public int takeLength() {
        int len = this.length;
        this.length = 0;
        return len;
    }

    private void logAndAbort(int logId, String detail) {
        Canvas2.log((byte)2, logId, detail);
        this.aborted = true;
    }

    private static byte packNibbles(int lo, int hi) {
        return (byte)(hi << 4 & 0xf0 | lo & 0xf);
    }

    public final String resolveMessage(short index) {
        return this.resolveString(index, this.noArgs);
    }

    /**
     * Prepares the shared command message for opcode with this channel as receiver; earlier slots
     * are cleared.
     */
    public MessageBuffer beginCommand(short opcode) {
        return this.commandBuffer.begin(opcode, this);
    }

    public MessageBuffer begin(short opcode, MessageSink callback) {
        this.callback = callback;
        this.opcode = opcode;
        this.reset();
        return this;
    }

    /**
     * Big-endian, the reverse of writeLong; each byte is masked after shifting because widening
     * keeps its sign.
     */
    public long readLong() {
        long bits56 = (long)this.readRawByte() << 56 & 0xff00000000000000L;
        long bits48 = (long)this.readRawByte() << 48 & 0xff000000000000L;
        long bits40 = (long)this.readRawByte() << 40 & 0xff0000000000L;
        long bits32 = (long)this.readRawByte() << 32 & 0xff00000000L;
        long bits24 = (long)(this.readRawByte() << 24) & 0xff000000L;
        long bits16 = (long)(this.readRawByte() << 16) & 0xff0000L;
        long bits8 = (long)(this.readRawByte() << 8) & 0xff00L;
        long bits0 = (long)this.readRawByte() & 0xffL;
        return bits56 | bits48 | bits40 | bits32 | bits24 | bits16 | bits8 | bits0;
    }

    /**
     * Returns name when set; otherwise a message picked by readPos (0 or 1) and length, so readPos
     * 1 with length 3 picks 4145. Other pairs are logged and resolve id -1, the empty string.
     */
    public String nameForState(MessageBuffer strings) {
        if(this.name == null) {
            int phase = -1;
            if(this.readPos == 0) {
                switch(this.length) {
                    case 0:
                        phase = 4142;
                        break;
                    case 1:
                        phase = 4161;
                        break;
                    case 2:
                        phase = 4146;
                        break;
                    case 3:
                        phase = 4148;
                        break;
                    case 4:
                        phase = 4147;
                        break;
                    default:
                        break;
                }
            } else if(this.readPos == 1) {
                switch(this.length) {
                    case 0:
                        phase = 4142;
                        break;
                    case 1:
                        phase = 4143;
                        break;
                    case 2:
                        phase = 4144;
                        break;
                    case 3:
                        phase = 4145;
                        break;
                    case 4:
                        phase = 4146;
                        break;
                    case 5:
                        phase = 4147;
                        break;
                    case 6:
                        phase = 4148;
                        break;
                    case 7:
                        phase = 4149;
                        break;
                    case 8:
                        phase = 4150;
                        break;
                    case 9:
                        phase = 4151;
                        break;
                    case 10:
                        phase = 4152;
                        break;
                    case 11:
                        phase = 4153;
                        break;
                    case 12:
                        phase = 4154;
                        break;
                    case 13:
                        phase = 4155;
                        break;
                    case 14:
                        phase = 4156;
                        break;
                    case 15:
                        phase = 4157;
                        break;
                    case 16:
                        phase = 4158;
                        break;
                    case 17:
                        phase = 4159;
                        break;
                    case 18:
                        phase = 4160;
                        break;
                    case 19:
                        phase = 4162;
                        break;
                    default:
                        break;
                }
            }

            if(phase == -1) {
                Canvas2.log((byte)1, 844453953, String.valueOf(this.readPos) + '-' + String.valueOf(this.length));
            }

            return strings.resolveMessage((short)phase);
        } else {
            return this.name;
        }
    }

    /**
     * Main inbound parser: takes every published byte without waiting and splits them into
     * records, each a 2-byte length followed by commands. Each command becomes a listener message
     * sent at once; hostVariant picks one of two command sets, and command 1 is shared. Returns
     * false when nothing was ready.
     */
    public boolean processResponse(byte hostVariant) {
        int packetSize = this.readBuffer.takeAvailable(2, true, -1);
        if(packetSize == -1) {
            return false;
        } else {
            int remaining = packetSize;
            this.aborted = false;

            try {
                int declared;
                // Per record, remaining loses 2 for the length field and then the bytes the
                // commands used, declared minus readPos.
                for(; remaining > 0; remaining -= declared - this.readPos) {
                    declared = this.readBuffer.readUnsignedShort();
                    remaining -= 2;
                    this.readPos = declared;
                    // A record longer than the bytes taken is malformed, and aborted stops command
                    // parsing.
                    if(declared > remaining) {
                        this.logAndAbort(1296389687, null);
                    }

                    // readPos is the record's byte budget; every read below subtracts what it
                    // takes.
                    while(!this.aborted && this.readPos > 0) {
                        int opCode = this.readBuffer.readUnsignedByte();
                        --this.readPos;
                        MessageBuffer msg;
                        if(opCode != 1) {
                            if(hostVariant != 0) {
                                switch(opCode) {
                                    case 20:
                                        msg = this.listeners.newMessage((short)2001);
                                        break;
                                    case 51:
                                        msg = this.listeners.newMessage((short)2006);
                                        // Op 51: a 16-bit value, a byte and a flag, 4 bytes
                                        // together.
                                        if(this.checkAvailable(892680270, 4)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedShort())
                                                    .writeRaw(this.readBuffer.readByteValue())
                                                    .writeBoolValue(this.readBuffer.readFlag());
                                            this.readPos -= 4;
                                        }
                                        break;
                                    case 53:
                                        // Missing strings are stored as null slots.
                                        msg = this.listeners.newMessage((short)2009).writeObject(this.readOptString())
                                                .writeObject(this.readOptString());
                                        break;
                                    case 60:
                                        // The byte between strings is read without a check and
                                        // paid for by the decrement after the strings.
                                        msg = this.listeners.newMessage((short)2039).writeObject(this.readOptString())
                                                .writeRaw(this.readBuffer.readByteValue()).writeObject(this.readOptString())
                                                .writeObject(this.readOptString()).writeObject(this.readOptString())
                                                .writeObject(this.readOptString());
                                        --this.readPos;
                                        break;
                                    case 61:
                                        msg = this.listeners.newMessage((short)2040).writeObject(this.readOptString())
                                                .writeRaw(this.readBuffer.readByteValue()).writeObject(this.readOptString())
                                                .writeObject(this.readOptString());
                                        --this.readPos;
                                        break;
                                    case 62:
                                        msg = this.listeners.newMessage((short)2041);
                                        msg.writeObject(this.readOptString()).writeRaw(this.readBuffer.readByteValue())
                                                .writeObject(this.readOptString()).writeRaw(this.readBuffer.readByteValue());
                                        this.readPos -= 2;
                                        break;
                                    case 63: {
                                        // Op 63: string, optional byte, string, a count and that
                                        // many strings; the count stays 0 when its 2 bytes are
                                        // missing.
                                        msg = this.listeners.newMessage((short)2042);
                                        msg.writeObject(this.readOptString());
                                        if(this.checkAvailable(892680270, 1)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            --this.readPos;
                                        }

                                        msg.writeObject(this.readOptString());
                                        short stringCount = 0;
                                        if(this.checkAvailable(892680270, 2)) {
                                            stringCount = this.readBuffer.readShort();
                                            msg.writeIntValue(stringCount);
                                            this.readPos -= 2;
                                        }

                                        for(int i = 0; i < stringCount; ++i) {
                                            msg.writeObject(this.readOptString());
                                        }
                                        break;
                                    }
                                    case 64:
                                        msg = this.listeners.newMessage((short)2043).writeObject(this.readOptString())
                                                .writeRaw(this.readBuffer.readByteValue()).writeObject(this.readOptString())
                                                .writeObject(this.readOptString());
                                        --this.readPos;
                                        break;
                                    case 65:
                                        msg = this.listeners.newMessage((short)2044).writeObject(this.readOptString());
                                        break;
                                    case 69:
                                        msg = this.listeners.newMessage((short)2045).writeObject(this.readOptString());
                                        break;
                                    case 70:
                                        // Ops 70 to 75 build messages 2500 to 2505 for handle; 70
                                        // carries the request id and title.
                                        msg = this.listeners.newMessage((short)2500);
                                        if(this.checkAvailable(1380996919, 4)) {
                                            msg.writeIntValue(this.readBuffer.readInt32());
                                            this.readPos -= 4;
                                        }

                                        msg.writeObject(this.readOptString());
                                        break;
                                    case 71:
                                        msg = this.listeners.newMessage((short)2501).writeObject(this.readOptString());
                                        if(this.checkAvailable(1094793043, 1)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            --this.readPos;
                                        }
                                        break;
                                    case 72:
                                        msg = this.listeners.newMessage((short)2502).writeObject(this.readOptString());
                                        if(this.checkAvailable(826430800, 3)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedShort());
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 3;
                                        }
                                        break;
                                    case 73:
                                        // Op 73 in the order handle case 2503 reads it: four
                                        // strings, a flag byte, the item count, then per item a
                                        // 4-byte id and three strings.
                                        msg = this.listeners.newMessage((short)2503).writeObject(this.readOptString())
                                                .writeObject(this.readOptString()).writeObject(this.readOptString())
                                                .writeObject(this.readOptString());
                                        if(this.checkAvailable(1163281221, 3)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            int itemCount = this.readBuffer.readUnsignedShort();
                                            msg.writeIntValue(itemCount);
                                            this.readPos -= 3;
                                            while(itemCount > 0) {
                                                --itemCount;
                                                if(!this.checkAvailable(1412650296, 4)) {
                                                    break;
                                                }

                                                msg.writeIntValue(this.readBuffer.readInt32());
                                                this.readPos -= 4;
                                                msg.writeObject(this.readOptString());
                                                msg.writeObject(this.readOptString());
                                                msg.writeObject(this.readOptString());
                                            }
                                        }
                                        break;
                                    case 74:
                                        // Op 74 for handle case 2504: the count, then per entry a
                                        // 4-byte id, a label and two bytes.
                                        msg = this.listeners.newMessage((short)2504);
                                        if(this.checkAvailable(1414672474, 2)) {
                                            int entryCount = this.readBuffer.readUnsignedShort();
                                            this.readPos -= 2;
                                            msg.writeIntValue(entryCount);
                                            while(entryCount > 0) {
                                                --entryCount;
                                                if(this.checkAvailable(1431451731, 4)) {
                                                    msg.writeIntValue(this.readBuffer.readInt32());
                                                    this.readPos -= 4;
                                                }

                                                msg.writeObject(this.readOptString());
                                                if(this.checkAvailable(1463047514, 2)) {
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    this.readPos -= 2;
                                                }
                                            }
                                        }
                                        break;
                                    case 75:
                                        msg = this.listeners.newMessage((short)2505);
                                        break;
                                    case 100:
                                        msg = this.listeners.newMessage((short)2010);
                                        // Message 2010 holds 225 decompressed runs.
                                        for(int i = 0; i < 225; ++i) {
                                            this.decompress(msg);
                                        }
                                        break;
                                    case 101:
                                        Canvas2.touch();
                                        msg = this.startSequence((byte)0);
                                        break;
                                    case 102:
                                        Canvas2.touch();
                                        msg = this.startSequence((byte)1);
                                        break;
                                    case 103:
                                        Canvas2.touch();
                                        msg = this.startSequence((byte)2);
                                        break;
                                    case 104:
                                        Canvas2.touch();
                                        msg = this.startSequence((byte)3);
                                        break;
                                    case 105:
                                        msg = this.listeners.newMessage((short)2012);
                                        if(this.checkAvailable(960968534, 5)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedShort())
                                                    .writeIntValue(this.readBuffer.readUnsignedShort())
                                                    .writeIntValue(this.readBuffer.readUnsignedByte());
                                            this.readPos -= 5;
                                        }
                                        break;
                                    case 110:
                                        msg = this.listeners.newMessage((short)2013);
                                        if(this.checkAvailable(1094076230, 3)) {
                                            // The first byte carries two 4-bit values, low first;
                                            // the next two bytes are stored swapped, so 0x53, A, B
                                            // becomes 3, 5, B, A.
                                            byte packed = this.readBuffer.readByteValue();
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf));
                                            byte second = this.readBuffer.readByteValue();
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            msg.writeRaw(second);
                                            this.readPos -= 3;
                                        }
                                        break;
                                    case 111:
                                        msg = this.listeners.newMessage((short)2013);
                                        if(this.checkAvailable(1094796593, 1)) {
                                            byte packed = this.readBuffer.readByteValue();
                                            // Op 111 fills the third slot with 0.
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf)).writeRaw((byte)0);
                                            --this.readPos;
                                        }
                                        break;
                                    case 115:
                                        msg = this.listeners.newMessage((short)2014);
                                        if(this.checkAvailable(1095907418, 1)) {
                                            byte packed = this.readBuffer.readByteValue();
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf));
                                            --this.readPos;
                                        }

                                        // A decompressed run follows the packed byte.
                                        this.decompress(msg);
                                        break;
                                    case 121:
                                        msg = this.readBytePair((byte)0);
                                        break;
                                    case 122:
                                        msg = this.readBytePair((byte)1);
                                        break;
                                    case 123:
                                        msg = this.readBytePair((byte)2);
                                        break;
                                    case 124:
                                        msg = this.readBytePair((byte)3);
                                        break;
                                    case 125:
                                        msg = this.listeners.newMessage((short)2016);
                                        if(this.checkAvailable(1112692570, 1)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            --this.readPos;
                                        }
                                        break;
                                    case 126:
                                        msg = this.readCounted(3);
                                        break;
                                    case 127:
                                        msg = this.listeners.newMessage((short)2018);
                                        if(this.checkAvailable(1161381716, 3)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            byte packed = this.readBuffer.readByteValue();
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf));
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 3;
                                            msg.writeObject(this.readOptString());
                                            if(this.checkAvailable(1194668104, 4)) {
                                                msg.writeRaw(this.readBuffer.readByteValue());
                                                msg.writeIntValue(this.readBuffer.readUnsignedShort());
                                                msg.writeRaw(this.readBuffer.readByteValue());
                                                this.readPos -= 4;
                                            }
                                        }
                                        break;
                                    case 128:
                                        msg = this.listeners.newMessage((short)2019);
                                        if(this.checkAvailable(1195526965, 3)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            byte packed = this.readBuffer.readByteValue();
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf))
                                                    .writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 3;
                                        }
                                        break;
                                    case 129:
                                        msg = this.listeners.newMessage((short)2020);
                                        if(this.checkAvailable(1195594834, 2)) {
                                            msg.writeRaw(this.readBuffer.readByteValue()).writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 2;
                                        }
                                        break;
                                    case 130:
                                        msg = this.listeners.newMessage((short)2021);
                                        if(this.checkAvailable(1196313416, 2)) {
                                            byte packed = this.readBuffer.readByteValue();
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf))
                                                    .writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 2;
                                        }
                                        break;
                                    case 131:
                                        msg = this.listeners.newMessage((short)2022);
                                        if(this.checkAvailable(1211316046, 2)) {
                                            byte packed = this.readBuffer.readByteValue();
                                            // The byte after the packed one is stored one lower,
                                            // so 1 becomes 0.
                                            msg.writeRaw((byte)(packed & 0xf)).writeRaw((byte)(packed >> 4 & 0xf))
                                                    .writeRaw((byte)(this.readBuffer.readUnsignedByte() - 1))
                                                    .writeObject(this.readOptString());
                                            this.readPos -= 2;
                                        }
                                        break;
                                    case 140:
                                        msg = this.listeners.newMessage((short)2023);
                                        // Op 140: 16 byte pairs, each stored with its two bytes
                                        // swapped.
                                        if(this.checkAvailable(1213612615, 32)) {
                                            int i = 0;
                                            while(i < 16) {
                                                byte second = this.readBuffer.readByteValue();
                                                msg.writeRaw(this.readBuffer.readByteValue());
                                                ++i;
                                                msg.writeRaw(second);
                                            }

                                            this.readPos -= 32;
                                        }
                                        break;
                                    case 141:
                                        msg = this.listeners.newMessage((short)2024);
                                        if(this.checkAvailable(1244943669, 3)) {
                                            // The first byte is stored one lower and the other two
                                            // are swapped.
                                            msg.writeRaw((byte)(this.readBuffer.readByteValue() - 1));
                                            byte second = this.readBuffer.readByteValue();
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            msg.writeRaw(second);
                                            this.readPos -= 3;
                                        }
                                        break;
                                    case 142:
                                        msg = this.listeners.newMessage((short)2024);
                                        if(this.checkAvailable(1261459267, 1)) {
                                            msg.writeRaw((byte)(this.readBuffer.readByteValue() - 1)).writeRaw((byte)0);
                                            --this.readPos;
                                        }
                                        break;
                                    case 150:
                                        msg = this.listeners.newMessage((short)2025);
                                        // Op 150: byte, byte, 4-byte int, byte, 4-byte int, 11
                                        // bytes, each stored as an int slot.
                                        if(this.checkAvailable(1296190007, 11)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedByte())
                                                    .writeIntValue(this.readBuffer.readUnsignedByte())
                                                    .writeIntValue(this.readBuffer.readInt32())
                                                    .writeIntValue(this.readBuffer.readUnsignedByte())
                                                    .writeIntValue(this.readBuffer.readInt32());
                                            this.readPos -= 11;
                                        }
                                        break;
                                    case 151:
                                        msg = this.readCounted(4);
                                        break;
                                    case 152:
                                        msg = this.readCounted(5);
                                        break;
                                    case 153:
                                        msg = this.readIntCounted(1);
                                        break;
                                    case 154:
                                        msg = this.readCounted(0);
                                        break;
                                    case 155:
                                        msg = this.readIntCounted(2);
                                        break;
                                    case 160:
                                        msg = this.listeners.newMessage((short)2026);
                                        if(this.checkAvailable(1296712779, 2)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedShort());
                                            this.readPos -= 2;
                                        }
                                        break;
                                    case 170:
                                        msg = this.listeners.newMessage((short)2027);
                                        if(this.checkAvailable(1297757256, 1)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            --this.readPos;
                                            msg.writeObject(this.readOptString());
                                        }
                                        break;
                                    case 171:
                                        msg = this.listeners.newMessage((short)2029);
                                        msg.writeObject(this.readOptString()).writeObject(this.readOptString());
                                        break;
                                    case 172:
                                        msg = this.listeners.newMessage((short)2028);
                                        if(this.checkAvailable(1311846746, 1)) {
                                            int stringCount = this.readBuffer.readUnsignedByte();
                                            --this.readPos;
                                            for(int i = 0; i < stringCount; ++i) {
                                                msg.writeObject(this.readOptString());
                                            }
                                        }
                                        break;
                                    case 173:
                                        msg = this.listeners.newMessage((short)2003);
                                        break;
                                    case 175:
                                        msg = this.listeners.newMessage((short)2030).writeObject(this.readOptString());
                                        if(this.checkAvailable(1312116045, 1)) {
                                            // Op 175 counts the items with a positive first and a
                                            // positive second value and appends both counts after
                                            // the item widgets.
                                            int withSecond = 0;
                                            int withFirst = 0;
                                            int i = 0;
                                            int itemCount = this.readBuffer.readUnsignedByte();
                                            --this.readPos;
                                            msg.writeIntValue(itemCount);
                                            for(; i < itemCount && this.checkAvailable(1312244289, 2); ++i) {
                                                short id = this.readBuffer.readShort();
                                                this.readPos -= 2;
                                                String text = this.readOptString();
                                                String caption = this.readOptString();
                                                String label = this.readOptString();
                                                if(!this.checkAvailable(1313756742, 4)) {
                                                    break;
                                                }

                                                short first = this.readBuffer.readShort();
                                                short second = this.readBuffer.readShort();
                                                this.readPos -= 4;
                                                if(first > 0) {
                                                    ++withFirst;
                                                }

                                                if(second > 0) {
                                                    ++withSecond;
                                                }

                                                msg.writeObject(new Widget(i, id, text, caption, label, first, second));
                                            }

                                            msg.writeIntValue(withFirst).writeIntValue(withSecond);
                                        }
                                        break;
                                    case 176:
                                        msg = this.listeners.newMessage((short)2004);
                                        break;
                                    case 177:
                                        msg = this.listeners.newMessage((short)2031);
                                        msg.writeObject(this.readOptString());
                                        if(this.checkAvailable(1345336625, 140)) {
                                            // Op 177: 70 swapped byte pairs, 140 bytes.
                                            for(int i = 0; i < 70; ++i) {
                                                byte second = this.readBuffer.readByteValue();
                                                msg.writeRaw(this.readBuffer.readByteValue());
                                                msg.writeRaw(second);
                                            }

                                            this.readPos -= 140;
                                        }
                                        break;
                                    case 178:
                                        msg = this.listeners.newMessage((short)2032);
                                        if(this.checkAvailable(1346457653, 3)) {
                                            msg.writeRaw((byte)(this.readBuffer.readByteValue() - 1));
                                            byte second = this.readBuffer.readByteValue();
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            msg.writeRaw(second);
                                            this.readPos -= 3;
                                        }
                                        break;
                                    case 179:
                                        msg = this.listeners.newMessage((short)2032);
                                        if(this.checkAvailable(1347831345, 1)) {
                                            msg.writeRaw((byte)(this.readBuffer.readByteValue() - 1)).writeRaw((byte)0);
                                            --this.readPos;
                                        }
                                        break;
                                    case 180:
                                        msg = this.listeners.newMessage((short)2033);
                                        msg.writeObject(this.readOptString());
                                        break;
                                    case 181:
                                        msg = this.listeners.newMessage((short)2034);
                                        msg.writeObject(this.readOptString());
                                        break;
                                    case 182:
                                        msg = this.listeners.newMessage((short)2035);
                                        if(this.checkAvailable(1347962681, 2)) {
                                            byte second = this.readBuffer.readByteValue();
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            msg.writeRaw(second);
                                            this.readPos -= 2;
                                            msg.writeObject(this.readOptString()).writeObject(this.readOptString())
                                                    .writeObject(this.readOptString());
                                        }
                                        break;
                                    case 185:
                                        msg = this.listeners.newMessage((short)2038).writeObject(this.readOptString());
                                        if(this.checkAvailable(1396789325, 2)) {
                                            MessageBuffer sub = msg.writeRaw(this.readBuffer.readByteValue());
                                            int entryCount = this.readBuffer.readUnsignedByte();
                                            sub.writeIntValue(entryCount);
                                            int i = 0;
                                            this.readPos -= 2;
                                            // Op 185 entries: a key byte, a label and a 16-bit
                                            // value each; a short record ends the list.
                                            while(i < entryCount && this.checkAvailable(1396921650, 1)) {
                                                short key = (short)this.readBuffer.readByteValue();
                                                --this.readPos;
                                                String label = this.readOptString();
                                                if(!this.checkAvailable(1396921650, 2)) {
                                                    break;
                                                }

                                                short value = this.readBuffer.readShort();
                                                msg.writeObject(new Widget(label, value, key));
                                                ++i;
                                                this.readPos -= 2;
                                            }
                                        }
                                        break;
                                    case 186:
                                        msg = this.listeners.newMessage((short)2506).writeObject(this.readOptString());
                                        break;
                                    case 187:
                                        msg = this.listeners.newMessage((short)2507);
                                        break;
                                    case 255:
                                        // 255 is skipped as filler.
                                        continue;
                                    default:
                                        // An unknown op aborts the rest of the record, since its
                                        // size is not known.
                                        this.logAndAbort(1146442546, String.valueOf(opCode));
                                        continue;
                                }
                            } else {
                                switch(opCode) {
                                    case 20:
                                        msg = this.listeners.newMessage((short)1000);
                                        if(this.checkAvailable(825249108, 2)) {
                                            msg.writeIntValue(this.readBuffer.readShort());
                                            this.readPos -= 2;
                                            msg.writeObject(this.readOptString());
                                        }
                                        break;
                                    case 30:
                                        msg = this.listeners.newMessage((short)1001);
                                        if(this.checkAvailable(809715033, 2)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            int hostCount = this.readBuffer.readUnsignedByte();
                                            this.readPos -= 2;
                                            // Op 30 lists hosts with 16-bit ports; an empty list
                                            // is an error.
                                            if(hostCount > 0) {
                                                for(int i = 0; i < hostCount; ++i) {
                                                    String host = this.readOptString();
                                                    if(host == null || !this.checkAvailable(809850181, 2)) {
                                                        break;
                                                    }

                                                    short port = (short)this.readBuffer.readUnsignedShort();
                                                    this.readPos -= 2;
                                                    msg.writeObject(new HostPort(host, port));
                                                }
                                                break;
                                            }

                                            this.logAndAbort(1769232973, null);
                                        }
                                        break;
                                    case 40:
                                        msg = this.listeners.newMessage((short)1003);
                                        if(this.checkAvailable(843400781, 6)) {
                                            msg.writeIntValue(this.readBuffer.readUnsignedShort());
                                            msg.writeIntValue(this.readBuffer.readInt32());
                                            this.readPos -= 6;
                                        }

                                        if(this.checkAvailable(1513575493, 2)) {
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            msg.writeRaw(this.readBuffer.readByteValue());
                                            this.readPos -= 2;
                                        }
                                        break;
                                    case 41:
                                        msg = this.listeners.newMessage((short)1004);
                                        msg.writeObject(this.readOptString());
                                        if(this.checkAvailable(844649032, 4)) {
                                            msg.writeIntValue(this.readBuffer.readInt32());
                                            this.readPos -= 4;
                                        }
                                        break;
                                    case 42:
                                        msg = this.listeners.newMessage((short)1005);
                                        if(this.checkAvailable(875647032, 2)) {
                                            int size = this.readBuffer.readUnsignedShort();
                                            this.readPos -= 2;
                                            // Op 42 copies a raw block of at most 1024 bytes into
                                            // the message's byte slots; larger blocks abort.
                                            if(size <= 1024) {
                                                msg.setReadLimit(size);
                                                this.readBuffer.read(msg.getData(), 0, size);
                                                this.readPos -= size;
                                                break;
                                            }

                                            this.logAndAbort(1211647060, null);
                                        }
                                        break;
                                    case 50:
                                        msg = this.listeners.newMessage((short)1006);
                                        if(this.checkAvailable(1515804754, 1)) {
                                            // Op 50: a list of 8-byte records, then a list of
                                            // 6-byte records, each list preceded by its count
                                            // byte.
                                            byte firstRecordCount = this.readBuffer.readByteValue();
                                            msg.writeRaw(firstRecordCount);
                                            --this.readPos;
                                            for(int i = 0; i < firstRecordCount; ++i) {
                                                if(this.checkAvailable(1515077944, 8)) {
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    msg.writeIntValue(this.readBuffer.readShort());
                                                    msg.writeIntValue(this.readBuffer.readInt32());
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    this.readPos -= 8;
                                                }
                                            }

                                            byte secondRecordCount = this.readBuffer.readByteValue();
                                            msg.writeRaw(secondRecordCount);
                                            --this.readPos;
                                            for(int i = 0; i < secondRecordCount; ++i) {
                                                if(this.checkAvailable(1515077944, 6)) {
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    msg.writeIntValue(this.readBuffer.readInt32());
                                                    msg.writeRaw(this.readBuffer.readByteValue());
                                                    this.readPos -= 6;
                                                }
                                            }
                                        }
                                        break;
                                    case 100:
                                        msg = this.listeners.newMessage((short)1002);
                                        if(this.checkAvailable(825380916, 2)) {
                                            msg.writeIntValue(this.readBuffer.readShort());
                                            this.readPos -= 2;
                                            String host = this.readOptString();
                                            if(host != null && this.checkAvailable(827535672, 2)) {
                                                short port = this.readBuffer.readShort();
                                                this.readPos -= 2;
                                                msg.writeObject(new HostPort(host, port));
                                            }
                                        }
                                        break;
                                    default:
                                        this.logAndAbort(962218041, String.valueOf(opCode));
                                        continue;
                                }
                            }
                        } else {
                            if(!this.checkAvailable(827609668, 1)) {
                                continue;
                            }

                            // Op 1, shared by both sets: one flag byte.
                            msg = this.listeners.newMessage((short)1).writeBoolValue(this.readBuffer.readByteValue() != 0);
                            --this.readPos;
                        }

                        // Messages from an aborted record are dropped.
                        if(!this.aborted) {
                            msg.send();
                        }
                    }
                }
            } finally {
                // Leftover bytes mean the records did not add up; they are logged and skipped, and
                // their space is returned.
                if(remaining != 0) {
                    this.logAndAbort(844650056, null);
                }

                this.readBuffer.skipBytes(remaining);
                this.readBuffer.addCount(packetSize);
            }

            return true;
        }
    }
}
