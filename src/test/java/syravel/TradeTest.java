package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Test;

import stubs.BillingStandIn;
import unnamed.Board;
import unnamed.Controller;
import unnamed.Grid;
import unnamed.MessageBuffer;
import unnamed.Widget;

/**
 * The chat, trade, server dialog and community request jobs, each from the MIDlet's own start
 * (syravel.Main under MicroEmulator, Client harness) against the stand-in server (Trader 2 up, Wanderer 2 right).
 */
public class TradeTest
{
	private Client c;
	private BillingStandIn billing;

	@After
	public void stop() throws Exception
	{
		if (c != null)
		{
			c.stop();
		}
		if (billing != null)
		{
			billing.close();
		}
	}

	/** 1. Public line, private message (recipient prefilled with the last sender), input mode, incoming lines and toasts. */
	@Test
	public void chat() throws Exception
	{
		// Every test starts the MIDlet afresh and only goes on once the game is playing.
		c = Client.start(176, 208).awaitPlaying();
		c.press("8");
		awaitCommand(4103, 0);
		c.type("hello").press("FIRE", "FIRE"); // the Board ends the text, the menu's first entry sends it
		// A public line has no recipient, which shows as null.
		assertEquals("3026 null hello", c.received(3026));
		awaitShown("Tester says: hello"); // 2027 from the Wanderer
		c.type("ab").press("FIRE", "#"); // menu entry "Input mode" (4307), the input reopens with the text
		awaitCommand(4103, 0);
		assertEquals(1, board().getInputMode());
		assertEquals("ab", board().getText());
		c.press("SOFT2"); // back closes the chat
		awaitScreen(4000);
		c.press("9");
		awaitScreen(4002);
		// With nothing typed, the first FIRE reopens the reply input (kind 1) while screen 4002
		// stays the root.
		c.press("FIRE"); // nothing typed: the reply input opens again
		awaitCommand(4103, 1);
		assertEquals(4002, c.rules().getRootPacket().opcode);
		c.type("Wanderer").press("FIRE");
		awaitScreen(4003);
		c.type("psst").press("FIRE", "FIRE");
		// Input mode 1, chosen earlier in this test, turns the typed psst into Psst.
		assertEquals("3026 Wanderer Psst", c.received(3026)); // the mode chosen above stays
		awaitShown("You wrote: Psst"); // 2029 from the Wanderer
		c.press("SOFT2");
		awaitScreen(4000);
		c.press("9");
		awaitCommand(4103, 1);
		// Pressing 9 again prefills the recipient with the last sender, the Wanderer.
		assertEquals("Wanderer", board().getText());
		c.server.command("toast Nobody hears you.");
		awaitShown("Nobody hears you."); // 2033
		c.server.command("note Well done.");
		awaitShown("Well done."); // 2034
	}

	/** 2. Shop (money and a free slot checked, sell), storage (take, put) and services (money checked). */
	@Test
	public void shopStorageServices() throws Exception
	{
		c = Client.start(176, 208).awaitPlaying();
		talk("1", 4006);
		// Money 2 is below the cheapest price of 3, so the buy below is refused.
		c.server.command("set 2 2");
		awaitMoney(2);
		c.press("FIRE", "FIRE"); // Buy, the cheapest item (Herb, 3)
		awaitShown("Not enough money.");
		c.server.command("set 2 500");
		awaitMoney(500);
		c.press("DOWN"); // a key puts the menu back in place of the toast
		c.press("FIRE", "FIRE", "FIRE"); // Buy, Herb, the first free slot (2)
		assertEquals("3020 0 2", c.received(3020));
		restore("You buy the Herb for 3.");
		// Slots 0 to 2 are now taken, so filling 3 to 8 leaves the backpack with no free slot.
		for (int slot = 3; slot <= 8; slot++)
		{
			c.server.command("slot " + slot + " 1");
		}
		final short[] slots = (short[]) Client.field(c.rules(), "slotValues");
		// Server commands reach the client later. Buying before slot 8 shows 1 would still find a
		// free slot.
		c.waitUntil("a full backpack", () -> slots[8] == 1);
		c.press("FIRE"); // Buy
		restore("No free slot.");
		c.press("2", "FIRE"); // Sell the Herb
		assertEquals("3015 0", c.received(3015));
		restore("You sell the Herb for 1.");
		c.press("0");
		awaitScreen(4000);
		talk("2", 4007);
		c.press("1", "FIRE", "FIRE"); // take the Lamp (place 0) into the free slot 2
		assertEquals("3021 0 2", c.received(3021));
		restore("You take the Lamp.");
		c.press("2", "FIRE", "FIRE"); // put the Apple (slot 0) to the first free storage place
		assertEquals("3022 0 0", c.received(3022));
		restore("You store the Apple.");
		// 200 is 0xC8, which reads as -56 when taken as a signed byte.
		c.server.command("slot 0 200"); // an item id whose low byte is 128 or more
		c.waitUntil("the item in slot 0", () -> slots[0] == 200);
		c.press("2", "FIRE", "FIRE");
		assertEquals("3022 0 3", c.received(3022));
		restore("You store the Item 200.");
		final Grid store = (Grid) Client.field(c.screen(), "itemBox");
		// Right after the put, place 3 holds the icon that getItemIcon gives for id 200.
		assertEquals(c.canvas().getItemIcon((short) 200), ((short[]) Client.field(store, "tiles"))[3]);
		c.press("0");
		talk("2", 4007); // the storage list again, from the server
		// Reopened, the list comes from the server, and place 3 holds what resolveTile gives for
		// the same id.
		assertEquals(c.canvas().resolveTile((short) 200), ((short[]) Client.field(store, "tiles"))[3]);
		c.press("0");
		awaitScreen(4000);
		// Money 50 covers Heal (20) but not Blessing (100).
		c.server.command("set 2 50");
		talk("3", 4008);
		c.press("FIRE", "DOWN", "DOWN", "FIRE"); // Blessing costs 100
		restore("Not enough money.");
		c.press("FIRE", "FIRE"); // Heal costs 20
		assertEquals("3016 1", c.received(3016));
		awaitShown("Heal done.");
	}

