/*
 * Base for map widgets whose state bits live in flags[0]: bit 1 marks visible and is set by the
 * constructor, bit 2 marks disposed. setVisible and dispose act only on a real change and then
 * tell the parent, so repeated calls do nothing.
 */
package unnamed;

public abstract class FlagWidget {
   final byte[] flags;
   final short[] values;
   protected Map parent;

   public abstract boolean contains(int x, int y);
   public abstract void shift(byte dx, byte dy);
   public abstract void draw(Canvas2 g, byte refPixel);

   final void setVisibleFlag(boolean visible) {
      setFlag(1, visible);
   }

   public void update(int delta) { }
   protected void onRemoved() { }

   public final boolean isVisible() {
      return hasFlag(1);
   }

   public void setParent(Map parent) {
      this.parent = parent;
   }

   public final void setVisible(boolean visible) {
      if(hasFlag(1) != visible) {
         setVisibleFlag(visible);
         if(parent != null) {
            parent.onVisibilityChanged(this);
         }
      }
   }

   /**
    * Bit 2 makes this run once: onRemoved comes before the parent drops the widget, and parent is
    * then cleared.
    */
   public final void dispose() {
      if(!hasFlag(2)) {
         setFlag(2, true);
         onRemoved();
         if(parent != null) {
            parent.remove(this);
            parent = null;
         }
      }
   }

   protected final void setFlag(int mask, boolean on) {
      if(on) {
         // mask is a bit mask, not a position: setFlag(4, ...) touches bit 2.
         flags[0] |= mask;
      }
      else {
         flags[0] &= (~mask);
      }
   }

   protected final boolean hasFlag(int mask) {
      return (flags[0] & mask) != 0;
   }

   /**
    * size must be at least 1, since flags[0] holds the bits; values of 0 or less leaves values
    * null.
    */
   protected FlagWidget(int size, int values) {
      this.flags = new byte[size];
      this.values = ((values > 0) ? new short[values] : null);
      setVisibleFlag(true);
   }
}
