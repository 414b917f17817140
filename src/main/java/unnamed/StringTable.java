/*
 * Resolves string keys through up to 16 MessageBuffer tables, each loaded on first use from the
 * resource path registered for its slot with setPath.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable extends MessageBuffer 
{
	private final Canvas2 resources;
	private final String locale;
	
	private final String[] paths;
	private final MessageBuffer[] tables;
	
	private byte kind;
	
	public byte getKind() 
	{
		return kind;
	}
	
	public StringTable setPath(int key, String path) 
	{
		// Registers the resource path for the table a key selects.
		paths[tableIndex(key)] = path;
		return this;
	}
	
	// the top four bits of a key select the table
	private static int tableIndex(int key)
	{
		// Key 12293 (0x3005) selects table 3. Keeping only bits 12-15 also maps negative short
		// keys into 0-15, so -32768 selects table 8.
		return (key & 61440) >>> 12;
	}
	
	public String resolveString(short key, Object[] parameters)
	{
		String result = "";
		try 
		{
			// Key -1 yields the empty string.
			if (key != -1) 
			{
				int index = tableIndex(key);

				MessageBuffer table = tables[index];
				if (table == null) 
				{
					String path = paths[index];
					
					tables[index] = table = new MessageBuffer(new DataInputStream(resources.openResource(path, "2")), locale);
					// kind reflects the most recently loaded table.
					kind = table.getKind();
				}
				result = table.resolveString(key, parameters);
			}
		} catch (IOException e) 
		{
			Canvas2.log((byte) 2, 860575834, e);
			// On a read failure, the key itself is returned in brackets, so key 4097 gives
			// "[4097]".
			result = new StringBuffer().append("[").append(key).append("]").toString();
		}
		return result;
	}
	
	public StringTable(Canvas2 resources, String locale)
	{
		this.resources = resources;
		this.locale = locale;
		
		paths = new String[16];
		tables = new MessageBuffer[16];
	}
}
