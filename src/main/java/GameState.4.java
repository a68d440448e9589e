import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part 4 of 10 of the class GameState: frame rendering, screen shake, level start,
// tile updates and player control. The remaining members used here are declared
// in the other parts.
public final class GameState extends Canvas implements Runnable {

    static short[][] effectTimers = new short[3][3];
    static int attackScale = 100;
    /**
     * Computed once at class load while attackScale is 100: 0x30000/200 = 983, and scaleLow is
     * 0x10000/200 = 327. Later changes to attackScale update neither.
     */
    static final int scaleHigh = 0x30000 / (GameState.attackScale * 2);
    static int[] intTable;
    static final int scaleLow = 0x10000 / (GameState.attackScale * 2);
    static int[] intBuffer;
    static int[] intScratch;
    static byte[] byteTable;
    static byte[] byteBuffer;
    static int[] offsetX;
    static int[] intRecords;
    public static int[] sharedValues;
    static byte[] byteRecords;
    static byte[] damageDefaults;
    static short[] cachedPosX;
    static short[] shortTable;
    static short[] shortBuffer;
    static short[] shortRecords;
    static short[] shortValues;
    static short[] shortScratch;
    static int gameState;
    static int stateValue;
    static int stateCounter;
    static byte stateFlag;
    static int stateParam;
    static Image backgroundImage;
    static Image overlayImage;
    static SpriteSheet mainSheet;
    static int loopCounter;
    static int loopLimit;
    static Graphics graphics;
    static byte[] flags;
    static int currentLevel;
    static long elapsedTicks;
    static long frameTick;
    static long chargeMeter;
    public static boolean optionFlag;
    static int menuIndex;
    static int menuCount;
    static Image panelImage;
    static Image frameImage;
    static Image iconImage;
    static Image[] iconImages;
    static Image[] tileImages;
    static Image[] fontImages;
    static byte[] textData;
    static byte[] mapData;
    static int menuScroll;
    static int menuSelection;
    static int menuTimer;
    static boolean menuActive;
    static final String labelText;
    static short[][] enemyTable;
    static short[][] spawnTable;
    static short[][] routeTable;
    static short[][] waveTable;
    static short[][] pathTable;
    static short[][] pointTable;
    static byte[][] layoutData;
    static byte[] defaults;
    static int eventIndex;
    static byte[] eventData;
    static SpriteSheet[] spriteSheets;
    static int idleTicks;
    static int attackCooldown;
    static int ageTicks;
    static int combo;
    static boolean bossAlive;
    static int cameraX3;
    static int cameraY3;
    static int shakeTimer;
    static Car currentSprite;
    public static boolean needsExit;
    public static boolean restartPending;
    static boolean cameraResetPending;
    public static int displayWidth;
    public static int displayHeight;
    static Car player;
    static Car dataB;
    static byte bonusType;
    static byte bonusCount;
    static byte bonusLevel2;
    static short hitCounter;
    static final int[] damageTable;
    static short energy;
    static Car aimTarget;
    static Car dataD;
    static final Car dataE;
    static int comboTimer;
    private static int hitStreak;
    private static int bonusCounter;
    static int money;
    static boolean followPlayer;
    static boolean fading;
    static boolean crouching;
    static boolean controlActive;
    static boolean alternateScreen;
    static int bestScore;
    static int lastRegion;
    private static long lastShotTime;
    public static final int[] colorPalette;
    static final int[] cornerTiles;
    static final int[] keyPressCounts;
    static final int[] cornerKinds;
    static int cameraOffsetX;
    static int cameraOffsetY;
    public static int dirtyFlags;
    static int activeLevel;
    static int eventType;
    static int triggerX;
    static int triggerY;
    static int triggerWidth;
    static int triggerHeight;
    static boolean autoFire;
    static int countdown;
    static int dialogStep;
    static boolean highlightRow;
    static Car target;
    static String bannerText;
    static String lastText;
    static int textPos;
    static int comboCount;
    private static final byte[] packedCodes;
    static final Car[] activeLists;
    private static int explosionTimer;
    static int animIndex;
    private static int aggressionPct;
    static int mapOffsetY;
    static int mapHeight2;
    static byte[] attributeBuffer;
    static int mapPixelWidth;
    static int mapHeight4;
    static int viewX;
    static int viewY;
    static Car activePlayer;

