/*
 * Runs MessageBuffer both as the client socket and as the channel on top of it, with the test
 * holding the far end of a real loopback connection. Outgoing tests read an exact byte count from
 * the peer and compare whole frames. Incoming tests write framed bytes and call processResponse
 * until the listener has recorded enough messages, which the assertions then read by index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client channel over a loopback socket, both pumps running. Commands are built the
 * way Rules does (beginCommand ... send) and checked on the wire; frames written by the peer are
 * decoded by processResponse into messages.
 */
public class ChannelTest
{
	private ServerSocket server;
	private Socket peer;
	private MessageBuffer channel;
	private final List<MessageBuffer> received = new CopyOnWriteArrayList<MessageBuffer>();

	@Before
	public void connect() throws Exception
	{
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		MessageBuffer socket = new MessageBuffer(new HostPort("127.0.0.1", server.getLocalPort()));
		// The client socket is created before accept, which blocks until that connection arrives;
		// a backlog of one is enough for this single client.
		peer = server.accept();
		// A five-second read timeout makes a missing frame fail the read in wire instead of
		// hanging the test.
		peer.setSoTimeout(5000);
		channel = new MessageBuffer(socket, null);
		channel.addListener((source, message) -> received.add(message));
	}

	@After
	public void close() throws Exception
	{
		channel.resetChannel();
		peer.close();
		server.close();
	}

	@Test
	public void byteFieldsGoOutPlusOneAndPacked() throws Exception
	{
		channel.beginCommand((short) 3009).writeRaw((byte) -1).send();
		channel.beginCommand((short) 3021).writeRaw((byte) 2).writeRaw((byte) -1).send();
		channel.beginCommand((short) 3017).writeRaw((byte) 3).writeRaw((byte) 5).send();
		// a direction outside 0..3 sends nothing: the next frame follows directly
		channel.beginCommand((short) 3027).writeRaw((byte) 4).send();
		channel.beginCommand((short) 3027).writeRaw((byte) 1).send();
		channel.beginCommand((short) 3037).writeObject("id").writeRaw((byte) 1).writeIntValue(300).send();

		// Each frame is a 16-bit little-endian length, one opcode byte that differs from the
		// command number, then the fields. For 3009 and 3021, -1 goes out as 0 and 2 as 3. The two
		// values of 3017 share one byte, 5 high and 3 low, giving 0x53. A valid 3027 direction
		// leaves no body byte. 3037's 300 becomes 0x2c,0x01. The frames add up to 4+5+4+3+9 = 25
		// bytes.
		assertArrayEquals(bytes(2, 0, 110, 0,
				3, 0, 164, 3, 0,
				2, 0, 130, 0x53,
				1, 0, 101,
				7, 0, 63, 2, 'i', 'd', 1, 0x2c, 0x01), wire(25));
	}

	@Test
	public void stringsCarryTheirLength() throws Exception
	{
		channel.beginCommand((short) 3026).writeObject("al").writeObject("hi").send();
		channel.beginCommand((short) 3026).writeObject(null).writeObject("hi").send();
		String longText = repeat('x', 255);
		channel.beginCommand((short) 3038).writeObject(longText).send();

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(bytes(7, 0, 151, 2, 'a', 'l', 2, 'h', 'i'));
		// A null first string changes the opcode byte from 151 to 150 and drops that field,
		// leaving only "hi".
		expected.write(bytes(4, 0, 150, 2, 'h', 'i'));
		// 255 characters and more: escape byte and a 16-bit length; the frame counts all of it
		expected.write(bytes(3, 1, 64, 0xff, 0xff, 0));
		// The long frame's length is 259: the opcode byte, the escape byte, two length bytes and
		// 255 characters.
		expected.write(longText.getBytes("ISO-8859-1"));
		assertArrayEquals(expected.toByteArray(), wire(expected.size()));
	}

	@Test
	public void framesDecodeIntoMessagesUntilTheStreamEnds() throws Exception
	{
		String longText = repeat('y', 300);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// One frame carries three messages back to back; the 300-character string uses the escape
		// byte 0xff, then 300 as 0x2c,0x01.
		body.write(bytes(20, 255, 51, 0xff, 0xff, 7, 0xff, 53, 2, 'a', 'b', 0xff, 0x2c, 0x01));
		body.write(longText.getBytes("ISO-8859-1"));
		send(body.toByteArray());
		awaitMessages(3);
		peer.shutdownOutput();
		// Shutting down the peer's output ends the stream, which yields the fourth message checked
		// below.
		awaitMessages(4);

		assertEquals(2001, received.get(0).opcode);
		MessageBuffer points = received.get(1);
		assertEquals(2006, points.opcode);
		assertEquals(65535, points.intAt(0));
		assertEquals(7, points.byteAt(0));
		// The 0xff after the 7 sets this bit, while the 0 in the next test leaves it clear.
		assertTrue(points.hasBit(1));
		MessageBuffer names = received.get(2);
		assertEquals(2009, names.opcode);
		assertEquals("ab", names.getString(0));
		assertEquals(longText, names.getString(1));
		// the pump's own end frame: connection closed cleanly
		assertEquals(1, received.get(3).opcode);
		assertTrue(received.get(3).hasBit(0));
	}

	@Test
	public void aTruncatedFieldDropsItsMessageAndTheNextFrameDecodes() throws Exception
	{
		// 20, then 53 whose first string declares 4 bytes where 1 is left in the frame
		send(bytes(20, 53, 4, 'a'));
		awaitMessages(1);
		send(bytes(51, 2, 0, 1, 0));
		awaitMessages(2);
		// After a pause, one more processResponse call shows that the dropped 53 left nothing
		// behind: the count stays at 2.
		Thread.sleep(300);
		channel.processResponse((byte) 1);

		assertEquals(2, received.size());
		assertEquals(2001, received.get(0).opcode);
		MessageBuffer points = received.get(1);
		assertEquals(2006, points.opcode);
		assertEquals(2, points.intAt(0));
		assertEquals(1, points.byteAt(0));
		assertFalse(points.hasBit(1));
	}

	/** One frame: u16 little-endian length, then the body. */
	private void send(byte[] body) throws Exception
	{
		OutputStream out = peer.getOutputStream();
		out.write(body.length & 0xff);
		out.write(body.length >> 8);
		out.write(body);
		out.flush();
	}

	private void awaitMessages(int count) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (received.size() < count && System.currentTimeMillis() < end)
		{
			// A false result makes the loop wait 20 ms before trying again, within the five-second
			// deadline.
			if (!channel.processResponse((byte) 1))
			{
				Thread.sleep(20);
			}
		}
		assertTrue("messages " + received.size() + " < " + count, received.size() >= count);
	}

	private byte[] wire(int length) throws Exception
	{
		byte[] data = new byte[length];
		new DataInputStream(peer.getInputStream()).readFully(data);
		return data;
	}

	static byte[] bytes(int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
		{
			// The cast keeps the low eight bits, so 0xff and 255 both become -1 and characters
			// pass as their codes.
			data[i] = (byte) values[i];
		}
		return data;
	}

	private static String repeat(char c, int count)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			text.append(c);
		}
		return text.toString();
	}
}
