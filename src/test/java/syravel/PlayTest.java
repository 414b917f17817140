package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

import unnamed.BaseScreen;
import unnamed.Box;
import unnamed.Controller;
import unnamed.GameScreen;
import unnamed.Grid;
import unnamed.Map;
import unnamed.MessageBuffer;
import unnamed.SplitNode;
import unnamed.Widget;

/**
 * The play jobs (log in, walk, bump actions, the main menu), each from the MIDlet's own start (syravel.Main under
 * MicroEmulator, Client harness) against the stand-in server. World (stubs/GameWorld.java): start (100,100) = window
 * cell (7,7); Trader 2 up, Wanderer 2 right, an attack target 2 left, the door 2 down; an Apple lies on the start cell.
 */
public class PlayTest
{
	private Client c;

	/**
	 * Runs after a failed test too, so the next test's launch finds no MIDlet still running.
	 * stop() also stops the Client's own server.
	 */
	@After
	public void stop()
	{
		if (c != null)
		{
			c.stop();
		}
	}

	/** 1. Start and log in: the play screen shows the 15x15 map with the player, the stats and the slots. */
	@Test
	public void startShowsMapPlayerStatsAndSlots() throws Exception
	{
		play();
		assertEquals("3025 Tester", c.received(3025));
		assertTrue(c.screen() instanceof GameScreen);
		assertSame(c.root(), c.screen().getParent());
		assertSame(c.canvasScreen(), c.current());
		assertEquals(225, c.loadedCells());
		SplitNode p = player();
		assertTrue(p.isVisible() && c.map().isShown());
		assertEquals(7, p.getTileX());
		assertEquals(7, p.getTileY());
		assertEquals(6, c.map().tileAt(5, 7)); // the attack target 2 left
		c.waitUntil("the stats (hp 100, mana 100, xp 0)", new Client.Condition()
		{
			public boolean test()
			{
				// Bar modes 4, 5 and 3 carry hp, mana and xp, matching the wait's description.
				return c.target(4) == 100 && c.target(5) == 100 && c.target(3) == 0;
			}
		});
		Grid backpack = c.screen().getSecondaryPort(); // slots 0 Apple, 1 Potion, 2 empty
		Grid single = c.screen().getPrimaryPort(); // slot 9 Sword
		assertTrue(c.screen().getMainPanel().isShown());
		c.waitUntil("the slots' icons", () -> {
			// A slot tile of -1 is an empty slot; the arrays may still be null before the slots
			// arrive.
			short[] tiles = (short[]) Client.field(backpack, "tiles");
			short[] sword = (short[]) Client.field(single, "tiles");
			return tiles != null && tiles[0] != -1 && tiles[1] != -1 && sword != null && sword[0] != -1;
		});
		assertEquals(-1, ((short[]) Client.field(backpack, "tiles"))[2]);
	}

	/** 2. Walk and turn with the arrow keys; the strip (2011) scrolls the map; a step out of the window does nothing. */
	@Test
	public void walkTurnScrollAndWindowEdge() throws Exception
	{
		play();
		SplitNode p = player();
		// Start (100,100) is cell (7,7), so window cell (10,4) is world (100+3, 100-3) = (103,97).
		assertEquals(5, c.map().tileAt(10, 4)); // wall (103,97)
		step("RIGHT");
		assertEquals("3027 1", c.received(3027));
		assertEquals(1, p.getSpriteIndex());
		assertTrue(p.isMoving()); // the player slides over the cell
		c.waitUntil("the strip scrolled the window", new Client.Condition()
		{
			public boolean test()
			{
				// One step right shifts the window a column left: the wall moves from x 10 to x 9.
				return c.map().tileAt(9, 4) == 5 && c.map().tileAt(10, 4) != 5;
			}
		});
		awaitStill();
		assertEquals(7, p.getTileX()); // moved a cell, then shifted back with the window
		// No more strips: four steps up (turning first) reach the window's walkable edge (minCoord 3), the fifth
		// does nothing.
		c.server.setScrolling(false);
		// From y 7, four steps reach y 3, the lowest walkable row.
		for (int i = 0; i < 4; i++)
		{
			step("UP");
			assertEquals("3027 0", c.received(3027));
			assertEquals(0, p.getSpriteIndex());
		}
		awaitStill();
		assertEquals(3, p.getTileY());
		step("UP");
		// 1500 ms with no 3027 shows the fifth press sent nothing.
		assertNull(c.received(3027, 1500));
		assertEquals(3, p.getTileY());
		assertFalse(p.isMoving());
	}

