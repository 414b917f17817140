/*
 * An abstract drawable that reports its width and height and paints itself onto a Canvas2 at a
 * given position.
 */
package unnamed;

public abstract class Component 
{
	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void draw(Canvas2 canvas, int x, int y);
}
