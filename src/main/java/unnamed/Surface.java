/*
 * Drawing target giving its size, a Graphics context, and flushing of a rectangular area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Surface
{
  public abstract void flushArea(int x, int y, int width, int height);
  
  public abstract int getWidth();
  
  public abstract int getHeight();
  
  public abstract Graphics getGraphics();
}
