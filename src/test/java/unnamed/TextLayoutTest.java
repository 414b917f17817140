/*
 * Checks TextLayout measurement against the emulator canvas: a blank joins words on one line, each
 * line break adds a line, and a word that passes the available width wraps at the blank. Expected
 * sizes are built from the canvas's own metrics, so the tests hold for any font.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextLayoutTest
{
	@Test
	public void blankJoinsWordsOnALineAndLineBreakStartsANewOne()
	{
		Canvas2 canvas = Emulator.canvas(176, 208);
		// Font metric 2 of font 0 serves as the height of one text line in every assertion below.
		int line = canvas.getFontMetric((byte) 2, (byte) 0);
		int a = canvas.measureText((byte) 0, (byte) 0, "a", 0, 0);
		int b = canvas.measureText((byte) 0, (byte) 0, "b", 0, 0);

		TextLayout blank = TextLayout.parse("a b").prepare(canvas, (byte) 0);
		assertEquals(line, blank.getHeight());
		assertEquals(a + 4 + b, blank.getWidth()); // a blank token is 4 wide

		TextLayout broken = TextLayout.parse("a\nb").prepare(canvas, (byte) 0);
		assertEquals(2 * line, broken.getHeight());
		assertEquals(Math.max(a, b), broken.getWidth());

		// The empty line between the two breaks still costs a full line height: 3 lines.
		assertEquals(3 * line, TextLayout.parse("a\n\nb").prepare(canvas, (byte) 0).getHeight());
	}

	@Test
	public void wordsThatDoNotFitWrapAtTheBlank()
	{
		Canvas2 canvas = Emulator.canvas(176, 208);
		int line = canvas.getFontMetric((byte) 2, (byte) 0);
		int word = canvas.measureText((byte) 0, (byte) 0, "word", 0, 0);
		// The width word + 4 holds one "word" plus the 4-wide blank, so the second "word" cannot
		// join the first line.
		TextLayout text = TextLayout.parse("word word").prepare(canvas, (byte) 0).setAvailableWidth(word + 4);
		assertEquals(2 * line, text.getHeight());
		assertEquals(word, text.getWidth()); // "word " fits the first line; its trailing blank does not count
	}
}
