package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import stubs.GameServer;
import unnamed.Bitmap;
import unnamed.Controller;
import unnamed.Element;
import unnamed.Grid;
import unnamed.ListView;
import unnamed.MapOverlay;
import unnamed.MenuScreen;
import unnamed.Rules;
import unnamed.Widget;

/**
 * The session jobs (settings and bars, death, minimap store, exit, idle end, small layout), each from the MIDlet's
 * own start (Client harness) against the stand-in server, which pushes single events with GameServer.command
 * ("set 4 0", "slot 2 7", "account 0 7 0", ...).
 */
public class SessionTest
{
	private Client c;
	private GameServer server;

	@After
	public void stop()
	{
		if (c != null)
		{
			c.stop();
		}
		if (server != null)
		{
			// Only a server created by this test is stopped here; a Client stops just the server
			// it made itself.
			server.stop();
		}
	}

	/** 1. Bulk (2025) and single (2017) settings, the bars, the status line, all/one slot, the look, the status entry. */
	@Test
	public void statsSlotsLookAndAccountStatus() throws Exception
	{
		c = Client.start(176, 208).awaitPlaying();
		final Element status = (Element) Client.field(c.screen(), "statusLabel");
		c.waitUntil("login stats: bars 0/100/100, status line", () -> c.target(3) == 0 && c.target(4) == 100
				&& c.target(5) == 100 && "Lv 1  Gold 500  Pts 0".equals(status.getText()));
		c.waitUntil("login slots (0 Apple, 1 Potion, 2 empty, 9 Sword) and look 1", () -> look() == 1
				&& tiles(c.screen().getSecondaryPort())[0] == c.canvas().resolveTile((short) 1)
				&& tiles(c.screen().getSecondaryPort())[1] == c.canvas().resolveTile((short) 2)
				&& tiles(c.screen().getSecondaryPort())[2] == -1
				&& tiles(c.screen().getPrimaryPort())[0] == c.canvas().resolveTile((short) 3));

		for (String event : new String[] {"set 4 40", "set 5 70", "set 3 25", "set 1 77", "set 0 3", "set 2 250",
				"slot 2 7", "slot 0 0", "look 2"})
		{
			assertTrue(event, c.server.command(event));
		}
		c.waitUntil("the pushed bars", () -> c.target(4) == 40 && c.target(5) == 70 && c.target(3) == 25);
		c.waitUntil("the pushed status line", () -> "Lv 3  Gold 250  Pts 77".equals(status.getText()));
		c.waitUntil("the pushed look", () -> look() == 2);
		// a slot value is a picture id drawn with resolveTile (BaseScreen.getPort); 0 (empty) is a blank frame
		c.waitUntil("the pushed slots", () -> tiles(c.screen().getSecondaryPort())[0] == c.canvas().resolveTile((short) 0)
				&& tiles(c.screen().getSecondaryPort())[2] == c.canvas().resolveTile((short) 7));
		// Targets change at once while the shown values move toward them over frames, so the two
		// are awaited separately.
		c.waitUntil("the bars moving to their values", () -> value(4) == 40 && value(5) == 70 && value(3) == 25);

		// 2006 at login showed "Level 20, stage 1"; a new account status, then the community menu's status entry
		assertTrue(c.server.command("account 0 7 0"));
		final Widget deck = (Widget) Client.field(c.screen(), "deck");
		final Element overlay = (Element) Client.field(c.screen(), "overlay");
		c.waitUntil("the deck back to the bars", () -> deck.getChildAt(0) == Client.field(c.screen(), "progressBar"));
		c.press("FIRE", "*", "2");
		c.waitUntil("the status entry's text", () -> deck.getChildAt(0) == overlay
				&& "Level 7, stage 0".equals(overlay.getText()));
	}

