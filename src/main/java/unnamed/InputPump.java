package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class InputPump extends Worker {
  private final Channel source;
  
  private final Channel sink;
  
  InputPump(Channel source, Channel sink) {
    this.source = source;
    this.sink = sink;
  }
  
  // Copies length-prefixed packets from the source stream into the sink until cancelled or closed.
  protected void execute() {
    DataInputStream stream = this.source.getInputStream();
    // Cleared when reading stops because of an error.
    boolean clean = true;
    try {
      read: while (!isCancelled() && this.source.isOpen()) {
        // Waits up to 250 per try for room for the length prefix; the loop re-checks cancel and
        // open state.
        if (this.sink.waitForSpace(2, 250)) {
          short length;
          try {
            length = Core.decodeShort(stream.readShort());
          } catch (IOException e) {
            if (!Core.isStreamClosed(e)) {
              Core.logError((byte)2, 1194873396, e);
              clean = false;
            } 
            break;
          } 
          // A packet longer than the whole sink can never fit, so reading stops as a failure.
          if (this.sink.capacity() < length) {
            Core.logMessage((byte)2, 1380406349, String.valueOf(length));
            clean = false;
            break;
          } 
          // Keeps waiting for room for the body but gives up on cancel or close.
          while (!this.sink.waitForSpace(length, 250)) {
            if (isCancelled() || !this.source.isOpen())
              break read; 
          } 
          this.sink.writeShort(length);
          try {
            this.sink.readFrom(stream, length);
          } catch (IOException e) {
            Core.logError((byte)2, 1196767031, e);
            clean = false;
            break;
          } 
          // Commits the body plus the 2-byte prefix in one go, so readers see whole packets only.
          this.sink.commit(length + 2);
        } 
      } 
    } finally {
      // Runs on every exit, so a 4-byte end packet is always written: length 2, type 1, and
      // whether reading ended cleanly and not by closing.
      this.source.close();
      // Spin until the closing packet fits.
      while (!this.sink.waitForSpace(4, 0)) {}
      this.sink.writeShort((short)2);
      this.sink.writeByte((byte)1);
      this.sink.writeBoolean(clean && !this.source.isClosing());
      this.sink.commit(4);
      if (Core.isLogEnabled((byte)0))
        Core.logMessage((byte)0, 1197035609, "In"); 
    } 
  }
}
