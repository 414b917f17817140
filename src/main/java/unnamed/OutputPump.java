/*
 * Runs a thread that moves counted data from one MessageBuffer to the output stream of the port
 * while the thread is not stopped and the port stays connected. Each count is written, flushed,
 * then passed to addCount. Any IOException ends the thread, and only errors that are not
 * closed-stream errors are logged.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final class OutputPump extends StoppableThread {
	
	private final MessageBuffer port;

	private final MessageBuffer buffer;
	
	protected void execute() {
		try {
			while (!isStopped() && this.port.isConnected()) {
				int count = this.buffer.takeAvailable(3, true, 250);
				if (count != -1) {
					try {
						if (this.port.isConnected()) {
							OutputStream stream = this.port.getOutput();
							if (stream != null) {
								this.buffer.writeTo(stream, count);
								stream.flush();
							}
						}
					} catch (IOException e) {
						if (Canvas2.isClosedError(e)) {
							return;
						}
						Canvas2.log((byte) 2, 1196970839, e);
						return;
					}
					this.buffer.addCount(count);
				}
			}
		} finally {
			if (Canvas2.isLogging((byte) 0)) {
				Canvas2.log((byte) 0, 1211385685, "Out");
			}
		}
	}
	
	OutputPump(MessageBuffer port, MessageBuffer buffer) {
		super();
		this.port = port;
		this.buffer = buffer;
	}

}
