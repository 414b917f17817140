/*
 * Draws one image frame, picked by index, in one of three modes: centred in the widget, tiled over
 * the canvas clip, or at the origin. A frame of -1 means no image, and only the tiling mode then
 * paints anything, a solid fill. Setting the mode or frame while attached refits the preferred
 * size and requests a repaint; before attachment the value is only stored, and onRefresh does the
 * fitting later. Only mode 2 sizes the widget to the frame. copyModeTo copies the base state and
 * the mode without the frame, and LabelSprite uses it that way.
 */
package unnamed;

public class FrameSprite
  extends Widget
{
  // mode 0 centres the frame, 1 tiles it over the clip area (or fills the clip when there is no frame), 2 draws it at the origin
  protected final void onPaint(Canvas2 canvas)
  {
    int y;
    int frameWidth;
    int frameHeight;
    Widget clip;
    int startX;
    int startY;
    if (this.mode != 0)
    {
      if (this.mode != 2)
      {
        if (this.mode == 1)
        {
          if (this.frame != -1)
          {
            frameWidth = canvas.getFrameWidth(this.frame);
            frameHeight = canvas.getFrameHeight(this.frame);
            clip = canvas.getClip();
            // Rounds the clip's left and top down to a multiple of the frame size, so the tiles
            // line up with the widget origin whatever the clip is; e.g. a left of 37 with a frame
            // width of 16 starts at 32.
            startX = clip.left / frameWidth * frameWidth;
            startY = clip.top / frameHeight * frameHeight;
            for (y = startY; y <= clip.bottom; y += frameHeight) {
              for (int x = startX; x <= clip.right; x += frameWidth) {
                canvas.drawFrame(this.frame, x, y);
              }
            }
          }
          else
          {
            clip = canvas.getClip();
            canvas.fillRect(8799237, clip.left, clip.top, clip.getWidth(), clip.getHeight());
          }
        }
      }
      else if (this.frame != -1) {
        canvas.drawFrame(this.frame, 0, 0);
      }
    }
    else if (this.frame != -1)
    {
      // Shift binds looser than minus, so each axis is (layout size - frame size) >> 1; e.g. a
      // width of 100 and a frame 40 wide put x at 30.
      canvas.drawFrame(this.frame, getLayoutSize((byte)0) - canvas.getFrameWidth(this.frame) >> 1, getLayoutSize((byte)1) - canvas.getFrameHeight(this.frame) >> 1);
    }
    canvas.flush();
  }
  
  protected void copyTo(Widget target)
  {
    copyModeTo(target);
    ((FrameSprite)target).setFrame(this.frame);
  }
  
  protected void copyModeTo(Widget target)
  {
    super.copyTo(target);
    ((FrameSprite)target).setMode(this.mode);
  }
  
  public final FrameSprite setMode(int mode)
  {
    if (this.mode != mode)
    {
      this.mode = mode;
      if (isAttached())
      {
        fitToFrame();
        invalidatePaint();
      }
    }
    return this;
  }
  
  private void fitToFrame()
  {
    if (this.mode == 2) {
      setPreferredSize(getCanvas().getFrameWidth(this.frame), getCanvas().getFrameHeight(this.frame));
    }
  }
  
  protected final void setFrameIndex(short frame)
  {
    if (this.frame != frame)
    {
      this.frame = frame;
      if (isAttached())
      {
        fitToFrame();
        invalidatePaint();
      }
    }
  }
  
  public FrameSprite setFrame(short frame)
  {
    setFrameIndex(frame);
    return this;
  }
  
  protected void onRefresh(Canvas2 canvas)
  {
    fitToFrame();
  }
  
  public FrameSprite(boolean ignored)
  {
    this();
  }
  
  public FrameSprite()
  {
    super(false);
  }
  
  private int mode;
  
  protected short frame = -1;
}
