package syravel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import stubs.GameServer;
import unnamed.BaseScreen;
import unnamed.Canvas2;
import unnamed.Element;
import unnamed.Emulator;
import unnamed.Meter;
import unnamed.Rules;
import unnamed.Widget;

/**
 * Test harness: runs the MIDlet from its own start (syravel.Main, startApp) in-process under
 * MicroEmulator without a display, the way org.microemu.app.Headless does (Common + a no-UI display
 * component + the J2SE device), against the stand-in GameServer on a free port.
 *
 * <pre>
 *   Client c = Client.start(176, 208);          // GameScreen layout; 128x128 gives MenuScreen
 *   c.waitUntil("play screen", () -&gt; c.isPlaying());
 *   c.press("RIGHT");                           // through the device's input method
 *   assertEquals("3027 1", c.received(3027));
 *   c.stop();
 * </pre>
 *
 * One MIDlet runs at a time (MicroEmulator keeps it in static state); launch() stops a previous one.
 * The MIDlet is loaded by the test's own class loader (--usesystemclassloader), so tests see the very
 * instances the emulator runs.
 */
public final class Client
{
	/** Default bound for every wait, ms. */
	public static final long TIMEOUT = 10000;
	/** Time a key is held by press(), ms (two loop ticks). */
	public static final long PRESS_MILLIS = 100;

	/**
	 * The one live Client. MicroEmulator keeps the MIDlet in static state, so launch() stops this
	 * one before starting another.
	 */
	private static Client running;

	public final int width;
	public final int height;
	/** The stand-in server (configure it before launch(); started by launch() if not yet started). */
	public final GameServer server;
	private final boolean ownServer;
	private int port = -1;
	private final LinkedHashMap<String, String> jad = new LinkedHashMap<String, String>();
	private File jadFile;
	private Main midlet;
	/** The record stores of the run (memory); an earlier run's manager given to a new Client survives a restart. */
	private org.microemu.RecordStoreManager recordStores;

	/** A client at that screen size with a fresh stand-in server (not started yet). */
	public Client(int width, int height)
	{
		this(width, height, new GameServer(0), true);
		// Runs after the delegated constructor, which is the first point where the server field is
		// set.
		server.setQuiet(true);
	}

	/** A client at that screen size against a server another Client (or the test) owns. */
	public Client(int width, int height, GameServer server)
	{
		this(width, height, server, false);
	}

	private Client(int width, int height, GameServer server, boolean ownServer)
	{
		this.width = width;
		this.height = height;
		this.server = server;
		this.ownServer = ownServer;
		// The attributes MicroEmulator reads from the .jad. MIDlet-1 names syravel.Main, the class
		// it instantiates and starts.
		jad.put("MIDlet-Name", "Client");
		jad.put("MIDlet-Version", "1.0");
		jad.put("MIDlet-Vendor", "Client");
		jad.put("MIDlet-1", "Client, , syravel.Main");
		jad.put("MicroEdition-Profile", "MIDP-2.0");
		jad.put("MicroEdition-Configuration", "CLDC-1.1");
		jad.put(Main.PROPERTY_USERNAME, "tester");
		jad.put(Main.PROPERTY_PASSWORD, "secret");
		jad.put(Main.PROPERTY_NUMBER, "1");
	}

	/** Starts a fresh server and the MIDlet with the default account (tester / secret / 1). */
	public static Client start(int width, int height) throws Exception
	{
		return new Client(width, height).launch();
	}

	/**
	 * Uses these record stores instead of fresh empty ones (call before launch()): pass recordStores() of an
	 * earlier, stopped Client to run the program again on what it stored (a restart on the same device).
	 */
	public Client recordStores(org.microemu.RecordStoreManager stores)
	{
		recordStores = stores;
		return this;
	}

	/** The record store manager of this run (after launch). */
	public org.microemu.RecordStoreManager recordStores()
	{
		return recordStores;
	}

