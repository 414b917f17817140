package syravel;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseScreen;
import unnamed.Canvas2;
import unnamed.ConnectionManager;
import unnamed.GameScreen;
import unnamed.HostPort;
import unnamed.Layout;
import unnamed.MenuScreen;
import unnamed.MessageBuffer;
import unnamed.PacketListener;
import unnamed.PlayerRecord;
import unnamed.Rules;
import unnamed.StringTable;
import unnamed.Worker;

/**
 * The MIDlet. It owns the resource context and the string table, starts the canvas that runs the
 * game loop, and logs in on a worker thread once the loop has built its root.
 */
public final class Main extends MIDlet implements Layout, PacketListener
{
	/** Application property with the game server address, "host:port". */
	public static final String PROPERTY_SERVER = "Game-Server";
	/** Application properties with the account. */
	public static final String PROPERTY_USERNAME = "Account-Username";
	public static final String PROPERTY_PASSWORD = "Account-Password";
	public static final String PROPERTY_NUMBER = "Account-Number";

	/** String table resources; the top four bits of a text key select the table. */
	private static final String[] TABLE_PATHS = { "texts0.dat", "texts1.dat", "texts2.dat" };

	private Display display;
	private Canvas2 resourceContext;
	private StringTable texts;
	private GameCanvasScreen screen;

	private final Object lock = new Object();
	private Boolean displayRequest;
	private boolean ended;

	private Canvas2 canvas;
	private Rules rules;
	private String status;

	static Canvas2 getResourceContext(Main midlet)
	{
		return midlet.resourceContext;
	}

	static Display getDisplay(Main midlet)
	{
		return midlet.display;
	}

	static StringTable getTexts(Main midlet)
	{
		return midlet.texts;
	}

	/**
	 * Returns and clears the pending display request: null none, FALSE background, TRUE front.
	 */
	static Boolean pollDisplayRequest(Main midlet)
	{
		synchronized (midlet.lock)
		{
			Boolean request = midlet.displayRequest;
			midlet.displayRequest = null;
			return request;
		}
	}

	static void bringToFront(Main midlet)
	{
		midlet.display.setCurrent(midlet.screen);
	}

