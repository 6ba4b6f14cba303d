// Stand-in for the phone's own com.nokia.mid.ui.DirectGraphics, which no registry serves:
// ARGB4444 pixel blocks drawn (with flips and quarter turns) and read back through the host's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import org.microemu.device.DisplayGraphics;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	// manipulation: the flip bits, plus 90, 180 or 270 for a counter-clockwise turn applied after the flips
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format)
	{
		if (width <= 0 || height <= 0)
			return;
		boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
		int turns = (manipulation & 0x1fff) / 90 & 3;
		int outW = (turns & 1) == 0 ? width : height;
		int outH = (turns & 1) == 0 ? height : width;
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				// The format argument is ignored here and every short is read as 4444 ARGB, unlike
				// the Nokia class, which reads by the format given; getPixels below likewise
				// always writes 4444.
				int p = pixels[offset + row * scanlength + col] & 0xffff;
				int a = transparency ? (p >> 12) & 0xf : 0xf;
				int c = a << 24 | ((p >> 8) & 0xf) << 16 | ((p >> 4) & 0xf) << 8 | (p & 0xf);
				int sx = flipX ? width - 1 - col : col;
				int sy = flipY ? height - 1 - row : row;
				int dx = sx, dy = sy;
				for (int t = 0; t < turns; t++)
				{
					int w = (t & 1) == 0 ? width : height;
					int k = dx;
					dx = dy;
					dy = w - 1 - k;
				}
				argb[dy * outW + dx] = c * 0x11;
			}
		graphics.drawRGB(argb, 0, outW, x, y, outW, outH, true);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
	{
		int[] argb = new int[width * height];
		((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12 | ((c >> 20) & 0xf) << 8
						| ((c >> 12) & 0xf) << 4 | ((c >> 4) & 0xf));
			}
	}
}
