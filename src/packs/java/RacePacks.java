/**
 * The race's data packs (see Packs): the action and item tables of pack 0, the background sprites (pack 1), the road
 * textures (pack 2), the race sprites of pack 3, the karts (pack 4) and the tracks (pack 6).
 */
final class RacePacks
{
	/** Pack 0 entry 10: per action u16 ms, u16 slide, u8 boost %, u8 priority (0 highest), u8 shield remap. */
	static byte[] actions()
	{
		Packs.Out out = new Packs.Out().u8(17);
		for (int i = 0; i < 17; i++)
			out.u16(500, 0).u8(0, i, i);
		return out.done();
	}

	/** Pack 0 entry 11: per item, per group (player, AI), per rank 0-3 a percent. */
	static byte[] itemWeights()
	{
		Packs.Out out = new Packs.Out().u8(6);
		for (int item = 0; item < 6; item++)
			for (int i = 0; i < 8; i++)
				out.u8(item < 4 ? 17 : 16);
		return out.done();
	}

	/** Pack 0 entry 14: the four stages of falling off the track, in ms. */
	static byte[] stageDurations()
	{
		return new Packs.Out().u16(500, 500, 500, 500).done();
	}

	/** Pack 0 entry 15: the colours a boost pad cycles through. */
	static byte[] boostColours()
	{
		return new Packs.Out().u8(2).rgb(0xffe040).rgb(0xff8000).done();
	}

	static byte[][] pack1()
	{
		return new byte[][] { Packs.sprite(1, 32, 16, 0xf6a6) };
	}

	static byte[][] pack2()
	{
		return new byte[][] { Packs.sprite(1, 32, 16, 0xf777) };
	}

	/** The race sprites of pack 3. */
	static void raceSprites(byte[][] pack3)
	{
	}

	static byte[][] pack4()
	{
		return new byte[0][];
	}

	static byte[][] pack6()
	{
		return new byte[0][];
	}
}
