import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static game state: 40 pooled Car actors shared across five doubly linked active lists, with
 * listCounts tracking each list's size.
 */
public final class GameState
extends Canvas
implements Runnable {
    static int attackScale = 100;
    /**
     * Both finals are computed once at class load from attackScale's initial 100: 196608/200 = 983
     * and 65536/200 = 327. Later changes to attackScale do not affect them.
     */
    static final int scaleHigh = 196608 / (attackScale * 2);
    static int[] bonusTable;
    static final int scaleLow = 65536 / (attackScale * 2);
    static int[] paletteCache;
    static int[] offsetX;
    static byte[] tileTypes;
    static byte[] loadBuffer;
    static int[] colorBuffer;
    static int[] colorTable;
    public static int[] bufferWidths;
    static short[] cachedPosX;
    static short[] cachedPosY;
    static int lastPick;
    static Graphics graphics;
    static byte[] flags;
    static int bestScore;
    static boolean pauseRequested;
    static int[][] attrs;
    static short[][] decorations;
    static short[][] gateRecords;
    static short[][] barrierRecords;
    static short[][] enemyRoutes;
    static short[][] layerF;
    static short[][] layerG;
    static boolean introDone;
    static SpriteFont[] spriteSheets;
    static int cameraX3;
    static int cameraY3;
    static Car player;
    static Car aimTarget;
    static Car trackedActor;
    static int comboTimer;
    static byte fallPhase;
    static boolean fading;
    static boolean alternateScreen;
    static int currentLevel;
    static final int[] cornerTiles;
    static final int[] cornerKinds;
    static Car target;
    private static final Car[] actorPool;
    private static int effectCount;
    static final Car[] activeLists;
    static final int[] listCounts;
    static final int[] killCounts;
    private static int particleX;
    private static int particleY;
    private static int particleLife;
    private static int particleCount;
    private static int waveUnitLimit;
    static int animIndex;
    private static int aggressionPct;
    private static final int[] effectSlots;
    private static final Car[] effectOwners;
    static int viewX;
    static int viewY;
    static Car activePlayer;

    private static void updateActors() {
        introDone = false;
        // particleX counts down 70 per call and is reset to 300 once it reaches zero. Culling
        // therefore runs on every fifth call: 300, 230, 160, 90, 20, -50.
        particleX -= 70;
        killCounts[0] = 0;
        killCounts[1] = 0;
        for (int i = 0; i < 5; ++i) {
            Car next;
            for (Car actor = activeLists[i]; actor != null; actor = next) {
                // next is read before update and a possible release, since releaseActor unlinks
                // the actor and returns it to the pool.
                next = actor.next;
                actor.update();
                // Live units flagged 0x20 are tallied for the spawn ratios, type 8 into slot 0 and
                // all others into slot 1. Types 5 and 3 are excluded, as are fading or alternate
                // screens. introDone ends true if any tallied unit is visible.
                if ((actor.flags & 0x20) != 0 && actor.stats[0] != 5 && actor.stats[0] != 3 && !fading && !alternateScreen) {
                    killCounts[actor.stats[0] == 8 ? 0 : 1]++;
                    if (isVisible(actor)) {
                        introDone = true;
                    }
                }
                if (actor.stats[9] != 0) {
                    drawGradientBackground(actor.stats[10], actor.stats[9]);
                }
                // periodically drop actors that have left the active area
                if (particleX <= 0 && actor.stats[0] != 0 && (actor.maxHealth <= 0 || actor.health > 0) && (actor.flags & 0x800) == 0
                        && actor.stats[6] != 2 && actor.stats[6] != 3) {
                    // Actors with tileKey -1 are culled by squared distance to the player against
                    // the per-list limit. Record-bound actors are culled when their cell is none
                    // of the four cornerKinds.
                    if (actor.tileKey == -1) {
                        int distance = player.distanceSqTo(actor);
                        if (distance > bufferWidths[i]) {
                            releaseActor(i, actor);
                        }
                    } else {
                        int cell = actor.tileKey >> 16;
                        boolean nearby = false;
                        for (int k = 0; !nearby && k < 4; ++k) {
                            if (cornerKinds[k] == cell) {
                                nearby = true;
                            }
                        }
                        if (!nearby) {
                            releaseActor(i, actor);
                        }
                    }
                }
            }
        }
        if (particleX <= 0) {
            particleX = 300;
        }
    }

    private static void drawDecorations(int cell, int originX, int originY) {
        if (decorations != null && decorations[cell] != null) {
            short[] items = decorations[cell];
            // Decoration records are 5 shorts (x, y, cell at +2); layerG records are 3 shorts (x,
            // y, kind).
            for (int k = 0; k < items.length; k += 5) {
                int x = items[k + 0] + originX;
                int y = items[k + 1] + originY;
                // Only items within 25 pixels of the view are drawn; the view is 128 wide and 143
                // tall from viewX, viewY. cameraX3 and cameraY3 then shift world coordinates to
                // the screen.
                if (x - 25 <= viewX + 128 + 0 && y - 25 <= viewY + 129 + 14 && x + 25 >= viewX && y + 25 >= viewY) {
                    int screenX = x + cameraX3;
                    int screenY = y + cameraY3;
                    spriteSheets[5].drawCellFlipped(graphics, items[k + 2], 0, screenX, screenY, 0, 0, 0);
                }
            }
        }
        if (layerG != null && layerG[cell] != null) {
            short[] items = layerG[cell];
            for (int k = 0; k < items.length; k += 3) {
                int x = items[k + 0] + originX;
                int y = items[k + 1] + originY;
                if (x - 25 <= viewX + 128 + 0 && y - 25 <= viewY + 129 + 14 && x + 25 >= viewX && y + 25 >= viewY) {
                    int screenX = x + cameraX3;
                    int screenY = y + cameraY3;
                    // Kind k uses frame 2 + 2k and the next one, swapped by blinkOn, with odd and
                    // even kinds out of phase. Kind 3 uses frames 8 and 9.
                    int frame = 2 + items[k + 2] * 2;
                    if (Car.blinkOn == ((items[k + 2] & 1) == 0)) {
                        ++frame;
                    }
                    spriteSheets[5].drawCell(graphics, frame, screenX, screenY, 0, 0, 0);
                }
            }
        }
    }

    static final void initActorPool() {
        for (int i = 0; i < 40; ++i) {
            actorPool[i] = new Car();
        }
        for (int i = 0; i < 5; ++i) {
            listCounts[i] = 0;
        }
        effectCount = 40;
    }

    static final void releaseAllActors() {
        for (int i = 0; i < 5; ++i) {
            Car next;
            for (Car actor = activeLists[i]; actor != null; actor = next) {
                next = actor.next;
                releaseActor(i, actor);
            }
            activeLists[i] = null;
        }
    }

    /**
     * The pool is a stack: effectCount is both the number of free actors and the index just past
     * the top. allocActor pops and releaseActor pushes at that slot. Returns null once all 40 are
     * in use.
     */
    static final Car allocActor(int list) {
        if (effectCount <= 0) {
            return null;
        }
        --effectCount;
        listCounts[list]++;
        Car actor = actorPool[effectCount];
        actorPool[effectCount] = null;
        actor.next = activeLists[list];
        activeLists[list] = actor;
        if (actor.next != null) {
            actor.next.prev = actor;
        }
        return actor;
    }

    /**
     * Unlinks from list from and pushes at the head of list to. The actor must be in from.
     */
    static final void moveToList(int from, Car actor, int to) {
        if (actor == activeLists[from]) {
            activeLists[from] = actor.next;
            if (activeLists[from] != null) {
                activeLists[from].prev = null;
            }
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null) {
                actor.next.prev = actor.prev;
            }
        }
        listCounts[from]--;
        listCounts[to]++;
        actor.next = activeLists[to];
        actor.prev = null;
        activeLists[to] = actor;
        if (actor.next != null) {
            actor.next.prev = actor;
        }
    }

    static final void releaseActor(int list, Car actor) {
        // Every global reference to the actor is cleared before it returns to the pool, so none
        // points at an object allocActor will hand out again. activePlayer falls back to player.
        if (actor == aimTarget) {
            aimTarget = null;
        }
        if (actor == trackedActor) {
            trackedActor = null;
        }
        if (actor == target) {
            target = null;
        }
        if (actor == activePlayer) {
            activePlayer = player;
        }
        // The actor must belong to the given list, because a non-head actor is unlinked through
        // its prev link.
        if (actor == activeLists[list]) {
            activeLists[list] = actor.next;
            if (activeLists[list] != null) {
                activeLists[list].prev = null;
            }
        } else {
            actor.prev.next = actor.next;
            if (actor.next != null) {
                actor.next.prev = actor.prev;
            }
        }
        actor.reset();
        listCounts[list]--;
        actorPool[effectCount] = actor;
        ++effectCount;
    }

    static final Car findNearestTarget(int list, int maxDistance) {
        Car actor = activeLists[list];
        Car nearest = null;
        int best = maxDistance;
        boolean preferFlagged = false;
        while (actor != null) {
            if ((actor.flags & 4) == 0 && actor.health > 0) {
                // once a visible flagged actor was found, only flagged actors count
                if ((actor.flags & 0x800) == 0 && preferFlagged) {
                    actor = actor.next;
                    continue;
                }
                int distance = actor.distanceSqTo(player);
                // best is reset to maxDistance so that a farther flagged actor can replace the
                // closer unflagged one already chosen.
                if (!preferFlagged && (actor.flags & 0x800) != 0 && isVisible(actor) && distance > 0) {
                    preferFlagged = true;
                    best = maxDistance;
                    if (nearest != null && (nearest.flags & 0x800) == 0) {
                        nearest = null;
                    }
                }
                // Zero and negative distances never qualify, and the maxDistance limit is
                // exclusive.
                if (distance > 0 && distance < best) {
                    best = distance;
                    nearest = actor;
                }
            }
            actor = actor.next;
        }
        return nearest;
    }

    // Tests whether the other actor lies on the side of the given 16-way direction.
    static final boolean canSee(Car from, Car other, int direction) {
        // Direction 0 is +x, 4 is negative y, 8 is -x and 12 is positive y. Each case tests a
        // half-plane with slope 1/2, 1 or 2; direction 2 with dx 10, dy -5 passes since -5 < 10.
        // Values outside 0-15 give false.
        int dx = other.x - from.x;
        int dy = other.y - from.y;
        switch (direction) {
            case 0: {
                if (dx > 0) {
                    return true;
                }
                return false;
            }
            case 1: {
                if (dy < 2 * dx) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (dy < dx) {
                    return true;
                }
                return false;
            }
            case 3: {
                if (2 * dy < dx) {
                    return true;
                }
                return false;
            }
            case 4: {
                if (dy < 0) {
                    return true;
                }
            }
            case 5: {
                if (2 * dy < -dx) {
                    return true;
                }
                return false;
            }
            case 6: {
                if (dy < -dx) {
                    return true;
                }
                return false;
            }
            case 7: {
                if (dy < -2 * dx) {
                    return true;
                }
                return false;
            }
            case 8: {
                if (dx < 0) {
                    return true;
                }
                return false;
            }
            case 9: {
                if (dy > 2 * dx) {
                    return true;
                }
                return false;
            }
            case 10: {
                if (dy > dx) {
                    return true;
                }
                return false;
            }
            case 11: {
                if (2 * dy > dx) {
                    return true;
                }
                return false;
            }
            case 12: {
                if (dy > 0) {
                    return true;
                }
                return false;
            }
            case 13: {
                if (2 * dy > -dx) {
                    return true;
                }
                return false;
            }
            case 14: {
                if (dy > -dx) {
                    return true;
                }
                return false;
            }
            case 15: {
                if (dy > 2 * -dx) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    static final Car findTarget(Car shooter, int priority, int maxDistance) {
        Car found = null;
        int best = maxDistance;
        int level = priority;
        int heading = shooter.stats[1];
        int direction;
        if (shooter.stats[0] == 3) {
            // For stats[0] 3, flags 6, 4 and 2 choose an aim offset. The choice is stored in
            // player.stats[5] and kept while no flag is set.
            if (flags[6] > 0) {
                player.stats[5] = 6;
            } else if (flags[4] > 0) {
                heading += 12;
                player.stats[5] = 4;
            } else if (flags[2] > 0) {
                heading += 4;
                player.stats[5] = 2;
            } else if (player.stats[5] == 4) {
                heading += 12;
            } else if (player.stats[5] == 2) {
                heading += 4;
            }
            direction = heading % 15;
        } else {
            // getFacing is 4-way; shifting by 2 maps it onto the 16-way canSee directions 0, 4, 8
            // and 12.
            direction = player.getFacing() << 2;
        }
        // Lists 2 and 3 are searched in turn, and a hit in list 2 is returned without looking at
        // list 3.
        for (int list = 2; list != 4; ++list) {
            for (Car candidate = activeLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.health > 0) {
                    int candidateFlags = candidate.flags;
                    // The player never targets stats[6] 2 or 3. While comboTimer is 0, a 0x20
                    // candidate is ignored once a non-0x20 one is held.
                    if ((shooter != player || candidate.stats[6] != 2 && candidate.stats[6] != 3)
                            && (comboTimer != 0 || (candidateFlags & 0x20) == 0 || found == null || (found.flags & 0x20) != 0)) {
                        // Levels narrow as they rise. 0 accepts any candidate; 1 needs stats[6] >
                        // 4, 0x20 or 0x800; 2 needs 0x20 or 0x800; 3 needs 0x800; other values
                        // accept none. Raising level below restricts later candidates to the kind
                        // already found.
                        switch (level) {
                            case 0:
                                break;
                            case 1:
                                if (candidate.stats[6] > 4) {
                                    break;
                                }
                            case 2:
                                if ((candidateFlags & 0x20) != 0) {
                                    break;
                                }
                            case 3:
                                if ((candidateFlags & 0x800) == 0) {
                                    continue;
                                }
                                break;
                            default:
                                continue;
                        }
                        int distance;
                        if (canSee(shooter, candidate, direction) && (distance = candidate.distanceSqTo(player)) > 0 && distance < maxDistance
                                && (distance < best || found != null && (found.flags & 0x20) != 0 && comboTimer == 0 || candidate.stats[6] > 4 && level < 1)) {
                            if (comboTimer != 0 && (candidateFlags & 0x20) != 0) {
                                if (level > 2 || distance > best) {
                                    continue;
                                }
                                level = 2;
                            } else if ((candidateFlags & 0x800) != 0) {
                                if (level > 3 || distance > best) {
                                    continue;
                                }
                                level = 3;
                            } else if (candidate.stats[6] > 4) {
                                if (level > 1 || distance > best) {
                                    continue;
                                }
                                level = 1;
                            }
                            best = distance;
                            found = candidate;
                        }
                    }
                }
            }
            if (found != null) {
                return found;
            }
        }
        // aimTarget is preferred when it is alive, in the direction and closer than the found
        // actor. It is not checked against maxDistance.
        if (aimTarget != null && aimTarget.health > 0 && canSee(shooter, aimTarget, direction)
                && (found == null || found.distanceSqTo(player) > aimTarget.distanceSqTo(player))) {
            return aimTarget;
        }
        return found;
    }

    private static void updateSpawners() {
        particleY -= 70;
        if (particleY <= 0) {
            int attempt = 0;
            // Each loop stops after one success or at the first false.
            while (attempt < 1 && spawnWaveUnit()) {
                ++attempt;
            }
            particleY = 1500 + ResourceReader.randomRange(0, 1500);
        }
        particleLife -= 70;
        if (particleLife <= 0) {
            int attempt = 0;
            while (attempt < 1 && spawnRouteUnit()) {
                ++attempt;
            }
            particleLife = 900 + ResourceReader.randomRange(0, 3000);
        }
        particleCount -= 70;
        // particleCount falls 70 per call from colorTable[comboTimer] to below its negative, then
        // restarts. It is positive for about the first half of each cycle, the only time
        // aggressive units spawn. With 700 it runs 700 down to 70, then 0 to -770 before
        // resetting.
        if (particleCount < -colorTable[comboTimer]) {
            particleCount = colorTable[comboTimer];
        }
    }

    private static boolean spawnWaveUnit() {
        if (waveUnitLimit - listCounts[2] > 0) {
            int attempts = 0;
            int corner = ResourceReader.randomRange(0, 4);
            int route = cornerTiles[corner];
            if (enemyRoutes[route] == null) {
                route = currentLevel;
                if (enemyRoutes[route] == null) {
                    return false;
                }
            }
            // Spawn positions are 8-bit fixed point: the cell origin is shifted left 8 to add to
            // route points, and initUnit shifts back.
            int baseX = cellToPixelX(cornerKinds[corner]) << 8;
            int baseY = cellToPixelY(cornerKinds[corner]) << 8;
            int points;
            if ((points = enemyRoutes[route].length / 5) == 0) {
                return false;
            }
            int point = ResourceReader.randomRange(0, points);
            int x;
            int y;
            int distance;
            // look for a route point out of view but within spawn range
            do {
                // Starts one past the random point and wraps. A point is rejected when either
                // probe near it is in view (offsets 3072 and 6144 are 12 and 24 pixels in 8-bit
                // fixed point). It is also rejected when its distance is negative or not below
                // bufferWidths[2], the limit updateActors culls list 2 with, so a unit is never
                // spawned only to be dropped.
                ++point;
                point %= points;
                x = Car.routePointX(route, point) + baseX;
                y = Car.routePointY(route, point) + baseY;
                distance = player.distanceSqToPoint(x, y);
            } while (attempts++ < points && (isInView(x - 3072, y - 6144) || isInView(x + 3072, y) || distance < 0 || distance >= bufferWidths[2]));
            if (attempts >= points) {
                return false;
            }
            // Aggressive units are made only while particleCount is positive and the tally of
            // aggressive type-8 units is at most aggressionPct percent of list 2; for example 3 of
            // 10 gives 30. The listCounts check keeps the division off zero.
            boolean aggressive = particleCount > 0 && listCounts[2] != 0 && killCounts[0] * 100 / listCounts[2] <= aggressionPct;
            // Jitter of -768 to 1024 in fixed point is about -3 to 4 pixels.
            int spawnX = x + ResourceReader.randomRange(-768, 1024);
            int spawnY = y + ResourceReader.randomRange(-768, 1024);
            Car unit = allocActor(2);
            initUnit(unit, spawnX, spawnY, aggressive, -1);
            unit.setRoute(route, point);
            unit.setFacing(ResourceReader.randomRange(0, 4) << 2);
            return false;
        }
        return false;
    }

    static final void initUnit(Car unit, int x, int y, boolean aggressive, int routeId) {
        int frameSet;
        if (aggressive) {
            frameSet = 1;
        } else {
            frameSet = 0;
        }
        unit.setupFull((byte) 8, x >> 8, y >> 8, spriteSheets[1], frameSet, (byte) 1, 1, bonusTable[frameSet], 85, 35, routeId);
        if (aggressive) {
            // Aggressive strength grows with comboTimer: 1 below 3, 2 at 3, 4 above. stats[8] is
            // one less.
            unit.flags |= 0x20;
            if (comboTimer < 3) {
                unit.stats[3] = 1;
            } else if (comboTimer == 3) {
                unit.stats[3] = 2;
            } else {
                unit.stats[3] = 4;
            }
            unit.stats[8] = (byte) (unit.stats[3] - 1);
            return;
        }
        int roll = ResourceReader.randomRange(0, 100);
        byte unitType = 0;
        // fallPhase is scaled into loadBuffer as a percentage: with 10 entries and fallPhase 45
        // the index is 4. fallPhase must stay below 100 to stay in range.
        if (roll < loadBuffer[fallPhase * loadBuffer.length / 100]) {
            unit.setMode((byte) 6, player);
            // Rerolling from tileTypes[0] upward makes the weighted pick below skip type 0 for
            // units set to mode 6.
            roll = ResourceReader.randomRange(tileTypes[0], 100);
        }
        // pick the type by weighted roll
        while (roll >= 0) {
            roll -= tileTypes[unitType];
            ++unitType;
        }
        // The walk stops one past the chosen type. With weights 40, 30, 30 and roll 55: 15 after
        // type 0, -15 after type 1, so type 1. Weights must sum past the highest roll or the walk
        // leaves the table.
        if (unitType > 0) {
            --unitType;
        }
        unit.stats[3] = unitType;
        // 25 percent of units get a stats[8] value. One in five of those gets unitType - 1, which
        // is -1 for type 0, and the rest get 6 or 7.
        if (ResourceReader.randomRange(0, 100) < 25) {
            if (ResourceReader.randomRange(0, 100) < 20) {
                unit.stats[8] = (byte) (unitType - 1);
                return;
            }
            unit.stats[8] = (byte) ResourceReader.randomRange(6, 7);
        }
    }

    private static boolean spawnRouteUnit() {
        if (animIndex - listCounts[3] > 0) {
            int cell = cornerKinds[ResourceReader.randomRange(0, 4)];
            if (attrs != null && attrs[cell] != null) {
                int lanes;
                if ((lanes = attrs[cell].length / 7) == 0) {
                    return false;
                }
                // 268435455 stands for "no lane yet"; lane records are 7 shorts each. Distances of
                // 0 or less never win, and with no winner the method returns true without
                // spawning.
                int bestDistance = 268435455;
                int nearestLane = -1;
                for (int candidate = 0; candidate < lanes; ++candidate) {
                    int distance;
                    if ((distance = player.distanceSqToPoint(Car.lanePointX(cell, candidate), Car.lanePointY(cell, candidate))) < bestDistance && distance > 0) {
                        bestDistance = distance;
                        nearestLane = candidate;
                    }
                }
                int lane = nearestLane;
                if (nearestLane == -1) {
                    return true;
                }
                int guardMode = 1;
                // Mode 0 makes an aggressive guard only while particleCount is positive and the
                // list-3 tally is under aggressionPct percent.
                if (particleCount > 0 && listCounts[3] != 0 && killCounts[1] * 100 / listCounts[3] < aggressionPct) {
                    guardMode = 0;
                }
                Car guard = spawnGuard(player.x >> 8, player.y >> 8, guardMode);
                int side = ResourceReader.randomRange(0, 4);
                int exits = attrs[cell][lane * 7 + 2];
                int tries = 0;
                int step = 5;
                do {
                    ++side;
                    side %= 4;
                    // Exit bits sit at 2 << side*2, so 0x02, 0x08, 0x20 and 0x80 for sides 0-3.
                    // The guard faces the opposite side (side ^ 2), shifted onto the 16-way
                    // direction scale.
                    if ((exits & 2 << side * 2) != 0) {
                        guard.setFacing((side ^ 2) << 2);
                        guard.placeOnLane(cell, lane, side);
                        guard.updateFrame();
                        short meta;
                        byte targetLane = (byte) ((meta = Car.trackMeta(cell, lane, side)) >>> 8);
                        int targetPoint;
                        int dx;
                        int dy;
                        // With a linked point, step restarts at 0 and the guard moves toward it in
                        // fifths until it overlaps no list-3 actor and is out of sight. With none,
                        // step 5 counts the side as failed and the next side is tried.
                        if ((targetPoint = meta & 0xff) >= 0 && targetLane >= 0) {
                            dx = Car.laneOffsetX(targetLane, targetPoint, side, 0) - guard.x;
                            dy = Car.laneOffsetY(targetLane, targetPoint, side, 0) - guard.y;
                            step = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            step = 5;
                        }
                        boolean blocked;
                        // move along the lane until the guard is free and out of sight
                        do {
                            guard.x += dx * step / 5;
                            guard.y += dy * step / 5;
                            blocked = false;
                            for (Car other = activeLists[3]; other != null; other = other.next) {
                                if (other != guard && other.overlaps(guard)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked || isVisible(guard)));
                    }
                } while (tries++ < 4 && step >= 5);
                // After four sides without a hidden, free spot, the guard goes back to the pool.
                if (tries >= 4) {
                    releaseActor(3, guard);
                    return true;
                }
                guard.stats[14] = (byte) ((side ^ 2) << 2);
                guard.aimAtLane(cell, lane, side);
                guard.accelerateBy(attackScale);
                // A guard still overlapping another list-3 actor after its start move is discarded
                // as well.
                for (Car other = activeLists[3]; other != null; other = other.next) {
                    if (other != guard && other.overlaps(guard)) {
                        releaseActor(3, guard);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    static final Car spawnGuard(int x, int y, int mode) {
        Car guard = allocActor(3);
        guard.stats[13] = (byte) mode;
        int frameSet = rollDrop();
        if (mode == 0) {
            frameSet = 2;
        }
        guard.setupFull((byte) 6, player.x >> 8, player.y >> 8, spriteSheets[2], frameSet, (byte) 1, 3, 3300, 500, 40, -1);
        if (mode == 0) {
            guard.flags |= 0x20;
            guard.stats[8] = 1;
        } else if (ResourceReader.randomRange(0, 100) < 5) {
            guard.stats[8] = 0;
        } else if (ResourceReader.randomRange(0, 100) - 5 < 10) {
            guard.stats[8] = (byte) ResourceReader.randomRange(6, 7);
        }
        return guard;
    }

    private static void spawnFromRecords(int record, int cell) {
        int originX = cellToPixelX(cell);
        int originY = cellToPixelY(cell);
        if (barrierRecords != null && barrierRecords[record] != null) {
            short[] entries = barrierRecords[record];
            // mark entries that already have a live actor
            for (Car actor = activeLists[3]; actor != null; actor = actor.next) {
                if (actor.stats[0] == 5 && (actor.flags & 0x800) == 0 && actor.tileKey != -1 && actor.tileKey >> 16 == cell) {
                    // 0x4000 is a transient mark. It is set here for entries whose actor is still
                    // alive and cleared again in the loop below, so the stored records end
                    // unmarked and no entry is spawned twice. Actors flagged 0x800 do not hold
                    // their entry.
                    entries[(actor.tileKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int k = 0; k < entries.length; k += 3) {
                if ((entries[k + 2] & 0x4000) == 0) {
                    Car unit = allocActor(3);
                    int mode = entries[k + 2] & 0xff;
                    unit.setupFull((byte) 5, entries[k + 0] + originX, entries[k + 1] + originY, spriteSheets[2], rollDrop(), (byte) 1, 3, 3300, 500, 40, -1);
                    unit.stats[13] = (byte) mode;
                    unit.setFacing(entries[k + 2] >> 8);
                    unit.updateFrame();
                    // tileKey packs the record into bits 0-7, the entry index into bits 8-15 and
                    // the cell into bits 16 and up. Record 2, entry 5, cell 7 gives 0x070502.
                    // updateActors and the marking loops read these fields back, so records,
                    // entries or cells past 255 would alias.
                    unit.tileKey = record & 0xff | (k / 3 & 0xff) << 8 | (cell & 0xff) << 16;
                } else {
                    entries[k + 2] &= ~0x4000;
                }
            }
        }
        if (gateRecords != null && gateRecords[record] != null) {
            short[] entries = gateRecords[record];
            for (Car actor = activeLists[0]; actor != null; actor = actor.next) {
                if (actor.stats[0] == 2 && (actor.flags & 0x800) == 0 && actor.tileKey != -1 && actor.tileKey >> 16 == cell) {
                    // Gates use the same marking scheme, with bit 0x80 of the third short and 4
                    // shorts per entry.
                    entries[(actor.tileKey >> 8 & 0xff) * 4 + 2] |= 0x80;
                }
            }
            for (int k = 0; k < entries.length; k += 4) {
                // A negative fourth short lets the gate appear in any cell; otherwise it appears
                // only in the cell it names.
                if (entries[k + 3] < 0 || entries[k + 3] == cell) {
                    if ((entries[k + 2] & 0x80) == 0) {
                        Car gate = allocActor(0);
                        gate.setupBasic((byte) 2, entries[k + 0] + originX, entries[k + 1] + originY, spriteSheets[6], entries[k + 2], (byte) 0, 0);
                        gate.tileKey = record & 0xff | (k / 4 & 0xff) << 8 | (cell & 0xff) << 16;
                    } else {
                        entries[k + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    private static void clearSlots() {
        int n = 0;
        while (n < effectSlots.length) {
            // Slots hold 6 ints each with one owner per slot, so the length must be a multiple of
            // 6.
            GameState.effectSlots[n + 0] = -1;
            GameState.effectSlots[n + 1] = -1;
            GameState.effectSlots[n + 2] = 0;
            GameState.effectSlots[n + 3] = 0;
            GameState.effectSlots[n + 4] = -1;
            GameState.effectSlots[n + 5] = 0;
            GameState.effectOwners[n / 6] = null;
            n += 6;
        }
    }
}