	/** 2. Setting 4 reaching 0: game-over screen (4011), bars 3 and 5 emptied, and the end after the 4 s delay. */
	@Test
	public void deathShowsGameOverAndEnds() throws Exception
	{
		c = Client.start(176, 208).awaitPlaying();
		c.waitUntil("full hp", () -> c.target(4) == 100);
		assertTrue(c.server.command("set 4 0"));
		c.waitUntil("the game-over screen", () -> c.rules().getRootPacket().opcode == 4011);
		// Taken once the game-over screen is seen. The end must come at least 3500 ms later, which
		// leaves slack under the 4 s delay for polling.
		long shown = System.currentTimeMillis();
		assertEquals(0, c.target(4));
		assertEquals(0, c.target(3));
		assertEquals(0, c.target(5));
		final Element toast = (Element) Client.field(c.screen(), "target");
		c.waitUntil("the game-over toast", () -> toast.isShown() && "You have been defeated.".equals(toast.getText()));
		Client.pause(2500);
		// At 2500 ms the delay has not run out, so the game must still be on.
		assertFalse("ended before the delay", c.isEnded());
		c.waitUntil("the end", () -> c.isEnded());
		assertTrue(System.currentTimeMillis() - shown >= 3500);
		// A 100 ms wait for a logout command that must not come.
		assertNull(c.received(3000, 100)); // a death ends without a logout
	}

	/** 3. Minimap: origin/level (2012), tiles merged from the window, kept in the record store over a restart. */
	@Test
	public void minimapKeepsTilesOverARestart() throws Exception
	{
		// Shared by both runs, so the restart talks to the same world; stopped in stop().
		server = new GameServer(0).setQuiet(true);
		server.start();
		c = new Client(176, 208, server).set("Feature-2", "true").launch().awaitPlaying();
		final MapOverlay map = (MapOverlay) Client.field(c.screen(), "minimap");
		c.waitUntil("origin and level from 2012", () -> origin(map).equals("100,100,0"));
		c.press("6"); // main menu shortcut: the minimap
		// 7 x 7 = 49 known cells around the player.
		c.waitUntil("the minimap with the 7x7 cells around the player", () -> map.isShown() && known(map) == 49);
		for (String key : new String[] {"LEFT", "UP", "UP", "UP"})
		{
			c.press(key);
			assertTrue(c.received(3027).startsWith("3027"));
			Client.pause(1100); // the 1 s slide
		}
		// One step left and three up move the origin from (100,100) to (99,97). Each step uncovers
		// a line of 7 cells: 49 + 4 * 7 = 77.
		c.waitUntil("new cells merged while walking", () -> origin(map).equals("99,97,0") && known(map) == 77);
		c.press("0", "FIRE"); // exit dialog, confirm: the overlay flushes its chunks on detach
		assertEquals("3000", c.received(3000));
		c.waitUntil("the end", () -> c.isEnded());
		// Read before stop() so the second Client can reuse the same stores.
		org.microemu.RecordStoreManager stores = c.recordStores();
		assertTrue(java.util.Arrays.asList(stores.listRecordStores()).contains("tiles"));
		c.stop();

		c = new Client(176, 208, server).set("Feature-2", "true").recordStores(stores).launch().awaitPlaying();
		final MapOverlay again = (MapOverlay) Client.field(c.screen(), "minimap");
		c.press("6");
		c.waitUntil("the stored cells shown again after the restart (a fresh start knows 49)",
				() -> again.isShown() && origin(again).equals("99,97,0") && known(again) == 77);
	}

