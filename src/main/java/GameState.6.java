import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas and game loop that keep the whole game state in static fields. World positions are fixed
 * point with 8 fraction bits (>> 8 gives pixels). Drawing assumes a 128-pixel-wide view whose play
 * area is clipped from y 14, or from y 26 while a top banner is shown.
 */
public final class GameState extends Canvas implements Runnable {
    static GameFont font;
    /**
     * Three times smallStep before integer rounding, since 196608 is 3 × 65536.
     */
    static final int largeStep = 196608 / (stepDivisor * 2);
    static int[] valueTable;
    static final int smallStep = 65536 / (stepDivisor * 2);
    static int[] indexTable;
    static byte[] byteData;
    public static int[] sharedInts;
    static byte[] statusBytes;
    static short[] shortData;
    static int gameMode;
    static byte stateByte;
    static Graphics graphics;
    static byte[] levelBytes;
    static long frameTick;
    static int auxCount;
    static int auxIndex;
    static int auxValue;
    static boolean pendingFlag;
    static boolean activeFlag;
    static final String labelText;
    static short[][] shortGrid;
    static byte[][] animFrames;
    static boolean scriptFlag;
    static int attackCooldown;
    static int cameraX3;
    static int cameraY3;
    static Car player;
    static int health;
    static Car secondaryCar;
    static int comboTimer;
    static int money;
    static boolean followPlayer;
    static boolean fading;
    static boolean controlActive;
    static boolean alternateScreen;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static Sprite effect;
    public static int dirtyFlags;
    static int comboIndex;
    static short[][] cellA;
    static int activeLevel;
    static int eventType;
    static int ammoCost;
    static boolean levelComplete;
    static int camX;
    static int camY;
    static int doorDeltaX;
    static int bonusPoints;
    static int effectType;
    static short nextOp;
    static int gravityY;
    static int jumpSpeed;
    static int moveSpeed;
    static int prevSizeY;
    static short prevOp;
    static boolean autoFire;
    static int countdown;
    static int dialogStep;
    static String messageText;
    static int progressMax;
    static boolean highlightRow;
    static int frameTick2;
    static Car target;
    static String bannerText;
    static int comboCount;
    static int pageIndex;
    private static final byte[] packedCodes;
    public static int lastDistance;
    public static int musicVolume;
    static final Car[] activeLists;
    static int viewX;
    static int viewY;
    static int cameraTargetX;
    static int cameraTargetY;

    /**
     * Draws the boss-style bar above the car and eases the camera toward it.
     */
    static final void drawHealthBar(Car car) {
        int x = (car.x >> 8) + cameraX3;
        // Anchor is 12 pixels (3072) above the car position.
        int y = (car.y - 3072 >> 8) + cameraY3;
        int currentHealth = health;
        int maxHealth;
        int label;
        int color;
        if(car.stats[0] == 3) {
            maxHealth = 1400;
            label = 23;
            color = 0xFF;
        } else {
            if(car.stats[0] == 5) {
                maxHealth = 420;
                label = 26;
            } else {
                maxHealth = 840;
                label = 25;
            }
            color = 0xFF862D;
        }
        // Bar width in pixels, 0..30 while health stays within the max; 700 of 1400 gives 15.
        int healthWidth = 30 * currentHealth / maxHealth;
        // Car centre moved back by half the view (64 and about 64.5 pixels), giving the camera
        // origin that would centre it.
        int centerX = car.getCenterX() - 16384;
        int centerY = car.getCenterY() - 16512;
        // The camera moves from the current view toward that origin by 70/maxHealth of the gap per
        // call. With maxHealth 1400 that is 1/20 of the gap.
        int viewCenterX = 70 * ((viewX << 8) - centerX) / maxHealth;
        int viewCenterY = 70 * ((viewY << 8) - centerY) / maxHealth;
        setCameraPos((viewX << 8) - viewCenterX, (viewY << 8) - viewCenterY);
        int clipY = 14;
        int clipHeight = 129;
        if(dialogStep >= 0 || countdown > 0 && comboCount == 0) {
            clipY = 26;
            clipHeight = 117;
        }
        graphics.setClip(0, clipY, 128, clipHeight);
        graphics.setColor(0xFFFFFF);
        // The white backing is 32x6, one pixel larger than the 30x4 fill on every side.
        graphics.fillRect(x - 15 - 1, y - 3, 32, 6);
        graphics.setColor(color);
        graphics.fillRect(x - 15, y - 2, healthWidth, 4);
        GameFont.highlightNext = true;
        // Anchor 33 is HCENTER | BOTTOM in the Graphics anchor bits, so the label sits centred
        // just above the bar.
        font.drawLocalized(graphics, label, x, y - 6, 33);
    }

