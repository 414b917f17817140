package unnamed;

public final class LabelSprite
  extends FrameSprite
  implements Captioned
{
  /**
   * Layout caption (MessageBuffer.readNode tags 1..3): 0 centres the image in its cell, 1 draws it
   * at the origin and sizes the widget to it.
   */
  public void setCaptionAlign(byte align)
  {
    setMode(align == 0 ? 0 : 2);
  }
  
  /** The fixed UI icon with this number (the image Canvas2.getIconFrame(number) shows). */
  public void setCaptionId(int textId)
  {
    setText("ui" + textId);
  }
  
  /** The image with this name. */
  public void setCaption(String text)
  {
    setText(text);
  }
  
  protected void copyTo(Widget target)
  {
    super.copyModeTo(target);
    ((LabelSprite)target).setText(this.text);
  }
  
  /**
   * Before attachment only the text is stored; the frame is resolved later in onRefresh.
   */
  public LabelSprite setText(String text)
  {
    this.text = text;
    if (isAttached()) {
      setFrameIndex(getCanvas().getImageId(text));
    }
    return this;
  }
  
  protected void onRefresh(Canvas2 canvas)
  {
    setFrameIndex(canvas.getImageId(this.text));
  }
  
  private String text;
}
