import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class ResourceReaderTest
{
	// writes a pack file "/<id>" on the test classpath
	static void writePack(int id, byte[][] entries) throws Exception
	{
		Packs.writePack(new File(ResourceReaderTest.class.getResource("/").toURI()), id, entries);
	}

	@Test
	public void readsEntriesInAnyOrderAndNumbersLittleEndian() throws Exception
	{
		writePack(90, new byte[][] { { 1, 2, 3 }, {}, { (byte) 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 } });
		ResourceReader.openResource(90);
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 }, ResourceReader.readEntry(2));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceReader.readEntry(0));
		assertEquals(0, ResourceReader.readEntry(1).length);
		assertNull(ResourceReader.readEntry(3));
		assertNull(ResourceReader.readEntry(-1));
		ResourceReader.seekEntry(2);
		assertEquals(0x1234, ResourceReader.readCount());
		assertEquals(0x12345678, ResourceReader.readInt());
		ResourceReader.seekEntry(0);
		assertEquals(1, ResourceReader.readUnsignedByte());
		ResourceReader.closeResource();
	}

	@Test
	public void loadsTheLookupTableFromAnEntry() throws Exception
	{
		byte[] table = new byte[4096];
		table[0] = 0;
		table[1] = 0x10;
		table[4094] = (byte) 0xff;
		table[4095] = (byte) 0xff;
		writePack(91, new byte[][] { { 9 }, table });
		ResourceReader.loadResourceTable(91, 1);
		assertEquals(4096, ResourceReader.lookupTable[0]);
		assertEquals(-1, ResourceReader.lookupTable[2047]);
		assertEquals(0, ResourceReader.lookupTable[1]);
	}
}
