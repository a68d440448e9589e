import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont {

	SpriteFont()
	{
	}

	final short readShort() {
		// Reads two bytes little-endian from the shared static cursor, so 0x34,0x12 gives 0x1234.
		// The short cast makes values of 0x8000 and up negative.
		return (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
	}

	final void loadWithFlag(byte abyte0[], int i, int j, boolean flag) {
		loadFrames(abyte0, i, j);
	}

	final void loadFrames(byte abyte0[], int i, int j) {
		// data and dataPos are static, so two loads must never overlap. The buffer is released again
		// at the end of this method.
		data = abyte0;
		dataPos = i;
		isAltFormat = j == 2;
		frameCount = readShort();
		if(frameCount > 0) {
			fW = new byte[frameCount];
			fH = new byte[frameCount];
			frameType = new byte[frameCount];
			frameColorIndex = new byte[frameCount];
			scratchIndex = 0;
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				byte byte0 = data[dataPos++];
				frameColorIndex[loopIndex] = 0;
				// A marker byte of -1 or -2 turns a frame into a solid-colour rectangle. Any other
				// value is the width of a bitmap frame.
				if(byte0 != -1 && byte0 != -2) {
					fW[loopIndex] = byte0;
					fH[loopIndex] = data[dataPos++];
					frameType[loopIndex] = 0;
				} else {
					// -1 is an outlined rectangle, -2 a filled one; both carry a 4444 colour
					frameColorIndex[loopIndex] = (byte)(scratchIndex >> 2);
					byte byte1 = data[dataPos++];
					int hi1 = (byte1 & 15) << 4;
					int lo1 = byte1 & 240;
					byte byte2 = data[dataPos++];
					int hi2 = (byte2 & 15) << 4;
					int lo2 = byte2 & 240;
					fW[loopIndex] = data[dataPos++];
					fH[loopIndex] = data[dataPos++];
					// The nibbles are swapped and widened into the high half of each byte. This
					// yields alpha, red, green, blue in the order frameColors packs them below.
					colors[scratchIndex++] = (byte)lo2;
					colors[scratchIndex++] = (byte)hi2;
					colors[scratchIndex++] = (byte)lo1;
					colors[scratchIndex++] = (byte)hi1;
					if(byte0 == -1)
						frameType[loopIndex] = 2;
					else
					if(byte0 == -2)
						frameType[loopIndex] = 1;
				}
			}

			if(scratchIndex > 0) {
				int colorCount = scratchIndex >> 2;
				frameColors = new int[colorCount];
				for(int j1 = 0; j1 < colorCount; j1++) {
					scratch = j1 << 2;
					frameColors[j1] = (colors[scratch] & 255) << 24 | (colors[scratch + 1] & 255) << 16 | (colors[scratch + 2] & 255) << 8 | colors[scratch + 3] & 255;
				}

			}
		}
		short cellCount;
		if((cellCount = readShort()) > 0) {
			// The cell table is stored column by column, each column cellCount long: frame index,
			// x, y, flags, and a palette column in the alt format. These offsets index the
			// columns.
			cellXOff = cellCount;
			cellYOff = (short)(cellCount << 1);
			cellFlagsOff = (short)(cellCount * 3);
			if(isAltFormat) {
				cH = new byte[cellCount * 5];
				cellPalOff = (short)(cellCount * 4);
			} else
			{
				cH = new byte[cellCount << 2];
			}
			System.arraycopy(data, dataPos, cH, 0, cH.length);
			dataPos += cH.length;
		}
		short frameNum;
		if((frameNum = readShort()) > 0) {
			// The extra entry is a sentinel equal to cellCount. It lets getFrameCellCount(i)
			// compute cellStart[i+1]-cellStart[i] for the last entry too.
			cellStart = new short[frameNum + 1];
			for(loopIndex = 0; loopIndex < frameNum; loopIndex++)
				cellStart[loopIndex] = readShort();

			cellStart[frameNum] = cellCount;
			if(j != 1) {
				frameRect = new byte[frameNum << 2];
				for(loopIndex = 0; loopIndex < frameNum; loopIndex++) {
					byte byte6 = (byte)getFrameCellCount(loopIndex);
					int j2 = loopIndex << 2;
					// Starts with an inverted box so the first cell always replaces it. An entry
					// with no cells keeps these values.
					int minX = 255;
					int minY = 255;
					int maxX = -255;
					int maxY = -255;
					for(int l3 = 0; l3 < byte6; l3++) {
						int i3 = cellStart[loopIndex] + l3;
						scratch = cH[i3] & 255;
						byte cx = cH[i3 + cellXOff];
						byte cy = cH[i3 + cellYOff];
						minX = Math.min(minX, cx);
						minY = Math.min(minY, cy);
						maxX = Math.max(maxX, cx + fW[scratch]);
						maxY = Math.max(maxY, cy + fH[scratch]);
					}

					frameRect[j2] = (byte)minX;
					frameRect[j2 + 1] = (byte)minY;
					// Width and height include the +1, so a single cell at x=2 with width 5 gives
					// a box from 2 to 8 with width 6.
					frameRect[j2 + 2] = (byte)((maxX - minX) + 1);
					frameRect[j2 + 3] = (byte)((maxY - minY) + 1);
				}

			}
		}
		short aniCount;
		if((aniCount = readShort()) > 0) {
			// The animation table is also column-major, with aniCount entries per column: frame
			// low byte, time, x, y, flags.
			aniTimeOff = aniCount;
			aniXOff = (short)(aniCount << 1);
			aniYOff = (short)(aniCount * 3);
			aniFlagsOff = (short)(aniCount << 2);
			animTable = new byte[aniCount * 5];
			System.arraycopy(data, dataPos, animTable, 0, animTable.length);
			dataPos += animTable.length;
		}
		short animNum;
		if((animNum = readShort()) > 0) {
			AniCSt = new short[animNum + 1];
			for(loopIndex = 0; loopIndex < animNum; loopIndex++)
				AniCSt[loopIndex] = readShort();

			// This sentinel has the same role as the one in cellStart.
			AniCSt[animNum] = aniCount;
		}
		paletteCount = data[dataPos++] & 255;
		int colorNum = data[dataPos++] & 255;
		if(paletteCount != 0)
			palette = new int[paletteCount][];
		for(loopIndex = 0; loopIndex < paletteCount; loopIndex++) {
			palette[loopIndex] = new int[colorNum];
			for(int i3 = 0; i3 < colorNum; i3++) {
				short word0;
				// Any colour whose alpha nibble is not 0xF marks the whole sprite as needing alpha
				// in createRGBImage.
				if(((word0 = readShort()) & 0xf000) != 61440)
					hasAlpha = true;
				// expand 4444 ARGB to 8888
				palette[loopIndex][i3] = (word0 & 0xf000) << 16 | (word0 & 0xf000) << 12 | (word0 & 0xf00) << 12 | (word0 & 0xf00) << 8 | (word0 & 0xf0) << 8 | (word0 & 0xf0) << 4 | (word0 & 0xf) << 4 | word0 & 0xf;
			}

		}

		if(frameCount > 0) {
			if(j != 1) {
				transformMask = buildMask();
			} else
			{
				transformMask = buildMask();
				// frameIds packs one entry per byte. blockFlipBits packs four 2-bit flip codes per
				// byte, most significant pair first, each plane rounded up to whole bytes.
				for(loopIndex = 0; loopIndex < GameState.frameIds.length; loopIndex++) {
					scratchIndex = GameState.frameIds[loopIndex] & 255;
					if(scratchIndex < frameNum)
						markMask(scratchIndex, GameState.blockFlipBits[loopIndex / GameState.blockSize * ((GameState.blockSize + 3) / 4) + loopIndex % GameState.blockSize / 4] >>> (3 - loopIndex % GameState.blockSize % 4) * 2 & 3, transformMask);
				}

			}
			pixelOffsets = new short[frameCount];
			int k1 = 0;
			// The first pass walks the length-prefixed blocks on a private cursor to size the
			// buffer. dataPos stays put so the second pass can read the same blocks.
			int l2 = dataPos;
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				int j3 = (data[l2++] & 255) + ((data[l2++] & 255) << 8);
				pixelOffsets[loopIndex] = (short)k1;
				l2 += j3;
				k1 += j3;
			}

			pixels = new byte[k1];
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				short len = readShort();
				// Offsets are read back unsigned, so the combined pixel data may reach 64 KB.
				System.arraycopy(data, dataPos, pixels, pixelOffsets[loopIndex] & 65535, len);
				dataPos += len;
			}

		}
		data = null;
	}

	final void release() {
		pixels = null;
		if(palette != null) {
			for(loopIndex = 0; loopIndex < palette.length; loopIndex++)
				palette[loopIndex] = null;

		}
		palette = (int[][])null;
		System.gc();
	}

	/**
	 * k == -1 means up to the last frame. k1 >= 0 copies image references from palette k1 instead
	 * of building them, so both palettes then share the same Image objects.
	 */
	final void cacheFrame(int i, int j, int k, int k1) {
		if(frameCount == 0)
			return;
		if(k == -1)
			k = frameCount - 1;
		if(frameImages == null)
			frameImages = new Image[paletteCount][];
		if(k1 >= 0) {
			if(frameImages[i] == null)
				frameImages[i] = new Image[frameCount];
			for(loopIndex = j; loopIndex <= k; loopIndex++)
				frameImages[i][loopIndex] = frameImages[k1][loopIndex];

		} else
		{
			int i1 = i + 1;
			scratch = curPalette;
			// In the alt format every palette is built, because each cell may choose its own
			// palette when drawn.
			if(isAltFormat) {
				i = 0;
				i1 = paletteCount;
			}
			for(scratchIndex = i; scratchIndex < i1; scratchIndex++) {
				if(frameImages[scratchIndex] == null)
					frameImages[scratchIndex] = new Image[frameCount];
				curPalette = scratchIndex;
				boolean flag = false;
				for(loopIndex = j; loopIndex <= k; loopIndex++)
					if((GameState.enemyData == null || (GameState.enemyData[loopIndex] >> scratchIndex & 1) != 0) && frameType[loopIndex] == 0) {
						int width = fW[loopIndex] & 255;
						int height = fH[loopIndex] & 255;
						frameImages[scratchIndex][loopIndex] = createImage(scratchIndex, loopIndex, width, height, flag, 0);
						flag = true;
					}

			}
			// Restores the caller's palette, which the loop overwrote.
			curPalette = scratch;
		}
	}

	final int getAnimFrameTime(int i, int j) {
		return animTable[AniCSt[i] + j + aniTimeOff] & 255;
	}

	final int getAnimFrameCount(int i) {
		return AniCSt[i + 1] - AniCSt[i];
	}

	final int getFrameCellCount(int i) {
		return cellStart[i + 1] - cellStart[i];
	}

	final void computeCellCoords(int ai[], int i, int j, int l, int i1, int j1,
			int k1, int l1) {
		int i2 = AniCSt[i] + j;
		int j2;
		// Bits 6 and 7 of the flags supply bits 8 and 9 of the index, so frame numbers up to 1023
		// are possible.
		int k2 = (j2 = animTable[i2] & 255) | (animTable[i2 + aniFlagsOff] & 192) << 2;
		// Bit 32 applies the animation step's own offset to the running position in k1 and l1.
		if((j1 & 32) != 0) {
			if((j1 & 1) != 0)
				k1 += animTable[i2 + aniXOff];
			else
				k1 -= animTable[i2 + aniXOff];
			if((j1 & 2) != 0)
				l1 += animTable[i2 + aniYOff];
			else
				l1 -= animTable[i2 + aniYOff];
		}
		// The step's low flag bits are XORed with the caller's flags, so two horizontal flips
		// cancel.
		computeFrameBox(ai, k2, l, i1, j1 ^ animTable[i2 + aniFlagsOff] & 15, k1, l1);
	}

	final void computeFrameBox(int ai[], int i, int j, int k, int l, int i1,
			int j1) {
		int k1 = i << 2;
		byte byte0 = frameRect[k1++];
		byte byte1 = frameRect[k1++];
		int l1 = frameRect[k1++] & 255;
		int i2 = frameRect[k1] & 255;
		int j2;
		// When flipped, the box is mirrored about the origin, so its far edge (offset + width)
		// becomes the near edge.
		if((l & 1) != 0)
			j2 = i1 + (byte0 + l1);
		else
			j2 = i1 - byte0;
		int k2;
		if((l & 2) != 0)
			k2 = j1 + (byte1 + i2);
		else
			k2 = j1 - byte1;
		// Results are in 8.8 fixed point: pixel values are shifted left by 8 before being combined
		// with j and k.
		ai[0] = j - (j2 << 8);
		ai[1] = k - (k2 << 8);
		ai[2] = ai[0] + (l1 << 8);
		ai[3] = ai[1] + (i2 << 8);
	}

	final void computeRect(int ai[], int i, int j, int k, int over) {
		ai[0] = j;
		ai[1] = k;
		ai[2] = j + ((fW[i] & 255) << 8);
		ai[3] = k + ((fH[i] & 255) << 8);
	}

	final void drawCellFlipped(Graphics g, int i, int j, int k, int l, int i1,
			int j1, int k1) {
		int l1 = AniCSt[i] + j;
		int i2;
		int j2 = (i2 = animTable[l1] & 255) | (animTable[l1 + aniFlagsOff] & 192) << 2;
		int k2;
		if((i1 & 1) != 0)
			k2 = j1 + animTable[l1 + aniXOff];
		else
			k2 = j1 - animTable[l1 + aniXOff];
		int l2;
		if((i1 & 2) != 0)
			l2 = k1 + animTable[l1 + aniYOff];
		else
			l2 = k1 - animTable[l1 + aniYOff];
		// k and l are reduced by the animation offset here, and k2 and l2 carry on to nested
		// cells.
		drawCell(g, j2, k - k2, l - l2, i1 ^ animTable[l1 + aniFlagsOff] & 15, k2, l2);
	}

	final void drawCell(Graphics g, int i, int j, int k, int l, int i1, int j1) {
		int count = getFrameCellCount(i);
		for(int cell = 0; cell < count; cell++)
			drawFrameCell(g, i, cell, j, k, l, i1, j1);

	}

	final void drawFrameCell(Graphics g, int i, int j, int k, int l, int i1,
			int j1, int k1) {
		int l1 = cellStart[i] + j;
		int i2 = cH[l1 + cellFlagsOff] & 255;
		int j2 = cH[l1] & 255;
		int k2;
		if((i1 & 1) != 0)
			k2 = k - cH[l1 + cellXOff];
		else
			k2 = k + cH[l1 + cellXOff];
		int l2;
		if((i1 & 2) != 0)
			l2 = l - cH[l1 + cellYOff];
		else
			l2 = l + cH[l1 + cellYOff];
		if(isAltFormat) {
			curPalette = cH[l1 + cellPalOff];
		}
		// Flag 16 means the cell refers to another cell group rather than a frame. Drawing
		// recurses with the combined flip.
		if((i2 & 16) != 0) {
			drawCell(g, j2, k2, l2, i1 ^ i2 & 15, j1, k1);
			return;
		}
		// When flipped, the frame's far edge lands on the mirrored position, so the frame is moved
		// back by its size.
		if((i1 & 1) != 0)
			k2 -= fW[j2] & 255;
		if((i1 & 2) != 0)
			l2 -= fH[j2] & 255;
		drawFrameImage(g, j2, k2, l2, i1 ^ i2 & 15);
	}

	final void drawFrameImage(Graphics g, int i, int j, int k, int l) {
		// Skips frames lying wholly left of or above the clip origin. Widths here are read signed.
		if(j + fW[i] <= 0 || k + fH[i] <= 0)
			return;
		if(frameType[i] == 0)
			g.drawRegion(frameImages[curPalette][i], 0, 0, fW[i], fH[i], flipMap[l & 7], j, k, 0);
		else
		if(frameType[i] == 2) {
			g.setColor(frameColors[frameColorIndex[i]]);
			g.drawRect(j + 0, k, fW[i] - 0, fH[i]);
		} else
		if(frameType[i] == 1) {
			g.setColor(frameColors[frameColorIndex[i]]);
			g.fillRect(j + 0, k, fW[i] - 0, fH[i]);
		}
	}

	final void setPalette(int i) {
		curPalette = i;
		// The shift set by useAltPalette is added to every palette selection, including the digit
		// after a backslash in drawText.
		curPalette += paletteOffset;
	}

	final byte[] buildMask() {
		int i = 0;
		short frameNum;
		if(cellStart != null)
			frameNum = (short)(cellStart.length - 1);
		else
			frameNum = 0;
		short animNum;
		if(AniCSt != null)
			animNum = (short)(AniCSt.length - 1);
		else
			animNum = 0;
		byte mask[] = new byte[frameCount];
		// Every frame is marked untransformed first, then each transform used by an animation is
		// marked.
		for(int k = 0; k < frameNum; k++)
			markMask(k, 0, mask);

		for(int l = 0; l < animNum; l++) {
			short start = AniCSt[l];
			int count = getAnimFrameCount(l);
			for(int k1 = 0; k1 < count; k1++) {
				int j = k1 + start;
				int i2 = animTable[j + aniFlagsOff] & 15;
				markMask((animTable[j] & 255) | (animTable[j + aniFlagsOff] & 192) << 2, i2, mask);
			}

		}

		// Bit 0 is always set, so every frame is treated as used at least without a transform.
		for(int j2 = 0; j2 < frameCount; j2++)
			mask[j2] = (byte)(mask[j2] | 1);

		return mask;
	}

	final void markMask(int i, int j, byte mask[]) {
		short start = cellStart[i];
		int count = getFrameCellCount(i);
		for(int l1 = 0; l1 < count; l1++) {
			int pos = start + l1;
			int i2 = cH[pos + cellFlagsOff] & 255;
			int j2 = cH[pos] & 255;
			int flags;
			// The mask bit is chosen by the low 3 bits of the combined flags. A nested reference
			// passes the caller's flags on unchanged.
			if(((flags = j ^ i2) & 16) == 0)
				mask[j2] |= 1 << (flags & 7);
			else
				markMask(j2, j, mask);
		}
	}

	final Image createImage(int palette, int frame, int width, int height,
			boolean sourceEqual, int transform) {
		byte PDat[] = pixels;
		int DataOff = 0;
		int pixel = 0;
		int count = width * height;
		int p = pixelOffsets[frame] & 65535;
		int color[];
		if((color = this.palette[palette]) == null)
			return null;
		int rgb[] = new int[width * height];
		while(pixel < count) {
			// The pixel bytes are palette indices and are read unsigned.
			rgb[pixel++] = color[PDat[p++] & 255];
		}

		return Image.createRGBImage(rgb, width, height, hasAlpha);
	}

	public final void setLineHeight(int i) {
		lineHeight = i;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	SpriteFont(byte abyte0[]) {
		loadHeader(abyte0);
	}

	final void resetPaletteOffset() {
		paletteOffset = 0;
	}

	final void useAltPalette() {
		paletteOffset = 4;
	}

	final void loadHeader(byte abyte0[]) {
		// The high nibble is the palette count and the low nibble the colours per palette, so each
		// has at most 15.
		paletteCount = (abyte0[0] & 240) >> 4;
		paletteWidth = abyte0[0] & 15;
		palette = new int[paletteCount][paletteWidth];
		for(loopIndex = 0; loopIndex < paletteCount; loopIndex++) {
			for(scratchIndex = 0; scratchIndex < paletteWidth; scratchIndex++) {
				int l = (loopIndex * paletteWidth + scratchIndex << 1) + 1;
				int i1 = abyte0[l] & 240;
				int j1 = (abyte0[l] & 15) << 4;
				int k1 = abyte0[l + 1] & 240;
				int l1 = (abyte0[l + 1] & 15) << 4;
				// Each nibble becomes the high nibble of a channel: 0xF1,0x23 gives 0xF0102030.
				palette[loopIndex][scratchIndex] = (i1 << 24) + (j1 << 16) + (k1 << 8) + l1;
			}

		}

		loopIndex = 1 + (paletteCount * paletteWidth << 1);
		frameCount = abyte0[loopIndex++] & 255;
		// The stored value is signed, and 2 is added for spacing between lines.
		lineHeight = abyte0[loopIndex++] + 2;
		pixels = new byte[abyte0.length - loopIndex];
		System.arraycopy(abyte0, loopIndex, pixels, 0, pixels.length);
		pixelOffsets = new short[frameCount];
		short offset = 0;
		for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
			pixelOffsets[loopIndex] = offset;
			short next = (short)(offset + 1);
			// glyph record: header byte, rect-count byte, then two bytes per rect
			offset = (short)(next + ((((pixels[next] & 240) >> 4) + (pixels[next] & 15) << 1) + 1));
		}

	}

	final int getTextWidth(String s, int i, int j) {
		int k = 0;
		char c = '\0';
		for(loopIndex = i; loopIndex < j; loopIndex++)
		{
			try
			{
				// map accented characters onto the font's glyph slots
				if((c = s.charAt(loopIndex)) == '\u0118')
					c = '\u00ca';
				if(c == '\u010c')
					c = '\u00c8';
				if(c == '\u0143')
					c = '\u00d1';
				if(c == '\u0147')
					c = '\u00d2';
				if(c == '}')
					c = '\u008e';
				if(c == '`')
					c = '\u008a';
				if(c == '\u0141')
					c = '\u00a3';
				if(c == '\u02db')
					c = '\u00b2';
				if(c == '\u0147')
					c = '\u00a4';
				if(c == '\u0170')
					c = '\u00db';
				// A backslash and the character after it take up no width.
				if(c == '\\')
					loopIndex++;
				else
					k += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
			}
			catch(Exception exception)
			{
				System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
			}
		}

		return k;
	}

	final void drawText(Graphics g, String s, int i, int j, int k, int i1, int l1) {
		System.out.println("nokia6101");
		int x = i;
		int y = j;
		int j2 = 0;
		// Width is measured only for centring (bit 1), right alignment (bit 8) or the highlight
		// drawn in the isInIGP branch.
		if((l1 & 9) != 0 || isInIGP)
		{
			j2 = getTextWidth(s, k, i1);
			if((l1 & 1) != 0)
				x -= j2 >> 1;
			if((l1 & 8) != 0)
				x -= j2;
		}
		if((l1 & 32) != 0)
			y -= lineHeight;
		if((l1 & 2) != 0)
			y -= lineHeight >> 1;
		if(x < 1)
			x = 1;
		// The line is clamped to stay on a 128-pixel-wide area.
		if(x + j2 > 128)
			x = 128 - j2;
		if(isInIGP)
		{
			if(GameState.gameState == 7)
			{
				g.setColor(-16776961);
				g.fillRect(x - 1, y - 3, j2 + 1, lineHeight + 4);
			} else
			if(GameState.gameState == 5)
			{
				int k2;
				for(k2 = x - 5; k2 <= x + 5 + j2 - 5; k2 += 5)
				{
					// Draws 5-pixel strips whose green fades and blue rises from left to right
					// across the text.
					g.setColor(255, 155 - (85 * (k2 - (x - 5))) / (j2 + 10) & 0xff, (70 * (k2 - (x - 5))) / (j2 + 10) & 0xff);
					g.fillRect(k2, y - 3, 5, 11);
				}

				g.fillRect(k2, y - 3, (x + 5 + j2) - k2 + 1, 11);
			}
			// The highlight applies to one call only.
			isInIGP = false;
		}
		char c = '\0';
		try
		{
			for(scratch = k; scratch < i1; scratch++)
			{
				if((c = s.charAt(scratch)) == '\u0118')
					c = '\u00ca';
				if(c == '\u010c')
					c = '\u00c8';
				if(c == '\u0143')
					c = '\u00d1';
				if(c == '\u0147')
					c = '\u00d2';
				if(c == '}')
					c = '\u008e';
				if(c == '`')
					c = '\u008a';
				if(c == '\u0141')
					c = '\u00a3';
				if(c == '\u02db')
					c = '\u00b2';
				if(c == '\u0147')
					c = '\u00a4';
				if(c == '\u0170')
					c = '\u00db';
				if(c == '\\')
				{
					// a backslash followed by a digit selects the palette
					scratch++;
					c = s.charAt(scratch);
					setPalette(c - 48);
				} else
				{
					byte glyph = charMap[c];
					int i3 = pixelOffsets[glyph];
					// The glyph header packs the advance in the high nibble, a 3-bit vertical
					// offset in bits 0-2 and its sign in bit 3.
					int advance = (pixels[i3] & 0xf0) >> 4;
					int l2 = pixels[i3] & 7;
					if((pixels[i3] & 8) != 0)
						l2 = -l2;
					i3++;
					// The high nibble counts rects drawn in colour 0, the low nibble rects drawn
					// in colour 1. Each rect is 2 bytes: x and y nibbles, then width and height
					// nibbles.
					int k3 = (pixels[i3] & 0xf0) >> 4;
					int j3 = pixels[i3++] & 0xf;
					g.setColor(palette[curPalette][0]);
					for(scratchIndex = 0; scratchIndex < k3; scratchIndex++)
					{
						g.fillRect(x + ((pixels[i3] & 0xf0) >> 4), y + (pixels[i3++] & 0xf) + l2, (pixels[i3] & 0xf0) >> 4, pixels[i3++] & 0xf);
					}

					g.setColor(palette[curPalette][1]);
					for(scratchIndex = 0; scratchIndex < j3; scratchIndex++)
					{
						g.fillRect(x + ((pixels[i3] & 0xf0) >> 4), y + (pixels[i3++] & 0xf) + l2, (pixels[i3] & 0xf0) >> 4, pixels[i3++] & 0xf);
					}

					x += advance + charSpacing;
				}
			}

		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
	}

	final int countLines(String s, int i) {
		int CurX = 0;
		int LastBreak = -1;
		int CurY = 0;
		int l = 0;
		try
		{
			while(l < s.length())
			{
				char ChChar;
				if((ChChar = s.charAt(l)) == '\u0118')
					ChChar = '\u00ca';
				if(ChChar == '\u010c')
					ChChar = '\u00c8';
				if(ChChar == '\u0143')
					ChChar = '\u00d1';
				if(ChChar == '\u0147')
					ChChar = '\u00d2';
				if(ChChar == '}')
					ChChar = '\u008e';
				if(ChChar == '`')
					ChChar = '\u008a';
				if(ChChar == '\u0141')
					ChChar = '\u00a3';
				if(ChChar == '\u02db')
					ChChar = '\u00b2';
				if(ChChar == '\u0147')
					ChChar = '\u00a4';
				if(ChChar == '\u0170')
					ChChar = '\u00db';
				if(ChChar == '\\')
				{
					l++;
					continue;
				}
				// Only a space or newline seen while the line still fits becomes a break
				// candidate.
				if(CurX < i && (ChChar == ' ' || ChChar == '\n'))
					LastBreak = l;
				if(CurX >= i || ChChar == '\n')
				{
					CurX = 0;
					CurY++;
					if(LastBreak == -1)
						LastBreak = l;
					// On overflow the scan rewinds to the last break, or breaks mid-word if there
					// was none.
					l = LastBreak;
					LastBreak = -1;
				}
				CurX += ((pixels[pixelOffsets[charMap[ChChar]]] & 0xf0) >> 4) + charSpacing;
				l++;
			}
		}
		catch(Exception exception)
		{
			System.out.println(exception);
		}
		return CurY + 1;
	}

	final int drawWrappedText(Graphics g, String s, int i, int j, int k, int i1) {
		System.out.println("isInIGP");
		int x = i;
		int y = j;
		int start = 0;
		int j1 = 0;
		int l1 = -1;
		// Lines are spaced lineHeight+2 apart, with no gap after the last. For example, 3 lines of
		// height 10 give 34.
		int height = countLines(s, i1) * (lineHeight + 2) - 2;
		if((k & 2) != 0)
			y -= height >> 1;
		int i2 = 0;
		char c = '\0';
		try
		{
			while(i2 < s.length())
			{
				if((c = s.charAt(i2)) == '\u0118')
					c = '\u00ca';
				if(c == '\u010c')
					c = '\u00c8';
				if(c == '\u0143')
					c = '\u00d1';
				if(c == '\u0147')
					c = '\u00d2';
				if(c == '}')
					c = '\u008e';
				if(c == '`')
					c = '\u008a';
				if(c == '\u0141')
					c = '\u00a3';
				if(c == '\u02db')
					c = '\u00b2';
				if(c == '\u0147')
					c = '\u00a4';
				if(c == '\u0170')
					c = '\u00db';
				if(c == '\\')
				{
					i2++;
					continue;
				}
				if(j1 < i1 && (c == ' ' || c == '\n'))
					l1 = i2;
				if(j1 >= i1 || c == '\n')
				{
					j1 = 0;
					if(l1 == -1)
						l1 = i2;
					// DefAlign clears some alignment bits, so vertical centring is applied once
					// for the whole block rather than per line.
					drawText(g, s, x, y, start, l1, k & DefAlign);
					i2 = l1;
					l1 = -1;
					start = i2 + 1;
					y += lineHeight + 2;
				}
				j1 += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
				i2++;
			}
			drawText(g, s, x, y, start, s.length(), k & DefAlign);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
		return height;
	}

	final void drawTextFromStart(Graphics g, String s, int i, int j, int k) {
		drawText(g, s, i, j, 0, s.length(), k);
	}

	final void drawLocalized(Graphics g, int i, int j, int k, int l) {
		drawTextFromStart(g, ResourceReader.getString(i), j, k, l);
	}

	final void drawLocalizedWrapped(Graphics g, int i, int j, int k, int l, int i1) {
		drawWrappedText(g, ResourceReader.getString(i), j, k, l, i1);
	}

	final int drawWrappedTextLimited(Graphics g, String s, int i, int j, int k, int l, int i1, int j1) {
		int x = i;
		int y = j;
		int start = 0;
		int l1 = 0;
		int byte0 = -1;
		int lineCount = countLines(s, l);
		// Clips the requested count j1 to the lines left after skipping the first i1. If none
		// remain, nothing is drawn.
		if(i1 + j1 > lineCount)
			j1 -= (i1 + j1) - lineCount;
		if(j1 <= 0)
			return 0;
		int i3 = (j1 * (lineHeight + 2)) - 2;
		if((k & 2) != 0)
			y -= i3 >> 1;
		int m3 = 0;
		char c = '\0';
		int line = -1;
		try
		{
			while(m3 < s.length())
			{
				if((c = s.charAt(m3)) == '\u0118')
					c = '\u00ca';
				if(c == '\u010c')
					c = '\u00c8';
				if(c == '\u0143')
					c = '\u00d1';
				if(c == '\u0147')
					c = '\u00d2';
				if(c == '}')
					c = '\u008e';
				if(c == '`')
					c = '\u008a';
				if(c == '\u0141')
					c = '\u00a3';
				if(c == '\u02db')
					c = '\u00b2';
				if(c == '\u0147')
					c = '\u00a4';
				if(c == '\u0170')
					c = '\u00db';
				if(c == '\\')
				{
					m3++;
					continue;
				}
				if(l1 < l && (c == ' ' || c == '\n'))
					byte0 = m3;
				if(l1 >= l || c == '\n')
				{
					l1 = 0;
					line++;
					if(byte0 == -1)
						byte0 = m3;
					// Lines before index i1 are measured but not drawn.
					if(line >= i1)
					{
						drawText(g, s, x, y, start, byte0, k & DefAlign);
						if(--j1 <= 0)
							return 0;
						y += lineHeight + 2;
					}
					m3 = byte0;
					byte0 = -1;
					start = m3 + 1;
				}
				l1 += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
				m3++;
			}
			drawText(g, s, x, y, start, s.length(), k & DefAlign);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
		return i3;
	}

	int charSpacing = 1;
	static byte charMap[];
	static int loopIndex;
	static int scratchIndex;
	static int scratch;
	int frameCount;
	byte fW[];
	byte fH[];
	short cellStart[];
	byte frameRect[];
	byte cH[];
	short AniCSt[];
	byte animTable[];
	int palette[][];
	int paletteCount;
	int curPalette;
	boolean hasAlpha;
	byte pixels[];
	short pixelOffsets[];
	Image frameImages[][];
	byte frameType[];
	byte frameColorIndex[];
	int frameColors[];
	byte transformMask[];
	short cellXOff;
	short cellYOff;
	short cellFlagsOff;
	short aniTimeOff;
	short aniXOff;
	short aniYOff;
	short aniFlagsOff;
	short cellPalOff;
	boolean isAltFormat;
	static final int flipMap[] = {
			0, 2, 1, 3, 5, 7, 4, 6
	};
	static byte data[];
	static int dataPos;
	static byte colors[] = new byte[400];
	int paletteWidth = 0;
	int lineHeight = 0;
	static int paletteOffset = 0;
	static int DefAlign = -35;
	static boolean isInIGP = false;

}
