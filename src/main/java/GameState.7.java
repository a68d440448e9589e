import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {

    static SpriteFont backLayer;

    /**
     * scaleHigh and scaleLow use integer division, and attackScale must be nonzero. With
     * attackScale 4 they are 24576 and 8192.
     */
    static final int scaleHigh = 196608 / (attackScale * 2);

    static int[] speedTable;

    static final int scaleLow = 65536 / (attackScale * 2);

    static int[] frameTable;

    static int[] comboCooldowns;

    static byte[] levelFlags;

    static int[] bonusTable;

    static int[] scoreTable;

    public static int[] options;

    static byte[] mapData;

    static byte[] mapAttributes;

    static short[] routeX;

    static short[] routeY;

    static short[] routeFlags;

    static int frameCount;

    static Graphics graphics;

    static byte[] saveBuffer;

    static byte[] loadBuffer;

    public static boolean paused;

    static final String versionString;

    public static boolean featureEnabled;

    static int[][] doorData;

    static short[][] layerE;

    static short[][] layerF;

    static byte[] startStats;

    static Image[] bonusImages;

    static SpriteFont[] spriteSheets;

    static int idleTicks;

    static Car currentWeapon;

    static Car player;

    static byte bonusType;

    static byte bonusCount;

    static Car aggressor;

    static int comboTimer;

    private static int comboCooldown;

    static int money;

    static boolean modeFlag;

    static int imageBoxStyle;

    public static int dirtyFlags;

    static boolean autoFire;

    static short[][] cellA;

    static short[][] spawnData;

    static short[][] cellB;

    static int activeLevel;

    static int routeIndex;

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

    static boolean sceneActive;

    static int eventTimer;

    static int countdown;

    static String messageText;

    static int progressMax;

    static boolean highlightRow;

    static int panStep;

    static Car target;

    static int nextScriptId;

    static int cursorY2;

    static final Car[] buttonSprites;

    static String bannerText;

    static String lastText;

    static int textPos;

    static int firstTextId;

    static int displayedTextId;

    static int currentTextId;

    static int comboCount;

    static int pageIndex;

    // Two bits of progress state per mission, four missions per byte
    private static final byte[] packedStateBits;

    static final Car[] nodeBuckets;

    private static int explosionTimer;

    static int animIndex;

    private static int aggressionPct;

    static byte[] tileTypes;

    private static int backgroundId;

    private static int backgroundStep;

    public static final void onActorEvent(Car actor, int event) {
        // A negative activeLevel means no script is running.
        if (activeLevel < 0) {
            return;
        }
        if (cursorY2 > 0 && actor.health <= 0) {
            for (int k = 0; k < cursorY2; k++) {
                if (actor == buttonSprites[k]) {
                    abortScript();
                    return;
                }
            }
        }
        // A scripted actor with 0x1000 must survive; its death fails the script.
        if ((actor.flags & 0x1000) == 4096 && actor.health <= 0) {
            abortScript();
            return;
        }
        short[] cmds = cellA[activeLevel];
        int cmdIndex = routeIndex + 1;
        if (actor == player) {
            switch (event) {
                case 1:
                    if (cursorY2 > 0) {
                        for (int k = 0; k < cursorY2; k++) {
                            buttonSprites[k].interact(1, actor);
                        }
                    }
                    break;
                case 2:
                    if (cursorY2 > 0) {
                        for (int k = 0; k < cursorY2; k++) {
                            buttonSprites[k].interact(514, actor);
                        }
                    }
                    // Player reached the target area
                    if (eventType == 11 && (actor.flags & 0x4000) != 0
                            && actor.intersects(camX, camY, camX + (doorDeltaX << 8), camY + (bonusPoints << 8))) {
                        levelComplete = true;
                        countdown = 4000;
                        progressMax = 4000;
                        messageText = ResourceReader.getString(27);
                        actor.flags |= 4;
                        dirtyFlags |= 0x20;
                    }
                    break;
                case 4:
                    if (cursorY2 > 0) {
                        for (int k = 0; k < cursorY2; k++) {
                            if (aggressor != null && ((aggressor.flags & 0x800) == 2048 || aggressor.stats[6] == 6 || aggressor.stats[6] == 5)) {
                                buttonSprites[k].setMode((byte) 3, aggressor);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Past this point only scripted actors, those with flag 0x800, affect the script.
        if ((actor.flags & 0x800) == 0) {
            return;
        }
        switch (eventType) {
            case 1:
            case 7:
                if (actor.stats[0] == 5 && actor.health <= 0 && (cmds[cmdIndex + 1] & 2) == 2) {
                    abortScript();
                    return;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 11:
                if ((actor.flags & 3) == 3 && actor.health <= 0) {
                    if (actor == target) {
                        target = null;
                    }
                    abortScript();
                }
                break;
            case 8:
            case 9:
            case 12:
                if (actor.health <= 0) {
                    if (actor == target) {
                        target = null;
                    }
                    short condition = cmds[cmdIndex + 1];
                    // Condition bits: 2 aborts in modeFlag, 1 aborts outside it, and 0x10 aborts
                    // unless the player is a scripted type 3.
                    if ((condition & 2) == 2 && modeFlag || (condition & 1) == 1 && !modeFlag
                            || (condition & 0x10) == 16 && (player.stats[0] != 3 || (player.flags & 0x800) == 0)) {
                        abortScript();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void startScript() {
        routeIndex = 0;
        comboCount = 0;
        eventTimer = 0;
        nextScriptId = 0;
        cursorY2 = 0;
        highlightRow = true;
        // routeIndex 0 is the first length word, so the first opcode is at index 1.
        eventType = cellA[activeLevel][1];
        int slot = activeLevel + pageIndex * 20;
        int byteIndex = slot / 4;
        // Two bits per slot: level 6 on page 1 is slot 26, which is byte 6 at shift 4. Its pair is
        // set to 3 while the mission runs.
        packedStateBits[byteIndex] &= ~(3 << slot % 4 * 2);
        packedStateBits[byteIndex] |= 3 << slot % 4 * 2;
        // These seed the previous-focus fields that loadTile later overwrites.
        gravityY = -128;
        jumpSpeed = -160;
    }

    static final int randomVariant() {
        // Returns 1 only when randomRange(0, 15) gives 0.
        if (ResourceReader.randomRange(0, 15) == 0) {
            return 1;
        }
        return 0;
    }

    private static void spawnWave(int waveIndex) {
        short[] data = spawnData[waveIndex];
        Car actor = null;
        int spawnY = 0;
        short length;
        // Each entry is [length, opcode, args...]; length counts the opcode and its args, and pos
        // moves to the next length word after the switch.
        for (int pos = 0; pos < data.length; pos += length) {
            length = data[pos];
            pos++;
            switch (data[pos]) {
                case 0:
                    {
                        // The centre of the tile rectangle in whole units: the fixed-point
                        // position is shifted down by 8 and half the width is added, so a width of
                        // 16 adds 8.
                        int spawnX = (tileToPixelX(data[pos + 3], data[pos + 2]) >> 8) + tileWidth(data[pos + 3], data[pos + 2]) / 2;
                        spawnY = (tileToPixelY(data[pos + 3], data[pos + 2]) >> 8) + tileHeight(data[pos + 3], data[pos + 2]) / 2;
                        actor = allocActor(3);
                        int actorFlags = 2051;
                        int variant = randomVariant();
                        if (data[pos + 1] == 0) {
                            actorFlags = 2083;
                            variant = 2;
                        }
                        actor.spawn((byte) 5, spawnX, spawnY, spriteSheets[2], variant, (byte) 1, actorFlags, 3300, 500, 40, -1);
                        actor.setAngle(data[pos + 4]);
                        actor.stats[8] = (byte) data[pos + 5];
                        if (data[pos + 6] == 1) {
                            actor.flags |= 4;
                        } else if (data[pos + 6] == 2) {
                            actor.flags |= 0x4000;
                            actor.maxHealth = 35;
                            actor.health = 35;
                        } else if (data[pos + 6] == 3) {
                            actor.maxHealth = 400;
                            actor.health = 400;
                            actor.flags |= 0x10000;
                        } else if (data[pos + 6] == 4) {
                            actor.flags |= 0x8000;
                        } else if (data[pos + 6] == 5) {
                            actor.maxHealth = 32000;
                            actor.health = 32000;
                            actor.flags |= 4;
                        }
                        actor.stats[13] = (byte) data[pos + 1];
                        actor.flags |= 0x100000;
                        hitTestActors(actor);
                        break;
                    }
                case 1:
                    {
                        actor = allocActor(3);
                        int variant = randomVariant();
                        if (data[pos + 1] == 0) {
                            variant = 2;
                        }
                        // x is passed as -1 and spawnY carries over from the last placement
                        // command in this wave, or 0 if there was none; the actor is then
                        // positioned from the door.
                        actor.spawn((byte) 6, -1, spawnY, spriteSheets[2], variant, (byte) 1, 2051, 3300, 500, 40, data[pos + 5]);
                        if (data[pos + 1] == 0) {
                            actor.flags |= 0x20;
                        }
                        actor.stats[6] = (byte) data[pos + 6];
                        short section = data[pos + 3];
                        short door = data[pos + 2];
                        // Each door side owns two bits of doorBits, and the test below checks the
                        // upper one, 2 << side*2; for example, side 3 tests 0x80.
                        int doorBits = doorData[section][door * 7 + 2];
                        // Shift binds before xor, so this is (value >> 2) ^ 2: a value of 4 gives
                        // side 3 and 0 gives side 2.
                        int side = data[pos + 4] >> 2 ^ 2;
                        actor.setAngle(data[pos + 4]);
                        actor.placeAtDoor(section, door, side);
                        actor.updateFrame();
                        // stats[1] is copied after updateFrame and before alignToDoor, so
                        // stats[14] keeps the value from that point.
                        actor.stats[14] = actor.stats[1];
                        actor.alignToDoor(section, door, side);
                        // Subtraction binds before the shift: stats[1] of 2 gives (256 - 32) << 8
                        // = 57344.
                        actor.renderDepth = 256 - actor.stats[1] * 16 << 8;
                        // Door leads somewhere: step towards the linked door until no other actor is in the way
                        if ((doorBits & 2 << side * 2) != 0) {
                            short link = Car.doorLink(section, door, side);
                            byte linkedSection = (byte) (link >>> 8);
                            short linkedDoor = (short) (link & 0xff);
                            int stepX;
                            int stepY;
                            int step;
                            // linkedSection is the high byte cast to byte, so a high byte of 0x80
                            // or more comes out negative and counts as no link.
                            if (linkedDoor >= 0 && linkedSection >= 0) {
                                stepX = Car.doorX(linkedSection, linkedDoor, side, 0) - actor.x;
                                stepY = Car.doorY(linkedSection, linkedDoor, side, 0) - actor.y;
                                step = 0;
                            } else {
                                stepX = 0;
                                stepY = 0;
                                step = 5;
                            }
                            boolean blocked;
                            // Offsets accumulate rather than being set: with a link, steps 0, 1,
                            // 2, 3 leave the actor 0, 1/5, 3/5 and 6/5 of the distance from its
                            // start. The loop ends at the first position with no overlap in list
                            // 3, or after step 5. Without a link, step starts at 5 with zero
                            // deltas, so only one overlap check runs.
                            do {
                                actor.x += stepX * step / 5;
                                actor.y += stepY * step / 5;
                                blocked = false;
                                for (Car other = nodeBuckets[3]; other != null; other = other.next) {
                                    if (other != actor && other.overlaps(actor)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            } while (++step <= 5 && blocked);
                        }
                        actor.stats[8] = (byte) data[pos + 5];
                        actor.stats[13] = (byte) data[pos + 1];
                        hitTestActors(actor);
                        break;
                    }
                case 2:
                case 3:
                    {
                        int spawnX = (tileToPixelX(data[pos + 4], data[pos + 3]) >> 8) + tileWidth(data[pos + 4], data[pos + 3]) / 2;
                        spawnY = (tileToPixelY(data[pos + 4], data[pos + 3]) >> 8) + tileHeight(data[pos + 4], data[pos + 3]) / 2;
                        actor = allocActor(2);
                        if (data[pos] == 2) {
                            actor.spawn((byte) 8, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 1, 2049, speedTable[0], 85, 35, data[pos + 7]);
                        } else {
                            actor.spawn((byte) 8, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 1, 6145, speedTable[0], 85, 35, data[pos + 7]);
                        }
                        actor.stats[3] = (byte) data[pos + 5];
                        if (actor.stats[2] >= 0) {
                            actor.initRoute();
                        }
                        if (actor.stats[3] > 0) {
                            actor.stats[8] = (byte) (actor.stats[3] - 1);
                        }
                        actor.setMode((byte) data[pos + 6], player);
                        // Clearing 0x800 keeps this actor out of the scriptId sequence below; it
                        // is tracked in buttonSprites instead, with cursorY2 as the count.
                        if (data[pos + 6] == 2) {
                            actor.flags &= ~0x800;
                            actor.range = 1792;
                            buttonSprites[cursorY2] = actor;
                            cursorY2++;
                        }
                        break;
                    }
                case 4:
                    {
                        int spawnX = (tileToPixelX(data[pos + 4], data[pos + 3]) >> 8) + tileWidth(data[pos + 4], data[pos + 3]) / 2;
                        spawnY = (tileToPixelY(data[pos + 4], data[pos + 3]) >> 8) + tileHeight(data[pos + 4], data[pos + 3]) / 2;
                        (actor = allocActor(0)).spawn((byte) 2, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 0, 2048);
                        actor.price = data[pos + 5];
                        // When stats[11] is 6 and money already covers the scripted price, the
                        // price becomes 100.
                        if (actor.stats[11] == 6 && money >= actor.price) {
                            actor.price = 100;
                        }
                        break;
                    }
                // Commands 5, 6, 7 and 13 act on actors that already exist and end with continue,
                // so they skip the scriptId assignment at the bottom; the loop update still adds
                // length.
                case 5:
                case 13:
                    for (actor = nodeBuckets[2]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) != 0 && actor.scriptId == data[pos + 1]) {
                            target = actor;
                            break;
                        }
                    }
                    // List 3 is searched only when list 2 held no scripted actor with that id.
                    if (actor == null) {
                        for (actor = nodeBuckets[3]; actor != null; actor = actor.next) {
                            if ((actor.flags & 0x800) != 0 && actor.scriptId == data[pos + 1]) {
                                target = actor;
                                break;
                            }
                        }
                    }
                    if (data[pos] == 13) {
                        actor.maxHealth = 32000;
                        actor.health = 32000;
                        continue;
                    }
                    actor.stats[2] = (byte) data[pos + 2];
                    actor.stats[15] = 0;
                    if (actor.stats[0] == 5) {
                        actor.stats[0] = 6;
                    }
                    continue;
                case 6:
                case 7:
                    {
                        boolean found = false;
                        for (int list = 0; list < 4 && !found; list++) {
                            actor = nodeBuckets[list];
                            while (actor != null) {
                                if ((actor.flags & 0x800) == 0 || actor.scriptId != data[pos + 1]) {
                                    actor = actor.next;
                                    continue;
                                }
                                // Command 7 clears only 0x1000, so the actor stays scripted;
                                // command 6 also clears 0x800, so script events and findActor no
                                // longer see it.
                                if (data[pos] == 7) {
                                    actor.flags &= ~0x1000;
                                } else {
                                    actor.flags &= ~0x1800;
                                }
                                found = true;
                                break;
                            }
                        }
                        continue;
                    }
                case 8:
                    explosionTimer = data[pos + 1];
                    break;
                case 9:
                    animIndex = data[pos + 1];
                    break;
                case 10:
                    aggressionPct = data[pos + 1];
                    break;
                case 11:
                    comboTimer = data[pos + 1];
                    // comboTimer values of 1 and up index comboCooldowns from 0; 0 means no
                    // cooldown.
                    if (comboTimer > 0) {
                        comboCooldown = comboCooldowns[comboTimer - 1];
                    } else {
                        comboCooldown = 0;
                    }
                    dirtyFlags |= 0x10;
                    break;
                default:
                    break;
            }
            // Scripted actors get consecutive ids so later commands can find them
            if (actor != null && (actor.flags & 0x800) != 0) {
                actor.scriptId = nextScriptId++;
            }
        }
    }

    public static final Car findActor(int list, int type, int id) {
        for (Car actor = nodeBuckets[list]; actor != null; actor = actor.next) {
            // A negative type matches any type; only actors with 0x800 set are matched.
            if ((type < 0 || actor.stats[0] == type) && (actor.flags & 0x800) == 2048 && actor.scriptId == id) {
                return actor;
            }
        }
        return null;
    }

    static final void advanceScript() {
        stepScript();
    }

    static final void stepScript() {
        if (activeLevel < 0) {
            return;
        }

        // Advance past current command
        routeIndex += cellA[activeLevel][routeIndex] + 1;

        int cmdIndex;
        // cmdIndex is the opcode of the new command; running past the end of the script completes
        // it.
        if ((cmdIndex = routeIndex + 1) >= cellA[activeLevel].length) {
            finishScript();
            return;
        }

        short[] cmds = cellA[activeLevel];
        int prevEvent = eventType;
        eventType = cmds[cmdIndex];
        // nextOp holds the first argument of the new command, and prevOp holds the one from before
        // it.
        prevOp = nextOp;
        if (cmdIndex + 1 < cellA[activeLevel].length) {
            nextOp = cmds[cmdIndex + 1];
        } else {
            nextOp = 0;
        }
        switch (eventType) {
            case 1:
            case 7:
                loadTile(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                target = null;
                break;
            case 2:
                target = findActor(0, 2, cmds[cmdIndex + 2]);
                focusTarget();
                break;
            case 3:
            case 9:
            case 12:
                target = null;
                // With no target, the focus position is moved far to the negative side.
                camX = -65535;
                camY = -65535;
                break;
            case 4:
                target = findActor(3, -1, cmds[cmdIndex + 1]);
                // Byte 0 bits 2-3 hold slot 1's state. currentWeapon is assigned before the null
                // check, so it can become null here.
                if ((packedStateBits[0] >> 2 & 3) != 2) {
                    currentWeapon = target;
                }
                if (target == null) {
                    abortScript();
                    return;
                }
                focusTarget();
                break;
            case 5:
                loadTile(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                target = null;
                break;
            case 6:
                if (target == null) {
                    target = findActor(3, -1, cmds[cmdIndex + 2]);
                }
                countdown = 1500;
                // progressMax is twice the countdown, 3000.
                progressMax = countdown * 2;
                messageText = ResourceReader.getString(31);
                break;
            case 8:
                target = findActor(2, -1, cmds[cmdIndex + 2]);
                focusTarget();
                break;
            case 10:
                target = findActor(3, -1, cmds[cmdIndex + 2]);
                target.flags |= 4;
                focusTarget();
                break;
            case 11:
                loadTile(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                if (target == null || target.stats[0] != 3) {
                    for (Car actor = nodeBuckets[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0) {
                            target = actor;
                            levelComplete = false;
                            break;
                        }
                    }
                }
                countdown = -1;
                break;
            case 13:
                // Arguments are in thousands and capped at the current money: 5 with 3200 money
                // gives 3200.
                ammoCost = Math.min(cmds[cmdIndex + 1] * 1000, money);
                break;
            // Commands 14, 16, 17 and 64 run the next command at once by recursion, so a run of
            // them is handled in a single call. If they end the script, this call finishes it.
            case 14:
                autoFire = true;
                stepScript();
                return;
            case 16:
                // An expired timer restarts from 0. Otherwise the seconds add up: arguments 3 then
                // 2 give 5000. The progress bar grows only while no countdown is running.
                if (eventTimer <= 0) {
                    eventTimer = 0;
                    progressMax = 0;
                }
                eventTimer += cmds[cmdIndex + 1] * 1000;
                if (countdown < 0) {
                    progressMax += cmds[cmdIndex + 1] * 1000;
                    messageText = ResourceReader.getString(cmds[cmdIndex + 2]);
                }
                stepScript();
                break;
            case 17:
                eventTimer = 0;
                countdown = -1;
                stepScript();
                break;
            case 18:
                eventTimer = cmds[cmdIndex + 1] * 1000;
                countdown = -1;
                messageText = "";
                progressMax = 0;
                highlightRow = false;
                break;
            case 32:
                // A text command that directly follows another text command starts with idleTicks
                // 4 instead of 0.
                if (prevEvent == 32) {
                    idleTicks = 4;
                } else {
                    idleTicks = 0;
                }
                // firstTextId is kept only for the first text shown while currentTextId is -1.
                if (currentTextId == -1) {
                    firstTextId = cmds[cmdIndex + 2];
                }
                currentTextId = cmds[cmdIndex + 2];
                displayedTextId = currentTextId;
                bannerText = ResourceReader.getString(cmds[cmdIndex + 2]);
                textPos = 0;
                imageBoxStyle = cmds[cmdIndex + 3];
                break;
            case 33:
                {
                    backgroundId = cmds[cmdIndex + 1];
                    backgroundStep = -1;
                    loadSceneBackground();
                    sceneActive = true;
                    player.lastGridX = 0;
                    player.lastGridY = 0;
                    player.speed = 0;
                    player.speedY = 0;
                    player.flags &= ~0x1c0;
                    player.updateFrame();
                    break;
                }
            case 64:
                spawnWave(cmds[cmdIndex + 1]);
                stepScript();
                break;
            default:
                break;
        }

        // Aborts and the case 14 early return skip this line; the nested stepScript in case 14
        // sets the bit itself.
        dirtyFlags |= 0x20;
    }

    private static void finishScript() {
        // First time finishing: perform completion bookkeeping
        if (comboCount == 0) {
            short[] cmds = cellB[activeLevel];

            // Mark the mission as completed
            int slot = activeLevel + pageIndex * 20;
            int byteIndex = slot / 4;
            packedStateBits[byteIndex] &= ~(3 << slot % 4 * 2);
            packedStateBits[byteIndex] |= 2 << slot % 4 * 2;

            comboCount = 1;
            flagExit();

            // Only slot 0, which is level 0 on page 0, grants the start bonus.
            if (activeLevel == 0 && byteIndex == 0) {
                bonusType = startStats[6];
                bonusCount = startStats[5];
            }
            // Clearing activeLevel first makes onActorEvent and stepScript return early while the
            // rewards run; cmds was already taken from cellB.
            activeLevel = -1;
            lastText = "";

            short length;
            for (int pos = 0; pos < cmds.length; pos += length) {
                length = cmds[pos];
                pos++;
                switch (cmds[pos]) {
                    case 0:
                        applyMenuItem(6, cmds[pos + 1] * 10);
                        // Money rewards leave comboCount at ten times the argument.
                        comboCount = cmds[pos + 1] * 10;
                        break;
                    case 2:
                        applyMenuItem(cmds[pos + 1], 1);
                        break;
                    case 3:
                        {
                            // This mission index is a raw slot, without the pageIndex * 20 offset.
                            short mission = cmds[pos + 1];
                            packedStateBits[mission / 4] &= ~(3 << mission % 4 * 2);
                            packedStateBits[mission / 4] |= 1 << mission % 4 * 2;
                            break;
                        }
                    case 4:
                        {
                            short mission = cmds[pos + 1];
                            if ((packedStateBits[mission / 4] & 3) != 2) {
                                packedStateBits[mission / 4] &= ~(3 << mission % 4 * 2);
                            }
                            break;
                        }
                    case 6:
                        comboCooldown = 0;
                        comboTimer = 0;
                        dirtyFlags |= 0x10;
                        break;
                    default:
                        break;
                }
            }
            eventTimer = 5000;
            clearState();
        }
    }

    static final void abortScript() {
        if (comboCount == 0) {
            comboCount = -1;
            flagExit();

            eventTimer = 5000;
            bannerText = "";
            lastText = "";
            textPos = 0;

            clearState();
        }
    }

    private static void clearState() {
        if (cursorY2 > 0) {
            for (int i = 0; i < cursorY2; i++) {
                if (buttonSprites[i].stats[6] == 1) {
                    buttonSprites[i].interact(2, null);
                }
                buttonSprites[i].setMode((byte) 0, null);
                buttonSprites[i] = null;
            }
            cursorY2 = 0;
        }

        for (int i = 0; i < 4; i++) {
            for (Car node = nodeBuckets[i]; node != null; node = node.next) {
                if ((node.flags & 0x800) != 0) {
                    node.flags &= ~0x800;
                    node.scriptId = -1;
                }
            }
        }

        eventType = -1;
        target = null;
        countdown = -1;
        sceneActive = false;
        idleTicks = 0;
        explosionTimer = 6;
        animIndex = 4;
        // This resets aggressionPct from bonusTable and overrides any value set by wave command
        // 10.
        aggressionPct = bonusTable[comboTimer];

        // Request a full redraw
        dirtyFlags = 255;
    }

    private static void loadTile(int x, int y) {
        // Remember the previous focus rectangle
        gravityY = camX;
        jumpSpeed = camY;
        moveSpeed = doorDeltaX;
        prevSizeY = bonusPoints;
        panStep = 0;
        // The position is stored in 8.8 fixed point and the size in whole units; onActorEvent
        // shifts the size by 8 before its intersects test.
        camX = tileToPixelX(x, y);
        camY = tileToPixelY(x, y);

        // layerF rows have four words per entry: x, y, packed size (low byte width, high byte
        // height) and effect. The low 5 bits of tileTypes pick one of 32 rows.
        int idx = tileTypes[x] & 0x1F;
        doorDeltaX = layerF[idx][(y * 4) + 2] & 0xFF;
        bonusPoints = (layerF[idx][(y * 4) + 2] >> 8) & 0xFF;
        effectType = layerF[idx][(y * 4) + 3] & 0xFF;
    }

    static final int tileToPixelX(int offset, int multiplier) {
        // The result is in 8.8 fixed point: the entry's x plus offsetX(offset), shifted left by 8.
        return ((layerF[tileTypes[offset] & 0x1F][((multiplier * 4) + 0)] << 8) + (offsetX(offset) << 8));
    }

    static final int tileToPixelY(int offset, int multiplier) {
        return ((layerF[tileTypes[offset] & 0x1F][((multiplier * 4) + 1)] << 8) + (offsetY(offset) << 8));
    }

    static final int tileWidth(int offset, int multiplier) {
        return (layerF[tileTypes[offset] & 0x1F][(multiplier * 4) + 2]) & 0xFF;
    }

    static final int tileHeight(int offset, int multiplier) {
        return ((layerF[tileTypes[offset] & 0x1F][(multiplier * 4) + 2] >> 8)) & 0xFF;
    }

    private static void focusTarget() {
        if (target != null) {
            camX = target.getCenterX();
            camY = target.getCenterY();
            doorDeltaX = target.height >> 8;
            bonusPoints = target.width >> 8;
            camX -= target.height / 2;
            camY -= target.width / 2;
        }
    }

    // Removes every actor of list 3 that overlaps the given one
    static final void hitTestActors(Car other) {
        Car nextActor;
        for (Car actor = nodeBuckets[3]; actor != null; actor = nextActor) {
            // The next node is fetched before releasing, so the walk goes on even if release
            // unlinks the current node.
            nextActor = actor.next;
            if (other != actor && other.overlaps(actor)) {
                releaseActor(3, actor);
            }
        }
    }

    static final void drawBadge(int originX, int originY, int dx, int dy, int bgColor, int value) {
        int border = 4;
        int width = 8;
        int height = 9;
        graphics.setColor(bgColor);

        int x = dx + originX - border;
        int y = dy + originY - border;

        // Draw filled rect
        graphics.fillRect(x, y, width, height);

        // Draw black border
        graphics.setColor(0);
        // The outline spans x-1 to x+width, which wraps the filled area by exactly one pixel.
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        // Draw the value
        graphics.setColor(0xFFFFFF);
        backLayer.drawTextFromStart(graphics, value + "", x + 1, y + 2, 0);
    }
}