	/**
	 * 4. Exit: '0' asks first (offer 15, back, exit dialog 20, confirm: 3000, end); the menu's exit entry (offer 14,
	 * back, exit dialog, no); the server closing: logged-out screen, end; idle: the 300 s timeout ends the game
	 * (tested with the timeout cut to 300 ms, no key pressed).
	 */
	@Test
	public void exitAsksLogsOutAndEnds() throws Exception
	{
		server = new GameServer(0).setQuiet(true).setAccount(0, 0, false).setStartLevel(5);
		server.start();
		c = new Client(176, 208, server).launch().awaitPlaying();
		c.press("0");
		c.waitUntil("offer dialog 15", () -> dialog() == 15);
		assertNull(c.received(3000, 300));
		c.press("SOFT2"); // back: the exit dialog
		c.waitUntil("exit dialog 20", () -> dialog() == 20);
		c.press("FIRE");
		assertEquals("3000", c.received(3000));
		c.waitUntil("the end", () -> c.isEnded());
		c.stop();

		server.setAccount(1, 5, false);
		c = new Client(176, 208, server).set(Main.PROPERTY_USERNAME, "other").launch().awaitPlaying();
		c.press("FIRE");
		c.waitUntil("the main menu", () -> c.rules().isPendingCommand((short) 4101));
		c.press("0"); // the menu's exit entry
		c.waitUntil("offer dialog 14", () -> dialog() == 14);
		c.press("SOFT2");
		c.waitUntil("exit dialog 20", () -> dialog() == 20);
		c.press("SOFT2"); // no
		c.waitUntil("back to play", () -> c.rules().getRootPacket().opcode == 4000);
		assertNull(c.received(3000, 300));
		server.disconnectAll();
		c.waitUntil("the logged-out screen", () -> c.rules().getRootPacket().opcode == 4004);
		assertFalse(c.isEnded());
		c.waitUntil("the end 4 s later", () -> c.isEnded());
		c.stop();

		c = new Client(176, 208, server).set(Main.PROPERTY_USERNAME, "idle").launch().awaitPlaying();
		final Rules rules = c.rules();
		c.waitUntil("the idle time set (2026 at login)", () -> ((Integer) Client.field(rules, "timeout")).intValue() > 0);
		int timeout = ((Integer) Client.field(rules, "timeout")).intValue();
		// 300 s held in ms; the lower bound leaves 10 s of slack.
		assertTrue("idle time 300 s", timeout > 290000 && timeout <= 300000);
		java.lang.reflect.Field f = Rules.class.getDeclaredField("timeout");
		f.setAccessible(true);
		// Cut to 300 ms through reflection on the int field, so the idle end comes without waiting
		// five minutes.
		f.setInt(rules, 300);
		c.waitUntil("the end without a key", () -> c.isEnded());
		// An idle end, like a death, sends no logout.
		assertNull(c.received(3000, 100));
	}

