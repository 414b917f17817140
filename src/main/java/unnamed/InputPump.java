/*
 * Runs as a stoppable thread that copies length-prefixed packets from the source buffer's input
 * stream into the sink buffer. It reserves sink space before each write and publishes each
 * complete packet with addReady. When reading ends, the source is disconnected and a 4-byte
 * closing packet is queued that reports whether the session ended cleanly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class InputPump extends StoppableThread {
  private final MessageBuffer source;
  
  private final MessageBuffer sink;
  
  InputPump(MessageBuffer source, MessageBuffer sink) {
    this.source = source;
    this.sink = sink;
  }
  
  // Copies length-prefixed packets from the source stream into the sink until cancelled or closed.
  protected void execute() {
    DataInputStream stream = this.source.getInput();
    // Cleared when reading stops because of an error.
    boolean clean = true;
    try {
      read: while (!isStopped() && this.source.isConnected()) {
        // Each wait for room for the 2-byte prefix is bounded by 250, so stop and disconnect are
        // rechecked between attempts.
        if (this.sink.tryConsume(2, 250)) {
          short length;
          try {
            length = Canvas2.decodeShort(stream.readShort());
          } catch (IOException e) {
            if (!Canvas2.isClosedError(e)) {
              Canvas2.log((byte)2, 1194873396, e);
              clean = false;
            } 
            break;
          } 
          // A packet larger than the whole sink could never fit, so it ends the session instead of
          // waiting.
          if (this.sink.getCapacity() < length) {
            Canvas2.log((byte)2, 1380406349, String.valueOf(length));
            clean = false;
            break;
          } 
          while (!this.sink.tryConsume(length, 250)) {
            if (isStopped() || !this.source.isConnected())
              break read; 
          } 
          this.sink.writeShort(length);
          try {
            this.sink.readFully(stream, length);
          } catch (IOException e) {
            Canvas2.log((byte)2, 1196767031, e);
            clean = false;
            break;
          } 
          // The prefix and payload become readable together, so a 10-byte payload publishes 12
          // bytes.
          this.sink.addReady(length + 2);
        } 
      } 
    } finally {
      this.source.disconnect();
      // Spin until the closing packet fits.
      while (!this.sink.tryConsume(4, 0)) {}
      this.sink.writeShort((short)2);
      this.sink.writeByte((byte)1);
      // True only if no error ended the loop and the source is not dirty.
      this.sink.writeBool(clean && !this.source.isDirty());
      this.sink.addReady(4);
      if (Canvas2.isLogging((byte)0))
        Canvas2.log((byte)0, 1197035609, "In"); 
    } 
  }
}
