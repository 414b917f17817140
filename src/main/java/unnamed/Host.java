/*
 * A callback that receives an event from an Observable as a type byte and an int value.
 */
package unnamed;

public interface Host 
{
	void onEvent(Observable source, byte type, int value);
}
