package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.SplitNode;

/** Issue 7: the MIDlet starts, logs in and shows the map; an empty username sends nothing. */
public class StartTest
{
	private Client client;

	@After
	public void tearDown()
	{
		if (client != null)
		{
			client.stop();
		}
	}

	@Test
	public void startsLogsInAndShowsTheMap() throws Exception
	{
		client = Client.start(176, 208);
		assertEquals("3025 Tester", client.received(3025));
		client.awaitPlaying();

		assertTrue(client.screen() instanceof GameScreen);
		assertSame(client.root(), client.screen().getParent());
		assertEquals(15, ((Integer) Client.field(client.map(), "viewSize")).intValue());
		SplitNode player = client.map().getPlayer();
		assertTrue(((java.util.Vector<?>) Client.field(client.map(), "units")).contains(player));
		assertEquals(7, player.getTileX());
		assertEquals(7, player.getTileY());
		assertSame(client.canvasScreen(), client.current());
	}

	@Test
	public void smallScreenUsesTheMenuLayout() throws Exception
	{
		client = Client.start(128, 128);
		assertEquals("3025 Tester", client.received(3025));
		client.awaitPlaying();
		assertTrue(client.screen() instanceof MenuScreen);
	}

	@Test
	public void emptyUsernameSendsNothing() throws Exception
	{
		client = new Client(176, 208).set(Main.PROPERTY_USERNAME, "").launch();
		client.waitUntil("the status", () -> client.status() != null);
		assertEquals("[-1]", client.status());
		assertTrue(client.current() instanceof Alert);
		Client.pause(500);
		assertNull(client.rules());
		assertEquals(0, client.commands().size());
		assertEquals(0, client.server.sessionCount());
		assertNotNull(client.root());
	}
}
