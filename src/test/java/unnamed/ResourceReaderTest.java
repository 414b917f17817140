package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The layout reader and the string-table templates, and the shipped string tables. */
public class ResourceReaderTest
{
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty buffer.
	 */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	@Test
	public void layoutNestsChildrenAndAppliesTypedProperties() throws IOException
	{
		out.writeInt(1447580249);
		out.writeByte(3);
		out.writeShort(9); // ids 0..9
		out.writeByte(0); // one property reader, slot 0
		// The root has no typed body; node writes its child count and four zero bytes only when it
		// has children.
		node(0x0001 | 0x0800, 0, 2); // root: id 0, two children
		// a Slider (type 2) with sides left and right, id 1, 30 x 20, one child
		out.writeShort(0);
		out.writeInt(0x40000 | 0x0001 | 0x0002 | 0x0004 | 0x0800);
		out.write(new byte[] { 0, 2, 3, 7, 0, 1, 8, 0, 0, 9, 0, 1 });
		out.writeShort(1);
		out.write(new byte[] { 30, 20, 1, 0, 0, 0, 0 });
		// its child: a TextField (type 0) "Hi", not visible, id 2, value 7
		out.writeShort(0);
		out.writeInt(0x40000 | 0x0001 | 0x20000);
		out.write(new byte[] { 0, 0, 2, 5, 2 });
		out.writeUTF("Hi");
		out.write(new byte[] { 6, 0, 0 });
		out.writeShort(2);
		out.writeShort(7);
		node(0x0001, 3, 0); // no typed body: the widget registered under id 3

		MessageBuffer reader = new MessageBuffer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Fills the one property reader slot the header declared; without it the typed bodies
		// could not be applied.
		reader.setChild((short) 0, new MessageBuffer(false, false));
		Widget preset = new Widget();
		// Registered before readTree, because the node for id 3 only refers to this widget and
		// never builds one.
		reader.setEntry((short) 3, preset);
		Widget root = reader.readTree();

		assertSame(root, reader.getEntry((short) 0));
		assertEquals(2, root.getChildCount());
		Slider panel = (Slider) reader.getEntry((short) 1);
		assertSame(panel, root.getChildAt(0));
		assertEquals(Slider.SIDE_LEFT | Slider.SIDE_RIGHT, panel.sides);
		assertEquals(30, panel.getPreferredSize((byte) 0));
		assertEquals(20, panel.getPreferredSize((byte) 1));
		TextField text = (TextField) reader.getEntry((short) 2);
		assertSame(text, panel.getChildAt(0));
		assertEquals("Hi", text.getText());
		assertFalse(text.isVisible());
		assertEquals(7, text.getId());
		assertSame(preset, root.getChildAt(1));
	}

