package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.ChannelTest.bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** The ring buffer across its end, and the record-store cache (MessageBuffer(String, int)). */
public class StorageTest
{
	/** RecordStore goes through MIDletBridge's emulator: an in-memory one is all the cache needs. */
	@BeforeClass
	public static void recordStores()
	{
		// Records outlive each MessageBuffer but not the JVM; since both tests share this manager,
		// they use different store names.
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		MicroEmulator emulator = new MicroEmulator()
		{
			public RecordStoreManager getRecordStoreManager()
			{
				return stores;
			}

			public Launcher getLauncher()
			{
				return null;
			}

			public String getAppProperty(String key)
			{
				return null;
			}

			public InputStream getResourceAsStream(String name)
			{
				return null;
			}

			public void notifyDestroyed(MIDletContext context)
			{
			}

			public void destroyMIDletContext(MIDletContext context)
			{
			}

			public int checkPermission(String permission)
			{
				// 1 grants every permission the record store asks for.
				return 1;
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		stores.init(emulator);
		MIDletBridge.setMicroEmulator(emulator);
	}

	@Test
	public void ringWrapsAroundItsEnd() throws Exception
	{
		MessageBuffer ring = new MessageBuffer(6, false);
		// The requested 6 is rounded up to a capacity of 8.
		assertEquals(8, ring.getCapacity());
		// Writing and skipping 6 bytes moves both positions to 6, so the reads below cross the
		// end.
		ring.write(new byte[6], 0, 6).skipBytes(6);

		// a stream read into the ring across the end (InputPump's path): slots 6, 7, 0..4
		ring.readFully(new DataInputStream(new ByteArrayInputStream(
				bytes(0xaa, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12))), 7);
		assertEquals(0xaa, ring.readUnsignedByte());
		// Multi-byte values are read little-endian.
		assertEquals(0x1234, ring.readUnsignedShort());
		assertEquals(0x12345678, ring.readInt32());
		// an array written across the end and sent out of the ring (OutputPump's path): 5..7, 0..2
		ring.write(bytes(1, 2, 3, 4, 5, 6), 0, 6);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ring.writeTo(out, 6);
		assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), out.toByteArray());
		// a string whose text wraps: length at 3, text at 4..7, 0
		ring.writeString("abcde");
		assertEquals("abcde", ring.readString());
	}

	@Test
	public void storedRecordsLoadInALaterCacheAndReplaceInPlace() throws Exception
	{
		MessageBuffer cache = new MessageBuffer("cache", 8);
		// 17 records: store "cache-1" takes 16, the last goes to "cache-2"
		for (int i = 0; i < 17; i++)
		{
			cache.getWriteBuffer(3).write(bytes(i, i, i), 0, 3);
			cache.store("k" + i);
		}

		MessageBuffer later = new MessageBuffer("cache", 8);
		// The count spans both stores.
		assertEquals(17, later.countRecords());
		assertRecord(bytes(16, 16, 16), later.load("k16"));
		assertRecord(bytes(3, 3, 3), later.load("k3"));
		// A key never stored loads as null.
		assertNull(later.load("k17"));
		later.getWriteBuffer(5).write(bytes(9, 8, 7, 6, 5), 0, 5);
		// Replacing k3 with a longer record must keep the count at 17.
		later.store("k3");

		MessageBuffer third = new MessageBuffer("cache", 8);
		assertRecord(bytes(9, 8, 7, 6, 5), third.load("k3"));
		assertEquals(17, third.countRecords());
	}

	@Test
	public void theFirstStoreOfALaterCacheKeepsItsBytes() throws Exception
	{
		MessageBuffer cache = new MessageBuffer("first", 8);
		cache.getWriteBuffer(2).write(bytes(1, 2), 0, 2);
		cache.store("a");

		// the index is read when this store looks its key up, after the bytes are written
		MessageBuffer later = new MessageBuffer("first", 8);
		later.getWriteBuffer(3).write(bytes(7, 8, 9), 0, 3);
		later.store("b");

		MessageBuffer third = new MessageBuffer("first", 8);
		assertRecord(bytes(7, 8, 9), third.load("b"));
		// The earlier record survives the later store.
		assertRecord(bytes(1, 2), third.load("a"));
	}

	private static void assertRecord(byte[] expected, MessageBuffer loaded)
	{
		// A loaded record is the bytes up to its write position.
		byte[] actual = new byte[loaded.getWritePos()];
		System.arraycopy(loaded.getRawData(), 0, actual, 0, actual.length);
		assertArrayEquals(expected, actual);
	}
}