	private static void renderFrame() {
		resetClip();
		if (!needsExit) {
			idleTicks++;
			ageTicks++;
			attackCooldown++;
		}
		// When drawStatusPanel returns true, the world frame is skipped unless an exit or restart
		// is pending.
		if ( drawStatusPanel() ) 
		{
			if ( !needsExit && !restartPending )
				return;
		}
		if ( restartPending )
			restartPending = false;
		drawTransition();
		if (!needsExit)
			moveCamera();
		// World-to-screen offset. The playfield starts 14 pixels down, below the status panel.
		cameraX3 = -viewX + 0;
		cameraY3 = -viewY + 14;
		if ( !needsExit ) {
			updateSpawners();
			Car.advanceBlink();
			updateGameState();
			updatePlayer();
			// Outside state 7 the rest of the frame, including all world drawing, is skipped.
			if ( gameState != 7 )
				return;
			player.updateProbes();
			player.checkCollisionWith(activeLists[0], true, false);
			updateActors();
		}
		// Render world
		if ( !needsExit )
			graphics.translate(displayWidth, displayHeight);
		graphics.setClip(0, 14, 128, 129);
		drawTileMap(graphics);
		graphics.setClip(0, 14, 128, 129);
		drawEffects2();
		notifyListUnits(0);
		notifyListUnits(1);
		if ( (player.flags & 0x100) != 0 )
			player.draw();
		// Draw HUD
		if ( controlActive && !autoFire ) {
			if ( eventType == 1 && activeLevel <= 1 ) {
				if (player.stats[0] == 3) {
					if ( ((packedCodes[0] >> 2) & 0x3) != 2 && player == currentSprite) {
						// The meter starts at 3200 here, so at 125 per frame these badges show for
						// about 26 frames. The value 12800 then marks them done, and clearing
						// currentSprite stops this branch.
						if (chargeMeter < 3200)
							chargeMeter = 3200;
						if (chargeMeter < 6400) {
							int sin = ResourceReader.sin(256 - 16 * player.stats[1]);
							int cos = ResourceReader.cos(256 - 16 * player.stats[1]);
							// The odd indices 1, 3, 5 and 7 give (epX, epY) = (0,1), (1,0), (-1,0)
							// and (0,-1). Each offset is rotated by the facing angle and scaled by
							// 27 >> 8 around the player centre.
							for ( int i = 1; i < 8; i += 2 ) {
								int color = flags[2 + i] > 0 ? 0xFF0000 : 0x00FF00;
								int epX = -(i % 3) + 1;
								int epY = -(i / 3) + 1;
								int x = (epX * cos + epY * sin) * 27 >> 8;
								int y = (epX * -sin + epY * cos) * 27 >> 8;
								drawBadge(x, y, cameraX3 + (player.getCenterX() >> 8), cameraY3 + (player.getCenterY() >> 8), color, i + 1);
							}
							chargeMeter += 125;
						} else {
							currentSprite = null;
							chargeMeter = 12800;
						}
					}
				} else if ( ((packedCodes[0] >> 0) & 0x3) != 2 ) {
					// The grid badges show while the meter is below 3200, which is about 26 frames
					// from zero at 125 per frame.
					if ( chargeMeter < 3200 ) {
						for ( int i = 0; i < 9; i++ ) {
							// Index 4 is the centre of the 3x3 grid, the player's own cell.
							if ( i == 4 ) continue;
							int color = flags[2 + i] > 0 ? 0xFF0000 : 0x00FF00;
							drawBadge(20 * (i % 3 - 1), 20 * (i / 3 - 1), cameraX3 + (player.getCenterX() >> 8), cameraY3 + (player.getCenterY() >> 8), color, i + 1);
						}
						chargeMeter += 125;
					}
				}
			}
		}
		if (!needsExit) {
			moveEffects();
			drawEffects();
		}
		notifyListUnits(2);
		for ( int i = 0; i < 3; i++ ) {
			// A frame of -1 marks a free slot. startLevel clears every slot this way.
			if ( effectTimers[i][0] != -1 ) {
				spriteSheets[0].drawCellFlipped(graphics, 16, effectTimers[i][0], effectTimers[i][1], effectTimers[i][2], 0, 0, 0);
				if (!needsExit)
					effectTimers[i][0]++;
				if (effectTimers[i][0] >= spriteSheets[0].getCellCount(12))
					effectTimers[i][0] = -1;
			}
		}
		for (int i = 0; i < 4; i++) {
			boolean gotIt = false;
			// Several corners may fall in one cell. Only the first corner with a given cell draws
			// its decorations.
			for (int j = 0; j < i; j++) {
				if (cornerKinds[j] == cornerKinds[i]) {
					gotIt = true;
					break;
				}
			}
			if (!gotIt) {
				int posx = cellToPixelX(cornerKinds[i]);
				int posy = cellToPixelY(cornerKinds[i]);
				drawDecorations(cornerTiles[i], posx, posy);
			}
		}
		if ( aimTarget != null && (player.flags & 0x08) != 0 
		&& damageTable[player.stats[3]] != 0 ) {
			if (!needsExit)
				combo++;
			if ( player.stats[3] == 5 ) {
				aimTarget.drawSkid(16, combo);
			} else if ( bossAlive ) {
				// While bossAlive is set the combo is capped at 8. The flag is then cleared, so
				// the cap applies for this frame only.
				combo = Math.min(8, combo);
				aimTarget.drawHealthBar(0xFFFFFF, 6, combo);
				bossAlive = false;
			} else
				aimTarget.drawHealthBar(0xFFFFFFFF, 6, combo);
		} else
			combo = 0;
		if (dataD != null) {
			if ((activeLevel <= 1)
			|| (target != null && dataD != target)
			|| (target == null && (dataD.flags & 0x800) == 0)) {
				dataD.drawNameplate();
			}
		}
		if ( !needsExit )
			graphics.translate(-displayWidth, -displayHeight);

		drawFrame();
		if (gameState != 9 && isIdle() && flags[14] < 0) {
			changeState(9);
			needsExit = true;
			return;
		}
		if ( cameraResetPending ) {
			cameraResetPending = false;
			// 16384 and 16512 are 64 and 64.5 pixels in 8.8 units, half of the 128x129 playfield,
			// so limitX/Y is the player's offset from the view centre. The limits are a third of
			// the field (42.66 and 43 pixels). The camera moves only by the excess: limitX 15000
			// gives moveX 4078.
			int limitX = 16384 + (viewX << 8) - player.getCenterX();
			int limitY = 16512 + (viewY << 8) - player.getCenterY();
			int maxX = 10922;
			int maxY = 11008;
			int moveX = 0;
			int moveY = 0;
			if ( Math.abs(limitX) > maxX )
				moveX = limitX - (limitX >= 0 ? 1 : -1) * maxX;
			if ( Math.abs(limitY) > maxY )
				moveY = limitY - (limitY >= 0 ? 1 : -1) * maxY;
			if ( moveX != 0 || moveY != 0 )
				setCameraPos((viewX << 8) - moveX, (viewY << 8) - moveY);
		}
	}

