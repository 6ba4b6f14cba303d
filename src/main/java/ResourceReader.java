/*
 * Reads numbered entries from bundled resources at "/" plus the number, keeping one open stream
 * and its byte position in static state. openResource parses a header of little-endian offsets,
 * and seekEntry then moves forward by skipping bytes, or reopens the resource to go backward,
 * since the stream is only read forward. readEntry, loadSprite and loadResourceTable build on that
 * seek, and closeResource drops the stream. It also offers a random range helper and a 2048-value
 * table filled by loadResourceTable.
 */
import java.io.InputStream;
import java.util.Random;

final class ResourceReader
{
	private static InputStream inputStream;
	private static int position;
	private static int entryCount;
	private static int entryOffsets[];
	private static int headerSize;
	private static int entrySizes[];
	private static byte[] buf;
	private static String currentPath;

	static boolean openResource(int resId)
		throws Exception
	{
		String s;
		if((s = new StringBuffer().append("/").append(resId).toString()) == currentPath)
			return true;
		if(inputStream != null)
			inputStream.close();
		currentPath = s;
		inputStream = ResourceReader.class.getResourceAsStream(s);
		position = 0;
		// Header: a 4-byte entry count, then a 4-byte end offset per entry; offsets count from the
		// end of the header.
		entryCount = readInt();
		headerSize = 4;
		entryOffsets = new int[entryCount + 1];
		entrySizes = new int[entryCount];
		entryOffsets[0] = 0;
		for(int i = 0; i < entryCount; i++)
		{
			entryOffsets[i + 1] = readInt();
			headerSize += 4;
			// seekEntry skips each entry's first byte, so the data size is one less than the
			// offset gap: offsets 0 and 10 give 9 bytes.
			entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
		}

		inputStream.close();
		inputStream = ResourceReader.class.getResourceAsStream(s);
		position = 0;
		skipBytes(headerSize);
		System.gc();
		return true;
	}

	// moves to the entry and skips the single byte that precedes its data
	static void seekEntry(int entryIndex)
		throws Exception
	{
		int targetOffset = entryOffsets[entryIndex] + headerSize;
		if(position == targetOffset)
		{
			readByte();
			return;
		}
		// A backward target reopens the resource and skips from byte 0 using the absolute offset.
		if(position > targetOffset)
		{
			inputStream.close();
			inputStream = ResourceReader.class.getResourceAsStream(currentPath);
			position = 0;
		} else
		{
			targetOffset -= position;
		}
		skipBytes(targetOffset);
		readByte();
	}

	static void skipBytes(int length)
		throws Exception
	{
		buf = new byte[256];
		for(; length > 256; length -= 256)
		{
			readBytes(buf, 0, 256);
		}

		if(length > 0)
		{
			readBytes(buf, 0, length);
		}
	}

	static void closeResource()
		throws Exception
	{
		if(currentPath != null)
		{
			if(inputStream != null)
			{
				inputStream.close();
				inputStream = null;
			}
			position = -1;
			currentPath = null;
			System.gc();
		}
	}

	static int readByte()
		throws Exception
	{
		int b;
		// At end of stream read gives -1 and position is left unchanged.
		if((b = inputStream.read()) >= 0)
			position++;
		return b;
	}

	static int readBytes(byte buffer[], int offset, int length)
		throws Exception
	{
		// a stream may hand out fewer bytes than asked: read on until the length or the end
		int bytesRead = 0;
		int n;
		while(bytesRead < length && (n = inputStream.read(buffer, offset + bytesRead, length - bytesRead)) > 0)
			bytesRead += n;
		position += bytesRead;
		return bytesRead;
	}

	static byte[] readEntry(int entryIndex)
		throws Exception
	{
		if(entryIndex < 0 || entryIndex >= entryCount)
			return null;
		seekEntry(entryIndex);
		byte buffer[] = new byte[entrySizes[entryIndex]];
		readBytes(buffer, 0, buffer.length);
		return buffer;
	}

	static int readUnsignedByte()
		throws Exception
	{
		return readByte() & 0xff;
	}

	static int readUnsignedShort()
		throws Exception
	{
		return readShort();
	}

	private static int readShort()
		throws Exception
	{
		return readByte() & 0xff | (readByte() & 0xff) << 8;
	}

	static int readInt()
		throws Exception
	{
		// Little-endian: bytes 0x10, 0x00, 0x00, 0x00 give 16.
		return readByte() & 0xff | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 | (readByte() & 0xff) << 24;
	}

	static Sprite loadSprite(int entryIndex)
		throws Exception
	{
		byte data[] = readEntry(entryIndex);
		Sprite sprite = new Sprite();
		sprite.load(data, 0);
		return sprite;
	}

	static void loadResourceTable(int resId, int entryIndex)
		throws Exception
	{
		openResource(resId);
		if(entryIndex >= 0)
		{
			seekEntry(entryIndex);
			lookupTable = new short[2048];
			for(int i = 0; i < 2048; i++)
				lookupTable[i] = (short)(readByte() & 0xff | (readByte() & 0xff) << 8);

		}
		closeResource();
	}

	static int randomRange(int min, int max)
	{
		if(max == min)
			return max;
		int val;
		if((val = random.nextInt()) < 0)
			val *= -1;
		// The result lies in [min, max) when max > min; equal bounds return max.
		return min + val % (max - min);
	}
	static Random random;
	static short[] lookupTable;
}
