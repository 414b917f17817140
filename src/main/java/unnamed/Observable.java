/*
 * Selection source: hosts register and unregister, and an index is set or cleared.
 */
package unnamed;

public interface Observable {

   void addListener(Host host);
   void removeListener(Host host);

   void clearSelection();
   void setSelection(int index);

}