	static final void startShake() {
		shakeTimer = 14;
	}

	static final void applyShake() {
		if ( shakeTimer > 0 && !fading && !alternateScreen ) {
			int offX = 0;
			int offY = 0;
			// drawTransition decrements the timer before calling this, so after startShake it runs
			// from 13 down to 1. For example, 13 (binary 1101) gives shakeX -6 and shakeY 6.
			// Reaching 0, fading or the alternate screen ends the shake.
			int shakeX = (shakeTimer / 2) % 7;
			int shakeY = (shakeTimer / 2) % 7;
			if ( (shakeTimer & 0x01) == 0x01 )
				shakeX *= -1;
			if ( (shakeTimer & 0x02) == 0x02 )
				shakeY *= -1;
			displayWidth = shakeX;
			displayHeight = shakeY;
		} else
			stopShake();
	}

	static final void stopShake() {
		shakeTimer = -1;
		displayWidth = 0;
		displayHeight = 0;
	}

	static final void clearScreen() {
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
	}

	static final void resetClip() {
		graphics.setClip(0, 0, 128, 160);
	}

	private static void drawTransition() {
		if ( !needsExit && shakeTimer >= 0 ) {
			shakeTimer--;
			clearScreen();
			applyShake();
			// clearScreen wiped the whole 128x160 screen, so every bit of dirtyFlags is set.
			dirtyFlags = 255;
		}
		if ( autoFire ) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 32);
			graphics.fillRect(0, 128, 128, 32);
			drawSoftKeys(139, -1, -1);
			graphics.setClip(0, 32, 128, 96);
		} else if ( activeLevel >= 0 && (dialogStep >= 0 || (comboCount == 0 && countdown > 0)) ) {
			graphics.setClip(0, 26, 128, 117);
		} else if ( fading ) {
			if ( idleTicks < 0 )
				idleTicks = 0;
			// The clip loses 12.8 pixels of width per tick and is gone after 10 ticks. For
			// example, idleTicks 5 gives a 64x65 window at (32, 46).
			int newWidth = Math.max(0, 128 - 128 * idleTicks * 3 / 30);
			int newHeight = Math.max(0, 129 - 129 * idleTicks * 3 / 30);
			int newX = 0 + (128 - newWidth) / 2;
			int newY = 14 + (129 - newHeight) / 2;
			graphics.setClip(0, 14, 128, 129);
			graphics.setColor(0);
			graphics.fillRect(0, 14, 128, 129);
			graphics.setClip(newX, newY, newWidth, newHeight);
		} else {
			graphics.setClip(0, 14, 128, 129);
		}
	}

	private static boolean isIdle() {
		if ( !autoFire && comboCount == 0 && bannerText == "" && !fading && !alternateScreen )
			return true;
		return false;
	}

	private static void startLevel(boolean fullReset) {
		stopShake();
		for ( int i = 0; i < effectTimers.length; i++ )
			effectTimers[i][0] = -1;
		followPlayer = true;
		fading = false;
		crouching = false;
		controlActive = true;
		alternateScreen = false;
		attackCooldown = 0;
		highlightRow = true;
		dataB = null;
		autoFire = false;
		if ( fullReset ) {
			comboTimer = 0;
			hitStreak = 0;
			bonusCounter = 0;
		}
		idleTicks = 0;
		short pX = 0;
		short pY = 0;
		short pZ = 0;
		/*
		 * Place the player.
		 */
		byte cell = bonusCount;
		// Each enemyTable row holds three shorts per bonusType: x offset, y offset and facing,
		// relative to the cell's pixel origin.
		int entrance = attributeBuffer[cell] & 0x1F;
		pX = enemyTable[entrance][bonusType * 3 + 0];
		pY = enemyTable[entrance][bonusType * 3 + 1];
		pZ = enemyTable[entrance][bonusType * 3 + 2];
		int px = pX + cellToPixelX(cell);
		int py = pY + cellToPixelY(cell);
		// The position is read before bonusType and bonusCount are replaced by the saved defaults,
		// so this start still uses the old values.
		if ( bonusType != defaults[6] || bonusCount != defaults[5] ) {
			bonusType = defaults[6];
			bonusCount = defaults[5];
			saveGame(true);
		}
		/*
		 * Setup the player.
		 */
		if ( player == null )
			player = new Car();
		else
			player.reset();
		player.setupFull((byte)4, px, py, spriteSheets[1], 0, (byte)1, 2, 0x700,
			32767, 100, -1);
		player.setFacing(pZ);
		player.health = energy;
		Car.lastX = px << 8;
		Car.lastY = py << 8;
		// (0x08 | 0x10) ^ -1 equals ~0x18, so this clears both bits.
		player.flags &= (0x08 | 0x10) ^ -1;
		player.stats[3] = 1;
		damageTable[1] = damageDefaults[1];
		refreshSlots();
		/*
		 * Setup the partner, if any.
		 */
		if ( bonusLevel2 >= 0 ) {
			/*
			 * Setup the partner using the player.
			 */
			dataB = player;
			linkDirection(dataB.stats[10], dataB.stats[9]);
			// The Car built above is kept in dataB, and the new actor becomes the player. Control
			// stays off until the uncontrolled branch of updatePlayerControl restores it.
			player = allocActor(3);
			int dropKind = rollDrop();
			if ( bonusLevel2 == 0 )
				dropKind = 2;
			player.setupFull((byte)3, px, py, spriteSheets[2], dropKind, (byte)1, 3,
				-1, -1, 40, -1);
			player.setFacing(pZ);
			player.stats[13] = bonusLevel2;
			player.health = hitCounter;
			player.applyDamage(0);
			if ( bonusLevel2 == 0 )
				player.flags |= 0x20;
			controlActive = false;
		}
		// Cleared so the partner is set up for this start only.
		bonusLevel2 = -1;
		/*
		 * Follow the player.
		 */
		activePlayer = player;
		// The camera must be set before updateTiles, which reads viewX/viewY to find the corner
		// cells. 0x4000 and 0x4080 centre the player in the 128x129 field.
		resetCamera(player.x - 0x4000, player.y - 0x4080);
		for ( int i = 0; i < 4; i++ ) {
			// Setting both arrays to -1 makes every corner look newly entered, so updateTiles
			// spawns the records of every cell in the first view.
			cornerKinds[i] = -1;
			keyPressCounts[i] = -1;
		}
		updateTiles();
		resetCamera(player.x - 0x4000, player.y - 0x4080);
		explosionTimer = 6;
		animIndex = 4;
		aggressionPct = offsetX[0];
		spawnWaveUnit();
		spawnRouteUnit();
		dirtyFlags = 255;
		if ( fullReset ) {
			if ( comboCount == 0 ) {
				activeLevel = -1;
				dialogStep = -1;
				comboCount = 0;
				bannerText = "";
				lastText = "";
				textPos = 0;
			}
			clearMessages();
		}
	}

	public static final void addScore(int amount) {
		// Money is kept between 0 and 999999999, nine digits.
		money += amount;
		if ( money > 999999999 )
			money = 999999999;
		if ( money < 0 )
			money = 0;
	}

	private static void updateTiles() {
		bestScore = cellTypeAt(player.x, player.y);
		// Rounds the pixel position down to a multiple of mapOffsetY. For example, x 300 with 128
		// gives 256.
		cameraOffsetX = (player.x >> 8) / mapOffsetY * mapOffsetY;
		cameraOffsetY = (player.y >> 8) / mapHeight2 * mapHeight2;
		for ( int i = 0; i < cornerTiles.length; i++ ) {
			boolean occupied = false;
			// "+" binds tighter than "<<", so this is (viewX + offset) << 8, which turns pixel
			// coordinates into 8.8 fixed point.
			int tileX = viewX + colorPalette[i * 2] << 8;
			int tileY = viewY + colorPalette[i * 2 + 1] << 8;
			cornerTiles[i] = cellTypeAt(tileX, tileY);
			keyPressCounts[i] = cornerKinds[i];
			cornerKinds[i] = cellIndexAt(tileX, tileY);
			// keyPressCounts holds the cells from the previous call. A corner spawns only when it
			// enters a cell that no corner held last time and no other corner holds now, so each
			// cell's records spawn once as it scrolls into view.
			if ( keyPressCounts[i] != cornerKinds[i] ) {
				for ( int j = 0; !occupied && j < cornerTiles.length; j++ ) {
					if ( keyPressCounts[j] == cornerKinds[i] || (j != i && cornerKinds[j] == cornerKinds[i]) )
						occupied = true;
				}
				if ( !occupied )
					spawnFromRecords(cornerTiles[i], cornerKinds[i]);
			}
		}
	}

	private static void updatePlayer() {
		player.x = Math.max(1, player.x);
		// By the same precedence the upper bound is (mapPixelWidth - 1) << 8, which keeps the
		// player one pixel inside the map on each side.
		player.x = Math.min(player.x, mapPixelWidth - 1 << 8);
		player.y = Math.max(1, player.y);
		player.y = Math.min(player.y, mapHeight4 - 1 << 8);
		updateTiles();
		if ( activeLevel >= 0 ) {
			if ( comboCount == 0 && checkStateTransition() ) {
				if ( eventType == 1 || eventType == 7 )
					showMessage(ResourceReader.getString(43), 1, true);
				stepScript();
			}
			if ( autoFire )
				return;
		}
		if ( comboTimer > 0 ) {
			// bonusCounter gains 70 per frame, and each full 400 costs one unit of progress, about
			// one unit every 5.7 frames. Bit 0x10 is set on the frame the counter rises from
			// negative to zero or above.
			if ( bonusCounter < 0 && 70 >= -bonusCounter )
				dirtyFlags |= 0x10;
			bonusCounter += 70;
			while ( bonusCounter >= 400 ) {
				reduceProgress(1);
				bonusCounter -= 400;
			}
		}
		if ( !fading && !alternateScreen ) {
			if ( followPlayer )
				updatePlayerControl();
			else
				handlePlayerInput();
		} else {
			aimTarget = null;
			dataD = null;
			player.setSpeed(0);
			followTarget();
			// After 30 ticks of fading or the alternate screen, or 10 ticks if flags[13] is
			// negative, the level restarts at the matching saved entrance with full energy.
			if ( idleTicks > 30 || (idleTicks > 10 && flags[13] < 0) ) {
				if ( fading ) {
					bonusType = defaults[10];
					bonusCount = defaults[9];
				} else if ( alternateScreen ) {
					bonusType = defaults[8];
					bonusCount = defaults[7];
				}
				energy = 100;
				startLevel(true);
				return;
			}
		}
		if ( aimTarget == null || player.speedX != 0 || player.speedY != 0 )
			followTarget();
		// The region name is checked once every 32 frames.
		if ( (frameTick & 0x1F) == 0 ) {
			int owner = cellOwnerAt(player.x, player.y);
			if ( lastRegion != owner ) {
				showMessage(ResourceReader.getString(44 + owner), 0, false);
				lastRegion = owner;
			}
		}
	}

	private static void updatePlayerControl() {
		if ( controlActive ) {
			byte aiType = player.stats[3];
			// The crouch lasts cachedPosX[aiType] ticks. After that the slots refresh and bit 4 of
			// dirtyFlags is set.
			if ( crouching && player.timer > cachedPosX[aiType] ) {
				refreshSlots();
				crouching = false;
				dirtyFlags |= 4;
				player.timer = 0;
			}
			if ( ((player.flags & 0x08) != 0) && aiType == 5 ) {
				updateMountedPlayer();
				return;
			}
			if ( activeLevel == -1 ) {
				activeLevel = findHoveredSlot();
				if ( activeLevel != -1 ) {
					lastText = "";
					resetScript();
					selectMenu(5);
					stepScript();
				}
			}
			dataD = findNearestTarget(3, 0xCA8);
			if(dataD!=null)
				player.setTargetPoint(dataD.getCenterX(), dataD.getCenterY());
			if ( flags[12] >= 0 || crouching || !nextSlot() ) {
				if ( (player.flags & 0x08) != 0 ) {
					player.flags &= ~0x18;
					player.flags |= 0x08;
					aimTarget = findTarget(player, 0, 0x1D8A);
					if ( flags[6] != 0 ) {
						player.interact(4, aimTarget);
						if ( aimTarget != null )
							attackCooldown = -30;
					}
				} else {
					// Check for attack
					if ( flags[6] != 0 ) {
						player.flags &= ~0x18;
						player.flags |= 0x08;
						player.updateFrame();
						attackCooldown = -30;
						applyBlast(player.x, player.y, 0, 0x1E00, player);
						if ( player.stats[3] == 5 ) {
							positionTarget();
							flags[6] = 0;
							return;
						}
					}
				}
				if ( aimTarget != null || (player.flags & 0x08) != 0 ) {
					if ( attackCooldown > 30 ) {
						followTarget();
						player.flags &= ~0x18;
						aimTarget = null;
						player.updateFrame();
					}
				}
				// The loop body runs at most once because of the break, so it acts as an if.
				while ( aimTarget != null &&
				(aimTarget.flags & 0x20) == 0x20 &&
				aimTarget.stats[0] != 5 ) {
					applyAction(10);
					break;
				}
				if ( flags[1] < 0 ) {
					if ( dataD != null ) {
						controlActive = false;
						player.setTargetCar(dataD);
						aimTarget = null;
						refreshSlots();
					} 
				}
				// Update the player
				int pad = findFirstActiveKey();
				if ( pad >= 0 ) {
					// lastShotTime is reset whenever the pad direction changes.
					if ( pad != player.stats[1] )
						lastShotTime = elapsedTicks;
					if ( aimTarget != null && !canSee(player, aimTarget, pad) )
						aimTarget = null;
					player.flags &= ~0x18;
					player.setFacing(pad);
					player.accelerateBy(0xEFFF);
				} else {
					if ( player.getSpeed() != 0 ) {
						followTarget();
						player.setSpeed(0);
						player.updateFrame();
						if ( attackCooldown < 0 ) {
							player.flags &= ~0x18;
							player.flags |= 0x08;
						}
					} else
						player.updateFrame();
				}
				if ( aimTarget != null && player.speedX == 0 && player.speedY == 0 )
					centerOn(aimTarget);
				player.update();
				drawGradientBackground(player.stats[10], player.stats[9]);
			}
		} else {
			if ( (player.flags & 0x400) != 0 ) {
				player.update();
				drawGradientBackground(player.stats[10], player.stats[9]);
				followTarget();
			} else {
				if ( dataD == null && player.isFacingAway() ) {
					controlActive = true;
					// Assigning 2 overwrites every flag bit, including the aim bits and 0x400.
					player.flags = 2;
					player.updateFrame();
				} else if ( dataD != null &&
				(flags[1] < 0 || flags[2] < 0 ||
				flags[3] < 0 || flags[4] < 0 ||
				flags[5] < 0 || flags[6] < 0 ||
				flags[7] < 0 || flags[8] < 0 ||
				flags[9] < 0 || flags[10] < 0) ) {
					controlActive = true;
					dataD.setMode((byte)0, null);
					player.flags = 2;
					player.updateFrame();
				} else {
					player.update();
					drawGradientBackground(player.stats[10], player.stats[9]);
					if ( dataD != null )
						player.interact(1, dataD);
				}
			}
		}
	}

	private static void updateMountedPlayer() {
		int pad = findFirstActiveKey();
		if ( pad >= 0 ) {
			pad *= 2;
			// Moves the crosshair dataE one step in the pad direction. A component of 256 gives
			// 256*0x800*70/100 >> 8 = 1433. Any step that puts it more than 0x5F00 (95 pixels)
			// from the player on an axis is undone.
			int x = (Car.dirVectors[pad] * 0x800 * 70 / GameState.attackScale) >> 8;
			int y = (Car.dirVectors[pad + 1] * 0x800 * 70 / GameState.attackScale) >> 8;
			dataE.x += x;
			dataE.y += y;
			if ( Math.abs(dataE.x - player.x) > 0x5F00 )
				dataE.x -= x;
			if ( Math.abs(dataE.y - player.y) > 0x5F00 )
				dataE.y -= y;
		}
		player.flags &= ~0x18;
		player.flags |= 0x08;
		if ( flags[6] > 0 ) {
			player.interact(4, aimTarget);
			aimTarget = dataE;
			attackCooldown = -30;
		}
		if ( flags[12] < 0 && !crouching ) {
			nextSlot();
			aimTarget = null;
			return;
		}
		player.setSpeed(0);
		player.updateTargetPos();
		player.faceTarget(-1);
		player.update();
		if ( aimTarget != null )
			centerOn(aimTarget);
	}

	static final void positionTarget() {
		dataE.x = player.x;
		dataE.y = player.y;
		if ( player.stats[1] != -1 ) {
			// The aim point goes 62 direction units ahead. With no facing (-1), direction 0 is
			// used.
			dataE.x += Car.dirVectors[player.stats[1] * 2] * 62;
			dataE.y += Car.dirVectors[player.stats[1] * 2 + 1] * 62;
		} else {
			dataE.x += Car.dirVectors[0] * 62;
			dataE.y += Car.dirVectors[1] * 62;
		}
		aimTarget = dataE;
		player.setTargetCar(dataE);
	}

	private static void handlePlayerInput() {
		if ( !controlActive )
			return;
		if ( eventType == 5 && (player.flags & 0x800) != 0
		&& player.isInRect(triggerX, triggerY, triggerX + (triggerWidth << 8), triggerY + (triggerHeight << 8)) ) {
			player.flags |= 0x04;
			// -2049 is ~0x800, so clearing that bit makes this trigger fire only once.
			player.flags &= -2049;
			stepScript();
		}
		if (eventType == 4 && (player.flags & 0x800) != 0) {
			target = null;
			stepScript();
		}
		dataD = null;
		if ( crouching && player.timer > cachedPosX[3] ) {
			refreshSlots();
			crouching = false;
			dirtyFlags |= 4;
			player.timer = 0;
		}
		if ( flags[1] < 0 ) {
			boolean talkCheck =
			(eventType != 10 || target == null || target.health <= 0)
			&& (eventType != 7 && eventType != 12);
			if ( talkCheck ) {
				player.interact(2, null);
				cameraResetPending = true;
				if ( MidiPlayerThread.playingTrack == 2 )
					flagExit();
			}
		}
		Car.turboHeld = false;
		Car.reverseHeld = false;
		Car.brakeHeld = false;
		Car.steerLimited = false;
		if ( flags[3] != 0 ) {
			Car.turboHeld = true;
			player.accelerate(1);
		} else if ( flags[9] != 0 ) {
			Car.reverseHeld = true;
			player.accelerate(-1);
		} else if ( flags[12] != 0 ) {
			Car.brakeHeld = true;
			player.accelerate(-1);
			if ( player.speed < 0 ) {
				player.stats[16] = 0;
				player.speed = 0;
			}
		}
		if ( flags[7] > 0 && flags[5] == 0 ) {
			if ( currentLevel == 7 &&
			player.speed > 0 && Math.abs(player.speedX) + Math.abs(player.speedY) >= 0x200) {
				Car.steerLimited = true;
				player.stats[1] += 15;
				// Adding 15 and masking with 0xF steps the 16-way facing back by one. The angle is
				// recomputed from the facing so the two stay in step.
				player.stats[1] &= 0xF;
				player.angle = (256 - player.stats[1] * 16) << 8;
				player.steerRate = 1;
			} else
				player.steer(1);
		} else if ( flags[5] > 0 && flags[7] == 0 ) {
			if ( currentLevel == 5 &&
			player.speed > 0 && Math.abs(player.speedX) + Math.abs(player.speedY) >= 0x200) {
				Car.steerLimited = true;
				player.stats[1]++;
				player.stats[1] &= 0xF;
				player.angle = (256 - player.stats[1] * 16) << 8;
				player.steerRate = 1;
			} else
				player.steer(-1);
		} else if ( flags[5] < 0 || flags[7] < 0 ) {
			player.steer(0);
		}
		// Firing returns at once, so the aim-hold check below waits until the next frame. Setting
		// attackCooldown to 0 opens a 30-frame window in which the target is refreshed.
		if ( flags[6] != 0 ) {
			aimTarget = findTarget(player, 0, 0x1D8A);
			player.interact(4, aimTarget);
			player.flags |= 0x08;
			attackCooldown = 0;
			return;
		}
		if ( (player.flags & 0x08) != 0 ) {
			if ( attackCooldown < 30 )
				aimTarget = findTarget(player, 0, 0x1D8A);
			else {
				player.flags &= ~0x08;
				player.stats[5] = 0;
			}
		} else {
			aimTarget = null;
			player.stats[5] = 0;
		}
	}
}
