package unnamed;

public class IndexedLabel extends TextField {

   protected void copyTo(Widget copy) {
      super.copyTo(copy);
      ((IndexedLabel)copy).setTextId(textId);
   }

   private short textId = -1;

   protected void onAttach(Canvas2 canvas) {
      // The string for textId is looked up only on attach; before that setTextId just stores it.
      setText(getBuffer().resolveMessage(textId));
      super.onAttach(canvas);
   }

   public short getTextId() {
      return textId;
   }

   public IndexedLabel setTextId(short textId) {
      if(this.textId != textId) {
         this.textId = textId;
         if(isAttached())
            setText(getBuffer().resolveMessage(textId));
      }
      return this;
   }
}
