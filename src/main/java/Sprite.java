/*
 * Loads and draws sprites in two binary layouts. The packed one holds pixel modules, parts that
 * place a module at a signed offset with flip bits, frames that list parts and entries that list
 * frame steps; the chunked one holds horizontal line spans. load fills the per-sprite arrays that
 * drawEntry, drawFrame, drawPart and drawTile walk down to decoded pixels, which drawPixels clips
 * against the static clip set by setClip. Text draws one frame per glyph at positions that
 * layoutText puts in static arrays. Bounds are kept in 1/256-pixel units.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class Sprite
{
	/**
	 * The clip is kept as edges (right = x + w, bottom = y + h) and is shared by every sprite.
	 */
	static void setClip(int x, int y, int w, int h)
	{
		Sprite.clipLeft = x;
		clipTop = y;
		Sprite.clipRight = x + w;
		clipBottom = y + h;
	}

	final void load(byte data[], int offset)
	{
		try
		{
			System.gc();
			int low = data[offset++] & 0xff;
			int high = data[offset++] & 0xff;
			short tag = (short)((low + (high << 8)) & 0xffff);
			// 991 marks the packed format; any other data is appended as row data
			if(tag != 991)
			{
				// Here frameOffsets holds chunk boundaries: chunk k spans frameOffsets[k] to
				// frameOffsets[k+1], so the six slots hold five chunks, and a sixth throws into
				// the catch below.
				chunked = true;
				if(pixelData == null)
				{
					pixelData = new byte[data.length];
					frameOffsets = new short[6];
					frameOffsets[0] = 0;
					frameOffsets[1] = (short)data.length;
					frameCount = 0;
				} else
				{
					byte grown[] = new byte[pixelData.length + data.length];
					System.arraycopy(pixelData, 0, grown, 0, pixelData.length);
					pixelData = grown;
				}
				System.arraycopy(data, 0, pixelData, frameOffsets[frameCount], data.length);
				frameCount++;
				frameOffsets[frameCount] = (short)pixelData.length;
			} else
			{
				chunked = false;
				// The four bytes after the tag are skipped; the next 16-bit value counts modules
				// and is stored in frameCount.
				offset++;
				offset++;
				offset++;
				offset++;
				frameCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
				if(frameCount > 0)
				{
					moduleWidths = new byte[frameCount];
					moduleHeights = new byte[frameCount];
					for(int n = 0; n < frameCount; n++)
					{
						moduleWidths[n] = data[offset++];
						// A width byte of 0xFF is followed by six bytes that are skipped, and that
						// module's height stays 0.
						if(moduleWidths[n] == -1)
						{
							offset += 6;
						} else
						{
							moduleHeights[n] = data[offset++];
						}
					}

				}
				int partTotal;
				if((partTotal = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
				{
					// Each part is four bytes: module index, signed x offset, signed y offset,
					// flag byte.
					partData = new byte[partTotal << 2];
					System.arraycopy(data, offset, partData, 0, partData.length);
					offset += partData.length;
				}
				int frameTotal;
				if((frameTotal = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
				{
					// Per frame: a part count and the index of its first part.
					partCounts = new byte[frameTotal];
					partOffsets = new short[frameTotal];
					for(int n = 0; n < frameTotal; n++)
					{
						partCounts[n] = data[offset++];
						partOffsets[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					}

				}
				int entryFrameTotal;
				if((entryFrameTotal = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
				{
					// Each step is five bytes: byte 0 is the frame index, bytes 2 and 3 are signed
					// x and y offsets, and byte 4 holds flags.
					entryData = new byte[entryFrameTotal * 5];
					System.arraycopy(data, offset, entryData, 0, entryData.length);
					offset += entryData.length;
				}
				int entryTotal;
				if((entryTotal = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
				{
					entryFrameCounts = new byte[entryTotal];
					entryOffsets = new short[entryTotal];
					for(int n = 0; n < entryTotal; n++)
					{
						entryFrameCounts[n] = data[offset++];
						entryOffsets[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					}

				}
				if(frameCount <= 0)
				{
					System.gc();
					return;
				}
				tag = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				paletteCount = (byte)(data[offset++] & 0xff);
				int paletteSize;
				if((paletteSize = data[offset++] & 0xff) == 0) paletteSize = 256;
				palettes = new short[16][];
				for(int p = 0; p < paletteCount; p++)
				{
					palettes[p] = new short[paletteSize];
					// Colours are read only when this second tag is 17476; otherwise the palettes
					// stay zero-filled and no bytes are consumed.
					if(tag == 17476)
					{
						for(int c = 0; c < paletteSize; c++)
						{
							int color = data[offset++] & 0xff;
							color = (color + ((data[offset++] & 0xff) << 8)) & 0xffff;
							palettes[p][c] = (short)color;
						}

					}
				}

				pixelFormat = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				if(frameCount > 0)
				{
					// Each module is a 16-bit size followed by its bytes. A first pass sums the
					// sizes into offsets so pixelData is allocated once, and a second pass copies.
					// Offsets are read back masked, so they reach 65535.
					frameOffsets = new short[frameCount];
					int total = 0;
					int pos = offset;
					for(int n = 0; n < frameCount; n++)
					{
						int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
						frameOffsets[n] = (short)total;
						pos += size;
						total += size;
					}

					pixelData = new byte[total];
					for(int n = 0; n < frameCount; n++)
					{
						int size = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
						System.arraycopy(data, offset, pixelData, frameOffsets[n] & 0xffff, size);
						offset += size;
					}

				}
				System.gc();
			}
		}
		catch(Exception exception)
		{
			return;
		}
	}

	final int getModule(int frame, int part)
	{
		// Part j of frame i starts at (partOffsets[i] + j) * 4.
		return partData[(partOffsets[frame] + part) << 2] & 0xff;
	}

	final void unload()
	{
		moduleWidths = moduleHeights = partCounts = partData = entryFrameCounts = entryData = pixelData = null;
		partOffsets = entryOffsets = frameOffsets = null;
		palettes = null;
		cachedFrames = null;
	}

	final int getEntryFrameCount(int i)
	{
		return entryFrameCounts[i] & 0xff;
	}

	final int getWidth(int i)
	{
		int bounds[];
		computeFrameBounds(bounds = new int[4], i, 0, 0, 0, 0, 0);
		// Shifting by 8 turns 1/256 units into pixels, and the mask keeps 0 to 255: a span of 3840
		// gives 15.
		return ((bounds[2] - bounds[0]) >> 8) & 0xff;
	}

	final int getHeight(int i)
	{
		int bounds[];
		computeFrameBounds(bounds = new int[4], i, 0, 0, 0, 0, 0);
		return ((bounds[3] - bounds[1]) >> 8) & 0xff;
	}

	final int getEntryFrame(int i, int j)
	{
		i = (entryOffsets[i] + j) * 5;
		return entryData[i] & 0xff;
	}

	final void computeBounds(int bounds[], int i, int j, int x, int y, int flags, int dx, int dy)
	{
		i = (entryOffsets[i] + j) * 5;
		j = entryData[i] & 0xff;
		// Step offsets apply only with flag 0x20; flip bit 1 adds the x offset instead of
		// subtracting it, and bit 2 does the same for y.
		if((flags & 0x20) != 0)
		{
			if((flags & 1) != 0)
				dx += entryData[i + 2];
			else
				dx -= entryData[i + 2];
			if((flags & 2) != 0)
				dy += entryData[i + 3];
			else
				dy -= entryData[i + 3];
		}
		// ^ binds looser than &, so only the step's low four flag bits toggle the caller's flags.
		computeFrameBounds(bounds, j, x, y, flags ^ entryData[i + 4] & 0xf, dx, dy);
	}

	private void computeFrameBounds(int bounds[], int i, int x, int y, int flags, int dx, int dy)
	{
		// Grows part 0's box over each further part: parts at [0, 10] and [-4, 6] give minX -4 and
		// width 14.
		getPartBounds(bounds, i, 0);
		int parts = partCounts[i] & 0xff;
		int minX = bounds[0];
		int minY = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		for(int n = 1; n < parts; n++)
		{
			getPartBounds(bounds, i, n);
			if(bounds[0] < minX)
			{
				width += minX - bounds[0];
				minX = bounds[0];
			}
			if(bounds[1] < minY)
			{
				height += minY - bounds[1];
				minY = bounds[1];
			}
			if(bounds[2] > minX + width) width = bounds[2] - minX;
			if(bounds[3] > minY + height) height = bounds[3] - minY;
		}

		// A flipped box is mirrored about the origin, so its far side (minX + width) gives the
		// edge; x and y join these 256-scaled values unshifted, so they are in the same units.
		int originX;
		if((flags & 1) != 0)
			originX = (dx << 8) + (minX + width);
		else
			originX = (dx << 8) - minX;
		int originY;
		if((flags & 2) != 0)
			originY = (dy << 8) + (minY + height);
		else
			originY = (dy << 8) - minY;
		bounds[0] = x - originX;
		bounds[1] = y - originY;
		bounds[2] = bounds[0] + width;
		bounds[3] = bounds[1] + height;
	}

	private void getPartBounds(int bounds[], int i, int j)
	{
		i = (partOffsets[i] + j) << 2;
		bounds[0] = partData[i + 1] << 8;
		bounds[1] = partData[i + 2] << 8;
		j = partData[i] & 0xff;
		bounds[2] = bounds[0] + ((moduleWidths[j] & 0xff) << 8);
		bounds[3] = bounds[1] + ((moduleHeights[j] & 0xff) << 8);
	}

	final void drawEntry(Graphics g, int i, int j, int x, int y, int flags, int offsetX, int offsetY)
	{
		i = (entryOffsets[i] + j) * 5;
		j = entryData[i] & 0xff;
		int dx;
		// Unlike computeBounds, the step offsets always apply here, with their sign set by the
		// flip bits.
		if((flags & 1) != 0)
			dx = offsetX + entryData[i + 2];
		else
			dx = offsetX - entryData[i + 2];
		int dy;
		if((flags & 2) != 0)
			dy = offsetY + entryData[i + 3];
		else
			dy = offsetY - entryData[i + 3];
		drawFrame(g, j, x - dx, y - dy, flags ^ entryData[i + 4] & 0xf, dx, dy);
	}

	final void drawFrame(Graphics graphics, int i, int x, int y, int flags, int dx, int dy)
	{
		// Chunk i lies between frameOffsets[i] and [i+1]; the flags argument becomes the per-row
		// shift, and a nonzero dx mirrors the rows.
		if(chunked)
		{
			drawRows(graphics, i + 1, x, y, flags, dx);
			return;
		}
		int parts = partCounts[i] & 0xff;
		for(int n = 0; n < parts; n++)
			drawPart(graphics, i, n, x, y, flags);

	}

	private void drawPart(Graphics graphics, int i, int j, int x, int y, int flags)
	{
		i = (partOffsets[i] + j) << 2;
		j = partData[i + 3] & 0xff;
		int tile = partData[i] & 0xff;
		int drawX;
		// With module width 8 and offset 2, a part covers x+2..x+10 unflipped and x-10..x-2
		// flipped.
		if((flags & 1) != 0)
			drawX = x - ((moduleWidths[tile] & 0xff) + partData[i + 1]);
		else
			drawX = x + partData[i + 1];
		int drawY;
		if((flags & 2) != 0)
			drawY = y - ((moduleHeights[tile] & 0xff) + partData[i + 2]);
		else
			drawY = y + partData[i + 2];
		drawTile(graphics, tile, drawX, drawY, flags ^ j & 0xf);
	}

	private void drawTile(Graphics graphics, int i, int x, int y, int flags)
	{
		int w = moduleWidths[i] & 0xff;
		int h = moduleHeights[i] & 0xff;
		short pixels[];
		// A cached decode for the current palette is used when present; otherwise the module is
		// decoded into pixelBuffer.
		if(cachedFrames != null && cachedFrames[currentPalette] != null && cachedFrames[currentPalette][i] != null)
			pixels = cachedFrames[currentPalette][i];
		else
			pixels = decodePixels(i);
		if(pixels != null) drawPixels(graphics, pixels, x, y, w, h, flags);
	}

	static void drawPixels(Graphics g, short[] pixels, int x, int y, int w, int h, int flags)
	{
		int[] clip;

		int savedClipLeft = clipLeft;
		int savedClipRight = clipRight;
		int savedClipTop = clipTop;
		int savedClipBottom = clipBottom;

		// Only a pure horizontal flip reflects the clip about the tile's centre, clips in
		// unflipped space and reflects x back: x 10, w 20 give mirrorX 40, and a clip of 0..128
		// becomes -88..40.
		if (flags == 1)
		{
			// Flip horizontally by mirroring the clip rectangle
			int mirrorX = 2 * (x + (w >> 1));
			clipLeft = mirrorX - clipLeft;
			clipRight = mirrorX - clipRight;
			if (clipLeft > clipRight)
			{
				int temp = clipLeft; clipLeft = clipRight; clipRight = temp;
			}
			clip = clipRect(x, y, w, h);
			if (clip != null)
			{
				clip[0] = mirrorX - clip[0] - clip[2];
			}
		}
		else clip = clipRect(x, y, w, h);

		if (clip != null)
		{
			// The low three flag bits pick the manipulation from transforms; pixels start at
			// clip[4], with the tile width as scan length.
			DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, clip[4], w, clip[0], clip[1], clip[2], clip[3], transforms[flags & 7], 4444);
		}

		// The clip fields were changed in place, so they are restored for later draws.
		clipLeft = savedClipLeft;
		clipRight = savedClipRight;
		clipTop= savedClipTop;
		clipBottom = savedClipBottom;
	}

	public final short[] getCurrentPalette()
	{
		short[] dst = new short[palettes[currentPalette].length];
		System.arraycopy(palettes[currentPalette], 0, dst, 0, dst.length);
		return dst;
	}

	final short[] decodePixels(int i)
	{
		if(pixelData == null || frameOffsets == null) return null;

		int w = moduleWidths[i] & 0xff;
		int h = moduleHeights[i] & 0xff;
		// Every call overwrites the shared pixelBuffer; packed formats write whole bytes, so it
		// needs w*h rounded up to a full byte of pixels.
		short out[] = pixelBuffer;
		short palette[];
		if((palette = palettes[currentPalette]) == null) return null;
		byte data[] = pixelData;
		int src = frameOffsets[i] & 0xffff;
		int dst = 0;
		int end = w * h;
		if(pixelFormat == 5632)
			while(dst < end)
			{
				out[dst++] = palette[(data[src] >> 4) & 0xf];
				out[dst++] = palette[data[src] & 0xf];
				src++;
			}
		else if(pixelFormat == 10225)
			// run-length: a value above 127 repeats the next palette index
			while(dst < end)
			{
				// Bytes 0x83, 0x05 give three pixels of palette[5]; a byte 0x07 gives one pixel of
				// palette[7].
				if((i = data[src++] & 0xff) > 127)
				{
					short color = palette[data[src++] & 0xff];
					for(i -= 128; i-- > 0;)
						out[dst++] = color;

				} else
				{
					out[dst++] = palette[i];
				}
			}
		else if(pixelFormat == 1024)
			while(dst < end)
			{
				out[dst++] = palette[(data[src] >> 6) & 3];
				out[dst++] = palette[(data[src] >> 4) & 3];
				out[dst++] = palette[(data[src] >> 2) & 3];
				out[dst++] = palette[data[src] & 3];
				src++;
			}
		else if(pixelFormat == 512)
			while(dst < end)
			{
				out[dst++] = palette[(data[src] >> 7) & 1];
				out[dst++] = palette[(data[src] >> 6) & 1];
				out[dst++] = palette[(data[src] >> 5) & 1];
				out[dst++] = palette[(data[src] >> 4) & 1];
				out[dst++] = palette[(data[src] >> 3) & 1];
				out[dst++] = palette[(data[src] >> 2) & 1];
				out[dst++] = palette[(data[src] >> 1) & 1];
				out[dst++] = palette[data[src] & 1];
				src++;
			}
		else if(pixelFormat == 22018)
			while(dst < end)
				out[dst++] = palette[data[src++] & 0xff];

		return out;
	}

	final void setPalette(int i)
	{
		// Negative values are ignored, so in drawText a '^' followed by a byte below '0' keeps the
		// palette.
		if(i >= 0) currentPalette = (byte)i;
	}

	private void layoutText(byte[] text, int align, int wWrap)
	{
		int length = text.length;
		// The shared GameCanvas buffer is read only up to its own text length.
		if (text == GameCanvas.textBytes)
		{
			length = GameCanvas.textLength;
		}
		textWidth = textHeight = 0;
		int lineX = 0;

		byte[] textBuf = text;
		// Wrapping writes newlines into the text, so it works on the 200-byte textBuffer copy.
		if (wWrap > 0)
		{
			System.arraycopy(text, 0, textBuffer, 0, length);
			textBuf = textBuffer;
		}
		int start = selectionStart >= 0 ? selectionStart : 0;
		int end = selectionEnd >= 0 ? selectionEnd : length;

		int count = 0;
		int lineStart = 0;
		int lastWordStart = start;
		int lastWordX = 0;
		int lastWordIdx = 0;
		int lineBegin = lastWordStart;
		for (int i = start; i <= end; i++)
		{
			// A step past the end reads as a newline, so the last line is measured and aligned
			// too.
			int ch = 10;
			if (i < end) ch = textBuf[i] & 0xff;
			if (ch == 94)
			{
				// '^' and the byte after it select a palette when drawn
				charIds[count++] = 94;
				charIds[count++] = textBuf[++i];
			}
			else if (wWrap > 0 && lineX > wWrap && lastWordStart != lineBegin)
			{
				// break the line at the last space and lay out from there again
				lineX = lastWordX;
				textBuf[lastWordStart] = 10;
				i = lastWordStart - 1;
				count = lastWordIdx;
			}
			else if (ch > 32)
			{
				// The pen advances only for existing frames: by the width of the frame's first
				// module plus partData[1], the x offset of the sprite's first part.
				int glyph = charMap[ch] & 0xff;
				charX[count] = lineX;
				charY[count] = textHeight;
				charIds[count++] = (byte) glyph;
				if (glyph < partOffsets.length)
				{
					lineX += moduleWidths[partData[ partOffsets[glyph] << 2 ] & 0xff] + partData[1];
				}
			}
			else if (ch == 32)
			{
				lastWordStart = i;
				lastWordX = lineX;
				lastWordIdx = count;
				// A space advances by the width of the first part's module and marks where a wrap
				// may break.
				lineX += moduleWidths[partData[0]] & 0xff;
			}
			else if (ch == 10)
			{
				// Bit 8 shifts the line left by its full width and bit 1 by half, so the line ends
				// at x or is centred on it.
				if ((align & 8) != 0)
				{
					for (int l = lineStart; l < count; l++) charX[l] -= lineX;
				}
				else if ((align &1) != 0)
				{
					for (int l = lineStart; l < count; l++) charX [l] -= lineX>>1;
				}
				if (lineX > textWidth) textWidth= lineX;
				lineX = 0;
				textHeight += lineSpacing + (moduleHeights[partData[0]] & 0xff);
				lastWordStart = i;
				lastWordX = 0;
				lineBegin = lastWordStart;
				lineStart = count;
			}
		}

		charCount = count;
		// Bit 32 lifts the whole block by its height, and bit 2 lifts it by half.
		if ((align & 32) != 0)
		{
			for (int l = 0; l < count; l++) charY[l] -= textHeight;
		}
		else if ((align & 2) != 0)
		{
			for (int l = 0; l < count; l++)	charY[l] -= textHeight >> 1;
		}
	}

	final void drawText(Graphics g, byte[] text, int x, int y, int align, int width)
	{
		layoutText(text, align, width);

		for (int i = 0; i < charCount; i++)
		{
			// A palette switch lasts for the following glyphs and after the call.
			if (charIds[i] == 94)
			{
				setPalette(charIds[++i] - 48);
			} else drawFrame(g, charIds[i] & 0xff, x + charX[i], y + charY[i], 0, 0, 0);
		}
	}

	private void drawRows(Graphics graphics, int i, int x, int y, int shift, int mirror)
	{
		// A chunk is a width byte, a height byte, four colour bytes, then rows. A negative leading
		// byte repeats a row (-3 draws it three times). Each row is made of (start, end) pairs,
		// and a negative end means another pair follows.
		int repeats = 0;
		int start = frameOffsets[i - 1];
		int end = frameOffsets[i];
		int width = pixelData[start++];
		if (mirror != 0) shift *= -1;
		x -= width>>1;
		y -= pixelData[start++]>>1;
		graphics.setColor((pixelData[start] & 0xff) <<24 | (pixelData[start + 1] & 0xff) <<16 | (pixelData[start + 2] & 0xff) << 8 | pixelData[start + 3] & 0xff);
		start += 4;
		while (start < end)
		{
			if (repeats > 0) repeats--;
			else if (pixelData[start] <0) repeats = -pixelData[start++] - 1;

			int pos = start;
			do
			{
				int runEnd = 0;
				if (pixelData[pos + 1] <0) runEnd = -pixelData[pos + 1];
				else runEnd = pixelData[pos + 1];
				if(pixelData[pos] <= runEnd)
				{
					// Mirrored spans count from the right edge: start 2 and end 5 with width 20
					// draw from x+18 to x+15.
					if(mirror != 0) graphics.drawLine((x + ((width - pixelData[pos])) + shift), y, (x + (width - runEnd)) + shift, y );
					else graphics.drawLine(x + pixelData[pos] + shift, y, x + runEnd + shift, y);
				}
				pos +=2;
			}
			while (pixelData[pos-1] <0);
			// While repeats remain, start stays put, so the same spans are drawn on the next row.
			if (repeats == 0) start = pos;
			y++;
			// Rows alternate between +shift and -shift.
			shift *= -1;
		}
	}

	private static int[] clipRect(int x, int y, int w, int h)
	{
		// Returns null only when the rectangle lies wholly outside; touching an edge counts as
		// inside.
		if ((x > clipRight ) || (y > clipBottom ) ||
			(x + w < clipLeft ) || (y + h <clipTop )) return null;

		int[] ret = new int[5];
		int offset = 0;
		int posX = x - clipLeft;
		int posY = y - clipTop;
		int wImage = w;

		// Cut columns and rows become a start index into the tile's pixels: x -3, y -2, w 10
		// against a clip at 0 give x 0, w 7 and offset 3 + 2*10 = 23.
		if (posX < 0)
		{
			w += posX;
			x -= posX;
			offset += Math.abs(posX);
		}
		if (posY < 0)
		{
			h += posY;
			y -= posY;
			offset += wImage * Math.abs(posY);
		}

		ret[0] = x;
		ret[1] = y;
		ret[2] = (clipRight < x + w) ? clipRight - x: w;
		ret[3] = (clipBottom < y + h) ? clipBottom - y: h;
		ret[4] = offset;

		return ret;
	}

	static void fillClipped(Graphics g, int x, int y, int w, int h)
	{
		int[] clip;
		if ((clip = clipRect(x, y, w, h)) != null) g.fillRect(clip[0], clip[1], clip[2], clip[3]);
	}

	static void drawClippedLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		// Only vertical and horizontal lines are clipped, by clamping their ends and dropping
		// lines on or outside the side edges; other lines are drawn as given.
		if (x1 == x2)
		{
			if (y1 < clipTop ) y1 = clipTop ;
			if (y1 > clipBottom ) y1 = clipBottom ;
			if (y2 < clipTop ) y2 = clipTop ;
			if (y2 > clipBottom ) y2 = clipBottom ;
			if (x1 >= clipRight || x1 <= clipLeft) return;
		}
		else if (y1 == y2)
		{
			if (x1 < clipLeft ) x1 = clipLeft ;
			if (x1 > clipRight ) x1 = clipRight ;
			if (x2 < clipLeft ) x2 = clipLeft ;
			if (x2 > clipRight ) x2 = clipRight ;
			if (y1 <= clipTop || y1 >= clipBottom ) return;
		}
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * The clip defaults to 0..128 on both axes.
	 */
	static int clipLeft = 0;
	static int clipRight = 128;
	static int clipBottom = 128;
	/**
	 * Holds the module count in the packed layout and the chunk count in the chunked one.
	 */
	int frameCount;
	public byte[] moduleWidths;
	public byte[] moduleHeights;
	byte[] partCounts;
	short[] partOffsets;
	byte[] partData;
	byte[] entryFrameCounts;
	short[] entryOffsets;
	byte[] entryData;
	short[][] palettes;
	byte paletteCount;
	byte currentPalette;
	short pixelFormat;
	byte[] pixelData;
	short[] frameOffsets;
	short[][][] cachedFrames;
	boolean chunked;
	private int lineSpacing = 0;
	static int[] transforms = {
		0, 0x2000, 0x4000, 0x6000,
		270, 8282, 16474,  90};
	static int textWidth = 0;
	public static int textHeight = 0;
	static int charCount = 0;
	/**
	 * Layout output with room for 200 slots; each '^' escape takes two.
	 */
	static int[] charX = new int[200];
	static int[] charY = new int[200];
	static byte[] charIds = new byte[200];
	static byte[] textBuffer = new byte[200];
	static int clipTop = 0;
	static int selectionStart = -1;
	static int selectionEnd = -1;
	byte[] charMap;
	static short[] pixelBuffer;

}
