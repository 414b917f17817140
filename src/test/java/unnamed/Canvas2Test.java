/*
 * Exercises Canvas2 as a clip stack that follows a moving origin, as an index wrapper, and as a
 * handler list without duplicates that sends its own messages. The clip checks compare Canvas2's
 * own box, whose right and bottom edges are inclusive, with what the translated Graphics reports.
 * Each save is undone by a restore after the matching translation is reversed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class Canvas2Test
{
	/** Graphics clip as x,y,w,h in the Graphics' own (translated) coordinates, plus its origin. */
	private static String state(Graphics g)
	{
		return g.getClipX() + "," + g.getClipY() + "," + g.getClipWidth() + "," + g.getClipHeight()
				+ " @" + g.getTranslateX() + "," + g.getTranslateY();
	}

	private static String local(Widget clip)
	{
		return clip.left + "," + clip.top + ".." + clip.right + "," + clip.bottom;
	}

	@Test
	public void nestedClipsFollowTheOriginAndRestoreInOrder()
	{
		Canvas2 c = Emulator.canvas(100, 80);
		Graphics g = c.graphics;
		c.saveClip();
		assertTrue(c.clipRect(10, 10, 50, 40, (byte) 0));
		c.translate(10, 10, (byte) 1);
		// The clip is kept relative to the new origin, so the box set at 10,10 now starts at 0,0.
		assertEquals("0,0..49,39", local(c.getClip()));
		assertEquals("0,0,50,40 @10,10", state(g));

		c.saveClip();
		c.translate(5, 5, (byte) 1);
		assertTrue(c.clipRect(30, 20, 100, 100, (byte) 0)); // cut by the outer clip
		// Seen from the origin 15,15, the outer clip spans -5,-5..44,34; intersecting it with a
		// box from 30,20 leaves 15 by 15.
		assertEquals("30,20..44,34", local(c.getClip()));
		assertEquals("30,20,15,15 @15,15", state(g));
		c.translate(-5, -5, (byte) 1);
		c.restoreClip();
		assertEquals("0,0..49,39", local(c.getClip()));
		assertEquals("0,0,50,40 @10,10", state(g));

		c.translate(-10, -10, (byte) 1);
		c.restoreClip();
		assertEquals("0,0,100,80 @0,0", state(g));
		c.restoreClip(); // nothing pushed: the clip stays
		assertEquals("0,0,100,80 @0,0", state(g));
	}

	@Test
	public void disjointClipIsEmptyAndReplaceStaysOnScreen()
	{
		Canvas2 c = Emulator.canvas(100, 80);
		c.clipRect(0, 0, 20, 20, (byte) 0);
		// Mode 0 intersects with the current clip, so two boxes that do not overlap leave an empty
		// clip and the call returns false.
		assertFalse(c.clipRect(50, 50, 10, 10, (byte) 0));
		assertEquals(0, c.graphics.getClipWidth() * c.graphics.getClipHeight());
		assertFalse(c.isVisibleRect(0, 0, 100, 80));

		c.translate(20, 10, (byte) 1);
		assertTrue(c.clipRect(-40, -40, 500, 500, (byte) 1)); // mode 1 replaces, within the screen
		// From the origin 20,10 the screen runs from -20,-10 to 79,69, which bounds the oversized
		// request.
		assertEquals("-20,-10..79,69", local(c.getClip()));
		assertEquals("-20,-10,100,80 @20,10", state(c.graphics));
	}

	@Test
	public void wrapGivesAnIndexForNegativeValues()
	{
		assertEquals(2, Canvas2.wrap(7, 5));
		// With n 5, both -1 and -11 map to 4, inside 0..n-1.
		assertEquals(4, Canvas2.wrap(-1, 5));
		assertEquals(0, Canvas2.wrap(-5, 5));
		assertEquals(4, Canvas2.wrap(-11, 5));
		assertEquals(0, Canvas2.wrap(-3, 0));
	}

	@Test
	public void sentMessageReachesEveryHandlerFromTheOwnerUntilRemoved()
	{
		final Object owner = new Object();
		final List got = new ArrayList();
		class Recorder implements MessageHandler
		{
			final String name;
			Recorder(String name) { this.name = name; }
			public void handle(Object source, MessageBuffer message)
			{
				assertSame(owner, source);
				got.add(name + ":" + message.opcode);
			}
		}
		Recorder a = new Recorder("A");
		Recorder b = new Recorder("B");
		Canvas2 list = new Canvas2(owner);
		list.add(a);
		list.add(b);
		list.add(a); // once only
		// Handlers get the message in the order they were added, each with the owner given to the
		// constructor as source.
		list.newMessage((short) 42).send();
		assertEquals("[A:42, B:42]", got.toString());

		got.clear();
		list.remove(a);
		list.newMessage((short) 7).send();
		assertEquals("[B:7]", got.toString());
	}
}