	/** 3. Bump actions: attack (3017, 2021, 2022), door (3018, fade, 2004, new map), talk (3014, 2028, 3026, 3003), select. */
	@Test
	public void bumpAttackDoorTalkSelect() throws Exception
	{
		play();
		final Map map = c.map();
		final SplitNode p = player();
		// attack the target 2 left
		step("LEFT");
		step("LEFT");
		assertEquals("3017 6 7", c.received(3017));
		c.waitUntil("the hit (2021) and the floating text (2022)", new Client.Condition()
		{
			public boolean test()
			{
				return hasEffect(map, "Countdown") && hasEffect(map, "MeterBar");
			}
		});
		// talk to the Trader (2 up from the start)
		step("RIGHT");
		step("UP");
		step("UP");
		assertEquals("3014 1", c.received(3014));
		c.waitUntil("the NPC's reply menu (2028)", new Client.Condition()
		{
			public boolean test()
			{
				MessageBuffer menu = c.rules().getActiveCommand();
				return menu != null && menu.opcode == 4101 && menu.getLength() == 7;
			}
		});
		c.press("5"); // "Any news?"
		assertEquals("3026 null Any news?", c.received(3026));
		c.waitUntil("the Trader says the line back", new Client.Condition()
		{
			public boolean test()
			{
				List<String> history = Client.texts((Widget) Client.field(c.screen(), "chatLog"), false);
				// lastIndexOf picks the newest "Trader:" line; the entry after it must be the
				// echoed text.
				int i = history.lastIndexOf("Trader:");
				return i >= 0 && i + 1 < history.size() && history.get(i + 1).startsWith("Any news?");
			}
		});
		c.waitUntil("the reply menu again", new Client.Condition()
		{
			public boolean test()
			{
				return c.rules().isPendingCommand((short) 4101);
			}
		});
		c.press("0"); // bye
		assertEquals("3003", c.received(3003));
		// select the Wanderer (2 right of the start), then walk onto it
		step("DOWN");
		step("RIGHT");
		assertEquals("3013 2", step("RIGHT", 3013));
		assertEquals("3027 1", step("RIGHT", 3027));
		// Either the player is still sliding or it already covers the Wanderer's cell.
		assertTrue(p.isMoving() || p.contains(map.getUnit((byte) 2).getTileX(), map.getUnit((byte) 2).getTileY()));
		awaitStill();
		// the door 2 down of the start
		step("LEFT");
		step("LEFT");
		step("DOWN");
		final Controller fade = (Controller) Client.field(c.screen(), "controller");
		step("DOWN");
		assertEquals("3018 7 8", c.received(3018));
		c.waitUntil("the fade", new Client.Condition()
		{
			public boolean test()
			{
				return fade.isAnimating() && c.rules().isCurrentCommand((short) 4001);
			}
		});
		c.waitUntil("2004 and the new map (house floor)", new Client.Condition()
		{
			public boolean test()
			{
				// Tile 3 under the player at (7,7) is the house floor of the new map.
				return c.rules().isCurrentCommand((short) 4000) && !p.isLocked() && map.tileAt(7, 7) == 3;
			}
		});
	}

