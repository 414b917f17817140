package unnamed;

import java.util.Vector;

/**
 * The play area: a viewSize x viewSize window of map cells around the player, the units on it
 * (Box, looked up by id), the player (SplitNode) and the short-lived effects (Countdown,
 * MeterBar). Built by the layout reader for widget type 9 as new Map(15, 7, 20).
 *
 * A cell is a stack of 16-bit tile values (ground first), as the server's compressed runs give
 * them. Bits 0-11 of a value are the tile image (Canvas2.resolveTile), bits 12-15 its class:
 * 0 plain, 1-3 open ground, 4-6 blocking, 7 door, 8 exit, 9-15 objects lying on the cell
 * (9 can be picked up). The class gives the step rule (cellAt) and the minimap colour (tileAt,
 * colorOf).
 *
 * The statics are the view the objects draw in: tile size and the visible
 * pixel window, in map pixels (cell * tileSize), valid while the map draws its objects.
 */
public class Map extends Widget {
   static int tileSize;
   static int halfTileSize;
   private static int viewX, viewY, viewW;

   // Minimap colour of each tile class; 0 is "unknown" and never drawn over.
   private static final int[] COLORS = new int[]{0, 0x3c8c28, 0xc8b464, 0x8c7850, 0x2850c8, 0x505050, 0x1e5a1e, 0xc83c28, 0xe6e6e6};

   final int viewSize;
   final int start;
   final int minCoord;
   final int maxCoord;
   private final short[][] cells;
   private final Vector units = new Vector();
   private final Vector effects = new Vector();
   private final SplitNode player;

   /**
    * The player stands on (start, start). It may walk up to start/2 cells from the window edge,
    * so a 7x7 view around it stays inside a 15-cell window.
    */
   public Map(int viewSize, int start, int size) {
      super(false);
      this.viewSize = viewSize;
      this.start = start;
      // For example, Map(15, 7, 20) gives minCoord 3 and maxCoord 11.
      this.minCoord = start >> 1;
      this.maxCoord = viewSize - 1 - this.minCoord;
      tileSize = size;
      halfTileSize = size >> 1;
      // Index y * viewSize + x. A null cell is unknown and draws nothing.
      this.cells = new short[viewSize * viewSize][];
      // For example, Map(15, 7, 20) prefers 7 cells of 20 pixels, 140 x 140.
      setPreferredSize((this.minCoord * 2 + 1) * size, (this.minCoord * 2 + 1) * size);
      setOpaque(true);
      setTickMode((byte)1);
      this.player = new SplitNode();
      this.player.placeAt(start, start);
      this.player.setParent(this);
      this.units.addElement(this.player);
   }

   public static int dx(int direction) {
      return direction == 1 ? 1 : (direction == 3 ? -1 : 0);
   }

   public static int dy(int direction) {
      return direction == 2 ? 1 : (direction == 0 ? -1 : 0);
   }

   static int viewLeft() {
      return viewX;
   }

   static int viewTop() {
      return viewY;
   }

   static int viewRight() {
      return viewX + viewW - 1;
   }

   static int viewWidth() {
      return viewW;
   }

   public final SplitNode getPlayer() {
      return this.player;
   }

   private boolean inWindow(int x, int y) {
      return x >= 0 && y >= 0 && x < this.viewSize && y < this.viewSize;
   }

   /**
    * Drops every tile and every object except the player.
    */
   public final void clear() {
      for(int i = 0; i < this.cells.length; ++i) {
         this.cells[i] = null;
      }

      for(int i = this.units.size() - 1; i >= 0; --i) {
         if (this.units.elementAt(i) != this.player) {
            ((FlagWidget)this.units.elementAt(i)).dispose();
         }
      }

      for(int i = this.effects.size() - 1; i >= 0; --i) {
         ((FlagWidget)this.effects.elementAt(i)).dispose();
      }

      invalidatePaint();
   }