	/** 5. 128x128: MenuScreen fits the screen, the player is not covered; walking, the main menu and chat. */
	@Test
	public void smallLayoutStartWalkMenuAndChat() throws Exception
	{
		c = Client.start(128, 128).awaitPlaying();
		assertTrue(c.screen() instanceof MenuScreen);
		Widget column = c.screen().getChildAt(0);
		// Layout sizes along axes 0 and 1 must both fill the 128-pixel screen.
		assertEquals(128, column.getLayoutSize((byte) 0));
		assertEquals(128, column.getLayoutSize((byte) 1));
		assertTrue(c.map().isShown() && c.map().getLayoutSize((byte) 1) > 100);
		c.press("RIGHT");
		assertEquals("3027 1", c.received(3027));
		Client.pause(1100);

		c.press("FIRE");
		final ListView menu = (ListView) Client.field(c.screen(), "menuList");
		// The menu's bottom edge must stay within the 128-pixel screen.
		c.waitUntil("the main menu on screen", () -> menu.isShown() && bottom(menu) <= 128 && menu.getLayoutSize((byte) 1) >= 105);
		assertTrue(c.rules().isPendingCommand((short) 4101));
		c.press("8"); // chat
		c.waitUntil("the chat screen", () -> c.rules().getRootPacket().opcode == 4003);
		c.type("hi");
		c.press("FIRE", "*"); // the chat submenu, send
		assertEquals("3026 null hi", c.received(3026));

		c.press("SOFT2"); // back closes the chat
		final Controller curtain = (Controller) Client.field(c.screen(), "progressBar");
		c.waitUntil("the play screen", () -> c.rules().getRootPacket().opcode == 4000 && curtain.isCleared());
		c.server.command("request 4"); // the Wanderer asks for a choice, kept pending
		c.waitUntil("the request's note", () -> Client.texts(c.screen(), true).contains("New request: see Community."));
		c.press("*");
		c.waitUntil("the community menu", () -> c.rules().isPendingCommand((short) 4101));
		c.press("7"); // the pending request: a picker of Red, Green and Blue
		c.waitUntil("the picker and its entries", () -> c.rules().isPendingCommand((short) 4102)
				&& Client.texts(c.screen(), true).contains("Green"));
		c.press("UP", "UP", "FIRE"); // up from Red wraps to the last entry, Blue, then Green
		assertEquals("3037 Wanderer 1 2", c.received(3037));

		for (String key : new String[] {"LEFT", "UP"}) // back to the start column, a step up: the Trader in front
		{
			c.press(key);
			assertTrue(c.received(3027).startsWith("3027"));
			Client.pause(1100);
		}
		c.press("UP");
		c.waitUntil("the reply menu", () -> c.rules().isPendingCommand((short) 4101));
		c.press("2");
		c.waitUntil("the storage", () -> c.rules().getRootPacket().opcode == 4007 && curtain.isCleared());
		c.server.command("slot 0 200"); // an item id whose low byte is 128 or more
		final short[] slots = (short[]) Client.field(c.rules(), "slotValues");
		c.waitUntil("the item in slot 0", () -> slots[0] == 200);
		c.press("2", "FIRE", "FIRE");
		assertEquals("3022 0 3", c.received(3022));
		final Grid store = (Grid) Client.field(c.screen(), "itemBox");
		c.waitUntil("the stored item's icon", () -> tiles(store)[3] == c.canvas().getItemIcon((short) 200));
		c.server.command("slot 5 7"); // the slot grid of the item views holds all nine backpack slots
		final Grid backpack = (Grid) Client.field(c.screen(), "itemDetailBox");
		c.waitUntil("slot 5's icon", () -> tiles(backpack).length == 9 && tiles(backpack)[5] == c.canvas().getItemIcon((short) 7));

		c.press("0");
		c.waitUntil("the play screen", () -> c.rules().getRootPacket().opcode == 4000 && curtain.isCleared());
		c.press("#"); // the server dialog and its entry list, then cancel
		assertEquals("3500 0 11", c.received(3500));
		c.waitUntil("the server dialog", () -> c.rules().getRootPacket().opcode == 4013);
		c.press("SOFT2");
		assertEquals("3503 1", c.received(3503));
		c.waitUntil("the play screen", () -> c.rules().getRootPacket().opcode == 4000 && curtain.isCleared());
		c.press("FIRE");
		c.waitUntil("the main menu again, its entries filled", () -> menu.isShown() && Client.texts(menu, true).contains("Chat"));
	}

	// ------------------------------------------------------------------ helpers

	private int value(int mode)
	{
		return ((Integer) Client.field(c.meter(mode), "value")).intValue();
	}

	private static short[] tiles(Grid grid)
	{
		return (short[]) Client.field(grid, "tiles");
	}

	private int look()
	{
		return ((short[]) Client.field(c.map().getPlayer(), "values"))[4];
	}

	/** Kind of the dialog on screen (4012), or -1. */
	private int dialog()
	{
		// Byte 0 of the dialog packet holds its kind; any other root packet gives -1.
		return c.rules().getRootPacket().opcode == 4012 ? c.rules().getRootPacket().byteAt(0) : -1;
	}

	private static String origin(MapOverlay map)
	{
		return Client.field(map, "originX") + "," + Client.field(map, "originY") + "," + Client.field(map, "level");
	}

	/** Minimap pixels of known cells (not the grey of unknown ones). */
	private static int known(MapOverlay map)
	{
		Bitmap bitmap = (Bitmap) Client.field(map, "canvas");
		Image image = ((Image[]) Client.field(bitmap, "images"))[((Integer) Client.field(bitmap, "current")).intValue()];
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		int n = 0;
		for (int p : rgb)
		{
			// The alpha byte is masked off. Grey marks unknown cells, and black is left out as
			// well.
			if ((p & 0xffffff) != 0x808080 && (p & 0xffffff) != 0)
			{
				n++;
			}
		}
		return n;
	}

	private static int bottom(Widget w)
	{
		int y = 0;
		// Positions are summed up the parent chain to give the absolute y; the widget's own height
		// is then added.
		for (Widget p = w; p != null; p = p.getParent())
		{
			y += p.getPosition((byte) 1);
		}
		return y + w.getLayoutSize((byte) 1);
	}
}
