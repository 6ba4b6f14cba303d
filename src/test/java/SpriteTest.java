/*
 * Builds a minimal sprite image by hand, with one module, one frame, one anim and a two-colour
 * palette, and checks Sprite on it. The tests cover pixel decoding across formats, palette bounds,
 * bounds with offsets and flips, and loading other data as rows. Sprite.pixelBuffer is static and
 * is sized to 8 (the 4x2 module) before any decode.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class SpriteTest
{
	static final short RED = (short) 0xff00, BLUE = (short) 0xf00f;

	// one 4x2 module drawn as frame 0 (part at dx 1, dy -2) and as anim 0 (offset 3, 1); the palette holds RED, BLUE
	static byte[] sprite(int format, int... pixels)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int[] bytes = { 0xdf, 0x03, 0, 0, 0, 0, 1, 0, 4, 2, 1, 0, 0, 1, 0xfe, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 3, 1, 0, 1, 0,
				1, 0, 0, 0x44, 0x44, 1, 2, RED & 0xff, (RED >> 8) & 0xff, BLUE & 0xff, (BLUE >> 8) & 0xff,
				format & 0xff, format >> 8, pixels.length, 0 };
		for (int b : bytes)
			out.write(b);
		for (int b : pixels)
			out.write(b);
		return out.toByteArray();
	}

	static short[] decode(int format, int... pixels)
	{
		Sprite.pixelBuffer = new short[8];
		Sprite s = new Sprite();
		s.load(sprite(format, pixels), 0);
		return s.decodePixels(0).clone();
	}

	@Test
	public void decodesEveryPixelFormat()
	{
		short[] expected = { RED, BLUE, BLUE, RED, RED, RED, BLUE, BLUE };
		// Each format encodes the same eight-pixel pattern, so all must decode to expected.
		assertArrayEquals(expected, decode(10225, 0, 1, 1, 0, 0x82, 0, 0x82, 1));
		assertArrayEquals(expected, decode(22018, 0, 1, 1, 0, 0, 0, 1, 1));
		assertArrayEquals(expected, decode(5632, 0x01, 0x10, 0x00, 0x11));
		assertArrayEquals(expected, decode(1024, 0x14, 0x05));
		assertArrayEquals(expected, decode(512, 0x63));
	}

	@Test
	public void decodesNothingPastThePalettes()
	{
		Sprite.pixelBuffer = new short[8];
		Sprite s = new Sprite();
		s.load(sprite(22018, 0, 1, 1, 0, 0, 0, 1, 1), 0);
		// Only one palette exists, so palette 1 yields null.
		s.setPalette(1);
		assertNull(s.decodePixels(0));
	}

	@Test
	public void boundsFollowPartOffsetsAnimOffsetsAndFlips()
	{
		Sprite s = new Sprite();
		s.load(sprite(22018, 0, 1, 1, 0, 0, 0, 1, 1), 0);
		assertEquals(0, s.getModule(0, 0));
		// The part starts at dx 1, so its far edge is 5, but the width reported is 4.
		assertEquals("the frame's size, not its far edge", 4, s.getWidth(0));
		assertEquals(2, s.getHeight(0));
		int[] b = new int[4];
		// Bounds in 8.8 fixed point as left, top, right, bottom: 50 + 1 = 51, 60 - 2 = 58, 51 + 4
		// = 55, 58 + 2 = 60.
		s.computeBounds(b, 0, 0, 50 << 8, 60 << 8, 0, 0, 0);
		assertArrayEquals(new int[] { 51 << 8, 58 << 8, 55 << 8, 60 << 8 }, b);
		// Mirroring maps the part to -5..-1 and the anim offset to -3, giving 42..46; y gets -2 +
		// 1 = -1, giving 59..61.
		s.computeBounds(b, 0, 0, 50 << 8, 60 << 8, 0x21, 0, 0); // 0x20 applies the anim's offset, 1 mirrors it
		assertArrayEquals(new int[] { 42 << 8, 59 << 8, 46 << 8, 61 << 8 }, b);
	}

	@Test
	public void otherDataIsAppendedAsRows()
	{
		Sprite s = new Sprite();
		s.load(new byte[] { 4, 2, -1, 0, 0, 0, 0, 3 }, 0);
		s.load(new byte[] { 6, 2, -1, 0, 0, 0, 1, 5 }, 0);
		assertTrue(s.chunked);
		assertEquals(2, s.frameCount);
		assertEquals(16, s.frameOffsets[2]);
	}
}