    /**
     * Draws a triangle with its one-pixel tip at (cx, cy) and rows 2j+1 wide. It grows upward for
     * positive r and downward for negative r, and r of 0 draws nothing. With r = 4 the rows are 1,
     * 3, 5 and 7 pixels wide.
     */
    public static final void drawOutlinedDiamond(int cx, int cy, int r, int outerColor, int innerColor) {
        graphics.setColor(innerColor);
        int lineW;
        for(int j = 0; j < Math.abs(r); j++) {
            int dy = (r < 0 ? -1 : 1) * j;
            lineW = 1 + 2 * j;
            graphics.fillRect(cx - j, cy - dy, lineW, 1);
        }
        // This pass starts one row past the tip and stops one row short of the wide row. The first
        // colour therefore stays as a one-pixel rim along the tip, the slanted sides and the wide
        // row. With |r| of 2 or less this pass draws nothing.
        graphics.setColor(outerColor);
        for(int j = 0; j < Math.abs(r) - 2; j++) {
            int dy = (r < 0 ? -1 : 1) * j + (r < 0 ? -1 : 1);
            lineW = 1 + 2 * j;
            graphics.fillRect(cx - j, cy - dy, lineW, 1);
        }
    }

    private static void drawPointer(int worldX, int worldY, boolean tracking, boolean alwaysOnScreen, boolean slideInView, boolean showLevelBadge) {
        if(autoFire)
            return;
        int clipY = 14;
        int clipHeight = 129;
        // Visible height in fixed point: 0x8100 is 129 pixels and 0x7500 is 117, matching
        // clipHeight once the banner takes 12 more rows.
        int mapBoxHeight = 0x8100;
        if(dialogStep >= 0 || countdown > 0 && comboCount == 0) {
            clipY += 12;
            clipHeight -= 12;
            mapBoxHeight = 0x7500;
        }
        // 16384 is 64 pixels, half the 128-pixel width, so the box is centred on the view.
        int mapBoxCenterX = cameraTargetX + 16384;
        int mapBoxCenterY = cameraTargetY + mapBoxHeight / 2;
        int deltaX = worldX - mapBoxCenterX;
        int deltaY = worldY - mapBoxCenterY;
        if(Math.abs(deltaX) < 16384 && Math.abs(deltaY) < mapBoxHeight / 2) {
            // the point lies inside the visible area: draw a bobbing marker above it
            graphics.setClip(0, clipY, 128, clipHeight);
            // The sine index wraps every 64 frames, at 4 steps per frame over 0..255.
            int bob = 6 * Util.sine(frameTick2 * 4 & 0xff) / 3;
            int screenX = (worldX >> 8) + cameraX3;
            int screenY = (worldY - bob >> 8) + cameraY3 - 12;
            // For an in-view point the caller wants only edge arrows, so nothing is drawn.
            if(alwaysOnScreen)
                return;
            if(tracking) {
                // No tracking marker for an enter-zone objective whose nextOp bits match the case
                // drawEffects2 marks with edge sparkles.
                if(eventType != 1 && eventType != 7 || (nextOp & 2) == 0 || (nextOp & 4) != 0) {
                    for(int layer = 0; layer < 6; layer++) {
                        graphics.setColor(0x990099);
                        graphics.drawLine(screenX - (6 - layer) / 3, screenY + layer, screenX, screenY + layer);
                        graphics.setColor(0xCC00DD);
                        graphics.drawLine(screenX + 1, screenY + layer, screenX + 1 + (6 - layer) / 3, screenY + layer);
                        graphics.setColor(0xDD00CC);
                        graphics.drawLine(screenX - (6 - layer) / 3, screenY - layer, screenX, screenY - layer);
                        graphics.setColor(0xFF66FF);
                        graphics.drawLine(screenX + 1, screenY - layer, screenX + 1 + (6 - layer) / 3, screenY - layer);
                    }
                }
            } else {
                int top = screenY - 4;
                for(int layer = 0; layer < 9; layer++)
                    graphics.drawLine(screenX - (9 - layer) / 3, top + layer, screenX + (9 - layer) / 3, top + layer);
            }
            return;
        }
        // For an off-view point the caller wants no edge arrow.
        if(slideInView)
            return;
        // the point is off screen: draw an arrow at the screen edge pointing towards it
        if(Math.abs(deltaX / 129) < Math.abs(deltaY / 128)) {
            // Top or bottom edge: the horizontal offset is scaled by the slope, so the arrow
            // slides along the edge toward the point. The factor 58 keeps it 6 pixels from the
            // sides; deltaX equal to deltaY gives 64 + 58 * 128 / 129 = 121.
            int markerX = (int) (64L + 58L * deltaX * 128L / Math.abs(deltaY * 129));
            int markerY;
            int markerYD;
            if(deltaY > 0) {
                // The tip lands on the last row inside the clip; on the top edge it lands on
                // clipY.
                markerY = clipY + clipHeight - 6 - 1;
                markerYD = 1;
            } else {
                markerY = clipY + 6;
                markerYD = -1;
            }
            for(int layer = 0; layer < 6; layer++) {
                int outer = 6 - layer;
                graphics.drawLine(markerX - outer, markerY + layer * markerYD, markerX + outer, markerY + layer * markerYD);
            }

            graphics.setColor(0xffffff);
            graphics.drawLine(markerX - 6, markerY, markerX, markerY + 6 * markerYD);
            graphics.drawLine(markerX + 6, markerY, markerX, markerY + 6 * markerYD);
            graphics.drawLine(markerX - 6, markerY, markerX + 6, markerY);
            if(showLevelBadge && (secondaryCar == null || (player.flags & 0x200) == 0 || controlActive) && (followPlayer || (player.flags & 4) == 0)) {
                GameFont.highlightNext = true;
                font.setPalette(1);
                if(markerYD == 1)
                    font.drawLocalized(graphics, 11, markerX, markerY - 5, 33);
                else
                    font.drawLocalized(graphics, 11, markerX, markerY + 5, 17);
            }
        } else {
            // Left or right edge: the vertical offset is scaled the same way, centred on the clip
            // and kept 6 pixels clear of its top and bottom.
            int markerY = (int) (clipHeight / 2 + clipY + (long) ((clipHeight - 12) / 2) * deltaY * clipHeight / Math.abs(deltaX * 128));
            int markerX;
            int markerXD;
            if(deltaX > 0) {
                // 121 plus the 6-pixel tip reaches x 127, the last column. On the left the tip
                // reaches x 0.
                markerX = 121;
                markerXD = 1;
            } else {
                markerX = 6;
                markerXD = -1;
            }
            for(int layer = 0; layer < 6; layer++) {
                int outer = 6 - layer;
                graphics.drawLine(markerX + layer * markerXD, markerY - outer, markerX + layer * markerXD, markerY + outer);
            }

            graphics.setColor(0xffffff);
            graphics.drawLine(markerX, markerY - 6, markerX + 6 * markerXD, markerY);
            graphics.drawLine(markerX, markerY + 6, markerX + 6 * markerXD, markerY);
            graphics.drawLine(markerX, markerY - 6, markerX, markerY + 6);
            if(showLevelBadge) {
                font.setPalette(1);
                if((secondaryCar == null || (player.flags & 0x200) == 0 || controlActive) && (followPlayer || (player.flags & 4) == 0)) {
                    GameFont.highlightNext = true;
                    font.setPalette(1);
                    if(markerXD == 1)
                        font.drawLocalized(graphics, 11, markerX - 3, markerY, 10);
                    else
                        font.drawLocalized(graphics, 11, markerX + 3, markerY, 6);
                }
            }
        }
    }

