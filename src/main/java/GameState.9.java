import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    static short[][] effectTimers = new short[3][3];

    static int attackScale = 100;
    /**
     * Both values are fixed at class load from attackScale 100, giving 983 and 327. Later changes
     * to attackScale don't update them.
     */
    static final int scaleHigh = 196608 / (attackScale * 2);
    static int[] bonusTable;
    static final int scaleLow = 65536 / (attackScale * 2);
    static int[] unitValues;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static int[] offsetX;
    static int[] offsetY;
    public static int[] bufferWidths;
    static byte[] animFrames2;
    static byte[] animTimes;
    static short[] frameIndices;
    static short[] actorSpeeds;
    static short[] weaponDamage;
    static short[] armorValues;
    static Graphics graphics;
    static boolean hidden;
    static boolean ready;
    static long frameTick;
    static long lastTick;
    static long elapsedTicks;
    static short[][] layerG;
    static byte[][] animFrames;
    static byte[][] collisionCols;
    static byte[] defaults;
    static int stateIndex;
    static int cameraX3;
    static int cameraY3;
    static Car player;
    static Car aimTarget;
    static Car followTarget;
    static boolean controlActive;
    static final Car[] activeLists;
    // six ints per effect: x, y, dx, dy, weapon, age
    private static final int[] effectSlots;
    private static final Car[] effectOwners;
    static final int effectTickDivisor;
    static SpriteFont statsRenderer;
    static byte[] paletteData;
    static byte[] mapWidth;
    static byte[] blockFlipBits;
    static int blockCols;
    static int blockRows;
    static int blockSize;
    static int blockPixelWidth;
    static int blockPixelHeight;
    static byte[] attributeBuffer;
    static int mapCols;
    static int mapRows;
    static int mapCellCount;
    static int layerSlots;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static int[] listHeads;
    private static int freeSlot;
    // per slot: previous slot << 8 | next slot
    private static int[] gradientColors;
    private static Car[] gradientSprites;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int pendingX;
    static int pendingY;
    static int lastViewX;
    static int lastViewY;
    static int[] clipBounds;
    static int viewX;
    static int viewY;

    /**
     * A slot is six ints, and one with x == -1 is free. The shot takes the owner's stats[3] as its
     * weapon and starts at age 1. Each velocity axis gets random jitter within plus or minus
     * range: actorSpeeds for the player, armorValues for anyone else.
     */
    static final void spawnEffect(int x, int y, int dx, int dy, Car owner) {
        int slot;
        for (slot = 0; slot < effectSlots.length
                && effectSlots[slot] != -1; slot += 6) {
        }
        if (slot == 16) {
            slot = 0;
        }
        effectSlots[slot + 0] = x;
        effectSlots[slot + 1] = y;
        effectSlots[slot + 2] = dx;
        effectSlots[slot + 3] = dy;
        effectSlots[slot + 4] = owner.stats[3];
        effectSlots[slot + 5] = 1;
        short range;
        if (owner == player) {
            range = actorSpeeds[effectSlots[slot + 4]];
        } else {
            range = armorValues[effectSlots[slot + 4]];
        }
        effectSlots[slot + 2] += ResourceReader
                .randomRange(-range, range);
        effectSlots[slot + 3] += ResourceReader
                .randomRange(-range, range);
        effectOwners[slot / 6] = owner;
    }

    /**
     * Only kind 0 acts, as a 20-pixel mode 0 blast. Mode 0 pushes nothing and deals 0 damage, but
     * units in range still get code 9.
     */
    static final void spawnBlast(int x, int y, int kind) {
        if (kind == 0) {
            applyBlast(x, y, 0, 5120, null);
        }
        int unused = 0;
    }

    /**
     * Each frame a live effect travels 70 times its velocity, split into steps of at most 1280 per
     * axis. That is 5 pixels, since positions carry 8 fractional bits. The split means a target
     * thinner than one frame's travel is still tested. Example: dx 60 gives 4200, done as 1280,
     * 1280, 1280 and 360.
     */
    private static void moveEffects() {
        for (int index = 0; index < effectSlots.length; index += 6) {
            if (effectSlots[index] >= 0) {
                boolean done = false;
                int targetX = effectSlots[index + 0]
                        + effectSlots[index + 2] * 70;
                int targetY = effectSlots[index + 1]
                        + effectSlots[index + 3] * 70;
                do {
                    int dx = targetX - effectSlots[index + 0];
                    int dy = targetY - effectSlots[index + 1];
                    int stepX = (dx > 0 ? 1 : ((dx == 0) ? 0 : -1))
                            * Math.min(Math.abs(dx), 1280);
                    int stepY = (dy > 0 ? 1 : ((dy == 0) ? 0 : -1))
                            * Math.min(Math.abs(dy), 1280);
                    // Shots from the player or from an owner with stats[6] == 3 test lists 3 down
                    // to 1. Each list walk ends at the first car that is the player or has
                    // stats[6] == 3. Any other shot tests only the player.
                    if (effectOwners[index / 6] == player
                            || effectOwners[index / 6].stats[6] == 3) {
                        for (int typeIdx = 3; !done && typeIdx >= 1; typeIdx--) {
                            Car car = activeLists[typeIdx];
                            for (; !done && car != null && car != player
                                    && (car.stats[6] != 3); done = tryHitEffect(
                                    index, car, stepX, stepY), car = car.next) {
                            }
                        }
                    } else {
                        done = tryHitEffect(index, player, stepX,
                                stepY);
                    }
                    if (!done) {
                        effectSlots[index + 0] += stepX;
                        effectSlots[index + 1] += stepY;
                    }
                } while (!done && (effectSlots[index + 0] != targetX
                                || effectSlots[index + 1] != targetY));
                // An effect whose pixel position leaves viewX..viewX+128 by viewY..viewY+129 is
                // freed. Age grows by 70 every frame.
                if ((effectSlots[index + 0] >> 8) > (viewX + 128)
                        || (effectSlots[index + 1] >> 8) > (viewY
                                + 129)
                        || (effectSlots[index + 0] >> 8) < viewX
                        || (effectSlots[index + 1] >> 8) < viewY) {
                    effectSlots[index + 0] = -1;
                    effectSlots[index + 1] = -1;
                }
                effectSlots[index + 5] += 70;
            }
        }
    }

    /**
     * Tests the segment covered by one step against the target. Damage is weaponDamage divided by
     * age, with age counted as at least 100, so damage fades with range. Example: weaponDamage 500
     * gives 5 up to age 100 and 2 at age 211. Zero damage skips the blast and the hit message, but
     * the shot is still used up.
     */
    private static boolean tryHitEffect(int slot, Car target, int dx, int dy) {
        if (target.overlapsRect(effectSlots[slot + 0] , effectSlots[slot + 1],
                effectSlots[slot + 0] + dx, effectSlots[slot + 1] + dy)) {
            int damage;
            if ((damage = weaponDamage[effectSlots[slot + 4]]
                    / Math.max(effectSlots[slot + 5],
                            100)) != 0) {
                int hitKind = 0;
                if ((target.stats[0] == 8)
                        || (target.stats[0] == 4)) {
                    hitKind = 1;
                }
                spawnBlast(target.getCenterX(), target.getCenterY(), hitKind);
                // Code 6 goes in the low byte and damage in bits 8 to 15. Damage above 255 keeps
                // only its low byte.
                target.interact((6 | ((damage & 0xff) << 8)),
                        effectOwners[slot / 6]);
            }
            // Weapon 5 also sets off a mode 35 blast of radius 22500 (87 pixels), credited to the
            // player no matter who fired.
            if (effectSlots[slot + 4] == 5) {
                applyBlast(effectSlots[slot + 0], effectSlots[slot + 1], 35,
                        22500, player);
            }
            effectSlots[slot + 0] = -1;
            effectSlots[slot + 1] = -1;
            return true;
        }
        return false;
    }

    private static void drawEffects() {
        for (int index = 0; index < effectSlots.length; index += 6) {
            if (effectSlots[index] >= 0
                    && effectSlots[index + 4] != 2) {
                graphics.setColor(16777215);
                int dxScreen = (effectSlots[index + 2]
                        * (effectSlots[index + 5] / effectTickDivisor))
                        >> 8;
                int dyScreen = (effectSlots[index + 3]
                        * (effectSlots[index + 5] / effectTickDivisor))
                        >> 8;
                int x0 = (effectSlots[index + 0] >> 8) + cameraX3;
                int y0 = (effectSlots[index + 1] >> 8) + cameraY3;
                graphics.drawLine(x0, y0, x0 + dxScreen,
                        y0 + dyScreen);
            }
        }
    }

    /**
     * Mode 0 reaches only list 2, and other modes reach lists 2 and 3. The player is visited once,
     * appended after the first list; meeting the player after that ends the walk. Radius is fixed
     * point: 5120 is 20 pixels, so radiusSq is 400.
     */
    static final void applyBlast(int x, int y, int mode, int radius,
            Car source) {
        int wrapped = 0;
        int maxI = 3;
        if (mode == 0) {
            maxI = 2;
        }
        for (int listIdx = 2; listIdx <= maxI; listIdx++) {
            Car node = activeLists[listIdx];
            while (node != null) {
                int dx = node.positionX - x >> 8;
                int dy = node.positionY - y >> 8;
                // A unit exactly on the centre gets no push and no damage.
                if (dx == 0 && dy == 0) {
                    node = node.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int strength;
                    // This is integer math evaluated left to right. The division by radiusSq *
                    // attackScale happens before the multiplication by mode, so the product before
                    // it must reach radiusSq * attackScale for any push at all. The +1 keeps the
                    // direction divisor above zero.
                    int pushX = (strength = Car
                            .speedAt(6, 0,
                                    0) * (radiusSq - distSq) / (radiusSq * attackScale)
                            * mode * 2 / 3)
                            * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = strength * dy
                            / (Math.abs(dx) + Math.abs(dy) + 1)
                            << 8;
                    if (listIdx == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (node.stats[0] == 6) {
                                node.setMode((byte) 8, source);
                            }
                            // List 3 units take half the push of the others: divisor 38 against
                            // 19.
                            node.speedX += pushX / 38;
                            node.speedY += pushY / 38;
                            if (node.stats[0] == 6) {
                                node.setMode((byte) 8, source);
                            }
                        }
                        if (source == player) {
                            applyAction(1);
                        }
                        // Damage falls linearly with squared distance. Example: mode 35, radiusSq
                        // 400 and distSq 200 give 17.
                        node.applyDamage(
                                ((radiusSq - distSq) * mode) / radiusSq);
                    } else {
                        if (mode > 0 && (pushX != 0 || pushY != 0)) {
                            node.flags &= ~0x18;
                            node.flags &= ~0x100;
                            node.flags &= ~0x200;
                            node.flags |= 0x400;
                            if (node.stats[0] == 4) {
                                controlActive = false;
                                followTarget = null;
                                aimTarget = null;
                            }
                            node.speedX += pushX / 19;
                            node.speedY += pushY / 19;
                            node.updateFrame();
                        }
                        if (source == player) {
                            applyAction(1);
                        }
                        // Code 9 goes in the low byte with damage above it. Tripling distSq and
                        // clamping at 0 means only units within about 58% of the radius are hurt.
                        // Example: radiusSq 7569, distSq 1000 and mode 35 give 21.
                        node.interact(9 | Math.max(0,
                                ((radiusSq - distSq * 3) * mode) / radiusSq)
                                << 8, source);
                    }
                }
                if (wrapped != 0 && node == player) {
                    node = null;
                    continue;
                }
                node = node.next;
                if (wrapped == 0 && node == null) {
                    node = player;
                    wrapped = 1;
                }
            }
        }
    }


    static final void loadTileLayer(int layer) {
        if (statsRenderer == null) {
            try {
                byte[] bytes = ResourceReader.readBlock(layer);
                statsRenderer = new SpriteFont();
                statsRenderer.loadFrames(bytes, 0, 1);
                statsRenderer.cacheFrame(0, 0, -1, -1);
                statsRenderer.release();
                paletteData = ResourceReader.readBlock(layer + 1);
            } catch (Exception e1) {
                unloadTileLayer();
                return;
            }
        }
    }

    /**
     * Does nothing while mapWidth is loaded. mapCols and mapRows come from loadMapCells, so that
     * must run first. The pixel sizes are set even after a failed read.
     */
    static final void loadTileData(int index) {
        if (mapWidth == null) {
            try {
                ResourceReader.seek(index);
                int unused = 0;
                blockCols = ResourceReader.readUnsignedByte();
                blockRows = ResourceReader.readUnsignedByte();
                blockPixelWidth = blockCols * 10;
                blockPixelHeight = blockRows * 10;
                blockSize = blockCols * blockRows;
                mapWidth = new byte[12 * blockSize];
                int packed = blockSize / 4;
                if (blockSize % 4 != 0) {
                    packed++;
                }
                // Flip bits are packed four tiles per byte, rounded up: blockSize 10 needs 3 bytes
                // per plane.
                blockFlipBits = new byte[12 * packed];
                for (int plane = 0; plane < 12; plane++) {
                    for (int pos = 0; pos < blockSize; pos++) {
                        mapWidth[plane * blockSize + pos] = (byte)
                                ResourceReader.readUnsignedByte();
                    }
                }
                for (int plane = 0; plane < 12; plane++) {
                    for (int pos = 0; pos < packed; pos++) {
                        blockFlipBits[plane * packed + pos] = (byte)
                                ResourceReader.readUnsignedByte();
                    }
                }
            } catch (Exception e1) {
                unloadTileData();
            }
            mapPixelWidth = blockPixelWidth * mapCols;
            mapPixelHeight = blockPixelHeight * mapRows;
        }
    }

    /**
     * Reads columns, rows, one ignored byte, the layer slot count, then one byte per cell. Each
     * cell byte holds the block type in bits 0 to 4 and the owner in bits 5 to 7.
     */
    static final void loadMapCells(int index) {
        if (attributeBuffer == null) {
            try {
                ResourceReader.seek(index);
                mapCols = ResourceReader.readUnsignedByte();
                mapRows = ResourceReader.readUnsignedByte();
                ResourceReader.readUnsignedByte();
                mapCellCount = mapCols * mapRows;
                layerSlots = ResourceReader.readUnsignedByte();
                attributeBuffer = new byte[mapCellCount];
                for (int cell = 0; cell < mapCellCount; cell++) {
                    attributeBuffer[cell] = (byte)
                            ResourceReader.readUnsignedByte();
                }
            } catch (Exception e1) {
                unloadMapCells();
                return;
            }
        }
    }

    static final void unloadTileLayer() {
        statsRenderer = null;
        paletteData = null;
    }

    /**
     * paletteData is cleared here too, but loadTileLayer reloads it only when statsRenderer is
     * null, so call unloadTileLayer before reloading.
     */
    static final void unloadTileData() {
        if (mapWidth != null) {
            mapWidth = null;
            blockFlipBits = null;
            paletteData = null;
        }
    }

    static final void unloadMapCells() {
        attributeBuffer = null;
    }

    static final int cellToPixelX(int cell) {
        return cell % mapCols * blockPixelWidth;
    }

    static final int cellToPixelY(int cell) {
        return cell / mapCols * blockPixelHeight;
    }

    /**
     * Takes fixed-point positions. Example: x 25600 (100 pixels) with blockPixelWidth 40 gives
     * column 2.
     */
    static final int cellIndexAt(int x, int y) {
        return (x / blockPixelWidth >> 8)
                + (y / blockPixelHeight >> 8) * mapCols;
    }

    static final int cellTypeAt(int x, int y) {
        return attributeBuffer[cellIndexAt(x, y)] & 0x1f;
    }

    static final int cellOwnerAt(int x, int y) {
        // The & 7 drops the sign bits that the byte shift extends.
        return attributeBuffer[cellIndexAt(x, y)] >> 5 & 7;
    }

    // tile number in the low bits, flip flags in bits 16-17
    static final int tileValueAt(int x, int y) {
        int cellX = x / blockCols;
        int subX = x % blockCols;
        int cellY = y / blockRows;
        int subY = y % blockRows;
        int tileIdx = cellX + cellY * mapCols;
        int typeIdx = attributeBuffer[tileIdx] & 0x1f;
        int subIndex = subX + subY * blockCols;
        int planeOff = typeIdx * (blockSize / 4);
        int low;
        int result;
        // Each tile has two flip bits, and the first tile of each byte uses bits 6 and 7.
        return result = (low = (mapWidth[typeIdx * blockSize
                        + subIndex] & 0xff))
                | (blockFlipBits[planeOff + subIndex / 4]
                >>> (3 - subIndex % 4) * 2 & 3) << 16;
    }

    /**
     * Positions left of 0 or above y 3584 (14 pixels) read as terrain 15. So do tiles past the
     * right edge and tiles in the last row.
     */
    static final int terrainAt(int x, int y) {
        if (x >= 0 && y >= 3584) {
            return terrainSample((x >> 8) / 10, (y >> 8) / 10);
        }
        return 15;
    }

    static final int terrainSample(int cellX, int cellY) {
        if ((cellX >= blockCols * mapCols)
                || (cellY >= blockRows * mapRows
                        - 1)) {
            return 15;
        }
        int cx = cellX / blockCols;
        int subX = cellX % blockCols;
        int cy = cellY / blockRows;
        int subY = cellY % blockRows;
        int tileIdx = cx + cy * mapCols;
        int typeIdx = attributeBuffer[tileIdx] & 0x1f;
        int subIndex = subX + subY * blockCols;
        int value = (mapWidth[typeIdx * blockSize
                + subIndex] & 0xff);
        // Each palette byte holds two 4-bit values, with even tile numbers in the high nibble.
        return (paletteData[value / 2] >> (1 - value % 2) * 4) & 0xf;
    }

    /**
     * Walks the ring from the head in ascending centre Y, so lower units are drawn later and
     * overlap the ones above them. The player is skipped while flag 0x100 is set.
     */
    private static void notifyListUnits(int list) {
        int head;
        if ((head = listHeads[list]) == 0) {
            return;
        }
        int cur = head;
        do {
            Car unit;
            if ((unit = gradientSprites[cur]) == player) {
                if ((player.flags & 0x100) == 0) {
                    player.draw();
                }
            } else {
                unit.draw();
            }
        } while ((cur = (gradientColors[cur] & 0xff)) != head);
    }

    /**
     * Slot 0 is never handed out, so 0 means "no slot" in listHeads, in freeSlot and in what
     * addToList returns. Free slots 1 to 254 are chained through gradientColors by plain index,
     * and the last one points to 0. Each list is a circular doubly linked ring sorted by
     * getCenterY, lowest first.
     */
    private static void initUnitLists() {
        if (listHeads == null) {
            listHeads = new int[3];
        }
        for (int list = 0; list < 3; list++) {
            listHeads[list] = 0;
        }
        if (gradientColors == null) {
            gradientColors = new int[(1 << 7) + (1 << 6)
                    + (1 << 5) + (1 << 4) + (1 << 3) + (1 << 2)
                    + (1 << 1) + (1 << 0)];
            gradientSprites = new Car[(1 << 7)
                    + (1 << 6) + (1 << 5) + (1 << 4) + (1 << 3)
                    + (1 << 2) + (1 << 1) + (1 << 0)];
        }
        freeSlot = 1;
        for (int idx = 1; idx < 254; idx++) {
            gradientColors[idx] = idx + 1;
        }
        gradientColors[254] = 0;
    }

    private static void releaseUnitLists() {
        gradientColors = null;
        gradientSprites = null;
    }

    private static void resetUnitLists() {
        releaseUnitLists();
        listHeads = null;
    }

    /**
     * Returns the slot the caller keeps for moveInList and removeFromList. It returns 0 when all
     * 254 slots are taken, and then the unit is not listed. The new unit goes before the first
     * unit whose centre Y is at least its own, so it lands ahead of any equal ones. If no such
     * unit exists, the walk comes back to the head and the slot lands just before it, which is the
     * tail of the ring.
     */
    static final byte addToList(byte list, Car unit) {
        if (freeSlot == 0) {
            return 0;
        }
        int slot = freeSlot;
        freeSlot = gradientColors[slot];
        gradientSprites[slot] = unit;
        int head;
        if ((head = listHeads[list]) != 0) {
            int priority = unit.getCenterY();
            int cur = head;
            do {
                if (gradientSprites[cur].getCenterY() >= priority) {
                    // Landing before the head means the new unit has the smallest Y, so it becomes
                    // the head.
                    if (cur == head) {
                        listHeads[list] = slot;
                    }
                    break;
                }
            } while ((cur = (gradientColors[cur]
                            & 0xff)) != head);
            int prev = gradientColors[cur] >>> 8;
            gradientColors[prev] = gradientColors[prev]
                    & 0xff00 | slot;
            gradientColors[cur] = slot << 8
                    | gradientColors[cur] & 0xff;
            gradientColors[slot] = prev << 8 | cur;
        } else {
            listHeads[list] = slot;
            gradientColors[slot] = slot << 8 | slot;
        }
        return (byte) (slot & 0xff);
    }

    /**
     * Restores sort order after the unit's centre Y has changed, moving it only in the direction
     * it is out of order. When prev and next are the same slot, as in a list of one or two units,
     * nothing changes.
     */
    static final void moveInList(byte list, byte unit) {
        int packed;
        int next = (packed = gradientColors[unit]) & 0xff;
        int prev;
        if ((prev = packed >>> 8) == next) {
            return;
        }
        int priority = gradientSprites[unit].getCenterY();
        int head = listHeads[list];
        if (unit != head
                && gradientSprites[prev].getCenterY() > priority) {
            gradientColors[prev] = gradientColors[prev]
                    & 0xff00 | next;
            gradientColors[next] = prev << 8
                    | gradientColors[next] & 0xff;
            // Walks back past every unit with a larger Y. If the walk reaches the head, the unit
            // becomes the new head and is linked between the old tail and the old head.
            for (; gradientSprites[prev].getCenterY()
                    > priority; prev = gradientColors[prev]
                    >>> 8) {
                if (prev == head) {
                    listHeads[list] = unit;
                    prev = gradientColors[prev] >>> 8;
                    break;
                }
            }
            int tmp = gradientColors[prev] & 0xff;
            gradientColors[prev] = gradientColors[prev]
                    & 0xff00 | unit;
            gradientColors[tmp] = unit << 8
                    | gradientColors[tmp] & 0xff;
            gradientColors[unit] = prev << 8 | tmp;
            return;
        }
        // Mirror case: walks forward past units with a smaller Y and stops at the head, so at
        // worst the unit lands at the tail.
        if (next != head
                && gradientSprites[next].getCenterY() < priority) {
            gradientColors[prev] = gradientColors[prev]
                    & 0xff00 | next;
            gradientColors[next] = prev << 8
                    | gradientColors[next] & 0xff;
            // The head moves off the unit before the walk, so the walk's stop test uses the new
            // head.
            if (unit == listHeads[list]) {
                listHeads[list] = next;
                head = next;
            }
            while (gradientSprites[next].getCenterY() < priority
                    && (next = gradientColors[next]
                            & 0xff) != head) {
            }
            int tmp = gradientColors[next] >>> 8;
            gradientColors[tmp] = gradientColors[tmp]
                    & 0xff00 | unit;
            gradientColors[next] = unit << 8
                    | gradientColors[next] & 0xff;
            gradientColors[unit] = tmp << 8 | next;
        }
    }

    /**
     * A negative list or slot 0 means the unit was never listed. A unit whose prev is itself is
     * the only member, so its list becomes empty. The freed slot goes to the front of the free
     * chain.
     */
    static final void removeFromList(byte list, byte unit) {
        if (list < 0 || unit == 0) {
            return;
        }
        int packed;
        int next = (packed = gradientColors[unit]) & 0xff;
        int prev;
        if ((prev = packed >>> 8) == unit) {
            listHeads[list] = 0;
        } else {
            gradientColors[prev] = gradientColors[prev]
                    & 0xff00 | next;
            gradientColors[next] = prev << 8
                    | gradientColors[next] & 0xff;
            if (unit == listHeads[list]) {
                listHeads[list] = next;
            }
        }
        gradientColors[unit] = freeSlot;
        freeSlot = unit;
    }


    /**
     * The image is a 140x140 ring buffer of 14x14 tiles; map pixel p sits at p % 140. Setting
     * pending to -1 makes the next updateViewport redraw all of it.
     */
    static final void initScratchImage() {
        if (bufferImage == null) {
            bufferImage = Image.createImage(140, 140);
            bufferGraphics = bufferImage.getGraphics();
        }
        pendingX = -1;
        pendingY = -1;
    }

    /**
     * Ends are clamped to the map size in tiles. The clip is reset because drawLayer narrows it.
     */
    static final void redrawRegion(int startX, int startY, int endX,
            int endY) {
        if (endX > mapCols * blockCols) {
            endX = mapCols * blockCols;
        }
        if (endY > mapRows * blockRows) {
            endY = mapRows * blockRows;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        bufferGraphics.setClip(0, 0, 140, 140);
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                drawTile(x, y);
            }
        }
    }

    /**
     * Work is done only when the view enters a new tile. The first call, or a jump of 14 or more
     * tiles on either axis, redraws everything. Otherwise only the newly exposed column strip and
     * row strip are drawn.
     */
    static final void updateViewport() {
        int vx = viewX;
        int vy = viewY;
        int cellX = vx / 10;
        int cellY = vy / 10;
        int pendCellX = lastViewX / 10;
        int pendCellY = lastViewY / 10;
        if (cellX == pendingX && cellY == pendingY) {
            lastViewX = vx;
            lastViewY = vy;
            return;
        }
        if ((pendingX == -1 && pendingY == -1)
                || Math.abs(cellX - pendCellX) >= 14
                || Math.abs(cellY - pendCellY) >= 14) {
            redrawRegion(cellX, cellY, cellX + 14, cellY + 14);
        } else {
            int anchorX = vx >= lastViewX ? pendCellX : cellX;
            int anchorY = vy >= lastViewY ? pendCellY : cellY;
            int farX = cellX + pendCellX - anchorX;
            int farY = cellY + pendCellY - anchorY;
            int startX;
            int endX = (startX = lastViewX < vx ? anchorX + 14
                    : anchorX) - anchorX + farX;
            // An empty strip is widened by one column.
            if (startX == endX) {
                if (vx > lastViewX) {
                    startX--;
                } else if (vx < lastViewX) {
                    endX++;
                }
            }
            int startY;
            int baseY = startY = lastViewY <= vy ? farY
                    : anchorY;
            redrawRegion(startX, startY, endX, baseY + 14);
            int stripX = farX;
            int stripEndX = anchorX + 14;
            int stripStartY = lastViewY < vy ? anchorY + 14
                    : anchorY;
            int stripEndY = lastViewY < vy ? farY + 14
                    : farY;
            if (stripStartY == stripEndY) {
                if (vy > lastViewY) {
                    stripStartY--;
                } else if (vy < lastViewY) {
                    stripEndY++;
                }
            }
            redrawRegion(stripX, stripStartY, stripEndX, stripEndY);
        }
        pendingX = cellX;
        pendingY = cellY;
        lastViewX = vx;
        lastViewY = vy;
    }

    /**
     * Flip bit 0 moves the origin 10 pixels right, and bit 1 moves it 10 down.
     */
    static final void drawTile(int x, int y) {
        int packed;
        int tileNo = (packed = tileValueAt(x, y))
                & 0xffff;
        int flags = packed >> 16;
        int px = x % 14 * 10;
        int py = y % 14 * 10;
        if ((flags & 1) != 0) {
            px += 10;
        }
        if ((flags & 2) != 0) {
            py += 10;
        }
        statsRenderer.drawCell(bufferGraphics, tileNo, px, py,
                flags, 0, 0);
    }

    /**
     * Anchor 20 is TOP | LEFT. Example: viewX 150 gives offX 10, so 130 columns come from buffer x
     * 10..139 and 10 from x 0..9.
     */
    static final void drawTileMap(Graphics graphics) {
        // screen-space scroll offset within the 140x140 ring buffer
        int offX = viewX % 140;
        int offY = viewY % 140;
        
        // dimensions of partial drawing rectangles
        int partW = 140 - offX;
        int restW = 140 - partW;
        int partH = 140 - offY;
        int restH = 140 - partH;
        
        // top-left: bottom-right part of the ring buffer
        graphics.drawRegion(bufferImage, offX, offY, partW, partH, 0, 0,
                (1 << 3) + (1 << 2) + (1 << 1), (1 << 4)
                        + (1 << 2));
                        
        // top-right: bottom-left part of the ring buffer
        graphics.drawRegion(bufferImage, 0, offY, restW, partH, 0, 0 + partW,
                (1 << 3) + (1 << 2) + (1 << 1), (1 << 4)
                        + (1 << 2));
        
        // bottom-left: top-right part of the ring buffer
        graphics.drawRegion(bufferImage, offX, 0, partW, restH, 0, 0,
                (1 << 3) + (1 << 2) + (1 << 1) + partH, (1 << 4)
                        + (1 << 2));
                        
        // bottom-right: top-left part of the ring buffer
        graphics.drawRegion(bufferImage, 0, 0, restW, restH, 0, 0 + partW,
                (1 << 3) + (1 << 2) + (1 << 1) + partH, (1 << 4)
                        + (1 << 2));
    }

    /**
     * A sprite crossing the buffer seam is drawn up to four times, shifted by 140 and clipped to
     * each wrapped quadrant.
     */
    static final void drawLayer(SpriteFont sprite, int frame,
            int animation, int x, int y, int flags) {
        sprite.computeCellCoords(clipBounds, frame, animation, x, y,
                flags, 0, 0);
        int baseX = viewX / 10 * 10;
        int baseY = viewY / 10 * 10;
        int left = (clipBounds[0] >> 8) - baseX;
        int top = (clipBounds[1] >> 8) - baseY;
        int rx = (x >> 8) - baseX;
        int ry = (y >> 8) - baseY;
        int offX = baseX % 140;
        int offY = baseY % 140;
        int dstX = rx + offX;
        int dstY = ry + offY;
        int rightEdge = left + (clipBounds[2] - clipBounds[0] >> 8);
        int bottomEdge = top + (clipBounds[3] - clipBounds[1] >> 8);
        int spanX = 140 - offX;
        int spanY = 140 - offY;
        if (left < spanX && top < spanY) {
            bufferGraphics.setClip(offX, offY, spanX, spanY);
            sprite.drawCellFlipped(bufferGraphics, frame, animation, dstX, dstY,
                    flags, 0, 0);
        }
        if (rightEdge > spanX && top < spanY) {
            bufferGraphics.setClip(0, offY, offX, spanY);
            sprite.drawCellFlipped(bufferGraphics, frame, animation,
                    dstX - 140,
                    dstY, flags, 0, 0);
        }
        if (rightEdge > spanX && bottomEdge > spanY) {
            bufferGraphics.setClip(0, 0, offX, offY);
            sprite.drawCellFlipped(bufferGraphics, frame, animation,
                    dstX - 140,
                    dstY - 140,
                    flags, 0, 0);
        }
        if (left < spanX && bottomEdge > spanY) {
            bufferGraphics.setClip(offX, 0, spanX, offY);
            sprite.drawCellFlipped(bufferGraphics, frame, animation, dstX,
                    dstY - 140,
                    flags, 0, 0);
        }
        bufferGraphics.setClip(0, 0, 140, 140);
    }
}
