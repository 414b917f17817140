package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writer of the packed palette image that MessageBuffer.parseHeader turns into a PNG:
 * u8 w-1, u8 h-1, s8 bit depth, u8 colours-1, u8 colour format (1 = 32-bit ARGB entries, i32 each),
 * the palette, the CRCs of the PNG chunks IHDR, PLTE, tRNS, IDAT (i32 each, over chunk type + data),
 * u16 IDAT size - 1, the IDAT bytes (zlib). Width and height are 1..255 (the client only patches the
 * low byte of the IHDR fields). Indexed colour, bit depth 8, one palette index per pixel.
 */
public final class PackedImage {

    private PackedImage() {
    }

    /** pixels[y * w + x] = palette index; palette entries ARGB (alpha 0 = transparent). */
    public static byte[] write(int w, int h, int[] palette, byte[] pixels) throws IOException {
        // Width and height go out as w-1 and h-1 in one byte each, and the colour count as
        // count-1, hence the ranges 1..255 and 1..256. pixels needs at least w*h entries.
        if (w < 1 || w > 255 || h < 1 || h > 255 || palette.length < 1 || palette.length > 256) {
            throw new IllegalArgumentException("size");
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Every PNG scanline starts with its filter type byte; 0 leaves the indices unchanged.
            raw.write(0); // filter: none
            raw.write(pixels, y * w, w);
        }
        // A Deflater without nowrap writes the zlib wrapper that PNG's IDAT requires.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        byte[] data = idat.toByteArray();

        // IHDR: width and height as 4-byte big-endian values (only the low byte can be non-zero),
        // bit depth 8, colour type 3 (indexed), then compression, filter and interlace all 0.
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 3, 0, 0, 0};
        byte[] plte = new byte[palette.length * 3];
        byte[] trns = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            plte[3 * i] = (byte) (palette[i] >> 16);
            plte[3 * i + 1] = (byte) (palette[i] >> 8);
            plte[3 * i + 2] = (byte) palette[i];
            // tRNS takes the alpha byte of each entry, so the entry 0x00000000 is fully
            // transparent black.
            trns[i] = (byte) (palette[i] >>> 24);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(w - 1);
        out.writeByte(h - 1);
        out.writeByte(8);
        out.writeByte(palette.length - 1);
        out.writeByte(1);
        for (int c : palette) out.writeInt(c);
        out.writeInt(crc("IHDR", ihdr));
        out.writeInt(crc("PLTE", plte));
        out.writeInt(crc("tRNS", trns));
        out.writeInt(crc("IDAT", data));
        // The size field can hold IDAT lengths of 1..65536 bytes.
        out.writeShort(data.length - 1);
        out.write(data);
        out.flush();
        return bytes.toByteArray();
    }

    /** A w x h image: a filled rectangle (x0,y0)-(x1,y1) inclusive in colour, the rest transparent. */
    public static byte[] block(int w, int h, int x0, int y0, int x1, int y1, int rgb) throws IOException {
        byte[] pixels = new byte[w * h];
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                pixels[y * w + x] = 1;
            }
        }
        // Index 0 is transparent and fills everything outside the rectangle; index 1 is the opaque
        // colour. The rectangle must lie inside w x h.
        return write(w, h, new int[] {0x00000000, 0xff000000 | rgb}, pixels);
    }

    /** A w x h image in one opaque colour. */
    public static byte[] solid(int w, int h, int rgb) throws IOException {
        // Every pixel byte is 0, the single opaque palette entry.
        return write(w, h, new int[] {0xff000000 | rgb}, new byte[w * h]);
    }

    /** The PNG the client would build (same layout as parseHeader writes), for checks. */
    public static byte[] toPng(byte[] packed) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(packed));
        int w = in.readUnsignedByte() + 1, h = in.readUnsignedByte() + 1, depth = in.readByte();
        int colours = in.readUnsignedByte() + 1, fmt = in.readUnsignedByte();
        int[] pal = new int[colours];
        // Format 1 means 32-bit ARGB entries; any other value reads 16-bit entries.
        for (int i = 0; i < colours; i++) pal[i] = fmt == 1 ? in.readInt() : in.readUnsignedShort();
        // The CRCs are copied from the packed data, not recomputed. Only IEND's CRC is computed,
        // because the packed form carries none.
        int[] crcs = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
        int size = in.readUnsignedShort() + 1;
        byte[] data = new byte[size];
        in.readFully(data);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0x89504E470D0A1A0AL);
        byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, (byte) depth, 3, 0, 0, 0};
        chunk(out, "IHDR", ihdr, crcs[0]);
        byte[] plte = new byte[colours * 3];
        byte[] trns = new byte[colours];
        for (int i = 0; i < colours; i++) {
            plte[3 * i] = (byte) (pal[i] >> 16);
            plte[3 * i + 1] = (byte) (pal[i] >> 8);
            plte[3 * i + 2] = (byte) pal[i];
            trns[i] = (byte) (pal[i] >>> 24);
        }
        chunk(out, "PLTE", plte, crcs[1]);
        chunk(out, "tRNS", trns, crcs[2]);
        chunk(out, "IDAT", data, crcs[3]);
        chunk(out, "IEND", new byte[0], crc("IEND", new byte[0]));
        out.flush();
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data, int crc) throws IOException {
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc);
    }

    private static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        // The CRC covers the 4 type bytes and then the data, as in PNG. The chunk types are ASCII.
        crc.update(type.getBytes(), 0, 4);
        crc.update(data, 0, data.length);
        return (int) crc.getValue();
    }
}
