/*
 * Serves numbered entries from a packed resource, whose header gives an entry count and each
 * entry's end offset, as byte arrays or images. It reads forward through one input stream and
 * reopens the stream to go backward. Entries loaded into sound slots are played on two channels of
 * `Player` objects, each with a state code: 0 none, 1 prefetched, 2 started, 3 paused. `prepare`,
 * `play`, `pauseSlot`, `restart` and `release` only pass requests to `SoundQueue`, while
 * `startPlayer`, `stopPlayer`, `pausePlayer`, `resumePlayer` and `closePlayer` act on players
 * directly. `openSound` must come before any entry read, and `initPlayers` before any slot or
 * channel call.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundBank
{

	/**
	 * Path of the open resource, "/" plus its number; null after closeSound.
	 */
	private static String resourcePath;
	private static InputStream stream;
	/**
	 * Bytes consumed so far, kept in step by readByte and readBytes so that seekEntry can tell
	 * whether a target lies ahead or behind.
	 */
	private static int streamPos;
	private static int soundCount;
	/**
	 * offsets[i] is where entry i starts, counted from the end of the header; offsets[soundCount]
	 * is where the last entry ends.
	 */
	private static int[] offsets;
	/**
	 * Four bytes for the count plus four per offset; added to an offset, it gives an absolute
	 * stream position.
	 */
	private static int headerSize;
	private static int[] lengths;
	private static byte[] data;
	/**
	 * Indexed by an entry's type byte; only type 2 has a content type, so createPlayer passes null
	 * for the others.
	 */
	static final String[] mimeTypes = { null, null, "audio/midi", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };
	static Random random;
	static short[] lookupTable;
	static int entryType;
	static boolean enabled;
	static int slotCount;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static int[] playerSounds;
	private static int[] playerAux;
	/**
	 * Per channel: 0 no player, 1 created and prefetched, 2 started, 3 paused.
	 */
	public static int[] playerStates;
	private static int[] playerVolumes;
	private static long[] playerTimes;
	private static int[] loopCounts;
	public static Player[] players;


	static boolean openSound(int resource) throws Exception
	{
		String newPath;
		if ((newPath = "/" + resource) == resourcePath)
		{
			return true;
		}
		if (stream != null)
		{
			stream.close();
		}
		resourcePath = newPath;
		stream = resourcePath.getClass().getResourceAsStream(newPath);
		streamPos = 0;

		// header: entry count followed by the end offset of each entry
		soundCount = readInt();
		headerSize = 4;
		offsets = new int[soundCount + 1];
		lengths = new int[soundCount];
		offsets[0] = 0;
		for (int i = 0; i < soundCount; i++)
		{
			offsets[i + 1] = readInt();
			headerSize += 4;
			// One byte is subtracted for the type byte that leads each entry; offsets 0 and 10
			// give a type byte plus 9 payload bytes.
			lengths[i] = offsets[i + 1] - offsets[i] - 1;
		}
		stream.close();
		// After the skip below, streamPos equals headerSize, which is exactly the position of
		// entry 0, so seekEntry(0) needs no skipping.
		stream = resourcePath.getClass().getResourceAsStream(newPath);
		streamPos = 0;
		skipBytes(headerSize);
		System.gc();
		return true;
	}

	// positions the stream at an entry and reads its leading type byte
	static void seekEntry(int idx) throws Exception
	{
		int targetPos;
		// Example: headerSize 12 and offsets[idx] 30 give target 42.
		if (streamPos == (targetPos = offsets[idx] + headerSize))
		{
			entryType = readByte();
			return;
		}
		// Going backward reopens the stream and skips the full target from 0; going forward skips
		// only the gap.
		if (streamPos > targetPos)
		{
			stream.close();
			stream = resourcePath.getClass().getResourceAsStream(resourcePath);
			streamPos = 0;
		}
		else
		{
			targetPos -= streamPos;
		}
		skipBytes(targetPos);
		entryType = readByte();
	}


	static void skipBytes(int count) throws Exception
	{
		// Scratch buffer whose contents are thrown away.
		data = new byte[256];
		while (count > 256)
		{
			readBytes(data, 0, 256);
			count -= 256;
		}
		if (count > 0)
		{
			readBytes(data, 0, count);
		}
	}

	static int getSoundCount()
	{
		return soundCount;
	}


	static void closeSound() throws Exception
	{
		if (resourcePath != null)
		{
			if (stream != null)
			{
				stream.close();
				stream = null;
			}
			streamPos = -1;
			resourcePath = null;
			System.gc();
		}
	}


	static int readByte() throws Exception
	{
		int b;
		// At end of stream read returns -1, which is passed back uncounted; callers that mask with
		// 0xff turn it into 255.
		if ((b = stream.read()) >= 0)
		{
			streamPos++;
		}
		return b;
	}


	static int readBytes(byte[] buffer, int off, int len) throws Exception
	{
		// A stream may hand out fewer bytes than asked, so this reads on until len bytes or the end.
		int total = 0;
		int n;
		// Stops early at end of stream or on a zero-length read, so the returned total can be less
		// than len.
		while (total < len && (n = stream.read(buffer, off + total, len - total)) > 0)
		{
			total += n;
		}
		streamPos += total;
		return total;
	}

	static byte[] readEntry(int idx) throws Exception
	{
		byte[] result = null;
		if (idx >= 0 && idx < soundCount)
		{
			result = null;
			seekEntry(idx);
			// Sized without the type byte, which seekEntry has already consumed.
			result = new byte[lengths[idx]];
			readBytes(result, 0, result.length);
		}
		return result;
	}

	static int readUnsignedByte() throws Exception
	{
		return readByte() & 0xff;
	}

	static int readShort() throws Exception
	{
		return readUnsignedShort();

	}


	private static int readUnsignedShort() throws Exception
	{
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8);
	}

	static int readInt() throws Exception
	{
		return readRawInt();
	}

	private static int readRawInt() throws Exception
	{
		// Little-endian: bytes 0x10, 0, 0, 0 give 16.
		return (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
	}

	static Image loadImage(int idx) throws Exception
	{
		byte[] bytes = readEntry(idx);
		// readEntry returns null for an index out of range, which makes bytes.length throw here.
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Opens the resource and reads 2048 little-endian shorts from entry table, then closes it; a
	 * negative table only opens and closes.
	 */
	static void loadResourceTable(int resource, int table) throws Exception
	{
		openSound(resource);
		if (table >= 0)
		{
			seekEntry(table);
			lookupTable = new short[2048];
			for (int i = 0; i < 2048; i++)
			{
				// The cast keeps the sign, so bytes 0xFF, 0xFF give -1.
				lookupTable[i] = (short) (((readByte() & 0xff)) | (((readByte() & 0xff)) << 8));
			}
		}
		closeSound();
	}

	/**
	 * Returns a value in [min, max) when the bounds differ; for min 2, max 5 and nextInt 7, the
	 * result is 2 + 7 % 3 = 3.
	 */
	static int randomRange(int min, int max)
	{
		int range;
		if (min == (range = max))
		{
			return max;
		}
		max = random.nextInt();
		if (max < 0)
		{
			max *= -1;
		}
		return min + (max) % (range - min);
	}

	// integer square root, computed bit by bit
	static int sqrt(long n)
	{
		long result = 0L;
		long bit = 32768L;
		long shift = 15L;
		do
		{
			// Since bit is 2^shift, the test value is (2*result + bit)*bit, the growth of result
			// squared when this bit is set. For n = 10, bits 2 and 1 pass and give 3.
			if (n >= ((result << 1) + bit << (int) shift))
			{
				n -= (result << 1) + bit << (int) shift;
				result += bit;
			}
			bit = bit >> 1;
			shift--;
		}
		while (bit > 0);
		return (int) result;
	}

	/**
	 * Rises linearly from 0 at x = 0 to amplitude at period/2, then falls to 0 at period; for
	 * amplitude 100, period 10 and x 7, it gives 3*100/5 = 60.
	 */
	static int triangleWave(int x, int amplitude, int period)
	{
		if (x <= period >> 1)
		{
			return x * amplitude / (period >> 1);
		}
		return (period - x) * amplitude / (period >> 1);
	}

	static void initPlayers(int slots) throws Exception
	{
		// There are always two channels, whatever the slot count.
		players = new Player[2];
		playerSounds = new int[2];
		playerAux = new int[2];
		playerStates = new int[2];
		playerVolumes = new int[2];
		playerTimes = new long[2];
		loopCounts = new int[2];
		for (int i = 0; i < 2; i++)
		{
			playerStates[i] = 0;
			playerVolumes[i] = 100;
			playerTimes[i] = 0L;
			loopCounts[i] = -1;
		}
		slotCount = slots;
		// Slot arrays are sized by slots and filled by loadSlot.
		soundData = new byte[slotCount][];
		soundTypes = new int[slotCount];
		SoundQueue.init();
	}


	/**
	 * The slot number is also the entry index, so a resource must be open.
	 */
	static void loadSlot(int slot) throws Exception
	{
		if (slot < 0)
		{
			return;
		}
		soundData[slot] = readEntry(slot);
		// entryType was set by the seekEntry inside readEntry.
		soundTypes[slot] = entryType;
	}

	static void releaseSlot(int slot) throws Exception
	{
		stopSound(slot);
		if (slot < 0)
		{
			return;
		}
		if (soundData[slot] != null)
		{
			soundData[slot] = null;
			soundTypes[slot] = 0;
		}
	}


	static void prepare(int slot, int sound) throws Exception
	{
		SoundQueue.queuePrepare(slot, sound);
	}

	static void createPlayer(int sound, int slot) throws Exception
	{
		// The sound indexes the slot arrays and the slot indexes the channel; the content type
		// comes from the entry's type byte.
		if ((players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), mimeTypes[soundTypes[sound]])) == null)
		{
			return;
		}
		players[slot].realize();
		players[slot].prefetch();
		// State 1 is what lets startPlayer reuse this player without rebuilding it.
		playerStates[slot] = 1;
		playerSounds[slot] = sound;
	}


	static void play(int slot, int sound, int loop) throws Exception
	{
		SoundQueue.queuePlay(slot, sound, loop);
	}


	static void pauseSlot(int slot) throws Exception
	{
		SoundQueue.queuePause(slot);
	}


	private static void stopSound(int sound)
	{
		clearPending();
		// Checks both channels and closes any that holds this slot; errors are swallowed so that
		// one channel's failure does not stop the other.
		for (int i = 0; i < 2; i++)
		{
			if (playerSounds[i] != sound)
			{
				continue;
			}
			try
			{
				if (isStarted(sound, i))
				{
					stopPlayer(i);
				}
				closePlayer(i);
			}
			catch (Throwable ignored)
			{
			}
		}
	}

	static boolean isPlaying(int sound, int slot)
	{
		clearPending();
		// This is true while the channel holds the sound and is started.
		if (playerStates != null && playerStates[slot] == 2 && playerSounds[slot] == sound)
		{
			return true;
		}
		return false;
	}

	static void restart(int slot) throws Exception
	{
		SoundQueue.queueRestart(slot);
	}


	// true while the player of the given slot is still started (state 400)
	private static boolean isStarted(int sound, int playerIdx) throws Exception
	{
		if (sound < 0)
		{
			return false;
		}
		if (playerStates[playerIdx] != 2)
		{
			return false;
		}
		if (playerSounds[playerIdx] != sound)
		{
			return false;
		}
		if (players[playerIdx].getState() == Player.STARTED)
		{
			return true;
		}
		return false;
	}

	static void release(int slot) throws Exception
	{
		SoundQueue.queueRelease(slot);
	}

	static void closePlayer(int slot) throws Exception
	{
		if (players != null && players[slot] != null)
		{
			// Stop, deallocate and close run in that order, then a 150 ms wait comes before the
			// reference is dropped.
			players[slot].stop();
			players[slot].deallocate();
			players[slot].close();
			try
			{
				Thread.sleep(150L);
			}
			catch (Throwable ignored)
			{
			}
			players[slot] = null;
			System.gc();
		}
		// The state is reset even when the channel had no player.
		if (playerStates != null)
		{
			playerStates[slot] = 0;
		}
	}


	static void pauseAll() throws Exception
	{
		for (int i = 0; i < 2; i++)
		{
			pauseSlot(i);
		}
	}


	static void clearPending()
	{
		SoundQueue.clearPending();
	}


	static void flushSlot(int slot) throws Exception
	{
		clearPending();
		SoundQueue.flush(slot);
	}

	static void startPlayer(int sound, int slot, int loop) throws Exception
	{
		if (!enabled)
		{
			return;
		}
		// Reuses the player only if it already holds this sound in state 1; otherwise the channel
		// is rebuilt.
		if (playerSounds[slot] != sound || playerStates[slot] != 1)
		{
			closePlayer(slot);
			createPlayer(sound, slot);
			try
			{
				Thread.sleep(50L);
			}
			catch (Throwable ignored)
			{
			}
		}
		// a loop count of 0 means loop forever
		if (loop == 0)
		{
			loop = -1;
		}
		players[slot].setLoopCount(loop);
		players[slot].start();
		playerStates[slot] = 2;
		// Storing the loop value lets resumePlayer restart with the same looping.
		loopCounts[slot] = loop;
	}

	static void stopPlayer(int slot) throws Exception
	{
		if (players[slot] == null)
		{
			return;
		}
		players[slot].stop();
		try
		{
			Thread.sleep(150L);
		}
		catch (Throwable ignored)
		{
		}
		playerStates[slot] = 1;
	}

	static void pausePlayer(int slot) throws Exception
	{
		if (players[slot] == null)
		{
			return;
		}
		// Only a started player is stopped, but the state becomes 3 in either case.
		if (players[slot].getState() == Player.STARTED)
		{
			players[slot].stop();
		}
		try
		{
			Thread.sleep(100L);
		}
		catch (Throwable ignored)
		{
		}
		playerStates[slot] = 3;
	}

	static boolean isPaused(int slot)
	{
		if (playerStates == null)
		{
			return false;
		}
		if (playerStates[slot] != 3)
		{
			return false;
		}
		return true;
	}

	static void resumePlayer(int slot) throws Exception
	{
		if (!enabled)
		{
			return;
		}
		if (players[slot] == null)
		{
			return;
		}
		// A channel that is not paused restarts from the beginning. stopPlayer leaves it in state
		// 1 with the same sound, so startPlayer reuses its player.
		if (playerStates[slot] != 3)
		{
			stopPlayer(slot);
			startPlayer(playerSounds[slot], slot, loopCounts[slot]);
			return;
		}
		// A paused player is prefetched again before it starts.
		players[slot].prefetch();
		players[slot].start();
		playerStates[slot] = 2;
	}

	static void copySlot(int destSlot, int srcSlot)
	{
		clearPending();
		try
		{
			// Closing the destination first keeps its old player from lingering unreferenced.
			closePlayer(destSlot);
		}
		catch (Throwable ignored)
		{
		}
		// soundData and soundTypes are sized by slot count, while the other arrays have two
		// entries, so both indices must fit both sizes.
		soundData[destSlot] = soundData[srcSlot];
		soundTypes[destSlot] = soundTypes[srcSlot];
		playerSounds[destSlot] = playerSounds[srcSlot];
		playerAux[destSlot] = playerAux[srcSlot];
		playerStates[destSlot] = playerStates[srcSlot];
		playerVolumes[destSlot] = playerVolumes[srcSlot];
		playerTimes[destSlot] = playerTimes[srcSlot];
		loopCounts[destSlot] = loopCounts[srcSlot];
		// After this, both channels refer to the same Player object.
		players[destSlot] = players[srcSlot];
	}

}