   /**
    * Reads one cell: 16-bit values high byte first, up to and including a pair whose signed bytes
    * add up to 0 (the terminator is not stored). Returns the offset after the terminator.
    */
   private int readCell(int index, byte[] data, int offset) {
      int end = offset;
      // A pair ends the run when its signed bytes cancel out, such as 00 00 or 01 FF. For example,
      // 12 34 00 00 gives the cell {0x1234} and returns offset + 4. Without a terminator the run
      // stops at the end of data.
      while(end + 1 < data.length && data[end] + data[end + 1] != 0) {
         end += 2;
      }

      short[] cell = new short[(end - offset) >> 1];
      for(int i = 0; i < cell.length; ++i) {
         cell[i] = (short)((data[offset + 2 * i] & 255) << 8 | data[offset + 2 * i + 1] & 255);
      }

      // A negative index parses the run without storing it.
      if (index >= 0) {
         this.cells[index] = cell;
      }

      return end + 2;
   }

   /**
    * The whole window, row by row. A full window is always centred on the player, so the player
    * goes back to its home cell.
    */
   public final void loadMap(byte[] data) {
      // The player is sent home before the cells are read.
      this.player.placeAt(this.start, this.start);
      int offset = 0;
      for(int i = 0; i < this.cells.length; ++i) {
         offset = readCell(i, data, offset);
      }

      invalidatePaint();
   }

   /**
    * The window moves one cell in direction: the cells slide back, the new edge row or column is
    * read from strip (left to right, top to bottom) and every object shifts back one cell. Units
    * that leave the window are dropped.
    */
   public final void loadLayer(byte direction, byte[] strip) {
      int moveX = dx(direction);
      int moveY = dy(direction);
      int size = this.viewSize;
      // Cells are overwritten in place while still being read from their old positions, so a
      // snapshot is needed.
      short[][] old = new short[this.cells.length][];
      System.arraycopy(this.cells, 0, old, 0, old.length);

      for(int y = 0; y < size; ++y) {
         for(int x = 0; x < size; ++x) {
            // With direction 1 (moveX 1), column 0 takes old column 1, and column size - 1 is left
            // null for the strip.
            int fromX = x + moveX;
            int fromY = y + moveY;
            this.cells[y * size + x] = inWindow(fromX, fromY) ? old[fromY * size + fromX] : null;
         }
      }

      int offset = 0;
      for(int i = 0; i < size; ++i) {
         // The strip fills the edge the window moved towards. Direction 1 fills column size - 1,
         // and direction 0 fills row 0.
         int x = moveX == 0 ? i : (moveX > 0 ? size - 1 : 0);
         int y = moveY == 0 ? i : (moveY > 0 ? size - 1 : 0);
         offset = readCell(y * size + x, strip, offset);
      }

      // Backwards, because dispose removes the unit from this list through remove.
      for(int i = this.units.size() - 1; i >= 0; --i) {
         Box unit = (Box)this.units.elementAt(i);
         unit.shift((byte)(-moveX), (byte)(-moveY));
         // The player is shifted like everything else but is never dropped.
         if (unit != this.player && !inWindow(unit.getTileX(), unit.getTileY())) {
            unit.dispose();
         }
      }

      for(int i = this.effects.size() - 1; i >= 0; --i) {
         ((FlagWidget)this.effects.elementAt(i)).shift((byte)(-moveX), (byte)(-moveY));
      }

      invalidatePaint();
   }

   /**
    * Sets the object on top of a cell: a value of class 9 or more replaces the top object, 0
    * removes it, and anything else is laid on top.
    */
   public final void setTile(byte x, byte y, short value) {
      if (inWindow(x, y)) {
         short[] cell = this.cells[y * this.viewSize + x];
         int count = cell == null ? 0 : cell.length;
         // Any call first drops a top object of class 9 or more. For example, {ground, 0x9005}
         // with 0x2001 becomes {ground, 0x2001}, and with 0 becomes {ground}.
         if (count > 0 && classOf(cell[count - 1]) >= 9) {
            --count;
         }

         short[] result = new short[value != 0 ? count + 1 : count];
         if (count > 0) {
            System.arraycopy(cell, 0, result, 0, count);
         }

         if (value != 0) {
            result[count] = value;
         }

         this.cells[y * this.viewSize + x] = result;
         invalidatePaint();
      }
   }

