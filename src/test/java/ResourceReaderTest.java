/*
 * Writes small pack files with Packs and reads them back through ResourceReader's static API:
 * opening a pack by id, fetching or seeking entries by index, reading little-endian numbers, and
 * loading a lookup table. One test builds a jar and loads a second copy of ResourceReader in its
 * own class loader, so the pack is read from a jar stream rather than a file. The other tests
 * share ResourceReader's static state, so each opens its own pack before reading.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Test;

public class ResourceReaderTest
{
	// writes a pack file "/<id>" on the test classpath
	static void writePack(int id, byte[][] entries) throws Exception
	{
		// The root of the test classpath, where openResource(id) finds "/<id>".
		Packs.writePack(new File(ResourceReaderTest.class.getResource("/").toURI()), id, entries);
	}

	@Test
	public void readsEntriesInAnyOrderAndNumbersLittleEndian() throws Exception
	{
		// Entry 1 is empty; entry 2 stores 0x1234 as 34 12 and 0x12345678 as 78 56 34 12.
		writePack(90, new byte[][] { { 1, 2, 3 }, {}, { (byte) 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 } });
		ResourceReader.openResource(90);
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x78, 0x56, 0x34, 0x12 }, ResourceReader.readEntry(2));
		assertArrayEquals(new byte[] { 1, 2, 3 }, ResourceReader.readEntry(0));
		assertEquals(0, ResourceReader.readEntry(1).length);
		// An index past the last entry and a negative one both give null.
		assertNull(ResourceReader.readEntry(3));
		assertNull(ResourceReader.readEntry(-1));
		ResourceReader.seekEntry(2);
		// After a seek, each read advances: the short takes two bytes, the int the next four.
		assertEquals(0x1234, ResourceReader.readUnsignedShort());
		assertEquals(0x12345678, ResourceReader.readInt());
		ResourceReader.seekEntry(0);
		assertEquals(1, ResourceReader.readUnsignedByte());
		ResourceReader.closeResource();
	}

	@Test
	public void readsWholeEntriesFromAJarWhoseStreamHandsOutLessThanAsked() throws Exception
	{
		// a jar inflates its entries a chunk at a time, so one read of a large entry returns only a part of it
		byte[] large = new byte[100000];
		// A fixed seed makes the large entry the same on every run.
		new Random(1).nextBytes(large);
		File dir = Files.createTempDirectory("packs").toFile(), jar = new File(dir, "packs.jar");
		Packs.writePack(dir, 92, new byte[][] { large, { 5, 6, 7 } });
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("92"));
			out.write(Files.readAllBytes(new File(dir, "92").toPath()));
		}
		URL classes = ResourceReader.class.getProtectionDomain().getCodeSource().getLocation();
		// With the platform loader as parent, ResourceReader is loaded afresh from its classes,
		// with the jar first on the path, so its lookup of "92" is served from the jar.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL(), classes },
				ClassLoader.getSystemClassLoader().getParent()))
		{
			Class<?> reader = loader.loadClass("ResourceReader");
			Method open = reader.getDeclaredMethod("openResource", int.class);
			Method read = reader.getDeclaredMethod("readEntry", int.class);
			open.setAccessible(true);
			read.setAccessible(true);
			open.invoke(null, 92);
			// Read first, so all 100000 bytes of entry 0 must be skipped.
			assertArrayEquals("skipped past the large entry", new byte[] { 5, 6, 7 }, (byte[]) read.invoke(null, 1));
			assertArrayEquals(large, (byte[]) read.invoke(null, 0));
		}
	}

	@Test
	public void loadsTheLookupTableFromAnEntry() throws Exception
	{
		// 4096 bytes fill 2048 slots, two bytes each, little-endian: 00 10 gives 4096 in slot 0
		// and ff ff gives -1 in slot 2047, so the values are signed.
		byte[] table = new byte[4096];
		table[0] = 0;
		table[1] = 0x10;
		table[4094] = (byte) 0xff;
		table[4095] = (byte) 0xff;
		writePack(91, new byte[][] { { 9 }, table });
		// The table is entry 1; entry 0 is a one-byte filler.
		ResourceReader.loadResourceTable(91, 1);
		assertEquals(4096, ResourceReader.lookupTable[0]);
		assertEquals(-1, ResourceReader.lookupTable[2047]);
		assertEquals(0, ResourceReader.lookupTable[1]);
	}
}
