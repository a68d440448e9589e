import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {

    // Draws a band of parallel lines into the 140x140 wrap-around buffer, repeating it across the wrapped edges
    static final void drawWrappedLine(int xCoord, int yCoord, int endX, int endY, int count, int color) {
        int xOff = viewX / 10 * 10;
        int yOff = viewY / 10 * 10;
        final int x1 = (xCoord >> 8) - xOff;
        final int y1 = (yCoord >> 8) - yOff;
        int xOff2 = xOff % 140;
        int yOff2 = yOff % 140;
        final int x2 = x1 + xOff2;
        final int y2 = y1 + yOff2;
        final int x3 = x2 + (endX - xCoord >> 8);
        final int y3 = y2 + (endY - yCoord >> 8);
        bufferGraphics.setColor(color);
        bufferGraphics.setClip(xOff2, yOff2, '\u008c' - xOff2, '\u008c' - yOff2);
        for (int i = 0; i < count; ++i) {
            bufferGraphics.drawLine(x2 + i, y2 + i / 2, x3 + i, y3 + i / 2);
        }
        if (x2 > '\u008c' - xOff2 || x3 > '\u008c' - xOff2) {
            bufferGraphics.setClip(0, yOff2, xOff2, '\u008c' - yOff2);
            for (int i = 0; i < count; ++i) {
                bufferGraphics.drawLine(x2 + i - 140, y2 + i / 2, x3 + i - 140, y3 + i / 2);
            }
            // The corner copy is needed only when the band crosses both the right and the bottom
            // edge.
            if (y2 > '\u008c' - yOff2 || y3 > '\u008c' - yOff2) {
                bufferGraphics.setClip(0, 0, xOff2, yOff2);
                for (int i = 0; i < count; ++i) {
                    bufferGraphics.drawLine(x2 + i - 140, y2 + i / 2 - 140, x3 + i - 140, y3 + i / 2 - 140);
                }
            }
        }
        if (y2 > '\u008c' - yOff2 || y3 > '\u008c' - yOff2) {
            bufferGraphics.setClip(xOff2, 0, '\u008c' - xOff2, yOff2);
            for (int i = 0; i < count; ++i) {
                bufferGraphics.drawLine(x2 + i, y2 + i / 2 - 140, x3 + i, y3 + i / 2 - 140);
            }
        }
        bufferGraphics.setClip(0, 0, '\u008c', '\u008c');
    }

    /**
     * Positions are 8.8 fixed point. 32768 and 33024 are the 128x129 pixel view, and the bounds
     * are exclusive.
     */
    public static final boolean isOnScreen(final int xCoord, final int yCoord) {
        return xCoord < GameState.cameraTargetX + 32768
               && yCoord < GameState.cameraTargetY + 33024
               && xCoord > GameState.cameraTargetX
               && yCoord > GameState.cameraTargetY;
    }

    /**
     * True when the actor's box overlaps the view at all, not only when its anchor is inside.
     */
    public static final boolean isVisible(final Actor car) {
        final int xCoord = car.x - car.offsetX - GameState.cameraTargetX;
        final int yCoord = car.y - car.offsetY - GameState.cameraTargetY;
        return xCoord > -car.width
               && xCoord < 32768
               && yCoord > -car.height
               && yCoord < 33024;
    }

    /**
     * Clamps to [0, (map size - view size) << 8]. The goal is set equal to the target and velocity
     * is zeroed, so moveCamera does not drift afterwards.
     */
    static final void setCameraPos(int xCoord, int yCoord) {
        if (xCoord < 0) {
            xCoord = 0;
        }
        if (yCoord < 0) {
            yCoord = 0;
        }

        GameState.cameraTargetX = xCoord;
        GameState.cameraTargetY = yCoord;
        GameState.cameraTargetX = Math.min(GameState.cameraTargetX, (mapPixelWidth - 129) << 8);
        GameState.cameraTargetY = Math.min(GameState.cameraTargetY, (mapHeight4 - 130) << 8);

        viewX = GameState.cameraTargetX >> 8;
        viewY = GameState.cameraTargetY >> 8;

        cameraGoalX = GameState.cameraTargetX;
        cameraGoalY = GameState.cameraTargetY;

        GameState.cameraVelX = 0;
        GameState.cameraVelY = 0;
    }

    static final void resetCamera(final int x, final int y) {
        setCameraPos(x, y);
        // -1 marks no cell yet, which lets moveCamera run even while the player is idle.
        lastCellX = -1;
        lastCellY = -1;

        updateViewport();
    }
    private static int scriptTimer;
    private static int pendingSub;
    private static int pendingStage;
    private static byte cameraMode;
    private static int cameraVelY;
    private static int cameraVelX;
    private static int cameraGoalY;
    private static int cameraGoalX;
    private static void followTarget() {

        if (cameraMode == 3 || cameraMode == 2) {
            return;
        }
        if (cameraMode == 0 && (player.flags & 0x8) == 0x0 && player.speedX == 0 && player.speedY == 0) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            return;
        }

        // the camera leads the followed actor further ahead the faster it moves
        int playerSpeed = 10;

        // Lead for a moving driver: 29/25 of its speed, capped at cameraX2, then scaled so that
        // speedAt(6, 0, 0) maps to 20. Otherwise the lead is a fixed 10.
        if ((activePlayer.flags & 0x3) == 0x3) {
            playerSpeed = 29 *   (activePlayer.speed) / 25 ;
            if (playerSpeed > cameraX2) {
                playerSpeed = cameraX2;
            }
            playerSpeed = 20 * playerSpeed  / Actor.speedAt(6, 0, 0);
        }

        cameraVelX = activePlayer.speedX >> 8;
        cameraVelY = activePlayer.speedY >> 8;

        // For 200 ticks after the player shoots, the lead and velocity are zeroed so the view
        // holds still.
        if (activePlayer == player && elapsedTicks - lastShotTime < 200L) {
            playerSpeed = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        int sineVal = Util.sin(256 - activePlayer.stats[1] * 16);
        int cosVal = Util.cos(256 - activePlayer.stats[1] * 16);

        int cx = activePlayer.getCenterX();
        int cy = activePlayer.getCenterY();
        // The goal is the view's top-left corner: the center minus half the view (64 px, 64.5 px
        // in 8.8 fixed point) plus a lead along the actor's heading. stats[1] * 16 turns the
        // heading into the angle unit used by Util.sin/cos.
        cameraGoalX = cx - 16384 + (128 * playerSpeed) * sineVal / 50;
        cameraGoalY = cy - 16512 + (129 * playerSpeed) * cosVal / 50;
    }

    static final void centerOn(final Actor car) {
        final int x1 = car.getCenterX();
        final int y1 = car.getCenterY();
        final int x2 = player.x;
        final int y2 = player.y;
        GameState.cameraGoalX = (x1 + x2) / 2 - 16384;
        GameState.cameraGoalY = (y1 + y2) / 2 - 16512;
        // Keeps the goal within 118 px (32768 - 2560) of the player's position on either axis and
        // side.
        GameState.cameraGoalX = Math.min(GameState.cameraGoalX, x2 + 32768 - 2560);
        GameState.cameraGoalY = Math.min(GameState.cameraGoalY, y2 + 33024 - 2560);
        GameState.cameraGoalX = Math.max(GameState.cameraGoalX, x2 - 32768 + 2560);
        GameState.cameraGoalY = Math.max(GameState.cameraGoalY, y2 - 33024 + 2560);
    }

    private static void moveCamera() {
        // Within 3 pixels (768) of the goal the camera stops. A finished scripted pan (mode 2)
        // becomes mode 3, which followTarget and runScriptStep treat as idle.
        if (Math.abs(GameState.cameraTargetX - GameState.cameraGoalX) < 768 && Math.abs(GameState.cameraTargetY - GameState.cameraGoalY) < 768) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            updateViewport();
            if (cameraMode == 2) {
                cameraMode = 3;
            }
            return;
        }

        // An idle player leaves the camera still, except right after resetCamera, where
        // lastCellX/lastCellY of -1 force one more step.
        if (cameraMode == 0 && (player.flags & 8) == 0 && player.speedX == 0 && player.speedY == 0 && lastCellX != -1 && lastCellY != -1) {
            return;
        }

        int prevTargetX = GameState.cameraTargetX;
        int prevTargetY = GameState.cameraTargetY;
        GameState.cameraTargetX += GameState.cameraVelX * 70;
        GameState.cameraTargetY += GameState.cameraVelY * 70;
        if (cameraMode == 2) {
            // When the next step would reach or pass the goal, velocity becomes half the remaining
            // gap, so a scripted pan slows down instead of overshooting. The 768 snap above then
            // ends it.
            if (Math.abs(GameState.cameraTargetX - GameState.cameraGoalX) <= Math.abs(GameState.cameraVelX * 70)) {
                GameState.cameraVelX = (GameState.cameraGoalX - GameState.cameraTargetX) / 2 / 70;
            }
            if (Math.abs(GameState.cameraTargetY - GameState.cameraGoalY) <= Math.abs(GameState.cameraVelY * 70)) {
                GameState.cameraVelY = (GameState.cameraGoalY - GameState.cameraTargetY) / 2 / 70;
            }
        } else {
            // Outside scripted pans the camera eases toward the goal by 70/900 of the gap each
            // step. For example, a gap of 9000 moves 700.
            GameState.cameraTargetX += (GameState.cameraGoalX - GameState.cameraTargetX) * 70 / 900;
            GameState.cameraTargetY += (GameState.cameraGoalY - GameState.cameraTargetY) * 70 / 900;
        }
        if (GameState.cameraTargetX < 0) {
            GameState.cameraTargetX = 0;
        }
        if (GameState.cameraTargetY < 0) {
            GameState.cameraTargetY = 0;
        }
        GameState.cameraTargetX = Math.min(GameState.cameraTargetX, (mapPixelWidth - 129) << 8);
        GameState.cameraTargetY = Math.min(GameState.cameraTargetY, (mapHeight4 - 130) << 8);
        // While following the player, a step that would push the player's center out of the
        // 128x129 view is undone and velocity is cleared.
        if (cameraMode == 0 && followPlayer && (Math.abs(GameState.cameraTargetX - player.getCenterX() + 16384) > 16384 || Math.abs(GameState.cameraTargetY - player.getCenterY() + 16512) > 16512)) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            GameState.cameraTargetX = prevTargetX;
            GameState.cameraTargetY = prevTargetY;
        }

        viewX = GameState.cameraTargetX >> 8;
        viewY = GameState.cameraTargetY >> 8;
        updateViewport();
    }

    private static boolean runScriptStep() {
        short[] stage = cellD[pendingStage];
        // A negative flags[13] aborts the script: the camera snaps back to the player and
        // pendingSub jumps to the end.
        if (flags[13] < 0) {
            cameraMode = 0;
            activePlayer = player;
            cameraGoalX = activePlayer.getCenterX() - 16384;
            cameraGoalY = activePlayer.getCenterY() - 16512;
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            resetCamera(cameraGoalX, cameraGoalY);
            pendingSub = stage.length;
            return true;
        }
        if (pendingSub >= stage.length) {
            cameraMode = 0;
            activePlayer = player;
            return true;
        }
        // Mode 2 is a pan in progress. The script waits until moveCamera reaches the goal.
        if (cameraMode == 2) {
            return false;
        }

        switch (stage[pendingSub + 1]) {
            case 0:
            case 2:
                resetCamera(cameraGoalX, cameraGoalY);
                cameraMode = 3;
                break;
            case 6: {
                if (activePlayer == null) {
                    return true;
                }
                followTarget();
                // A duration of zero or less waits until the followed actor's stats[2] becomes -1.
                // Otherwise it counts down 70 per call from duration * 1000.
                if (stage[pendingSub + 2] <= 0) {
                    if (activePlayer.stats[2] != -1) {
                        return false;
                    }
                    break;
                }
                GameState.scriptTimer -= 70;
                if (GameState.scriptTimer > 0) {
                    return false;
                } else {
                    break;
                }
            }
            case 7: {
                GameState.scriptTimer -= 70;
                if (GameState.scriptTimer > 0) {
                    return false;
                } else {
                    break;
                }
            }
            case 8: {
                final int radio = 128;
                final int bottomRadio = 96;
                // Iris wipe over 9 frames: the visible rectangle shrinks by a tenth per frame
                // toward the center. At timer 5, width 64 and height 48 sit at (32, 56) inside the
                // 128x96 area starting at y = 32.
                ++GameState.scriptTimer;
                if (GameState.scriptTimer * 3 < 30) {
                    final int width = radio - radio * GameState.scriptTimer * 3 / 30;
                    final int height = bottomRadio - bottomRadio * GameState.scriptTimer * 3 / 30;
                    final int x = 0 + (radio - width) / 2;
                    final int y = 32 + (bottomRadio - height) / 2;
                    graphics.setClip(0, 32, radio, bottomRadio);
                    graphics.setColor(0);
                    graphics.fillRect(0, 32, radio, bottomRadio);
                    graphics.setClip(x, y, width, height);
                    return false;
                }
                break;
            }
            case 9: {
                // This opcode holds the script here and never advances by itself.
                return false;
            }
        }
        return advanceScript2();
    }

    private static boolean advanceScript2() {
        final short[] stage = cellD[pendingStage];
        if (pendingSub < 0) {
            pendingSub = 0;
        } else {
            // Each script record is laid out as [length, opcode, args...], so adding
            // stage[pendingSub] + 1 steps past the whole record. A negative pendingSub means the
            // script has not started, and the first record is read from index 0.
            pendingSub += stage[pendingSub] + 1;
        }
        if (pendingSub >= stage.length) {
            cameraMode = 0;
            activePlayer = player;
            return true;
        }

        switch (stage[pendingSub + 1]) {
            case 4:
                cameraMode = 2;
            case 6: {
                if (stage[pendingSub + 2] > 0) {
                    scriptTimer = stage[pendingSub + 2] * 1000;
                } else {
                    scriptTimer = -1;
                }
                cameraMode = 1;
                break;
            }
            case 3:
                cameraMode = 2;
            case 0:
            case 2: {
                if (stage[pendingSub + 1] == 2) {
                    activePlayer = player;
                } else {
                    int n = -1;
                    // The argument picks an actor list (0 -> list 2, 1 -> list 3, 2 -> list 0).
                    // The actor chosen is the first one with flag 0x800 whose cachedTile equals
                    // the next argument.
                    if (stage[pendingSub + 2] == 0) {
                        n = 2;
                    } else if (stage[pendingSub + 2] == 1) {
                        n = 3;
                    } else if (stage[pendingSub + 2] == 2) {
                        n = 0;
                    }
                    Actor car = GameState.activeLists[n];
                    while (car != null && ((car.flags & 0x800) == 0x0 || car.cachedTile != stage[pendingSub + 3])) {
                        car = car.next;
                    }
                    activePlayer = car;
                }
                cameraGoalX = activePlayer.getCenterX() - 16384;
                cameraGoalY = activePlayer.getCenterY() - 16512;
                break;
            }
            case 7: {
                GameState.scriptTimer = stage[pendingSub + 2] * 1000;
                break;
            }
            case 8: {
                GameState.scriptTimer = 0;
                break;
            }
            case 9: {
                GameState.idleTicks = 0;
                GameState.bannerText = Util.getString(stage[pendingSub + 2]);
                GameState.textPos = 0;
                GameState.bonusLevel = stage[pendingSub + 3];
                break;
            }
        }

        // Goals are clamped to the same range as cameraTargetX/Y so a pan never aims past the map
        // edge.
        cameraGoalX = Math.max(0, cameraGoalX);
        cameraGoalY = Math.max(0, cameraGoalY);
        GameState.cameraGoalX = Math.min(GameState.cameraGoalX, (mapPixelWidth - 129) << 8);
        GameState.cameraGoalY = Math.min(GameState.cameraGoalY, (mapHeight4 - 130) << 8);
        if (stage[pendingSub + 1] != 7 && stage[pendingSub + 1] != 8 && stage[pendingSub + 1] != 9) {
            if (cameraMode == 2) {
                // A pan covers the whole distance in about 7000/70 = 100 steps. Speed is raised to
                // at least 36 (36 * 70 = 2520 per step) so short pans finish. For example, a
                // distance of 70000 gives 10, and 10 * 70 = 700 < 2560, so it becomes 36.
                GameState.cameraVelX = (GameState.cameraGoalX - GameState.cameraTargetX) / 7000;
                GameState.cameraVelY = (GameState.cameraGoalY - GameState.cameraTargetY) / 7000;
                if (Math.abs(GameState.cameraVelX * 70) < 2560) {
                    GameState.cameraVelX = ((GameState.cameraVelX < 0) ? -36 : 36);
                }
                if (Math.abs(GameState.cameraVelY * 70) < 2560) {
                    GameState.cameraVelY = ((GameState.cameraVelY < 0) ? -36 : 36);
                }
            } else {
                GameState.cameraVelX = 0;
                GameState.cameraVelY = 0;
            }
        }
        return false;
    }

    // Writes the save record when saving is true, otherwise loads it
    static final boolean saveGame(final boolean saving) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("Gangstar - Crime City", true);
            re = rs.enumerateRecords(null, null, false);
            if (saving) {
                GameState.saveRecord[0] = (byte) (GameState.fullRedraw ? 1 : 0);
                // Money is capped at 999,999,999 before it is split into four bytes. The cap also
                // changes the live value, not just the saved one.
                if (GameState.money > 999999999) {
                    GameState.money = 999999999;
                }
                GameState.saveRecord[1] = (byte) (GameState.money >>> 24);
                GameState.saveRecord[2] = (byte) (GameState.money >>> 16);
                GameState.saveRecord[3] = (byte) (GameState.money >>> 8);
                GameState.saveRecord[4] = (byte) (GameState.money & 0xFF);
                GameState.saveRecord[5] = GameState.jumpPhase;
                // Energy is kept in one signed byte and read back unmasked, so only 0..127 survive
                // a save and load unchanged.
                GameState.saveRecord[6] = (byte) GameState.energy;
                for (int i = 0; i < GameState.packedCodes.length; ++i) {
                    GameState.saveRecord[7 + i] = GameState.packedCodes[i];
                }
                // Saving also recomputes fallPhase as a side effect, so the in-memory value
                // changes even if the write later fails.
                GameState.fallPhase = computeRating();
                GameState.saveRecord[12] = GameState.fallPhase;
                for (int i = 0; i < 6; ++i) {
                    GameState.saveRecord[13 + i * 4] = (byte) (GameState.damageTable[i] >>> 24);
                    GameState.saveRecord[13 + i * 4 + 1] = (byte) (GameState.damageTable[i] >>> 16);
                    GameState.saveRecord[13 + i * 4 + 2] = (byte) (GameState.damageTable[i] >>> 8);
                    GameState.saveRecord[13 + i * 4 + 3] = (byte) (GameState.damageTable[i] & 0xFF);
                }
                GameState.saveRecord[37] = GameState.bonusType;
                GameState.saveRecord[38] = GameState.bonusCount;
                // Only the first record is ever used. It is overwritten when it exists, otherwise
                // it is added.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), GameState.saveRecord, 0, GameState.saveRecord.length);
                } else {
                    rs.addRecord(GameState.saveRecord, 0, GameState.saveRecord.length);
                }
                return true;
            }
            try {
                // With no record yet, nextRecordId throws InvalidRecordIDException, so a first run
                // ends in the catch below and returns false.
                byte[] data = rs.getRecord(re.nextRecordId());
                // Only a record of exactly 39 bytes is loaded. Any other size leaves all fields
                // untouched and the method returns false.
                if (data.length == 39) {
                    GameState.fullRedraw = (data[0] != 0);
                    GameState.money = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
                    GameState.jumpPhase = data[5];
                    GameState.energy = data[6];
                    for (int i = 0; i < GameState.packedCodes.length; ++i) {
                        GameState.packedCodes[i] = data[7 + i];
                    }
                    GameState.fallPhase = data[12];
                    for (int i = 0; i < 6; ++i) {
                        GameState.damageTable[i] = (data[13 + i * 4] & 0xFF) << 24 | (data[13 + i * 4 + 1] & 0xFF) << 16 | (data[13 + i * 4 + 2] & 0xFF) << 8 | (data[13 + i * 4 + 3] & 0xFF);
                    }
                    GameState.bonusType = data[37];
                    GameState.bonusCount = data[38];
                    if ((GameState.packedCodes[0] & 0x3) == 0x2) {
                        GameState.compactMenu = true;
                    }
                    return true;
                }
            } catch (InvalidRecordIDException e2) {
                re.reset();
                return false;
            }
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (re != null) {
                re.reset();
                re.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ex) {
                }
            }
            System.gc();
        }
        return false;
    }

    private static void resetSettings() {
        GameState.chargeMeter = 0L;
        GameState.money = 20;
        GameState.jumpPhase = 0;
        GameState.energy = 100;
        for (int i = 0; i < GameState.packedCodes.length; ++i) {
            GameState.packedCodes[i] = 0;
        }
        GameState.packedCodes[0] = 1;
        for (int i = 0; i < 6; ++i) {
            GameState.damageTable[i] = 0;
        }
        GameState.damageTable[0] = -1;
        GameState.bonusCount = 35;
        GameState.bonusType = 0;
        GameState.activeLevel = -1;
        GameState.lastText = "";
        GameState.compactMenu = false;
        // Defaults are written to the store at once, replacing any existing save.
        saveGame(true);
    }

    static final void pauseGame() {
        SoundPlayer.pause();
    }

    static final void selectMenu(final int n) {
        if (confirmDelete && n >= 0) {
            // Sounds 1, 3 and 4 are never cut off once playing, and sounds 5 and 7 start only when
            // nothing is playing.
            if (!SoundPlayer.isPlaying() || SoundPlayer.currentSound != 1 && SoundPlayer.currentSound != 3 && SoundPlayer.currentSound != 4 && n != 7 && n != 5) {
                SoundPlayer.play(n, true);
                SoundPlayer.started = true;
                exitRequested = false;
            }
        }
    }

    static final void flagExit() {
        SoundPlayer.stopRequested = true;
    }

    static int[] bonusTable;
    public static int[] bufferWidths;
    static String[] labels;
    static Actor player;
    static Actor activePlayer;
    static final Actor[] activeLists;
    static int idleTicks;
    static int textPos;
    static String bannerText;
    static String lastText;
    static int bonusLevel;
    static Graphics graphics;

    static final int[] damageTable;
    public static boolean paused;
    private static long lastShotTime;
    static boolean loading;
    static byte jumpPhase;
    static byte fallPhase;
    static int money;
    static short energy;

    static byte bonusType;
    static byte bonusCount;

    static int cameraX2;
    static int cameraY2;

    static short[] frameX;
    static short[] cachedPosX;
    static short[] actorSpeeds;
    static int activeLevel;
    private static final byte[] packedCodes;
    static long elapsedTicks;
    static long elapsedTime;
    static long chargeMeter;
    static int viewX;
    static int viewY;
    static int mapPixelWidth;
    static boolean followPlayer;
    static int cameraTargetX;
    static int cameraTargetY;
    static Image[] bonusImages;
    public static boolean fullRedraw;
    static short[][] cellD;
    static String[] appProps;
    static byte[] enemyData;
    static int mapHeight4;
    static final byte[] saveRecord;
    static boolean confirmDelete;
    static byte[] flags;
    static int lastCellY;
    static int lastCellX;
    static Graphics bufferGraphics;

    static boolean exitRequested;
    static boolean compactMenu;
    static final int scaleLow = 65536 / (GameState.tileScale * 2);
}
