import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable {
    static Sprite font;
    static Sprite altFont;
    static short[][] cellMatrix = new short[3][3];
    static int unitSize = 100;
    /**
     * Fields initialise in textual order, so unitSize is already 100 here: 196608 / 200 = 983.
     */
    static final int wideStep = 196608 / (unitSize * 2);
    static int[] pathX;
    /**
     * 65536 / 200 = 327, a third of wideStep rounded down.
     */
    static final int halfStep = 65536 / (unitSize * 2);
    static int[] pathY;
    static int[] pathAngle;
    static byte[] tileTypes;
    static byte[] tileFlags;
    static int[] layerOffsets;
    static int[] layerSizes;
    public static int[] palette;
    static byte[] mapLayer;
    static byte[] collisionLayer;
    static short[] spriteXs;
    static short[] spriteYs;
    static short[] spriteWidths;
    static short[] spriteHeights;
    static short[] frameOffsets;
    static short[] frameCounts;
    static short[] animFrames;
    static short[] animDelays;
    static int gameState;
    static int frameCounter;
    static int fadeCounter;
    static byte menuState;
    static int menuCursor;
    static String statusText;
    static Image imageHud;
    static Image imageLogo;
    static Sprite effect;
    static boolean hudVisible;
    static int viewWidth;
    static int viewHeight;
    static int pageIndex;
    static Graphics graphics;
    static byte[] flags;
    static byte[] keyStates;
    static int currentLevel;
    static boolean pauseRequested;
    static boolean hidden;
    static boolean painting;
    static long elapsedTicks;
    static long frameTick;
    static long startTime;
    static long lastTime;
    public static boolean paused;
    public static long lastInputTime;
    static boolean forceTransition;
    static boolean loading;
    static int animTick;
    static int animTimer;
    static Image imageTiles;
    static Image imageCars;
    static Image imageFont;
    static Image[] tileImages;
    static Image[] carImages;
    static Image[] iconImages;
    static String[] texts;
    static byte[] missionData;
    static byte missionCount;
    static byte[] eventData;
    static byte eventCount;
    static byte[] dialogData;
    static byte dialogCount;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static boolean dialogOpen;
    static boolean dialogDone;
    static final String textNo;
    static final String textDel;
    public static boolean firstRun;
    static int[][] routes;
    static short[][] objectXs;
    static short[][] objectYs;
    static short[][] objectTypes;
    static short[][] objectStates;
    static short[][] objectTimers;
    static short[][] objectFrames;
    static short[][] objectData;
    static byte[][] zoneMap;
    static byte[][] zoneFlags;
    static byte[] zoneTypes;
    static int unitCount;
    static int cameraY2;
    static byte[] unitTypes;
    static boolean firstFrame;
    static Image[] menuImages;
    static String[] menuTexts;
    static int hintIndex;
    static boolean hintShown;
    static Sprite[] sprites;
    static int idleTicks;
    static int targetX;
    static int targetY;
    static int targetDistance;
    static boolean targetLocked;
    static int spawnX;
    static int spawnY;
    static int spawnTimer;
    static Car selectedCar;
    public static boolean needsExit;
    public static boolean restartPending;
    static boolean messageActive;
    public static int lastDistance;
    public static int bestDistance;
    static Car aimTarget;
    static Car aimTarget2;
    static byte weaponType;
    static byte weaponLevel;
    static byte weaponAmmo;
    static short hitCounter;
    static final int[] damageTable;
    static short comboCount;
    static int hitStreak;
    static long comboTime;
    static Car player;
    static Car activePlayer;
    static final Car tempCar;
    static int carCount;
    static boolean carsLoaded;
    private static int spawnIndex;
    private static int spawnDelay;
    static int policeLevel;
    static byte wantedLevel;
    static byte wantedTimer;
    static boolean missionActive;
    static boolean missionFailed;
    static boolean missionPassed;
    static boolean timerActive;
    static boolean arrowVisible;
    static int missionTimer;
    static int missionTarget;
    private static long missionStart;
    public static final int[] screenCorners;
    static final int[] cornerX;
    static final int[] cornerY;
    static final int[] cornerDist;
    static int arrowX;
    static int arrowY;
    static final byte[] keyCodes;
    static int selectedItem;
    static int hoveredItem;
    private static DataStore saveRecord;
    private static DataStore configRecord;
    static DataStore activeRecord;
    static String[] scoreNames;
    static int[] scoreValues;
    static int scoreCount;
    static int scoreIndex;
    public static int dirtyFlags;
    static int[] hudLayout;
    static int[] meterLayout;
    static int hudCash;
    static int hudHealth;
    static int hudAmmo;
    static int hudWanted;
    static int hudTimer;
    static final int[] heatColors;
    static boolean heatVisible;
    static short[][] trafficX;
    static short[][] trafficY;
    static short[][] trafficDir;
    static short[][] trafficSpeed;
    static int activeLevel;
    static int levelGoal;
    static int levelTime;
    static int levelReward;
    static boolean levelStarted;
    static int cash;
    static int health;
    static int armor;
    static int ammo;
    static int respect;
    static short cashDelta;
    static int shakeX;
    static int shakeY;
    static int shakeTime;
    static int shakePower;
    static short flashTime;
    static boolean flashActive;
    static int messageX;
    static int messageY;
    static String messageText;
    static int messageTime;
    static boolean messageQueued;
    static int messageColor;
    static Car followedCar;
    static int followX;
    static int followY;
    static final Car[] bosses;
    static String missionName;
    static String lastText;
    static int pageCount;
    static int pageTextBase;
    static int pageTextLimit;
    static int pageLines;
    static int pageWidth;
    static int pageHeight;
    private static final byte[] pickupTypes;
    public static int pickupCount;
    public static int pickupTimer;
    private static final Car[] carPool;
    private static int carPoolSize;
    static final Car[] nearbyCars;
    static final int[] nearbyDistances;
    static final int[] collisionPair;
    private static int poolCursor;
    private static int trafficCount;
    private static int pedestrianCount;
    private static int policeCount;
    private static int spawnCursor;
    static int radarRange;
    private static int radarTimer;
    private static final int[] radarPoints;
    private static final Car[] radarCars;
    static final int radarScale;
    static Sprite radarSprite;
    static byte[] roadMap;
    static byte[] buildingMap;
    static byte[] pathMap;
    static int mapCols;
    static int mapRows;
    static int tileSize;
    static int mapOriginX;
    static int mapOriginY;
    static byte[] blockData;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int viewCol;
    static int viewRow;
    private static int[] sortKeys;
    private static int sortCount;
    private static int[] drawOrder;
    private static Car[] drawList;
    static Image backBuffer;
    static Graphics backGraphics;
    static int lastCellX;
    static int lastCellY;
    static int bufferX;
    static int bufferY;
    static int[] dirtyRect;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    private static int fadeX;
    private static int fadeY;
    private static int fadeStep;
    private static int fadeColor;
    private static byte fadeMode;
    private static int cachedTile;
    private static int cachedLayer;
    private static int cachedOffset;
    static Car lastHitCar;
    static final byte[] soundQueue;
    static boolean confirmDelete;
    static boolean exitRequested;

    static {
        byte[] costs = {2, 25, 25, 15, 5, 5, 20, 10, 100, 20, 100, 10};
        imageHud = null;
        graphics = null;
        pauseRequested = false;
        hidden = false;
        painting = false;
        frameTick = 0L;
        startTime = 0L;
        lastTime = 0L;
        forceTransition = false;
        loading = false;
        animTick = 0;
        animTimer = 0;
        scrollSpeed = 0;
        dialogDone = false;
        textNo = new String("no").toUpperCase();
        textDel = new String("del").toUpperCase();
        firstRun = true;
        unitCount = 0;
        cameraY2 = 0;
        firstFrame = true;
        menuImages = new Image[4];
        hintIndex = 0;
        sprites = new Sprite[10];
        selectedCar = null;
        needsExit = false;
        restartPending = false;
        messageActive = false;
        aimTarget = null;
        aimTarget2 = null;
        damageTable = new int[6];
        tempCar = new Car();
        missionTarget = -1;
        screenCorners = new int[]{0, 0, 128, 0, 0, 129, 128, 129};
        cornerX = new int[4];
        cornerY = new int[4];
        cornerDist = new int[4];
        keyCodes = new byte[15];
        selectedItem = -1;
        hoveredItem = -1;
        scoreNames = new String[5];
        scoreValues = new int[5];
        scoreCount = 0;
        scoreIndex = 0;
        hudLayout = new int[]{9449632, 0, 5, 11546800, 5, 5, 11550912, 10, 4};
        meterLayout = new int[]{12599488, 143, 4, 13652144, 147, 4, 14704800, 151, 4, 15757456, 155, 4, 15769808, 159, 1};
        hudCash = -1;
        hudHealth = -1;
        hudAmmo = -1;
        hudWanted = -1;
        hudTimer = 0;
        heatColors = new int[]{10092288, 13434624, 16776960, 16737792, 16711680};
        heatVisible = false;
        activeLevel = -1;
        levelStarted = false;
        messageQueued = true;
        bosses = new Car[3];
        pickupTypes = new byte[5];
        pickupCount = 0;
        pickupTimer = 0;
        carPool = new Car[40];
        nearbyCars = new Car[5];
        nearbyDistances = new int[5];
        collisionPair = new int[2];
        trafficCount = 0;
        pedestrianCount = 0;
        policeCount = 0;
        radarPoints = new int[96];
        radarCars = new Car[16];
        // 100 / 8 = 12.
        radarScale = unitSize / 8;
        dirtyRect = new int[4];
        cachedTile = -1;
        cachedLayer = -1;
        soundQueue = new byte[39];
    }

    static final void changeState(int newState) {
        if (newState == 7) {
            font.useAltPalette();
        }
        // The state being left is kept in frameCounter so the pause menu can return to it with
        // changeState(frameCounter).
        frameCounter = gameState;
        gameState = newState;
        menuState = 0;
        menuCursor = 0;
        cameraY2 = 0;
        hintIndex = 0;
        if (newState == 6 || newState == 12) {
            System.currentTimeMillis();
        }
        // graphics is null until the first paint, as when the constructor calls changeState(1).
        if (graphics != null) {
            stopShake();
        }
    }

    /**
     * Unlike changeState, this keeps frameCounter, menuState and menuCursor, so screens opened
     * from the pause menu can still resume the paused state.
     */
    static final void setState(int newState) {
        gameState = newState;
        if (graphics != null) {
            stopShake();
        }
    }

    // gets rendered 8 times per second unless busy
    final void updateState() {
        switch (gameState) {
            case -1:
                resetUnitLists();
                imageHud = null;
                break;
            case 1:
                updateStartup();
                break;
            case 3:
                drawMainMenu();
                break;
            case 4:
                drawSplash();
                break;
            case 5:
                updateMenu();
                break;
            case 6:
                updateLoadGame();
                break;
            case 7:
                renderFrame();
                break;
            case 9:
                updateMenu2();
                break;
            case 11:
                drawResultScreen();
                break;
            case 12:
                cleanupStage();
                break;
            case 13:
                drawSplash2();
                break;
            case 14:
            case 15:
                updateOptions();
                break;
            case 16:
                loadScreenAssets();
                break;
            case 17:
                updateMenuInput();
                break;
            default:
                // An unknown state becomes -1, which stops the run loop.
                changeState(-1);
                break;
        }
    }

    static final void drawMainMenu() {
        clearScreen();
        font.setPalette(0);
        font.drawLocalized(graphics, 1, 64, 75, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(0xffffff);
        graphics.drawLine(34, 80, 94, 80);
        // (frameTick & 4) flips every 4 ticks, so the selected entry alternates palettes about
        // every half second at 8 frames per second.
        int selected = menuCursor == 0 && (frameTick & 4L) == 0L ? 1 : 0;
        font.setPalette(selected);
        // The labels swap with the cursor. With cursor 0 the lines show strings 12 and 11; with
        // cursor 1 they show 10 and 13.
        font.drawLocalized(graphics, 12 - menuCursor * 2, 64, 95, Graphics.HCENTER | Graphics.VCENTER);
        int idk = menuCursor == 1 && (frameTick & 4L) == 0L ? 1 : 0;
        font.setPalette(idk);
        font.drawLocalized(graphics, 11 + menuCursor * 2, 64, 110, Graphics.HCENTER | Graphics.VCENTER);
        font.setPalette(0);
        drawSoftKeys(21, -1, -1);

        // There are only two entries, so either direction toggles the cursor.
        if (flags[3] < 0 || flags[9] < 0) {
            menuCursor ^= 1;
        }

        // Input is handled after drawing, so the new state first appears on the next frame.
        if (flags[6] < 0 || flags[13] < 0) {
            confirmDelete = (menuCursor == 0);
            saveGame(true);
            selectMenu(0);
            changeState(4);
        }
    }

    static final void drawSplash() {
        // Within 30 ticks, about 3.75 s, of lastInputTime, selectMenu(0) is called whenever the
        // MIDI player is idle and exitRequested is false.
        if (!MidiPlayerThread.isPlaying() && frameTick < lastInputTime + 30L && !exitRequested) {
            selectMenu(0);
            forceTransition = false;
        }
        clearScreen();

        // Rows 0 to 79 blend the first colour toward the second with weight i*255/80, from 0 to
        // 251. Rows 80 to 159 blend toward the third with weight falling from 255 to 3.
        for (int i = 0; i < 160; i++) {
            if (i < 80) {
                graphics.setColor(blendColor(16763014, 15502240, i * 255 / 80));
            } else {
                graphics.setColor(blendColor(16763014, 14570785, (160 - i) * 255 / 80));
            }
            graphics.drawLine(0, i, 128, i);
        }
        graphics.drawImage(imageLogo, 28, 56, Graphics.TOP | Graphics.LEFT);
        int selected = ((frameTick & 4L) == 0L) ? 1 : 0;
        font.setPalette(selected);
        font.drawLocalized(graphics, 2, 64, 129, Graphics.HCENTER | Graphics.TOP);

        if (flags[6] < 0) {
            fadeCounter = -1;
            changeState(5);
        }
    }

    static final void updateMenu2() {
        // Repaints the paused game behind the menu and darkens every second row. needsExit is
        // cleared, so that flag triggers this only once.
        if (restartPending || (needsExit && menuState != 0)) {
            renderFrame();
            resetClip();
            graphics.setColor(0x000000);
            int y = 0;
            while (y < 160) {
                graphics.drawLine(0, y, 128, y);
                y += 2;
            }
            graphics.fillRect(0, 160 - 17, 128, 17);
            needsExit = false;
        }

        if (menuState != 0 && menuState != 4) {
            drawGradientBar(24, 44, 104, 116);
            int i = 1;
            while (i < 6) {
                graphics.setColor(0x36, 0x14, 0x39);
                graphics.drawLine(24, 44 + i * 12, 103, 44 + i * 12);
                graphics.setColor(0xed, 0x9b, 0xb2);
                graphics.drawLine(24, 45 + i * 12, 103, 45 + i * 12);
                i++;
            }
            font.setPalette(1);
            drawSoftKeys(137, -1, 138);
        }

        switch (menuState) {
            // Entry step: dims the screen once, and state 1 runs from the next frame.
            case 0:
                menuCursor = 0;
                menuState = 1;
                resetClip();
                graphics.setColor(0x000000);
                int y = 0;
                while (y < 160) {
                    graphics.drawLine(0, y, 128, y);
                    y += 2;
                }
                graphics.fillRect(0, 160 - 17, 128, 17);
                flagExit();
                return;
            case 1:
                int y2 = 0;
                while (y2 < 6) {
                    if (y2 == menuCursor) {
                        font.setPalette(0);
                    } else {
                        font.setPalette(1);
                    }
                    // Entry 2 uses palette 3 and the cursor steps over it under the same lastText
                    // test.
                    if (y2 == 2 && lastText == "") {
                        font.setPalette(3);
                    }
                    String hexy = ResourceReader.getString(1 + y2);
                    if (y2 == 1) {
                        hexy = new StringBuffer()
                                .append(hexy)
                                .append(ResourceReader.getString(7 + (confirmDelete ? 1 : 0)))
                                .toString();
                    }
                    font.drawTextFromStart(graphics, hexy, 64, 48 + y2 * 12, Graphics.HCENTER | Graphics.TOP);
                    y2++;
                }

                if (flags[3] < 0) {
                    menuCursor--;
                    // Upward wraps 0 to 5; downward the modulo wraps 5 to 0.
                    if (menuCursor < 0) {
                        menuCursor = 5;
                    }

                    if (menuCursor == 2 && lastText == "") {
                        menuCursor--;
                    }
                }
                if (flags[9] < 0) {
                    menuCursor++;
                    menuCursor %= 6;

                    if (menuCursor == 2 && lastText == "") {
                        menuCursor++;
                    }
                }
                if (flags[14] < 0) {
                    menuCursor = 0;
                    menuState = 4;
                }
                // Entry 1 is a toggle: fire, left soft key, left or right flip confirmDelete
                // instead of opening it.
                if (menuCursor == 1) {
                    if (flags[6] >= 0 && flags[13] >= 0 && flags[5] >= 0 && flags[7] >= 0) {
                        break;
                    }
                    confirmDelete = !confirmDelete;
                    return;
                }
                if (flags[6] >= 0 && flags[13] >= 0) {
                    break;
                }
                // State 4 acts on menuCursor on the next frame.
                menuState = 4;
                return;
            case 4:
                switch (menuCursor) {
                    case 0: // resume
                        // Marks every dirty bit and resets lastCellX/Y before returning to the
                        // state saved in frameCounter.
                        dirtyFlags |= 0xff;
                        lastCellX = -1;
                        lastCellY = -1;
                        changeState(frameCounter);
                        font.setPalette(1);
                        needsExit = false;
                        return;
                    case 2:
                        setState(11);
                        pageIndex = 0;
                        return;
                    case 3:
                        setState(14);
                        menuState = 0;
                        return;
                    // fadeCounter holds the state to enter if confirmed: 12 for entry 4 and -1 for
                    // entry 5, which ends the app.
                    case 4:
                        menuState = 5;
                        fadeCounter = 12;
                        // The prompt opens on the second choice.
                        menuCursor = 1;
                        return;
                    case 5:
                        menuState = 5;
                        fadeCounter = -1;
                        menuCursor = 1;
                        return;
                    default:
                        return;
                }
            case 5: // confirmation prompt
                font.setPalette(1);
                font.drawLocalized(graphics, 10, 64, 49, Graphics.HCENTER | Graphics.TOP);
                font.setPalette(menuCursor);
                // Cursor 0 shows strings 40 and 39; cursor 1 shows 38 and 41.
                font.drawLocalized(graphics, 40 - menuCursor * 2, 64, 73, Graphics.HCENTER | Graphics.TOP);
                font.setPalette(menuCursor ^ 1);
                font.drawLocalized(graphics, 39 + menuCursor * 2, 64, 85, Graphics.HCENTER | Graphics.TOP);
                if (flags[3] < 0 || flags[9] < 0) {
                    menuCursor ^= 1;
                }
                if (flags[6] < 0 || flags[13] < 0) {
                    if (menuCursor == 0) {
                        // changeState leaves menuState at 0, and fadeCounter is then reused as 5.
                        changeState(fadeCounter);
                        forceTransition = true;
                        fadeCounter = 5;
                    } else {
                        // State 0 dims again and rebuilds the menu.
                        menuState = 0;
                        fadeCounter = -1;
                    }
                }
                if (flags[14] < 0) {
                    menuState = 0;
                    fadeCounter = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    static final void drawResultScreen() {
        clearScreen();
        font.setPalette(3);
        font.drawTextFromStart(
                graphics,
                new StringBuffer()
                        .append(ResourceReader.getString(42))
                        .append(" ")
                        .append(activeLevel + 1)
                        .toString(),
                64, 30, Graphics.HCENTER | Graphics.VCENTER
        );
        font.setPalette(1);
        font.drawLocalizedWrapped(graphics,
                pageTextBase + pageIndex, 64, 80,
                Graphics.HCENTER | Graphics.VCENTER, 124
        );

        // pageTextLimit is the id of the last page, inclusive. At it the down arrow hides and down
        // stops advancing.
        int atEnd = pageTextBase + pageIndex >= pageTextLimit ? 1 : 0;

        if (pageIndex != 0) {
            // animTick % 6 / 2 runs 0,0,1,1,2,2, bobbing the arrows by up to 2 pixels.
            drawOutlinedDiamond(64, 10 - animTick % 6 / 2, -7,
                    0xffffff, 0xff0000
            );
        }
        if (atEnd == 0) {
            drawOutlinedDiamond(64, 160 - 10 + animTick % 6 / 2, 7,
                    0xffffff, 0xff0000
            );
        }
        ++animTick;
        drawSoftKeys(-1, -1, 138);
        if (flags[14] < 0) {
            dirtyFlags |= 0xff;
            // needsExit makes the pause menu repaint the game behind it. menuState 1 skips its
            // entry step.
            needsExit = true;
            setState(9);
            fadeCounter = -1;
            menuCursor = 0;
            menuState = 1;
        }
        if (flags[3] < 0) {
            --pageIndex;
            if (pageIndex < 0) {
                pageIndex = 0;
            }
        }
        if (flags[9] < 0 && atEnd == 0) {
            ++pageIndex;
        }
    }

    GameState() {
        flags = new byte[15];
        keyStates = new byte[15];
        // unmapped keycodes
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = -1;
        }
        // The values follow the keypad layout: right 0, up 4, left 8, down 12, and the diagonals
        // '3', '1', '7', '9' at 2, 6, 10, 14. That is 4 per quarter turn, counter-clockwise from
        // right.
        keyCodes[7] = 0;
        keyCodes[5] = 8;
        keyCodes[3] = 4;
        keyCodes[9] = 12;
        keyCodes[4] = 2;
        keyCodes[2] = 6;
        keyCodes[8] = 10;
        keyCodes[10] = 14;

        changeState(1);
        // Overwrites the state changeState(1) just saved, so there is no previous state at
        // startup.
        frameCounter = -1;
        fadeCounter = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void resume() {
        if (pauseRequested) {
            pauseRequested = false;
            Display.getDisplay(GloftGANG.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        pauseRequested = true;
    }

    public final void exitApp() {
        // The run loop sees the negative state at its next check and destroys the app.
        gameState = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    public final void hideNotify() {
        Thread.yield();
        if (MidiPlayerThread.isPlaying()) {
            // Remembered so showNotify restarts the music.
            paused = true;
        }

        flagExit();
        // Clearing keys keeps a key from staying held if its release comes while hidden.
        clearKeys();

        hidden = true;

        // Moves the cursor to the second choice, so an interrupted prompt reopens on it.
        if ((gameState == 3) || (menuState == 5)) {
            menuCursor = 1;
        }
        // Idle gameplay that loses focus opens the pause menu, and needsExit makes it repaint the
        // game underneath.
        if ((gameState == 7) && isIdle() && idleTicks > 1) // play
        {
            needsExit = true;
            changeState(9);
            return;
        }
        if (gameState == 9) {
            needsExit = true;
            return;
        }
        if ((gameState == 6) || (gameState == 12)) {
            dirtyFlags = 255;
        }
    }

    public final void showNotify() {
        Thread.yield();
        clearKeys();

        hidden = false;

        // Restarts drawSplash's 30-tick music window.
        lastInputTime = frameTick;
        if (paused && (gameState == 4 || gameState == 5)) {
            forceTransition = true;
        } else if (paused && gameState != 9) {
            selectMenu(MidiPlayerThread.playingTrack);
        }
        paused = false;

        if (gameState != 9) {
            needsExit = false;
        }
        // A pending pause-menu action is dropped, and state 0 rebuilds the menu.
        if (gameState == 9 && menuState == 4) {
            menuState = 0;
        }
        // Makes the pause menu repaint the game behind it.
        restartPending = true;
        dirtyFlags = 255;
    }

    public final void run() {
        try {
            loadResources();
            // Any negative state, whether from exitApp, a failure or an unknown state, ends the
            // loop.
            while (gameState >= 0) {
                Thread.yield();
                // While hidden the loop keeps spinning with yield but paints nothing.
                if (hidden) {
                    continue;
                }
                elapsedTicks = System.currentTimeMillis();
                repaintFrame();
                long elapsedFrame;
                // Busy-waits until 125 ms have passed since the frame began, capping the rate at 8
                // frames per second. A slower frame is followed at once by the next.
                do {
                    elapsedFrame = System.currentTimeMillis() - elapsedTicks;
                    Thread.yield();
                } while (elapsedFrame < 125L);
            }
        } catch (Exception ex) {
            gameState = -1;
        }
        GloftGANG.instance.destroyApp(true);
    }

    final void repaintFrame() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    final void paintFrame(Graphics g) {
        // paint can arrive both from serviceRepaints and from the system. This guard drops an
        // overlapping call instead of running updateState twice.
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }

        // frameTick, which drives blinking and the splash input window, stands still while state 9
        // or 7 is shown with needsExit set.
        if (gameState != 9 && gameState != 7 || !needsExit) {
            frameTick += 1L;
        }

        try {
            // Static drawing helpers use this field, so they only work during paint.
            graphics = g;
            updateState();
        } catch (Exception ex) {
            gameState = -1;
        }

        // Keys are sampled after the update, so updateState always reads the flags sampled at the
        // end of the previous frame.
        updateKeys();
        painting = false;
    }

    public static final void drawSoftKeys(int keyLeft, int keyMid, int keyRight) {
        if (keyMid >= 0) {
            resetClip();
            font.setPalette(1);
            font.drawLocalized(graphics, keyMid, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
        }
        // Left and right labels use the current palette. Only the middle label sets palette 1 and
        // resets the clip.
        if (keyLeft >= 0) {
            font.drawLocalized(graphics, keyLeft, 2, 160, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (keyRight >= 0) {
            font.drawLocalized(graphics, keyRight, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected final void keyPressed(int id) {
        byte key = this.mapKey(id);
        // A positive count means the key is already held, so a second press event before its
        // release is ignored.
        if (keyStates[key] > 0) {
            return;
        }
        // A negative value is a release not yet copied into flags. A new press discards it and
        // counts again from 1.
        if (keyStates[key] < 0) {
            keyStates[key] = 0;
        }
        if (keyStates[key] < 126) {
            keyStates[key]++;
        }
    }

    /**
     * Repeats are ignored; updateKeys counts how long a key is held.
     */
    protected final void keyRepeated(int id) {
    }

    protected final void keyReleased(int id) {
        byte key = this.mapKey(id);
        // Negating keeps the held count but marks it released. flags sees the negative value at
        // the next updateKeys, and menus act on flags < 0, so most keys trigger when released.
        if (keyStates[key] > 0) {
            keyStates[key] *= -1;
        }
    }

    // translates a device key code into an index into keyStates
    final byte mapKey(int id) {
        // getGameAction may throw for codes the device does not know. The exception is swallowed
        // so the raw code checks below still run.
        try {
            int code = getGameAction(id);
            if (code == UP) {
                return 3;
            }
            if (code == LEFT) {
                return 5;
            }
            if (code == RIGHT) {
                return 7;
            }
            if (code == DOWN) {
                return 9;
            }
            if (code == FIRE) {
                return 6;
            }
        } catch (Exception ex) {
        }
        // Raw values 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN.
        if (id == 1) {
            return 3;
        }
        if (id == 2) {
            return 5;
        }
        if (id == 5) {
            return 7;
        }
        if (id == 6) {
            return 9;
        }
        if (id == 35) {
            return 12;
        }
        if (id == 42) {
            return 11;
        }
        // '0' to '9' map to slots 1 to 10. '2', '4', '6', '8' and '5' share slots with up, left,
        // right, down and fire, so the keypad doubles as a direction pad.
        if (id == 48) {
            return 1;
        }
        if (id == 49) {
            return 2;
        }
        if (id == 50) {
            return 3;
        }
        if (id == 51) {
            return 4;
        }
        if (id == 52) {
            return 5;
        }
        if (id == 53) {
            return 6;
        }
        if (id == 54) {
            return 7;
        }
        if (id == 55) {
            return 8;
        }
        if (id == 56) {
            return 9;
        }
        if (id == 57) {
            return 10;
        }
        if (id == -6) {
            return 13;
        }
        if (id == -7) {
            return 14;
        }
        // Slot 0 collects every unrecognised key. keyStates and flags are sized 15 to cover slots
        // 0 to 14.
        return 0;
    }

    // copies key states into flags for this frame; soft keys (13, 14) fire only once per press
    final void updateKeys() {
        // currentLevel ends as the last slot, in slot order, whose count was exactly 1, meaning
        // pressed since the previous frame. It is -1 when there is none.
        currentLevel = -1;
        for (int i = 0; i < 15; ++i) {
            flags[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    if (keyStates[i] == 1) {
                        currentLevel = i;
                    }
                    ++keyStates[i];
                    // Example: a press sets 1, this frame stores -2, the next frame copies -2 into
                    // flags and resets the slot to 0. A held soft key produces no further press
                    // event, so it acts exactly once.
                    if (i >= 13) {
                        keyStates[i] *= -1;
                    }
                }
            }
        }
    }

    static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            flags[i] = 0;
            keyStates[i] = 0;
        }
    }
}
