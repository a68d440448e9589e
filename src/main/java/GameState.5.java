import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

	static SpriteFont font;
	static SpriteFont backLayer;
	/**
	 * Fixed-point steps with 16 fractional bits: 196608 is 3.0 and 65536 is 1.0, each split over
	 * tickDivisor * 2 ticks.
	 */
	static final int largeStep = 196608 / (GameState.tickDivisor * 2);
	static int[] valueTable;
	static final int smallStep = 65536 / (GameState.tickDivisor * 2);
	static int[] paletteCache;
	static int[] levelThresholds;
	static int[] offsetX;
	public static int[] sharedTable;
	static byte[] animTimes;
	static int gameState;
	static byte modeByte;
	static int counter;
	static String currentText;
	static Image backgroundImage;
	static Image overlayImage;
	static SpriteFont menuFont;
	static boolean resultSaved;
	static int scratchCount;
	static int scratchIndex;
	static Graphics graphics;
	static byte[] keyStates;
	static boolean pendingFlag;
	static long frameTick;
	static Image extraImage;
	static String[] textLines;
	static byte[] tableOne;
	static byte indexOne;
	static byte[] tableTwo;
	static byte indexTwo;
	static byte[] tableThree;
	static byte indexThree;
	static final String fixedText;
	static Image[] portraits;
	static boolean introDone;
	static SpriteFont[] spriteSheets;
	static int panelTimer;
	static int cameraX3;
	static int cameraY3;
	static Car player;
	static final int[] damageTable;
	static short energy;
	static long lastSaveTime;
	static Car targetCar;
	static int comboTimer;
	static boolean levelEnded;
	private static int comboCount;
	private static int idleTicks;
	static int money;
	static boolean followPlayer;
	static boolean fading;
	static boolean flag;
	static boolean controlActive;
	static boolean alternateScreen;
	static int cameraOffsetX;
	static int cameraOffsetY;
	static final byte[] keyCodes;
	static int portraitIndex;
	static int flashTimer;
	private static AnimSprite smallNumbers;
	private static AnimSprite bigNumbers;
	static String[] messages;
	static int[] menuItemIds;
	static int messageCount;
	static int menuFrame;
	public static int dirtyFlags;
	static int[] bossTable;
	static int[] bottomBandColors;
	static int drawnCursorX;
	static int drawnCursorY;
	static int cursorX;
	static int cursorY;
	static int cursorColor;
	static final int[] barColors;
	static boolean confirmPending;
	static short[][] routeTable;
	static int activeLevel;
	static int routeIndex;
	static int eventType;
	static boolean autoFire;
	static int countdown;
	static int timerValue;
	static String gameStatus;
	static int scaleHigh;
	static boolean timerVisible;
	static String bannerText;
	static String lastText;
	static int textPos;
	static int lastState;
	static int bonusAmount;
	private static final byte[] dataBlockA;
	private static int aggressionPct;
	static int mapWidth;
	static int mapHeight;

	/**
	 * Feeds one scoring action into the combo level (comboTimer, 0..5) and its progress
	 * (comboCount). Input is ignored before the intro ends, at level 5, and when player flag
	 * 0x8000 is set unless followPlayer. A negative idleTicks makes drawFrame blink the level
	 * digits.
	 */
	static final void applyAction(int action) {
		if (followPlayer || (player.flags & 0x8000) == 0) {
			if (!introDone) {
				return;
			}
			if (idleTicks > 0) {
				idleTicks = 0;
			}
			if (comboTimer == 5) {
				return;
			}
			if (action >= 9) {
				// Action 12 raises the level by one but caps it at 4. Progress then jumps to that
				// level's threshold.
				if (action == 12) {
					comboTimer++;
					selectMenu(6);
					idleTicks = -2000;
					comboTimer = Math.min(comboTimer, 4);
					dirtyFlags |= 16;
					comboCount = levelThresholds[comboTimer];
					aggressionPct = offsetX[comboTimer];
					return;
				}
				// Any other action of 9 or more only starts a combo from level 0. It sets level 1
				// with a fixed 140 progress.
				if (comboTimer != 0) {
					return;
				}
				comboTimer = 1;
				idleTicks = -2000;
				int c1 = 21;
				dirtyFlags |= 16;
				comboCount = 140;
				showMessage(new StringBuffer().append(ResourceReader.getString(c1)).append(comboTimer).toString(), 0, true);
				aggressionPct = offsetX[comboTimer];
				return;
			}
			int c = action;
			// paletteCache holds five gains per action, one per level 0..4. Example: action 2 at
			// level 3 reads entry 13.
			c *= 5;
			comboCount += paletteCache[c + comboTimer];
			if (comboCount >= levelThresholds[comboTimer]) {
				// This path can reach level 5, so offsetX needs entries for levels 0..5.
				comboTimer++;
				selectMenu(6);
				idleTicks = -2000;
				dirtyFlags |= 16;
				int c2 = 21;
				showMessage(new StringBuffer().append(ResourceReader.getString(c2)).append(comboTimer).toString(), 0, true);
				aggressionPct = offsetX[comboTimer];
			}
			return;
		}
	}

	/**
	 * Subtracts progress and drops levels while progress is below the previous level's threshold.
	 * Reaching level 0 clears the combo and sets levelEnded. A message is shown only when the
	 * level changed and is still above 0.
	 */
	static final void reduceProgress(int amount) {
		comboCount -= amount;
		int n2 = comboTimer;
		do {
			if (comboTimer < 1 || comboCount >= levelThresholds[comboTimer - 1]) {
				break;
			}
			comboTimer--;
		} while (true);
		if (comboTimer <= 0) {
			comboCount = 0;
			comboTimer = 0;
			levelEnded = true;
		}
		if (n2 != comboTimer) {
			dirtyFlags |= 16;
			if (comboTimer != 0) {
				int c = 21;
				showMessage(new StringBuffer().append(ResourceReader.getString(c)).append(comboTimer).toString(), 0, true);
			}
		}
		aggressionPct = offsetX[comboTimer];
	}

	/**
	 * Drops one level and resets the progress to that level's threshold.
	 */
	static final void stepDownLevel() {
		comboTimer--;
		dirtyFlags |= 16;
		if (comboTimer <= 0) {
			comboCount = 0;
			comboTimer = 0;
			levelEnded = true;
		} else {
			comboCount = levelThresholds[comboTimer];
			int c = 21;
			showMessage(new StringBuffer().append(ResourceReader.getString(c)).append(comboTimer).toString(), 0, true);
		}
		aggressionPct = offsetX[comboTimer];
	}

	/**
	 * Applies a picked-up item and shows its text (string 12 + item). Item 6 returns early because
	 * it shows its own money message.
	 */
	static final void applyMenuItem(int item, int value) {
		int n = 12;
		String text = ResourceReader.getString(n + item);

		switch (item) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4: {
			// Items 0..4 map to slots 1..5. Each damageTable entry packs a count in the high 16
			// bits and a per-slot reload value from animTimes in the low 16 bits.
			int stat = 1 + (item - 0);
			int val = damageTable[stat];
			if (val == 0) {
				// On an empty slot the count is stored as value - 1. Shift binds looser than
				// minus, so this is (value - 1) << 16.
				damageTable[stat] = value - 1 << 16 | animTimes[stat];
				if (stat == player.stats[3]) {
					flag = true;
				} else if (followPlayer) {
					player.stats[3] = (byte) stat;
				}
			} else {
				n = 16;
				// Adds to the count, capped at 99, and keeps the low half. Example: 0x00050003
				// plus 10 gives 0x000F0003.
				int n2 = val >> n;
				n2 += value;
				if (n2 > 99) {
					n2 = 99;
				}
				n = 65535;
				int n3 = val & n;
				n3 += n2 << 16;
				damageTable[stat] = n3;
			}
			if ((byte) stat > player.stats[3]) {
				player.stats[3] = (byte) stat;
			}
			dirtyFlags |= 4;
			break;
		}
		case 6:
			addScore(value);
			showMessage(new StringBuffer().append("$").append(value).append(" ").append(ResourceReader.getString(18)).toString(), 0, false);
			return;
		case 7:
			stepDownLevel();
			break;
		case 8:
			player.health = player.maxHealth;
			energy = player.health;
			dirtyFlags |= 2;
			break;
		}
		showMessage(text, 0, false);
	}

	/**
	 * Rating out of 100. Money gives up to 25 points, one per 100000. Completed entries among 20
	 * give up to 75. Example: money 1250000 and 8 completed gives 12 + 30 = 42.
	 */
	private static byte computeRating() {
		int cap = 25;
		int moneyPart = money / 100000;
		byte ratio = (byte) Math.min(cap, moneyPart);
		int count = 20;
		int completed = 0;
		int slot = 0;
		for (; slot < count;) {
			// Four two-bit entries per byte, so 20 entries use 5 bytes.
			int packed = dataBlockA[slot / 4] & 0xff;
			int current = slot++;
			int shift = current % 4;
			shift *= 2;
			// two bits per entry, 2 marks a completed one
			if ((packed >> shift & 3) == 2) {
				completed++;
			}
		}
		byte complete = (byte) (completed * 75 / 20);
		byte result = (byte) (ratio + complete);
		return result;
	}

	static final int findFirstActiveKey() {
		int i;
		for (i = 0; i < keyStates.length; i++) {
			// A negative keyCode marks a key with no action. A hit clears player flag 1024.
			if (keyCodes[i] >= 0 && keyStates[i] != 0) {
				player.flags &= -1025;
				int n = keyCodes[i];
				return n;
			}
		}
		return -1;
	}

	/**
	 * For slots 2..5, a slot whose low half ran out to 0 spends one count from the high half and
	 * reloads the low half from animTimes.
	 */
	public static final void refreshSlots() {
		for (int slot = 2; slot < 6; slot++) {
			int val = damageTable[slot];
			int dmg = val & 0xffff;
			if (dmg == 0) {
				int paid = val & 0xffff0000;
				if (paid != 0) {
					paid -= 1 << 16;
					dmg = paid & 0xffff0000;
					dmg += animTimes[slot];
					damageTable[slot] = dmg;
				}
			}
		}
		flag = false;
	}

	public static final boolean nextSlot() {
		refreshSlots();
		int n = player.stats[3];
		// Steps to the next slot with a positive entry, wrapping mod 6. After a full turn without
		// one it falls back to slot 1. Slot 5 also positions a target.
		do {
			player.stats[3]++;
			player.stats[3] %= 6;
		} while (damageTable[player.stats[3]] <= 0 && n != player.stats[3]);
		dirtyFlags |= 4;
		if (player.stats[3] == n) {
			player.stats[3] = 1;
		}
		if (player.stats[3] == 5) {
			positionTarget();
			return true;
		}
		return false;
	}

	/**
	 * Draws the dialogue banner and handles its keys.
	 * Returns true while the banner is shown.
	 */
	private static boolean drawStatusPanel() {
		if (bannerText != "" && bonusAmount == 0 && panelTimer > 1) {
			// A negative key state counts as a press. A press while the banner is still opening
			// (panelTimer up to 4) only skips the animation to fully open.
			if (keyStates[6] < 0) {
				if (panelTimer > 4) {
					if (confirmInput(false, false)) {
						return true;
					}
				} else {
					panelTimer = 4;
				}
			}
			if (keyStates[13] < 0) {
				if (panelTimer > 4) {
					// Repeats until confirmInput reports a finished step, skipping all remaining
					// text at once.
					while (!confirmInput(true, false)) {
					}
					return true;
				}
				panelTimer = 4;
			}
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 16);
			graphics.fillRect(0, 143, 128, 17);
			if (activeLevel >= 0) {
				font.drawTextFromStart(graphics, new StringBuffer().append(ResourceReader.getString(42)).append(" ").append(activeLevel + 1).toString(), 2, 4, 20);
			}
			drawSoftKeys(139, 9, -1);
			graphics.setClip(0, 14, 128, 129);
			if (panelTimer < 4) {
				int halfExpand;
				// Opening animation: the two lines sit at 80 ± halfExpand. halfExpand is 2 for
				// timer 0..1, then 0 at 2 and 12 at 3, before the full 54..106 panel.
				if (panelTimer < 2) {
					halfExpand = 2;
				} else {
					halfExpand = 25 * (panelTimer - 2) / 2;
				}
				graphics.setColor(0);
				graphics.fillRect(0, 80 - halfExpand - 1, 128, 2 * halfExpand + 3);
				graphics.setColor(0xFF00E0);
				graphics.drawLine(0, 80 - halfExpand, 128, 80 - halfExpand);
				graphics.setColor(0xB400FC);
				graphics.drawLine(0, 80 + halfExpand, 128, 80 + halfExpand);
			} else {
				graphics.setColor(0);
				graphics.fillRect(0, 54, 128, 53);
				graphics.setColor(0xFF00E0);
				graphics.drawLine(0, 55, 128, 55);
				graphics.setColor(0xB400FC);
				graphics.drawLine(0, 105, 128, 105);
				font.drawWrappedTextLimited(graphics, bannerText, 64, 81, 3, 124, textPos, 4);
				if (portraitIndex >= 0) {
					resetClip();
					graphics.setColor(255);
					graphics.fillRect(2, 28, 25, 29);
					graphics.drawImage(portraits[portraitIndex], 3, 29, 0);
				}
			}
			return true;
		}
		if (bonusAmount != 0) {
			if (countdown != 5000) {
				countdown -= 70;
				if (keyStates[13] < 0 && resultSaved) {
					countdown = -1;
					panelTimer = 25;
				}
				if (!resultSaved) {
					if (bonusAmount > 0) {
						selectMenu(3);
					} else {
						selectMenu(4);
					}
				}
			}
			return false;
		}
		return false;
	}

	private static void drawTopBand() {
		int gx = 0;
		while (gx < 128) {
			int tone = 150 * gx / 128;
			graphics.setColor(tone, tone, tone);
			graphics.fillRect(gx, 55, 3, 24);
			gx += 3;
		}
		// Top highlight
		graphics.setColor(0xC8C8C8);
		graphics.drawLine(0, 55, 128, 55);
		// Bottom shadow
		graphics.setColor(0);
		graphics.drawLine(0, 79, 128, 79);

		if (player != null) {
			spriteSheets[7].drawCell(graphics, 0, (player.x >> 8) + cameraX3, (player.y >> 8) + cameraY3 + 2, 0, 0, 0);
			player.draw();
		}

		if (activeLevel != -1 && bonusAmount <= 0) {
			font.drawLocalized(graphics, 22, 64, 65, 3);
		} else {
			font.drawLocalized(graphics, 22, 64, 68, 3);
		}

		// Progress gauge
		int gauge = panelTimer;
		int gaugeH = spriteSheets[6].getCellCount(9);
		// Gauge cell grows with panelTimer. Example: 10 cells and timer 6 give 10 * 6 * 2 / 30 - 2
		// = 2. A negative value draws nothing, and it is clamped to the last cell.
		int filled = gaugeH * gauge * 2 / 30 - 2;
		if (filled >= 0) {
			filled = Math.min(filled, spriteSheets[6].getCellCount(9) - 1);
			spriteSheets[6].drawCellFlipped(graphics, 9, filled, 32, 53, 0, 0, 0);
		}
	}

	private static void drawAltBand() {
		int gx = 0;
		while (gx < 128) {
			int tone = 10 + 30 * gx / 128;
			graphics.setColor(255 - (109 + 146 * gx / 128), tone, tone);
			graphics.fillRect(gx, 55, 3, 24);
			gx += 3;
		}
		graphics.setColor(0xFF6464);
		graphics.drawLine(0, 55, 128, 55);
		graphics.setColor(0x230000);
		graphics.drawLine(0, 79, 128, 79);

		font.drawLocalized(graphics, 23, 64, 68, 3);
	}

	private static void drawComboPanel() {
		if (bonusAmount > 0) {
			if (panelTimer > 5) {
				SpriteFont.highlightNext = true;
				font.setPalette(1);
				font.drawLocalized(graphics, 34, 64, 50, 3);
			}
			if (panelTimer > 13) {
				SpriteFont.highlightNext = true;
				font.drawTextFromStart(graphics, new StringBuffer().append("+").append(bonusAmount).toString(), 64, 75, 3);
			}
			if (panelTimer > 10) {
				spriteSheets[6].drawCell(graphics, 5, 34, 74, 0, 0, 0);
				spriteSheets[6].drawCell(graphics, 5, 90, 74, 0, 0, 0);
			}
		} else {
			SpriteFont.highlightNext = true;
			font.drawLocalized(graphics, 35, 64, 75, 3);
		}

		resetClip();

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 16);
		graphics.fillRect(0, 143, 128, 17);

		graphics.setClip(0, 14, 128, 129 + 0);
		if (flashTimer > 0) {
			drawBand(112, 128);
			font.drawLocalized(graphics, 36, 64, 120, 3);
			flashTimer--;
		}

		// Countdown 5000 means the result phase has not started. The first frame with any other
		// value saves once and flashes the notice for 7 frames.
		if (countdown == 5000) {
			resultSaved = false;
		} else if (!resultSaved) {
			flashTimer = 7;
			saveGame(true);
			resultSaved = true;
		}

		if (resultSaved) {
			drawSoftKeys(139, -1, -1);
		}
		// Stays open until the countdown is spent and panelTimer passes 24. Then all dirty flags
		// are set so the whole HUD is redrawn.
		if (countdown > 0 || panelTimer <= 24) {
			return;
		}
		dirtyFlags = 255;
		bonusAmount = 0;
		activeLevel = -1;
		bannerText = "";
		textPos = 0;
		if (confirmPending) {
			lastSaveTime = System.currentTimeMillis();
			changeState(13);
		}
	}

	static final boolean confirmInput(boolean immediate, boolean option) {
		boolean moreLines = false;
		boolean finished = false;
		// Text is paged 4 lines at a time. Without immediate and with more lines left, only the
		// page advances.
		if (!immediate && font.countLines(bannerText, 124) > textPos + 4) {
			moreLines = true;
		}
		if (!immediate && moreLines) {
			textPos += 4;
		} else {
			lastText = bannerText;
			bannerText = "";
			textPos = 0;
			if (autoFire) {
				if (advanceScript2()) {
					autoFire = false;
					dirtyFlags = 255;
					stepScript();
					finished = !(activeLevel >= 0 && routeIndex + 1 < routeTable[activeLevel].length && eventType == 33);
				}
			} else {
				dirtyFlags = 255;
				stepScript();
				finished = !(activeLevel >= 0 && routeIndex + 1 < routeTable[activeLevel].length && eventType == 32);
			}
			if (!immediate || finished) {
				if (finished) {
					lastState = -1;
				}
				return true;
			}
		}
		return false;
	}

	private static void drawFrame() {
		font.setPalette(1);

		if ((player.flags & 512) != 0 && !controlActive) {
			drawHealthBar(targetCar);
		}
		if (!followPlayer && (player.flags & 4) != 0) {
			drawHealthBar(player);
		}
		if (autoFire) {
			return;
		}
		menuFrame++;
		resetClip();
		if (fading && panelTimer > 0) {
			drawTopBand();
			return;
		}
		if (alternateScreen && panelTimer > 0) {
			drawAltBand();
			return;
		}
		if (bonusAmount != 0 && !fading && !alternateScreen) {
			drawComboPanel();
			countdown -= 70;
			if (bonusAmount == 0) {
				dirtyFlags = 255;
			}
			return;
		}
		if (messageCount > 0) {
			if (menuFrame > 15) {
				popMessage();
				menuFrame = 0;
			} else if (menuItemIds[0] == 1) {
				dirtyFlags |= 1;
			}
		}
		boolean level = false;
		// The level digits blink on even frames after a level change, while idleTicks is negative.
		if (comboTimer > 0 && idleTicks < 0 && frameTick % 2 == 0L) {
			level = true;
		}
		if ((dirtyFlags & 16) == 16 || level || levelEnded) {
			graphics.setClip(0, 0, 49, 14);
			drawBands(true);
			int x = 6;
			bigNumbers.setAnimation(7);
			bigNumbers.posY = 1536;
			smallNumbers.setAnimation(5);
			smallNumbers.posY = 1536;
			boolean is = true;
			// Five level slots at x = 6, 15, 24, 33, 42. Slots below the level use bigNumbers.
			// From the current level on, smallNumbers are used, and while blinking the top reached
			// level also turns small every other pair of frames.
			for (int i = 0; i < 5; i++) {
				if (i == comboTimer || i == comboTimer - 1 && level && frameTick / 2 % 2 == 0L) {
					is = false;
				}
				if (is) {
					bigNumbers.posX = x << 8;
					bigNumbers.paint(graphics);
				} else {
					smallNumbers.posX = x << 8;
					smallNumbers.paint(graphics);
				}
				x += 9;
			}
			levelEnded = false;
		}
		if ((dirtyFlags & 1) == 1 && bonusAmount == 0) {
			if (messageCount > 0) {
				if (menuItemIds[0] == 0) {
					graphics.setClip(49, 0, 79, 14);
					drawBands(true);
					font.setPalette(1);
					font.drawTextFromStart(graphics, messages[0], 88, 4, 17);
				} else {
					resetClip();
					SpriteFont.highlightNext = true;
					font.setPalette(1);
					font.drawTextFromStart(graphics, messages[0], 64, 40, 17);
				}
			}
			if (messageCount <= 0 || menuItemIds[0] == 1) {
				graphics.setClip(49, 0, 79, 14);
				drawBands(true);
				backLayer.drawTextFromStart(graphics, new StringBuffer().append("$").append(money).toString(), 126, 4, 24);
			}
		}
		if (player.stats[0] == 3 && player.stats[3] != 3) {
			player.stats[3] = 3;
			dirtyFlags |= 4;
		}
		if ((dirtyFlags & 4) != 0) {
			graphics.setClip(65, 143, 63, 17);
			drawBands(false);
			byte weapon = player.stats[3];
			smallNumbers.setAnimation(weapon - 1);
			// Positions are in 8-bit fixed point: 20480 is x 80, 39936 is y 156, 24320 is x 95.
			smallNumbers.posX = 20480;
			smallNumbers.posY = 39936;
			if (weapon == -1) {
				weapon = 0;
			}
			int packed = damageTable[weapon];
			String dmgStr = "";
			if (weapon == 1) {
				dmgStr = "~";
				smallNumbers.posX = 24320;
			} else if (weapon > 1) {
				// Shown as "low-high", the reload value then the count.
				dmgStr = new StringBuffer().append("").append(packed & 0xFFFF).append("-")
						.append(packed >> 16).toString();
			}
			smallNumbers.paint(graphics);
			backLayer.drawTextFromStart(graphics, dmgStr, 112, 148, 17);
		}
		if ((dirtyFlags & 2) != 0) {
			graphics.setClip(17, 143, 48, 17);
			drawBands(false);
			if (followPlayer) {
				if ((dirtyFlags & 65536) != 0) {
					if (energy < 20) {
						selectMenu(8);
					}
				} else {
					bigNumbers.setAnimation(8);
					bigNumbers.posX = 7680;
					bigNumbers.posY = 38656;
					bigNumbers.paint(graphics);
				}
				backLayer.drawTextFromStart(graphics, new StringBuffer().append("").append(energy).toString(),
						45, 149, 17);
			} else {
				drawSpeedometer();
			}
		}
		if (activeLevel >= 0 && timerVisible && (timerValue >= 0 || bonusAmount == 0 && countdown > 0)) {
			int width = 0;
			if (timerValue < 0) {
				width = 44 * countdown / scaleHigh;
			} else if (timerValue * 5 < scaleHigh && frameTick % (30 * timerValue / scaleHigh + 1) == 0L) {
				width = 0;
			} else {
				width = 44 * timerValue / scaleHigh;
			}
			resetClip();
			if ((dirtyFlags & 32) != 0 || width > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 14, 128, 12);
				font.drawTextFromStart(graphics, gameStatus, 52, 21, 6);
				graphics.setColor(16777215);
				graphics.fillRect(4, 16, 46, 8);
				graphics.setColor(16711680);
				graphics.fillRect(5, 17, width, 6);
			}
		}
		drawTargetHighlights();
		if (cursorX != drawnCursorX || cursorY != drawnCursorY) {
			dirtyFlags |= 8;
		}
		if ((dirtyFlags & 8) != 0) {
			graphics.setClip(0, 143, 17, 17);
			drawBands(false);
			drawCursor();
		}
		if ((dirtyFlags & 4) != 0) {
			resetClip();
			if (isIdle()) {
				drawOutlinedDiamond(123, 158, 5, 16777215, 16711935);
			}
		}
		// Bit 65536 keeps the other dirty bits for one more frame, and only that bit is cleared.
		// Otherwise every region is marked clean.
		if ((dirtyFlags & 65536) != 0) {
			dirtyFlags &= -65537;
		} else {
			dirtyFlags = 0;
		}
		graphics.setClip(0, 14, 128, 129);
	}

	/**
	 * Each table row is a triple (color, y, height): three rows for the top strip, five for the
	 * bottom.
	 */
	static final void drawBands(boolean full) {
		int i;
		if (full) {
			for (i = 0; i < 3; i++) {
				graphics.setColor(bossTable[i * 3]);
				graphics.fillRect(0, bossTable[i * 3 + 1], 128, bossTable[i * 3 + 2]);
			}
			i = 8559870;
			graphics.setColor(i);
			graphics.drawLine(0, 13, 128, 13);
		} else {
			for (i = 0; i < 5; i++) {
				graphics.setColor(bottomBandColors[i * 3]);
				graphics.fillRect(0, bottomBandColors[i * 3 + 1], 128, bottomBandColors[i * 3 + 2]);
			}
			i = 16614905;
			graphics.setColor(i);
			graphics.drawLine(0, 143, 128, 143 + 0);
			i = 7154035;
			graphics.setColor(i);
			graphics.drawLine(0, 159, 128, 159);
		}
	}

	static final void drawCursor() {
		if (gameState != 7) {
			return;
		}
		int cursor = 11665597;
		graphics.setColor(cursor);
		graphics.fillRect(1, 144, 15, 15);

		cursor = 723209;
		graphics.setColor(cursor);
		graphics.fillRect(2, 145, 13, 13);

		cursor = 7154035;
		graphics.setColor(cursor);
		graphics.drawLine(8, 145, 8, 145 + 12);
		graphics.drawLine(2, 151, 2 + 12, 151);

		if (cursorColor != 0) {
			graphics.setColor(cursorColor);
			graphics.fillRect(cursorX, cursorY, 2, 2);
		}

		drawnCursorX = cursorX;
		drawnCursorY = cursorY;
	}

	/**
	 * Maps the offset from the player onto the 15x15 minimap centred at (8, 151), scaled by 18 /
	 * map size. It is limited to 5 on the right or bottom and to the box edge on the left or top.
	 * Example: mapWidth 180 and offset 45 give cursorX 12. The dot takes the graphics color
	 * current at the call.
	 */
	static final void updateCursorPosition(int x, int y) {
		if (autoFire) {
			return;
		}

		int targetX = x + cameraOffsetX - (player.x >> 8);
		int targetY = y + cameraOffsetY - (player.y >> 8);

		targetX = targetX * 18 / mapWidth;
		targetY = targetY * 18 / mapHeight;

		if (targetX > 5) {
			targetX = 5;
		}
		if (targetY > 5) {
			targetY = 5;
		}

		cursorX = 8 + targetX;
		cursorY = 151 + targetY;

		if (cursorX <= 2) {
			cursorX = 2;
		}
		if (cursorY <= 145) {
			cursorY = 145;
		}

		cursorColor = graphics.getColor();
	}

	static final void drawGradientBar(int x, int y, int right, int bottom) {
		// The fill starts one pixel below the top line, which is drawn afterwards at the original
		// y.
		y++;
		int height = bottom - y;
		int sx = 0;
		sx = x;
		while (sx < right) {
			graphics.setColor(127 + sx & 0xFF, 41 + 80 * sx / 128 & 0xFF, 115 + 30 * sx / 128 & 0xFF);
			graphics.fillRect(sx, y, 3, height);
			sx += 3;
		}
		y--;
		graphics.setColor(237, 155, 178);
		graphics.drawLine(x, y, right, y);
		graphics.setColor(54, 20, 57);
		graphics.drawLine(x, bottom, right, bottom);
	}

	static final void drawBand(int top, int bottom) {
		drawGradientBar(0, top, 128, bottom);
	}

	/**
	 * With bl set, this replaces the front message and shows it at once. Otherwise it appends to a
	 * queue of at most 5, dropping the oldest to make room.
	 */
	static final void showMessage(String text, int n, boolean bl) {
		int n2 = 1;
		if (bl) {
			menuFrame = 0;
			messages[0] = text;
			menuItemIds[0] = n;
			if (messageCount == 0) {
				messageCount = 1;
			}
			dirtyFlags |= 1;
			return;
		}
		messageCount++;
		while (messageCount > n2 + 4) {
			popMessage();
		}
		int idx = messageCount - 1;
		messages[idx] = text;
		menuItemIds[messageCount - 1] = n;
		if (messageCount == 1) {
			menuFrame = 0;
			dirtyFlags |= 1;
		}
	}

	/**
	 * Shifts slots 1..4 down by one, so messages and menuItemIds need at least 5 entries.
	 */
	static final void popMessage() {
		int n = 1;
		if (messageCount > 0) {
			messageCount--;
			int i = n;
			while (i < n + 4) {
				messages[i - 1] = messages[i];
				menuItemIds[i - 1] = menuItemIds[i];
				i++;
			}
			dirtyFlags |= 1;
		}
	}

	static final void clearMessages() {
		while (messageCount > 0) {
			popMessage();
		}
	}

	private static void drawSpeedometer() {
		int speed = Math.abs(player.speed);
		int maxSpeedRaw = Car.speedAt(6, player.flags, player.stats[11]);
		graphics.setColor(0);
		graphics.fillRect(41, 148, 20, 6);
		// The clip width fills the 20-pixel bar in proportion to speed over the top speed. The
		// speed readout is speed / 17, so 1700 shows 100.
		graphics.setClip(41, 143, speed * 20 / maxSpeedRaw, 17);
		for (int i = 0; i < 5; i++) {
			graphics.setColor(barColors[i]);
			graphics.fillRect(41 + 4 * i, 148, 4, 6);
		}
		graphics.setClip(17, 143, 48, 17);
		graphics.setColor(16777215);
		graphics.drawRect(40, 147, 21, 7);
		int kmh = speed / 17;
		backLayer.drawTextFromStart(graphics, new StringBuffer().append("").append(kmh).toString(), 29, 149, 17);
	}

}
