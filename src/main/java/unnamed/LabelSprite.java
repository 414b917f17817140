package unnamed;

public final class LabelSprite
  extends FrameSprite
{
  protected void copyTo(Widget target)
  {
    super.copyModeTo(target);
    ((LabelSprite)target).setText(this.text);
  }
  
  /**
   * Before attachment only the text is stored; the frame is resolved later in onDraw.
   */
  public LabelSprite setText(String text)
  {
    this.text = text;
    if (hasParent()) {
      setFrameIndex(getCanvas().getImageId(text));
    }
    return this;
  }
  
  protected void onDraw(Canvas2 canvas)
  {
    setFrameIndex(canvas.getImageId(this.text));
  }
  
  private String text;
}