	/** 3. Dialog options (3500 0 11): text page, text input, item list, entry keys, back; cancel closes it. */
	@Test
	public void serverDialog() throws Exception
	{
		c = Client.start(176, 208).awaitPlaying();
		c.press("#");
		assertEquals("3500 0 11", c.received(3500));
		awaitScreen(4013);
		c.press("1");
		assertEquals("3500 1 1", c.received(3500));
		awaitShown("This is page 1 of the stand-in server. Tester stands at 100,100.");
		c.press("*");
		assertEquals("3500 1 8", c.received(3500));
		awaitShown("Choose what to do.");
		c.press("2");
		awaitCommand(4103, 2);
		c.type("hi").press("FIRE");
		assertEquals("3502 1 1 hi", c.received(3502));
		awaitShown("You wrote: hi");
		c.press("*", "3");
		awaitCommand(4102, 14);
		c.press("DOWN", "FIRE"); // the Potion
		assertEquals("3501 1 1 2", c.received(3501));
		awaitShown("You picked the Potion.");
		c.press("SOFT2");
		assertEquals("3503 1", c.received(3503));
		awaitScreen(4000);
	}

	/** 4. Community menu and requests 2039-2045; 2039's purchase step is unpaid: reconnect and 3034 with 0. */
	@Test
	public void communityRequests() throws Exception
	{
		billing = new BillingStandIn(0);
		c = new Client(176, 208).set("Billing-URL", billing.getUrl()).launch().awaitPlaying();
		assertEquals("3025 Tester", c.received(3025));
		community("1", 4012); // 3033 -> 2039, dialog 19
		c.press("FIRE");
		assertEquals("3025 Tester", c.received(3025)); // reconnected
		assertEquals("3034 Wanderer 0", c.received(3034));
		assertEquals(1, billing.getRequests().size());
		community("1", 4012); // 2040, dialog 17
		c.press("FIRE");
		assertEquals("3035 Wanderer 1", c.received(3035));
		community("1", 4000); // 2041, text input 3
		awaitCommand(4103, 3);
		c.type("blue").press("FIRE");
		assertEquals("3036 Wanderer 1 blue", c.received(3036));
		community("1", 4000); // 2041, text input 4
		awaitCommand(4103, 4);
		c.press("SOFT2");
		// Back answers with 0 and an empty text, which is where the trailing space comes from.
		assertEquals("3036 Wanderer 0 ", c.received(3036));
		community("1", 4000); // 2042, picker 16
		awaitCommand(4102, 16);
		awaitShown("Green");
		c.press("UP", "UP", "FIRE"); // up from Red wraps to the last entry, Blue, then Green
		assertEquals("3037 Wanderer 1 2", c.received(3037));
		community("1", 4012); // 2043, dialog 18
		c.press("FIRE");
		assertEquals("3038 Wanderer", c.received(3038));
		community("5", 4012); // 3007: two requests, the second refused
		assertEquals("3040 Wanderer", c.received(3040));
		// Back on the second request refuses it, sent as 3035 with 0.
		c.press("SOFT2");
		assertEquals("3035 Wanderer 0", c.received(3035));
		c.server.command("request 1"); // unasked: kept pending, entry 94 in the menu
		awaitShown("New request: see Community.");
		// The pending request adds one entry: 6 now, 5 once it is taken.
		assertEquals(6, openCommunity());
		c.press("3"); // entry 31 -> 3029 -> 2045
		assertEquals("3029 0", c.received(3029));
		awaitShown("Offer taken.");
		assertEquals(5, openCommunity());
		c.press("2"); // entry 35: status
		awaitShown("Level 20, stage 1");
	}

