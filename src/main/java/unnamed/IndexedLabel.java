package unnamed;

public class IndexedLabel extends TextField {

   protected void copyTo(Widget copy) {
      super.copyTo(copy);
      ((IndexedLabel)copy).setTextId(slot);
   }

   private short slot = -1;

   protected void onAttach(Canvas2 canvas) {
      // The string for slot is looked up only on attach; before that setSlot just stores it.
      setText(getBuffer().resolveMessage(slot));
      super.onAttach(canvas);
   }

   public short getTextId() {
      return slot;
   }

   public IndexedLabel setTextId(short slot) {
      if(this.slot != slot) {
         this.slot = slot;
         if(isAttached())
            setText(getBuffer().resolveMessage(slot));
      }
      return this;
   }
}
