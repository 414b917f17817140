package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * One class whose role is picked by its constructor:
 * <ul>
 * <li>static helpers (math, text, bytes and IO, errors, logging);</li>
 * <li>{@link #Canvas2(MIDlet)}: the resource context (JAR resources, settings, record-store storage);</li>
 * <li>{@link #Canvas2(Canvas2, Surface, int)} then {@link #initialize()}: the per-frame rendering context
 * (clip stack, origin, fonts, frames drawn by id);</li>
 * <li>{@link #Canvas2(int)}: a hashtable;</li>
 * <li>{@link #Canvas2(Object)}: a list of message handlers that builds messages sent to all of them.</li>
 * </ul>
 * Anchors used by the drawing calls: 0 top-left, 1 horizontal centre, 2 vertical centre, 4 right,
 * 8 bottom, 16 text baseline.
 */
public final class Canvas2 implements MessageSink
{
	// ------------------------------------------------------------------ anchors
	private static final int ANCHOR_HCENTER = 1;
	private static final int ANCHOR_VCENTER = 2;
	private static final int ANCHOR_RIGHT = 4;
	private static final int ANCHOR_BOTTOM = 8;
	private static final int ANCHOR_BASELINE = 16;

	/** Log levels below this are not printed (0 trace, 1 warning, 2 error, 3 fatal). */
	private static final byte LOG_THRESHOLD = 1;

	/** Largest packed image data accepted; the PNG builder holds one image at a time. */
	private static final int PNG_BUFFER = 16000;

	/** Record-store names used by the resource context. */
	private static final String TILE_STORE = "tiles";
	private static final String REPLAY_STORE = "replays";

	/** Bytes of one stored minimap chunk (16 x 16 tiles, one nibble each). */
	private static final int TILE_CHUNK = 128;

	// ------------------------------------------------------------------ resource context
	private MIDlet midlet;

	/** The resource stream currently open (set by the stream itself, cleared on its close). */
	InputStream openStream;

	private MessageBuffer tileStore;
	private MessageBuffer replayStore;

	// ------------------------------------------------------------------ rendering context
	/** The surface's Graphics, with the current origin and clip applied. */
	public Graphics graphics;

	private Canvas2 context;
	private Surface surface;
	private int alphaLevels;

	private int screenWidth;
	private int screenHeight;
	private boolean fullRepaint;

	// origin (absolute) and current clip (absolute, inclusive edges; empty when left > right)
	private int originX;
	private int originY;
	private int clipLeft;
	private int clipTop;
	private int clipRight;
	private int clipBottom;
	private int[] clipStack;
	private int clipDepth;
	private Widget clipView;

	// region drawn during the frame (absolute, inclusive), pushed to the surface by endFrame
	private int dirtyLeft;
	private int dirtyTop;
	private int dirtyRight;
	private int dirtyBottom;

	private Font[] fonts;

	// frame id -> Component (null: blank), and key -> Short frame id
	private Vector frames;
	private Hashtable frameIds;
	private MessageBuffer pngBuilder;
	private short[] tileFrames;
	private int[] shadeRow;

	// ------------------------------------------------------------------ hashtable
	private Hashtable table;

	// ------------------------------------------------------------------ handler list
	private Object owner;
	private Vector handlers;

	/**
	 * The resource context of the MIDlet: its JAR resources, application properties and record
	 * stores.
	 */
	public Canvas2(MIDlet midlet)
	{
		this.midlet = midlet;
	}

	/**
	 * The rendering context over a surface; {@link #initialize()} must be called before use.
	 * context is the resource context images and resources are read through.
	 */
	public Canvas2(Canvas2 context, Surface surface, int alphaLevels)
	{
		this.context = context;
		this.surface = surface;
		this.alphaLevels = alphaLevels;
	}

	/**
	 * A hashtable with the given initial capacity.
	 */
	public Canvas2(int capacity)
	{
		this.table = new Hashtable(capacity);
	}

	/**
	 * A handler list; messages it builds are delivered to every handler with owner as sender.
	 */
	public Canvas2(Object owner)
	{
		this.owner = owner;
		this.handlers = new Vector();
	}

	// ================================================================== static: math

	public static int clamp(int value, int min, int max)
	{
		return Math.min(Math.max(value, min), max);
	}

	/** Inclusive at both ends. */
	public static boolean inRange(int value, int min, int max)
	{
		return value >= min && value <= max;
	}

	/** value modulo count in 0..count-1, also for negative values; 0 when count is not positive. */
	public static int wrap(int value, int count)
	{
		// wrap(-1, 4) is 3 and wrap(5, 4) is 1.
		if (count <= 0)
			return 0;
		int result = value % count;
		return result < 0 ? result + count : result;
	}

	public static int sign(int value)
	{
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	/** a + (b - a) * value / max. */
	public static int interpolate(int a, int b, int value, int max)
	{
		// max must not be 0. The product is formed before dividing, so interpolate(10, 20, 1, 4)
		// is 12, rounded toward zero.
		return a + (b - a) * value / max;
	}

	/** Exactly -1, 0 or 1. */
	public static int compare(int a, int b)
	{
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public static int bit(byte bits, int index)
	{
		return (bits >> index) & 1;
	}

	/** A copy of array with front zeros before it and back zeros after it. */
	public static short[] expand(short[] array, int front, int back)
	{
		// front and back must not be negative.
		short[] result = new short[front + array.length + back];
		System.arraycopy(array, 0, result, front, array.length);
		return result;
	}

	/** Stable sort of array[from..to) by comparer. */
	public static void sort(Object[] array, int from, int to, Comparer comparer)
	{
		for (int i = from + 1; i < to; i++)
		{
			Object item = array[i];
			int j = i - 1;
			// The strict > 0 test never moves an item past an equal one, which keeps the sort
			// stable.
			while (j >= from && comparer.compare(array[j], item) > 0)
			{
				array[j + 1] = array[j];
				j--;
			}
			array[j + 1] = item;
		}
	}

	// ================================================================== static: text

	public static String[] split(String text, char separator)
	{
		// The result has one part more than there are separators and keeps empty parts: "a,,b"
		// gives "a", "", "b", and "" gives one empty part.
		int count = 1;
		for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, i + 1))
			count++;
		String[] parts = new String[count];
		int start = 0;
		for (int k = 0; k < count - 1; k++)
		{
			int end = text.indexOf(separator, start);
			parts[k] = text.substring(start, end);
			start = end + 1;
		}
		parts[count - 1] = text.substring(start);
		return parts;
	}

	/** Null-safe equality. */
	public static boolean sameText(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Whether a string table's language fits the locale: the same tag, or the locale starts with
	 * the language followed by '-' or '_' ("en" fits "en-US"); case is ignored.
	 */
	public static boolean matches(String language, String locale)
	{
		String lang = language.toLowerCase();
		String loc = locale.toLowerCase();
		if (loc.equals(lang))
			return true;
		// "en" does not fit "eng", because the next character must be '-' or '_'.
		if (loc.length() > lang.length() && loc.startsWith(lang))
		{
			char c = loc.charAt(lang.length());
			return c == '-' || c == '_';
		}
		return false;
	}

	/** Length, 0 for null. */
	public static int length(String text)
	{
		return text == null ? 0 : text.length();
	}

	public static String numberText(int value)
	{
		return String.valueOf(value);
	}

	public static Object box(int value)
	{
		return new Integer(value);
	}

	public static Object box(boolean value)
	{
		return value ? Boolean.TRUE : Boolean.FALSE;
	}

	// ================================================================== static: bytes and IO

	public static String readString(DataInputStream input) throws IOException
	{
		return input.readUTF();
	}

	/** Reads exactly length bytes; any failure ends as an EOFException. */
	public static void readFully(DataInputStream input, byte[] buffer, int offset, int length) throws EOFException
	{
		try
		{
			// read may return fewer bytes than asked for, so it repeats until length bytes have
			// arrived.
			while (length > 0)
			{
				int count = input.read(buffer, offset, length);
				if (count < 0)
					throw new EOFException();
				offset += count;
				length -= count;
			}
		}
		catch (EOFException e)
		{
			// An EOFException is rethrown as it is, so only other IOExceptions get wrapped.
			throw e;
		}
		catch (IOException e)
		{
			throw new EOFException(e.toString());
		}
	}

	/** One char per byte, unsigned (the inverse of MessageBuffer.writeString). */
	public static String decode(byte[] bytes, int offset, int length)
	{
		char[] chars = new char[length];
		for (int i = 0; i < length; i++)
			chars[i] = (char) (bytes[offset + i] & 0xff);
		return new String(chars);
	}

	/** Swaps the two bytes: the wire and the ring keep a length little-endian, DataInputStream reads big-endian. */
	public static short decodeShort(short value)
	{
		// Example: 0x1234 becomes 0x3412. The mask after >> 8 removes the sign extension.
		return (short) ((value & 0xff) << 8 | (value >> 8 & 0xff));
	}

	public static void fill(byte[] array, int offset, int count, byte value)
	{
		for (int i = offset, end = offset + count; i < end; i++)
			array[i] = value;
	}

	/** True when the failure only means that the stream or socket was closed. */
	public static boolean isClosedError(IOException e)
	{
		if (e instanceof EOFException)
			return true;
		String text = e.getMessage();
		if (text == null)
			return false;
		text = text.toLowerCase();
		// The message is matched without regard to case; a null message never counts as closed.
		return text.indexOf("closed") >= 0 || text.indexOf("reset") >= 0 || text.indexOf("broken pipe") >= 0;
	}

	// ================================================================== static: misc

	/** Sleeps; an interrupt just ends the sleep. */
	public static void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// ends the sleep early
		}
	}

	/** Called before a long command sequence starts; nothing needs doing. */
	public static void touch()
	{
	}

	// ================================================================== static: errors

	/** Text of a message: the numeric id and the details that are present. */
	public static String message(int id, String detail, String extra)
	{
		StringBuffer text = new StringBuffer().append('#').append(id);
		if (detail != null)
			text.append(": ").append(detail);
		if (extra != null)
			text.append(" (").append(extra).append(')');
		return text.toString();
	}

	public static RuntimeException error(int id)
	{
		return new RuntimeException(message(id, null, null));
	}

	public static RuntimeException error(int id, String detail)
	{
		return new RuntimeException(message(id, detail, null));
	}

	public static RuntimeException wrap(int id, Throwable cause)
	{
		return new RuntimeException(message(id, null, String.valueOf(cause)));
	}

	public static RuntimeException wrap(int id, String detail, Throwable cause)
	{
		return new RuntimeException(message(id, detail, String.valueOf(cause)));
	}

	// ================================================================== static: logging

	public static boolean isLogging(byte level)
	{
		return level >= LOG_THRESHOLD;
	}

	public static void log(byte level, int id)
	{
		log(level, id, null, null);
	}

	public static void log(byte level, int id, String detail)
	{
		log(level, id, detail, null);
	}

	public static void log(byte level, int id, Throwable cause)
	{
		log(level, id, null, cause);
	}

	/** Prints level, id, detail and cause. */
	public static void log(byte level, int id, String detail, Throwable cause)
	{
		if (!isLogging(level))
			return;
		String name = level <= 0 ? "TRACE" : (level == 1 ? "WARN" : (level == 2 ? "ERROR" : "FATAL"));
		System.out.println(name + " " + message(id, detail, cause == null ? null : cause.toString()));
		// Stack traces are printed only for errors and fatal messages.
		if (cause != null && level >= 2)
			cause.printStackTrace();
	}

	// ================================================================== resources

	/**
	 * Opens the JAR resource "/" + name; kind is not used. The stream is this context's open
	 * stream until it is closed or read to its end.
	 */
	public InputStream openResource(String name, String kind) throws IOException
	{
		// A rendering context has no MIDlet, so it reads through its resource context.
		if (context != null)
			return context.openResource(name, kind);
		InputStream input = openJarResource(name);
		if (input == null)
			throw new IOException(message(1314080325, name, kind));
		return new CloseAwareInputStream(this, input);
	}

	/** Called by the open stream when it is closed. */
	void onStreamClosed()
	{
		openStream = null;
	}

	private static InputStream openJarResource(String name)
	{
		// Class.getResourceAsStream resolves a name without a leading "/" against this class's
		// package, so the slash makes it a path from the JAR root.
		return Canvas2.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
	}

	/** The resource context behind a rendering context (the context itself otherwise). */
	public Canvas2 getResourceContext()
	{
		return context != null ? context : this;
	}

	/** Numeric setting from the application property "Setting-id"; 0 when absent or not a number. */
	public int getSetting(byte id)
	{
		// Example: id 3 reads the property "Setting-3".
		String value = getProperty("Setting-" + id);
		if (value != null)
		{
			try
			{
				return Integer.parseInt(value.trim());
			}
			catch (NumberFormatException e)
			{
				// not a number: default
			}
		}
		return 0;
	}

	/** Whether the application property "Feature-id" is "true" or "1". */
	public boolean isSupported(byte feature)
	{
		String value = getProperty("Feature-" + feature);
		// Surrounding spaces are trimmed and case is ignored, so " TRUE " counts as true.
		return value != null && (value.trim().equals("1") || value.trim().toLowerCase().equals("true"));
	}

	private String getProperty(String key)
	{
		Canvas2 resources = getResourceContext();
		// Only the MIDlet-backed context has properties; hashtables and handler lists read every
		// property as null.
		if (resources.midlet == null)
			return null;
		return resources.midlet.getAppProperty(key);
	}

	/** Stores the finished game's record in the record store "replays", one record per player. */
	public void saveReplay(PlayerRecord record) throws IOException
	{
		Canvas2 resources = getResourceContext();
		if (resources != this)
		{
			resources.saveReplay(record);
			return;
		}
		// The store buffers are shared with the map's worker thread, which loads and saves tiles.
		synchronized (this)
		{
			if (replayStore == null)
				replayStore = new MessageBuffer(REPLAY_STORE, 8);
			String name = record.username == null ? "" : record.username;
			String tag = record.tag == null ? "" : record.tag;
			// The size is 16 bytes, plus 2 per character of name and tag, plus 32. A 5-character
			// name and a 3-character tag give 64.
			MessageBuffer buffer = replayStore.getWriteBuffer(16 + 2 * (name.length() + tag.length()) + 32);
			buffer.writeString(name).writeString(tag).writeInt(record.number).writeShort(record.flags)
					.writeLong(record.serial).writeLong(record.duration).writeByte((byte) (record.enabled ? 1 : 0));
			try
			{
				// Each record key is "R" followed by the player name, so every save for a name
				// uses the same key.
				replayStore.store("R" + name);
			}
			catch (RecordStoreException e)
			{
				throw new IOException(message(1380995648, name, e.toString()));
			}
		}
	}

	/**
	 * Copies the stored 128-byte minimap chunk of (x, y, level) into out; false when none is
	 * stored. Runs on the map's worker thread.
	 */
	public boolean loadTile(int x, int y, int level, MessageBuffer out) throws IOException
	{
		Canvas2 resources = getResourceContext();
		if (resources != this)
			return resources.loadTile(x, y, level, out);
		synchronized (this)
		{
			try
			{
				MessageBuffer chunk = tiles().load(tileKey(x, y, level));
				if (chunk == null)
					return false;
				// At most 128 bytes are copied. A stored record with no bytes reports false.
				int length = Math.min(TILE_CHUNK, chunk.getWritePos());
				out.write(chunk.getRawData(), 0, length);
				return length > 0;
			}
			catch (RecordStoreException e)
			{
				throw new IOException(message(1414284364, tileKey(x, y, level), e.toString()));
			}
		}
	}

	/**
	 * Stores the next 128 bytes of in as the minimap chunk of (x, y, level). The bytes are consumed
	 * only when the store succeeds; on an exception they are still in in.
	 */
	public void saveTile(MessageBuffer in, int x, int y, int level) throws IOException
	{
		Canvas2 resources = getResourceContext();
		if (resources != this)
		{
			resources.saveTile(in, x, y, level);
			return;
		}
		synchronized (this)
		{
			byte[] ring = in.getRawData();
			int position = in.getReadPos();
			// The mask relies on the ring length being a power of two, so the read wraps around
			// the end. With 256 bytes and position 200, it reads 200..255 and then 0..71.
			int mask = ring.length - 1;
			byte[] bytes = new byte[TILE_CHUNK];
			for (int i = 0; i < TILE_CHUNK; i++)
				bytes[i] = ring[(position + i) & mask];
			try
			{
				MessageBuffer store = tiles();
				store.getWriteBuffer(TILE_CHUNK).write(bytes, 0, TILE_CHUNK);
				store.store(tileKey(x, y, level));
			}
			catch (RecordStoreException e)
			{
				throw new IOException(message(1414745164, tileKey(x, y, level), e.toString()));
			}
			// The read position moves only after a successful store.
			in.skipBytes(TILE_CHUNK);
		}
	}

	private MessageBuffer tiles()
	{
		if (tileStore == null)
			tileStore = new MessageBuffer(TILE_STORE, 64);
		return tileStore;
	}

	private static String tileKey(int x, int y, int level)
	{
		// Example: x 3, y 7, level 1 gives "T1_3_7".
		return new StringBuffer().append('T').append(level).append('_').append(x).append('_').append(y).toString();
	}

	// ================================================================== frame, clip, origin

	/**
	 * One-time setup on the loop thread: graphics, fonts, the frame table and the image builder.
	 */
	public void initialize()
	{
		graphics = surface.getGraphics();
		screenWidth = surface.getWidth();
		screenHeight = surface.getHeight();
		fonts = new Font[] {
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
		frames = new Vector();
		frameIds = new Hashtable();
		pngBuilder = new MessageBuffer(PNG_BUFFER);
		// 64 ints hold 16 saved clips before the stack doubles.
		clipStack = new int[64];
		clipView = new Widget(false, false);
		// resetFrame sets the Graphics clip, so it needs graphics and the clip stack set up first.
		resetFrame();
		// the first frame after setup redraws everything
		fullRepaint = true;
	}

	public int getScreenWidth()
	{
		return surface.getWidth();
	}

	public int getScreenHeight()
	{
		return surface.getHeight();
	}

	/** Starts a frame: origin 0,0, the whole screen as clip, nothing drawn yet. */
	public void beginFrame()
	{
		int width = surface.getWidth();
		int height = surface.getHeight();
		if (width != screenWidth || height != screenHeight)
		{
			// the surface's buffer can change with its size (full-screen mode)
			screenWidth = width;
			screenHeight = height;
			graphics = surface.getGraphics();
		}
		resetFrame();
	}

	/** Shows the region drawn during the frame on the surface. */
	public void endFrame()
	{
		fullRepaint = false;
		// Edges are inclusive, so a region from 10 to 19 is flushed as 10 pixels wide. A frame
		// with nothing drawn flushes nothing.
		if (dirtyLeft <= dirtyRight && dirtyTop <= dirtyBottom)
			surface.flushArea(dirtyLeft, dirtyTop, dirtyRight - dirtyLeft + 1, dirtyBottom - dirtyTop + 1);
		resetFrame();
	}

	/** Whether this frame must refresh every widget's resources (first frame after setup). */
	public boolean isFullRepaint()
	{
		return fullRepaint;
	}

	private void resetFrame()
	{
		// Removes any translation left on the Graphics, so its origin matches originX and originY
		// again.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		originX = 0;
		originY = 0;
		clipDepth = 0;
		setClipBounds(0, 0, screenWidth - 1, screenHeight - 1);
		dirtyLeft = 0;
		dirtyTop = 0;
		// right below left marks the region as empty.
		dirtyRight = -1;
		dirtyBottom = -1;
	}

	/**
	 * Mode 0 intersects the clip with the rectangle (local coordinates), other modes replace it
	 * (within the screen). Returns whether the clip is not empty.
	 */
	public boolean clipRect(int x, int y, int width, int height, byte mode)
	{
		int left = x + originX;
		int top = y + originY;
		// Edges are inclusive: width 10 at 0 gives right 9, and width 0 gives right = left - 1,
		// which is empty.
		int right = left + Math.max(0, width) - 1;
		int bottom = top + Math.max(0, height) - 1;
		if (mode == 0)
		{
			left = Math.max(left, clipLeft);
			top = Math.max(top, clipTop);
			right = Math.min(right, clipRight);
			bottom = Math.min(bottom, clipBottom);
		}
		else
		{
			// A replacing clip is bounded only by the screen, not by the current clip.
			left = Math.max(left, 0);
			top = Math.max(top, 0);
			right = Math.min(right, screenWidth - 1);
			bottom = Math.min(bottom, screenHeight - 1);
		}
		setClipBounds(left, top, right, bottom);
		return clipLeft <= clipRight && clipTop <= clipBottom;
	}

	/** Pushes the current clip, for {@link #restoreClip()}. */
	public void saveClip()
	{
		if (clipDepth + 4 > clipStack.length)
		{
			int[] grown = new int[clipStack.length * 2];
			System.arraycopy(clipStack, 0, grown, 0, clipDepth);
			clipStack = grown;
		}
		clipStack[clipDepth++] = clipLeft;
		clipStack[clipDepth++] = clipTop;
		clipStack[clipDepth++] = clipRight;
		clipStack[clipDepth++] = clipBottom;
	}

	/** Pops the clip pushed by the matching {@link #saveClip()}; nothing when none is pushed. */
	public void restoreClip()
	{
		// A restore with nothing saved leaves the clip as it is.
		if (clipDepth >= 4)
		{
			clipDepth -= 4;
			setClipBounds(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
		}
	}

	/** Moves the origin by dx, dy; the clip stays where it is on the screen. */
	public void translate(int dx, int dy, byte mode)
	{
		originX += dx;
		originY += dy;
		graphics.translate(dx, dy);
	}

	/**
	 * The current clip in local coordinates (inclusive edges). The rectangle is a snapshot that the
	 * next getClip call overwrites.
	 */
	public Widget getClip()
	{
		// The values are cast to short, so local coordinates must lie within -32768..32767.
		clipView.left = (short) (clipLeft - originX);
		clipView.top = (short) (clipTop - originY);
		clipView.right = (short) (clipRight - originX);
		clipView.bottom = (short) (clipBottom - originY);
		return clipView;
	}

	/** Whether the rectangle (local coordinates) meets the current clip. */
	public boolean isVisibleRect(int x, int y, int width, int height)
	{
		// a zero or negative extent is tested as one pixel, so culling never hides a point
		int left = x + originX;
		int top = y + originY;
		width = Math.max(1, width);
		height = Math.max(1, height);
		// an empty clip (left past right) shows nothing
		return clipLeft <= clipRight && clipTop <= clipBottom
				&& left <= clipRight && left + width - 1 >= clipLeft && top <= clipBottom && top + height - 1 >= clipTop;
	}

	/** Ends a widget's paint: its clip area counts as drawn for this frame. */
	public void flush()
	{
		// An empty clip adds nothing to the drawn region.
		if (clipLeft > clipRight || clipTop > clipBottom)
			return;
		if (dirtyLeft > dirtyRight || dirtyTop > dirtyBottom)
		{
			dirtyLeft = clipLeft;
			dirtyTop = clipTop;
			dirtyRight = clipRight;
			dirtyBottom = clipBottom;
		}
		else
		{
			dirtyLeft = Math.min(dirtyLeft, clipLeft);
			dirtyTop = Math.min(dirtyTop, clipTop);
			dirtyRight = Math.max(dirtyRight, clipRight);
			dirtyBottom = Math.max(dirtyBottom, clipBottom);
		}
	}

	private void setClipBounds(int left, int top, int right, int bottom)
	{
		clipLeft = left;
		clipTop = top;
		clipRight = right;
		clipBottom = bottom;
		if (left > right || top > bottom)
			graphics.setClip(left - originX, top - originY, 0, 0);
		else
			graphics.setClip(left - originX, top - originY, right - left + 1, bottom - top + 1);
	}

	// ================================================================== shapes

	public void fillRect(int color, int x, int y, int width, int height)
	{
		// Graphics.setColor takes 24-bit RGB, so any alpha byte is dropped.
		graphics.setColor(color & 0xffffff);
		graphics.fillRect(x, y, width, height);
	}

	/** Outline covering width x height pixels. */
	public void drawRect(int color, int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;
		graphics.setColor(color & 0xffffff);
		// Graphics.drawRect covers width + 1 pixels, hence the -1.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public void drawLine(int color, int x1, int y1, int x2, int y2)
	{
		graphics.setColor(color & 0xffffff);
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Shadow: a half-transparent black overlay where the device blends alpha, otherwise every
	 * second line black.
	 */
	public void darkenRect(int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
			return;
		// Only a device with more than two alpha levels gets the blended overlay.
		if (alphaLevels > 2)
		{
			if (shadeRow == null || shadeRow.length < width)
			{
				// One row of half-alpha black (alpha 0x80) is built at least as wide as the screen
				// and reused for every later call.
				shadeRow = new int[Math.max(width, screenWidth)];
				for (int i = 0; i < shadeRow.length; i++)
					shadeRow[i] = 0x80000000;
			}
			for (int row = 0; row < height; row++)
				graphics.drawRGB(shadeRow, 0, width, x, y + row, width, 1, true);
		}
		else
		{
			graphics.setColor(0);
			// Lines fall on even y values, so neighbouring shaded areas keep the same stripe
			// pattern.
			for (int row = y & 1; row < height; row += 2)
				graphics.drawLine(x, y + row, x + width - 1, y + row);
		}
	}

	// ================================================================== text

	private Font font(byte id)
	{
		// Fonts 0..3 are small plain, small bold, medium plain and medium bold; any other id uses
		// font 0.
		return id >= 0 && id < fonts.length ? fonts[id] : fonts[0];
	}

	/** Width of text[offset, offset + length); length 0 means to the end of the text. */
	public int measureText(byte mode, byte font, String text, int offset, int length)
	{
		if (length <= 0)
			length = text.length() - offset;
		// An offset at or past the end of the text measures 0.
		if (length <= 0)
			return 0;
		return font(font).substringWidth(text, offset, length);
	}

	/** what 2: line height, 3: baseline position (ascent); other values give the line height. */
	public int getFontMetric(byte what, byte font)
	{
		Font f = font(font);
		return what == 3 ? f.getBaselinePosition() : f.getHeight();
	}

	/** Text with its top-left corner at x, y. */
	public void drawText(byte font, String text, int color, int x, int y)
	{
		drawText(font, text, color, x, y, 0);
	}

	/** Text placed by the anchor bits of this class (1 centre, 4 right, 2 middle, 8 bottom, 16 baseline). */
	public void drawText(byte font, String text, int color, int x, int y, int anchor)
	{
		if (text == null)
			return;
		Font f = font(font);
		graphics.setFont(f);
		graphics.setColor(color & 0xffffff);
		// The centre bit wins over the right bit.
		int horizontal = (anchor & ANCHOR_HCENTER) != 0 ? Graphics.HCENTER
				: ((anchor & ANCHOR_RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT);
		int vertical = Graphics.TOP;
		if ((anchor & ANCHOR_BASELINE) != 0)
			vertical = Graphics.BASELINE;
		else if ((anchor & ANCHOR_BOTTOM) != 0)
			vertical = Graphics.BOTTOM;
		else if ((anchor & ANCHOR_VCENTER) != 0)
			y -= f.getHeight() >> 1;
		graphics.drawString(text, x, y, horizontal | vertical);
	}

	public void drawTextRange(byte font, String text, int offset, int length, int color, int x, int y)
	{
		graphics.setFont(font(font));
		graphics.setColor(color & 0xffffff);
		graphics.drawSubstring(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// ================================================================== frames

	/** Frame of the named image (a resource name such as "Hand", or a label's text). */
	public short getImageId(String name)
	{
		if (name == null)
			return -1;
		return frameFor(name);
	}

	/** Frame of inline text icon index (chars U+00B0..U+00C3 give 0..19). */
	public short resolveIcon(int index)
	{
		return frameFor("icon" + index);
	}

	/** Frame of a fixed interface icon. */
	public short getIconFrame(int number)
	{
		return frameFor("ui" + number);
	}

	/** Frame of a server item id. */
	public short getItemIcon(short item)
	{
		return frameFor("item" + item);
	}

	/** Frame of a server map tile id (ids 0..4095 are cached by number, as the map asks every frame). */
	public short resolveTile(short tile)
	{
		if (tile < 0 || tile >= 4096)
			return frameFor("tile" + tile);
		if (tileFrames == null)
		{
			tileFrames = new short[4096];
			for (int i = 0; i < tileFrames.length; i++)
				tileFrames[i] = -2;
		}
		short frame = tileFrames[tile];
		if (frame == -2)
			tileFrames[tile] = frame = frameFor("tile" + tile);
		return frame;
	}

	/** Frame of a timed map object's animation. */
	public short getSprite(byte type, byte frame)
	{
		return frameFor("obj" + type + "_" + frame);
	}

	/** Frame of a unit sprite in a stance. */
	public short getSpriteFrame(short sprite, byte stance, byte index)
	{
		return frameFor("unit" + sprite + "_" + stance + "_" + index);
	}

	public int getFrameWidth(short frame)
	{
		// An out-of-range id has size 0, and a blank frame has size 1.
		if (frame < 0 || frame >= frames.size())
			return 0;
		Component image = (Component) frames.elementAt(frame);
		return image == null ? 1 : image.getWidth();
	}

	public int getFrameHeight(short frame)
	{
		if (frame < 0 || frame >= frames.size())
			return 0;
		Component image = (Component) frames.elementAt(frame);
		return image == null ? 1 : image.getHeight();
	}

	/** Draws the frame with its top-left corner at x, y; -1 and blank frames draw nothing. */
	public void drawFrame(short frame, int x, int y)
	{
		if (frame < 0 || frame >= frames.size())
			return;
		Component image = (Component) frames.elementAt(frame);
		if (image != null)
			image.draw(this, x, y);
	}

	/** Draws the frame placed by the anchor bits of this class (1 centre, 2 middle, 4 right, 8 bottom). */
	public void drawImage(short frame, int x, int y, int anchor)
	{
		if (frame < 0 || frame >= frames.size())
			return;
		Component image = (Component) frames.elementAt(frame);
		if (image == null)
			return;
		if ((anchor & ANCHOR_HCENTER) != 0)
			x -= image.getWidth() >> 1;
		else if ((anchor & ANCHOR_RIGHT) != 0)
			x -= image.getWidth();
		if ((anchor & ANCHOR_VCENTER) != 0)
			y -= image.getHeight() >> 1;
		else if ((anchor & ANCHOR_BOTTOM) != 0)
			y -= image.getHeight();
		image.draw(this, x, y);
	}

	/** An off-screen double-buffered bitmap. */
	public Bitmap createBitmap(int width, int height)
	{
		return new Bitmap(width, height, true);
	}

	/**
	 * The frame id of an image key, loading the image "/img/" + key + ".img" on first use. A
	 * missing or broken image gives a blank frame.
	 */
	private synchronized short frameFor(String key)
	{
		Short known = (Short) frameIds.get(key);
		if (known != null)
			return known.shortValue();
		// The new id is the frame count, so every id is its index in frames. Both tables change
		// under the same lock.
		short id = (short) frames.size();
		// A failed load is stored as a blank frame, so it is not tried again.
		frames.addElement(loadImage(key));
		frameIds.put(key, new Short(id));
		return id;
	}

	private Component loadImage(String key)
	{
		InputStream input = openJarResource("/img/" + key + ".img");
		if (input == null)
		{
			log((byte) 1, 1229800781, key);
			return null;
		}
		try
		{
			// The single builder is used only under frameFor's lock, and readPos gives the length
			// of the built image.
			pngBuilder.buildPng(input);
			return new ImageSprite(Image.createImage(pngBuilder.getBuffer(), 0, pngBuilder.readPos));
		}
		catch (Throwable e)
		{
			log((byte) 1, 1229800770, key, e);
			return null;
		}
		finally
		{
			try
			{
				input.close();
			}
			catch (IOException e)
			{
				// nothing to release
			}
		}
	}

	// ================================================================== hashtable

	public Object get(Object key)
	{
		return table.get(key);
	}

	public Object put(Object key, Object value)
	{
		return table.put(key, value);
	}

	public Object remove(Object key)
	{
		return table.remove(key);
	}

	public void clear()
	{
		table.clear();
	}

	public int size()
	{
		return table.size();
	}

	/** The keys as a list (read with getRight() and getChild(i)). */
	public Widget keys()
	{
		Widget list = new Widget(table.size());
		for (Enumeration e = table.keys(); e.hasMoreElements();)
			list.addChild(e.nextElement());
		return list;
	}

	// ================================================================== handler list

	public void add(MessageHandler handler)
	{
		synchronized (handlers)
		{
			// A handler that is added twice is kept once.
			if (!handlers.contains(handler))
				handlers.addElement(handler);
		}
	}

	public void remove(MessageHandler handler)
	{
		synchronized (handlers)
		{
			handlers.removeElement(handler);
		}
	}

	/** A new message with the opcode; its send() delivers it to every handler. */
	public MessageBuffer newMessage(short opcode)
	{
		return new MessageBuffer(false, false, false, false).begin(opcode, this);
	}

	/** Delivers a sent message to every handler, with the owner as sender. */
	public void onMessage(MessageBuffer message)
	{
		Object[] targets;
		synchronized (handlers)
		{
			// Handlers are called on a copy made outside the lock, so they may add or remove
			// handlers while a message is delivered.
			targets = new Object[handlers.size()];
			handlers.copyInto(targets);
		}
		for (int i = 0; i < targets.length; i++)
			((MessageHandler) targets[i]).handle(owner, message);
	}
}
