package unnamed;

/**
 * Uses flag bits 4 (locked), 8 (hidden) and 32 (attacking) on top of the base class.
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
      setFlag(2, false);
   }

   /**
    * Attack mode (flag bit 32): on after bumping a blocked cell, off on turning away or stepping.
    */
   public final boolean isAttacking() {
      return hasFlag(32);
   }

   public final void setAttacking(boolean attacking) {
      setFlag(32, attacking);
   }

   public final boolean isHidden() {
      return hasFlag(8);
   }

   public final boolean isFree() {
      // Free means not occupied, no right box, and not hidden.
      return !isMoving() && right == null && !hasFlag(8);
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
