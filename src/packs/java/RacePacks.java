/**
 * The race's data packs (see Packs): the action and item tables of pack 0, the background sprites (pack 1), the road
 * textures (pack 2), the race sprites of pack 3, the karts (pack 4) and the tracks (pack 6).
 */
final class RacePacks
{
	/**
	 * Pack 0 entry 10: per action u16 ms, u16 slide, u8 speed cut % (Kart.limitSpeed), u8 priority (a new action
	 * starts only below the current one's; 0 "none" is the highest), u8 the action a shield turns it into (0 none).
	 * Kart starts 3 bump, 4 wall, 5 item destroyed, 7 missile hit, 9 mine hit, 11 zapped, 15 bumped into a shield,
	 * 16 bumped by a spinning kart (12 is drawn like a hit); the others are unused.
	 */
	static byte[] actions()
	{
		int[] ms = { 0, 300, 300, 400, 300, 400, 300, 1200, 300, 1200, 300, 1800, 1200, 300, 300, 1000, 800 };
		int[] cut = { 0, 0, 0, 20, 40, 0, 0, 75, 0, 75, 0, 60, 60, 0, 0, 70, 70 };
		int[] priority = { 100, 50, 50, 60, 40, 30, 50, 20, 50, 20, 50, 10, 20, 50, 50, 20, 20 };
		Packs.Out out = new Packs.Out().u8(17);
		for (int i = 0; i < 17; i++)
			out.u16(ms[i], i == 4 ? 150 : 0).u8(cut[i], priority[i], i >= 3 && i <= 5 ? i : 0);
		return out.done();
	}

	/**
	 * Pack 0 entry 11: per item, per group (player, AI), per rank 0-3 a percent. Items: 0 boost, 1 missiles,
	 * 2 zap, 3 shield, 4 none (never given), 5 the character's special; the leader gets fewer attacks.
	 */
	static byte[] itemWeights()
	{
		int[][] byRank = { { 35, 15, 5, 35, 0, 10 }, { 30, 25, 10, 20, 0, 15 }, { 25, 25, 15, 15, 0, 20 },
				{ 25, 20, 20, 10, 0, 25 } };
		Packs.Out out = new Packs.Out().u8(6);
		for (int item = 0; item < 6; item++)
			for (int group = 0; group < 2; group++)
				for (int rank = 0; rank < 4; rank++)
					out.u8(byRank[rank][item]);
		return out.done();
	}

	/** Pack 0 entry 14: the four stages of falling off the track (stunned, wait, carried back, blinking), in ms. */
	static byte[] stageDurations()
	{
		return new Packs.Out().u16(600, 300, 800, 600).done();
	}

	/** Pack 0 entry 15: the colours a boost pad cycles through. */
	static byte[] boostColours()
	{
		return new Packs.Out().u8(4).rgb(0xffe040).rgb(0xff8000).rgb(0xff3000).rgb(0xff8000).done();
	}

	/** A sprite of one frame drawn from its top left corner (the backgrounds). */
	static byte[] topLeft(int w, int h, int colour)
	{
		return Packs.sprite(new int[] { w, h }, new int[] { 1 }, new int[] { colour }, false);
	}

	/** Centred sprite: anim a has anims[a] frames; one module and frame per anim, all w x h. */
	static byte[] anims(int w, int h, int colour, int... anims)
	{
		return Packs.sprite(w, h, anims, colour);
	}

	/** Per track: sky, ground, water, haze (the far ground), fog (RGB); hills, road A, road B (ARGB4444); seconds a lap. */
	static final int[][] LOOKS = {
			{ 0x80c0ff, 0x40a040, 0x3060e0, 0x90c090, 0xb0d0ff, 0xf5a5, 0xf777, 0xf888, 36 },
			{ 0x90b0e0, 0x70a060, 0x2050c0, 0x90a0c0, 0xa0b0d0, 0xf68a, 0xf666, 0xf777, 40 },
			{ 0xffc080, 0xc08040, 0x4070c0, 0xd0a070, 0xffd0a0, 0xfa64, 0xf865, 0xf976, 42 },
			{ 0x6070a0, 0x707070, 0x203080, 0x808090, 0x9090a0, 0xf556, 0xf555, 0xf666, 42 } };

	/**
	 * The tracks, one character a segment (512 units long), a closed loop of net 360 degrees:
	 * - straight, l r a 15 degree turn left / right, L R a sharp 30 degree turn with walls (the two segments before
	 * it show the turn arrow), / \ a rise and its fall, | walls, w a bridge (falling into the water past its edges),
	 * b a boost pad, j a jump, o an obstacle, i a row of item boxes, x a wall block (shape) at the left side.
	 */
	static final String[] LAYOUT = {
			"--b--i--llllll--//-\\\\--o--llllll-j---RR---LL--x-llllll---i--llllll--i--",
			"--b--wwwwww--LLL--i--rrrr--//\\\\--llllll--o--LLL----j--llllll--x--LL-i--i--",
			"--//--\\\\--b--llll--RR--llllll--i--LLL--o--///-\\\\\\--llll--j--rr--LLL--x--llll--i--i--",
			"--b--||||--LLL--i--||--RR--LLL--//\\\\--o--LLL--j--||--llllll--x--rrrr--LLL--ll--i--i--" };

