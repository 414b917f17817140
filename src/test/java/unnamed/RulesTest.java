package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on. Rules runs as the program joins it: the GameScreen built
 * from ui176x208.dat, attached to a root Widget that is ticked and painted like the loop does, and
 * a client channel over a loopback socket. The test is the server end of that socket: it reads the
 * commands Rules sends and writes the frames Rules reacts to.
 */
public class RulesTest
{
	/** Key indices as MessageBuffer.classify gives them: direction right, digits '1' and '2'. */
	private static final byte RIGHT = 1, KEY_1 = 5, KEY_2 = 6;

	private Widget root;
	private GameScreen screen;
	private Rules rules;
	private Map map;
	private ServerSocket server;
	private Socket peer;
	private OutputStream toClient;
	/**
	 * Filled by the reader thread: one entry per command as its body's unsigned bytes, then
	 * "closed" once the socket ends.
	 */
	private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();

	@Before
	public void play() throws Exception
	{
		// the rendering Canvas2 also serves as the resource context (JAR resources, no properties)
		Canvas2 canvas = Emulator.canvas(176, 208);
		StringTable texts = new StringTable(canvas, null);
		texts.setPath(0, "texts0.dat");
		texts.setPath(1 << 12, "texts1.dat");
		texts.setPath(2 << 12, "texts2.dat");
		// The root gets an empty anonymous Layout.
		root = new Widget(new Layout()
		{
		}, canvas, texts);
		screen = new GameScreen(canvas);
		rules = new Rules(texts, new ConnectionManager(canvas, null), screen);
		map = screen.getMap();
		root.appendChild(screen);
		screen.setFocused(true);

		// Port 0 takes any free port; loopback only, with a backlog of 1 for the single client.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The client connects here, before accept, into the backlog; accept on the next line
		// returns only once this has connected.
		MessageBuffer socket = new MessageBuffer(new HostPort("127.0.0.1", server.getLocalPort()));
		peer = server.accept();
		toClient = peer.getOutputStream();
		rules.setClient(new MessageBuffer(socket, canvas));
		final DataInputStream in = new DataInputStream(peer.getInputStream());
		Thread reader = new Thread("commands")
		{
			public void run()
			{
				try
				{
					while (true)
					{
						// The length prefix is 16-bit little-endian; Java evaluates left to right,
						// so the first byte read is the low one.
						byte[] body = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
						in.readFully(body);
						StringBuffer text = new StringBuffer();
						for (int i = 0; i < body.length; i++)
						{
							// & 255 prints each byte unsigned, in the same form cmd builds.
							text.append(i == 0 ? "" : " ").append(body[i] & 255);
						}
						commands.add(text.toString());
					}
				}
				catch (Exception closed)
				{
					// Any failure, including the end of the stream when the client closes, is
					// reported as "closed", which settingFourAtZeroEndsTheGame waits for.
					commands.add("closed");
				}
			}
		};
		// A daemon thread, so a read blocked on the socket never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();

		// 2010 arrives dictionary-coded; this is the message processResponse makes of it: 225 cells of
		// grass (0x1001, then the 00 00 end pair). The player stands on (7,7).
		MessageBuffer window = new MessageBuffer(false, false, false, false).begin((short) 2010, null);
		// 225 = 15 x 15 cells.
		for (int i = 0; i < 225; i++)
		{
			window.writeRaw((byte) 0x10).writeRaw((byte) 1).writeRaw((byte) 0).writeRaw((byte) 0);
		}
		rules.handle(rules.getClient(), window);
		// A ping alone: every test starts once the window is processed and what Rules sent for it
		// is drained.
		exchange();
	}

	@After
	public void close() throws Exception
	{
		rules.setClient(null);
		root.destroy();
		peer.close();
		server.close();
	}

	// ------------------------------------------------------------------ cells

	@Test
	public void freeCellStepsAndTheWindowEdgeStops() throws Exception
	{
		press(RIGHT);
		assertEquals(sent(cmd(101)), exchange()); // 3027 right
		assertEquals(8, map.getPlayer().getTileX());
		// the player walks locally up to maxCoord (11) and no further
		for (int i = 0; i < 3; i++)
		{
			// Each step slides for 1000 ms, and the next press must wait it out to step again.
			pass(1000);
			press(RIGHT);
			assertEquals(sent(cmd(101)), exchange());
		}
		pass(1000);
		press(RIGHT);
		// Three more steps put the player on 11, so this fourth step sends nothing.
		assertEquals(sent(), exchange());
		assertEquals(11, map.getPlayer().getTileX());
	}

