package unnamed;

public final class ValueLabel extends TextNode implements MessageHandler {
  private byte tag;
  
  public ValueLabel withTag(byte tag) {
    this.tag = tag;
    return this;
  }
  
  protected void copyTo(Node target) {
    super.copyTo(target);
    ((ValueLabel)target).withTag(this.tag);
  }
  
  public void onMessage(Object sender, Channel message) {
    // Only type 4300 messages whose first byte matches this tag update the text.
    if (message.type == 4300 && message.readByte(0) == this.tag)
      setText(String.valueOf(message.readInt(0))); 
  }
}