	static final int WIDTH = 600, WALL = 0x8000;

	static byte[][] pack1()
	{
		byte[][] e = new byte[5][];
		for (int t = 0; t < 4; t++)
			e[t] = topLeft(64, 20, LOOKS[t][5]); // the hills layer of track t
		e[4] = topLeft(24, 8, 0xffff); // a cloud
		return e;
	}

	static byte[][] pack2()
	{
		byte[][] e = new byte[8][];
		for (int i = 0; i < 8; i++)
			e[i] = Packs.sprite(1, 32, 16, LOOKS[i / 2][6 + i % 2]);
		return e;
	}

	/** Row data (Sprite.drawRows) of a countdown step: a flat w x 15 block; a row -15 repeats the next row 15 times. */
	static byte[] countdown(int w)
	{
		return new Packs.Out().u8(w, 15).u8(255, 255, 224, 0).u8(-15, 0, w - 1).done();
	}

	/** The race sprites of pack 3 (entries the menus leave free; stage 10 loads entry n into spriteTable[n]). */
	static void raceSprites(byte[][] pack3)
	{
		int[] characters = { 0xfe44, 0xf4e4, 0xf44e, 0xfee4 };
		for (int c = 0; c < 4; c++) // the characters' sprites 0, 1, 2, 4: anims 0-7 (lean, jump, hit)
			pack3[c == 3 ? 4 : c] = anims(12, 10, characters[c], 1, 1, 1, 1, 1, 1, 1, 1);
		pack3[3] = anims(24, 12, 0xf333, 1, 1, 1, 1, 1, 1, 1, 1); // kart body, shared
		pack3[6] = anims(6, 3, 0xfccc, 1, 1, 1, 2, 2, 4, 4); // boost flame, skids, hit and zap stars
		pack3[7] = anims(20, 10, 0xfddf, 5, 5); // stunned, splash
		pack3[8] = anims(16, 10, 0xffd0, 1); // turn arrow
		pack3[10] = anims(10, 10, 0xff80, 1, 1, 2); // missile, mine, flash
		pack3[11] = anims(10, 10, 0xfc4f, 1, 1, 1, 1, 1); // the orbiting special
		pack3[12] = anims(24, 14, 0xff4c, 1, 1, 1, 1, 1); // spinning kart
		pack3[13] = anims(8, 8, 0xf8ef, 1); // shield
		pack3[14] = anims(12, 12, 0xfa4f, 1); // item box
		pack3[15] = anims(14, 16, 0xf840, 1); // obstacle
		for (int i = 0; i < 4; i++)
			pack3[16 + i] = countdown(9 + 6 * i); // 3, 2, 1, go
	}

	/** Characters 0-3 (icon, sprite, special, palette), then karts 4-7. */
	static byte[][] pack4()
	{
		byte[][] e = new byte[8][];
		int[] sprite = { 0, 1, 2, 4 }, special = { 100, 101, 104, 105 }, weight = { 4, 3, 5, 6 };
		for (int i = 0; i < 4; i++)
		{
			e[i] = new Packs.Out().u8(i, sprite[i], special[i], 0).done();
			// skipped, weight, p1, kart sprite, sprite 2, palette, difficulty (AI karts use kart 0), 2 skipped,
			// accelerations (braking, normal, after a boost, boost) in tenths, top speeds (stopped, normal, after a
			// boost, boost), steer inertia, p3, turn, drift turn (x100), width, depth (x10)
			e[4 + i] = new Packs.Out().u8(0, weight[i], 0, 3, 0, 0, 3, 0, 0).u8(-60, 8, 10, 20)
					.u8(0, 110 + 5 * i, 130 + 5 * i, 160 + 5 * i).u8(40, 0, 15, 20, 20, 25).done();
		}
		return e;
	}

	static byte[][] pack6()
	{
		byte[][] e = new byte[4][];
		for (int t = 0; t < 4; t++)
			e[t] = track(t, LAYOUT[t], LOOKS[t]);
		return e;
	}

