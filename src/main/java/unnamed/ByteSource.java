/*
 * A reusable InputStream over a byte array that setBuffer installs and rewinds. Reaching the end
 * or calling close drops the array, and from then on reads return -1 and available returns 0 until
 * setBuffer supplies another.
 */
package unnamed;

import java.io.InputStream;

final class ByteSource extends InputStream
{
	private byte[] buffer;
	private int offset;

	private ByteSource(MessageBuffer owner)
	{
	}

	public void close() 
	{
		buffer = null;
	}

	/**
	 * The owner and tag arguments are not kept.
	 */
	ByteSource(MessageBuffer owner, Component tag)
	{
		this(owner);
	}

	public int read() 
	{
		if (buffer == null)
			return -1;
		// The end is detected only by the read after the last byte, which then drops the buffer.
		if (offset >= buffer.length) 
		{
			buffer = null;
			return -1;
		}
		return buffer[offset++] & 0xFF;
	}

	public int read(byte[] destination, int pos, int len) 
	{
		if (buffer == null)
			return -1;
		if (offset >= buffer.length) {
			buffer = null;
			return -1;
		}
		int length = Math.min(available(), len);
		System.arraycopy(buffer, offset, destination, pos, length);
		offset += length;
		return length;
	}

	public long skip(long bytes) 
	{
		if (buffer == null)
			return -1;
		if (offset >= buffer.length) 
		{
			buffer = null;
			return 0;
		}
		int skipped = (int) Math.min(available(), bytes);
		offset += skipped;
		return skipped;
	}

	public int available()
	{
		if (buffer == null)
			return 0;
		return buffer.length - offset;
	}
	
	static void setBuffer(ByteSource source, byte[] data)  {
	      source.buffer = data;
	      source.offset = 0;
	   }
	
	public int read(byte[] buffer) 
	{
		return read(buffer, 0, buffer.length);
	}
}
