import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the game's data packs /0 ... /6 (the files ResourceReader.openResource reads) into the folder given as the
 * first argument. This is their readable source: art is a blank placeholder (one flat colour per palette, run-length
 * coded), texts are short plain labels, tables hold the plainest values that let every path of the game run.
 * Packs 0, 3 (menu sprites) and 5 are here; the race's data is in RacePacks.
 */
public final class Packs
{
	/** Little-endian byte writer. */
	static final class Out
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Out u8(int... values)
		{
			for (int v : values)
				bytes.write(v);
			return this;
		}

		Out u16(int... values)
		{
			for (int v : values)
				u8(v, v >> 8);
			return this;
		}

		Out u32(int v)
		{
			return u16(v, v >> 16);
		}

		Out rgb(int colour)
		{
			return u8(colour >> 16, colour >> 8, colour);
		}

		Out bytes(byte[] b)
		{
			bytes.write(b, 0, b.length);
			return this;
		}

		byte[] done()
		{
			return bytes.toByteArray();
		}
	}

	/** A pack: u32 count, u32 end offsets, then each entry behind its type byte. */
	static void writePack(File dir, int id, byte[][] entries) throws IOException
	{
		Out out = new Out().u32(entries.length);
		int end = 0;
		for (byte[] entry : entries)
			out.u32(end += entry.length + 1);
		for (byte[] entry : entries)
			out.u8(0).bytes(entry);
		try (FileOutputStream file = new FileOutputStream(new File(dir, String.valueOf(id))))
		{
			file.write(out.done());
		}
	}

	/**
	 * A placeholder sprite (Sprite.load, tag 991): module and frame i are sizes[2i] x sizes[2i+1] pixels of one flat
	 * colour, one part each, centred on the origin or (for fonts) at (1, 0). Anim i shows frames i, i+1, ... for
	 * anims[i] frames. One palette of one colour (ARGB4444) a colour.
	 */
	static byte[] sprite(int[] sizes, int[] anims, int[] colours, boolean centred)
	{
		int n = sizes.length / 2;
		Out out = new Out().u16(991).u32(0).u16(n);
		for (int i = 0; i < n; i++)
			out.u8(sizes[2 * i], sizes[2 * i + 1]);
		out.u16(n);
		for (int i = 0; i < n; i++)
			out.u8(i, centred ? -(sizes[2 * i] / 2) : 1, centred ? -(sizes[2 * i + 1] / 2) : 0, 0);
		out.u16(n);
		for (int i = 0; i < n; i++)
			out.u8(1).u16(i);
		int total = 0;
		for (int frames : anims)
			total += frames;
		out.u16(total);
		for (int a = 0; a < anims.length; a++)
			for (int f = 0; f < anims[a]; f++)
				out.u8((a + f) % n, 1, 0, 0, 0);
		out.u16(anims.length);
		for (int a = 0, first = 0; a < anims.length; first += anims[a++])
			out.u8(anims[a]).u16(first);
		out.u16(0x4444).u8(colours.length, 1);
		for (int c : colours)
			out.u16(c);
		out.u16(10225);
		for (int i = 0; i < n; i++)
		{
			Out pixels = new Out();
			for (int left = sizes[2 * i] * sizes[2 * i + 1]; left > 0; left -= 127)
				pixels.u8(128 + Math.min(left, 127), 0);
			byte[] run = pixels.done();
			out.u16(run.length).bytes(run);
		}
		return out.done();
	}

	/** Centred frames of one size, one a module; anim a shows anims[a] frames. */
	static byte[] sprite(int w, int h, int[] anims, int... colours)
	{
		int[] sizes = new int[2 * anims.length];
		for (int i = 0; i < sizes.length; i += 2)
		{
			sizes[i] = w;
			sizes[i + 1] = h;
		}
		return sprite(sizes, anims, colours, true);
	}

	/** n frames (and anims of one frame each) of one size. */
	static byte[] sprite(int n, int w, int h, int... colours)
	{
		int[] anims = new int[n];
		java.util.Arrays.fill(anims, 1);
		return sprite(w, h, anims, colours);
	}

	/** A text set: u32 count, u32 cumulative ends, the bytes; "" where nothing is needed. */
	static byte[] texts(String... texts)
	{
		Out out = new Out().u32(texts.length);
		int end = 0;
		for (String t : texts)
			out.u32(end += t.length());
		for (String t : texts)
			for (char c : t.toCharArray())
				out.u8(c);
		return out.done();
	}

	// menu row and child flags (GameCanvas.updateMenu, handleMenuKeys, drawMenuItem)
	static final int TEXT = 0x01, OPEN = 0x02, CENTRE = 0x04, SHOWN = 0x08, LINK = 0x20, NEW = 0x40, NONE = 255;

	/** A menu row: len, flags, id, font or frame, x, y, then its 5-byte children. */
	static int[] row(int flags, int id, int font, int x, int y, int[]... children)
	{
		int[] r = new int[6 + 5 * children.length];
		r[0] = r.length;
		r[1] = flags;
		r[2] = id;
		r[3] = font;
		r[4] = x;
		r[5] = y;
		for (int i = 0; i < children.length; i++)
			System.arraycopy(children[i], 0, r, 6 + 5 * i, 5);
		return r;
	}

	static int[] child(int flags, int id, int font, int x, int y)
	{
		return new int[] { flags, id, font, x, y };
	}

	/** Soft-key labels (texts) and the menus that confirm and back open, for a row that is open or not. */
	static int[] link(int open, int left, int right, int confirm, int back)
	{
		return new int[] { LINK | open, left, right, confirm, back };
	}

	/** A heading and rows of centred text at y, y + step, ...; each row opens its menu with "Select". */
	static int[][] textMenu(int heading, int back, int y, int step, int... textsAndMenus)
	{
		int[][] rows = new int[1 + textsAndMenus.length / 2][];
		rows[0] = row(SHOWN | TEXT | CENTRE, heading, 0, 64, 12);
		for (int i = 1; i < rows.length; i++)
			rows[i] = row(SHOWN | TEXT | CENTRE | OPEN, textsAndMenus[2 * i - 2], 0, 64, y + step * (i - 1),
					link(OPEN, 0, back == NONE ? NONE : 1, textsAndMenus[2 * i - 1], back));
		return rows;
	}

	/** A confirmation: heading, "Are you sure?" (text sure), Yes / No; No goes back. */
	static int[][] confirm(int heading, int sure, int back)
	{
		return new int[][] { row(SHOWN | TEXT | CENTRE, heading, 0, 64, 30),
				row(SHOWN | TEXT | CENTRE | OPEN, sure, 1, 64, 60, link(OPEN, 2, 3, NONE, back)) };
	}

	/**
	 * One of the four choices of menus 7 to 10 (in the save layout): open rows show their name and confirm to the
	 * next menu, locked rows show their price (text price) and only go back; a new row says so.
	 */
	static int[] choice(int flags, int id, int frame, int x, int y, int name, int price, int next, int back)
	{
		int[] isNew = child(TEXT | OPEN | NEW | CENTRE, 66, 1, x, y - 22), locked = child(TEXT | CENTRE, price, 1, 64, 86);
		int[] open = link(OPEN, 0, 1, next, back), closed = link(0, NONE, 1, next, back);
		if ((flags & TEXT) != 0)
			return row(flags | SHOWN, id, frame, x, y, child(TEXT, price, 1, 80, y), child(TEXT | OPEN | NEW, 66, 1, 90, y),
					open, closed);
		return row(flags | SHOWN, id, frame, x, y, child(TEXT | OPEN | CENTRE, name, 1, 64, 86), locked, isNew, open,
				closed);
	}

	static byte[] menus()
	{
		int[][][] m = new int[22][][];
		// 0 splash, 1 "sound on?" (left soft key yes, right no)
		m[0] = new int[][] { row(SHOWN | TEXT | CENTRE, 67, 0, 64, 50), row(SHOWN | TEXT | CENTRE, 68, 1, 64, 70) };
		m[1] = new int[][] { row(SHOWN | TEXT | CENTRE, 12, 0, 64, 50, link(0, 2, 3, NONE, NONE)),
				row(SHOWN | TEXT | CENTRE, 13, 1, 64, 70) };
		// 2 title: the picture and a blinking "press 5" (row id 27)
		m[2] = new int[][] { row(SHOWN, 25, 0, 64, 50), row(SHOWN | TEXT | CENTRE, 27, 0, 64, 100) };
		// 3 main menu: Continue (id 14, shown once a race was left), New race, Options, Help, About, Reset, Exit
		m[3] = textMenu(4, NONE, 30, 12, 14, NONE, 5, 7, 6, 4, 7, 5, 8, 6, 9, 13, 10, 12);
		// 4 options: the sound row (id 17) is open while the sound is off
		m[4] = new int[][] { row(SHOWN | TEXT | CENTRE, 6, 0, 64, 12),
				row(SHOWN | TEXT | CENTRE, 17, 0, 64, 50, child(TEXT | CENTRE, 92, 1, 64, 64),
						child(TEXT | CENTRE | OPEN, 93, 1, 64, 64), link(0, 69, 1, NONE, 3), link(OPEN, 69, 1, NONE, 3)) };
		// 5 help: left and right turn the pages (rows 1..3 are the page numbers, their child the page)
		m[5] = new int[4][];
		m[5][0] = row(SHOWN | TEXT | CENTRE, 7, 0, 64, 10);
		for (int i = 1; i <= 3; i++)
			m[5][i] = row(SHOWN | TEXT | OPEN, 53 + i, 1, 44 + 12 * i, 116, child(TEXT | OPEN, 56 + i, 1, 10, 26),
					link(OPEN, NONE, 1, NONE, 3));
		// 6 about: text 119 gets the MIDlet version in place of its '~'
		m[6] = new int[][] { row(SHOWN | TEXT | CENTRE, 8, 0, 64, 10),
				row(SHOWN | TEXT | OPEN, 119, 1, 10, 30, link(OPEN, NONE, 1, NONE, 3)) };
		// 7 character (racer icons of sprite 5), 8 kart (pictures of sprite 25): left and right choose
		// 9 track, 10 mode: up and down choose; confirming a mode starts the race
		m[7] = new int[5][];
		m[8] = new int[5][];
		m[9] = new int[5][];
		m[10] = new int[5][];
		m[7][0] = row(SHOWN | TEXT | CENTRE, 16, 0, 64, 12);
		m[8][0] = row(SHOWN | TEXT | CENTRE, 18, 0, 64, 12);
		m[9][0] = row(SHOWN | TEXT | CENTRE, 19, 0, 64, 12);
		m[10][0] = row(SHOWN | TEXT | CENTRE, 21, 0, 64, 12);
		for (int i = 0; i < 4; i++)
		{
			m[7][i + 1] = choice(0, 5, i, 22 + 28 * i, 54, 28 + i, 76 + i, 8, 3);
			m[8][i + 1] = choice(0, 25, 1 + i, 22 + 28 * i, 54, 32 + i, 80 + i, 9, 7);
			m[9][i + 1] = choice(TEXT, 36 + i, 0, 12, 36 + 18 * i, 0, 84 + i, 10, 8);
			m[10][i + 1] = choice(TEXT, 40 + i, 0, 12, 36 + 18 * i, 0, 88 + i, NONE, 9);
		}
		m[11] = textMenu(65, 3, 60, 0, 1, 3);
		m[12] = confirm(61, 60, 3);
		m[13] = confirm(62, 60, 3);
		// 14 results of the race just run (texts 45 place and 46 time are written at run time), 15 what it unlocked
		m[14] = new int[][] { row(SHOWN | TEXT | CENTRE, 44, 0, 64, 10), row(SHOWN | TEXT | CENTRE | OPEN, 45, 0, 64,
				28, child(TEXT | CENTRE | OPEN, 46, 1, 64, 42), link(OPEN, 15, NONE, 15, NONE)) };
		m[15] = new int[][] { row(SHOWN | TEXT | CENTRE, 49, 0, 64, 14),
				row(SHOWN | TEXT | CENTRE | OPEN, 15, 0, 64, 104, link(OPEN, 15, NONE, 9, NONE)) };
		m[16] = new int[][] { row(SHOWN | TEXT | CENTRE, 63, 0, 64, 30),
				row(SHOWN | TEXT | CENTRE | OPEN, 64, 1, 64, 60, link(OPEN, 15, NONE, 3, NONE)) };
		// 17 pause and its confirmations, 21 time up: these show the race texts
		m[17] = new int[][] { row(SHOWN | TEXT | CENTRE, 4, 0, 64, 12),
				row(SHOWN | TEXT | CENTRE | OPEN, 11, 0, 64, 34, link(OPEN, 0, 1, NONE, NONE)),
				row(SHOWN | TEXT | CENTRE, 14, 0, 64, 50, child(TEXT | CENTRE, 15, 1, 64, 62),
						child(TEXT | CENTRE | OPEN, 16, 1, 64, 62), link(0, 0, 1, NONE, NONE), link(OPEN, 0, 1, NONE, NONE)),
				row(SHOWN | TEXT | CENTRE | OPEN, 5, 0, 64, 76, link(OPEN, 0, 1, 18, NONE)),
				row(SHOWN | TEXT | CENTRE | OPEN, 6, 0, 64, 90, link(OPEN, 0, 1, 19, NONE)),
				row(SHOWN | TEXT | CENTRE | OPEN, 7, 0, 64, 104, link(OPEN, 0, 1, 20, NONE)) };
		m[18] = confirm(5, 8, 17);
		m[19] = confirm(6, 8, 17);
		m[20] = confirm(7, 8, 17);
		m[21] = new int[][] { row(SHOWN | TEXT | CENTRE, 9, 0, 64, 30),
				row(SHOWN | TEXT | CENTRE | OPEN, 12, 0, 64, 60, link(OPEN, 12, 6, NONE, NONE)) };
		Out out = new Out().u8(m.length);
		for (int[][] menu : m)
		{
			Out bytes = new Out();
			for (int[] r : menu)
				bytes.u8(r);
			byte[] b = bytes.done();
			out.u8(b.length).bytes(b);
		}
		return out.done();
	}

	/** The menu texts (pack 5 entry 0); 45, 46 and 74..91 are written at run time. */
	static byte[] menuTexts()
	{
		String[] t = new String[120];
		java.util.Arrays.fill(t, "");
		String[] named = { "Select", "Back", "Yes", "No", "Main menu", "New race", "Options", "Help", "About", "Reset",
				"Exit", "Loading", "Sound on?", "Left: yes  Right: no", "Continue", "Next", "Choose a character",
				"Sound", "Choose a kart", "Choose a track", "coins", "Choose a mode", "1st", "2nd", "3rd", "4th", "",
				"Press 5", "Ace", "Bolt", "Cleo", "Dash", "Kart A", "Kart B", "Kart C", "Kart D", "Meadow", "Harbour",
				"Canyon", "Castle", "Normal", "Mirror", "Time", "Mirror time", "Results", "", "", "Total ", "Won ",
				"Unlocked", "A new character", "A new kart", "A new track", "A new mode", "1", "2", "3",
				"The kart drives by itself. Left and right steer, down brakes, up hops.",
				"1 and 3 drift. Drive over item boxes and press 5 to fire the item.",
				"Win places to earn coins. Coins open characters, karts, tracks and modes.", "Are you sure?",
				"Exit game?", "Reset progress?", "Well done!", "Every track is won", "Menu", "New", "Racing",
				"Get ready", "Change" };
		System.arraycopy(named, 0, t, 0, named.length);
		t[92] = "On";
		t[93] = "Off";
		t[101] = "Tip: 1 and 3 drift";
		t[102] = "Tip: 5 fires an item";
		t[103] = "Please wait";
		t[104] = "Loading";
		t[119] = "A kart racing game. Version ~     ";
		return texts(t);
	}

	/** The race texts (pack 5 entry 1): pause menus, countdown, results, item hints (25 + Kart.toItemIndex), places. */
	static byte[] raceTexts()
	{
		return texts("Select", "Back", "Yes", "No", "Pause", "Restart", "Quit race", "Exit game", "Are you sure?",
				"Time is up", "Loading", "Resume", "Retry", "", "Sound", "On", "Off", "", "", "", "", "Press 5 now!",
				"Results", "Press 5", "", "Boost", "Missiles", "Zap", "Shield", "", "Spin", "Special", "", "", "Special",
				"Orbit", "Time added", "1st", "2nd", "3rd", "4th");
	}

	/** A font of the 95 printable ASCII characters: its sprite (pack 3) and its character map (pack 0). */
	static byte[] font(int w, int h, int... colours)
	{
		int[] sizes = new int[2 * 95];
		for (int i = 0; i < 95; i++)
		{
			sizes[2 * i] = w;
			sizes[2 * i + 1] = h;
		}
		return sprite(sizes, new int[0], colours, false);
	}

	static byte[] fontMap()
	{
		Out out = new Out().u16(95, 126, 0, 0, 0);
		for (int c = 32; c <= 126; c++)
			out.u16(c);
		return out.done();
	}

	static byte[][] pack0()
	{
		byte[][] e = new byte[16][];
		for (int i = 0; i <= 6; i++)
			e[i] = new byte[] { 1, (byte) i }; // sound placeholders
		e[7] = e[8] = fontMap();
		Out cos = new Out();
		for (int i = 0; i < 2048; i++)
			cos.u16((int) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048)));
		e[9] = cos.done();
		e[10] = RacePacks.actions();
		e[11] = RacePacks.itemWeights();
		// prices in thousands of coins: characters, karts, tracks, the four modes of each track; coins for places 1-4;
		// coins earned so far per track and mode
		e[12] = new Out().u8(0, 10, 25, 45, 0, 15, 30, 50, 0, 20, 40, 70).u8(0, 5, 10, 15, 0, 5, 10, 15, 0, 5, 10, 15,
				0, 5, 10, 15).u8(17, 10, 6, 3).u8(new int[16]).done();
		e[13] = menus();
		e[14] = RacePacks.stageDurations();
		e[15] = RacePacks.boostColours();
		return e;
	}

	static byte[][] pack3()
	{
		byte[][] e = new byte[27][];
		e[22] = sprite(1, 40, 30, 0xf36c);
		e[23] = sprite(1, 40, 30, 0xfc63);
		e[24] = sprite(1, 40, 40, 0xfec8, 0xfdb7);
		e[25] = sprite(5, 36, 20, 0xf69c, 0xffd5); // 0 the title picture, 1..4 the karts
		e[26] = sprite(1, 6, 6, 0xf3a3);
		e[5] = sprite(4, 16, 16, 0xf4ad, 0xfd84, 0xf888); // racer icons; palette 2 greys a locked one
		e[9] = sprite(6, 12, 12, 0xffb3);
		e[20] = font(5, 7, 0xf124, 0xfd20);
		e[21] = font(4, 6, 0xf112);
		RacePacks.raceSprites(e);
		for (int i = 0; i < e.length; i++)
			if (e[i] == null)
				e[i] = new byte[0];
		return e;
	}

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args[0]);
		dir.mkdirs();
		writePack(dir, 0, pack0());
		writePack(dir, 1, RacePacks.pack1());
		writePack(dir, 2, RacePacks.pack2());
		writePack(dir, 3, pack3());
		writePack(dir, 4, RacePacks.pack4());
		writePack(dir, 5, new byte[][] { menuTexts(), raceTexts() });
		writePack(dir, 6, RacePacks.pack6());
	}
}