    /**
     * Returns the slot on the current page of 20 whose 18x12-pixel box (4608x3072) the player
     * overlaps, as an index within the page, or -1. Slots exist only with no active level and no
     * combo.
     */
    private static int findHoveredSlot() {
        if(activeLevel >= 0 || comboCount != 0)
            return -1;
        if(pageIndex < 0)
            return -1;
        int from = pageIndex * 20;
        int to = from + 20;
        // Four slots per byte, so slot 21 reads byte 5, bits 2 and 3.
        for(int added = from; added < to; added++) {
            // two bits per slot; the low bit marks an enabled slot
            int enabled = (packedCodes[added / 4] & 0xff) >> added % 4 * 2 & 3;
            if((enabled & 1) == 1) {
                short tileX = cellA[added - from][4];
                short tileY = cellA[added - from][3];
                int px = tileToPixelX(tileX, tileY);
                int py = tileToPixelY(tileX, tileY);
                if(player.overlapsRect(px, py, px + 4608, py + 3072))
                    return added - from;
            }
        }

        // comboIndex is cleared only when no slot is hovered.
        comboIndex = 0;
        return -1;
    }

    /**
     * Runs the active objective once per call; countdown and the fuse in dialogStep drop by 70 per
     * call.
     */
    private static void updateGameState() {
        if(activeLevel < 0 || comboCount != 0)
            return;
        if(countdown > 0) {
            if(bannerText == "")
                countdown -= 70;
            // Event 18 is a timed wait: running out advances the script instead of failing it.
            if(eventType == 18) {
                if(countdown <= 0) {
                    stepScript();
                    highlightRow = true;
                }
                return;
            }
            // For every other event the timer running out aborts the script.
            if(countdown <= 0) {
                abortScript();
                return;
            }
        }
        switch (eventType) {
            case 2:
            case 4:
            case 8:
                focusTarget();
                return;

            case 6:
                int distance = player.distanceSqTo(target);
                dirtyFlags |= 0x20;
                // Three bands of distanceSqTo. Under 1600 the bar drains by 70; under 160000 it
                // drifts 35 toward half of progressMax. Farther away it refills by 17, up to
                // progressMax.
                if(distance < 0x640) {
                    dialogStep -= 70;
                    messageText = Util.getString(29);
                } else if(distance < 0x27100) {
                    // The 35 margin keeps the drift from overshooting the midpoint, so it settles
                    // within 35 of it.
                    if(dialogStep - 35 > progressMax / 2)
                        dialogStep -= 35;
                    else
                        if(dialogStep + 35 < progressMax / 2)
                            dialogStep += 35;
                    messageText = Util.getString(28);
                } else
                    if(messageText != null && messageText.compareTo(Util.getString(31)) != 0) {
                        dialogStep += 17;
                        dialogStep = Math.min(dialogStep, progressMax);
                        messageText = Util.getString(30);
                    }
                // The objective ends at an empty bar, a full bar, or when both cars carry flag
                // 0x200000.
                if(dialogStep <= 0 || dialogStep == progressMax || (player.flags & 0x200000) != 0 && (target.flags & 0x200000) != 0) {
                    abortScript();
                    highlightRow = false;
                }
                return;

            case 10:
                if(target == null)
                    return;
                focusTarget();
                // The bar mirrors target health only while health does not exceed maxHealth.
                if(target.health <= target.maxHealth) {
                    dialogStep = target.health;
                    progressMax = target.maxHealth;
                    messageText = Util.getString(33);
                    dirtyFlags |= 0x20;
                }
                return;

            case 11:
                // Once followPlayer or levelComplete holds, dialogStep is a fuse burning 70 per
                // call; before that the bar shows target health.
                if(followPlayer || levelComplete) {
                    if(dialogStep > 0) {
                        dialogStep -= 70;
                        if(dialogStep <= 0) {
                            applyBlast(target.x, target.y, 100, 32000, null);
                            if(target != null)
                                target.interact(7, null);
                            // A blast that also kills the player fails the objective instead of
                            // advancing it.
                            if(player.health <= 0) {
                                abortScript();
                                player.interact(7, null);
                                if((player.flags & 3) == 3)
                                    player.respawn();
                            } else {
                                stepScript();
                            }
                        }
                    }
                    return;
                }
                dialogStep = target.health;
                progressMax = target.maxHealth;
                messageText = Util.getString(33);
                dirtyFlags |= 0x20;
                return;

            default:
                return;
        }
    }