   /**
    * Replaces cell (x, y) by the run of values that starts at data[offset].
    */
   public final void setTiles(byte x, byte y, byte[] data, int offset) {
      readCell(inWindow(x, y) ? y * this.viewSize + x : -1, data, offset);
      invalidatePaint();
   }

   private static int classOf(short value) {
      // The sign extension of >> is masked off, so (short)0x9005 still gives class 9.
      return value >> 12 & 15;
   }

   /**
    * Step rule of a cell: 1 blocked (bumping it attacks), 2 door, 3 exit, 0 free.
    */
   public final int cellAt(int x, int y) {
      // There is no window check here, so x and y must lie in 0..viewSize-1.
      short[] cell = this.cells[y * this.viewSize + x];
      int result = 0;
      for(int i = 0; cell != null && i < cell.length; ++i) {
         int kind = classOf(cell[i]);
         // A blocking value wins at once, a door outranks an exit in any order, and an exit counts
         // only when no door was seen.
         if (kind >= 4 && kind <= 6) {
            return 1;
         }

         if (kind == 7) {
            result = 2;
         } else if (kind == 8 && result == 0) {
            result = 3;
         }
      }

      return result;
   }

   /**
    * Minimap class (1-8) of the topmost terrain value of a cell; 0 when unknown.
    */
   public final int tileAt(int x, int y) {
      if (inWindow(x, y)) {
         short[] cell = this.cells[y * this.viewSize + x];
         // The scan runs from the top down, so objects (9-15) and plain values (0) are passed
         // over.
         for(int i = cell == null ? -1 : cell.length - 1; i >= 0; --i) {
            int kind = classOf(cell[i]);
            if (kind >= 1 && kind <= 8) {
               return kind;
            }
         }
      }

      return 0;
   }

   public static int colorOf(int kind) {
      // COLORS has 9 entries, so kind must be 0..8, the range tileAt returns.
      return COLORS[kind];
   }

