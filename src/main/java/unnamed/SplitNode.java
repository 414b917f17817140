package unnamed;

/**
 * Uses flag bits 4 (locked) and 8 (hidden) on top of the base class.
 */
public final class SplitNode extends Box {

   public final Box getRight() {
      return right;
   }

   public final Box getLeft() {
      return left;
   }

   public final void setLocked(boolean locked) {
      setFlag(4, locked);
   }

   public final void setHidden(boolean hidden) {
      setFlag(8, hidden);
   }

   public final void setParent(Map map) {
      super.setParent(map);
      // Joining a map resizes the node to one tile, which also unlocks it.
      setSize(map.tileSize, map.tileSize);
   }

   public final boolean isLocked() {
      return hasFlag(4);
   }

   private Box left, right;

   public SplitNode() {
      super(11, (byte)(-1), false);
      setOption((byte)2, false);
   }

   public final boolean isHidden() {
      return hasFlag(8);
   }

   public final boolean isFree() {
      // Free means not occupied, no right box, and not hidden.
      return !isOccupied() && right == null && !hasFlag(8);
   }

   public final void setLeft(Box left) {
      this.left = left;
   }

   public final void setRight(Box right) {
      this.right = right;
   }

   public final void setMode(byte mode) {
      // Changing mode or size always clears the lock.
      super.setMode(mode);
      setLocked(false);
   }

   public final void setSize(int width, int height) {
      super.setSize(width, height);
      setLocked(false);
   }

}
