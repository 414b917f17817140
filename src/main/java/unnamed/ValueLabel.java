/*
 * Shows the integer of a message with opcode 4300 as its text, but only when the message's first
 * byte equals the tag set by withTag; copies keep the tag.
 */
package unnamed;

public final class ValueLabel extends TextField implements MessageHandler {
  private byte tag;
  
  public ValueLabel withTag(byte tag) {
    this.tag = tag;
    return this;
  }
  
  protected void copyTo(Widget target) {
    super.copyTo(target);
    ((ValueLabel)target).withTag(this.tag);
  }
  
  public void handle(Object sender, MessageBuffer message) {
    if (message.opcode == 4300 && message.byteAt(0) == this.tag)
      setText(String.valueOf(message.intAt(0))); 
  }
}