	static byte[] track(int t, String layout, int[] look)
	{
		int n = layout.length(), turns = 0;
		Packs.Out out = new Packs.Out().u16(n);
		Packs.Out extras = new Packs.Out(), codes = new Packs.Out(), perSegment = new Packs.Out();
		int extraCount = 0, codeCount = 0;
		for (int s = 0; s < n; s++)
		{
			char c = layout.charAt(s);
			int turn = "lLrR".indexOf(c) < 0 ? 0 : c == 'l' ? 15 : c == 'L' ? 30 : c == 'r' ? -15 : -30;
			turns += turn;
			int flags = c == 'L' || c == 'R' || c == '|' ? 0x0c : 0;
			for (int ahead = 1; ahead <= 2; ahead++)
			{
				char next = layout.charAt((s + ahead) % n);
				if ((next == 'L' || next == 'R') && next != c)
					flags |= next == 'L' ? 0x40 : 0x20;
			}
			out.u8(turn, c == '/' ? 8 : c == '\\' ? -8 : 0, c == 'w' ? 1 : 0, flags).u16(flags != 0 ? WALL : 0);
			// what stands on the segment: props (code, offset) through the extras table, or a shape
			int[] props = c == 'b' ? new int[] { 0x4000, 0, 0 } : c == 'j' ? new int[] { 0x4000, 1, 0 }
					: c == 'o' ? new int[] { 0x3000, 1, s % 2 == 0 ? 250 : -250 }
					: c == 'i' ? new int[] { 0x6000, 0, -360, 0x6000, 0, -120, 0x6000, 0, 120, 0x6000, 0, 360 }
					: c == 'x' ? new int[] { 0x5000, -1, 0 } : new int[0];
			perSegment.u16(codeCount | props.length / 3 << 11);
			for (int p = 0; p < props.length; p += 3, codeCount++)
				if (props[p + 1] < 0)
					codes.u16(props[p]); // shape 0
				else
				{
					codes.u16(props[p] | extraCount++);
					extras.u8(props[p + 1]).u16(props[p + 2]);
				}
		}
		// a loop; band ranges are bytes
		if (Math.abs(turns) != 360 || n > 255)
			throw new IllegalStateException("track " + t + ": turns " + turns + ", " + n + " segments, props " + codeCount);
		out.u8(2 * t, 2 * t + 1, 1, 1).u8(0, 0, 0, 0).rgb(look[0]).u8(0, 0, 0).rgb(look[3]).rgb(look[4]);
		// fog from 1600 on: below 1792 the far copies of the scaled sprites are fogged too
		out.u16(1600, 400).u8(look[8], 0, 0).u16(WIDTH, n).u8(0, 0, 0, 0, 0, 0).u8(4).u8(0, 0, 0, 0, 0, 0, 0, 0);
		// effects: 0 boost pad (width, reach along the segment, kind 2), 1 jump (kind 1 jumps, 2 shows it:
		// air time ms, height)
		out.u16(2).u16(300, 256).u8(2, 0).u16(420, 128).u8(3, 2).u16(700, 400);
		// sky sprites: the cloud (pack 1 entry 4, kind, base x, y, scroll rate, 2 unused); one layer: the hills
		out.u8(1).u8(4, 0).u16(20, 4, 16, 0, 0);
		out.u8(t).u16(5).u8(2).u16(8, 8);
		out.u8(1);
		for (int s = 0; s < n; s++)
			out.u8(0); // every segment shows layer 0
		// one set of sky bands (height, colour), used on every segment
		out.u8(1).u8(3).u16(10).rgb(look[0] - 0x202000).u16(10).rgb(look[0]).u16(80).rgb(look[4]);
		out.u8(1).u8(0, 0, n - 1, 0);
		// barriers: 0 item box (sprite 14: solid to touch, taken, back after 3 s), 1 obstacle (sprite 15: bounces)
		out.u16(2).u8(14, 0, 0, 255, 255).u16(0, 200, 0xa3).u8(0x20).u16(0).u8(0);
		out.u8(15, 0, 0, 255, 255).u16(0, 200, 0x81).u8(0x20).u16(0).u8(0);
		// shape 0: a colour and a solid box (x, ground, width, height) at the left edge; parts 1 and 1 collide
		out.u16(1).u8(2).u16(1 | 1 << 7).u8(0, 150, 140, 120).u8(1).u16(-WIDTH - 40, 0, 200, 260);
		out.u16(extraCount).bytes(extras.done()).u16(codeCount).bytes(codes.done()).bytes(perSegment.done());
		// segment types: 0 road with ground at its sides, 1 a bridge over water: falls past 560 from the middle
		int[] typeFlags = { 0, 0x0e }, kerb = { 0, 560 };
		out.u8(2);
		for (int i = 0; i < 2; i++)
			out.u16(typeFlags[i]).u8(0).u16(0).u8(0).u16(0).u8(0).u16(0).u16(kerb[i]).u8(1).rgb(look[1]).rgb(look[2]);
		return out.u8(0).done();
	}
}