    /**
     * True when the objective for eventType is met. Event 13 also charges ammoCost whenever it
     * returns true.
     */
    private static boolean checkStateTransition() {
        boolean result;
        switch (eventType) {
            case 1:
            case 7:
                result = false;
                if(!canAct())
                    break;
                // doorDeltaX and bonusPoints are the zone size in pixels, shifted into the fixed
                // point of camX and camY.
                if(player.overlapsRect(camX, camY, camX + (doorDeltaX << 8), camY + (bonusPoints << 8)))
                    result = true;
                break;

            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
                result = canAct() && target == null;
                if(result && (eventType == 10 || eventType == 11))
                    highlightRow = false;
                break;

            case 9:
            case 12:
                result = false;
                if(!canAct())
                    break;
                // Blocked while any car in list 2 still has flag 0x800.
                for(Car r = activeLists[2]; r != null; r = r.next)
                    if((r.flags & 0x800) != 0)
                        return false;

                result = true;
                break;

            case 13:
                if(money >= ammoCost) {
                    addScore(-ammoCost);
                    result = true;
                } else {
                    result = false;
                    // Shows the shortage message once every 128 ticks rather than every frame.
                    if((frameTick & 0x7fL) == 64L)
                        showMessage(new StringBuffer().append(Util.getString(32)).append("$").append(ammoCost).toString(), 1, true);
                }
                break;

            case 3:
                result = false;
                if(!canAct())
                    break;
                for(Car r = activeLists[0]; r != null; r = r.next)
                    if(r.stats[0] == 2 && (r.flags & 0x800) != 0)
                        return false;

                result = true;
                break;

            case 6:
                // Met once the frame counter stats[15] has run past the animation chosen by
                // stats[2]. Flag 0x800 is then cleared and the target released.
                if(target.stats[2] > 0 && target.stats[15] >= animFrames[target.stats[2]].length) {
                    result = canAct();
                    if(result) {
                        target.flags &= 0xfffff7ff;
                        target = null;
                        highlightRow = false;
                    }
                } else {
                    result = false;
                }
                break;

            case 33:
                player.setSpeed(0);
                player.updateFrame();
                // 0xffffffe7 clears bits 8 and 16, then 8 is set again, so only 8 of the two
                // remains.
                if(attackCooldown < 0) {
                    player.flags &= 0xffffffe7;
                    player.flags |= 8;
                }
                result = false;
                if(runScriptStep()) {
                    autoFire = false;
                    // 255 sets all eight dirty bits.
                    dirtyFlags = 255;
                    result = true;
                }
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * nextOp bits are requirements. 1 needs followPlayer, 2 needs it off, 4 needs the player
     * stopped, 8 needs comboTimer at or below 0, and 0x10 needs a type-3 player with flag 0x800.
     * Bits 1 and 2 together can never pass.
     */
    private static boolean canAct() {
        if((nextOp & 2) == 2 && followPlayer || (nextOp & 1) == 1 && !followPlayer || (nextOp & 4) == 4 && player.getSpeed() != 0 || (nextOp & 8) == 8 && comboTimer > 0 || (nextOp & 0x10) == 16 && (player.stats[0] != 3 || (player.flags & 0x800) == 0))
            return false;
        return true;
    }

    /**
     * frameTick2 advances on every call, including the early returns, and drives all the blinking
     * below.
     */
    private static void drawEffects2() {
        frameTick2++;
        if(comboCount != 0)
            return;
        if(pageIndex < 0)
            return;
        if(activeLevel >= 0) {
            if(eventType == 5 || eventType == 11 || eventType == 7 || eventType == 1) {
                int px = camX >> 8;
                int py = camY >> 8;
                px += cameraX3;
                py += cameraY3;
                if(px < 128 && px + doorDeltaX >= 0 && py < 129 && py + bonusPoints >= 14) {
                    if((eventType == 1 || eventType == 7) && (nextOp & 2) != 0 && (nextOp & 4) == 0) {
                        // Sparkles skip every tenth frame, giving a blink.
                        if(frameTick2 % 10 != 0) {
                            effect.setAnimation(2 + effectType);
                            for(int j = 0; j < 4; j++) {
                                // Four sparkles sit at 1/8, 3/8, 5/8 and 7/8 along one edge.
                                // effectType 0 uses the right edge, 2 the left, 1 the top and any
                                // other value the bottom. With bonusPoints 32 the offsets are 4,
                                // 12, 20 and 28.
                                if(effectType == 0) {
                                    effect.posX = px + doorDeltaX << 8;
                                    effect.posY = py + ((2 * j + 1) * bonusPoints) / 8 << 8;
                                } else
                                    if(effectType == 2) {
                                        effect.posX = px << 8;
                                        effect.posY = py + ((2 * j + 1) * bonusPoints) / 8 << 8;
                                    } else
                                        if(effectType == 1) {
                                            effect.posX = px + ((2 * j + 1) * doorDeltaX) / 8 << 8;
                                            effect.posY = py << 8;
                                        } else {
                                            effect.posX = px + ((2 * j + 1) * doorDeltaX) / 8 << 8;
                                            effect.posY = py + bonusPoints << 8;
                                        }
                                effect.paint(graphics);
                            }

                        }
                    } else {
                        if(target != null && (target.flags & 0x800) != 0 && target != player) {
                            graphics.setColor(0xffff00);
                        } else {
                            int colorOffset = Util.sine((frameTick2 * 6) & 0xff) * 0xff / 256;
                            graphics.setColor(0xff, 0x7f + colorOffset / 3 & 0xff, 0xff);
                        }
                        // Three nested ellipses, each one pixel further in and two smaller, form a
                        // 3-pixel ring over the middle half of the zone height.
                        for(int j = 0; j < 3; j++)
                            graphics.drawArc(-1 + px + j, -1 + py + bonusPoints / 4 + j, doorDeltaX + 2 - j * 2, bonusPoints / 2 + 2 - j * 2, 0, 360);

                    }
                }
                int drawX = (gravityY >> 8) + cameraX3;
                int drawY = (jumpSpeed >> 8) + cameraY3;
                // Flashes white on frameTick2 1 and 3, then sets the stored position to -1. That
                // reset only runs while the rectangle passes the on-screen test.
                if(drawX < 128 && drawX + moveSpeed >= 0 && drawY < 129 && drawY + prevSizeY >= 14)
                    if(frameTick2 == 1 || frameTick2 == 3) {
                        graphics.setColor(0xffffff);
                        if((eventType == 1 || eventType == 7) && (prevOp & 2) != 0 && (prevOp & 4) == 0)
                            graphics.fillRect(drawX, drawY, moveSpeed, prevSizeY);
                        else
                            graphics.fillArc(-1 + drawX, -1 + drawY + prevSizeY / 4, moveSpeed + 2, prevSizeY / 2 + 2, 0, 360);
                    } else
                        if(frameTick2 > 2) {
                            gravityY = -1;
                            jumpSpeed = -1;
                        }
            }
        } else {
            int from = pageIndex * 20;
            int to = from + 20;
            for(int added = from; added < to; added++)
                if(((packedCodes[added / 4] & 0xff) >> added % 4 * 2 & 1) == 1) {
                    short tileX = cellA[added - from][4];
                    short tileY = cellA[added - from][3];
                    int px = tileToPixelX(tileX, tileY) >> 8;
                    int py = tileToPixelY(tileX, tileY) >> 8;
                    px += cameraX3;
                    py += cameraY3;
                    if(px <= 128 && px + 20 + 2 >= 0 && py <= 129 && py + 14 + 2 >= 14) {
                        int colorOffset = (Util.sine(frameTick2 * 6 & 0xff) * 0xff) / 256;
                        graphics.setColor(0x7f + (colorOffset / 2) & 0xff, 0xbf + (colorOffset / 4) & 0xff, 0xff);
                        if(gameMode == 10)
                            graphics.fillRect(px, py, 20, 14);
                        else {
                            for(int j = 0; j < 3; j++)
                                graphics.drawArc(px + j, j + (py + 6), 20 - j * 2, 14 - j * 2, 0, 360);

                            // Slots whose column 5 is 0 get the bobbing effect animation above
                            // them.
                            if(cellA[added - from][5] == 0) {
                                int marc = (Util.sine((frameTick2 * 10) & 0xff) * 6) / 3;
                                py -= (marc >> 8) + 12;
                                effect.setAnimation(1);
                                effect.posX = px + 10 << 8;
                                effect.posY = py + 14 + 5 << 8;
                                effect.paint(graphics);
                            }
                        }
                    }
                }

        }
    }

    /**
     * drawPointer fills the arrow body with the current colour, so the colour is set just before
     * each call.
     */
    private static void drawTargetHighlights() {
        int i;
        if(comboCount != 0)
            return;
        if(pageIndex < 0)
            return;
        if(fading || alternateScreen)
            return;
        if(activeLevel >= 0) {
            resetClip();
            if(eventType == 5 || eventType == 11 || eventType == 7 || eventType == 1) {
                graphics.setColor(0xff00ff);
                graphics.setClip(0, 0, 128, 160);
                updateCursorPosition((camX >> 8) - cameraOffsetX + (doorDeltaX) / 2, (camY >> 8) - cameraOffsetY + (bonusPoints) / 2);
                // Pulses 0..255 over 16 ticks; tick 8 gives 136.
                int brightness2 = (int) ((frameTick & 0xfL) * 255L / 15L);
                graphics.setColor(brightness2, 0, brightness2);
                drawPointer(camX + ((doorDeltaX / 2) << 8), camY + ((bonusPoints / 2) << 8) - 2560, true, false, false, false);
                // Only event 5 goes on to highlight a target after its zone.
                if(eventType != 5)
                    return;
            }
            if(target != null) {
                if(eventType == 8 || eventType == 9 || eventType == 10) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffff00);
                }
                graphics.setClip(0, 0, 128, 160);
                int j = target.getCenterX();
                int k = target.getCenterY();
                updateCursorPosition((j >> 8) - cameraOffsetX, (k >> 8) - cameraOffsetY);
                int brightness2 = (int) ((frameTick & 0xfL) * 255L / 15L);
                if(eventType == 8 || eventType == 9 || eventType == 10) {
                    graphics.setColor(brightness2, 0, 0);
                } else {
                    graphics.setColor(brightness2, brightness2, 0);
                }
                int dist = target.distanceSqTo(player);
                // musicVolume counts consecutive calls in which the player got no closer; past 100
                // the pointer adds label 11.
                if(dist >= lastDistance)
                    musicVolume++;
                else
                    musicVolume = 0;
                lastDistance = dist;
                if(musicVolume > 100)
                    drawPointer(j, k - 2560, false, false, false, true);
                else
                    drawPointer(j, k - 2560, false, false, false, false);
            } else {
                if(eventType == 32)
                    return;
                boolean found = false;
                boolean printed = false;
                for(i = 0; i < 4; i++) {
                    for(Car r = activeLists[i]; r != null; r = r.next)
                        if((r.flags & 0x800) == 2048 && r != player) {
                            if((eventType == 9 && r.stats[0] == 8) || eventType == 10) {
                                graphics.setColor(0xff0000);
                            } else {
                                graphics.setColor(0xffff00);
                            }
                            graphics.setClip(0, 0, 128, 160);
                            int j = r.getCenterX();
                            int k = r.getCenterY();
                            updateCursorPosition((j >> 8) - cameraOffsetX, (k >> 8) - cameraOffsetY);
                            int brightness2 = (int) ((frameTick & 0xfL) * 255L / 15L);
                            if((eventType == 9 && r.stats[0] == 8) || eventType == 10) {
                                graphics.setColor(brightness2, 0, 0);
                            } else {
                                graphics.setColor(brightness2, brightness2, 0);
                            }
                            int dist = r.distanceSqTo(player);
                            // found allows one increment per call however many cars are flagged,
                            // and printed puts the label on one pointer only.
                            if(dist >= lastDistance && found == false) {
                                found = true;
                                musicVolume++;
                            }
                            lastDistance = dist;
                            if(musicVolume > 100 && printed == false) {
                                drawPointer(j, k - 2560, false, false, false, true);
                                printed = true;
                            } else {
                                drawPointer(j, k - 2560, false, false, false, false);
                            }
                        }

                }

                if(found == false)
                    musicVolume = 0;
            }
        } else {
            resetClip();
            int from = pageIndex * 20;
            int to = from + 20;
            for(i = from; i < to; i++)
                if(((packedCodes[i / 4] & 0xff) >> i % 4 * 2 & 1) == 1) {
                    short tileX = cellA[i - from][4];
                    short tileY = cellA[i - from][3];
                    int px = tileToPixelX(tileX, tileY) >> 8;
                    int py = tileToPixelY(tileX, tileY) >> 8;
                    graphics.setColor(0xa0ff);
                    graphics.setClip(0, 0, 128, 160);
                    updateCursorPosition(px - cameraOffsetX, py - cameraOffsetY);
                    // Slots are pointed at 12 pixels into their box. alwaysOnScreen hides the
                    // marker for slots in view, so only off-screen slots get arrows.
                    drawPointer(px + 12 << 8, py + 12 << 8, false, true, i - from >= 20, false);
                }

        }
    }
}
