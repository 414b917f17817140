/*
 * A text element whose preferred size follows its text: while attached, the width is the measured
 * text in the current font and the height a font metric, and each text or font change redoes this,
 * while a color change only repaints.
 */
package unnamed;

public class TextField extends Element {

   public final String getText() {
      return text;
   }

   public TextField() { }

   protected void onAttach(Canvas2 canvas) {
      relayout();
   }

   protected final void onFontChanged(int font) {
      relayout();
   }

   protected final void onDetach() {
      relayout();
   }

   protected final void onColorChanged(int color) {
      invalidatePaint();
   }

   private String text;

   private void relayout() {
      if(isAttached()) {
         if(text != null) {
            Canvas2 canvas;
            byte font;
            setPreferredSize((canvas = getCanvas()).measureText((byte)0, font = getFont(), text, 0, text.length()),
               canvas.getFontMetric((byte)2, font));
            invalidatePaint();
         }
         else {
            // Null text takes no space.
            setPreferredSize(0, 0);
         }
      }
   }

   protected final void onPaint(Canvas2 g) {
      if(text != null) {
         g.drawText(getFont(), text, getColor(), 0, 0);
         g.flush();
      }
   }

   public final Element setText(String text) {
      if(!Canvas2.sameText(this.text, text)) {
         this.text = text;
         relayout();
      }
      return this;
   }

   /**
    * Stores text, font and color without measuring; the size is computed once the field is
    * attached.
    */
   public TextField(String text, byte font, int color) {
      this.text = text;
      setFont(font);
      setColor(color);
   }
}