	/** 4. Main menu on FIRE: slot actions 0/1/2 and examine 6 through the picker; panels and minimap; shortcut keys. */
	@Test
	public void mainMenuSlotActionsPanelsAndShortcuts() throws Exception
	{
		play();
		final BaseScreen s = c.screen();
		menu("Pick up");
		c.press("FIRE"); // the picker's cursor is on the first empty backpack slot
		assertEquals("3009 2", c.received(3009));
		menu("Use");
		c.press("FIRE");
		assertEquals("3011 0", c.received(3011));
		menu("Examine");
		c.press("FIRE");
		assertEquals("3012 1", c.received(3012));
		c.waitUntil("the item text (2035)", new Client.Condition()
		{
			public boolean test()
			{
				return Client.texts(s, true).contains("A small potion. Heals 30.");
			}
		});
		menu("Equipment");
		c.waitUntil("the side panels", new Client.Condition()
		{
			public boolean test()
			{
				return s.getSidePanel(0).isShown() && s.getSidePanel(1).isShown() && !s.getMainPanel().isShown();
			}
		});
		menu("Backpack");
		c.waitUntil("the stats panel", new Client.Condition()
		{
			public boolean test()
			{
				return s.getMainPanel().isShown() && !s.getSidePanel(0).isShown();
			}
		});
		final Widget minimap = (Widget) Client.field(s, "minimap");
		menu("Map");
		c.waitUntil("the minimap", new Client.Condition()
		{
			public boolean test()
			{
				return minimap.isShown();
			}
		});
		// the same through the shortcut keys on the play screen
		c.press("3", "FIRE");
		assertEquals("3010 1", c.received(3010));
		c.press("7", "FIRE");
		assertEquals("3012 2", c.received(3012));
		c.press("5");
		c.waitUntil("the side panels by key 5", new Client.Condition()
		{
			public boolean test()
			{
				return s.getSidePanel(0).isShown() && !s.getMainPanel().isShown();
			}
		});
		c.press("4");
		c.waitUntil("the stats panel by key 4", new Client.Condition()
		{
			public boolean test()
			{
				return s.getMainPanel().isShown();
			}
		});
		c.press("1", "FIRE"); // picks the dropped Potion up into the first empty slot
		assertEquals("3009 0", c.received(3009));
		c.press("2", "FIRE");
		assertEquals("3011 0", c.received(3011));
	}

	// ------------------------------------------------------------------ helpers

	private void play() throws Exception
	{
		c = new Client(176, 208).set("Feature-2", "true").launch();
		c.awaitPlaying();
	}

	private SplitNode player()
	{
		return c.map().getPlayer();
	}

	private void awaitStill() throws InterruptedException
	{
		c.waitUntil("the player stands still", new Client.Condition()
		{
			public boolean test()
			{
				return !player().isMoving();
			}
		});
	}

	/** step(key) and the command with that id it sent (earlier ones are dropped first). */
	private String step(String key, int id) throws InterruptedException
	{
		awaitStill();
		// Each call with a 1 ms wait consumes one queued command with that id. The loop ends when
		// none is left, so the next received(id) belongs to this press.
		while (c.received(id, 1) != null)
		{
			// drop the commands of earlier steps
		}
		step(key);
		return c.received(id);
	}

	/** One arrow key press once the player stands still (a step slides for 1000 ms). */
	private void step(String key) throws InterruptedException
	{
		awaitStill();
		c.press(key);
		// Gives the loop time to act on the press before the caller checks the result.
		Client.pause(150);
	}

	/** Opens the main menu with FIRE and chooses the entry with that text by moving the cursor to it. */
	private void menu(String entry) throws InterruptedException
	{
		// Waits until no command is active so FIRE opens the main menu rather than acting on
		// something else.
		c.waitUntil("the play screen idle", new Client.Condition()
		{
			public boolean test()
			{
				return c.rules().getActiveCommand() == null && c.rules().isCurrentCommand((short) 4000);
			}
		});
		c.press("FIRE");
		c.waitUntil("the main menu", new Client.Condition()
		{
			public boolean test()
			{
				return c.rules().isPendingCommand((short) 4101);
			}
		});
		MessageBuffer menu = c.rules().getActiveCommand();
		int index = -1;
		// Constants start at index 1 and the cursor starts on the first entry. Entry i is
		// therefore i - 1 DOWN presses away; an entry at constant 3 takes 2.
		for (int i = 1; i < menu.getLength() && index < 0; i++)
		{
			if (entry.equals(Client.field(menu.getConstant(i), "text")))
			{
				index = i - 1;
			}
		}
		assertTrue("menu entry " + entry, index >= 0);
		for (int i = 0; i < index; i++)
		{
			c.press("DOWN");
		}
		c.press("FIRE");
	}

	private static boolean hasEffect(Map map, String kind)
	{
		for (Object o : (java.util.Vector<?>) Client.field(map, "effects"))
		{
			// Compared by simple class name, so the effect classes need not be visible here.
			if (o.getClass().getSimpleName().equals(kind))
			{
				return true;
			}
		}
		return false;
	}
}
