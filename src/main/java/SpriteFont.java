/*
 * Loads a packed sprite resource and draws its frames and animations, and also works as a bitmap
 * font whose glyphs are lists of coloured rectangles. loadFrames parses the whole binary into
 * instance tables: frame sizes, a column-wise cell table, an animation table, 4444 palettes
 * expanded to ARGB and per-frame pixel indices. cacheFrame then turns indexed pixels into one
 * Image per palette and frame. drawAnimStep, drawCell, drawFrameCell and drawFrameImage walk
 * animation step to frame, frame to cells, and cell to image or nested frame, combining flip flags
 * on the way. For text, loadHeader fills palette, glyph offsets and glyph bytes, and the text
 * methods measure, wrap and draw through charMap. The static data, dataPos and scratch counters
 * are shared by every instance and hold no state between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont {

	SpriteFont()
	{
	}

	/**
	 * Reads a little-endian 16-bit value from data at dataPos and advances dataPos by two. For
	 * example, bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF give -1, because the result is signed.
	 */
	final short readShort() {
		return (short)((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
	}

	/**
	 * The boolean is not read; this just forwards to loadFrames.
	 */
	final void loadWithFlag(byte bytes[], int offset, int mode, boolean unused) {
		loadFrames(bytes, offset, mode);
	}

	/**
	 * Reads the sections in a fixed order: frame descriptors, cell table, cell starts per frame,
	 * animation table, animation starts, palettes, then pixel blocks. Mode 2 selects five-byte
	 * cell records that carry a palette per cell. Mode 1 skips the frameRect bounds and adds marks
	 * from GameState to transformMask.
	 */
	final void loadFrames(byte bytes[], int offset, int mode) {
		// data and dataPos are static, so two loads must never overlap. The buffer is released again
		// at the end of this method.
		data = bytes;
		dataPos = offset;
		isAltFormat = mode == 2;
		frameCount = readShort();
		if(frameCount > 0) {
			frameWidth = new byte[frameCount];
			frameHeight = new byte[frameCount];
			frameType = new byte[frameCount];
			frameColorIndex = new byte[frameCount];
			// scratchIndex counts the bytes written into colors, four for each rectangle frame.
			// colors holds 400 bytes, so one load fits at most 100 rectangle frames.
			scratchIndex = 0;
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				byte marker = data[dataPos++];
				frameColorIndex[loopIndex] = 0;
				// A plain frame is two bytes, width then height, and gets frameType 0, meaning it
				// is drawn from a cached image.
				if(marker != -1 && marker != -2) {
					frameWidth[loopIndex] = marker;
					frameHeight[loopIndex] = data[dataPos++];
					frameType[loopIndex] = 0;
				} else {
					// -1 is an outlined rectangle, -2 a filled one; both carry a 4444 colour
					frameColorIndex[loopIndex] = (byte)(scratchIndex >> 2);
					// A rectangle record is five bytes: marker, two colour bytes, width, height.
					// Its colour index is the number of rectangle records seen before it, for
					// example 1 for the second one.
					byte greenBlue = data[dataPos++];
					// For example, greenBlue 0x5A gives hi1 0xA0 and lo1 0x50.
					int hi1 = (greenBlue & 15) << 4;
					int lo1 = greenBlue & 240;
					byte alphaRed = data[dataPos++];
					int hi2 = (alphaRed & 15) << 4;
					int lo2 = alphaRed & 240;
					frameWidth[loopIndex] = data[dataPos++];
					frameHeight[loopIndex] = data[dataPos++];
					// The nibbles are swapped and widened into the high half of each byte. This
					// yields alpha, red, green, blue in the order frameColors packs them below.
					colors[scratchIndex++] = (byte)lo2;
					colors[scratchIndex++] = (byte)hi2;
					colors[scratchIndex++] = (byte)lo1;
					colors[scratchIndex++] = (byte)hi1;
					if(marker == -1)
						frameType[loopIndex] = 2;
					else
					if(marker == -2)
						frameType[loopIndex] = 1;
				}
			}

			// Packs each group of four bytes, most significant first. For example, F0,80,40,20
			// becomes 0xF0804020.
			if(scratchIndex > 0) {
				int colorCount = scratchIndex >> 2;
				frameColors = new int[colorCount];
				for(int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
					scratch = colorIndex << 2;
					frameColors[colorIndex] = (colors[scratch] & 255) << 24 | (colors[scratch + 1] & 255) << 16 | (colors[scratch + 2] & 255) << 8 | colors[scratch + 3] & 255;
				}

			}
		}
		short cellCount;
		// cellTable is stored as columns of cellCount bytes each: target frame, x, y, flags, and
		// in the alt format a palette. With cellCount 10, x starts at 10, y at 20, flags at 30 and
		// palette at 40.
		if((cellCount = readShort()) > 0) {
			cellXOff = cellCount;
			cellYOff = (short)(cellCount << 1);
			cellFlagsOff = (short)(cellCount * 3);
			if(isAltFormat) {
				cellTable = new byte[cellCount * 5];
				cellPalOff = (short)(cellCount * 4);
			} else
			{
				cellTable = new byte[cellCount << 2];
			}
			System.arraycopy(data, dataPos, cellTable, 0, cellTable.length);
			dataPos += cellTable.length;
		}
		short frameNum;
		// cellStart holds the first cell index of each frame, so a frame's cells are cellStart[f]
		// up to cellStart[f+1]-1.
		if((frameNum = readShort()) > 0) {
			// The extra entry is a sentinel equal to cellCount. It lets getFrameCellCount(frame)
			// compute cellStart[frame+1]-cellStart[frame] for the last entry too.
			cellStart = new short[frameNum + 1];
			for(loopIndex = 0; loopIndex < frameNum; loopIndex++)
				cellStart[loopIndex] = readShort();

			cellStart[frameNum] = cellCount;
			// frameRect keeps minX, minY, width, height for each frame. It is the union of its
			// cells, each placed at its signed x,y offset with the size of its target frame.
			if(mode != 1) {
				frameRect = new byte[frameNum << 2];
				for(loopIndex = 0; loopIndex < frameNum; loopIndex++) {
					byte frameCells = (byte)getFrameCellCount(loopIndex);
					int rectPos = loopIndex << 2;
					int minX = 255;
					int minY = 255;
					int maxX = -255;
					int maxY = -255;
					for(int i = 0; i < frameCells; i++) {
						int cell = cellStart[loopIndex] + i;
						// scratch is the cell's target frame. Its size comes from frameWidth and
						// frameHeight.
						scratch = cellTable[cell] & 255;
						byte cx = cellTable[cell + cellXOff];
						byte cy = cellTable[cell + cellYOff];
						minX = Math.min(minX, cx);
						minY = Math.min(minY, cy);
						maxX = Math.max(maxX, cx + frameWidth[scratch]);
						maxY = Math.max(maxY, cy + frameHeight[scratch]);
					}

					frameRect[rectPos] = (byte)minX;
					frameRect[rectPos + 1] = (byte)minY;
					// The extent is inclusive. For example, one cell at x -4 with width 8 gives
					// minX -4, maxX 4, and a stored width of 9.
					frameRect[rectPos + 2] = (byte)((maxX - minX) + 1);
					frameRect[rectPos + 3] = (byte)((maxY - minY) + 1);
				}

			}
		}
		short aniCount;
		// animTable also has five columns of aniCount bytes: frame low byte, time, x, y, flags.
		// With aniCount 6, time starts at 6, x at 12, y at 18 and flags at 24.
		if((aniCount = readShort()) > 0) {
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
			animStart = new short[animNum + 1];
			for(loopIndex = 0; loopIndex < animNum; loopIndex++)
				animStart[loopIndex] = readShort();

			// This sentinel has the same role as the one in cellStart.
			animStart[animNum] = aniCount;
		}
		// The palette section is a count byte, a colours-per-palette byte, then that many
		// little-endian 4444 shorts per palette. A count of 0 leaves palette untouched.
		paletteCount = data[dataPos++] & 255;
		int colorNum = data[dataPos++] & 255;
		if(paletteCount != 0)
			palette = new int[paletteCount][];
		for(loopIndex = 0; loopIndex < paletteCount; loopIndex++) {
			palette[loopIndex] = new int[colorNum];
			for(int colorIndex = 0; colorIndex < colorNum; colorIndex++) {
				short color;
				// hasAlpha turns true once any entry's alpha nibble is below 0xF, and createImage
				// then asks for alpha processing. For example, 0x8F40 expands to 0x88FF4400.
				if(((color = readShort()) & 0xf000) != 61440)
					hasAlpha = true;
				// expand 4444 ARGB to 8888
				palette[loopIndex][colorIndex] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
			}

		}

		// transformMask gets one byte per frame, with bit n set when the frame is used with flip
		// code n.
		if(frameCount > 0) {
			if(mode != 1) {
				transformMask = buildMask();
			} else
			{
				transformMask = buildMask();
				// frameIds packs one entry per byte. blockFlipBits packs four 2-bit flip codes per
				// byte, most significant pair first, each plane rounded up to whole bytes.
				for(loopIndex = 0; loopIndex < GameState.frameIds.length; loopIndex++) {
					scratchIndex = GameState.frameIds[loopIndex] & 255;
					// Frame ids at or past frameNum are skipped. Each plane of blockSize flip
					// codes takes (blockSize+3)/4 bytes. With blockSize 6 and loopIndex 7, the
					// code comes from byte 2, shifted right by 4.
					if(scratchIndex < frameNum)
						markMask(scratchIndex, GameState.blockFlipBits[loopIndex / GameState.blockSize * ((GameState.blockSize + 3) / 4) + loopIndex % GameState.blockSize / 4] >>> (3 - loopIndex % GameState.blockSize % 4) * 2 & 3, transformMask);
				}

			}
			// Each pixel block is a two-byte little-endian length followed by that many palette
			// indices.
			pixelOffsets = new short[frameCount];
			int totalLen = 0;
			// The first pass walks the length-prefixed blocks on a private cursor to size the
			// buffer. dataPos stays put so the second pass can read the same blocks.
			int scanPos = dataPos;
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				int blockLen = (data[scanPos++] & 255) + ((data[scanPos++] & 255) << 8);
				// Offsets are stored as short and read back with & 65535, so they work up to
				// 65535.
				pixelOffsets[loopIndex] = (short)totalLen;
				scanPos += blockLen;
				totalLen += blockLen;
			}

			pixels = new byte[totalLen];
			for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
				short len = readShort();
				System.arraycopy(data, dataPos, pixels, pixelOffsets[loopIndex] & 65535, len);
				dataPos += len;
			}

		}
		data = null;
	}

	/**
	 * frameImages is kept, so frames cached earlier can still be drawn. Building new images needs
	 * palette and pixels, which are dropped here.
	 */
	final void release() {
		pixels = null;
		if(palette != null) {
			for(loopIndex = 0; loopIndex < palette.length; loopIndex++)
				palette[loopIndex] = null;

		}
		palette = null;
		System.gc();
	}

	/**
	 * last == -1 means up to the last frame. copyFrom >= 0 copies image references from palette copyFrom instead
	 * of building them, so both palettes then share the same Image objects.
	 */
	final void cacheFrame(int pal, int first, int last, int copyFrom) {
		if(frameCount == 0)
			return;
		if(last == -1)
			last = frameCount - 1;
		if(frameImages == null)
			frameImages = new Image[paletteCount][];
		if(copyFrom >= 0) {
			if(frameImages[pal] == null)
				frameImages[pal] = new Image[frameCount];
			for(loopIndex = first; loopIndex <= last; loopIndex++)
				frameImages[pal][loopIndex] = frameImages[copyFrom][loopIndex];

		} else
		{
			// In the alt format every palette is built whatever pal is, because each cell picks
			// its own palette when drawn.
			int palEnd = pal + 1;
			// scratch saves curPalette, which the loop changes, so that it can be restored at the
			// end.
			scratch = curPalette;
			if(isAltFormat) {
				pal = 0;
				palEnd = paletteCount;
			}
			for(scratchIndex = pal; scratchIndex < palEnd; scratchIndex++) {
				if(frameImages[scratchIndex] == null)
					frameImages[scratchIndex] = new Image[frameCount];
				curPalette = scratchIndex;
				boolean imageMade = false;
				// Only image frames (type 0) are built. When GameState.framePaletteMasks is
				// present, a frame is built only if the bit for this palette is set.
				for(loopIndex = first; loopIndex <= last; loopIndex++)
					if((GameState.framePaletteMasks == null || (GameState.framePaletteMasks[loopIndex] >> scratchIndex & 1) != 0) && frameType[loopIndex] == 0) {
						int width = frameWidth[loopIndex] & 255;
						int height = frameHeight[loopIndex] & 255;
						frameImages[scratchIndex][loopIndex] = createImage(scratchIndex, loopIndex, width, height, imageMade, 0);
						imageMade = true;
					}

			}
			curPalette = scratch;
		}
	}

	/**
	 * step runs from 0 to getAnimFrameCount(anim)-1. The time is an unsigned byte.
	 */
	final int getAnimFrameTime(int anim, int step) {
		return animTable[animStart[anim] + step + aniTimeOff] & 255;
	}

	/**
	 * Like getFrameCellCount, this relies on the sentinel entry written by loadFrames.
	 */
	final int getAnimFrameCount(int anim) {
		return animStart[anim + 1] - animStart[anim];
	}

	final int getFrameCellCount(int frame) {
		return cellStart[frame + 1] - cellStart[frame];
	}

	final void computeAnimStepBox(int box[], int anim, int step, int x, int y, int flags,
			int offX, int offY) {
		int pos = animStart[anim] + step;
		// Frame indices are 10 bits: the low byte comes from the frame column and bits 8-9 from
		// the top two flag bits. For example, frame byte 5 with flags 0x40 gives 261.
		int frame = (animTable[pos] & 255) | (animTable[pos + aniFlagsOff] & 192) << 2;
		// Bit 32 applies the animation step's own offset to the running position in offX and offY.
		if((flags & 32) != 0) {
			if((flags & 1) != 0)
				offX += animTable[pos + aniXOff];
			else
				offX -= animTable[pos + aniXOff];
			if((flags & 2) != 0)
				offY += animTable[pos + aniYOff];
			else
				offY -= animTable[pos + aniYOff];
		}
		// The step's low four flag bits are XORed into the caller's flags, so a mirrored step
		// inside a mirrored animation draws unmirrored.
		computeFrameBox(box, frame, x, y, flags ^ animTable[pos + aniFlagsOff] & 15, offX, offY);
	}

	/**
	 * Offsets are in pixels, while x, y and the results are in 8.8 fixed point. Flag 1 mirrors
	 * horizontally and flag 2 vertically, and mirroring moves the near edge to min plus size.
	 */
	final void computeFrameBox(int box[], int frame, int x, int y, int flags, int offX,
			int offY) {
		int pos = frame << 2;
		byte minX = frameRect[pos++];
		byte minY = frameRect[pos++];
		int width = frameRect[pos++] & 255;
		int height = frameRect[pos] & 255;
		int nearX;
		// For example, minX -3, width 10 and offX 0 with no flip give nearX 3, so box[0] is x-768
		// and box[2] is box[0]+2560.
		if((flags & 1) != 0)
			nearX = offX + (minX + width);
		else
			nearX = offX - minX;
		int nearY;
		if((flags & 2) != 0)
			nearY = offY + (minY + height);
		else
			nearY = offY - minY;
		// Results are in 8.8 fixed point: pixel values are shifted left by 8 before being combined
		// with x and y.
		box[0] = x - (nearX << 8);
		box[1] = y - (nearY << 8);
		box[2] = box[0] + (width << 8);
		box[3] = box[1] + (height << 8);
	}

	/**
	 * Unlike computeFrameBox, this takes the frame's own size with no cell offsets and no
	 * flipping.
	 */
	final void computeRect(int box[], int frame, int x, int y, int unused) {
		box[0] = x;
		box[1] = y;
		box[2] = x + ((frameWidth[frame] & 255) << 8);
		box[3] = y + ((frameHeight[frame] & 255) << 8);
	}

	final void drawAnimStep(Graphics g, int anim, int step, int x, int y, int flags,
			int offX, int offY) {
		int pos = animStart[anim] + step;
		int frame = (animTable[pos] & 255) | (animTable[pos + aniFlagsOff] & 192) << 2;
		int stepX;
		// When flag 1 is set the step's x offset is added, otherwise it is subtracted. y does the
		// same with flag 2.
		if((flags & 1) != 0)
			stepX = offX + animTable[pos + aniXOff];
		else
			stepX = offX - animTable[pos + aniXOff];
		int stepY;
		if((flags & 2) != 0)
			stepY = offY + animTable[pos + aniYOff];
		else
			stepY = offY - animTable[pos + aniYOff];
		// x and y are reduced by the animation offset here, and stepX and stepY carry on to nested
		// cells.
		drawCell(g, frame, x - stepX, y - stepY, flags ^ animTable[pos + aniFlagsOff] & 15, stepX, stepY);
	}

	/**
	 * Cells are drawn in table order, so later cells paint over earlier ones.
	 */
	final void drawCell(Graphics g, int frame, int x, int y, int flags, int offX, int offY) {
		int count = getFrameCellCount(frame);
		for(int cell = 0; cell < count; cell++)
			drawFrameCell(g, frame, cell, x, y, flags, offX, offY);

	}

	/**
	 * Cell flag 16 means the target is another frame, drawn recursively with the combined flags.
	 * Otherwise the target is drawn as a single frame image.
	 */
	final void drawFrameCell(Graphics g, int frame, int cell, int x, int y, int flags,
			int offX, int offY) {
		int pos = cellStart[frame] + cell;
		int cellFlags = cellTable[pos + cellFlagsOff] & 255;
		int target = cellTable[pos] & 255;
		int cellX;
		if((flags & 1) != 0)
			cellX = x - cellTable[pos + cellXOff];
		else
			cellX = x + cellTable[pos + cellXOff];
		int cellY;
		if((flags & 2) != 0)
			cellY = y - cellTable[pos + cellYOff];
		else
			cellY = y + cellTable[pos + cellYOff];
		// In the alt format the cell's palette stays in curPalette after the draw and affects
		// later draws.
		if(isAltFormat) {
			curPalette = cellTable[pos + cellPalOff];
		}
		if((cellFlags & 16) != 0) {
			drawCell(g, target, cellX, cellY, flags ^ cellFlags & 15, offX, offY);
			return;
		}
		// drawRegion places the top-left corner, so a mirrored cell moves left by its width. For
		// example, x 50, cell x 4 and width 10 cover 54..64 unflipped and 36..46 flipped.
		if((flags & 1) != 0)
			cellX -= frameWidth[target] & 255;
		if((flags & 2) != 0)
			cellY -= frameHeight[target] & 255;
		drawFrameImage(g, target, cellX, cellY, flags ^ cellFlags & 15);
	}

	final void drawFrameImage(Graphics g, int frame, int x, int y, int flags) {
		// Frames lying wholly to the left of or above the origin are skipped.
		if(x + frameWidth[frame] <= 0 || y + frameHeight[frame] <= 0)
			return;
		// Type 0 draws the cached image for curPalette, using flipMap of the low three flag bits
		// as the transform. Type 2 draws an outline and type 1 fills, both in the frame's colour.
		if(frameType[frame] == 0)
			g.drawRegion(frameImages[curPalette][frame], 0, 0, frameWidth[frame], frameHeight[frame], flipMap[flags & 7], x, y, 0);
		else
		if(frameType[frame] == 2) {
			g.setColor(frameColors[frameColorIndex[frame]]);
			g.drawRect(x, y, frameWidth[frame], frameHeight[frame]);
		} else
		if(frameType[frame] == 1) {
			g.setColor(frameColors[frameColorIndex[frame]]);
			g.fillRect(x, y, frameWidth[frame], frameHeight[frame]);
		}
	}

	/**
	 * paletteOffset is static, so it shifts palette selection for every instance. For example,
	 * setPalette(1) after useAltPalette selects palette 5.
	 */
	final void setPalette(int pal) {
		curPalette = pal;
		curPalette += paletteOffset;
	}

	/**
	 * Marks each frame's cells as used unflipped, then marks each animation step's frame with that
	 * step's flags. Finally bit 0 is set for every frame.
	 */
	final byte[] buildMask() {
		short frameNum;
		if(cellStart != null)
			frameNum = (short)(cellStart.length - 1);
		else
			frameNum = 0;
		short animNum;
		if(animStart != null)
			animNum = (short)(animStart.length - 1);
		else
			animNum = 0;
		byte mask[] = new byte[frameCount];
		for(int frame = 0; frame < frameNum; frame++)
			markMask(frame, 0, mask);

		for(int anim = 0; anim < animNum; anim++) {
			short start = animStart[anim];
			int count = getAnimFrameCount(anim);
			for(int step = 0; step < count; step++) {
				int pos = step + start;
				int stepFlags = animTable[pos + aniFlagsOff] & 15;
				markMask((animTable[pos] & 255) | (animTable[pos + aniFlagsOff] & 192) << 2, stepFlags, mask);
			}

		}

		for(int frame = 0; frame < frameCount; frame++)
			mask[frame] = (byte)(mask[frame] | 1);

		return mask;
	}

	/**
	 * Nested frames (flag 16) recurse with callerFlags unchanged. Leaf cells set bit flags&7:
	 * callerFlags 1 with cellFlags 2 sets bit 3, which is 0x08.
	 */
	final void markMask(int frame, int callerFlags, byte mask[]) {
		short start = cellStart[frame];
		int count = getFrameCellCount(frame);
		for(int i = 0; i < count; i++) {
			int pos = start + i;
			int cellFlags = cellTable[pos + cellFlagsOff] & 255;
			int target = cellTable[pos] & 255;
			int flags;
			if(((flags = callerFlags ^ cellFlags) & 16) == 0)
				mask[target] |= 1 << (flags & 7);
			else
				markMask(target, callerFlags, mask);
		}
	}

	/**
	 * Reads width*height indices from the frame's pixel block and maps each through the chosen
	 * palette. It returns null when that palette entry is null.
	 */
	final Image createImage(int palette, int frame, int width, int height,
			boolean sourceEqual, int transform) {
		int pixel = 0;
		int count = width * height;
		int p = pixelOffsets[frame] & 65535;
		int color[];
		if((color = this.palette[palette]) == null)
			return null;
		int rgb[] = new int[width * height];
		while(pixel < count) {
			rgb[pixel++] = color[pixels[p++] & 255];
		}

		return Image.createRGBImage(rgb, width, height, hasAlpha);
	}

	public final void setLineHeight(int height) {
		lineHeight = height;
	}

	public final int getLineHeight() {
		return lineHeight;
	}

	/**
	 * This constructor sets the object up as a font.
	 */
	SpriteFont(byte header[]) {
		loadHeader(header);
	}

	final void resetPaletteOffset() {
		paletteOffset = 0;
	}

	final void useAltPalette() {
		paletteOffset = 4;
	}

	/**
	 * The first byte holds the palette count in its high nibble and the colours per palette in its
	 * low nibble. Each colour is two bytes whose nibbles become the high halves of A, R, G, B. For
	 * example, 0xF8,0x40 gives 0xF0804000.
	 */
	final void loadHeader(byte header[]) {
		paletteCount = (header[0] & 240) >> 4;
		paletteWidth = header[0] & 15;
		palette = new int[paletteCount][paletteWidth];
		for(loopIndex = 0; loopIndex < paletteCount; loopIndex++) {
			for(scratchIndex = 0; scratchIndex < paletteWidth; scratchIndex++) {
				// For palette 1, entry 2 and width 3, pos is (3+2)*2+1, which is 11.
				int pos = (loopIndex * paletteWidth + scratchIndex << 1) + 1;
				int alpha = header[pos] & 240;
				int red = (header[pos] & 15) << 4;
				int green = header[pos + 1] & 240;
				int blue = (header[pos + 1] & 15) << 4;
				palette[loopIndex][scratchIndex] = (alpha << 24) + (red << 16) + (green << 8) + blue;
			}

		}

		// Skips the header byte and all colour bytes. Then come the glyph count, the line height
		// minus 2, and the glyph records.
		loopIndex = 1 + (paletteCount * paletteWidth << 1);
		frameCount = header[loopIndex++] & 255;
		lineHeight = header[loopIndex++] + 2;
		pixels = new byte[header.length - loopIndex];
		System.arraycopy(header, loopIndex, pixels, 0, pixels.length);
		pixelOffsets = new short[frameCount];
		short offset = 0;
		// A glyph's header byte holds the advance in its high nibble and a sign-magnitude y offset
		// in its low nibble. Its count byte holds the first-colour and second-colour rectangle
		// counts.
		for(loopIndex = 0; loopIndex < frameCount; loopIndex++) {
			pixelOffsets[loopIndex] = offset;
			short next = (short)(offset + 1);
			// glyph record: header byte, rect-count byte, then two bytes per rect
			offset = (short)(next + ((((pixels[next] & 240) >> 4) + (pixels[next] & 15) << 1) + 1));
		}

	}

	/**
	 * The width is the sum of each glyph's advance plus charSpacing. A backslash skips itself and
	 * the next character. An exception is logged and skips only that character.
	 */
	final int getTextWidth(String s, int start, int end) {
		int width = 0;
		char c = '\0';
		for(loopIndex = start; loopIndex < end; loopIndex++)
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
				if(c == '\\')
					loopIndex++;
				else
					width += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
			}
			catch(Exception exception)
			{
				System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
			}
		}

		return width;
	}

	/**
	 * The text is measured only for centred or right anchors, or when isInIGP is set. Then x is
	 * clamped to at least 1 and so that x+width stays within 128.
	 */
	final void drawText(Graphics g, String s, int anchorX, int anchorY, int start, int end, int anchor) {
		System.out.println("nokia6101");
		int x = anchorX;
		int y = anchorY;
		int width = 0;
		if((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0 || isInIGP)
		{
			width = getTextWidth(s, start, end);
			if((anchor & Graphics.HCENTER) != 0)
				x -= width >> 1;
			if((anchor & Graphics.RIGHT) != 0)
				x -= width;
		}
		if((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		if((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight >> 1;
		if(x < 1)
			x = 1;
		if(x + width > 128)
			x = 128 - width;
		// isInIGP draws a background behind this one call and is cleared afterwards.
		if(isInIGP)
		{
			if(GameState.gameState == 7)
			{
				g.setColor(-16776961);
				g.fillRect(x - 1, y - 3, width + 1, lineHeight + 4);
			} else
			if(GameState.gameState == 5)
			{
				int stripX;
				// Strips 5 pixels wide start at x-5. Red stays 255, green falls from 155 by up to
				// 85 and blue rises up to 70 across width+10 pixels.
				for(stripX = x - 5; stripX <= x + 5 + width - 5; stripX += 5)
				{
					g.setColor(255, 155 - (85 * (stripX - (x - 5))) / (width + 10) & 0xff, (70 * (stripX - (x - 5))) / (width + 10) & 0xff);
					g.fillRect(stripX, y - 3, 5, 11);
				}

				// Fills the remainder of the band up to x+5+width with the last strip colour.
				g.fillRect(stripX, y - 3, (x + 5 + width) - stripX + 1, 11);
			}
			isInIGP = false;
		}
		char c = '\0';
		try
		{
			for(scratch = start; scratch < end; scratch++)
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
					// The y offset is sign-magnitude. For example, header 0x5B gives advance 5 and
					// offsetY -3.
					byte glyph = charMap[c];
					int glyphPos = pixelOffsets[glyph];
					int advance = (pixels[glyphPos] & 0xf0) >> 4;
					int offsetY = pixels[glyphPos] & 7;
					if((pixels[glyphPos] & 8) != 0)
						offsetY = -offsetY;
					glyphPos++;
					int firstColorRects = (pixels[glyphPos] & 0xf0) >> 4;
					int secondColorRects = pixels[glyphPos++] & 0xf;
					// Each rectangle is two bytes: x and y in the first byte's nibbles, width and
					// height in the second's. The first group is drawn in palette colour 0 and the
					// second in colour 1.
					g.setColor(palette[curPalette][0]);
					for(scratchIndex = 0; scratchIndex < firstColorRects; scratchIndex++)
					{
						g.fillRect(x + ((pixels[glyphPos] & 0xf0) >> 4), y + (pixels[glyphPos++] & 0xf) + offsetY, (pixels[glyphPos] & 0xf0) >> 4, pixels[glyphPos++] & 0xf);
					}

					g.setColor(palette[curPalette][1]);
					for(scratchIndex = 0; scratchIndex < secondColorRects; scratchIndex++)
					{
						g.fillRect(x + ((pixels[glyphPos] & 0xf0) >> 4), y + (pixels[glyphPos++] & 0xf) + offsetY, (pixels[glyphPos] & 0xf0) >> 4, pixels[glyphPos++] & 0xf);
					}

					// One try block wraps the loop, so an exception stops the rest of the string.
					x += advance + charSpacing;
				}
			}

		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
	}

	/**
	 * Greedy wrap. The last space or newline seen while under maxWidth is the break point. When
	 * the width reaches maxWidth or a newline is met, scanning resumes just after that break, or
	 * at the current character if there is none. The returned count is at least 1, even for an
	 * empty string.
	 */
	final int countLines(String s, int maxWidth) {
		int lineWidth = 0;
		int lastBreak = -1;
		int line = 0;
		int pos = 0;
		try
		{
			while(pos < s.length())
			{
				char c;
				if((c = s.charAt(pos)) == '\u0118')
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
					pos++;
					continue;
				}
				if(lineWidth < maxWidth && (c == ' ' || c == '\n'))
					lastBreak = pos;
				// The width is compared before the current character is added, so a line's
				// measured width can pass maxWidth by one character.
				if(lineWidth >= maxWidth || c == '\n')
				{
					lineWidth = 0;
					line++;
					if(lastBreak == -1)
						lastBreak = pos;
					pos = lastBreak;
					lastBreak = -1;
				}
				lineWidth += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
				pos++;
			}
		}
		catch(Exception exception)
		{
			System.out.println(exception);
		}
		return line + 1;
	}

	/**
	 * Uses the same scan as countLines and draws each finished line through drawText. It returns
	 * the block height lines*(lineHeight+2)-2; for example, 3 lines at lineHeight 8 give 28.
	 */
	final int drawWrappedText(Graphics g, String s, int anchorX, int anchorY, int anchor, int maxWidth) {
		System.out.println("isInIGP");
		int x = anchorX;
		int y = anchorY;
		int start = 0;
		int lineWidth = 0;
		int lastBreak = -1;
		int height = countLines(s, maxWidth) * (lineHeight + 2) - 2;
		if((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		int pos = 0;
		char c = '\0';
		try
		{
			while(pos < s.length())
			{
				if((c = s.charAt(pos)) == '\u0118')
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
					pos++;
					continue;
				}
				if(lineWidth < maxWidth && (c == ' ' || c == '\n'))
					lastBreak = pos;
				if(lineWidth >= maxWidth || c == '\n')
				{
					lineWidth = 0;
					if(lastBreak == -1)
						lastBreak = pos;
					// lineAnchorMask clears some alignment bits, so vertical centring is applied once
					// for the whole block rather than per line.
					drawText(g, s, x, y, start, lastBreak, anchor & lineAnchorMask);
					pos = lastBreak;
					lastBreak = -1;
					// start moves past the break character, so the space or newline is not drawn.
					start = pos + 1;
					y += lineHeight + 2;
				}
				lineWidth += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
				pos++;
			}
			// The text after the last break is drawn after the loop.
			drawText(g, s, x, y, start, s.length(), anchor & lineAnchorMask);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
		return height;
	}

	final void drawTextFromStart(Graphics g, String s, int x, int y, int anchor) {
		drawText(g, s, x, y, 0, s.length(), anchor);
	}

	final void drawLocalized(Graphics g, int textId, int x, int y, int anchor) {
		drawTextFromStart(g, ResourceReader.getString(textId), x, y, anchor);
	}

	final void drawLocalizedWrapped(Graphics g, int textId, int x, int y, int anchor, int maxWidth) {
		drawWrappedText(g, ResourceReader.getString(textId), x, y, anchor, maxWidth);
	}

	/**
	 * Draws only lines from index firstLine onward.
	 */
	final int drawWrappedTextLimited(Graphics g, String s, int anchorX, int anchorY, int anchor, int maxWidth, int firstLine, int maxLines) {
		int x = anchorX;
		int y = anchorY;
		int start = 0;
		int lineWidth = 0;
		int lastBreak = -1;
		int lineCount = countLines(s, maxWidth);
		// Clips the requested count maxLines to the lines left after skipping the first firstLine. If none
		// remain, nothing is drawn.
		if(firstLine + maxLines > lineCount)
			maxLines -= (firstLine + maxLines) - lineCount;
		if(maxLines <= 0)
			return 0;
		int height = (maxLines * (lineHeight + 2)) - 2;
		if((anchor & Graphics.VCENTER) != 0)
			y -= height >> 1;
		int pos = 0;
		char c = '\0';
		int line = -1;
		try
		{
			while(pos < s.length())
			{
				if((c = s.charAt(pos)) == '\u0118')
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
					pos++;
					continue;
				}
				if(lineWidth < maxWidth && (c == ' ' || c == '\n'))
					lastBreak = pos;
				if(lineWidth >= maxWidth || c == '\n')
				{
					lineWidth = 0;
					line++;
					if(lastBreak == -1)
						lastBreak = pos;
					// Lines before index firstLine are measured but not drawn.
					if(line >= firstLine)
					{
						drawText(g, s, x, y, start, lastBreak, anchor & lineAnchorMask);
						// Returns 0 when the line limit is reached inside the loop. height is
						// returned only when the loop ends and the tail line is drawn.
						if(--maxLines <= 0)
							return 0;
						y += lineHeight + 2;
					}
					pos = lastBreak;
					lastBreak = -1;
					start = pos + 1;
				}
				lineWidth += ((pixels[pixelOffsets[charMap[c]]] & 0xf0) >> 4) + charSpacing;
				pos++;
			}
			drawText(g, s, x, y, start, s.length(), anchor & lineAnchorMask);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append(exception).append("   --  ").append(c).toString());
		}
		return height;
	}

	/**
	 * Added after each glyph's advance when measuring and drawing.
	 */
	int charSpacing = 1;
	/**
	 * Maps a character to a glyph index. It is static and must be filled before any text method
	 * runs.
	 */
	static byte charMap[];
	/**
	 * loopIndex, scratchIndex and scratch are static counters used by several methods and hold no
	 * state between calls.
	 */
	static int loopIndex;
	static int scratchIndex;
	static int scratch;
	int frameCount;
	byte frameWidth[];
	byte frameHeight[];
	short cellStart[];
	/**
	 * Four bytes per frame: minX, minY, width, height.
	 */
	byte frameRect[];
	byte cellTable[];
	short animStart[];
	byte animTable[];
	int palette[][];
	int paletteCount;
	int curPalette;
	boolean hasAlpha;
	byte pixels[];
	short pixelOffsets[];
	/**
	 * Indexed by palette and then frame. Entries for rectangle frames and frames that were not
	 * built stay null.
	 */
	Image frameImages[][];
	byte frameType[];
	byte frameColorIndex[];
	int frameColors[];
	byte transformMask[];
	/**
	 * Start positions of the x, y and flags columns inside cellTable.
	 */
	short cellXOff;
	short cellYOff;
	short cellFlagsOff;
	/**
	 * Start positions of the time, x, y and flags columns inside animTable.
	 */
	short aniTimeOff;
	short aniXOff;
	short aniYOff;
	short aniFlagsOff;
	short cellPalOff;
	boolean isAltFormat;
	/**
	 * Indexed by the low three flag bits and passed to drawRegion as the transform.
	 */
	static final int flipMap[] = {
			0, 2, 1, 3, 5, 7, 4, 6
	};
	static byte data[];
	static int dataPos;
	/**
	 * Holds colour bytes from the most recent loadFrames, four for each rectangle frame.
	 */
	static byte colors[] = new byte[400];
	int paletteWidth = 0;
	int lineHeight = 0;
	static int paletteOffset = 0;
	/**
	 * Clears the vertical anchor bits so each wrapped line is drawn from its own top.
	 */
	static int lineAnchorMask = ~(Graphics.VCENTER | Graphics.BOTTOM);
	static boolean isInIGP = false;

}
