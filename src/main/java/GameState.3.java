import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
	// ========================================================================
	// DATA
	// ========================================================================

	static SpriteFont font;
	static SpriteFont backLayer;
	/** 3.0 in 16.16 fixed point, divided by twice attackScale */
	static final int scaleHigh = 0x30000 / (GameState.attackScale * 2);
	static int[] bufferWidths;
	/** 1.0 in 16.16 fixed point, divided by twice attackScale */
	static final int scaleLow = 0x10000 / (GameState.attackScale * 2);
	static int[] bonusTable;
	static int[] offsetX;
	static byte[] tileTypes;
	static byte[] loadBuffer;
	static int[] auxTable;
	static int[] colorBuffer;
	public static int[] colorTable;
	static byte[] animFrames2;
	static byte[] animTimes;
	static short[] frameIndices;
	static short[] cachedPosX;
	static short[] frameX;
	static short[] cachedPosY;
	static short[] frameWidths;
	static short[] actorSpeeds;
	static short[] itemStates;
	static short[] armorValues;
	static int gameState;
	static int busy;
	static int fadeCounter;
	/** Sub-step counter of the multi-frame loading steps */
	static byte cursor;
	static int menuCursor;
	static Image imageHud;
	static Image spriteSheet;
	static SpriteFont preloadSheet;
	static boolean hidden;
	static int frameCounter;
	static int lastState;
	/** Drawing context used by the static drawing helpers */
	static Graphics graphics;
	static int pageIndex;
	static boolean forceTransition;
	static boolean compactMenu;
	static boolean stateFlag;
	static long chargeMeter;
	static long startTime;
	static long lastTick;
	public static boolean paused;
	static boolean optionFlag;
	static boolean extraFlag;
	public static boolean fullRedraw;

	// ========================================================================
	// TILEMAP
	// ========================================================================

	/** Per map cell: records of 7 ints (x, y, direction flags, two packed values, two link words) */
	static int[][] attrs;
	static short[][] layerF;
	static short[][] layerG;
	static short[][] enemyTable;
	static short[][] decorations;
	static short[][] barrierRecords;
	static short[][] gateRecords;
	static short[][] enemyRoutes;
	static byte[][] animFrames;
	static byte[][] collisionCols;
	static byte[] defaults;
	static int cameraX2;
	/** Loading step counter, also drives the progress bar */
	static int cameraY2;
	static byte[] enemyData;
	/** True while the start-up loading is in progress */
	static boolean loading;
	static Image[] bonusImages;
	static String[] labels;
	static int hintIndex;
	static SpriteFont[] spriteSheets;
	static Car player;
	static Car dataB;
	static Car aimTarget;
	static Car dataD;
	static final Car templateCar;
	private static Sprite smallNumbers;
	private static Sprite bigNumbers;
	static Sprite effect;
	/** 255 requests a full screen redraw */
	public static int dirtyFlags;
	static short[][] cellA;
	static short[][] cellB;
	static short[][] cellC;
	static short[][] cellD;
	static int activeIndex;
	static int cellSetIndex;
	private static final Car[] actorPool;
	static byte[] attributeBuffer;
	/** Number of map cells per row */
	static int mapColumns;
	static int mapCellCount;
	static int layerSlots;
	private static int[] listHeads;
	static int lastCellX;
	static int lastCellY;
	static Car activePlayer;

	/**
	 * Blends two RGB colours channel by channel; alpha 255 gives c1, 0 gives c2.
	 */
	public static final int blendColor(int c1, int c2, int alpha) {
		// Example: c1 0xFF0000, c2 0x0000FF, alpha 128 gives r 128 and b 127, so 0x80007F.
		int r = ((c1 >> 16 & 255) * alpha + (c2 >> 16 & 255) * (255 - alpha)) / 255 & 255;
		int g = ((c1 >> 8 & 255) * alpha + (c2 >> 8 & 255) * (255 - alpha)) / 255 & 255;
		int b = ((c1 & 255) * alpha + (c2 & 255) * (255 - alpha)) / 255 & 255;
		return (r << 16 | g << 8 | b);
	}

	public static final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	// ========================================================================
	// RESOURCE LOADING
	// ========================================================================

	final void loadResources() {

		pumpFrame();

		dirtyFlags = 255;
		ResourceReader.loadText(2);

		labels = new String[7];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ResourceReader.getString(76 + i);

		ResourceReader.loadText(1);

		pumpFrame();

		ResourceReader.open("/a");

		imageHud = ResourceReader.createImage(0);

		long t = System.currentTimeMillis();

		pumpFrame();
		try {
			byte[] data = ResourceReader.readBlock(1);
			font = new SpriteFont(data);
			font.resetPaletteOffset();
			data = ResourceReader.readBlock(2);
			backLayer = new SpriteFont(data);
			backLayer.resetPaletteOffset();
			backLayer.charSpacing = 0;
			System.gc();
			SpriteFont.sharedData = ResourceReader.readBlock(3);
		} catch (Exception e) {
		}

		pumpFrame();
		ResourceReader.loadTable(4);

		pumpFrame();
		loadLayer(5, 0, 0, true);

		pumpFrame();
		loadLayer(6, 1, 2, true);

		pumpFrame();
		loadLayer(7, 2, 2, true);

		pumpFrame();
		for (int i = 0; i <= 2; i++) {
			bonusImages[i] = ResourceReader.createImage(8 + i);
		}

		pumpFrame();
		ResourceReader.close();

		pumpFrame();
		initScratchImage();

		pumpFrame();
		loadLevel();

		// Pad progress bar to completion
		pumpFrame();
		// pumpFrame raises cameraY2 itself, so this runs 20 - cameraY2 times and leaves the bar
		// full at 20 of 20.
		for (int step = cameraY2; step < 20; step++) {
			pumpFrame();
		}
		changeState(3);
		menuCursor = 1;
		loading = false;
		// Keeps the splash on screen for at least 3 seconds, counted from when the "/a" file was
		// opened.
		while (System.currentTimeMillis() < t + 3000)
			Thread.yield();
		// Once imageHud is null, drawSplash3 stops drawing the image and the bar.
		imageHud = null;
		System.gc();
	}

	// ========================================================================
	// LEVEL SETUP
	// ========================================================================

	/**
	 * Loads the level tables from "/b" and the sprite sheet stored with them.
	 */
	final void loadLevel() {

		pumpFrame();

		// During start-up, loadResources has already loaded text 1.
		if (!loading)
			ResourceReader.loadText(1);

		pumpFrame();

		ResourceReader.open("/b");

		byte[][] abyte = ResourceReader.readByteArrays(2);

		short[][] ashort = ResourceReader.readShortArrays(3);

		int[][] aint = ResourceReader.readIntArrays(4);

		defaults = ResourceReader.readByteArray(9);

		cellSetIndex = defaults[4];
		// A negative index keeps the cell sets A to C as they were.
		if (cellSetIndex >= 0) {
			cellA = ResourceReader.readShortArrays(5 + cellSetIndex);
			cellB = ResourceReader.readShortArrays(6 + cellSetIndex);
			cellC = ResourceReader.readShortArrays(7 + cellSetIndex);
		}

		cellD = ResourceReader.readShortArrays(8);

		animFrames = ResourceReader.readByteArrays(10);

		collisionCols = ResourceReader.readByteArrays(11);

		Car.speedTable = ResourceReader.readShortArrays(12);
		cameraX2 = Car.speedTable[2][6];

		Car.turnTable = ResourceReader.readShortArrays(13);

		pumpFrame();
		Car.dirVectors = ashort[0];
		Car.unitVectors = ashort[1];
		frameWidths = ashort[2];
		actorSpeeds = ashort[3];
		itemStates = ashort[4];
		armorValues = ashort[5];
		frameIndices = ashort[6];
		cachedPosX = ashort[7];
		frameX = ashort[8];
		cachedPosY = ashort[9];
		Car.turnOrder = aint[0];
		bufferWidths = aint[1];
		offsetX = aint[2];
		bonusTable = aint[3];
		colorTable = aint[4];
		colorBuffer = aint[5];
		auxTable = aint[6];

		tileTypes = abyte[0];
		loadBuffer = abyte[1];
		animFrames2 = abyte[2];
		animTimes = abyte[3];

		// If the save cannot be read, the save data is reset and a full redraw is requested.
		if (!saveGame(false)) {
			fullRedraw = true;
			resetSaveData();
		}
		resetSettings();

		pumpFrame();

		spriteSheet = ResourceReader.loadImage("/b", 0);
		byte[] spriteData = ResourceReader.readBlock(1);

		preloadSheet = new SpriteFont();
		preloadSheet.loadFrames(spriteData, 0, 0);

		ResourceReader.close();

		preloadSheet.cacheFrame(0, 0, -1, -1);
		preloadSheet.release();

		ResourceReader.close();

		pumpFrame();

		pauseGame();
		System.gc();
	}

	/**
	 * Sequential level loading state machine, one step per call.
	 */
	final void updateState2() {
		switch (cameraY2) {
		case 0:
			flagExit();
			activeIndex = -1;
			dirtyFlags = 255;
			cameraY2++;
			break;
		case 1:
			dirtyFlags = 255;
			lastCellX = -1;
			lastCellY = -1;
			clearSlots();
			initUnitLists();
			Car.blinkTimer = 0;
			Car.blinkOn = false;
			ResourceReader.loadText(0);
			spriteSheet = null;
			preloadSheet = null;
			cameraY2++;
			break;
		case 2:
			ResourceReader.open("/h");
			loadMapCells(defaults[0]);

			cameraY2++;
			break;
		case 3:
			loadTileData(defaults[1]);
			cameraY2++;
		// Cases 3 and 4 have no break on purpose: one call loads the tile data, closes "/h" and
		// opens "/g", so cameraY2 goes from 3 to 6 in a single step.
		case 4:
			ResourceReader.close();

			cameraY2++;
		case 5:
			ResourceReader.open("/g");
			cameraY2++;
			break;
		case 6:
			loadTileLayer(defaults[2]);
			ResourceReader.close();
			cameraY2++;
			cursor = 0;
			break;
		case 7:
			// One sub-step per call: cursor 0 opens "/c", 2 to 7 load sheets 3 to 8, and any later
			// value closes the file and moves on. cameraY2 then reaches 8, which only the default
			// case advances.
			switch (cursor) {
			case 0:
				ResourceReader.open("/c");
				break;
			case 1:
				break;
			case 2:
				loadLayer(1, 3, 0, true);
				break;
			case 3:
				loadLayer(2, 4, 0, true);
				break;
			case 4:
				loadLayer(3, 5, 0, true);
				break;
			case 5:
				loadLayer(4, 6, 0, true);
				break;
			case 6:
				loadLayer(5, 7, 0, true);
				break;
			case 7:
				loadLayer(6, 8, 0, true);
				break;
			default:
				ResourceReader.close();
				cameraY2++;
			}
			cursor++;
			break;
		case 9:
			cameraY2++;
			break;
		case 10:
			lastCellX = -1;
			lastCellY = -1;
			font.setPalette(1);

			smallNumbers = new Sprite(spriteSheets[3]);
			bigNumbers = new Sprite(spriteSheets[6]);
			effect = new Sprite(spriteSheets[4]);
			cameraY2++;
			break;
		case 11:
			initActorPool();
	
			loadTiles(defaults[3]);

			templateCar.setupBasic((byte) 1, -1, -1, null, -1, (byte) -1, 0);
			cameraY2++;
			break;
		case 12:
		
			if (attrs != null) linkNeighbors();
			cameraY2++;
			break;
		case 13:
			startLevel(busy != 12);
			cameraY2++;
			break;
		default:
			cameraY2++;
			break;
		}
		if (dirtyFlags == 255) {
			dirtyFlags = 0;
			clearScreen();
			// Text is drawn only after step 1, which reloads text table 0.
			if (cameraY2 > 1) {
				font.setPalette(0);
				font.drawLocalizedWrapped(graphics, 58, 8, 75, 6, 124);
			}
		}
		drawProgress(0, cameraY2 + hintIndex, 14);
		System.gc();
		// hintIndex counts toward completion, so the switch to state 7 can come before cameraY2
		// alone reaches 15.
		if (cameraY2 + hintIndex >= 15) {
			clearScreen();
			clearKeys();
			changeState(7);
			selectMenu(1);
			dirtyFlags = 255;
		}
	}

	/**
	 * Tears the current level down step by step, then reloads the level tables.
	 */
	private void cleanupStage() {
		switch (cameraY2) {
		case 0:
			drawSoftKeys(-1, -1, -1);
			font.resetPaletteOffset();
			dirtyFlags = 255;
			cameraY2++;
			break;
		case 1:
			// Sheets 3 to 9 must be nulled, because loadLayer skips any slot that is already
			// filled and so would not reload them.
			for (int i = 3; i < 10; i++)
				spriteSheets[i] = null;
			for (int i = 0; i < 40; i++)
				actorPool[i] = null;
			releaseAllActors();
			clearState();
			listHeads = null;
			player = null;
			dataB = null;
			aimTarget = null;
			dataD = null;
			activePlayer = null;
			cameraY2++;
			break;
		case 2:
			releaseUnitLists();
			unloadMapCells();
			unloadSprites();
			unloadTileLayer();
			clearMessages();
			cameraY2++;
			cursor = 0;
			break;
		// Ten calls that only raise hintIndex, so the progress bar keeps moving while nothing is
		// freed.
		case 3:
			if (cursor >= 10) {
				smallNumbers = null;
				bigNumbers = null;
				effect = null;
				cameraY2++;
				break;
			}
			cursor++;
			hintIndex++;
			break;
		case 4:
			// The old tables are freed before loadLevel allocates new ones, so both sets are never
			// held at once.
			releaseTables();
			cameraY2++;
			break;
		case 5:
			loadLevel();
			cameraY2++;
			break;
		default:
			cameraY2++;
			break;
		}
		if (dirtyFlags == 255) {
			dirtyFlags = 0;
			clearScreen();

		}

		// Progress bar
		drawProgress(0, cameraY2 + hintIndex, 18);
		System.gc();
		// The state that was stored in fadeCounter is restored, and fadeCounter is marked as
		// consumed with -1.
		if (cameraY2 + hintIndex >= 18) {
			menuCursor = 0;
			changeState(fadeCounter);
			fadeCounter = -1;
			return;
		}
	}

	static final void drawSplash3() {
		clearScreen();
		if (imageHud != null) {
			graphics.drawImage(imageHud, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			drawProgress(0, cameraY2, 20);
		}
	}

	static final void drawProgress(int type, int current, int max) {
		final int w = 128;
		final int h = 5;
		graphics.setColor(16711680);
		// The bar fills in proportion to current/max across 128 pixels, e.g. 7 of 14 gives 64
		// pixels. 16711680 is 0xFF0000, pure red.
		graphics.fillRect(0, 150, current * w / max, h);
		// A negative type draws the bar without a label.
		if (font == null || ResourceReader.textData == null || type < 0)
			return;
		font.setPalette(0);
		font.drawLocalized(graphics, type, 126, 150, 40);
	}

	final void pumpFrame() {
		// Only during start-up loading does this advance cameraY2 and paint. Otherwise it does
		// nothing, so loadLevel can be reused from cleanupStage without disturbing that step
		// counter.
		if (loading) {
			cameraY2++;
			this.repaint();
			this.serviceRepaints();
		}
	}

	static final void loadTiles(int resourceId) {
		short[][][] tileGroups = new short[12][][];
		// Shorts stored per item for each group type. Types 0 and 1 are not stored in tileGroups.
		int[] widths = { -1, -1, 3, 5, 5, 4, 3, 6, 6, 5, 4, 3 };
		short[] fields = new short[11];
		short[] currentGroup = null;
		byte[] rawData;
		int pos;
		int marker;
		try {
			ResourceReader.open("/f");
			rawData = ResourceReader.readBlock(resourceId);

			ResourceReader.close();

			pos = 0;
			marker = 0;
		} catch (Exception e) {
			return;
		}

		// Each block starts with an item count, followed by groups of (type, items, fields per
		// item). The block number is the layer slot, and for type 0 it is matched against the low
		// 5 bits of attributeBuffer.
		while (pos < rawData.length) {
			byte tilesInMarker = rawData[pos++];
			short itemsPerTile;

			for (int t = 0; t < tilesInMarker; t += itemsPerTile) {
				short tileType = (short) (rawData[pos++] & 255);
				itemsPerTile = (short) (rawData[pos++] & 255);
				short bytesPerItem = (short) (rawData[pos++] & 255);

				// attrs exists only if some block has a type 0 group, which is why step 12 checks
				// it for null.
				if (tileType == 0) {
					if (attrs == null)
						attrs = new int[mapCellCount][];
				} else {
					if (tileGroups[tileType] == null)
						tileGroups[tileType] = new short[layerSlots][];
					tileGroups[tileType][marker] = new short[itemsPerTile * widths[tileType]];
					currentGroup = tileGroups[tileType][marker];
				}

				for (short tileItem = 0; tileItem < itemsPerTile; tileItem++) {
					for (short b = 0; b < bytesPerItem; b++) {
						// Fields are 16-bit little-endian, e.g. bytes 0x34, 0x12 give 0x1234. At
						// most 11 fields fit.
						fields[b] = (short) ((rawData[pos++] & 255) | ((rawData[pos++] & 255) << 8));
					}
					if (tileType == 0) {
						for (int mapIdx = 0; mapIdx < mapCellCount; mapIdx++) {
							if ((attributeBuffer[mapIdx] & 31) != marker) continue;
							if (attrs[mapIdx] == null)
								attrs[mapIdx] = new int[itemsPerTile * 7];
		
							// A slot counts as filled once its x word is nonzero, so a cell
							// sharing the marker is not written twice.
							if (attrs[mapIdx][tileItem * 7] != 0) continue;
							attrs[mapIdx][tileItem * 7] = fields[0] + cellToPixelX(mapIdx);
							attrs[mapIdx][tileItem * 7 + 1] = fields[1] + cellToPixelY(mapIdx);
							// Signed byte values are stored biased by 128 (e.g. -3 becomes 125)
							// and packed four to an int.
							attrs[mapIdx][tileItem * 7 + 3] = (fields[3] + 128 & 255) << 24 | (fields[2] + 128 & 255) << 16
									| (fields[5] + 128 & 255) << 8
									| (fields[4] + 128 & 255);
							attrs[mapIdx][tileItem * 7 + 4] = (fields[6] + 128 & 255) << 24 | (fields[7] + 128 & 255) << 16
									| (fields[8] + 128 & 255) << 8
									| (fields[9] + 128 & 255);
							attrs[mapIdx][tileItem * 7 + 2] = fields[10] & 255; // direction flags
							attrs[mapIdx][tileItem * 7 + 5] = -1;
							attrs[mapIdx][tileItem * 7 + 6] = -1;
						}
					} else {
						currentGroup[tileItem * widths[tileType]] = fields[0];
						currentGroup[tileItem * widths[tileType] + 1] = fields[1];

						switch (tileType) {
						case 2:
						case 5:
						case 9:
						case 11:
							for (short c = 2; c < bytesPerItem; c++)
								currentGroup[tileItem * widths[tileType] + c] = fields[c];
							break;
						case 4:
							currentGroup[tileItem * 5 + 2] = fields[2];
							currentGroup[tileItem * 5 + 3] = fields[3];
							currentGroup[tileItem * 5 + 4] = fields[4];
							break;
						case 6:
							currentGroup[tileItem * 3 + 2] = (short) ((fields[2] & 255) | (fields[3] << 8));
							break;
						case 10:
							currentGroup[tileItem * 4 + 2] = (short) (fields[2] | (fields[3] << 8));
							currentGroup[tileItem * 4 + 3] = fields[4];
							break;
						}
					}
				}
			}
			marker++;
		}

		layerF = tileGroups[2];
		layerG = tileGroups[4];
		enemyTable = tileGroups[5];
		decorations = tileGroups[6];
		barrierRecords = tileGroups[9];
		gateRecords = tileGroups[10];
		enemyRoutes = tileGroups[11];
		System.gc();
	}


	/**
	 * Links each tilemap entry record to its spatial neighbors on the grid.
	 */
	static final void linkNeighbors() {
		for (int g = 0; g < attrs.length; g++) {
			if (attrs[g] == null)
				continue;
			for (int t = 0; t < attrs[g].length; t += 7) {
				short a = findNeighbor(g, t, 0);
				short b = findNeighbor(g, t, 1);
				// Each 16-bit link is the record index in the low byte and the cell index in the
				// high byte. Word 5 holds directions 0 and 1, word 6 holds 2 and 3, and -1 means
				// no link.
				attrs[g][t + 5] = (a & 65535) << 16 | (b & 65535);
				a = findNeighbor(g, t, 2);
				b = findNeighbor(g, t, 3);
				attrs[g][t + 6] = (a & 65535) << 16 | (b & 65535);
			}
		}
		// This second pass must follow the first. linkDirection skips any direction already linked
		// inside the cell, so links across cells only fill the gaps.
		for (int g = 0; g < attrs.length; g++) {
			if (attrs[g] == null)
				continue;
			for (int t = 0; t < attrs[g].length; t += 7) {
				linkDirection(g, t);
			}
		}
	}

	/**
	 * Finds the nearest record in the given direction for a specific entry,
	 * scanning only within the same map cell.
	 */
	final static short findNeighbor(int x, int y, int k) {
		// Two flag bits per direction; the lower bit (bit k*2) allows searching in direction k.
		// Only records on exactly the same row or column qualify, and the nearest by squared
		// distance wins.
		if ((attrs[x][y + 2] & 1 << k * 2) == 0)
			return -1;
		int xx = attrs[x][y];
		int yy = attrs[x][y + 1];
		int d = 268435455;
		byte neigh = -1;
		byte x2 = (byte) x;
		int y2;
		for (int s = 0; s < attrs[x].length; s += 7) {
			if (s != y) {
				int xx2 = attrs[x][s];
				int yy2 = attrs[x][s + 1];
				if (!inDirection(k, xx2, yy2, xx, yy)
						&& (y2 = (xx2 - xx) * (xx2 - xx) + (yy2 - yy) * (yy2 - yy)) < d) {
					d = y2;
					neigh = (byte) (s / 7);
				}
			}
		}
		if (neigh == -1)
			return -1;
		// The cell index is kept as a byte, so this packing holds only for maps below 256 cells
		// with below 256 records per cell.
		return (short) ((neigh & 255) | ((x2 & 255) << 8));
	}

	/**
	 * Returns true when point (x, y) does not lie in direction k from (xx, yy).
	 */
	final static boolean inDirection(int k, int x, int y, int xx, int yy) {
		switch (k) {
		case 0:
			if (!(y == yy && x >= xx))
				return true;
			break;
		case 1:
			if (!(x == xx && y <= yy))
				return true;
			break;
		case 2:
			if (!(y == yy && x <= xx))
				return true;
			break;
		case 3:
			if (!(x == xx && y >= yy))
				return true;
			break;
		}
		return false;
	}

	/**
	 * Links a record to a matching record in each adjacent map cell, clearing
	 * the direction flags that find no partner.
	 */
	final static void linkDirection(int x, int y) {
		int size = (mapColumns); 
		int[] offset = { 1, -size, -1, size };
		for (int d = 0; d < 4; d++) {
			if ((attrs[x][y + 2] & 1 << d * 2) != 0) {
				switch (d) {
				case 0:
					if (attrs[x][y + 5] >> 16 >= 0)
						continue;
					break;
				case 1:
					if (attrs[x][y + 5] >= 0)
						continue;
					break;
				case 2:
					if (attrs[x][y + 6] >> 16 >= 0)
						continue;
					break;
				case 3:
					if (attrs[x][y + 6] >= 0)
						continue;
					break;
				}
				int x2;
				if ((x2 = x + offset[d]) < 0 || x2 >= mapCellCount || attrs[x2] == null) {
					attrs[x][y + 2] &= ~(3 << d * 2);
					continue;
				}
				// A step right from the last column or left from the first would wrap onto the
				// next row, so those directions are cleared instead.
				if (d != 0 || x % mapColumns != mapColumns - 1) {
					if (d != 2 || x % mapColumns != 0) {
						int xx = attrs[x][y];
						int yy = attrs[x][y + 1];
						short p1 = (short) ((y / 7 & 255) | ((x & 255) << 8));
						short p2 = 0;
						boolean done = false;
						for (int s = 0; !done && s < attrs[x2].length; s += 7) {
							int xx2 = attrs[x2][s];
							int yy2 = attrs[x2][s + 1];
							if (inDirection(d, xx2, yy2, xx, yy))
								continue;
							// d ^ 2 is the opposite direction (0 and 2, 1 and 3). The partner must
							// have the upper flag bit set for that direction. The first match in
							// storage order is taken, not the nearest.
							if ((attrs[x2][s + 2] & 2 << (d ^ 2) * 2) != 0) {
								p2 = (short) ((s / 7 & 255) | ((x2 & 255) << 8));
								switch (d) {
								case 0:
									attrs[x][y + 5] = (p2 << 16) | (attrs[x][y + 5] & 65535);
									attrs[x2][s + 6] = (p1 << 16) | (attrs[x2][s + 6] & 65535);
									break;
								case 1:
									attrs[x][y + 5] = 0 | (attrs[x][y + 5] & ~65535) | p2;
									attrs[x2][s + 6] = (attrs[x2][s + 6] & ~65535) | p1;
									break;
								case 2:
									attrs[x][y + 6] = (p2 << 16) | (attrs[x][y + 6] & 65535);
									attrs[x2][s + 5] = (p1 << 16) | (attrs[x2][s + 5] & 65535);
									break;
								case 3:
									attrs[x][y + 6] = (attrs[x][y + 6] & ~65535) | p2;
									attrs[x2][s + 5] = attrs[x2][s + 5] & (attrs[x2][s + 5] & ~65535)
											| p1;
									break;
								}
								done = true;
							}
						}
						if (!done)
							attrs[x][y + 2] &= ~(3 << d * 2);
					} else
						attrs[x][y + 2] &= ~(3 << d * 2);
				} else
					attrs[x][y + 2] &= ~(3 << d * 2);
			}
		}
	}

	final void loadLayer(int offset, int target, int res, boolean parity) {
		// Returns at once when the slot is filled, so repeated steps cannot load a sheet twice.
		if (spriteSheets[target] != null) return;
		byte[] data = ResourceReader.readBlock(offset);
		spriteSheets[target] = new SpriteFont();
		if (!parity)
			spriteSheets[target].loadFrames(data, 0, res);
		else
			spriteSheets[target].loadWithFlag(data, 0, res, true);
		pumpFrame();
		SpriteFont font = spriteSheets[target];
		// The per-frame bitmask is built only for non-flag loads; each entry sets bit d on frame
		// s.
		if (font.isAltFormat && !parity) {
			int k = font.frameInfo.length;
			enemyData = new byte[font.frameCount];
			for (int j = 0; j < k / 5; j++)
				if ((font.frameInfo[j + font.flagsPos] & 16) == 0) {
					int s = font.frameInfo[j] & 255;
					byte d = font.frameInfo[j + font.alphaPos];
					enemyData[s] |= 1 << d;
						
				}
	 	}
		font.cacheFrame(0, 0, -1, -1);
		font.release();
		enemyData = null;
		System.gc();
	}

	/**
	 * Releases the level lookup tables, then triggers GC. Called as part of
	 * the stage cleanup sequence.
	 */
	private static void releaseTables() {
		if (animFrames != null) {
			for (int i = 0; i < animFrames.length; i++)
				animFrames[i] = null;
			animFrames = null;
		}
		if (collisionCols != null) {
			for (int i = 0; i < collisionCols.length; i++)
				collisionCols[i] = null;
			collisionCols = null;
		}
		if (attrs != null) {
			// attrs was allocated with mapCellCount entries.
			for (int i = 0; i < mapCellCount; i++)
				attrs[i] = null;
			attrs = null;
		}

		System.gc();

		enemyTable = null;
		decorations = null;
		barrierRecords = null;
		gateRecords = null;
		enemyRoutes = null;
		layerF = null;
		layerG = null;
		cellA = null;
		cellB = null;
		cellC = null;
		cellD = null;
		Car.speedTable = null;
		Car.turnTable = null;

		System.gc();
	}

}
