/*
 * A timed sprite at a tile: the constructor sets 699 time units, setParent turns the tile position
 * into pixels, update counts down by each delta and disposes it below zero, and draw picks a frame
 * from the time left.
 */
package unnamed;

public final class Countdown extends FlagWidget {

   public final void setParent(Map parent) {
      super.setParent(parent);
      values[1] *= Map.tileSize;
      values[2] *= Map.tileSize;
   }

   public final void update(int delta) {
      if((values[0] -= delta) < 0) {
         dispose();
      }
   }

   public Countdown(byte type, int x, int y) {
      super(2, 3);
      values[1] = (short) x;
      values[2] = (short) y;
      flags[1] = type;
      values[0] = 699;
   }

   public final void draw(Canvas2 g, byte layer) {
      short x, y;
      if(layer == 0 && g.isVisibleRect(x = values[1], y = values[2], 20, 20)) {
         // Frame is 3 - t * 4 / 700: 699 gives 0, 524 gives 1, 174 gives 3.
         g.drawFrame(g.getSprite(flags[1], (byte)((3 - (values[0] * 4) / 700))), x, y);
      }
   }

   public final boolean contains(int x, int y) {
      return false;
   }

   public final void shift(byte dx, byte dy) {
      values[1] += (dx * Map.tileSize);
      values[2] += (dy * Map.tileSize);
   }

}
