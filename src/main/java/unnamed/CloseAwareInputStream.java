/*
 * Wraps an input stream so that its Canvas2 owner is told once when the stream closes, whether by
 * a close call or by reaching end of data. The constructor registers the wrapper as the owner's
 * openStream. After closing, reads return -1 and skip and available return 0 without touching the
 * source.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class CloseAwareInputStream extends InputStream {

    private final InputStream source;
    private boolean closed;
    private Canvas2 owner;

    public long skip(long bytes) throws IOException {
        if (!closed) {
            return source.skip(bytes);
        }
        return 0L;
    }

    CloseAwareInputStream(Canvas2 owner, InputStream source) {
        this.owner = owner;
        this.owner.openStream = this;
        this.source = source;
    }

    /**
     * The closed flag makes onStreamClosed fire at most once, even if close is called again.
     */
    public void close() {
        if (!closed) {
            closed = true;
            owner.onStreamClosed();
        }
    }

    public int available() throws IOException {
        if (!closed) {
            return source.available();
        }
        return 0;
    }

    public int read(byte buffer[]) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read() throws IOException {
        if (!closed) {
            int value = source.read();
            if (value == -1) {
                // End of data closes the wrapper, so the owner is told without the reader having
                // to call close.
                close();
            }
            return value;
        } else {
            return -1;
        }
    }

    public int read(byte buffer[], int offset, int length) throws IOException {
        if (!closed) {
            int count = source.read(buffer, offset, length);
            if (count == -1) {
                close();
            }
            return count;
        } else {
            return -1;
        }
    }
}
