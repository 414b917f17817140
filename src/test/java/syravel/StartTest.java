package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/** Issue 7: an empty username stops the login before anything is sent (the login itself: PlayTest job 1). */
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
