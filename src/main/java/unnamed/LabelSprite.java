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
   * Before attachment only the text is stored; the frame is resolved later in layoutText.
   */
  public LabelSprite setText(String text)
  {
    this.text = text;
    if (isAttached()) {
      setFrameIndex(getCanvas().getTextFrame(text));
    }
    return this;
  }
  
  protected void layoutText(Canvas2 canvas)
  {
    setFrameIndex(canvas.getTextFrame(this.text));
  }
  
  private String text;
}