	private void requestDisplay(boolean front)
	{
		synchronized (lock)
		{
			displayRequest = front ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	protected void startApp()
	{
		// The first call builds the display, resources, string table and canvas; a later call
		// after a pause only asks the loop to bring the screen back to the front.
		if (screen == null)
		{
			display = Display.getDisplay(this);
			resourceContext = new Canvas2(this);
			texts = new StringTable(resourceContext, System.getProperty("microedition.locale"));
			for (int i = 0; i < TABLE_PATHS.length; i++)
			{
				// Table i takes the keys from i << 12 on, so table 0 starts at 0, table 1 at 4096
				// and table 2 at 8192.
				texts.setPath(i << 12, TABLE_PATHS[i]);
			}
			screen = new GameCanvasScreen(this);
			display.setCurrent(screen);
		}
		else
		{
			requestDisplay(true);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// Once the loop runs, releasing is left to the loop's exit path so the root is destroyed
		// first; before that, nothing else would release.
		if (screen != null && GameCanvasScreen.isStarted(screen))
		{
			// The loop destroys the root and then calls onGameEnded.
			screen.requestExit();
		}
		else
		{
			release();
		}
	}

	/**
	 * Called on the loop thread once the loop has ended.
	 */
	void onGameEnded()
	{
		if (release())
		{
			notifyDestroyed();
		}
	}

	private boolean release()
	{
		synchronized (lock)
		{
			// Only the first call releases and returns true, so a destroy request and the loop's
			// end never detach the client twice.
			if (ended)
			{
				return false;
			}
			ended = true;
		}
		// rules is written on the worker thread, so it is read once into a local.
		Rules r = rules;
		if (r != null)
		{
			r.setClient(null);
		}
		return true;
	}

	/**
	 * Called on the loop thread once the root exists: the login runs on a worker thread.
	 */
	void startSession(Canvas2 canvas)
	{
		this.canvas = canvas;
		new Worker(this, false).start();
	}

	/** The status text of the last failed login, or null. */
	public String getStatus()
	{
		return status;
	}

	/**
	 * Builds the play screen and Rules, connects and logs in. On acceptance the screen goes to the
	 * loop; a failing account or a refused login shows a status and sends the screen nowhere.
	 */
	public void onPacket(MessageBuffer ignored)
	{
		PlayerRecord profile = new PlayerRecord();
		profile.setUsername(getAppProperty(PROPERTY_USERNAME));
		profile.password = getAppProperty(PROPERTY_PASSWORD);
		try
		{
			String number = getAppProperty(PROPERTY_NUMBER);
			// A missing number counts as 0, and an unparsable one is passed on as -1 for the
			// credential check.
			profile.number = number == null ? 0 : Integer.parseInt(number.trim());
		}
		catch (NumberFormatException e)
		{
			profile.number = -1;
		}
		byte check = profile.validateCredentials();
		if (check != 0)
		{
			// Nothing is sent for an account that fails the check.
			showStatus("[" + check + "]");
			return;
		}

		// Screens of at least 176 x 208 pixels get GameScreen; smaller ones get MenuScreen.
		BaseScreen play = canvas.getScreenWidth() >= 176 && canvas.getScreenHeight() >= 208
				? (BaseScreen) new GameScreen(canvas)
				: (BaseScreen) new MenuScreen(canvas);
		ConnectionManager manager = new ConnectionManager(resourceContext, this);
		Rules session = new Rules(texts, manager, play);
		rules = session;

		// The login is built apart from the connection so that the same packet can be sent and
		// then kept as the session's owner packet.
		MessageBuffer login = new MessageBuffer(false, false, false, false);
		login.begin((short) 3025, null);
		login.writeRaw((byte) 0).writeRaw((byte) 0).writeRaw((byte) 0).writeRaw((byte) 0)
				.writeRaw((byte) 0).writeRaw((byte) 0)
				.writeIntValue(profile.number).writeIntValue(0)
				.writeObject(profile.username).writeObject(profile.password)
				.writeObject(locale()).writeObject("");

		MessageBuffer client = null;
		try
		{
			HostPort endpoint = new HostPort(getAppProperty(PROPERTY_SERVER));
			client = new MessageBuffer(manager.open(endpoint), manager.getContext());
			client.beginCommand(login.opcode).copyFrom(login).send();
			// A non-null reply means the login was refused. When no data arrives, a stand-alone
			// MessageBuffer(1, 0) takes its place, so silence counts as a refusal too.
			MessageBuffer reply = client.waitForData() ? client.readPacket(1) : new MessageBuffer(1, 0);
			if (reply != null)
			{
				client.resetChannel();
				showStatus(reply.nameForState(texts));
				return;
			}
			// The session gets the client only after acceptance, and only then is the play screen
			// handed to the loop.
			session.setOwnerPacket(login).setPlayerName(profile.username).setReplay(profile)
					.setEndpoint(endpoint).setClient(client);
			GameCanvasScreen.storePendingTask(screen, play);
		}
		catch (Exception e)
		{
			// Any failure, including an unreadable server property, ends in the same generic
			// status text.
			Canvas2.log((byte) 2, 1280263751, e);
			if (client != null)
			{
				client.resetChannel();
			}
			showStatus(new MessageBuffer(1, 0).nameForState(texts));
		}
	}

	private static String locale()
	{
		String locale = System.getProperty("microedition.locale");
		return locale == null ? "" : locale;
	}

	private void showStatus(String text)
	{
		status = text;
		Alert alert = new Alert(null, text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// The alert stays until it is dismissed, and then the display returns to the game screen.
		display.setCurrent(alert, screen);
	}
}
