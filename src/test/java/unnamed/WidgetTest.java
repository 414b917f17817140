/*
 * Exercises Widget grid layout, key routing, ListView and Grid on a root built over a 100 x 80
 * emulator canvas. Layout tests build a small tree, call runLayout on the root and read each
 * position and size back through at. The key test sends keys through the root to Probe widgets,
 * which log each hook they are asked and so show the order keys travel from the focused leaf
 * upward. The list and grid tests drive edge cases: selecting past the visible rows, clearing,
 * flagging every row, and a grouped grid whose partner was destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WidgetTest
{
	private static Widget root()
	{
		// The root takes its 100-pixel width from the canvas; the growing and shrinking cases
		// below are computed against it.
		return new Widget(new Layout() { }, Emulator.canvas(100, 80), new MessageBuffer(16));
	}

	private static Widget box(int width, int height)
	{
		return new Widget().setPreferredSize(width, height);
	}

	/** "x,y wxh" after layout: position in the parent and laid-out size. */
	private static String at(Widget w)
	{
		return w.getPosition((byte) 0) + "," + w.getPosition((byte) 1) + " " + w.getLayoutSize((byte) 0) + "x" + w.getLayoutSize((byte) 1);
	}

	@Test
	public void growingCellTakesTheSpareWidthAndNestedChildIsCentred()
	{
		Widget root = root();
		Widget fixed = box(30, 20);
		Widget panel = new Widget().setGridCell(1, 0).setGrowable(true, false).setFillCell(true, true);
		Widget inner = box(10, 10).setGrowable(true, true); // its cell grows, the box keeps its size
		panel.appendChild(inner);
		root.appendChild(fixed).appendChild(panel);
		root.runLayout();

		assertEquals("0,0 30x20", at(fixed));
		assertEquals("30,0 70x20", at(panel)); // grows to the screen's 100, fills the row's 20
		assertEquals("30,5 10x10", at(inner));
		// Absolute x adds the panel's 30 to the inner box's own 30, giving 60.
		assertEquals(60, inner.getAbsolutePosition((byte) 0));

		root.removeChild(fixed); // the freed column goes to the growing cell
		root.runLayout();
		assertEquals("0,0 100x10", at(panel));
		// The panel now spans 100 and the row shrinks to inner's 10; inner is centred at (100 -
		// 10) / 2 = 45.
		assertEquals("45,0 10x10", at(inner));
	}

	@Test
	public void shortfallIsTakenByTheOneShrinkingCell()
	{
		Widget root = root();
		Widget wide = box(80, 10).setShrinkable(true, false);
		root.appendChild(wide).appendChild(box(40, 10).setGridCell(1, 0));
		root.runLayout();
		// Preferred widths 80 + 40 = 120 exceed 100 by 20, so the one shrinkable cell gives it up:
		// 80 - 20 = 60.
		assertEquals("0,0 60x10", at(wide));

		root.appendChild(box(30, 10).setGridCell(2, 0).setShrinkable(true, false));
		// With two shrinkable cells in the row, runLayout is expected to throw a RuntimeException.
		try
		{
			root.runLayout();
			fail("two shrinking cells");
		}
		catch (RuntimeException expected)
		{
		}
	}

	/** Records which widget's key hook was asked, and answers true for its own keys. */
	static final class Probe extends Widget
	{
		final String name;
		final String keys;
		final StringBuffer log;

		Probe(String name, String keys, StringBuffer log)
		{
			this.name = name;
			this.keys = keys;
			this.log = log;
		}

		private boolean ask(String hook, char key)
		{
			log.append(name).append('.').append(hook).append(' ');
			return keys.indexOf(key) >= 0;
		}

		/**
		 * A key code is turned into a digit character by adding '0', so key 1 matches "1" in keys.
		 */
		protected boolean onKeyDown(byte key) { return ask("enter", (char) ('0' + key)); }
		protected boolean onKeyUp(byte key) { return ask("leave", (char) ('0' + key)); }
		protected boolean onChar(char c) { return ask("char", c); }
	}

	@Test
	public void keysReachTheFocusedLeafFirstThenItsAncestors()
	{
		StringBuffer log = new StringBuffer();
		Widget root = root();
		Probe panel = new Probe("panel", "2", log);
		Probe leaf = new Probe("leaf", "1x", log);
		Probe other = new Probe("other", "", log);
		root.appendChild(panel);
		panel.appendChild(leaf).appendChild(other.setGridCell(0, 1));
		leaf.setFocused(true);
		assertTrue(leaf.isFocused());

		assertTrue(root.isDown((byte) 1));
		assertEquals("leaf.enter ", log.toString());
		log.setLength(0);
		// Key 2 is not in the leaf's keys, so it goes on to panel, which accepts it.
		assertTrue(root.isDown((byte) 2));
		assertEquals("leaf.enter panel.enter ", log.toString());
		log.setLength(0);
		assertFalse(root.isUp((byte) 3));
		assertEquals("leaf.leave panel.leave ", log.toString());
		log.setLength(0);
		assertTrue(root.accepts('x'));
		assertEquals("leaf.char ", log.toString());

		log.setLength(0);
		other.setFocused(true); // moving the focus releases the old leaf
		assertFalse(leaf.isFocused());
		// Key 1 now reaches other, which accepts nothing, then panel, which only takes 2, so
		// isDown returns false.
		assertFalse(root.isDown((byte) 1));
		assertEquals("other.enter panel.enter ", log.toString());
	}

	/** A list of rows rows with capacity row nodes, laid out in root. */
	private static ListView list(Widget root, int rows, int capacity)
	{
		ListView list = new ListView();
		list.setColumns(0).setItemFactory(Widget.fillPool(new Widget(capacity), box(20, 10)), capacity);
		root.appendChild(list);
		list.setRowCount(rows).refresh(true);
		root.runLayout();
		return list;
	}

	/**
	 * The timeout makes the test fail, not hang, if key handling keeps looking for a row when all
	 * rows carry flag 2.
	 */
	@Test(timeout = 10000)
	public void listRefreshAndKeysAfterScrollingClearingAndSkippingEveryRow()
	{
		Widget root = root();
		ListView list = list(root, 5, 2);
		list.select(4); // rows 3 and 4 in view
		list.refresh(false);
		assertEquals(0, list.getSelected());

		list.select(4);
		list.clear();
		assertTrue(list.onKeyDown((byte) 2)); // down on the emptied list
		assertEquals(0, list.getSize());

		list.setRowCount(3);
		for (int row = 0; row < 3; row++)
		{
			list.setFlag(row, (byte) 2, true);
		}
		list.refresh(false); // no row to select: the selection stays
		assertEquals(2, list.getSelected());
		assertTrue(list.onKeyDown((byte) 0));
	}

	private static Grid grid(int originX)
	{
		// Two 10-pixel columns in one row; both grids made here attach under the same key "pair",
		// which joins them into one group.
		Grid grid = new Grid().setColumns(2).setRows(1).setCellSize(10).setOriginX(originX).setScaleX(1);
		grid.attach("pair");
		return grid;
	}

	@Test
	public void gridsOfOneKeyStayGroupedWhenOneIsDestroyed()
	{
		Widget root = root();
		Grid left = grid(0);
		Grid right = grid(2);
		root.appendChild(left).appendChild(right.setGridCell(1, 0));
		root.runLayout();
		// Destroying the right grid leaves only left in the group, so right from its last cell
		// wraps to cell 0.
		right.destroy();
		left.selectCell(1, 0);
		assertTrue(left.onKeyDown((byte) 1)); // right, past the group's edge: back to its first cell
		assertEquals(0, left.getCursor());
	}
}