   /**
    * True when something that can be picked up (class 9) lies on the player's cell.
    */
   public final boolean canPickUp() {
      int x = this.player.getTileX();
      int y = this.player.getTileY();
      if (inWindow(x, y)) {
         short[] cell = this.cells[y * this.viewSize + x];
         for(int i = 0; cell != null && i < cell.length; ++i) {
            if (classOf(cell[i]) == 9) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * The unit with this id; a unit seen for the first time is created (with a name label).
    */
   public final Box getUnit(byte id) {
      for(int i = 0; i < this.units.size(); ++i) {
         Box unit = (Box)this.units.elementAt(i);
         if (unit != this.player && unit.getVariant() == id) {
            return unit;
         }
      }

      Box unit = new Box(id, true);
      unit.setParent(this);
      this.units.addElement(unit);
      return unit;
   }

   public final void removeUnit(byte id) {
      for(int i = this.units.size() - 1; i >= 0; --i) {
         Box unit = (Box)this.units.elementAt(i);
         if (unit != this.player && unit.getVariant() == id) {
            unit.dispose();
         }
      }
   }

   /**
    * The unit standing on (x, y), other than the player; null when none.
    */
   public final Box objectAt(int x, int y) {
      for(int i = this.units.size() - 1; i >= 0; --i) {
         Box unit = (Box)this.units.elementAt(i);
         if (unit != this.player && unit.contains(x, y)) {
            return unit;
         }
      }

      return null;
   }

   /**
    * Re-sorts a unit after its position changed: lower rows are drawn later, over upper ones.
    */
   public final void refresh(Box unit) {
      // A unit that is not in the list is not added, although the repaint still happens.
      if (this.units.removeElement(unit)) {
         int index = this.units.size();
         // Units on the same row keep their order, and the moved one goes after them.
         while(index > 0 && ((Box)this.units.elementAt(index - 1)).getTileY() > unit.getTileY()) {
            --index;
         }

         this.units.insertElementAt(unit, index);
      }

      invalidatePaint();
   }

   public final void addEffect(FlagWidget effect) {
      effect.setParent(this);
      this.effects.addElement(effect);
      invalidatePaint();
   }

   /**
    * Called by FlagWidget.dispose.
    */
   public final void remove(FlagWidget object) {
      // Units are tried first, then effects.
      if (!this.units.removeElement(object)) {
         this.effects.removeElement(object);
      }

      invalidatePaint();
   }

   public final void onVisibilityChanged(FlagWidget object) {
      invalidatePaint();
   }

   protected void onTick(int delta) {
      // Backwards, so an object that disposes itself during update does not make the loop skip
      // one.
      for(int i = this.units.size() - 1; i >= 0; --i) {
         ((FlagWidget)this.units.elementAt(i)).update(delta);
      }

      for(int i = this.effects.size() - 1; i >= 0; --i) {
         ((FlagWidget)this.effects.elementAt(i)).update(delta);
      }

      invalidatePaint();
   }

   /**
    * Keeps the player in the middle: tiles, then the objects' layer 0 (sprites, effects) and
    * layer 1 (labels, floating text), layer 2 (speech).
    */
   protected void onPaint(Canvas2 canvas) {
      int width = getLayoutSize((byte)0);
      int height = getLayoutSize((byte)1);
      int size = tileSize;
      // For example, a player at pixel 140 with tiles of 20 and a width of 140 gives viewX 140 +
      // 10 - 70 = 80, so cells 4..10 are drawn.
      viewX = this.player.getPixelX() + halfTileSize - (width >> 1);
      viewY = this.player.getPixelY() + halfTileSize - (height >> 1);
      viewW = width;
      // The whole view is cleared first, so null cells and area outside the window keep no old
      // pixels.
      canvas.fillRect(0, 0, 0, width, height);
      canvas.translate(-viewX, -viewY, (byte)1);
      // Negative view edges are clamped, because integer division alone would give -1 for -25 /
      // 20.
      int firstX = viewX < 0 ? 0 : viewX / size;
      int firstY = viewY < 0 ? 0 : viewY / size;
      int lastX = Math.min(this.viewSize - 1, (viewX + width - 1) / size);
      int lastY = Math.min(this.viewSize - 1, (viewY + height - 1) / size);

      for(int y = firstY; y <= lastY; ++y) {
         for(int x = firstX; x <= lastX; ++x) {
            short[] cell = this.cells[y * this.viewSize + x];
            for(int i = 0; cell != null && i < cell.length; ++i) {
               // Only bits 0-11 name the image. The class bits are stripped.
               canvas.drawFrame(canvas.resolveTile((short)(cell[i] & 4095)), x * size, y * size);
            }
         }
      }

      // Layer is the outer loop, so every sprite is drawn before any label, and every label before
      // any speech.
      for(byte layer = 0; layer < 3; ++layer) {
         for(int i = 0; i < this.units.size(); ++i) {
            FlagWidget unit = (FlagWidget)this.units.elementAt(i);
            if (unit.isVisible()) {
               unit.draw(canvas, layer);
            }
         }

         for(int i = 0; i < this.effects.size(); ++i) {
            FlagWidget effect = (FlagWidget)this.effects.elementAt(i);
            if (effect.isVisible()) {
               effect.draw(canvas, layer);
            }
         }
      }

      // Undoes the translation above.
      canvas.translate(viewX, viewY, (byte)1);
      canvas.flush();
   }
}
