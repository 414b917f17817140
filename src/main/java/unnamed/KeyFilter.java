/*
 * Checks whether a character is accepted and whether a key counts as up or down.
 */
package unnamed;

public interface KeyFilter {

   boolean accepts(char ch);
   boolean isUp(byte key);
   boolean isDown(byte key);

}
