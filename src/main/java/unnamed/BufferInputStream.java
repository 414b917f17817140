/*
 * An InputStream over the first length bytes of a byte array that registers itself as the
 * Canvas2's open stream when created. It closes itself as soon as the last byte is consumed.
 */
package unnamed;

import java.io.InputStream;

final class BufferInputStream extends InputStream
{
	private final byte[] data;
	private int offset;
	private int length;
	private boolean closed;
	private Canvas2 resources;
	
	BufferInputStream(Canvas2 resources, byte[] data, int length)
	{
		this.resources = resources;
		this.resources.openStream = this;
		this.data = data;
		this.length = length;
	}
	
	public void close() 
	{
		// The closed flag makes close idempotent, so the Canvas2 is notified only once, even after
		// the automatic close at the end.
		if (!closed) 
		{
			closed = true;
			resources.onStreamClosed();
		}
	}

	public int read(byte[] buffer) 
	{
		return read(buffer, 0, buffer.length);
	}

	public int read()
	{
		if (!closed) 
		{	
			int value = 255 & data[offset++];
			if (offset == length)
				close();
			return value;
		}
		return -1;
	}

	public int read(byte[] buffer, int offset, int length)
	{
		if (!closed) 
		{
			// Returns fewer bytes than asked when the end is near. After the end is reached, every
			// read returns -1.
			int count = Math.min(this.length - this.offset, length);
			System.arraycopy(data, this.offset, buffer, offset, count);
			this.offset += count;
			if (this.offset == this.length)
				close();
			return count;
		}
		return -1;
	}

	public long skip(long bytes) 
	{
		if (!closed) 
		{
			int skipped = (int) Math.min(length - offset, bytes);
			offset += skipped;
			if (offset == length)
				close();
			return skipped;
		}
		return 0;
	}

	public int available() 
	{
		if (closed)
			return 0;
		return length - offset;
	}
	
}
