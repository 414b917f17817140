/*
 * Label that cycles through an array of text ids. setItems stores the array and shows the first
 * entry, or id -1 when the array is empty. Keys 1 and 16 step the index back and key 3 steps it
 * forward, each through selectIndex, which passes the index through Canvas2.wrap.
 */
package unnamed;

public final class ListSelector
  extends IndexedLabel
{
  public ListSelector selectIndex(int index)
  {
    this.index = Canvas2.wrap(index, this.items.length);
    setTextId(this.items[this.index]);
    return this;
  }
  
  public ListSelector setItems(short[] items)
  {
    this.items = items;
    if (items.length == 0) {
      setTextId((short)-1);
    } else {
      selectIndex(0);
    }
    return this;
  }
  
  protected boolean onKeyDown(byte key)
  {
    if ((this.items != null) && (this.items.length > 0)) {
      switch (key)
      {
      case 1: 
      case 16: 
        selectIndex(this.index - 1);
        return true;
      case 3: 
        selectIndex(this.index + 1);
        return true;
      }
    }
    return false;
  }
  
  private int index;
  private short[] items;
}