	@Test
	public void blockedCellIsAttackedOnce() throws Exception
	{
		exchange(110, 0x78, 0x02, 0x50); // 2013: a wall (class 5) on (8,7)
		press(RIGHT);
		// 3017 with the cell relative to the view centre (7 + 1, 7 + 0), nibbles packed
		assertEquals(sent(cmd(130, 0x78)), exchange());
		assertEquals(7, map.getPlayer().getTileX());
		press(RIGHT);
		// A second press at the same wall sends no further attack.
		assertEquals(sent(), exchange());
	}

	@Test
	public void doorSendsItsCellAndLocksThePlayer() throws Exception
	{
		exchange(110, 0x78, 0x04, 0x70); // 2013: a door (class 7) on (8,7)
		press(RIGHT);
		assertEquals(sent(cmd(160, 0x78)), exchange()); // 3018 (8,7)
		assertTrue(rules.isCurrentCommand((short) 4001));
		assertTrue(map.getPlayer().isLocked());
	}

	@Test
	public void bumpingAnNpcTalksAndTheNextStepWalksOntoIt() throws Exception
	{
		exchange(unit(5, 3)); // 2018: unit 5, rank 3 (NPC), on (8,7)
		press(RIGHT);
		assertEquals(sent(cmd(152, 5)), exchange()); // 3014 talk to 5
		assertEquals("quick menu", 4101, rules.getActiveCommand().opcode);
		// This select answers the quick menu with 3003 bye.
		rules.select(-1, true);
		assertEquals(sent(cmd(153)), exchange()); // 3003 bye
		press(RIGHT);
		assertEquals(sent(cmd(101)), exchange()); // 3027 onto the NPC talked to
	}

	@Test
	public void bumpingAUnitSelectsItAndAReleasedKeyWalksOnto() throws Exception
	{
		exchange(unit(6, 1)); // 2018: unit 6, rank 1, on (8,7)
		press(RIGHT);
		assertEquals(sent(cmd(140, 6)), exchange()); // 3013 select 6
		// held down again: neither a second select nor a step
		rules.isDown(RIGHT);
		assertEquals(sent(), exchange());
		rules.isUp(RIGHT);
		assertEquals(sent(), exchange());
		press(RIGHT);
		assertEquals(sent(cmd(101)), exchange()); // 3027: onto the selected unit
		assertEquals(8, map.getPlayer().getTileX());
	}

	@Test
	public void stanceHeldBackDuringASlideIsAppliedWhenItEnds() throws Exception
	{
		exchange(unit(5, 1)); // 2018: unit 5 on (8,7)
		// 2015: unit 5 steps left (a 1000 ms slide, stance 3); 2020: stance 6 at once, held back while it slides
		exchange(124, 5, 129, 5, 6);
		assertEquals(3, map.getUnit((byte) 5).getSpriteIndex());
		pass(1000); // 50 ms ticks end the slide on exactly 0 ms left
		assertFalse(map.getUnit((byte) 5).isMoving());
		assertEquals(6, map.getUnit((byte) 5).getSpriteIndex());
	}

	// ------------------------------------------------------------------ slots and pickers

	@Test
	public void pickUpNeedsAnItemAndStartsOnTheFirstEmptySlotShown() throws Exception
	{
		// 2023: backpack 0..8 and slot 10 hold items, 9 and 11..15 are empty
		exchange(slots(1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0));
		press(KEY_1);
		exchange();
		// The picker never opens without an item on the player's cell.
		assertNull("nothing lies on the player's cell", rules.getActiveCommand());

		exchange(110, 0x77, 0x05, 0x90); // 2013: an item (class 9) on the player's cell (7,7)
		press(KEY_1);
		exchange();
		MessageBuffer picker = rules.getActiveCommand();
		assertEquals(4102, picker.opcode);
		assertEquals(0, picker.byteAt(0));
		// side slots in the order 10, 11, 14, 13, 12, 15, 9: 11 is the first empty one
		assertEquals(11, picker.intAt(0));
		rules.select(11, false);
		assertEquals(sent(cmd(110, 12)), exchange()); // 3009 slot 11 (+1)
	}

