package syravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/**
 * The login's error paths: an empty username stops it before anything is sent, a server that does not answer
 * gives the failed-connection text (the login itself: PlayTest job 1).
 */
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
		// An empty username is set explicitly, so the login stops before it sends anything.
		client = new Client(176, 208).set(Main.PROPERTY_USERNAME, "").launch();
		client.waitUntil("the status", () -> client.status() != null);
		assertEquals("[-1]", client.status());
		assertTrue(client.current() instanceof Alert);
		// Half a second lets any late send arrive, so the checks below can show that nothing went
		// out.
		Client.pause(500);
		assertNull(client.rules());
		assertEquals(0, client.commands().size());
		assertEquals(0, client.server.sessionCount());
		assertNotNull(client.root());
	}

	@Test
	public void unreachableServerSaysTheConnectionFailed() throws Exception
	{
		// Port 0 lets the system pick a free loopback port; once closed at once, that port refuses
		// the connection.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close(); // nothing listens on that port any more
		client = new Client(176, 208).set(Main.PROPERTY_SERVER, "127.0.0.1:" + closed.getLocalPort()).launch();
		client.waitUntil("the status", () -> client.status() != null);
		assertEquals("Connection failed.", client.status());
		assertTrue(client.current() instanceof Alert);
	}
}