	/** Sets (or with null removes) an application property of the .jad; call before launch(). */
	public Client set(String key, String value)
	{
		if (value == null)
		{
			jad.remove(key);
		}
		else
		{
			jad.put(key, value);
		}
		return this;
	}

	/** Starts the server if needed, writes the .jad and starts the MIDlet under MicroEmulator. */
	public Client launch() throws Exception
	{
		if (running != null)
		{
			running.stop();
		}
		// A negative port means the server is not started yet. start() returns the port it bound.
		port = server.getPort();
		if (port < 0)
		{
			port = server.start();
		}
		if (!jad.containsKey(Main.PROPERTY_SERVER))
		{
			jad.put(Main.PROPERTY_SERVER, "127.0.0.1:" + port);
		}
		// A fresh file per launch. stop() deletes it, and deleteOnExit covers a run that never
		// reaches stop().
		jadFile = File.createTempFile("client", ".jad");
		jadFile.deleteOnExit();
		Writer out = new OutputStreamWriter(new java.io.FileOutputStream(jadFile), "UTF-8");
		try
		{
			// One "key: value" line per entry, in insertion order, because jad is a LinkedHashMap.
			for (java.util.Map.Entry<String, String> e : jad.entrySet())
			{
				out.write(e.getKey() + ": " + e.getValue() + "\n");
			}
		}
		finally
		{
			out.close();
		}

		Common emulator = Emulator.common();
		// --usesystemclassloader loads Main through the test's own class loader, so reflection
		// here reaches the running instances. --resizableDevice sets the screen size the layout is
		// chosen from.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
				"--propertiesjad", jadFile.getPath(), "--resizableDevice", String.valueOf(width), String.valueOf(height),
				Main.class.getName()));
		if (recordStores != null)
		{
			// initParams keeps a manager that is already set (else it builds the "--rms memory" one)
			emulator.setRecordStoreManager(recordStores);
		}
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		// Read back in every case, so recordStores() returns the manager in use even when none was
		// passed. That lets a later Client restart on it.
		recordStores = emulator.getRecordStoreManager();
		emulator.initMIDlet(true);
		Object current = MIDletBridge.getCurrentMIDlet();
		// Fails at once with the emulator's current MIDlet rather than leaving later waits to time
		// out on a null midlet.
		if (!(current instanceof Main))
		{
			throw new IllegalStateException("MicroEmulator did not start syravel.Main: " + current);
		}
		midlet = (Main) current;
		// Set only after a successful start, so a failed launch leaves no running Client for the
		// next launch to stop.
		running = this;
		return this;
	}

	/**
	 * Destroys the MIDlet (Main.destroyApp(true): the loop exits), waits until it has ended
	 * and the emulator has switched to its launcher, and stops an own server.
	 */
	public void stop()
	{
		try
		{
			// midlet is null when launch failed or never ran; there is then nothing to destroy or
			// await.
			if (midlet != null)
			{
				if (!isEnded())
				{
					// Main.destroyApp itself, not MIDletAccess.destroyApp: the emulator's accessor
					// cancels the display's event thread as soon as destroyApp returns, while the
					// loop may still wait in flushGraphics for it. Main ends through notifyDestroyed.
					midlet.destroyApp(true);
				}
				// Awaited even when the MIDlet had already ended, so the launcher is up before the
				// next launch() starts.
				awaitEnd(TIMEOUT);
			}
		}
		catch (Exception e)
		{
			// best effort
		}
		finally
		{
			// Cleared only when this Client is still the registered one, so stopping an older
			// Client leaves a newer one registered.
			if (running == this)
			{
				running = null;
			}
			// A server passed in by the test is left running, so it can serve the next Client.
			if (ownServer)
			{
				server.stop();
			}
			if (jadFile != null)
			{
				jadFile.delete();
			}
		}
	}

	/**
	 * Waits until the MIDlet has ended (onGameEnded) and MicroEmulator has shown its launcher
	 * (notifyDestroyed starts it on the loop thread; a new launch() must not race with that).
	 */
	public boolean awaitEnd(long ms) throws InterruptedException
	{
		return waitUntil(ms, new Condition()
		{
			public boolean test()
			{
				if (!isEnded())
				{
					return false;
				}
				GameCanvasScreen gcs = canvasScreen();
				if (gcs == null || !GameCanvasScreen.isStarted(gcs))
				{
					return true; // the loop never ran, so notifyDestroyed is never called
				}
				// After the loop has run, the end counts only once MicroEmulator's launcher is
				// current, shows a Displayable, and the root widget is gone.
				Object current = MIDletBridge.getCurrentMIDlet();
				if (!(current instanceof Launcher))
				{
					return false;
				}
				DisplayAccess display = MIDletBridge.getMIDletAccess((Launcher) current).getDisplayAccess();
				return display != null && display.getCurrent() != null && root() == null;
			}
		});
	}

	/** The port the server listens on (after launch). */
	public int port()
	{
		return port;
	}

	// ------------------------------------------------------------------ input (the device's path)

	/**
	 * Presses and releases a device button by name: UP DOWN LEFT RIGHT SELECT (also FIRE) SOFT1 SOFT2,
	 * 0-9, * (ASTERISK), # (POUND). The keys go through the J2SE input method to Display and reach
	 * GameCanvasScreen.keyPressed / keyReleased like a real key press.
	 */
	public Client press(String key) throws InterruptedException
	{
		return hold(key, PRESS_MILLIS);
	}

	/** Presses each key in turn (press + a short pause). */
	public Client press(String... keys) throws InterruptedException
	{
		for (String key : keys)
		{
			press(key);
			// The gap lets the game loop see each release before the next press, so repeated keys
			// are not merged.
			Thread.sleep(PRESS_MILLIS);
		}
		return this;
	}

	/** Holds a button down for that long, then releases it. */
	public Client hold(String key, long millis) throws InterruptedException
	{
		keyDown(key);
		Thread.sleep(millis);
		keyUp(key);
		return this;
	}

	public Client keyDown(String key)
	{
		// The key is identified by the button; '\0' means no character.
		input().buttonPressed(button(key), '\0');
		return this;
	}

	public Client keyUp(String key)
	{
		input().buttonReleased(button(key), '\0');
		return this;
	}

	/** Types a character as the desktop keyboard does (key code = the character). */
	public Client type(char c) throws InterruptedException
	{
		// A null button with the character itself stands for a desktop keyboard key.
		input().buttonPressed(null, c);
		Thread.sleep(PRESS_MILLIS / 2);
		input().buttonReleased(null, c);
		Thread.sleep(PRESS_MILLIS / 2);
		return this;
	}

	public Client type(String text) throws InterruptedException
	{
		for (int i = 0; i < text.length(); i++)
		{
			type(text.charAt(i));
		}
		return this;
	}

	/** The MIDP key code of a device button (e.g. -1 for UP, -5 for SELECT, 49 for "1"). */
	public int keyCode(String key)
	{
		return button(key).getKeyCode();
	}

	private static J2SEInputMethod input()
	{
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(String key)
	{
		// Aliases first: FIRE means SELECT, and * and # map to ASTERISK and POUND. Matching is
		// case-insensitive through toUpperCase.
		String name = key.toUpperCase();
		if (name.equals("FIRE"))
		{
			name = "SELECT";
		}
		else if (name.equals("*"))
		{
			name = "ASTERISK";
		}
		else if (name.equals("#"))
		{
			name = "POUND";
		}
		Device device = DeviceFactory.getDevice();
		for (Object o : device.getButtons())
		{
			J2SEButton b = (J2SEButton) o;
			// A button matches by its name or its functional name. String.valueOf turns a null
			// functional name into the text "null".
			if (name.equals(b.getName()) || name.equals(String.valueOf(b.getFunctionalName())))
			{
				return b;
			}
		}
		throw new IllegalArgumentException("no device button " + key);
	}

	// ------------------------------------------------------------------ waiting

	/** A condition for waitUntil; an exception counts as "not yet". */
	public interface Condition
	{
		boolean test() throws Exception;
	}

	/** Waits up to ms for the condition; returns whether it held. */
	public static boolean waitUntil(long ms, Condition condition) throws InterruptedException
	{
		// The condition is tested before the deadline is checked. With ms of 0 it is therefore
		// still tested once.
		long end = System.currentTimeMillis() + ms;
		while (true)
		{
			try
			{
				if (condition.test())
				{
					return true;
				}
			}
			catch (InterruptedException e)
			{
				// Interrupts are rethrown so a stopping test is not held in the loop. Every other
				// exception only means "not yet".
				throw e;
			}
			catch (Exception e)
			{
				// not yet
			}
			if (System.currentTimeMillis() >= end)
			{
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Waits (TIMEOUT) for the condition and fails the test with the description if it never holds. */
	public void waitUntil(String what, Condition condition) throws InterruptedException
	{
		if (!waitUntil(TIMEOUT, condition))
		{
			// The status and the commands the server received go into the failure message to show
			// how far the run got.
			throw new AssertionError("timed out waiting for: " + what + " (status " + status() + ", server got "
					+ server.received() + ")");
		}
	}

	/** Waits for the play screen: logged in, the screen attached to the root and the map loaded. */
	public Client awaitPlaying() throws InterruptedException
	{
		waitUntil("the play screen", new Condition()
		{
			public boolean test()
			{
				return isPlaying();
			}
		});
		return this;
	}

	/** Lets the loop run for a while (e.g. to see that nothing happens). */
	public static void pause(long ms) throws InterruptedException
	{
		Thread.sleep(ms);
	}

	// ------------------------------------------------------------------ server side

	/** The next not yet awaited command with that id the server received ("3027 1"), or null after TIMEOUT. */
	public String received(int id) throws InterruptedException
	{
		// Consumes the command, so a second call waits for the next one with that id.
		return server.await(id, TIMEOUT);
	}

	/** The next not yet awaited command with that id within ms, or null. */
	public String received(int id, long ms) throws InterruptedException
	{
		return server.await(id, ms);
	}

	/** All commands the server received so far, as text. */
	public List<String> commands()
	{
		return server.received();
	}

	// ------------------------------------------------------------------ client state

	public Main midlet()
	{
		return midlet;
	}

	/** The canvas running the game loop. */
	public GameCanvasScreen canvasScreen()
	{
		// Reflection by field name; these strings must follow the field names in Main and
		// GameCanvasScreen.
		return (GameCanvasScreen) field(midlet, "screen");
	}

	/** The root widget the loop runs (null before the loop starts and after it ends). */
	public Widget root()
	{
		GameCanvasScreen gcs = canvasScreen();
		return gcs == null ? null : (Widget) field(gcs, "game");
	}

	/** The rendering Canvas2 (screen size: getScreenWidth/getScreenHeight). */
	public Canvas2 canvas()
	{
		return (Canvas2) field(midlet, "canvas");
	}

	/** Rules of the session (exists once the account passed the check). */
	public Rules rules()
	{
		return (Rules) field(midlet, "rules");
	}

	/** The play screen (GameScreen at >= 176x208, else MenuScreen), or null. */
	public BaseScreen screen()
	{
		Rules r = rules();
		return r == null ? null : r.getHost();
	}

	/** The play screen's Map (the 15x15 window, units, player), or null. */
	public unnamed.Map map()
	{
		BaseScreen s = screen();
		return s == null ? null : s.getMap();
	}

	/** The status text of a failed login (Main.getStatus), or null. */
	public String status()
	{
		return midlet == null ? null : midlet.getStatus();
	}

	/** The Displayable the emulator shows (the GameCanvasScreen, or an Alert). */
	public Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/** True when the screen is a child of the root. */
	public boolean isAttached()
	{
		Widget root = root();
		BaseScreen s = screen();
		if (root == null || s == null)
		{
			return false;
		}
		for (int i = 0; i < root.getChildCount(); i++)
		{
			if (root.getChildAt(i) == s)
			{
				return true;
			}
		}
		return false;
	}

	/** Logged in (Rules has its client), screen attached and a full window loaded in the Map. */
	public boolean isPlaying()
	{
		Rules r = rules();
		// 15 * 15 = 225: every cell of the Map's window must hold data, not just the first ones to
		// arrive.
		return r != null && r.getClient() != null && isAttached() && loadedCells() == 15 * 15;
	}

	/** How many cells of the Map's window hold data. */
	public int loadedCells()
	{
		unnamed.Map m = map();
		if (m == null)
		{
			return 0;
		}
		Object[] cells = (Object[]) field(m, "cells");
		int n = 0;
		for (Object c : cells)
		{
			if (c != null)
			{
				n++;
			}
		}
		return n;
	}

	/** True once the MIDlet has ended (destroyApp / Rules.quit: onGameEnded ran). */
	public boolean isEnded()
	{
		// Needs a launched MIDlet: a null midlet makes field() throw, which waitUntil treats as
		// not yet.
		return ((Boolean) field(midlet, "ended")).booleanValue();
	}

	/**
	 * Paints what the device shows into an image (the canvas' last flushed frame, or the Alert).
	 */
	public BufferedImage screenshot()
	{
		// The image has the harness's screen size; the display paints whichever Displayable is
		// current.
		J2SEMutableImage image = new J2SEMutableImage(width, height);
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		DisplayAccess display = access.getDisplayAccess();
		display.paint(image.getGraphics());
		return (BufferedImage) image.getImage();
	}

	/** Writes screenshot() as PNG (for looking at a failing test). */
	public File screenshot(String path) throws java.io.IOException
	{
		File file = new File(path);
		ImageIO.write(screenshot(), "png", file);
		return file;
	}

	/** The play screen's bar (Meter) of that mode. */
	public Meter meter(int mode)
	{
		Widget bars = (Widget) field(screen(), "progressBar");
		for (int i = 0; i < bars.getChildCount(); i++)
		{
			Widget w = bars.getChildAt(i);
			// mode is held as a byte field, so it is compared through its Byte value.
			if (w instanceof Meter && ((Byte) field(w, "mode")).byteValue() == mode)
			{
				return (Meter) w;
			}
		}
		throw new IllegalStateException("no meter " + mode);
	}

	/** The level the bar of that mode is moving to. */
	public int target(int mode)
	{
		return ((Integer) field(meter(mode), "target")).intValue();
	}

	/** The texts of the Elements under w (only those on screen if shown). */
	public static List<String> texts(Widget w, boolean shown)
	{
		List<String> out = new ArrayList<String>();
		collect(w, shown, out);
		return out;
	}

	private static void collect(Widget w, boolean shown, List<String> out)
	{
		// Depth-first, with a parent's text before its children's. With shown false, hidden
		// Elements count too.
		if (w instanceof Element && (w.isShown() || !shown) && ((Element) w).getText() != null)
		{
			out.add(((Element) w).getText());
		}
		for (int i = 0; i < w.getChildCount(); i++)
		{
			collect(w.getChildAt(i), shown, out);
		}
	}

	/** The Element under w on screen that shows exactly that text, or null. */
	public static Element shown(Widget w, String text)
	{
		if (w instanceof Element && w.isShown() && text.equals(((Element) w).getText()))
		{
			return (Element) w;
		}
		for (int i = 0; i < w.getChildCount(); i++)
		{
			Element found = shown(w.getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** Reads a field (any visibility, declared in the class or a superclass) by reflection. */
	public static Object field(Object target, String name)
	{
		// The first class up the chain that declares the name wins, so a subclass field hides a
		// same-named superclass field.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			}
			catch (NoSuchFieldException e)
			{
				// look further up
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + target.getClass().getName());
	}
}