	/** 5. A chat line wider than the screen moves nothing sideways; the map and the leave question fit the screen. */
	@Test
	public void longChatLineShiftsNothing() throws Exception
	{
		c = Client.start(176, 208).awaitPlaying();
		c.press("8");
		awaitCommand(4103, 0);
		c.type("this is a rather long line of chat text").press("FIRE", "FIRE");
		assertEquals("3026 null this is a rather long line of chat text", c.received(3026));
		c.press("SOFT2");
		awaitScreen(4000);
		c.press("SOFT2"); // the leave question
		awaitShown("Yes");
		// No widget from the map's parent up to the root may be scrolled sideways by the long
		// line.
		for (Widget w = c.map().getParent(); w != null; w = w.getParent())
		{
			assertEquals(0, w.getScroll((byte) 0)); // the stage, the screen and the root
		}
		// The map keeps exactly the screen width of 176.
		assertEquals(176, c.map().getLayoutSize((byte) 0));
		for (String text : new String[] { "Leave", "Leave the game?", "Yes", "No" })
		{
			Widget w = Client.shown(c.screen(), text);
			// Each text of the leave question must lie within 0..176 on screen.
			assertTrue(text, w.getAbsolutePosition((byte) 0) >= 0 && w.getAbsolutePosition((byte) 0) + w.getLayoutSize((byte) 0) <= 176);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** A toast in the deck hides the menu: once it shows, a key brings the menu back. */
	private void restore(String toast) throws Exception
	{
		awaitShown(toast);
		c.press("DOWN");
	}

	/** Up from the start (or from the reset position after a shop): a step, then the bump on the Trader, then the reply. */
	private void talk(String key, int screen) throws Exception
	{
		awaitScreen(4000);
		c.press("UP");
		assertEquals("3027 0", c.received(3027));
		// The second UP only acts as the bump once the first step has finished.
		c.waitUntil("the step", () -> !c.map().getPlayer().isMoving());
		Client.pause(300);
		c.press("UP");
		awaitCommand(4101, 1);
		c.press(key);
		awaitScreen(screen);
	}

	/** Opens the community menu (main menu key '*') and returns its entry count. */
	private int openCommunity() throws Exception
	{
		awaitScreen(4000);
		c.press("*");
		awaitCommand(4101, 0);
		return ((MessageBuffer) Client.field(c.rules(), "commandBuffer")).getLength() - 1;
	}

	/**
	 * Opens the community menu, presses the entry key and waits for the screen the answer leads
	 * to.
	 */
	private void community(String key, int screen) throws Exception
	{
		openCommunity();
		c.press(key);
		awaitScreen(screen);
	}

	private Board board()
	{
		return (Board) Client.field(c.screen(), "chatBoard");
	}

	private void awaitScreen(final int opcode) throws InterruptedException
	{
		// keys are not taken while the curtain (4001 fade) fills, stays or empties
		c.waitUntil("screen " + opcode, () -> c.rules().getRootPacket().opcode == opcode
				&& ((Controller) Client.field(c.screen(), "controller")).isCleared());
	}

	/**
	 * Waits until the command buffer has that opcode and its byte 0 equals the kind.
	 */
	private void awaitCommand(final int opcode, final int kind) throws InterruptedException
	{
		c.waitUntil("command " + opcode + " kind " + kind, () -> {
			MessageBuffer cmd = (MessageBuffer) Client.field(c.rules(), "commandBuffer");
			return cmd.opcode == opcode && cmd.byteAt(0) == kind;
		});
	}

	private void awaitMoney(final int money) throws InterruptedException
	{
		c.waitUntil("money " + money, () -> ((Integer) Client.field(c.rules(), "money")).intValue() == money);
	}

	/** Waits until an Element on screen shows exactly that text. */
	private void awaitShown(final String text) throws InterruptedException
	{
		c.waitUntil("'" + text + "' on screen", () -> Client.texts(c.screen(), true).contains(text));
	}
}