	@Test
	public void slotActionNeedsAFilledSlot() throws Exception
	{
		exchange(slots(0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
		press(KEY_2);
		exchange();
		// The picker opens on slot 2, the only filled one.
		assertEquals("first filled slot", 2, rules.getActiveCommand().intAt(0));
		// Choosing the empty slot 0 sends nothing and closes the picker.
		rules.select(0, false);
		assertEquals(sent(), exchange());
		assertNull(rules.getActiveCommand());

		press(KEY_2);
		exchange();
		rules.select(2, false);
		assertEquals(sent(cmd(120, 3)), exchange()); // 3011 slot 2 (+1)
	}

	@Test
	public void buyingNeedsTheMoney() throws Exception
	{
		exchange(concat(slots(1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0), new int[] {155, 50, 0, 0, 0})); // money 50
		// 2030: shop "Shop" with item 7 at 100 and item 8 at 30 (sell 10)
		exchange(concat(new int[] {175}, str("Shop"), new int[] {2, 7, 0}, str("A"), str(""), str(""),
				new int[] {100, 0, 10, 0, 8, 0}, str("B"), str(""), str(""), new int[] {30, 0, 10, 0}));
		assertTrue(rules.isCurrentCommand((short) 4006));
		rules.select(0, false); // menu entry "buy"
		assertEquals(4102, rules.getActiveCommand().opcode);
		// 100 exceeds the money of 50.
		rules.select(0, false); // item 7 for 100: refused, the shop menu is back
		assertEquals(sent(), exchange());
		assertEquals(4101, rules.getActiveCommand().opcode);

		rules.select(0, false);
		// 0 opens the buy list again; row 1 is item 8 for 30.
		rules.select(1, false); // item 8 for 30: the slot picker opens on the first empty backpack slot
		MessageBuffer picker = rules.getActiveCommand();
		assertEquals(11, picker.byteAt(0));
		// Slot 2 is the first 0 among the backpack values sent above.
		assertEquals(2, picker.intAt(0));
		rules.select(2, false);
		assertEquals(sent(cmd(162, 1, 3)), exchange()); // 3020 item row 1 into slot 2 (+1)
	}

	// ------------------------------------------------------------------ death and requests

	@Test
	public void settingFourAtZeroEndsTheGame() throws Exception
	{
		exchange(151, 1); // 2017: setting 4 = 1
		assertTrue(rules.isCurrentCommand((short) 4000));
		exchange(151, 0);
		assertTrue(rules.isCurrentCommand((short) 4011));
		// 4 s from the moment 4011 is shown, after the screen's fade
		pass(3500);
		assertNotNull(rules.getClient());
		pass(1500);
		assertNull(rules.getClient());
		assertNull(screen.getParent());
		// The reader thread saw the client close its socket.
		assertEquals("closed", commands.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void requestWhilePendingIsRefused() throws Exception
	{
		// 2042 from Ann, answer at once (bit 1): choose one of two
		exchange(concat(new int[] {63}, str("Ann"), new int[] {2}, str("Pick"), new int[] {2, 0}, str("Red"),
				str("Blue")));
		MessageBuffer picker = rules.getActiveCommand();
		assertNotNull("choice picker", picker);
		assertEquals(16, picker.byteAt(0));
		// 2040 from Ann again and from Bob meanwhile: each refused with 3040 naming the pending owner
		String refused = cmd(concat(new int[] {69}, str("Ann")));
		assertEquals(sent(refused, refused), exchange(concat(new int[] {61}, str("Ann"), new int[] {2}, str("Again?"),
				str(""), new int[] {61}, str("Bob"), new int[] {2}, str("Join?"), str(""))));
		rules.select(1, false);
		// 3037 Ann, done, choice 2 (the picked row, 1-based)
		assertEquals(sent(cmd(concat(new int[] {63}, str("Ann"), new int[] {1, 2, 0}))), exchange());
	}

	@Test
	public void failedReconnectIsReportedAndCleared() throws Exception
	{
		// Bound and then closed, so connections to this port are refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		rules.setEndpoint(new HostPort("127.0.0.1", closed.getLocalPort()));
		closed.close();
		// 2039 from Ann, answer at once: the offer dialog (19); confirming logs out and reconnects
		exchange(concat(new int[] {60}, str("Ann"), new int[] {2}, str("A pack?"), str("Pack"), str("offer"), str("")));
		assertEquals(19, rules.getRootPacket().byteAt(0));
		// Key 16 confirms the dialog.
		rules.isDown((byte) 16);
		// the reconnect's pause, then the refused connection; tick reports it though no client is left
		for (long end = System.currentTimeMillis() + 5000; !rules.isCurrentCommand((short) 4004)
				&& System.currentTimeMillis() < end;)
		{
			Thread.sleep(50);
			pass(50);
		}
		assertTrue(rules.isCurrentCommand((short) 4004)); // the exit screen, as when the server closes
		// The exit screen removes the game screen after 4000 ms, as in
		// settingFourAtZeroEndsTheGame.
		pass(4000);
		assertNull(screen.getParent());
	}

	// ------------------------------------------------------------------ helpers

	/** A tap: key down and up before the next tick, as a quick press reaches Rules. */
	private void press(byte key)
	{
		// Both before any tick, so Rules sees a press and a release in the same frame.
		rules.isDown(key);
		rules.isUp(key);
	}

	/** 2018 (op 127): unit id of that rank on (8,7), facing left, named "U", sprite 1, no marker. */
	private static int[] unit(int id, int rank)
	{
		return concat(new int[] {127, id, 0x78, 3}, str("U"), new int[] {rank, 1, 0, 0});
	}

	/** 2023 (op 140): the 16 slot values, 16-bit little-endian. */
	private static int[] slots(int... values)
	{
		// 33 = the opcode byte plus 16 values of two bytes each.
		int[] op = new int[33];
		op[0] = 140;
		for (int i = 0; i < 16; i++)
		{
			op[1 + 2 * i] = values[i] & 255;
			op[2 + 2 * i] = values[i] >> 8;
		}
		return op;
	}

	private static int[] str(String s)
	{
		int[] b = new int[s.length() + 1];
		// A one-byte length: strings must stay under 256 chars, and each char above 255 loses its
		// high bits when the frame is built.
		b[0] = s.length();
		for (int i = 0; i < s.length(); i++)
		{
			b[i + 1] = s.charAt(i);
		}
		return b;
	}

	private static int[] concat(int[]... parts)
	{
		List<Integer> all = new ArrayList<Integer>();
		for (int[] part : parts)
		{
			for (int b : part)
			{
				all.add(b);
			}
		}
		int[] result = new int[all.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = all.get(i);
		}
		return result;
	}

	private static String cmd(int... body)
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < body.length; i++)
		{
			text.append(i == 0 ? "" : " ").append(body[i]);
		}
		return text.toString();
	}

	private static List<String> sent(String... commands)
	{
		return Arrays.asList(commands);
	}

	/** Lets that much time pass in loop-sized ticks (a step slides for 1000 ms). */
	private void pass(int millis)
	{
		// Whole 50 ms ticks only: an amount that isn't a multiple of 50 is rounded up by one tick.
		for (; millis > 0; millis -= 50)
		{
			root.updateTime(50);
		}
	}

	/**
	 * Writes one server frame of these ops followed by a ping (op 20), ticks the root like the loop
	 * until the pong (3001) is back, and returns the commands Rules sent before it: everything the
	 * pressed keys and the frame caused.
	 */
	private List<String> exchange(int... ops) throws Exception
	{
		byte[] frame = new byte[ops.length + 3];
		// The little-endian length counts the ops plus the ping byte.
		frame[0] = (byte) (ops.length + 1);
		frame[1] = (byte) ((ops.length + 1) >> 8);
		for (int i = 0; i < ops.length; i++)
		{
			// Only the low 8 bits are sent, so every op value must lie in 0..255.
			frame[2 + i] = (byte) ops[i];
		}
		frame[frame.length - 1] = 20;
		toClient.write(frame);
		toClient.flush();
		List<String> before = new ArrayList<String>();
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			root.updateTime(50);
			root.paintFrame();
			// A short poll keeps the loop ticking and painting while it waits.
			String command = commands.poll(5, TimeUnit.MILLISECONDS);
			// The pong arrives as the single byte 30; Rules answers the ping after the frame's
			// ops, so it comes last.
			if ("30".equals(command))
			{
				return before;
			}
			if (command != null)
			{
				before.add(command);
			}
		}
		// No pong within 5 s fails the test, listing what was sent.
		throw new AssertionError("no pong; sent " + before);
	}
}
