/*
 * Callback that receives a string paired with a byte value.
 */
package unnamed;

public interface ValueListener {

    public abstract void onValue(String s, byte value);
}