	@Test
	public void templatesTakeTheirArgumentsAndBranches() throws IOException
	{
		// "To " + arg0 if arg0 else "Chat", then arg1 switched over 1 / 2 / 3 with default "!", then "."
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		DataOutputStream t = new DataOutputStream(template);
		t.writeShort(3);
		t.write(new byte[] { 2, 1, 1, 0, 5, 0, 2, 0 });
		t.writeUTF("To ");
		t.write(new byte[] { 1, 0, 0 });
		t.writeUTF("Chat");
		t.write(new byte[] { 6, 1, 1, 3, 3, 0, 0, 0, 1, 3, 0, 0, 0, 2, 3, 0, 0, 0, 3, 0 });
		t.writeUTF(" (one)");
		t.writeByte(0);
		t.writeUTF(" (two)");
		t.writeByte(0);
		t.writeUTF(" (three)");
		t.write(new byte[] { 1, 0 });
		t.writeUTF("!");
		t.writeByte(0);
		t.writeUTF(".");

		out.writeByte(2); // languages: "de" (kind 1) first, then "en" (kind 0)
		out.writeByte(1);
		out.writeUTF("de");
		out.writeByte(0);
		out.writeUTF("en");
		out.writeShort(3);
		out.writeShort(3); // the "de" section, skipped
		out.write(new byte[3]);
		out.writeShort(0); // the "en" section
		plain(0, "Chat");
		// Counts the slot short written next plus the template bytes; plain entries write 0 here
		// instead.
		out.writeShort(2 + template.size());
		out.writeShort(1);
		out.write(template.toByteArray());
		plain(2, "end");

		// Asking for "en" selects the second section, which is why getKind reports "en"'s kind 0.
		MessageBuffer table = new MessageBuffer(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), "en");
		assertEquals(0, table.getKind());
		assertEquals("To Ann (two).", table.resolveString((short) 1, new Object[] { "Ann", Integer.valueOf(2) }));
		// An empty arg0 takes the else branch "Chat"; 5 matches none of 1, 2 or 3, so the default
		// "!" is used.
		assertEquals("Chat!.", table.resolveString((short) 1, new Object[] { "", Integer.valueOf(5) }));
		assertEquals("end", table.resolveString((short) 2, null));
		assertEquals("Chat", table.resolveString((short) 0, null));
	}

	/**
	 * Every text id the code resolves (the callers of resolveString and resolveMessage) has a non-empty text;
	 * the templates use their arguments.
	 */
	@Test
	public void shippedTablesResolveEveryTextTheClientShows()
	{
		// The same three shipped tables at the same bases as in RulesTest (4096 = 1 << 12, 8192 =
		// 2 << 12).
		StringTable texts = new StringTable(new Canvas2((MIDlet) null), null);
		texts.setPath(0, "texts0.dat").setPath(4096, "texts1.dat").setPath(8192, "texts2.dat");
		// Each pair is an inclusive range of ids.
		int[][] ranges = { { 27, 65 }, { 4142, 4168 }, { 8193, 8195 }, { 8197, 8200 }, { 8202, 8208 }, { 4, 7 }, { 0, 1 }, { 20, 21 } };
		int[] single = { 12, 14, 16, 17, 19, 22, 25, 4100, 4104, 4122, 4136 };
		// Three distinct arguments, so a template that uses one shows it in its text.
		Object[] args = { "A1", "B2", "C3" };
		for (int[] range : ranges)
		{
			for (int id = range[0]; id <= range[1]; id++)
			{
				assertResolves(texts, id, args);
			}
		}
		for (int id : single)
		{
			assertResolves(texts, id, args);
		}
		for (int id : new int[] { 23, 24, 26, 31 })
		{
			assertTrue(id + " uses its argument", texts.resolveString((short) id, args).indexOf("A1") >= 0);
		}
	}

	/** Sizes are stored minus one, so a packed image may be 256 pixels wide; its PNG keeps that width. */
	@Test
	public void packedImageOf256PixelsKeepsItsWidth() throws IOException
	{
		Emulator.init();
		Deflater deflater = new Deflater();
		deflater.setInput(new byte[257]); // one row: the filter byte and 256 pixels of colour 0
		deflater.finish();
		// 600 bytes is ample for 257 deflated zeros, so one deflate call after finish yields the
		// whole stream.
		byte[] data = new byte[600];
		int size = deflater.deflate(data);
		out.write(new byte[] { (byte) 255, 0, 8, 0, 1 }); // 256 x 1, 8 bits, one colour, ARGB
		out.writeInt(0xff102030);
		// The CRCs the rebuilt PNG must carry, in chunk order; this IHDR is width 256, height 1,
		// 8-bit indexed colour.
		out.writeInt(crc("IHDR", new byte[] { 0, 0, 1, 0, 0, 0, 0, 1, 8, 3, 0, 0, 0 }));
		out.writeInt(crc("PLTE", new byte[] { 0x10, 0x20, 0x30 }));
		// The palette colour's alpha 0xff becomes its tRNS entry 255.
		out.writeInt(crc("tRNS", new byte[] { (byte) 255 }));
		out.writeInt(crc("IDAT", Arrays.copyOf(data, size)));
		// The data length is stored minus one as well.
		out.writeShort(size - 1);
		out.write(data, 0, size);

		MessageBuffer png = new MessageBuffer(4096);
		png.buildPng(new ByteArrayInputStream(bytes.toByteArray()));
		// After buildPng, readPos is the length of the PNG in the buffer.
		assertEquals(256, Image.createImage(png.getBuffer(), 0, png.readPos).getWidth());
	}

	private static int crc(String type, byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		// The cast keeps the low 32 bits, the same bits the reader compares.
		return (int) crc.getValue();
	}

	private static void assertResolves(StringTable texts, int id, Object[] args)
	{
		String text = texts.resolveString((short) id, args);
		// A text of the form "[id]" counts as unresolved, as does an empty one.
		assertTrue(id + " -> '" + text + "'", text.length() > 0 && !text.equals("[" + id + "]"));
	}

	private void node(int present, int id, int children) throws IOException
	{
		out.writeShort(0);
		out.writeInt(present);
		out.writeShort(id);
		if (children > 0)
		{
			out.write(new byte[] { (byte) children, 0, 0, 0, 0 });
		}
	}

	private void plain(int slot, String text) throws IOException
	{
		out.writeShort(0);
		out.writeShort(slot);
		out.writeShort(-1);
		out.writeByte(0);
		out.writeUTF(text);
	}
}
