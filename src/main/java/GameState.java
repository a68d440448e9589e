/*
 * Runs the whole game on one full-screen MIDP Canvas. run() loads resources, then repaints at most
 * once per 125 ms. Each paint advances frameTick, dispatches on gameState through updateState, and
 * then copies keyStates into flags with updateKeys. Almost all state is static and shared by the
 * menus, the stepwise level load and teardown, and the in-game frame. renderFrame runs play in a
 * fixed order: camera, spawners, mission script, player input, actors, then world and HUD drawing.
 * Actors come from a 40-entry pool held in five linked lists, tiles are cached in a 140x140
 * wrap-around image, and progress lives in one RecordStore record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {
    /**
     * Main text font. Screens pick a colour set with setPalette before each draw, and
     * changeState(7) switches it to useAltPalette.
     */
    static SpriteFont font;
    /**
     * Second font, loaded with charSpacing 0. It draws the HUD numbers: money, ammo, health, speed
     * and the badge digits.
     */
    static SpriteFont backLayer;
    /**
     * Three wreck animation slots. Index 0 holds the current animation step, or -1 when the slot
     * is free; indexes 1 and 2 are passed as the drawing position. renderFrame advances the step
     * on each live frame and frees the slot at the end of the animation.
     */
    static short[][] wreckEffects = new short[3][3];
    /**
     * Scale used in speed and timing arithmetic. It divides the crosshair step, the blast push and
     * effectTickDivisor (100 / 8 = 12).
     */
    static int speedDivisor = 100;
    /**
     * Fields initialise in textual order, so speedDivisor is already 100 here: 196608 / 200 = 983.
     */
    static final int laneSpeed = 196608 / (speedDivisor * 2);
    /**
     * Unit speeds from level table intTables[1]. initUnit passes speedTable[frameSet], with
     * frameSet 0 for calm units and 1 for aggressive ones; spawnWave passes speedTable[0].
     */
    static int[] speedTable;
    /**
     * 65536 / 200 = 327, a third of laneSpeed rounded down.
     */
    static final int walkSpeed = 65536 / (speedDivisor * 2);
    static int[] wantedGains;
    /**
     * Progress needed per wanted level. applyAction raises the level when wantedProgress reaches
     * wantedThresholds[level]. reduceWantedProgress lowers it while progress is below
     * wantedThresholds[level - 1].
     */
    static int[] wantedThresholds;
    /**
     * Weights for the walker type roll in initUnit. The roll subtracts the entries in order until
     * it goes negative, and the index reached picks the type.
     */
    static byte[] unitTypeWeights;
    /**
     * Percent chances that a new walker is set to mode 6 towards the player, indexed by
     * playerRating scaled to the array length.
     */
    static byte[] attackChances;
    /**
     * aggressionPct for each wanted level: the largest share, in percent, of aggressive units a
     * spawner may add to its list.
     */
    static int[] wantedAggression;
    /**
     * Half-length of the aggressionCycle for each wanted level. The cycle runs from this value
     * down past its negative.
     */
    static int[] aggressionCycleStarts;
    /**
     * Squared distance per actor list beyond which updateActors drops a free-roaming actor.
     * spawnWalker also only picks points inside cullDistances[2].
     */
    public static int[] cullDistances;
    static byte[] weaponMissChance;
    /**
     * Refill value per weapon slot for the low 16 bits of weaponAmmo, applied on the first pickup
     * and on each reload.
     */
    static byte[] magazineSizes;
    static short[] weaponFireDelay;
    static short[] reloadTimes;
    static short[] playerWeaponRange;
    static short[] enemyWeaponRange;
    static short[] weaponInterval;
    /**
     * Random spread per weapon slot that spawnEffect adds to each direction component of a shot
     * owned by the player.
     */
    static short[] actorSpeeds;
    /**
     * Base damage per weapon slot. tryHitEffect divides it by the shot's age, with 100 as the
     * smallest divisor.
     */
    static short[] weaponDamage;
    /**
     * Random spread per weapon slot for shots owned by any actor other than the player.
     */
    static short[] armorValues;
    /**
     * Screen state dispatched by updateState. Any negative value makes run() leave its loop and
     * destroy the application.
     */
    static int gameState;
    /**
     * State that was current before the last changeState. setState leaves it alone, so the pause
     * menu can still resume that state.
     */
    static int previousState;
    /**
     * Overloaded helper value: the main menu row to restore, the state a confirmation leads to, or
     * the state cleanupStage moves to when it ends. -1 means none.
     */
    static int fadeCounter;
    /**
     * Sub-state of the current screen (set-up, running, acting, confirming). During loading and
     * cleanup it also counts sub-steps. changeState resets it to 0.
     */
    static byte cursor;
    /**
     * Selected row or page of the current screen.
     */
    static int menuCursor;
    /**
     * Question drawn above the two confirmation rows of the main menu. "" when no question is
     * shown.
     */
    static String promptText;
    static Image splashImage;
    static Image imageLogo;
    static SpriteFont spriteSheet;
    /**
     * Set by saveGame when mission slot 0 is completed, which makes the main menu start on row 1
     * and offer the extra row. drawMissionResult also uses it to mark that a result has already
     * been saved.
     */
    static boolean compactMenu;
    static int menuTextBase;
    static int menuRowCount;
    /**
     * Briefing page shown by updateMissionBriefing, counted from pageTextBase.
     */
    static int pageIndex;
    static Graphics graphics;
    /**
     * Key snapshot for this frame, copied from keyStates by updateKeys. A positive value counts
     * frames held, a negative value marks a release seen this frame, and 0 means idle. Most menus
     * act on negative values, that is, on release.
     */
    static byte[] flags;
    /**
     * Live key slots written by the key callbacks, in slots from mapKey: 3 up, 5 left, 7 right, 9
     * down, 6 fire, 11 star, 12 pound, 13 and 14 the soft keys. Digit keys 0 to 9 take slots 1 to
     * 10.
     */
    static byte[] keyStates;
    static int lastNewKey;
    /**
     * Set by pause(). resume() clears it and shows the canvas again if it is not shown.
     */
    static boolean pauseRequested;
    /**
     * True between hideNotify and showNotify. While it is set the run loop only yields and
     * paintFrame returns at once.
     */
    static boolean hidden;
    /**
     * Guard that stops paintFrame from running inside itself.
     */
    static boolean painting;
    /**
     * Time at which the current frame started. It is used for the 125 ms frame pacing and for the
     * 200 ms camera-lead pause after the player changes direction.
     */
    static long frameStartTime;
    /**
     * Frame counter, one per paint. Many blinking effects test its low bits; for example
     * (frameTick & 4) is clear in 4 of every 8 frames.
     */
    static long frameTick;
    /**
     * Timer for the key badges drawn around the player in the first missions. It grows 125 per
     * drawn frame, and resetSettings sets it back to 0.
     */
    static long badgeTimer;
    static long lastShotFrame;
    /**
     * Set when music was playing as the canvas was hidden, so that showNotify can restart the
     * track.
     */
    public static boolean paused;
    /**
     * Frame at which the canvas was last shown again. The title and menu screens restart music
     * only within 30 frames of it.
     */
    public static long lastInputTime;
    /**
     * Makes the main menu restart music on its next frame, whatever the 30-frame window says.
     */
    static boolean forceTransition;
    /**
     * While set, state 15 shows the two intro texts instead of the credit pages.
     */
    static boolean playingIntro;
    /**
     * Counter for the bobbing page arrows. animTick % 6 / 2 moves them by 0 to 2 pixels.
     */
    static int animTick;
    /**
     * Intro progress in state 15, raised by 70 per frame. Above 5500, about 79 frames later, the
     * links screen opens.
     */
    static int animPhase;
    static Image imageMenuBg;
    static Image imageGameBg;
    static Image imageOverlay;
    /**
     * Images for link pages 0 to 3 and for the two four-item lists. loadLinksScreen loads them and
     * updateLinksScreen drops them when the screen is left.
     */
    static Image[] linkPageImages;
    static Image[] listAIcons;
    static Image[] listBIcons;
    /**
     * The 13 link property values read by loadAppProperties. null means absent, blank or cleared
     * by the "no link" value.
     */
    static String[] appProps;
    /**
     * Page ids of the links screen in display order. The first linkPageCount entries are valid.
     */
    static byte[] linkPages;
    static byte linkPageCount;
    /**
     * Indexes 0 to 3 of the listed entries of the first item list, which come from properties 5 to
     * 8; listAItemCount of them are valid. listBItems does the same for properties 9 to 12.
     */
    static byte[] listAItems;
    static byte listAItemCount;
    static byte[] listBItems;
    static byte listBItemCount;
    /**
     * Position in linkPages of the shown page. cursor holds the page id itself.
     */
    static int linkPageIndex;
    /**
     * Highlighted row of an item-list page, kept between 0 and the item count minus one.
     */
    static int itemIndex;
    /**
     * Top of the first item row, stored by drawItemList for the highlight box.
     */
    static int itemListY;
    /**
     * True when at least one link page exists. It adds the extra main menu row at logical index 2.
     */
    static boolean linksEnabled;
    /**
     * Selects link page 7, with imageGameBg and imageOverlay, in place of page 6.
     */
    static boolean extendedMode;
    static final String NO_LINK_VALUE;
    static final String HIDDEN_VALUE;
    /**
     * Saved flag. While it is true the links row blinks a marker; opening the links screen clears
     * it and saves.
     */
    public static boolean linksUnseen;
    /**
     * Road graph per map cell, 7 ints per node: x and y in pixels, direction bits, two words of
     * packed bytes, then the links for directions 0 and 1 and the links for directions 2 and 3.
     * Directions are 0 right, 1 up, 2 left and 3 down, with two bits each. A link is node index |
     * cell << 8, or -1 when absent.
     */
    static int[][] roadNodes;
    /**
     * Per cell type, three shorts per start point: x offset, y offset and facing. startLevel reads
     * them.
     */
    static short[][] startPositions;
    /**
     * Per cell type, 5 shorts per decoration, drawn from spriteSheets[5] by drawDecorations.
     */
    static short[][] decorations;
    /**
     * Per cell type, 4 shorts per entry: x, y, kind with mark bit 0x80, and a cell filter.
     * spawnFromRecords spawns them into list 0.
     */
    static short[][] gateRecords;
    /**
     * Per cell type, 3 shorts per entry: x, y, then the mode in the low byte, facing above it and
     * mark bit 0x4000. spawnFromRecords spawns them into list 3.
     */
    static short[][] barrierRecords;
    /**
     * Per cell type, walker route points of 5 shorts each, read through Car.pathNodeX and
     * Car.pathNodeY.
     */
    static short[][] pathNodes;
    static short[][] cellPoints;
    /**
     * Per cell type, 3 shorts per blinking decoration.
     */
    static short[][] cellDecorations;
    /**
     * Route tables indexed by an actor's stats[2]. Objective 6 is met once the target's stats[15]
     * reaches the end of its route.
     */
    static byte[][] routes;
    static byte[][] scripts;
    /**
     * Level defaults from block 9 of "/b". Entries 0 to 3 are the resource indexes of map cells,
     * tile data, tile layer and tiles; 4 is the mission table base. Entries 5 and 6 are the start
     * cell and point, 7 and 8 the arrest cell and point, and 9 and 10 the death cell and point.
     */
    static byte[] defaults;
    /**
     * Cap on the speed used for the camera lead in followTarget, taken from Car.speedTable[2][6].
     */
    static int maxLeadSpeed;
    /**
     * Step counter of the loading and cleanup sequences. During start-up pumpFrame raises it for
     * the progress bar.
     */
    static int loadStep;
    /**
     * Temporary bit set of palettes used by each frame. loadSpriteSheet builds it for an
     * alt-format sheet and clears it after caching.
     */
    static byte[] framePaletteMasks;
    /**
     * True until loadResources finishes. pumpFrame acts only while it is set, and loadLevel
     * switches the text bank back only while it is clear.
     */
    static boolean loading;
    /**
     * Portraits 0 to 2 loaded at start-up. The dialogue banner draws menuImages[portraitIndex].
     */
    static Image[] menuImages;
    /**
     * Seven strings read from text bank 2 at start-up. They hold three title and body pairs for
     * state 14, plus the bottom hint in labels[6].
     */
    static String[] labels;
    /**
     * Extra progress, counted together with loadStep by the loading and cleanup screens.
     */
    static int waitSteps;
    /**
     * True for the frame in which an aggressive unit is visible. applyAction ignores every action
     * while it is false.
     */
    static boolean crimeWitnessed;
    /**
     * Ten sprite sheet slots. Slots 0 to 2 are loaded at start-up and slots 3 to 8 with each
     * level; loadSpriteSheet skips any slot that is already filled.
     */
    static SpriteFont[] spriteSheets;
    /**
     * Frames since the current banner, death, arrest or result panel started. It drives their
     * opening animations and timeouts, and advances once per live frame.
     */
    static int panelTimer;
    /**
     * Frames since the last shot or aim. A shot sets it to -30, and the aim pose drops once it
     * passes 30, which is 61 frames after firing.
     */
    static int attackCooldown;
    static int gameOverPhase;
    /**
     * Frames the current sight has been shown, passed to the sight drawing.
     */
    static int aimFrames;
    static boolean shotFired;
    /**
     * Add these to a world pixel position to get a screen position: -viewX, and -viewY + 14 to
     * leave room for the HUD band.
     */
    static int screenOffsetX;
    static int screenOffsetY;
    /**
     * Screen shake counter: 14 after startShake, -1 when off.
     */
    static int shakeTimer;
    /**
     * Actor whose key badges are drawn. It is cleared when its badge time runs out.
     */
    static Car badgeCar;
    /**
     * While set, the game frame is drawn without advancing anything, as a still background for the
     * pause menu.
     */
    public static boolean repaintBehindMenu;
    /**
     * Set by showNotify so the next pause menu frame and the next renderFrame redraw everything
     * once.
     */
    public static boolean restartPending;
    /**
     * Set when the player leaves a car, so renderFrame pulls the view back around the player.
     */
    static boolean cameraResetPending;
    /**
     * Current shake translation, applied around the world drawing only.
     */
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    /**
     * The Car the player controls: either the walker or the car it drives.
     */
    static Car player;
    /**
     * The on-foot Car, kept aside while the player starts a level inside a car.
     */
    static Car pedestrian;
    /**
     * Where and how the next level start places the player: start point and cell into
     * startPositions and, when startCarMode >= 0, a car with that mode and startCarHealth.
     */
    static byte startPoint;
    static byte startCell;
    static byte startCarMode;
    static short startCarHealth;
    /**
     * Six weapon slots; applyPickup describes the packing. resetSettings sets slot 0 to -1 and the
     * others to 0.
     */
    static final int[] weaponAmmo;
    /**
     * Health carried between level starts. It is saved in a single byte.
     */
    static short playerHealth;
    static int playerTimer;
    static long endingStartTime;
    /**
     * Current target of the sight. For weapon slot 5 it is the crosshair Car.
     */
    static Car aimTarget;
    /**
     * Nearest car the walking player can enter.
     */
    static Car enterableCar;
    /**
     * Car used only as a movable aim point for weapon slot 5.
     */
    static final Car crosshair;
    /**
     * Wanted level 0 to 5, drawn as five icons.
     */
    static int wantedLevel;
    static boolean levelEnded;
    /**
     * Progress through the wanted levels, compared with wantedThresholds.
     */
    private static int wantedProgress;
    /**
     * Set to -2000 when the level rises, which makes the icons blink while it stays negative. Once
     * it is positive again it drains wantedProgress by one unit per 400.
     */
    private static int wantedDecay;
    /**
     * Kept within 0..999999999 by addMoney and by saveGame.
     */
    static int money;
    static byte unusedSaveByte;
    /**
     * Score of 0 to 100 from money and completed missions, recomputed on every save.
     */
    static byte playerRating;
    /**
     * True while walking. updatePlayer then uses updatePlayerControl instead of handlePlayerInput.
     */
    static boolean playerOnFoot;
    static boolean playerDead;
    static boolean reloadPending;
    /**
     * False while the player walks to a car, is knocked back or starts inside a car. Direct input
     * is ignored then.
     */
    static boolean playerInControl;
    static boolean playerArrested;
    /**
     * Cell type under the player. spawnWalker uses it as the fallback route table.
     */
    static int playerCellType;
    /**
     * Last region id announced. -1 forces the first announcement.
     */
    static int lastRegion;
    private static long lastShotTime;
    /**
     * Pixel offsets from (viewX, viewY) of the four view corners that updateTiles samples: (0,0),
     * (128,0), (0,129) and (128,129).
     */
    public static final int[] cornerOffsets;
    /**
     * Cell type, previous cell and current cell under each of the four view corners.
     */
    static final int[] cornerCellTypes;
    static final int[] prevCornerCells;
    static final int[] cornerCells;
    /**
     * Player position rounded down to a whole map cell. It is the origin used for minimap dots.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * Direction on the 16-step scale for each key slot, or -1. The constructor fills it.
     */
    static final byte[] keyCodes;
    /**
     * menuImages index drawn in the banner, or -1 for none.
     */
    static int portraitIndex;
    /**
     * Frames left of the band shown after a mission result is saved.
     */
    static int flashTimer;
    /**
     * Sprites over spriteSheets 3 and 6, made at level load: small and large HUD icons.
     */
    private static Sprite smallNumbers;
    private static Sprite bigNumbers;
    /**
     * Sprite over spriteSheets[4], used for mission and zone markers.
     */
    static Sprite effect;
    /**
     * Message queue of at most 5 entries. Kind 0 shows in the top bar and kind 1 centred in the
     * play area.
     */
    static String[] messages;
    static int[] messageKinds;
    static int messageCount;
    /**
     * Frames the front message has been shown. After 15 the next message replaces it.
     */
    static int messageTimer;
    /**
     * HUD parts to redraw: 1 message or money, 2 health or speed, 4 weapon, 8 minimap, 16 wanted
     * icons, 32 objective bar, and 255 means all of them. Bit 65536 lasts one extra frame.
     */
    public static int dirtyFlags;
    /**
     * Top HUD bands as colour, y, height triples covering y 0-5, 5-10 and 10-14.
     */
    static int[] topBands;
    /**
     * Bottom HUD bands as colour, y, height triples running from y 143 to 160.
     */
    static int[] bottomBandColors;
    /**
     * Minimap dot: the requested position and colour, plus the last drawn position, so that a move
     * forces a redraw. Colour 0 means no dot.
     */
    static int drawnDotX;
    static int drawnDotY;
    static int minimapDotX;
    static int minimapDotY;
    static int minimapDotColor;
    /**
     * The five segment colours of the speedometer bar.
     */
    static final int[] heatColors;
    /**
     * Set by script command 14. The next result then leads to the ending, and the menus take their
     * completed path.
     */
    static boolean gameCompleted;
    /**
     * Mission tables: the script per slot, spawn waves, rewards and cutscene command lists. All of
     * them are lists of length-prefixed commands.
     */
    static short[][] missionScripts;
    static short[][] missionWaves;
    static short[][] missionRewards;
    static short[][] cutscenes;
    /**
     * Running mission slot within the current page, or -1.
     */
    static int activeMission;
    /**
     * Offset in the mission script of the current command's length word. loadLevel uses it briefly
     * to hold defaults[4].
     */
    static int routeIndex;
    /**
     * Code of the current script command, or -1 for none.
     */
    static int objectiveType;
    /**
     * Money charged by objective 13: ten times one thousand per argument unit, capped at the money
     * held.
     */
    static int ammoCost;
    /**
     * Set when the escort objective reaches its zone. It starts the fuse in updateObjective.
     */
    static boolean levelComplete;
    /**
     * Objective zone: x and y in fixed point, width and height in pixels. zoneEffect picks the
     * edge that gets the sparkles.
     */
    static int zoneX;
    static int zoneY;
    static int zoneW;
    static int zoneH;
    static int zoneEffect;
    static short objectiveFlags;
    /**
     * The previous zone and flags, which drawMissionMarkers flashes once.
     */
    static int prevZoneX;
    static int prevZoneY;
    static int prevZoneW;
    static int prevZoneH;
    static short prevObjectiveFlags;
    static boolean cutsceneActive;
    /**
     * Mission timer that falls by 70 per frame. 5000 is the value set when a result begins.
     */
    static int countdown;
    /**
     * Meter value for the objective bar, or -1 when the bar shows countdown instead.
     */
    static int dialogStep;
    static String messageText;
    /**
     * Full-scale value of the objective bar.
     */
    static int progressMax;
    /**
     * Enables the objective bar.
     */
    static boolean highlightRow;
    static int markerTick;
    /**
     * Actor the current objective is about. focusTarget copies its box into the zone.
     */
    static Car target;
    /**
     * Next id given to a scripted actor (flag 0x800) by spawnWave. It is stored in cachedTile and
     * matched by findActor.
     */
    static int nextScriptId;
    // Read by Car.updateRacing: traffic waits at red lights while it is non-zero. Nothing sets it.
    static int trafficLights;
    /**
     * Escort actors, at most 3, spawned by wave commands 2 or 3 with mode 2.
     */
    static int escortCount;
    static final Car[] escorts;
    /**
     * Dialogue text being shown; "" when none.
     */
    static String bannerText;
    /**
     * Last finished dialogue text, which the pause menu can show again. "" greys out that entry.
     */
    static String lastText;
    /**
     * First line of bannerText shown. Pages move by 4 lines.
     */
    static int textPos;
    /**
     * Range of text ids shown by the mission briefing, and the current text id. currentTextId is
     * -1 while no text has been shown in the run.
     */
    static int pageTextBase;
    static int pageTextLimit;
    static int currentTextId;
    /**
     * 0 while a mission runs, the positive reward on success, and -1 on failure.
     */
    static int missionResult;
    /**
     * Page of 20 mission slots in use. A negative value hides all slots.
     */
    static int missionPage;
    /**
     * Two bits per slot, four slots per byte, 20 slots. State 1 means enabled, 2 completed, 3
     * running and 0 off.
     */
    private static final byte[] missionStates;
    /**
     * Together with musicVolume, counts frames in which the target is not getting closer. Past 100
     * the target pointer shows its label.
     */
    public static int lastDistance;
    public static int musicVolume;
    /**
     * Stack of free Cars. effectCount is the number of Cars on it.
     */
    private static final Car[] actorPool;
    private static int effectCount;
    /**
     * Heads of five doubly linked actor lists. In the shown code list 0 takes gates and pickups,
     * list 2 walkers and list 3 cars.
     */
    static final Car[] activeLists;
    static final int[] listCounts;
    /**
     * Aggressive walkers (slot 0) and other aggressive units (slot 1), counted afresh by each
     * updateActors.
     */
    static final int[] aggressiveCounts;
    private static int cullTimer;
    /**
     * Countdown timers for the next walker and car spawn attempts, 70 off per frame.
     */
    private static int walkerSpawnTimer;
    private static int carSpawnTimer;
    private static int aggressionCycle;
    /**
     * Caps on live walkers (list 2) and cars (list 3). Each level start and clearState set them to
     * 6 and 4, and wave commands 8 and 9 can change them.
     */
    private static int maxWalkers;
    static int maxCars;
    private static int aggressionPct;
    /**
     * 16 shots of 6 ints each: x, y, dx, dy in fixed point, weapon slot and age. An x below 0
     * marks a free slot.
     */
    private static final int[] effectSlots;
    private static final Car[] effectOwners;
    static final int effectTickDivisor;
    /**
     * Tile graphics drawn into the ring buffer.
     */
    static SpriteFont tileSheet;
    /**
     * Terrain class per tile number, two 4-bit values per byte, high nibble first.
     */
    static byte[] paletteData;
    /**
     * Tile numbers in 12 planes, one per cell type, of blockSize entries each.
     */
    static byte[] frameIds;
    /**
     * Two flip bits per tile, four tiles per byte, with the first tile in the high bits.
     */
    static byte[] blockFlipBits;
    /**
     * Cell size in tiles (blockCols by blockRows, tiles of 10 px) and in pixels (tileSize wide,
     * blockPixelHeight high).
     */
    static int blockCols;
    static int blockRows;
    static int blockSize;
    static int tileSize;
    static int blockPixelHeight;
    /**
     * One byte per map cell: the low 5 bits are the cell type and bits 5 to 7 the region.
     */
    static byte[] attributeBuffer;
    /**
     * Map size in cells, the cell count, the entry count of each type table, and the map size in
     * pixels.
     */
    static int mapWidth;
    static int mapRows;
    static int mapCellCount;
    static int layerSlots;
    static int mapPixelWidth;
    static int mapPixelHeight;
    private static int[] listHeads;
    private static int freeSlot;
    private static int[] slotLinks;
    private static Car[] slotUnits;
    /**
     * 140x140 wrap-around cache of 14x14 tiles. drawTileMap copies it to the screen.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    /**
     * Tile position and pixel view last drawn into the buffer. -1 forces a full redraw.
     */
    static int lastCellX;
    static int lastCellY;
    static int lastViewX;
    static int lastViewY;
    /**
     * Scratch box that computeAnimStepBox fills in drawLayer.
     */
    static int[] clipBounds;
    /**
     * viewX and viewY are the top-left of the view in pixels; cameraTargetX and cameraTargetY hold
     * the same point in 8.8 fixed point.
     */
    static int viewX;
    static int viewY;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Where the camera is heading, and its velocity per tick.
     */
    private static int cameraGoalX;
    private static int cameraGoalY;
    private static int cameraVelX;
    private static int cameraVelY;
    /**
     * Camera behaviour: 0 follows the player, 1 holds, 2 runs a scripted pan, 3 marks a finished
     * pan.
     */
    private static byte cameraMode;
    /**
     * The cutscene being run, the offset of its current command's length word (-1 before the
     * first), and its timer.
     */
    private static int pendingStage;
    private static int pendingSub;
    private static int scriptTimer;
    /**
     * Actor the camera follows. It is the player unless a cutscene picked another actor.
     */
    static Car activePlayer;
    /**
     * The 39-byte save record: flag, money (4 bytes), a spare byte, health, missionStates (5
     * bytes), rating, six 4-byte weapon slots, then start point and start cell.
     */
    static final byte[] saveRecord;
    static boolean soundOn;
    /**
     * While true, the menus stop restarting music. playSound clears it whenever it requests a
     * track.
     */
    static boolean trackEnded;

    static {
        byte[] costs = {2, 25, 25, 15, 5, 5, 20, 10, 100, 20, 100, 10};
        splashImage = null;
        graphics = null;
        pauseRequested = false;
        hidden = false;
        painting = false;
        frameTick = 0L;
        badgeTimer = 0L;
        lastShotFrame = 0L;
        forceTransition = false;
        playingIntro = false;
        animTick = 0;
        animPhase = 0;
        itemListY = 0;
        extendedMode = false;
        NO_LINK_VALUE = new String("no").toUpperCase();
        HIDDEN_VALUE = new String("del").toUpperCase();
        linksUnseen = true;
        maxLeadSpeed = 0;
        loadStep = 0;
        loading = true;
        menuImages = new Image[4];
        waitSteps = 0;
        spriteSheets = new SpriteFont[10];
        badgeCar = null;
        repaintBehindMenu = false;
        restartPending = false;
        cameraResetPending = false;
        player = null;
        pedestrian = null;
        weaponAmmo = new int[6];
        crosshair = new Car();
        lastRegion = -1;
        cornerOffsets = new int[]{0, 0, 128, 0, 0, 129, 128, 129};
        cornerCellTypes = new int[4];
        prevCornerCells = new int[4];
        cornerCells = new int[4];
        keyCodes = new byte[15];
        portraitIndex = -1;
        flashTimer = -1;
        messages = new String[5];
        messageKinds = new int[5];
        messageCount = 0;
        messageTimer = 0;
        topBands = new int[]{9449632, 0, 5, 11546800, 5, 5, 11550912, 10, 4};
        bottomBandColors = new int[]{12599488, 143, 4, 13652144, 147, 4, 14704800, 151, 4, 15757456, 155, 4, 15769808, 159, 1};
        drawnDotX = -1;
        drawnDotY = -1;
        minimapDotX = -1;
        minimapDotY = -1;
        minimapDotColor = 0;
        heatColors = new int[]{10092288, 13434624, 16776960, 16737792, 16711680};
        gameCompleted = false;
        activeMission = -1;
        levelComplete = false;
        highlightRow = true;
        escorts = new Car[3];
        missionStates = new byte[5];
        lastDistance = 0;
        musicVolume = 0;
        actorPool = new Car[40];
        activeLists = new Car[5];
        listCounts = new int[5];
        aggressiveCounts = new int[2];
        walkerSpawnTimer = 0;
        carSpawnTimer = 0;
        aggressionCycle = 0;
        effectSlots = new int[96];
        effectOwners = new Car[16];
        // 100 / 8 = 12. drawEffects divides a shot's age by it to get the tracer length.
        effectTickDivisor = speedDivisor / 8;
        clipBounds = new int[4];
        pendingStage = -1;
        pendingSub = -1;
        saveRecord = new byte[39];
    }

    /**
     * Switches to newState and resets the per-screen counters cursor, menuCursor, loadStep and
     * waitSteps, so every screen starts at its set-up step. Any running shake is stopped.
     */
    static final void changeState(int newState) {
        // Entering the gameplay state switches the main font to its alternate palette.
        if (newState == 7) {
            font.useAltPalette();
        }
        // The state being left is kept in previousState so the pause menu can return to it with
        // changeState(previousState).
        previousState = gameState;
        gameState = newState;
        cursor = 0;
        menuCursor = 0;
        loadStep = 0;
        waitSteps = 0;
        if (newState == 6 || newState == 12) {
            System.currentTimeMillis();
        }
        // stopShake is only called once a paint has set graphics.
        if (graphics != null) {
            stopShake();
        }
    }

    /**
     * Unlike changeState, this keeps previousState, cursor and menuCursor, so screens opened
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
        // Unlisted states, including 0, 2, 8 and 10, fall to default and become -1, which makes
        // run() leave its loop.
        switch (gameState) {
            case -1:
                resetUnitLists();
                splashImage = null;
                break;
            case 1:
                drawLoadingScreen();
                break;
            case 3:
                updateSoundPrompt();
                break;
            case 4:
                updateTitleScreen();
                break;
            case 5:
                updateMainMenu();
                break;
            case 6:
                updateLevelLoading();
                break;
            case 7:
                renderFrame();
                break;
            case 9:
                updatePauseMenu();
                break;
            case 11:
                updateMissionBriefing();
                break;
            case 12:
                cleanupStage();
                break;
            case 13:
                drawEndingScreen();
                break;
            case 14:
            case 15:
                updateTextPages();
                break;
            case 16:
                loadLinksScreen();
                break;
            case 17:
                updateLinksScreen();
                break;
            default:
                changeState(-1);
                break;
        }
    }

    /**
     * Two-choice prompt shown right after loading. The selected row blinks between palettes 1 and
     * 0 every 4 frames. menuCursor swaps the text ids drawn on the rows: row 1 shows text 12 or
     * 10, and row 2 shows text 11 or 13.
     */
    static final void updateSoundPrompt() {
        clearScreen();
        font.setPalette(0);
        font.drawLocalized(graphics, 1, 64, 75, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(0xffffff);
        graphics.drawLine(34, 80, 94, 80);
        int selected = menuCursor == 0 && (frameTick & 4L) == 0L ? 1 : 0;
        font.setPalette(selected);
        font.drawLocalized(graphics, 12 - menuCursor * 2, 64, 95, Graphics.HCENTER | Graphics.VCENTER);
        int otherSelected = menuCursor == 1 && (frameTick & 4L) == 0L ? 1 : 0;
        font.setPalette(otherSelected);
        font.drawLocalized(graphics, 11 + menuCursor * 2, 64, 110, Graphics.HCENTER | Graphics.VCENTER);
        font.setPalette(0);
        drawSoftKeys(21, -1, -1);

        // Up or down, on release, toggles between the two rows.
        if (flags[3] < 0 || flags[9] < 0) {
            menuCursor ^= 1;
        }

        // Fire or the left soft key confirms. soundOn becomes true for row 0, the choice is saved,
        // track 0 is requested and the title screen (state 4) opens.
        if (flags[6] < 0 || flags[13] < 0) {
            soundOn = (menuCursor == 0);
            saveGame(true);
            playSound(0);
            changeState(4);
        }
    }

    /**
     * Title screen: music start, a 160-row gradient, the logo and a blinking prompt. Fire opens
     * the main menu.
     */
    static final void updateTitleScreen() {
        // Within 30 ticks, about 3.75 s, of lastInputTime, playSound(0) is called whenever the
        // MIDI player is idle and trackEnded is false.
        if (!MidiPlayerThread.isPlaying() && frameTick < lastInputTime + 30L && !trackEnded) {
            playSound(0);
            forceTransition = false;
        }
        clearScreen();

        // Rows 0-79 blend from the second colour towards the first (alpha i * 255 / 80, 0 at the
        // top). Rows 80-159 blend back from the first colour to the third, reaching alpha 3 at row
        // 159.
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

        // fadeCounter -1 tells the main menu to choose its default row instead of restoring one.
        if (flags[6] < 0) {
            fadeCounter = -1;
            changeState(5);
        }
    }

    /**
     * cursor is the pause menu sub-state: 0 darkens the frame and stops the music, 1 runs the
     * six-entry list, 4 acts on the chosen entry, and 5 asks yes or no.
     */
    static final void updatePauseMenu() {
        // Repaints the paused game behind the menu and darkens every second row. repaintBehindMenu is
        // cleared, so that flag triggers this only once.
        if (restartPending || (repaintBehindMenu && cursor != 0)) {
            renderFrame();
            resetClip();
            graphics.setColor(0x000000);
            int y = 0;
            while (y < 160) {
                graphics.drawLine(0, y, 128, y);
                y += 2;
            }
            graphics.fillRect(0, 160 - 17, 128, 17);
            repaintBehindMenu = false;
        }

        // The list box with its six row separators is drawn in sub-states 1 and 5. Sub-states 0
        // and 4 draw nothing.
        if (cursor != 0 && cursor != 4) {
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

        switch (cursor) {
            case 0:
                menuCursor = 0;
                cursor = 1;
                resetClip();
                graphics.setColor(0x000000);
                int y = 0;
                while (y < 160) {
                    graphics.drawLine(0, y, 128, y);
                    y += 2;
                }
                graphics.fillRect(0, 160 - 17, 128, 17);
                stopMusic();
                return;
            case 1:
                int entryIndex = 0;
                while (entryIndex < 6) {
                    if (entryIndex == menuCursor) {
                        font.setPalette(0);
                    } else {
                        font.setPalette(1);
                    }
                    // Entry 2 is greyed out while no dialogue text has finished, and the up and
                    // down handling below steps over it.
                    if (entryIndex == 2 && lastText == "") {
                        font.setPalette(3);
                    }
                    // Entries use text ids 1 to 6. Entry 1 also gets text 7 or 8 appended,
                    // depending on soundOn.
                    String label = ResourceReader.getString(1 + entryIndex);
                    if (entryIndex == 1) {
                        label = new StringBuffer()
                                .append(label)
                                .append(ResourceReader.getString(7 + (soundOn ? 1 : 0)))
                                .toString();
                    }
                    font.drawTextFromStart(graphics, label, 64, 48 + entryIndex * 12, Graphics.HCENTER | Graphics.TOP);
                    entryIndex++;
                }

                // Up wraps from entry 0 to 5, down wraps from 5 to 0, and both skip entry 2 when
                // it is greyed out.
                if (flags[3] < 0) {
                    menuCursor--;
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
                // The right soft key acts as resume: menuCursor 0 with cursor 4 runs the resume
                // case on the next frame.
                if (flags[14] < 0) {
                    menuCursor = 0;
                    cursor = 4;
                }
                // Entry 1 is a toggle: fire, left soft key, left or right flip soundOn
                // instead of opening it.
                if (menuCursor == 1) {
                    if (flags[6] >= 0 && flags[13] >= 0 && flags[5] >= 0 && flags[7] >= 0) {
                        break;
                    }
                    soundOn = !soundOn;
                    return;
                }
                // Fire or the left soft key opens the selected entry on the next frame through
                // sub-state 4.
                if (flags[6] >= 0 && flags[13] >= 0) {
                    break;
                }
                cursor = 4;
                return;
            case 4:
                switch (menuCursor) {
                    case 0: // resume
                        // Marks every dirty bit and resets lastCellX/Y before returning to the
                        // state saved in previousState.
                        dirtyFlags |= 0xff;
                        lastCellX = -1;
                        lastCellY = -1;
                        changeState(previousState);
                        font.setPalette(1);
                        repaintBehindMenu = false;
                        return;
                    // Entry 2 shows the mission briefing pages (state 11) from page 0.
                    case 2:
                        setState(11);
                        pageIndex = 0;
                        return;
                    // Entry 3 opens the help pages (state 14). cursor 0 makes that screen run its
                    // set-up step.
                    case 3:
                        setState(14);
                        cursor = 0;
                        return;
                    // Entries 4 and 5 both lead to the yes/no prompt with the second row
                    // preselected. fadeCounter holds where yes leads: 12 starts cleanupStage, -1
                    // ends the game.
                    case 4:
                        cursor = 5;
                        fadeCounter = 12;
                        menuCursor = 1;
                        return;
                    case 5:
                        cursor = 5;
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
                // Both rows are drawn in the colour of their own selection, and the text ids swap
                // with menuCursor: 40 and 39 for row 0, 38 and 41 for row 1.
                font.drawLocalized(graphics, 40 - menuCursor * 2, 64, 73, Graphics.HCENTER | Graphics.TOP);
                font.setPalette(menuCursor ^ 1);
                font.drawLocalized(graphics, 39 + menuCursor * 2, 64, 85, Graphics.HCENTER | Graphics.TOP);
                if (flags[3] < 0 || flags[9] < 0) {
                    menuCursor ^= 1;
                }
                // With yes and fadeCounter 12, cleanupStage later calls changeState(fadeCounter)
                // with the 5 set here and lands in the main menu. With fadeCounter -1, the run
                // loop ends.
                if (flags[6] < 0 || flags[13] < 0) {
                    if (menuCursor == 0) {
                        // changeState leaves cursor at 0, and fadeCounter is then reused as 5.
                        changeState(fadeCounter);
                        forceTransition = true;
                        fadeCounter = 5;
                    } else {
                        cursor = 0;
                        fadeCounter = -1;
                    }
                }
                // The right soft key cancels the prompt back to the list's set-up step.
                if (flags[14] < 0) {
                    cursor = 0;
                    fadeCounter = -1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the mission title and one page of briefing text. Pages run from pageTextBase up to
     * pageTextLimit, and arrows mark where more pages exist.
     */
    static final void updateMissionBriefing() {
        clearScreen();
        font.setPalette(3);
        font.drawTextFromStart(
                graphics,
                new StringBuffer()
                        .append(ResourceReader.getString(42))
                        .append(" ")
                        .append(activeMission + 1)
                        .toString(),
                64, 30, Graphics.HCENTER | Graphics.VCENTER
        );
        font.setPalette(1);
        font.drawLocalizedWrapped(graphics,
                pageTextBase + pageIndex, 64, 80,
                Graphics.HCENTER | Graphics.VCENTER, 124
        );

        // atEnd is 1 on the last page; it hides the down arrow and blocks paging forward.
        int atEnd = pageTextBase + pageIndex >= pageTextLimit ? 1 : 0;

        if (pageIndex != 0) {
            // The arrows bob by animTick % 6 / 2, that is 0, 0, 1, 1, 2, 2 pixels. A negative size
            // draws the arrow pointing up.
            drawOutlinedTriangle(64, 10 - animTick % 6 / 2, -7,
                    0xffffff, 0xff0000
            );
        }
        if (atEnd == 0) {
            drawOutlinedTriangle(64, 160 - 10 + animTick % 6 / 2, 7,
                    0xffffff, 0xff0000
            );
        }
        ++animTick;
        drawSoftKeys(-1, -1, 138);
        // The right soft key returns to the pause list.
        if (flags[14] < 0) {
            dirtyFlags |= 0xff;
            // repaintBehindMenu makes the pause menu repaint the game behind it. cursor 1 skips its
            // entry step.
            repaintBehindMenu = true;
            setState(9);
            fadeCounter = -1;
            menuCursor = 0;
            cursor = 1;
        }
        // Up goes back one page, stopping at page 0.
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

    /**
     * Sets up the key tables, enters the loading state, shows the canvas full screen and starts
     * the game thread that runs loadResources and the frame loop.
     */
    GameState() {
        flags = new byte[15];
        keyStates = new byte[15];
        // unmapped keycodes
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = -1;
        }
        // Direction per slot on the 16-step scale, counter-clockwise from right: right 0, up-right
        // digit 2, up 4, up-left digit 6, left 8, down-left 10, down 12, down-right 14. For
        // example, slot 4 (digit 3) gets 2.
        keyCodes[7] = 0;
        keyCodes[5] = 8;
        keyCodes[3] = 4;
        keyCodes[9] = 12;
        keyCodes[4] = 2;
        keyCodes[2] = 6;
        keyCodes[8] = 10;
        keyCodes[10] = 14;

        // changeState copied the initial state 0 into previousState, so it is set to -1
        // afterwards.
        changeState(1);
        previousState = -1;
        fadeCounter = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Called when the application resumes. It clears pauseRequested and asks for a repaint.
     */
    public final void resume() {
        if (pauseRequested) {
            pauseRequested = false;
            // Setting the shown canvas again would hide it for good under MicroEmulator.
            if (!isShown()) Display.getDisplay(GloftGANG.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Only records the request. resume() reacts to it.
     */
    public final void pause() {
        pauseRequested = true;
    }

    /**
     * Setting gameState to -1 makes run() leave its loop and destroy the application.
     */
    public final void exitApp() {
        gameState = -1;
        Display.getDisplay(GloftGANG.instance).setCurrent(null);
    }

    /**
     * Called when the canvas is hidden. It stops music and keys, remembers whether music was
     * playing, and moves live gameplay into the pause menu so that the game does not run unseen.
     */
    public final void hideNotify() {
        Thread.yield();
        if (MidiPlayerThread.isPlaying()) {
            paused = true;
        }

        stopMusic();
        clearKeys();

        hidden = true;

        // On the sound prompt, and on a yes/no prompt, the second row is preselected when the
        // canvas returns.
        if ((gameState == 3) || (cursor == 5)) {
            menuCursor = 1;
        }
        // Idle gameplay that loses focus opens the pause menu, and repaintBehindMenu makes it repaint the
        // game underneath.
        if ((gameState == 7) && isIdle() && panelTimer > 1) // play
        {
            repaintBehindMenu = true;
            changeState(9);
            return;
        }
        if (gameState == 9) {
            repaintBehindMenu = true;
            return;
        }
        // The loading and cleanup screens repaint fully when shown again.
        if ((gameState == 6) || (gameState == 12)) {
            dirtyFlags = 255;
        }
    }

    /**
     * Called when the canvas is shown again. It clears keys, restarts music where it was playing,
     * and asks renderFrame and the pause menu to redraw everything.
     */
    public final void showNotify() {
        Thread.yield();
        clearKeys();

        hidden = false;

        // Restarts updateTitleScreen's 30-tick music window.
        lastInputTime = frameTick;
        // On the title and main menu screens, forceTransition makes the menu itself restart track
        // 0. Elsewhere, apart from the pause menu, the track that was playing is requested again.
        if (paused && (gameState == 4 || gameState == 5)) {
            forceTransition = true;
        } else if (paused && gameState != 9) {
            playSound(MidiPlayerThread.playingTrack);
        }
        paused = false;

        if (gameState != 9) {
            repaintBehindMenu = false;
        }
        // A pause menu left in its act sub-state falls back to the entry step, so a choice made
        // before hiding is not carried out.
        if (gameState == 9 && cursor == 4) {
            cursor = 0;
        }
        restartPending = true;
        dirtyFlags = 255;
    }

    /**
     * Frame loop: each pass paints synchronously through repaintFrame, then yields until 125 ms
     * have passed since the frame started, giving at most 8 frames per second. While hidden it
     * only yields. Any exception ends the loop.
     */
    public final void run() {
        try {
            loadResources();
            while (gameState >= 0) {
                Thread.yield();
                if (hidden) {
                    continue;
                }
                frameStartTime = System.currentTimeMillis();
                repaintFrame();
                long elapsedFrame;
                do {
                    elapsedFrame = System.currentTimeMillis() - frameStartTime;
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

    /**
     * Runs one game frame inside paint. The painting guard keeps a nested paint (from pumpFrame's
     * serviceRepaints, for example) from running updateState twice.
     */
    final void paintFrame(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        if (hidden) {
            painting = false;
            return;
        }

        // frameTick, which drives blinking and the splash input window, stands still while state 9
        // or 7 is shown with repaintBehindMenu set.
        if (gameState != 9 && gameState != 7 || !repaintBehindMenu) {
            frameTick += 1L;
        }

        // An exception while updating sets gameState -1, so the run loop ends after this frame.
        try {
            graphics = g;
            updateState();
        } catch (Exception ex) {
            gameState = -1;
        }

        // Input is sampled after the update, so updateState reads the key snapshot taken at the
        // end of the previous frame.
        updateKeys();
        painting = false;
    }

    /**
     * Draws up to three soft key labels along the bottom edge. A negative id skips that position.
     * Only a middle label resets the clip and palette, so the left and right labels use whatever
     * palette is current.
     */
    public static final void drawSoftKeys(int keyLeft, int keyMid, int keyRight) {
        if (keyMid >= 0) {
            resetClip();
            font.setPalette(1);
            font.drawLocalized(graphics, keyMid, 64, 160, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (keyLeft >= 0) {
            font.drawLocalized(graphics, keyLeft, 2, 160, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (keyRight >= 0) {
            font.drawLocalized(graphics, keyRight, 128, 160, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * The first press of a key sets its slot to 1. A press while the slot is already positive is
     * ignored. A slot left negative by an unconsumed release restarts at 1.
     */
    protected final void keyPressed(int id) {
        byte key = this.mapKey(id);
        if (keyStates[key] > 0) {
            return;
        }
        if (keyStates[key] < 0) {
            keyStates[key] = 0;
        }
        if (keyStates[key] < 126) {
            keyStates[key]++;
        }
    }

    protected final void keyRepeated(int id) {
    }

    /**
     * Negating the count marks a release. updateKeys passes the negative value to flags once and
     * then clears it.
     */
    protected final void keyReleased(int id) {
        byte key = this.mapKey(id);
        if (keyStates[key] > 0) {
            keyStates[key] *= -1;
        }
    }

    // translates a device key code into an index into keyStates
    final byte mapKey(int id) {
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
        if (id == KEY_POUND) {
            return 12;
        }
        if (id == KEY_STAR) {
            return 11;
        }
        if (id == KEY_NUM0) {
            return 1;
        }
        if (id == KEY_NUM1) {
            return 2;
        }
        if (id == KEY_NUM2) {
            return 3;
        }
        if (id == KEY_NUM3) {
            return 4;
        }
        if (id == KEY_NUM4) {
            return 5;
        }
        if (id == KEY_NUM5) {
            return 6;
        }
        if (id == KEY_NUM6) {
            return 7;
        }
        if (id == KEY_NUM7) {
            return 8;
        }
        if (id == KEY_NUM8) {
            return 9;
        }
        if (id == KEY_NUM9) {
            return 10;
        }
        if (id == -6) {
            return 13;
        }
        if (id == -7) {
            return 14;
        }
        return 0;
    }

    // copies key states into flags for this frame; soft keys (13, 14) fire only once per press
    final void updateKeys() {
        // lastNewKey ends as the last slot, in slot order, whose count was exactly 1, meaning
        // pressed since the previous frame. It is -1 when there is none.
        lastNewKey = -1;
        // Example for a soft key pressed once: keyStates 1 goes to flags as 1, becomes 2 and is
        // negated to -2; the next frame flags gets -2 and the slot clears. So a held soft key acts
        // exactly once.
        for (int i = 0; i < 15; ++i) {
            flags[i] = keyStates[i];
            if (keyStates[i] != 0) {
                if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                } else if (keyStates[i] < 126) {
                    if (keyStates[i] == 1) {
                        lastNewKey = i;
                    }
                    ++keyStates[i];
                    if (i >= 13) {
                        keyStates[i] *= -1;
                    }
                }
            }
        }
    }

    /**
     * Forgets every pressed and released key, both live and snapshot.
     */
    static final void clearKeys() {
        for (int i = 0; i < 15; i++) {
            flags[i] = 0;
            keyStates[i] = 0;
        }
    }

    /**
     * cursor is the menu sub-state: 0 sets up the menu, 1 runs it, 4 starts a new game and 5 is a
     * yes/no prompt. menuTextBase is the first text id of the rows and menuRowCount is the row count.
     */
    private static void updateMainMenu() {

        switch (cursor) {
            case 0:
                // Entering the menu reloads the saved record, which refreshes money, missions and
                // compactMenu.
                saveGame(false);

                // fadeCounter -1 means there is no row to restore; otherwise it holds the logical
                // row. Without linksEnabled logical row 2 is not shown, so the rows after it move up
                // one: logical 6 becomes visible row 5.
                if (fadeCounter == -1) {
                    if (compactMenu) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                } else {

                    menuCursor = fadeCounter;
                    if (!linksEnabled && menuCursor >= 2) {
                        menuCursor--;
                    }
                    fadeCounter = -1;
                }
                cursor = 1;
                menuTextBase = 3;
                menuRowCount = 7;
                promptText = "";

                System.gc();
                break;

            case 1:
                // The menu acts on fire or the left soft key when they are released. Raw keyStates
                // is negative then, because updateState runs before updateKeys.
                if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                    break;
                }
                // Converts the visible row into a logical row. Without links, rows 2 and up shift
                // by one. For example, visible row 5 becomes logical 6, the exit entry.
                int i = menuCursor;
                if (!linksEnabled && i >= 2) {
                    i++;
                }
                switch (i) {
                    case 0:
                        // In compactMenu, logical row 0 asks for confirmation first. fadeCounter
                        // -2 marks that the prompt leads to a new game.
                        if (compactMenu) {

                            fadeCounter = -2;
                            promptText = ResourceReader.getString(15);
                            cursor = 5;
                            menuCursor = 1;
                            menuTextBase = 10;
                            menuRowCount = 2;
                            return;
                        }

                        {
                            cursor = 4;
                            resetSettings();
                        }
                        return;

                    // Row 1 continues the saved game, and only in compactMenu. Otherwise the row
                    // is greyed out and does nothing.
                    case 1:
                        if (compactMenu) {
                            cursor = 4;
                            return;
                        }
                        break;

                    case 2:
                        stopMusic();

                        changeState(16);
                        return;

                    case 4:

                        changeState(14);
                        return;

                    case 5:

                        changeState(15);
                        return;

                    // The exit row asks yes or no, and fadeCounter -1 marks that the prompt leads
                    // to exit.
                    case 6:
                        fadeCounter = -1;
                        promptText = ResourceReader.getString(14);
                        cursor = 5;
                        menuCursor = 1;
                        menuTextBase = 10;
                        menuRowCount = 2;
                        return;
                }
                break;

            case 3:
                break;

            case 4:
                // Starts play. Clearing startCarMode makes the level start on foot, and dropping
                // spriteSheet frees the menu graphics before the level loads.
                if (menuCursor != 0 && menuCursor != 1) {
                    break;
                }
                startCarMode = -1;
                spriteSheet = null;
                System.gc();
                changeState(6);
                return;

            case 5:
                if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                    if (keyStates[14] < 0) {
                        // Cancelling returns to the row that asked: fadeCounter -1 (exit prompt)
                        // restores logical row 6, and -2 (new game prompt) restores row 0.
                        fadeCounter = fadeCounter == -1 ? 6 : 0;
                        cursor = 0;
                        return;
                    }
                    break;
                }
                // Yes on the exit prompt ends the game. Yes on the new game prompt wipes the saved
                // progress with resetSettings and starts play.
                if (menuCursor == 0) {
                    if (fadeCounter == -1) {
                        changeState(-1);
                        return;
                    }
                    resetSettings();
                    cursor = 4;
                    menuCursor = 0;
                    return;
                }
                fadeCounter = fadeCounter == -1 ? 6 : 0;
                cursor = 0;
                return;

            default:
                cursor = 1;
                break;
        }

        // Music restarts when nothing is playing and either a forced transition is pending or
        // fewer than 30 ticks have passed since lastInputTime with no exit requested.
        if (!MidiPlayerThread.isPlaying() && (forceTransition || (frameTick < lastInputTime + 30L && !trackEnded))) {
            playSound(0);
            forceTransition = false;
        }
        clearScreen();
        graphics.drawImage(imageLogo, 64, 10, Graphics.TOP | Graphics.HCENTER);
        int py = 2;
        // With a prompt shown, the rows start 30 pixels lower, and without links they move 6 more
        // so the shorter list stays centred.
        if (promptText != "") {
            font.setPalette(0);
            font.drawTextFromStart(graphics, promptText, 64, 70, Graphics.TOP | Graphics.HCENTER);
            py += 30;
        }
        if (!linksEnabled && cursor == 1) {
            py += 6;
        }
        for (int j = 0; j < menuRowCount; j++) {
            // The selected row blinks between palettes 0 and 1 every 4 frames. In non-compact mode
            // row 1 is forced to palette 3 to show it as unavailable.
            if (j == menuCursor) {
                SpriteFont.isInIGP = true;
                font.setPalette(((frameTick & 4L) != 0L) ? 0 : 1);
            } else if (linksEnabled && cursor == 1 && j == 2) {
                font.setPalette(1);
            } else {
                font.setPalette(0);
            }
            if (!compactMenu && j == 1 && cursor == 1) {
                font.setPalette(3);
            }
            int k = j;
            // k is the text index. Skipping index 2 leaves one row fewer, so the loop stops when k
            // reaches menuRowCount.
            if (!linksEnabled && j >= 2 && cursor == 1) {
                k++;
                if (k == menuRowCount) {
                    break;
                }
            }
            // Logical row 3 is the sound toggle. Its label has text 16 or 17 appended, depending
            // on soundOn.
            if (k == 3) {
                String s = ResourceReader.getString(menuTextBase + k) + ResourceReader.getString(16 + (soundOn ?
                        0 : 1));
                font.drawTextFromStart(graphics, s, 64, py + 70 + j * 11, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawLocalized(graphics, menuTextBase + k, 64, py + 70 + j * 11, Graphics.TOP | Graphics.HCENTER);
            }
        }
        font.setPalette(0);
        if (cursor != 1) {
            drawSoftKeys(21, -1, 18);
        } else {
            drawSoftKeys(21, -1, -1);
        }

        // While the links page has not been opened, a marker blinks beside the links row.
        if (linksEnabled && linksUnseen && cursor == 1 && (frameTick & 4L) != 0L) {
            spriteSheet.drawCell(graphics, 4, 15, 93, 0, 0, 0);
        }

        if (keyStates[3] < 0) {
            if (--menuCursor < 0) {
                // This wraps to the last visible row: menuRowCount - 2 when a row is hidden, menuRowCount -
                // 1 otherwise.
                menuCursor = menuRowCount - ((!linksEnabled && cursor == 1) ? 2 : 1);
            }
            // Moving up or down skips row 1 when it is not available, outside compactMenu.
            if (cursor == 1 && menuCursor == 1 && !compactMenu) {
                menuCursor--;
            }
        } else if (keyStates[9] < 0) {
            menuCursor++;
            // This wraps modulo the visible row count, which is one less than menuRowCount when a row
            // is hidden.
            menuCursor %= menuRowCount - ((linksEnabled || cursor != 1) ? 0 : 1);

            if (cursor == 1 && menuCursor == 1 && !compactMenu) {
                menuCursor++;
            }
        }

        // The sound row is visible index 3 in linksEnabled and 2 without it. Select, left or right
        // toggles it.
        if ((linksEnabled && menuCursor == 3) || (!linksEnabled && menuCursor == 2)) {
            if (keyStates[6] < 0 || keyStates[13] < 0 || keyStates[5] < 0 || keyStates[7] < 0) {
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(0);
                    return;
                }
                stopMusic();
            }
        }
    }

    /**
     * Ending screen: three icons, the ending text and two sprites. After 8000 ms it starts
     * cleanupStage, which then goes to state 15 because fadeCounter is 15.
     */
    static final void drawEndingScreen() {
        clearScreen();
        for (int i = 0; i < 3; i++) {
            spriteSheets[6].drawCell(graphics, 5, 64 + 15 * (i - 1), 10, 0, 0, 0);
        }
        font.drawLocalizedWrapped(graphics, 59, 64, 78, Graphics.HCENTER | Graphics.VCENTER, 124);

        {
            spriteSheets[1].drawCell(graphics, 6, 39, 150, 0, 0, 0);
        }

        {
            spriteSheets[2].drawCell(graphics, 20, 74, 141, 0, 0, 0);
        }
        if (System.currentTimeMillis() - endingStartTime > 8000L) {
            changeState(12);
            fadeCounter = 15;
        }
    }

    /**
     * Shared by the help pages (state 14) and the credits (state 15). cursor 0 sets up, 1 shows
     * pages and handles paging, and 4 leaves.
     */
    static final void updateTextPages() {
        clearScreen();

        switch (cursor) {
            case 0:
                // The credits need text bank 2. After the game is completed with links enabled,
                // the intro is reset so the credits show first.
                if (gameState == 15) {
                    ResourceReader.loadText(2);
                    if (linksEnabled && gameCompleted) {
                        playingIntro = false;
                    }
                }
                menuCursor = 0;
                cursor = 1;
                return;
            case 1:
                String version = GloftGANG.instance.getAppProperty("MIDlet-Version");
                if (gameState == 15) {
                    if (linksEnabled && playingIntro) {
                        animPhase += 70;
                        if (animPhase > 5500) {
                            playingIntro = false;
                            changeState(16);
                            return;
                        }
                        font.drawLocalizedWrapped(graphics, 56, 64, 47, Graphics.TOP | Graphics.HCENTER, 124);
                        font.drawLocalizedWrapped(graphics, 57, 64, 69, Graphics.TOP | Graphics.HCENTER, 124);

                    } else {
                        // Credit page p shows text ids 3 + 9p up to before min(3 + 9p + 9, 75),
                        // centred around y 80. Page 0 has 9 lines and starts at 80 - 8 * 11 / 2 =
                        // 36. Id 4 is drawn with the application version appended.
                        int firstItem = 3 + menuCursor * 9;
                        int lastItem = Math.min(firstItem + 9, 75);
                        font.setPalette(0);
                        int startY = 80 - (lastItem - firstItem - 1) * 11 / 2;
                        for (int j = firstItem; j < lastItem; j++) {
                            font.setPalette(0);
                            if (j == 4) {
                                font.drawTextFromStart(graphics, ResourceReader.getString(4) + " " + version, 64, startY + (
                                        j - firstItem) * 11, Graphics.HCENTER | Graphics.VCENTER);
                            } else {
                                font.drawLocalized(graphics, j, 64, startY + (j - firstItem) * 11, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                } else {

                    {
                        font.resetPaletteOffset();
                        // Help page p shows labels[2p] as the title and labels[2p + 1] as the
                        // wrapped body, so pages 0 to 2 use labels 0 to 5.
                        int pairIndex = menuCursor * 2;
                        font.drawTextFromStart(graphics, labels[pairIndex], 64, 40, Graphics.HCENTER | Graphics.VCENTER);
                        font.setPalette(0);
                        font.drawWrappedText(graphics, labels[pairIndex + 1], 64, 100, Graphics.HCENTER | Graphics.VCENTER, 124);
                    }
                }

                // Bottom-right hint: text 83 after completion (hidden during the intro when links
                // are enabled), otherwise text 82 on the credits or labels[6] on the help pages.
                if (gameCompleted) {
                    if (linksEnabled) {
                        if (!playingIntro) {
                            font.setPalette(0);
                            font.drawLocalized(graphics, 83, 127, 160, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    } else {
                        font.setPalette(0);
                        font.drawLocalized(graphics, 83, 127, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                } else {
                    font.setPalette(0);
                    if (gameState == 15) {
                        font.drawLocalized(graphics, 82, 127, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    } else {
                        font.drawTextFromStart(graphics, labels[6], 127, 160, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }

                if (keyStates[3] < 0) {
                    if (--menuCursor < 0) {
                        menuCursor = 0;
                    }
                } else if (keyStates[9] < 0) {
                    // The credits have 8 pages and help has 3; paging down stops at the last one.
                    if ((gameState == 15 && menuCursor + 1 < 8) || (gameState == 14 && menuCursor + 1 < 3)) {
                        menuCursor++;
                    } else {
                        if (gameState == 15) {
                            menuCursor = 7;
                        }
                        if (gameState == 14) {
                            menuCursor = 2;
                        }
                    }
                }

                if (linksEnabled) {
                    if (gameCompleted) {
                        // In linksEnabled with a confirm pending, back starts the intro instead of
                        // leaving.
                        if (!playingIntro && flags[14] < 0) {
                            ResourceReader.loadText(1);
                            playingIntro = true;
                            animPhase = 0;
                        }
                    } else if (flags[14] < 0) {
                        cursor = 4;
                    }
                } else if (flags[14] < 0) {
                    cursor = 4;
                    if (gameCompleted) {
                        playSound(0);
                    }
                }

                if (linksEnabled && playingIntro) {
                    return;
                }

                if (menuCursor != 0) {
                    int arrowY = 10 - (animTick % 6 / 2);

                    drawOutlinedTriangle(64, arrowY, -7, 16777215, 16711680);
                }

                if ((gameState == 15 && menuCursor < 7) || (gameState == 14 && menuCursor < 2)) {
                    int arrowY2 = 150 + (animTick % 6 / 2);

                    drawOutlinedTriangle(64, arrowY2, 7, 16777215, 16711680);
                }

                animTick++;
                return;

            case 4:
                // previousState 7 takes a separate exit to state 9, skipping the change to state 5.
                if (previousState == 7) {
                    font.useAltPalette();
                    dirtyFlags |= 0xFF;
                    repaintBehindMenu = true;
                    setState(9);
                    menuCursor = 3;
                    cursor = 1;
                    menuCursor = 0;
                    return;
                }

                // Text bank 1 is restored, and the main menu restores logical row 1 after
                // completion, row 5 from the credits, or row 4 from help.
                ResourceReader.loadText(1);
                if (gameCompleted) {
                    fadeCounter = 1;
                    gameCompleted = false;
                } else if (gameState == 15) {
                    fadeCounter = 5;
                } else {
                    fadeCounter = 4;
                }
                changeState(5);
                break;
        }

    }

    // Reads the link properties from the application descriptor and builds the list of pages to show;
    // with countOnly set, only the counters are updated.
    public static final void loadAppProperties(boolean countOnly) {
        if (appProps == null) {
            appProps = new String[13];
        }

        for (int i = 0; i < 13; i++) {
            // The property names themselves are read from text ids 28 to 40.
            appProps[i] = GloftGANG.instance.getAppProperty(ResourceReader.getString(28 + i));
            if (appProps[i] == null || appProps[i].trim().length() == 0) {
                appProps[i] = null;
            }
        }

        if (!countOnly) {
            linkPages = new byte[8];
            listAItems = new byte[4];
            listBItems = new byte[4];
        }
        linkPageCount = 0;
        listAItemCount = 0;
        listBItemCount = 0;

        // linkPages collects page ids in display order: 0-2 for properties 0-2, 3 for the list of
        // properties 5-8, 4 for the list of properties 9-12, 5 for property 3, then 6 or 7. There
        // are at most 8 pages, which matches the array size, and linkPageCount ends as the page
        // count.
        String upperProp = null;
        for (int i = 0; i <= 2; i++) {
            if (appProps[i] == null) {
                upperProp = null;
            } else {
                upperProp = appProps[i].trim().toUpperCase();
            }
            // Properties 0 to 2 get a page even when absent, and only the hide value drops the
            // page. The "no link" value keeps the page but clears the URL, so no link is opened.
            if (upperProp == null || upperProp.compareTo(HIDDEN_VALUE) != 0) {
                if (!countOnly) {
                    linkPages[linkPageCount] = (byte) i;
                }
                linkPageCount++;
            }
            if (upperProp != null && upperProp.compareTo(NO_LINK_VALUE) == 0) {
                appProps[i] = null;
            }
        }

        // List items appear only when their property is present. The "no link" value keeps the
        // item listed without a URL, and the hide value removes it.
        for (int i = 0; i < 4; i++) {
            if (appProps[5 + i] != null) {
                upperProp = appProps[5 + i].trim().toUpperCase();
                if (upperProp.compareTo(HIDDEN_VALUE) == 0 || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                    appProps[5 + i] = null;
                }
                if (upperProp.compareTo(HIDDEN_VALUE) != 0) {
                    if (!countOnly) {
                        listAItems[listAItemCount] = (byte) i;
                    }
                    listAItemCount++;
                }
            }
        }
        // The list page exists only when at least one item is listed, which keeps
        // listAItems[itemIndex] valid whenever that page is shown.
        if (listAItemCount > 0) {
            if (!countOnly) {
                linkPages[linkPageCount] = 3;
            }
            linkPageCount++;
        }

        for (int i = 0; i < 4; i++) {
            if (appProps[9 + i] != null) {
                upperProp = appProps[9 + i].trim().toUpperCase();
                if (upperProp.compareTo(HIDDEN_VALUE) == 0 || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                    appProps[9 + i] = null;
                }
                if (upperProp.compareTo(HIDDEN_VALUE) != 0) {
                    if (!countOnly) {
                        listBItems[listBItemCount] = (byte) i;
                    }
                    listBItemCount++;
                }
            }
        }
        if (listBItemCount > 0) {
            if (!countOnly) {
                linkPages[linkPageCount] = 4;
            }
            linkPageCount++;
        }

        // Page 5 needs property 3 with a real value. Both special values drop it.
        if (appProps[3] != null) {
            upperProp = appProps[3].trim().toUpperCase();
            if (upperProp.compareTo(HIDDEN_VALUE) != 0 && upperProp.compareTo(NO_LINK_VALUE) != 0) {
                if (!countOnly) {
                    linkPages[linkPageCount] = 5;
                }
                linkPageCount++;
            }
        }

        if (extendedMode) {
            if (!countOnly) {
                linkPages[linkPageCount] = 7;
            }
            linkPageCount++;
        } else {
            // Page 6 appears unless property 4 holds the hide value. An absent or "no link"
            // property 4 leaves the page without a URL.
            if (appProps[4] != null) {
                upperProp = appProps[4].trim().toUpperCase();
            } else {
                upperProp = null;
            }
            if (upperProp == null || upperProp.compareTo(HIDDEN_VALUE) != 0) {
                if (!countOnly) {
                    linkPages[linkPageCount] = 6;
                }
                linkPageCount++;
            }
            if (upperProp == null || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                appProps[4] = null;
            }
        }

        if (linkPageCount == 0) {
            linksEnabled = false;
        } else {
            linksEnabled = true;
        }
    }

    public static final void resetAppProperties() {
        // This runs only to set linksEnabled from the counters. The strings and page arrays are
        // released right after.
        loadAppProperties(true);
        appProps = null;
        linkPages = null;
        listAItems = null;
        listBItems = null;
    }

    /**
     * Loads the links screen one step per frame, with cursor 0 to 12 filling a progress bar out of
     * 13. The last step builds the page list and switches to state 17 on the first page.
     */
    public static final void loadLinksScreen() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawProgress(0, cursor, 13);

        if (cursor == 1) {
            // Opening this screen stops the blinking marker in the main menu for good, because the
            // flag is saved.
            linksUnseen = false;
            saveGame(true);

        } else if (cursor == 2) {

        } else if (cursor == 3) {
            ResourceReader.open("/a");
        } else if (cursor == 4) {
            imageMenuBg = ResourceReader.createImage(0);
            ResourceReader.close();
        } else if (cursor == 5) {
            ResourceReader.open("/q");

            if (extendedMode) {
                imageGameBg = ResourceReader.createImage(12);
                imageOverlay = ResourceReader.createImage(13);
            }

            linkPageImages = new Image[4];
        } else if (cursor >= 6 && cursor <= 9) {
            // Steps 6 to 9 fill linkPageImages slots 0 to 3 from resources 0 to 3, using the array
            // allocated at step 5.
            linkPageImages[cursor - 6] = ResourceReader.createImage(cursor - 6);
        } else if (cursor == 10) {
            listAIcons = new Image[4];
            for (int i = 0; i < 4; i++) {
                listAIcons[i] = ResourceReader.createImage(4 + i);
            }

        } else if (cursor == 11) {
            listBIcons = new Image[4];
            for (int i = 0; i < 4; i++) {
                listBIcons[i] = ResourceReader.createImage(8 + i);
            }
            ResourceReader.close();

        } else if (cursor == 12) {
            // changeState(17) resets cursor to 0, which is then replaced by the first page id.
            // Because gameState is no longer 16, the increment below is skipped.
            loadAppProperties(false);
            linkPageIndex = 0;
            System.gc();
            changeState(17);
            cursor = linkPages[linkPageIndex];
        }

        if (gameState == 16) {
            cursor++;
        }
    }

    /**
     * Draws the right corner frame (5) always, and the left one (6) only when the page has a link
     * to open.
     */
    public static final void drawBottomBar(boolean withLeft) {

        graphics.setClip(0, 0, 128, 160);

        if (withLeft) {
            spriteSheet.drawFrameImage(graphics, 6, 1, 160 - spriteSheet.frameHeight[6] - 1, 0);
        }

        spriteSheet.drawFrameImage(graphics, 5, 128 - spriteSheet.frameWidth[5] - 1, 160 - spriteSheet.frameHeight[5] - 1, 0);
    }

    /**
     * 34 bands of 4 pixels cover y 0 to 135. The blend factor is |y - 17| * 256 / 17, so band 17
     * is pure color2 and the top and bottom bands are color1. A solid color1 strip fills y 136 to
     * 159.
     */
    public static final void drawGradientBackground(int color1, int color2) {
        int r, g, b, c;
        int height = 34;
        for (int y = 0; y < height; y++) {

            int f = y < 17 ? (17 - y) : (y - 17);
            f = f << 8;
            f /= 17;

            c = blendColor(color1, color2, f);

            graphics.setColor(c);
            fillRect(0, y * 4, 128, 4);
        }

        graphics.setColor(color1);
        fillRect(0, 136, 128, 24);
    }

    public static final void drawSideArrows(boolean leftArrow, boolean rightArrow) {

        // Both arrows slide outwards by 0 to 3 pixels, changing every 2 frames. Page 7 draws them
        // at y 93, every other page at y 80.
        int offset = (int) ((frameTick >> 1) & 3L);

        if (cursor == 7) {
            spriteSheet.drawCell(graphics, 0, 4 - offset, 93, 0, 0, 0);
            spriteSheet.drawCell(graphics, 1, 124 + offset, 93, 0, 0, 0);
            return;
        }

        spriteSheet.drawCell(graphics, 0, 4 - offset, 80, 0, 0, 0);
        spriteSheet.drawCell(graphics, 1, 124 + offset, 80, 0, 0, 0);

    }

    // Draws a blinking red box with the given text centred in it.
    public static final void drawBlinkingLabel(int textId, int x, int y, int anchor) {

        // Hidden while (frameTick & 15) is below 7, so the label shows in 9 of every 16 frames.
        if ((frameTick & 0xFL) < 7L) {
            return;
        }

        String text = ResourceReader.getString(textId);
        // The box is 90 pixels wide and as tall as the wrapped text plus 10. The anchor flags are
        // applied by hand before drawing.
        int h = font.countLines(text, 90) * font.lineHeight + 10;

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= 45;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= 90;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }

        graphics.setColor(16711680);
        fillRect(x, y, 90, h);

        font.setPalette(0);
        font.drawWrappedText(graphics, text, x + 45, y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER, 90);
    }

    /**
     * Link pages 0 to 2: that page's image at the top and text 42 + index near the bottom.
     */
    public static final void drawIconScreen(int index, boolean hasInfo) {

        drawGradientBackground(0, 136);

        graphics.drawImage(linkPageImages[index], 64, 22, Graphics.TOP | Graphics.HCENTER);

        font.setPalette(0);

        font.drawLocalizedWrapped(graphics, 42 + index, 64, 142, Graphics.HCENTER | Graphics.VCENTER, 104);

        drawBottomBar(hasInfo);
    }

    public static final void drawLogoScreen(boolean hasInfo) {

        drawGradientBackground(0, 9044224);

        graphics.drawImage(linkPageImages[3], 64, 5, Graphics.TOP | Graphics.HCENTER);

        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 24, 64, 80, Graphics.HCENTER | Graphics.VCENTER, 128);
        drawBottomBar(hasInfo);
    }

    public static final void drawTitleScreen(boolean hasInfo) {

        drawGradientBackground(0, 136);

        graphics.drawImage(imageMenuBg, 64, 5, Graphics.TOP | Graphics.HCENTER);

        font.setPalette(3);
        font.drawLocalizedWrapped(graphics, 27, 64, imageMenuBg.getHeight() + 10, Graphics.TOP | Graphics.HCENTER, 128);

        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 25, 64, 80, Graphics.HCENTER | Graphics.VCENTER, 88);
        drawBottomBar(hasInfo);
    }

    public static final void drawBadgeScreen(boolean hasInfo) {

        drawGradientBackground(0, 0);

        graphics.drawImage(imageGameBg, 64, 8, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(imageOverlay, 79, 111, Graphics.TOP | Graphics.LEFT);

        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 55, 64, 50, Graphics.HCENTER | Graphics.VCENTER, 88);
        drawBottomBar(hasInfo);
    }

    /**
     * Draws an item list (page 3 or 4): title, icons with wrapped text in rows 30 pixels apart,
     * and a double red box around the row at itemIndex.
     */
    public static final void drawItemList() {
        drawGradientBackground(0, 136);

        graphics.drawImage(imageMenuBg, 64, 5, Graphics.TOP | Graphics.HCENTER);
        int y = 5 + imageMenuBg.getHeight() + 2;

        font.setPalette(3);

        font.drawLocalized(graphics, (cursor == 3)
                ? 45 : 50, 64, y, Graphics.TOP | Graphics.HCENTER);

        font.setPalette(0);
        y += font.lineHeight + 2;

        byte itemCount = (cursor == 3)
                ? listAItemCount : listBItemCount;

        byte[] dataArray = (cursor == 3)
                ? listAItems : listBItems;

        // Centres the block of rows in the space under the title, and keeps the result so the
        // highlight box can be placed at itemListY + 30 * itemIndex.
        itemListY = y += (160 - y) / 2 - (13 + 45);
        font.setPalette(0);

        Image[] iconArray = (cursor == 3)
                ? listAIcons : listBIcons;

        y += 13;
        int textId = (cursor == 3)
                ? 46 : 51;

        int oldLineHeight = font.getLineHeight();
        // List text uses a 6-pixel line height, and the previous height is restored afterwards.
        font.setLineHeight(6);

        for (int i = 0; i < itemCount; i++, y += 6 + 20 + 4) {

            graphics.drawImage(iconArray[dataArray[i]], 22, y, Graphics.LEFT | Graphics.VCENTER);

            font.drawLocalizedWrapped(graphics, textId + dataArray[i], 39, y, Graphics.LEFT | Graphics.VCENTER, 128 - 39 - 22);
        }

        font.setLineHeight(oldLineHeight);

        font.setPalette(0);
        boolean hasInfo = false;

        if (cursor == 3) {
            if (appProps[5 + listAItems[itemIndex]] != null) {
                hasInfo = true;
            }
        } else if (cursor == 4) {
            if (appProps[9 + listBItems[itemIndex]] != null) {
                hasInfo = true;
            }
        }

        drawBottomBar(hasInfo);

        graphics.setColor(16711680);
        y = itemListY + 30 * itemIndex;
        graphics.drawRect(17, y - 1, 93, 26);
        graphics.drawRect(16, y - 2, 95, 28);
    }

    /**
     * Stores the URL for the application class and sets gameState -1, so run() ends and destroyApp
     * runs.
     */
    static final void openLink(String url) {
        GloftGANG.platformUrl = url;
        gameState = -1;
    }

    /**
     * Links screen frame: draws the page for cursor, pages left and right with wrap-around, moves
     * within item lists, opens the URL of the current page or item, and on back frees every links
     * resource and returns to main menu row 2.
     */
    static final void updateLinksScreen() {

        boolean leftArrow = flags[5] < 0;
        boolean rightArrow = flags[7] < 0;
        boolean upArrow = flags[3] < 0;
        boolean downArrow = flags[9] < 0;

        if (cursor == 3 || cursor == 4) {

            drawItemList();

        } else if (cursor == 5) {
            drawLogoScreen((appProps[3] != null));
            if (appProps[3] != null) {
                drawBlinkingLabel(26, 64, 140, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if (cursor == 6) {
            drawTitleScreen((appProps[4] != null));
            if (appProps[4] != null) {
                drawBlinkingLabel(26, 64, 140, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if (cursor == 7) {
            drawBadgeScreen((appProps[4] != null));
            if (appProps[4] != null) {
                drawBlinkingLabel(26, 64, 106, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else {
            // The remaining page ids, 0 to 2, use the linkPageImages entry and property of the same
            // index.
            drawIconScreen(cursor, (appProps[cursor] != null));
            if (appProps[cursor] != null) {
                drawBlinkingLabel(23, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (linkPageCount > 1) {
            drawSideArrows(leftArrow, rightArrow);
        }

        // Paging wraps in both directions and resets the list selection.
        if (leftArrow) {
            linkPageIndex--;
            if (linkPageIndex < 0) {
                linkPageIndex = linkPageCount - 1;
            }
            cursor = linkPages[linkPageIndex];
            itemIndex = 0;
        }

        if (rightArrow) {
            linkPageIndex++;
            if (linkPageIndex >= linkPageCount) {
                linkPageIndex = 0;
            }
            cursor = linkPages[linkPageIndex];
            itemIndex = 0;
        }

        if (cursor == 3 || cursor == 4) {
            if (downArrow) {
                byte itemCount = (cursor == 3)
                        ? listAItemCount : listBItemCount;

                itemIndex++;
                if (itemIndex >= itemCount) {
                    itemIndex = itemCount - 1;
                }
            }

            if (upArrow) {
                itemIndex--;
                if (itemIndex < 0) {
                    itemIndex = 0;
                }
            }
        }

        // Fire or the left soft key opens the current URL. Pages without a URL, such as those with
        // the "no link" value, ignore it.
        if (flags[13] < 0 || flags[6] < 0) {
            String url = null;

            if (cursor >= 0 && cursor <= 2) {
                url = appProps[cursor];
            } else if (cursor == 5) {
                url = appProps[3];
            } else if (cursor == 6) {
                url = appProps[4];
            } else if (cursor == 7) {
                url = appProps[4];
            } else if (cursor == 3) {
                url = appProps[5 + listAItems[itemIndex]];
            } else if (cursor == 4) {
                url = appProps[9 + listBItems[itemIndex]];
            }

            if (url != null) {
                openLink(url);
            }
        }

        if (flags[14] < 0) {

            if (gameCompleted) {
                gameCompleted = false;
                playSound(0);
            }

            linkPageImages = null;
            appProps = null;
            imageMenuBg = null;

            if (extendedMode) {
                imageGameBg = null;
                imageOverlay = null;
            }

            listBIcons = null;
            listAIcons = null;
            linkPages = null;
            listAItems = null;
            listBItems = null;
            System.gc();
            fadeCounter = 2;
            changeState(5);
        }
    }

	/**
	 * Blends two RGB colours channel by channel; alpha 255 gives c1, 0 gives c2.
	 */
	public static final int blendColor(int c1, int c2, int alpha) {
		// Example: blendColor(0xFF0000, 0x0000FF, 128) gives r 255 * 128 / 255 = 128 and b 255 *
		// 127 / 255 = 127, which is 0x80007F.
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

		// Each pumpFrame raises loadStep and repaints, so the splash progress bar, out of 20,
		// moves between the steps below.
		pumpFrame();

		dirtyFlags = 255;
		// The labels come from text bank 2, and bank 1 is loaded again afterwards for the menus.
		ResourceReader.loadText(2);

		labels = new String[7];
		for (int i = 0; i < labels.length; i++)
			labels[i] = ResourceReader.getString(76 + i);

		ResourceReader.loadText(1);

		pumpFrame();

		ResourceReader.open("/a");

		splashImage = ResourceReader.createImage(0);

		long t = System.currentTimeMillis();

		pumpFrame();
		try {
			// Blocks 1 and 2 of "/a" hold the two fonts, and block 3 the character map they share.
			// Failures inside this block are caught and loading goes on.
			byte[] data = ResourceReader.readBlock(1);
			font = new SpriteFont(data);
			font.resetPaletteOffset();
			data = ResourceReader.readBlock(2);
			backLayer = new SpriteFont(data);
			backLayer.resetPaletteOffset();
			backLayer.charSpacing = 0;
			System.gc();
			SpriteFont.charMap = ResourceReader.readBlock(3);
		} catch (Exception e) {
		}

		pumpFrame();
		ResourceReader.loadTable(4);

		pumpFrame();
		// Blocks 5, 6 and 7 become spriteSheets 0, 1 and 2; the third argument is passed to the
		// frame loader.
		loadSpriteSheet(5, 0, 0, true);

		pumpFrame();
		loadSpriteSheet(6, 1, 2, true);

		pumpFrame();
		loadSpriteSheet(7, 2, 2, true);

		pumpFrame();
		// Portraits for the dialogue banner come from images 8 to 10.
		for (int i = 0; i <= 2; i++) {
			menuImages[i] = ResourceReader.createImage(8 + i);
		}

		pumpFrame();
		ResourceReader.close();

		pumpFrame();
		initScratchImage();

		pumpFrame();
		loadLevel();

		// Pad progress bar to completion
		pumpFrame();
		// pumpFrame raises loadStep itself, so this runs 20 - loadStep times and leaves the bar
		// full at 20 of 20.
		for (int step = loadStep; step < 20; step++) {
			pumpFrame();
		}
		changeState(3);
		menuCursor = 1;
		loading = false;
		// The splash stays up for at least 3000 ms after it was created.
		while (System.currentTimeMillis() < t + 3000)
			Thread.yield();
		// Once splashImage is null, drawLoadingScreen stops drawing the image and the bar.
		splashImage = null;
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

		// Called again from cleanupStage (loading is false then), text bank 1 comes back in place
		// of the level's bank 0.
		if (!loading)
			ResourceReader.loadText(1);

		pumpFrame();

		ResourceReader.open("/b");

		byte[][] byteTables = ResourceReader.readByteArrays(2);

		short[][] shortTables = ResourceReader.readShortArrays(3);

		int[][] intTables = ResourceReader.readIntArrays(4);

		defaults = ResourceReader.readByteArray(9);

		// defaults[4] is the first of three consecutive blocks with mission scripts, waves and
		// rewards. A negative value leaves the mission tables unloaded.
		routeIndex = defaults[4];
		if (routeIndex >= 0) {
			missionScripts = ResourceReader.readShortArrays(5 + routeIndex);
			missionWaves = ResourceReader.readShortArrays(6 + routeIndex);
			missionRewards = ResourceReader.readShortArrays(7 + routeIndex);
		}

		cutscenes = ResourceReader.readShortArrays(8);

		routes = ResourceReader.readByteArrays(10);

		scripts = ResourceReader.readByteArrays(11);

		Car.speedTable = ResourceReader.readShortArrays(12);
		maxLeadSpeed = Car.speedTable[2][6];

		Car.accelTable = ResourceReader.readShortArrays(13);

		pumpFrame();
		Car.dirVectors = shortTables[0];
		Car.unitVectors = shortTables[1];
		weaponInterval = shortTables[2];
		actorSpeeds = shortTables[3];
		weaponDamage = shortTables[4];
		armorValues = shortTables[5];
		weaponFireDelay = shortTables[6];
		reloadTimes = shortTables[7];
		playerWeaponRange = shortTables[8];
		enemyWeaponRange = shortTables[9];
		Car.turnOrder = intTables[0];
		speedTable = intTables[1];
		wantedThresholds = intTables[2];
		wantedGains = intTables[3];
		cullDistances = intTables[4];
		aggressionCycleStarts = intTables[5];
		wantedAggression = intTables[6];

		unitTypeWeights = byteTables[0];
		attackChances = byteTables[1];
		weaponMissChance = byteTables[2];
		magazineSizes = byteTables[3];

		// When no valid record can be read, progress is reset to new-game values and saved.
		if (!saveGame(false)) {
			linksUnseen = true;
			resetSettings();
		}
		resetAppProperties();

		pumpFrame();

		imageLogo = ResourceReader.loadImage("/b", 0);
		byte[] spriteData = ResourceReader.readBlock(1);

		spriteSheet = new SpriteFont();
		spriteSheet.loadFrames(spriteData, 0, 0);

		ResourceReader.close();

		// The sprite frames are cached once and the raw data released, before the next resources
		// load.
		spriteSheet.cacheFrame(0, 0, -1, -1);
		spriteSheet.release();

		ResourceReader.close();

		pumpFrame();

		loadMusic();
		System.gc();
	}

	/**
	 * Sequential level loading state machine, one step per call.
	 */
	final void updateLevelLoading() {
		// One step per call. Each call also repaints the message and the progress bar, and on the
		// first frame of a redraw it clears the screen.
		switch (loadStep) {
		case 0:
			// Music stops and any mission is dropped before the level data changes.
			stopMusic();
			activeMission = -1;
			dirtyFlags = 255;
			loadStep++;
			break;
		case 1:
			dirtyFlags = 255;
			lastCellX = -1;
			lastCellY = -1;
			// Shots, draw rings and cutscene blink state start empty, and the menu graphics are
			// released.
			clearSlots();
			initUnitLists();
			Car.blinkTimer = 0;
			Car.blinkOn = false;
			ResourceReader.loadText(0);
			imageLogo = null;
			spriteSheet = null;
			loadStep++;
			break;
		case 2:
			// "/h" holds both the map cells and the tile data, so it stays open across steps 2 and
			// 3.
			ResourceReader.open("/h");
			loadMapCells(defaults[0]);

			loadStep++;
			break;
		case 3:
			loadTileData(defaults[1]);
			loadStep++;
		// Cases 3 and 4 have no break on purpose: one call loads the tile data, closes "/h" and
		// opens "/g", so loadStep goes from 3 to 6 in a single step.
		case 4:
			ResourceReader.close();

			loadStep++;
		case 5:
			ResourceReader.open("/g");
			loadStep++;
			break;
		case 6:
			loadTileLayer(defaults[2]);
			ResourceReader.close();
			loadStep++;
			// cursor 0 starts the sub-steps of step 7.
			cursor = 0;
			break;
		case 7:
			// One sub-step per call: cursor 0 opens "/c", 2 to 7 load sheets 3 to 8, and any later
			// value closes the file and moves on. loadStep then reaches 8, which only the default
			// case advances.
			switch (cursor) {
			case 0:
				ResourceReader.open("/c");
				break;
			case 1:
				break;
			case 2:
				loadSpriteSheet(1, 3, 0, true);
				break;
			case 3:
				loadSpriteSheet(2, 4, 0, true);
				break;
			case 4:
				loadSpriteSheet(3, 5, 0, true);
				break;
			case 5:
				loadSpriteSheet(4, 6, 0, true);
				break;
			case 6:
				loadSpriteSheet(5, 7, 0, true);
				break;
			case 7:
				loadSpriteSheet(6, 8, 0, true);
				break;
			default:
				ResourceReader.close();
				loadStep++;
			}
			cursor++;
			break;
		case 9:
			loadStep++;
			break;
		case 10:
			lastCellX = -1;
			lastCellY = -1;
			font.setPalette(1);

			// HUD sprites over sheets 3 and 6, and the marker sprite over sheet 4.
			smallNumbers = new Sprite(spriteSheets[3]);
			bigNumbers = new Sprite(spriteSheets[6]);
			effect = new Sprite(spriteSheets[4]);
			loadStep++;
			break;
		case 11:
			initActorPool();
	
			// Tiles are read after the pool exists and after the map cells, which loadTiles needs
			// for cell counts and types.
			loadTiles(defaults[3]);

			crosshair.setupBasic((byte) 1, -1, -1, null, -1, (byte) -1, 0);
			loadStep++;
			break;
		case 12:
		
			if (roadNodes != null) linkNeighbors();
			loadStep++;
			break;
		case 13:
			// startLevel resets the wanted level and messages unless the previous state was 12.
			startLevel(previousState != 12);
			loadStep++;
			break;
		default:
			loadStep++;
			break;
		}
		// dirtyFlags 255 marks the first frame of a redraw: the screen is cleared once and, after
		// step 1, the loading text is drawn.
		if (dirtyFlags == 255) {
			dirtyFlags = 0;
			clearScreen();
			if (loadStep > 1) {
				font.setPalette(0);
				font.drawLocalizedWrapped(graphics, 58, 8, 75, Graphics.LEFT | Graphics.VCENTER, 124);
			}
		}
		drawProgress(0, loadStep + waitSteps, 14);
		System.gc();
		// waitSteps counts toward completion, so the switch to state 7 can come before loadStep
		// alone reaches 15.
		if (loadStep + waitSteps >= 15) {
			clearScreen();
			clearKeys();
			changeState(7);
			playSound(1);
			dirtyFlags = 255;
		}
	}

	/**
	 * Tears the current level down step by step, then reloads the level tables.
	 */
	private void cleanupStage() {
		// Step by step: stop the HUD, free sprite sheets and actors, free the map and lists, wait
		// ten frames, free the tables, then reload them. Trace: loadStep 6 plus waitSteps 10 gives
		// 16; two more default steps reach 18 and finish.
		switch (loadStep) {
		case 0:
			// All three positions are negative, so this draws no soft keys.
			drawSoftKeys(-1, -1, -1);
			font.resetPaletteOffset();
			dirtyFlags = 255;
			loadStep++;
			break;
		case 1:
			// Sheets 3 to 9 must be nulled, because loadSpriteSheet skips any slot that is already
			// filled and so would not reload them.
			for (int i = 3; i < 10; i++)
				spriteSheets[i] = null;
			for (int i = 0; i < 40; i++)
				actorPool[i] = null;
			// The pool entries are nulled first, so releaseAllActors pushes live actors into
			// emptied pool positions and clearState then clears the script flags.
			releaseAllActors();
			clearState();
			listHeads = null;
			player = null;
			pedestrian = null;
			aimTarget = null;
			enterableCar = null;
			activePlayer = null;
			loadStep++;
			break;
		case 2:
			releaseUnitLists();
			unloadMapCells();
			unloadTileData();
			unloadTileLayer();
			clearMessages();
			loadStep++;
			cursor = 0;
			break;
		// Ten calls that only raise waitSteps, so the progress bar keeps moving while nothing is
		// freed.
		case 3:
			if (cursor >= 10) {
				smallNumbers = null;
				bigNumbers = null;
				effect = null;
				loadStep++;
				break;
			}
			cursor++;
			waitSteps++;
			break;
		case 4:
			releaseTables();
			loadStep++;
			break;
		case 5:
			loadLevel();
			loadStep++;
			break;
		default:
			loadStep++;
			break;
		}
		if (dirtyFlags == 255) {
			dirtyFlags = 0;
			clearScreen();

		}

		// Progress bar
		drawProgress(0, loadStep + waitSteps, 18);
		System.gc();
		if (loadStep + waitSteps >= 18) {
			menuCursor = 0;
			// Moves to the state held in fadeCounter: 5 when coming from the pause menu, 15 when
			// coming from the ending.
			changeState(fadeCounter);
			fadeCounter = -1;
			return;
		}
	}

	static final void drawLoadingScreen() {
		clearScreen();
		if (splashImage != null) {
			graphics.drawImage(splashImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
			drawProgress(0, loadStep, 20);
		}
	}

	/**
	 * The bar fills current * 128 / max pixels; for example loadStep 10 of 20 gives 64. type is a
	 * text id drawn right-aligned once the font and text exist. The screens shown pass 0.
	 */
	static final void drawProgress(int type, int current, int max) {
		final int w = 128;
		final int h = 5;
		graphics.setColor(16711680);
		graphics.fillRect(0, 150, current * w / max, h);
		if (font == null || ResourceReader.textData == null || type < 0)
			return;
		font.setPalette(0);
		font.drawLocalized(graphics, type, 126, 150, Graphics.RIGHT | Graphics.BOTTOM);
	}

	final void pumpFrame() {
		// Only during start-up loading does this advance loadStep and paint. Otherwise it does
		// nothing, so loadLevel can be reused from cleanupStage without disturbing that step
		// counter.
		if (loading) {
			loadStep++;
			this.repaint();
			this.serviceRepaints();
		}
	}

	/**
	 * Reads block resourceId of "/f". It holds one group per cell type, in order (marker). Each
	 * group is a record count followed by sub-groups: type, items, words per item, then that many
	 * 16-bit little-endian words per item. Type 0 builds roadNodes; the other types fill
	 * tileGroups[type][marker], whose record width comes from widths.
	 */
	static final void loadTiles(int resourceId) {
		short[][][] tileGroups = new short[12][][];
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

		while (pos < rawData.length) {
			byte tilesInMarker = rawData[pos++];
			short itemsPerTile;

			// tilesInMarker counts items, so the loop advances by each sub-group's item count.
			for (int t = 0; t < tilesInMarker; t += itemsPerTile) {
				short tileType = (short) (rawData[pos++] & 255);
				itemsPerTile = (short) (rawData[pos++] & 255);
				short bytesPerItem = (short) (rawData[pos++] & 255);

				// roadNodes exists only if some block has a type 0 group, which is why step 12 checks
				// it for null.
				if (tileType == 0) {
					if (roadNodes == null)
						roadNodes = new int[mapCellCount][];
				} else {
					if (tileGroups[tileType] == null)
						tileGroups[tileType] = new short[layerSlots][];
					tileGroups[tileType][marker] = new short[itemsPerTile * widths[tileType]];
					currentGroup = tileGroups[tileType][marker];
				}

				for (short tileItem = 0; tileItem < itemsPerTile; tileItem++) {
					for (short b = 0; b < bytesPerItem; b++) {
						// Two bytes make one little-endian word: 0x34 followed by 0x12 gives
						// 0x1234.
						fields[b] = (short) ((rawData[pos++] & 255) | ((rawData[pos++] & 255) << 8));
					}
					if (tileType == 0) {
						// A road node belongs to a cell type, so it is copied into every map cell
						// of that type, moved by the cell's pixel origin.
						for (int mapIdx = 0; mapIdx < mapCellCount; mapIdx++) {
							if ((attributeBuffer[mapIdx] & 31) != marker) continue;
							if (roadNodes[mapIdx] == null)
								roadNodes[mapIdx] = new int[itemsPerTile * 7];
		
							if (roadNodes[mapIdx][tileItem * 7] != 0) continue;
							roadNodes[mapIdx][tileItem * 7] = fields[0] + cellToPixelX(mapIdx);
							roadNodes[mapIdx][tileItem * 7 + 1] = fields[1] + cellToPixelY(mapIdx);
							// Words 2 to 9 are stored as bytes with 128 added, four to an int:
							// words 3, 2, 5, 4 from high to low in slot 3, and 6, 7, 8, 9 in slot
							// 4.
							roadNodes[mapIdx][tileItem * 7 + 3] = (fields[3] + 128 & 255) << 24 | (fields[2] + 128 & 255) << 16
									| (fields[5] + 128 & 255) << 8
									| (fields[4] + 128 & 255);
							roadNodes[mapIdx][tileItem * 7 + 4] = (fields[6] + 128 & 255) << 24 | (fields[7] + 128 & 255) << 16
									| (fields[8] + 128 & 255) << 8
									| (fields[9] + 128 & 255);
							roadNodes[mapIdx][tileItem * 7 + 2] = fields[10] & 255; // direction flags
							roadNodes[mapIdx][tileItem * 7 + 5] = -1;
							roadNodes[mapIdx][tileItem * 7 + 6] = -1;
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
							// Type 6 merges two words into one short: the low byte of word 2 with
							// word 3 shifted left by 8.
							currentGroup[tileItem * 3 + 2] = (short) ((fields[2] & 255) | (fields[3] << 8));
							break;
						case 10:
							// Type 10 (cellPoints) packs width in the low byte and height in the
							// high byte of slot 2, which cellPointWidth and cellPointHeight
							// unpack.
							currentGroup[tileItem * 4 + 2] = (short) (fields[2] | (fields[3] << 8));
							currentGroup[tileItem * 4 + 3] = fields[4];
							break;
						}
					}
				}
			}
			marker++;
		}

		startPositions = tileGroups[2];
		decorations = tileGroups[4];
		gateRecords = tileGroups[5];
		barrierRecords = tileGroups[6];
		pathNodes = tileGroups[9];
		cellPoints = tileGroups[10];
		cellDecorations = tileGroups[11];
		System.gc();
	}


	/**
	 * Links each tilemap entry record to its spatial neighbors on the grid.
	 */
	static final void linkNeighbors() {
		for (int g = 0; g < roadNodes.length; g++) {
			if (roadNodes[g] == null)
				continue;
			for (int t = 0; t < roadNodes[g].length; t += 7) {
				// Pass one links each node to its nearest neighbours inside the same cell. Pass
				// two, below, fills the directions still unlinked from adjacent cells.
				short a = findNeighbor(g, t, 0);
				short b = findNeighbor(g, t, 1);
				roadNodes[g][t + 5] = (a & 65535) << 16 | (b & 65535);
				a = findNeighbor(g, t, 2);
				b = findNeighbor(g, t, 3);
				roadNodes[g][t + 6] = (a & 65535) << 16 | (b & 65535);
			}
		}
		for (int g = 0; g < roadNodes.length; g++) {
			if (roadNodes[g] == null)
				continue;
			for (int t = 0; t < roadNodes[g].length; t += 7) {
				linkDirection(g, t);
			}
		}
	}

	/**
	 * Finds the nearest record in the given direction for a specific entry,
	 * scanning only within the same map cell.
	 */
	final static short findNeighbor(int cell, int record, int dir) {
		// Two flag bits per direction; the lower bit (bit dir*2) allows searching in direction dir.
		// Only records on exactly the same row or column qualify, and the nearest by squared
		// distance wins.
		if ((roadNodes[cell][record + 2] & 1 << dir * 2) == 0)
			return -1;
		int recordX = roadNodes[cell][record];
		int recordY = roadNodes[cell][record + 1];
		int bestDist = 268435455;
		byte nearest = -1;
		byte cellByte = (byte) cell;
		int dist;
		for (int s = 0; s < roadNodes[cell].length; s += 7) {
			if (s != record) {
				int otherX = roadNodes[cell][s];
				int otherY = roadNodes[cell][s + 1];
				if (!notInDirection(dir, otherX, otherY, recordX, recordY)
						&& (dist = (otherX - recordX) * (otherX - recordX) + (otherY - recordY) * (otherY - recordY)) < bestDist) {
					bestDist = dist;
					nearest = (byte) (s / 7);
				}
			}
		}
		if (nearest == -1)
			return -1;
		return (short) ((nearest & 255) | ((cellByte & 255) << 8));
	}

	/**
	 * Returns true when point (x, y) does not lie in direction dir from (fromX, fromY).
	 */
	final static boolean notInDirection(int dir, int x, int y, int fromX, int fromY) {
		// y grows downwards, so direction 1 (up) wants y at or above the source and 3 (down) y at
		// or below. A point at the same position counts as lying in every direction.
		switch (dir) {
		case 0:
			if (!(y == fromY && x >= fromX))
				return true;
			break;
		case 1:
			if (!(x == fromX && y <= fromY))
				return true;
			break;
		case 2:
			if (!(y == fromY && x <= fromX))
				return true;
			break;
		case 3:
			if (!(x == fromX && y >= fromY))
				return true;
			break;
		}
		return false;
	}

	/**
	 * Links a record to a matching record in each adjacent map cell, clearing
	 * the direction flags that find no partner.
	 */
	final static void linkDirection(int cell, int record) {
		int size = (mapWidth); 
		// Neighbouring cells for directions 0 to 3: right +1, up -mapWidth, left -1, down
		// +mapWidth.
		int[] offset = { 1, -size, -1, size };
		for (int d = 0; d < 4; d++) {
			// A direction already linked in pass one is skipped, because its half of the link word
			// is no longer -1.
			if ((roadNodes[cell][record + 2] & 1 << d * 2) != 0) {
				switch (d) {
				case 0:
					if (roadNodes[cell][record + 5] >> 16 >= 0)
						continue;
					break;
				case 1:
					if ((short) roadNodes[cell][record + 5] >= 0)
						continue;
					break;
				case 2:
					if (roadNodes[cell][record + 6] >> 16 >= 0)
						continue;
					break;
				case 3:
					if ((short) roadNodes[cell][record + 6] >= 0)
						continue;
					break;
				}
				int otherCell;
				// With no cell on that side, or no road nodes in it, both bits of the direction
				// are cleared.
				if ((otherCell = cell + offset[d]) < 0 || otherCell >= mapCellCount || roadNodes[otherCell] == null) {
					roadNodes[cell][record + 2] &= ~(3 << d * 2);
					continue;
				}
				// These two checks stop direction 0 at the right-hand column and direction 2 at
				// the left-hand one, where ±1 would wrap to the other end of the next or previous
				// row.
				if (d != 0 || cell % mapWidth != mapWidth - 1) {
					if (d != 2 || cell % mapWidth != 0) {
						int recordX = roadNodes[cell][record];
						int recordY = roadNodes[cell][record + 1];
						short link = (short) ((record / 7 & 255) | ((cell & 255) << 8));
						short partnerLink = 0;
						boolean done = false;
						for (int s = 0; !done && s < roadNodes[otherCell].length; s += 7) {
							int otherX = roadNodes[otherCell][s];
							int otherY = roadNodes[otherCell][s + 1];
							if (notInDirection(d, otherX, otherY, recordX, recordY))
								continue;
							// The partner must allow the opposite direction (d ^ 2), tested by its
							// upper bit 2 << (d ^ 2) * 2. The link is then written into both
							// nodes.
							if ((roadNodes[otherCell][s + 2] & 2 << (d ^ 2) * 2) != 0) {
								partnerLink = (short) ((s / 7 & 255) | ((otherCell & 255) << 8));
								switch (d) {
								case 0:
									roadNodes[cell][record + 5] = (partnerLink << 16) | (roadNodes[cell][record + 5] & 65535);
									roadNodes[otherCell][s + 6] = (link << 16) | (roadNodes[otherCell][s + 6] & 65535);
									break;
								case 1:
									roadNodes[cell][record + 5] = 0 | (roadNodes[cell][record + 5] & ~65535) | partnerLink;
									roadNodes[otherCell][s + 6] = (roadNodes[otherCell][s + 6] & ~65535) | link;
									break;
								case 2:
									roadNodes[cell][record + 6] = (partnerLink << 16) | (roadNodes[cell][record + 6] & 65535);
									roadNodes[otherCell][s + 5] = (link << 16) | (roadNodes[otherCell][s + 5] & 65535);
									break;
								case 3:
									roadNodes[cell][record + 6] = (roadNodes[cell][record + 6] & ~65535) | partnerLink;
									roadNodes[otherCell][s + 5] = roadNodes[otherCell][s + 5] & (roadNodes[otherCell][s + 5] & ~65535)
											| link;
									break;
								}
								done = true;
							}
						}
						if (!done)
							roadNodes[cell][record + 2] &= ~(3 << d * 2);
					} else
						roadNodes[cell][record + 2] &= ~(3 << d * 2);
				} else
					roadNodes[cell][record + 2] &= ~(3 << d * 2);
			}
		}
	}

	/**
	 * Loads block into spriteSheets[slot] unless that slot is filled. parity picks loadWithFlag
	 * over loadFrames. Frames are cached and the raw data released at once, and a frame is pumped
	 * for the loading bar.
	 */
	final void loadSpriteSheet(int block, int slot, int res, boolean parity) {
		if (spriteSheets[slot] != null) return;
		byte[] data = ResourceReader.readBlock(block);
		spriteSheets[slot] = new SpriteFont();
		if (!parity)
			spriteSheets[slot].loadFrames(data, 0, res);
		else
			spriteSheets[slot].loadWithFlag(data, 0, res, true);
		pumpFrame();
		SpriteFont font = spriteSheets[slot];
		// For an alt-format sheet loaded without the flag, each cell that lacks flag bit 16 adds
		// its palette bit to its frame's mask, which is used when the frames are cached.
		if (font.isAltFormat && !parity) {
			int k = font.cellTable.length;
			framePaletteMasks = new byte[font.frameCount];
			for (int j = 0; j < k / 5; j++)
				if ((font.cellTable[j + font.cellFlagsOff] & 16) == 0) {
					int s = font.cellTable[j] & 255;
					byte d = font.cellTable[j + font.cellPalOff];
					framePaletteMasks[s] |= 1 << d;
						
				}
	 	}
		font.cacheFrame(0, 0, -1, -1);
		font.release();
		framePaletteMasks = null;
		System.gc();
	}

	/**
	 * Releases the level lookup tables, then triggers GC. Called as part of
	 * the stage cleanup sequence.
	 */
	private static void releaseTables() {
		if (routes != null) {
			for (int i = 0; i < routes.length; i++)
				routes[i] = null;
			routes = null;
		}
		if (scripts != null) {
			for (int i = 0; i < scripts.length; i++)
				scripts[i] = null;
			scripts = null;
		}
		if (roadNodes != null) {
			// roadNodes was allocated with mapCellCount entries.
			for (int i = 0; i < mapCellCount; i++)
				roadNodes[i] = null;
			roadNodes = null;
		}

		System.gc();

		gateRecords = null;
		barrierRecords = null;
		pathNodes = null;
		cellPoints = null;
		cellDecorations = null;
		startPositions = null;
		decorations = null;
		missionScripts = null;
		missionWaves = null;
		missionRewards = null;
		cutscenes = null;
		Car.speedTable = null;
		Car.accelTable = null;

		System.gc();
	}

	/**
	 * One game frame. Unless repaintBehindMenu is set it advances the timers, camera, spawners,
	 * objective, player and actors; it then draws the tile map, markers, units, effects,
	 * decorations, sights and HUD.
	 */
	private static void renderFrame() {
		resetClip();
		if (!repaintBehindMenu) {
			panelTimer++;
			gameOverPhase++;
			attackCooldown++;
		}
		// When drawDialogBanner returns true, the world frame is skipped unless an exit or restart
		// is pending.
		if ( drawDialogBanner() ) 
		{
			if ( !repaintBehindMenu && !restartPending )
				return;
		}
		if ( restartPending )
			restartPending = false;
		drawTransition();
		if (!repaintBehindMenu)
			moveCamera();
		screenOffsetX = -viewX;
		// The world starts 14 pixels below the top, under the HUD band.
		screenOffsetY = -viewY + 14;
		if ( !repaintBehindMenu ) {
			updateSpawners();
			Car.advanceBlink();
			updateObjective();
			updatePlayer();
			// updatePlayer can leave the state, for example by restarting the level or ending the
			// game, so the rest of the update is skipped then.
			if ( gameState != 7 )
				return;
			player.updateProbes();
			player.collideWithBodies(activeLists[0], true, false);
			updateActors();
		}
		// Render world
		if ( !repaintBehindMenu )
			graphics.translate(shakeOffsetX, shakeOffsetY);
		// The play area is y 14 to 142; the bands above and below belong to the HUD.
		graphics.setClip(0, 14, 128, 129);
		drawTileMap(graphics);
		graphics.setClip(0, 14, 128, 129);
		drawMissionMarkers();
		drawListUnits(0);
		drawListUnits(1);
		// A player with flag 0x100 is drawn here above lists 0 and 1, and drawListUnits skips it.
		if ( (player.flags & 0x100) != 0 )
			player.draw();
		// Draw HUD
		if ( playerInControl && !cutsceneActive ) {
			if ( objectiveType == 1 && activeMission <= 1 ) {
				if (player.stats[0] == 3) {
					if ( ((missionStates[0] >> 2) & 0x3) != 2 && player == badgeCar) {
						// The meter starts at 3200 here, so at 125 per frame these badges show for
						// about 26 frames. The value 12800 then marks them done, and clearing
						// badgeCar stops this branch.
						if (badgeTimer < 3200)
							badgeTimer = 3200;
						if (badgeTimer < 6400) {
							int sin = ResourceReader.sin(256 - 16 * player.stats[1]);
							int cos = ResourceReader.cos(256 - 16 * player.stats[1]);
							// i = 1, 3, 5, 7 are the edge cells of a 3x3 grid: (0,1), (1,0),
							// (-1,0), (0,-1), rotated by the heading onto a 27-pixel circle. Each
							// badge is red while its key (slot 3, 5, 7 or 9) is held, and is
							// labelled 2, 4, 6 or 8.
							for ( int i = 1; i < 8; i += 2 ) {
								int color = flags[2 + i] > 0 ? 0xFF0000 : 0x00FF00;
								int epX = -(i % 3) + 1;
								int epY = -(i / 3) + 1;
								int x = (epX * cos + epY * sin) * 27 >> 8;
								int y = (epX * -sin + epY * cos) * 27 >> 8;
								drawBadge(x, y, screenOffsetX + (player.getCenterX() >> 8), screenOffsetY + (player.getCenterY() >> 8), color, i + 1);
							}
							badgeTimer += 125;
						} else {
							badgeCar = null;
							badgeTimer = 12800;
						}
					}
				} else if ( (missionStates[0] & 0x3) != 2 ) {
					if ( badgeTimer < 3200 ) {
						// The eight cells around the centre are placed 20 pixels apart, labelled 1
						// to 9 without 5, and turn red while digit key slots 2 to 10 are held.
						for ( int i = 0; i < 9; i++ ) {
							if ( i == 4 ) continue;
							int color = flags[2 + i] > 0 ? 0xFF0000 : 0x00FF00;
							drawBadge(20 * (i % 3 - 1), 20 * (i / 3 - 1), screenOffsetX + (player.getCenterX() >> 8), screenOffsetY + (player.getCenterY() >> 8), color, i + 1);
						}
						badgeTimer += 125;
					}
				}
			}
		}
		if (!repaintBehindMenu) {
			moveEffects();
			drawEffects();
		}
		drawListUnits(2);
		// Wreck animations are drawn from sheet 0 at their stored position. Their step only
		// advances on live frames.
		for ( int i = 0; i < 3; i++ ) {
			if ( wreckEffects[i][0] != -1 ) {
				spriteSheets[0].drawAnimStep(graphics, 16, wreckEffects[i][0], wreckEffects[i][1], wreckEffects[i][2], 0, 0, 0);
				if (!repaintBehindMenu)
					wreckEffects[i][0]++;
				if (wreckEffects[i][0] >= spriteSheets[0].getAnimFrameCount(12))
					wreckEffects[i][0] = -1;
			}
		}
		for (int i = 0; i < 4; i++) {
			boolean seen = false;
			for (int j = 0; j < i; j++) {
				if (cornerCells[j] == cornerCells[i]) {
					seen = true;
					break;
				}
			}
			if (!seen) {
				int posx = cellToPixelX(cornerCells[i]);
				int posy = cellToPixelY(cornerCells[i]);
				drawDecorations(cornerCellTypes[i], posx, posy);
			}
		}
		if ( aimTarget != null && (player.flags & 0x08) != 0 
		&& weaponAmmo[player.stats[3]] != 0 ) {
			if (!repaintBehindMenu)
				aimFrames++;
			if ( player.stats[3] == 5 ) {
				aimTarget.drawRocketSight(16, aimFrames);
			} else if ( shotFired ) {
				// While shotFired is set aimFrames is capped at 8. The flag is then cleared, so
				// the cap applies for this frame only.
				aimFrames = Math.min(8, aimFrames);
				aimTarget.drawGunSight(0xFFFFFF, 6, aimFrames);
				shotFired = false;
			} else
				aimTarget.drawGunSight(0xFFFFFFFF, 6, aimFrames);
		} else
			aimFrames = 0;
		// The enterable car marker shows in the first two mission slots, for any car other than
		// the target, or for an unflagged car when there is no target.
		if (enterableCar != null) {
			if ((activeMission <= 1)
			|| (target != null && enterableCar != target)
			|| (target == null && (enterableCar.flags & 0x800) == 0)) {
				enterableCar.drawCarMarker();
			}
		}
		if ( !repaintBehindMenu )
			graphics.translate(-shakeOffsetX, -shakeOffsetY);

		drawFrame();
		// The right soft key pauses only while isIdle holds, so not during banners, results,
		// deaths or arrests.
		if (gameState != 9 && isIdle() && flags[14] < 0) {
			changeState(9);
			repaintBehindMenu = true;
			return;
		}
		if ( cameraResetPending ) {
			cameraResetPending = false;
			// limitX is the player's offset from the view centre, negated. Beyond 10922 (about
			// 42.7 px, a third of 128) the view is moved by the excess. For example, a player 50
			// px right of centre gives limitX -12800; the view moves 1878 right and leaves the
			// player 42.7 px from centre.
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

	/**
	 * Called only from drawTransition, once per live frame.
	 */
	static final void applyShake() {
		if ( shakeTimer > 0 && !playerDead && !playerArrested ) {
			// drawTransition decrements the timer before calling this, so after startShake it runs
			// from 13 down to 1. For example, 13 (binary 1101) gives shakeX -6 and shakeY 6.
			// Reaching 0, playerDead or playerArrested ends the shake.
			int shakeX = (shakeTimer / 2) % 7;
			int shakeY = (shakeTimer / 2) % 7;
			if ( (shakeTimer & 0x01) == 0x01 )
				shakeX *= -1;
			if ( (shakeTimer & 0x02) == 0x02 )
				shakeY *= -1;
			shakeOffsetX = shakeX;
			shakeOffsetY = shakeY;
		} else
			stopShake();
	}

	static final void stopShake() {
		shakeTimer = -1;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
	}

	static final void clearScreen() {
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 160);
	}

	static final void resetClip() {
		graphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Per live frame: a running shake counts down, clears the screen because the shifted drawing
	 * leaves gaps, and forces a full HUD redraw. The clip is then set for cutscene letterboxing
	 * (32-pixel black bars), the objective bar, the closing window after death, or the normal play
	 * area.
	 */
	private static void drawTransition() {
		if ( !repaintBehindMenu && shakeTimer >= 0 ) {
			shakeTimer--;
			clearScreen();
			applyShake();
			dirtyFlags = 255;
		}
		if ( cutsceneActive ) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 32);
			graphics.fillRect(0, 128, 128, 32);
			drawSoftKeys(139, -1, -1);
			graphics.setClip(0, 32, 128, 96);
		} else if ( activeMission >= 0 && (dialogStep >= 0 || (missionResult == 0 && countdown > 0)) ) {
			graphics.setClip(0, 26, 128, 117);
		} else if ( playerDead ) {
			if ( panelTimer < 0 )
				panelTimer = 0;
			// The clip loses 12.8 pixels of width per tick and is gone after 10 ticks. For
			// example, panelTimer 5 gives a 64x65 window at (32, 46).
			int newWidth = Math.max(0, 128 - 128 * panelTimer * 3 / 30);
			int newHeight = Math.max(0, 129 - 129 * panelTimer * 3 / 30);
			int newX = (128 - newWidth) / 2;
			int newY = 14 + (129 - newHeight) / 2;
			graphics.setClip(0, 14, 128, 129);
			graphics.setColor(0);
			graphics.fillRect(0, 14, 128, 129);
			graphics.setClip(newX, newY, newWidth, newHeight);
		} else {
			graphics.setClip(0, 14, 128, 129);
		}
	}

	/**
	 * True only outside cutscenes, results, banners, death and arrest: the times when the pause
	 * key works and the pause indicator shows.
	 */
	private static boolean isIdle() {
		if ( !cutsceneActive && missionResult == 0 && bannerText == "" && !playerDead && !playerArrested )
			return true;
		return false;
	}

	/**
	 * Places the player for a new life or level at startCell and startPoint. It resets the life
	 * state (and with fullReset the wanted state and the mission), builds the player Car and
	 * optionally a car to start in, recentres the camera, and spawns the first units.
	 */
	private static void startLevel(boolean fullReset) {
		stopShake();
		for ( int i = 0; i < wreckEffects.length; i++ )
			wreckEffects[i][0] = -1;
		playerOnFoot = true;
		playerDead = false;
		reloadPending = false;
		playerInControl = true;
		playerArrested = false;
		attackCooldown = 0;
		highlightRow = true;
		pedestrian = null;
		cutsceneActive = false;
		if ( fullReset ) {
			wantedLevel = 0;
			wantedProgress = 0;
			wantedDecay = 0;
		}
		panelTimer = 0;
		short pX = 0;
		short pY = 0;
		short pZ = 0;
		/*
		 * Place the player.
		 */
		byte cell = startCell;
		// Each startPositions row holds three shorts per startPoint: x offset, y offset and facing,
		// relative to the cell's pixel origin.
		int entrance = attributeBuffer[cell] & 0x1F;
		pX = startPositions[entrance][startPoint * 3 + 0];
		pY = startPositions[entrance][startPoint * 3 + 1];
		pZ = startPositions[entrance][startPoint * 3 + 2];
		int px = pX + cellToPixelX(cell);
		int py = pY + cellToPixelY(cell);
		// The position is read before startPoint and startCell are replaced by the saved defaults,
		// so this start still uses the old values.
		if ( startPoint != defaults[6] || startCell != defaults[5] ) {
			startPoint = defaults[6];
			startCell = defaults[5];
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
		player.health = playerHealth;
		Car.lastX = px << 8;
		Car.lastY = py << 8;
		// Bits 0x08 and 0x10 (the aim poses) are cleared, and the player holds slot 1 with a full
		// magazine.
		player.flags &= (0x08 | 0x10) ^ -1;
		player.stats[3] = 1;
		weaponAmmo[1] = magazineSizes[1];
		reloadEmptyWeapons();
		/*
		 * Setup the partner, if any.
		 */
		if ( startCarMode >= 0 ) {
			/*
			 * Setup the partner using the player.
			 */
			pedestrian = player;
			// The on-foot Car leaves its draw ring while it is kept aside.
			removeFromList(pedestrian.stats[10], pedestrian.stats[9]);
			// The Car built above is kept in pedestrian, and the new actor becomes the player. Control
			// stays off until the uncontrolled branch of updatePlayerControl restores it.
			player = allocActor(3);
			int dropKind = randomVariant();
			if ( startCarMode == 0 )
				dropKind = 2;
			player.setupFull((byte)3, px, py, spriteSheets[2], dropKind, (byte)1, 3,
				-1, -1, 40, -1);
			player.setFacing(pZ);
			player.stats[13] = startCarMode;
			player.health = startCarHealth;
			player.applyDamage(0);
			if ( startCarMode == 0 )
				player.flags |= 0x20;
			playerInControl = false;
		}
		startCarMode = -1;
		/*
		 * Follow the player.
		 */
		activePlayer = player;
		// The view is placed so the player sits at its centre: 0x4000 is 64 px and 0x4080 is 64.5
		// px in fixed point. The corners are reset so updateTiles spawns the records of all four
		// corner cells, and the camera is set again afterwards.
		resetCamera(player.x - 0x4000, player.y - 0x4080);
		for ( int i = 0; i < 4; i++ ) {
			cornerCells[i] = -1;
			prevCornerCells[i] = -1;
		}
		updateTiles();
		resetCamera(player.x - 0x4000, player.y - 0x4080);
		maxWalkers = 6;
		maxCars = 4;
		aggressionPct = wantedAggression[0];
		spawnWalker();
		spawnTrafficCar();
		dirtyFlags = 255;
		if ( fullReset ) {
			// A fresh start with no result pending clears the mission, the banner and the stored
			// dialogue text.
			if ( missionResult == 0 ) {
				activeMission = -1;
				dialogStep = -1;
				missionResult = 0;
				bannerText = "";
				lastText = "";
				textPos = 0;
			}
			clearMessages();
		}
	}

	/**
	 * Clamps to 0..999999999, the largest nine-digit value the HUD and the save record handle.
	 */
	public static final void addMoney(int amount) {
		money += amount;
		if ( money > 999999999 )
			money = 999999999;
		if ( money < 0 )
			money = 0;
	}

	private static void updateTiles() {
		playerCellType = cellTypeAt(player.x, player.y);
		// Rounds the pixel position down to a multiple of tileSize. For example, x 300 with 128
		// gives 256.
		cameraOffsetX = (player.x >> 8) / tileSize * tileSize;
		cameraOffsetY = (player.y >> 8) / blockPixelHeight * blockPixelHeight;
		for ( int i = 0; i < cornerCellTypes.length; i++ ) {
			boolean occupied = false;
			// (viewX + offset) << 8 turns each corner into fixed point for cellTypeAt and
			// cellIndexAt.
			int tileX = viewX + cornerOffsets[i * 2] << 8;
			int tileY = viewY + cornerOffsets[i * 2 + 1] << 8;
			cornerCellTypes[i] = cellTypeAt(tileX, tileY);
			prevCornerCells[i] = cornerCells[i];
			cornerCells[i] = cellIndexAt(tileX, tileY);
			// prevCornerCells holds the cells from the previous call. A corner spawns only when it
			// enters a cell that no corner held last time and no other corner holds now, so each
			// cell's records spawn once as it scrolls into view.
			if ( prevCornerCells[i] != cornerCells[i] ) {
				for ( int j = 0; !occupied && j < cornerCellTypes.length; j++ ) {
					if ( prevCornerCells[j] == cornerCells[i] || (j != i && cornerCells[j] == cornerCells[i]) )
						occupied = true;
				}
				if ( !occupied )
					spawnFromRecords(cornerCellTypes[i], cornerCells[i]);
			}
		}
	}

	private static void updatePlayer() {
		// Keeps the player inside the map, in fixed point: at least 1 and at most (map pixels - 1)
		// << 8.
		player.x = Math.max(1, player.x);
		player.x = Math.min(player.x, mapPixelWidth - 1 << 8);
		player.y = Math.max(1, player.y);
		player.y = Math.min(player.y, mapPixelHeight - 1 << 8);
		updateTiles();
		if ( activeMission >= 0 ) {
			// While a mission runs, a met objective advances the script. Objectives 1 and 7 also
			// show text 43 at once.
			if ( missionResult == 0 && isObjectiveMet() ) {
				if ( objectiveType == 1 || objectiveType == 7 )
					showMessage(ResourceReader.getString(43), 1, true);
				stepScript();
			}
			if ( cutsceneActive )
				return;
		}
		if ( wantedLevel > 0 ) {
			// wantedDecay gains 70 per frame, and each full 400 costs one unit of progress, about
			// one unit every 5.7 frames. Bit 0x10 is set on the frame the counter rises from
			// negative to zero or above.
			if ( wantedDecay < 0 && 70 >= -wantedDecay )
				dirtyFlags |= 0x10;
			wantedDecay += 70;
			while ( wantedDecay >= 400 ) {
				reduceWantedProgress(1);
				wantedDecay -= 400;
			}
		}
		if ( !playerDead && !playerArrested ) {
			if ( playerOnFoot )
				updatePlayerControl();
			else
				handlePlayerInput();
		} else {
			aimTarget = null;
			enterableCar = null;
			player.setSpeed(0);
			followTarget();
			// After 30 ticks of playerDead or playerArrested, or 10 ticks if flags[13] is
			// negative, the level restarts at the matching saved entrance with full energy.
			if ( panelTimer > 30 || (panelTimer > 10 && flags[13] < 0) ) {
				if ( playerDead ) {
					startPoint = defaults[10];
					startCell = defaults[9];
				} else if ( playerArrested ) {
					startPoint = defaults[8];
					startCell = defaults[7];
				}
				playerHealth = 100;
				startLevel(true);
				return;
			}
		}
		// The camera keeps following unless the player stands still while aiming. centerOn handles
		// that case.
		if ( aimTarget == null || player.speedX != 0 || player.speedY != 0 )
			followTarget();
		// The region under the player is checked every 32 frames, and a change announces text 44 +
		// region.
		if ( (frameTick & 0x1F) == 0 ) {
			int owner = cellOwnerAt(player.x, player.y);
			if ( lastRegion != owner ) {
				showMessage(ResourceReader.getString(44 + owner), 0, false);
				lastRegion = owner;
			}
		}
	}

	/**
	 * On-foot control. While in control it handles reloading, mission pick-up, the nearest
	 * enterable car, weapon switching, aiming and firing, moving and entering cars. Otherwise it
	 * runs the walk-to-car approach or a knock-back, and gives control back when these end.
	 */
	private static void updatePlayerControl() {
		if ( playerInControl ) {
			byte aiType = player.stats[3];
			// The crouch lasts reloadTimes[aiType] ticks. After that the slots refresh and bit 4 of
			// dirtyFlags is set.
			if ( reloadPending && player.timer > reloadTimes[aiType] ) {
				reloadEmptyWeapons();
				reloadPending = false;
				dirtyFlags |= 4;
				player.timer = 0;
			}
			// Holding weapon slot 5 while aiming hands input to the crosshair mode.
			if ( ((player.flags & 0x08) != 0) && aiType == 5 ) {
				updateMountedPlayer();
				return;
			}
			if ( activeMission == -1 ) {
				activeMission = findMissionAtPlayer();
				if ( activeMission != -1 ) {
					lastText = "";
					startScript();
					playSound(5);
					stepScript();
				}
			}
			// The nearest car in list 3 within squared distance 0xCA8 can be entered, and the
			// player faces it.
			enterableCar = findNearestTarget(3, 0xCA8);
			if(enterableCar!=null)
				player.setTargetPoint(enterableCar.getCenterX(), enterableCar.getCenterY());
			// The pound key switches weapons on release. nextWeapon returns true only on slot 5,
			// which ends this frame's control.
			if ( flags[12] >= 0 || reloadPending || !nextWeapon() ) {
				// Already aiming: re-pick a target within 0x1D8A and shoot at it for as long as
				// fire is down. Any shot keeps the aim for 30 more frames.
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
						// Raising a weapon calls applyBlast with damage 0 over 30 pixels (0x1E00).
						// That gives list 2 units within range an event 9 with no damage and
						// counts action 1 for each.
						applyBlast(player.x, player.y, 0, 0x1E00, player);
						if ( player.stats[3] == 5 ) {
							placeCrosshair();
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
				// The loop runs at most once: aiming at a unit flagged 0x20 that is not of type 5
				// counts as action 10.
				while ( aimTarget != null &&
				(aimTarget.flags & 0x20) == 0x20 &&
				aimTarget.stats[0] != 5 ) {
					applyAction(10);
					break;
				}
				// Key 0 (slot 1) starts walking to the nearest car. Control stays off until the
				// approach ends.
				if ( flags[1] < 0 ) {
					if ( enterableCar != null ) {
						playerInControl = false;
						player.setTargetCar(enterableCar);
						aimTarget = null;
						reloadEmptyWeapons();
					} 
				}
				// Update the player
				int pad = findFirstActiveKey();
				if ( pad >= 0 ) {
					// A direction change records the time, and followTarget drops its lead for 200
					// ms after it.
					if ( pad != player.stats[1] )
						lastShotTime = frameStartTime;
					if ( aimTarget != null && !canSee(player, aimTarget, pad) )
						aimTarget = null;
					player.flags &= ~0x18;
					player.setFacing(pad);
					// Moves at 0xEFFF in the direction of the pad.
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
				moveInList(player.stats[10], player.stats[9]);
			}
		} else {
			// Flag 0x400 is set by applyBlast's knock-back; the player just keeps moving until
			// findFirstActiveKey clears it on the next direction key.
			if ( (player.flags & 0x400) != 0 ) {
				player.update();
				moveInList(player.stats[10], player.stats[9]);
				followTarget();
			} else {
				if ( enterableCar == null && player.isFacingAway() ) {
					playerInControl = true;
					player.flags = 2;
					player.updateFrame();
				} else if ( enterableCar != null &&
				(flags[1] < 0 || flags[2] < 0 ||
				flags[3] < 0 || flags[4] < 0 ||
				flags[5] < 0 || flags[6] < 0 ||
				flags[7] < 0 || flags[8] < 0 ||
				flags[9] < 0 || flags[10] < 0) ) {
					playerInControl = true;
					enterableCar.setMode((byte)0, null);
					player.flags = 2;
					player.updateFrame();
				} else {
					player.update();
					moveInList(player.stats[10], player.stats[9]);
					if ( enterableCar != null )
						player.interact(1, enterableCar);
				}
			}
		}
	}

	private static void updateMountedPlayer() {
		int pad = findFirstActiveKey();
		if ( pad >= 0 ) {
			pad *= 2;
			// Moves the crosshair one step in the pad direction. A component of 256 gives
			// 256*0x800*70/100 >> 8 = 1433. Any step that puts it more than 0x5F00 (95 pixels)
			// from the player on an axis is undone.
			int x = (Car.dirVectors[pad] * 0x800 * 70 / GameState.speedDivisor) >> 8;
			int y = (Car.dirVectors[pad + 1] * 0x800 * 70 / GameState.speedDivisor) >> 8;
			crosshair.x += x;
			crosshair.y += y;
			if ( Math.abs(crosshair.x - player.x) > 0x5F00 )
				crosshair.x -= x;
			if ( Math.abs(crosshair.y - player.y) > 0x5F00 )
				crosshair.y -= y;
		}
		player.flags &= ~0x18;
		player.flags |= 0x08;
		if ( flags[6] > 0 ) {
			aimTarget = crosshair;
			player.interact(4, aimTarget);
			attackCooldown = -30;
		}
		if ( flags[12] < 0 && !reloadPending ) {
			nextWeapon();
			aimTarget = null;
			return;
		}
		player.setSpeed(0);
		player.updateTargetPos();
		player.steerTowardTarget(-1);
		player.update();
		if ( aimTarget != null )
			centerOn(aimTarget);
	}

	/**
	 * Puts the crosshair 62 direction units ahead of the player, or to the right when the player
	 * has no facing, and aims at it.
	 */
	static final void placeCrosshair() {
		crosshair.x = player.x;
		crosshair.y = player.y;
		if ( player.stats[1] != -1 ) {
			crosshair.x += Car.dirVectors[player.stats[1] * 2] * 62;
			crosshair.y += Car.dirVectors[player.stats[1] * 2 + 1] * 62;
		} else {
			crosshair.x += Car.dirVectors[0] * 62;
			crosshair.y += Car.dirVectors[1] * 62;
		}
		aimTarget = crosshair;
		player.setTargetCar(crosshair);
	}

	/**
	 * Driving control. It checks the drive-to-zone objectives, reloads, gets out on key 0, maps
	 * up, down and pound to accelerate, reverse and brake, steers, and fires from the car.
	 */
	private static void handlePlayerInput() {
		if ( !playerInControl )
			return;
		// Objective 5 is met by driving a scripted car (flag 0x800) into the zone. That sets bit 4
		// and clears 0x800 on the car before the script advances.
		if ( objectiveType == 5 && (player.flags & 0x800) != 0
		&& player.overlapsRect(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8)) ) {
			player.flags |= 0x04;
			player.flags &= -2049;
			stepScript();
		}
		// Objective 4 is met as soon as the player drives a scripted car.
		if (objectiveType == 4 && (player.flags & 0x800) != 0) {
			target = null;
			stepScript();
		}
		enterableCar = null;
		if ( reloadPending && player.timer > reloadTimes[3] ) {
			reloadEmptyWeapons();
			reloadPending = false;
			dirtyFlags |= 4;
			player.timer = 0;
		}
		// Getting out is refused during an escort-kill objective (10) with a live target and
		// during objectives 7 and 12. Leaving asks for the camera to recentre.
		if ( flags[1] < 0 ) {
			boolean talkCheck =
			(objectiveType != 10 || target == null || target.health <= 0)
			&& (objectiveType != 7 && objectiveType != 12);
			if ( talkCheck ) {
				player.interact(2, null);
				cameraResetPending = true;
				if ( MidiPlayerThread.playingTrack == 2 )
					stopMusic();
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
			// Braking never turns into reversing: a negative speed is reset to 0.
			if ( player.speed < 0 ) {
				player.stats[16] = 0;
				player.speed = 0;
			}
		}
		// A fresh press of right or left at speed, with |speedX| + |speedY| at least 0x200, snaps
		// the heading one step out of 16 (right -1, left +1). Holding the key steers normally.
		// Releasing it straightens the wheel.
		if ( flags[7] > 0 && flags[5] == 0 ) {
			if ( lastNewKey == 7 &&
			player.speed > 0 && Math.abs(player.speedX) + Math.abs(player.speedY) >= 0x200) {
				Car.steerLimited = true;
				player.stats[1] += 15;
				player.stats[1] &= 0xF;
				player.angle = (256 - player.stats[1] * 16) << 8;
				player.steerRate = 1;
			} else
				player.steer(1);
		} else if ( flags[5] > 0 && flags[7] == 0 ) {
			if ( lastNewKey == 5 &&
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
		// Fire shoots at the nearest target ahead and keeps the aim pose. The pose drops 30 frames
		// after the last shot.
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

	/**
	 * Feeds one scoring action into the wanted level (wantedLevel, 0..5) and its progress
	 * (wantedProgress). Input is ignored unless witnessed, at level 5, and when player flag
	 * 0x8000 is set unless playerOnFoot. A negative wantedDecay makes drawFrame blink the level
	 * digits.
	 */
	static final void applyAction(int action) {
		if (playerOnFoot || (player.flags & 0x8000) == 0) {
			if (!crimeWitnessed) {
				return;
			}
			if (wantedDecay > 0) {
				wantedDecay = 0;
			}
			if (wantedLevel == 5) {
				return;
			}
			// Actions 9 and up, apart from 12, only start a chase: from level 0 they set level 1
			// with progress 140.
			if (action >= 9) {
				if (action == 12) {
					wantedLevel++;
					playSound(6);
					wantedDecay = -2000;
					wantedLevel = Math.min(wantedLevel, 4);
					dirtyFlags |= 16;
					wantedProgress = wantedThresholds[wantedLevel];
					aggressionPct = wantedAggression[wantedLevel];
					return;
				}
				if (wantedLevel != 0) {
					return;
				}
				wantedLevel = 1;
				wantedDecay = -2000;
				dirtyFlags |= 16;
				wantedProgress = 140;
				showMessage(new StringBuffer().append(ResourceReader.getString(21)).append(wantedLevel).toString(), 0, true);
				aggressionPct = wantedAggression[wantedLevel];
				return;
			}
			// wantedGains holds five gains per action, one per level 0..4. Example: action 2 at
			// level 3 reads entry 13.
			wantedProgress += wantedGains[action * 5 + wantedLevel];
			if (wantedProgress >= wantedThresholds[wantedLevel]) {
				// This path can reach level 5, so wantedAggression needs entries for levels 0..5.
				wantedLevel++;
				playSound(6);
				wantedDecay = -2000;
				dirtyFlags |= 16;
				showMessage(new StringBuffer().append(ResourceReader.getString(21)).append(wantedLevel).toString(), 0, true);
				aggressionPct = wantedAggression[wantedLevel];
			}
			return;
		}
	}

	/**
	 * Lowers progress by amount and drops levels while progress is below the threshold of the
	 * level underneath. Example with thresholds 100 and 200: level 2 at 150 losing 60 gives 90,
	 * below 200, so level 1; still below 100, so level 0, progress cleared and levelEnded set.
	 */
	static final void reduceWantedProgress(int amount) {
		wantedProgress -= amount;
		int n2 = wantedLevel;
		do {
			if (wantedLevel < 1 || wantedProgress >= wantedThresholds[wantedLevel - 1]) {
				break;
			}
			wantedLevel--;
		} while (true);
		if (wantedLevel <= 0) {
			wantedProgress = 0;
			wantedLevel = 0;
			levelEnded = true;
		}
		if (n2 != wantedLevel) {
			dirtyFlags |= 16;
			if (wantedLevel != 0) {
				showMessage(new StringBuffer().append(ResourceReader.getString(21)).append(wantedLevel).toString(), 0, true);
			}
		}
		aggressionPct = wantedAggression[wantedLevel];
	}

	/**
	 * Drops one level and resets the progress to that level's threshold.
	 */
	static final void lowerWantedLevel() {
		wantedLevel--;
		dirtyFlags |= 16;
		if (wantedLevel <= 0) {
			wantedProgress = 0;
			wantedLevel = 0;
			levelEnded = true;
		} else {
			wantedProgress = wantedThresholds[wantedLevel];
			showMessage(new StringBuffer().append(ResourceReader.getString(21)).append(wantedLevel).toString(), 0, true);
		}
		aggressionPct = wantedAggression[wantedLevel];
	}

	/**
	 * Applies a pickup and announces it with text 12 + item. Item 6 adds money and announces it
	 * itself, item 7 lowers the wanted level, item 8 refills health, and item 5 only shows its
	 * text.
	 */
	static final void applyPickup(int item, int value) {
		String text = ResourceReader.getString(12 + item);

		switch (item) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4: {
			// Items 0..4 map to slots 1..5. Each weaponAmmo entry packs a count in the high 16
			// bits and a per-slot reload value from magazineSizes in the low 16 bits.
			int stat = 1 + item;
			int val = weaponAmmo[stat];
			// First pickup of a slot: the count is value - 1 and the magazine is full. For
			// example, value 3 with magazine 12 gives 2 << 16 | 12. An empty slot that is also the
			// current weapon asks for a reload.
			if (val == 0) {
				weaponAmmo[stat] = value - 1 << 16 | magazineSizes[stat];
				if (stat == player.stats[3]) {
					reloadPending = true;
				} else if (playerOnFoot) {
					player.stats[3] = (byte) stat;
				}
			} else {
				int count = val >> 16;
				count += value;
				// Spare magazines are capped at 99.
				if (count > 99) {
					count = 99;
				}
				int packed = val & 65535;
				packed += count << 16;
				weaponAmmo[stat] = packed;
			}
			// Picking up a higher slot than the current one switches to it.
			if ((byte) stat > player.stats[3]) {
				player.stats[3] = (byte) stat;
			}
			dirtyFlags |= 4;
			break;
		}
		case 6:
			addMoney(value);
			showMessage(new StringBuffer().append("$").append(value).append(" ").append(ResourceReader.getString(18)).toString(), 0, false);
			return;
		case 7:
			lowerWantedLevel();
			break;
		case 8:
			player.health = player.maxHealth;
			playerHealth = player.health;
			dirtyFlags |= 2;
			break;
		}
		showMessage(text, 0, false);
	}

	/**
	 * Money gives 1 point per 100000, at most 25. Each of the 20 completed slots gives 75 / 20.
	 * For example, 1,200,000 money and 8 completions give 12 + 8 * 75 / 20 = 12 + 30 = 42.
	 */
	private static byte computeRating() {
		int cap = 25;
		int moneyPart = money / 100000;
		byte moneyScore = (byte) Math.min(cap, moneyPart);
		int count = 20;
		int completed = 0;
		int slot = 0;
		for (; slot < count;) {
			int packed = missionStates[slot / 4] & 0xff;
			int current = slot++;
			int shift = current % 4;
			shift *= 2;
			// two bits per entry, 2 marks a completed one
			if ((packed >> shift & 3) == 2) {
				completed++;
			}
		}
		byte missionScore = (byte) (completed * 75 / 20);
		return (byte) (moneyScore + missionScore);
	}

	/**
	 * Returns the direction of the lowest-numbered key slot that has a direction and a non-zero
	 * state, or -1. It also clears the knock-back flag 0x400.
	 */
	static final int findFirstActiveKey() {
		int i;
		for (i = 0; i < keyStates.length; i++) {
			if (keyCodes[i] >= 0 && keyStates[i] != 0) {
				player.flags &= -1025;
				return keyCodes[i];
			}
		}
		return -1;
	}

	/**
	 * For slots 2..5, a slot whose low half ran out to 0 spends one count from the high half and
	 * reloads the low half from magazineSizes.
	 */
	public static final void reloadEmptyWeapons() {
		for (int slot = 2; slot < 6; slot++) {
			int val = weaponAmmo[slot];
			int dmg = val & 0xffff;
			if (dmg == 0) {
				int paid = val & 0xffff0000;
				if (paid != 0) {
					paid -= 1 << 16;
					dmg = paid & 0xffff0000;
					dmg += magazineSizes[slot];
					weaponAmmo[slot] = dmg;
				}
			}
		}
		reloadPending = false;
	}

	/**
	 * Moves to the next slot that has ammo, wrapping after slot 5. With none found it falls back
	 * to slot 1. Slot 0 never qualifies, since its value is -1. Landing on slot 5 places the
	 * crosshair and returns true.
	 */
	public static final boolean nextWeapon() {
		reloadEmptyWeapons();
		int n = player.stats[3];
		do {
			player.stats[3]++;
			player.stats[3] %= 6;
		} while (weaponAmmo[player.stats[3]] <= 0 && n != player.stats[3]);
		dirtyFlags |= 4;
		if (player.stats[3] == n) {
			player.stats[3] = 1;
		}
		if (player.stats[3] == 5) {
			placeCrosshair();
			return true;
		}
		return false;
	}

	/**
	 * Draws the dialogue banner and handles its keys.
	 * Returns true while the banner is shown.
	 */
	private static boolean drawDialogBanner() {
		if (bannerText != "" && missionResult == 0 && panelTimer > 1) {
			// Fire turns the page once the panel is fully open. Before that it only opens the
			// panel at once.
			if (keyStates[6] < 0) {
				if (panelTimer > 4) {
					if (advanceDialog(false, false)) {
						return true;
					}
				} else {
					panelTimer = 4;
				}
			}
			// The left soft key skips the whole chain of text. An early press, as with fire, only
			// opens the panel.
			if (keyStates[13] < 0) {
				if (panelTimer > 4) {
					// Repeats until advanceDialog reports a finished step, skipping all remaining
					// text at once.
					while (!advanceDialog(true, false)) {
					}
					return true;
				}
				panelTimer = 4;
			}
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 16);
			graphics.fillRect(0, 143, 128, 17);
			if (activeMission >= 0) {
				font.drawTextFromStart(graphics, new StringBuffer().append(ResourceReader.getString(42)).append(" ").append(activeMission + 1).toString(), 2, 4, Graphics.TOP | Graphics.LEFT);
			}
			drawSoftKeys(139, 9, -1);
			graphics.setClip(0, 14, 128, 129);
			// The panel opens over 4 frames: half-height 2 for panelTimer 0 and 1, then 25 *
			// (panelTimer - 2) / 2, so 12 at panelTimer 3, and the full 53-pixel box with text
			// from 4 on.
			if (panelTimer < 4) {
				int halfExpand;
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
				font.drawWrappedTextLimited(graphics, bannerText, 64, 81, Graphics.HCENTER | Graphics.VCENTER, 124, textPos, 4);
				if (portraitIndex >= 0) {
					resetClip();
					graphics.setColor(255);
					graphics.fillRect(2, 28, 25, 29);
					graphics.drawImage(menuImages[portraitIndex], 3, 29, 0);
				}
			}
			return true;
		}
		// While a result is pending, the countdown runs here as well. The left soft key in
		// compactMenu ends it at once. The result track (3 for success, 4 for failure) is
		// requested until the result has been saved.
		if (missionResult != 0) {
			if (countdown != 5000) {
				countdown -= 70;
				if (keyStates[13] < 0 && compactMenu) {
					countdown = -1;
					panelTimer = 25;
				}
				if (!compactMenu) {
					if (missionResult > 0) {
						playSound(3);
					} else {
						playSound(4);
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Death panel: a grey ramp band, the player on a marker, text 22, and a gauge that fills with
	 * panelTimer. For example, 8 frames at panelTimer 10 gives 8 * 10 * 2 / 30 - 2 = 3.
	 */
	private static void drawDeathBand() {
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
			spriteSheets[7].drawCell(graphics, 0, (player.x >> 8) + screenOffsetX, (player.y >> 8) + screenOffsetY + 2, 0, 0, 0);
			player.draw();
		}

		if (activeMission != -1 && missionResult <= 0) {
			font.drawLocalized(graphics, 22, 64, 65, Graphics.HCENTER | Graphics.VCENTER);
		} else {
			font.drawLocalized(graphics, 22, 64, 68, Graphics.HCENTER | Graphics.VCENTER);
		}

		// Progress gauge
		int gauge = panelTimer;
		int gaugeH = spriteSheets[6].getAnimFrameCount(9);
		int filled = gaugeH * gauge * 2 / 30 - 2;
		if (filled >= 0) {
			filled = Math.min(filled, spriteSheets[6].getAnimFrameCount(9) - 1);
			spriteSheets[6].drawAnimStep(graphics, 9, filled, 32, 53, 0, 0, 0);
		}
	}

	/**
	 * Arrest panel: a red ramp band with text 23.
	 */
	private static void drawArrestBand() {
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

		font.drawLocalized(graphics, 23, 64, 68, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Result panel. Success shows text 34 after 5 frames, the icons after 10 and the reward after
	 * 13; failure shows text 35.
	 */
	private static void drawMissionResult() {
		if (missionResult > 0) {
			if (panelTimer > 5) {
				SpriteFont.isInIGP = true;
				font.setPalette(1);
				font.drawLocalized(graphics, 34, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (panelTimer > 13) {
				SpriteFont.isInIGP = true;
				font.drawTextFromStart(graphics, new StringBuffer().append("+").append(missionResult).toString(), 64, 75, Graphics.HCENTER | Graphics.VCENTER);
			}
			if (panelTimer > 10) {
				spriteSheets[6].drawCell(graphics, 5, 34, 74, 0, 0, 0);
				spriteSheets[6].drawCell(graphics, 5, 90, 74, 0, 0, 0);
			}
		} else {
			SpriteFont.isInIGP = true;
			font.drawLocalized(graphics, 35, 64, 75, Graphics.HCENTER | Graphics.VCENTER);
		}

		resetClip();

		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 16);
		graphics.fillRect(0, 143, 128, 17);

		graphics.setClip(0, 14, 128, 129);
		if (flashTimer > 0) {
			drawBand(112, 128);
			font.drawLocalized(graphics, 36, 64, 120, Graphics.HCENTER | Graphics.VCENTER);
			flashTimer--;
		}

		// The first frame sees countdown still at 5000. On the next frame, when drawFrame has
		// taken 70 off, the game is saved once and a band shows for 7 frames. Both
		// drawDialogBanner and drawFrame subtract 70 per frame after that, so 5000 runs out in
		// roughly 36 frames.
		if (countdown == 5000) {
			compactMenu = false;
		} else if (!compactMenu) {
			flashTimer = 7;
			saveGame(true);
			compactMenu = true;
		}

		if (compactMenu) {
			drawSoftKeys(139, -1, -1);
		}
		// When the countdown is done and more than 24 frames have passed, the mission is cleared.
		// A completed game then shows the ending.
		if (countdown > 0 || panelTimer <= 24) {
			return;
		}
		dirtyFlags = 255;
		missionResult = 0;
		activeMission = -1;
		bannerText = "";
		textPos = 0;
		if (gameCompleted) {
			endingStartTime = System.currentTimeMillis();
			changeState(13);
		}
	}

	/**
	 * Pages bannerText by 4 lines. Once no lines remain (or when immediate is set) it stores the
	 * text in lastText and moves on to the next cutscene or script command. finished is true
	 * unless that next command is another text (32) or cutscene step (33). The result is true when
	 * a page turned without immediate, or when the chain finished.
	 */
	static final boolean advanceDialog(boolean immediate, boolean option) {
		boolean moreLines = false;
		boolean finished = false;
		if (!immediate && font.countLines(bannerText, 124) > textPos + 4) {
			moreLines = true;
		}
		if (!immediate && moreLines) {
			textPos += 4;
		} else {
			lastText = bannerText;
			bannerText = "";
			textPos = 0;
			if (cutsceneActive) {
				if (nextCutsceneCommand()) {
					cutsceneActive = false;
					dirtyFlags = 255;
					stepScript();
					finished = !(activeMission >= 0 && routeIndex + 1 < missionScripts[activeMission].length && objectiveType == 33);
				}
			} else {
				dirtyFlags = 255;
				stepScript();
				finished = !(activeMission >= 0 && routeIndex + 1 < missionScripts[activeMission].length && objectiveType == 32);
			}
			if (!immediate || finished) {
				if (finished) {
					currentTextId = -1;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the HUD parts flagged in dirtyFlags and then clears them: health bars over cars, the
	 * death, arrest or result panels, messages, wanted icons, money, weapon, health or speed, the
	 * objective bar, target pointers and the minimap.
	 */
	private static void drawFrame() {
		font.setPalette(1);

		if ((player.flags & 512) != 0 && !playerInControl) {
			drawHealthBar(enterableCar);
		}
		if (!playerOnFoot && (player.flags & 4) != 0) {
			drawHealthBar(player);
		}
		if (cutsceneActive) {
			return;
		}
		messageTimer++;
		resetClip();
		if (playerDead && panelTimer > 0) {
			drawDeathBand();
			return;
		}
		if (playerArrested && panelTimer > 0) {
			drawArrestBand();
			return;
		}
		if (missionResult != 0 && !playerDead && !playerArrested) {
			drawMissionResult();
			countdown -= 70;
			if (missionResult == 0) {
				dirtyFlags = 255;
			}
			return;
		}
		// The front message is replaced every 16 frames. A centred message (kind 1) is redrawn
		// each frame while shown.
		if (messageCount > 0) {
			if (messageTimer > 15) {
				popMessage();
				messageTimer = 0;
			} else if (messageKinds[0] == 1) {
				dirtyFlags |= 1;
			}
		}
		boolean blinking = false;
		// The level digits blink on even frames after a level change, while wantedDecay is negative.
		if (wantedLevel > 0 && wantedDecay < 0 && frameTick % 2 == 0L) {
			blinking = true;
		}
		if ((dirtyFlags & 16) == 16 || blinking || levelEnded) {
			graphics.setClip(0, 0, 49, 14);
			drawBands(true);
			int x = 6;
			bigNumbers.setAnimation(7);
			bigNumbers.posY = 1536;
			smallNumbers.setAnimation(5);
			smallNumbers.posY = 1536;
			boolean bigDigit = true;
			// Five icons 9 pixels apart from x 6: earned levels use the big icon and the rest the
			// small one. For example, wantedLevel 2 gives two big and three small. While blinking,
			// the top earned icon turns small every other 2 frames.
			for (int i = 0; i < 5; i++) {
				if (i == wantedLevel || i == wantedLevel - 1 && blinking && frameTick / 2 % 2 == 0L) {
					bigDigit = false;
				}
				if (bigDigit) {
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
		// A top-bar message (kind 0) replaces the money readout. A centred message leaves the
		// money shown.
		if ((dirtyFlags & 1) == 1 && missionResult == 0) {
			if (messageCount > 0) {
				if (messageKinds[0] == 0) {
					graphics.setClip(49, 0, 79, 14);
					drawBands(true);
					font.setPalette(1);
					font.drawTextFromStart(graphics, messages[0], 88, 4, Graphics.TOP | Graphics.HCENTER);
				} else {
					resetClip();
					SpriteFont.isInIGP = true;
					font.setPalette(1);
					font.drawTextFromStart(graphics, messages[0], 64, 40, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (messageCount <= 0 || messageKinds[0] == 1) {
				graphics.setClip(49, 0, 79, 14);
				drawBands(true);
				backLayer.drawTextFromStart(graphics, new StringBuffer().append("$").append(money).toString(), 126, 4, Graphics.TOP | Graphics.RIGHT);
			}
		}
		// A type-3 player always uses weapon slot 3.
		if (player.stats[0] == 3 && player.stats[3] != 3) {
			player.stats[3] = 3;
			dirtyFlags |= 4;
		}
		// The weapon box shows the slot icon and "magazine-spares". For example, 2 << 16 | 12
		// gives "12-2". Slot 1 shows "~" instead.
		if ((dirtyFlags & 4) != 0) {
			graphics.setClip(65, 143, 63, 17);
			drawBands(false);
			byte weapon = player.stats[3];
			smallNumbers.setAnimation(weapon - 1);
			smallNumbers.posX = 20480;
			smallNumbers.posY = 39936;
			if (weapon == -1) {
				weapon = 0;
			}
			int packed = weaponAmmo[weapon];
			String dmgStr = "";
			if (weapon == 1) {
				dmgStr = "~";
				smallNumbers.posX = 24320;
			} else if (weapon > 1) {
				dmgStr = new StringBuffer().append("").append(packed & 0xFFFF).append("-")
						.append(packed >> 16).toString();
			}
			smallNumbers.paint(graphics);
			backLayer.drawTextFromStart(graphics, dmgStr, 112, 148, Graphics.TOP | Graphics.HCENTER);
		}
		if ((dirtyFlags & 2) != 0) {
			graphics.setClip(17, 143, 48, 17);
			drawBands(false);
			if (playerOnFoot) {
				// A set 65536 bit plays track 8 when health is below 20 and skips the heart icon.
				// Driving shows the speedometer in place of health.
				if ((dirtyFlags & 65536) != 0) {
					if (playerHealth < 20) {
						playSound(8);
					}
				} else {
					bigNumbers.setAnimation(8);
					bigNumbers.posX = 7680;
					bigNumbers.posY = 38656;
					bigNumbers.paint(graphics);
				}
				backLayer.drawTextFromStart(graphics, new StringBuffer().append("").append(playerHealth).toString(),
						45, 149, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawSpeedometer();
			}
		}
		// The 44-pixel bar shows the countdown share, or dialogStep as a share of progressMax.
		// When dialogStep is under a fifth of the maximum, the bar blinks faster the lower it
		// gets.
		if (activeMission >= 0 && highlightRow && (dialogStep >= 0 || missionResult == 0 && countdown > 0)) {
			int width = 0;
			if (dialogStep < 0) {
				width = 44 * countdown / progressMax;
			} else if (dialogStep * 5 < progressMax && frameTick % (30 * dialogStep / progressMax + 1) == 0L) {
				width = 0;
			} else {
				width = 44 * dialogStep / progressMax;
			}
			resetClip();
			if ((dirtyFlags & 32) != 0 || width > 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 14, 128, 12);
				font.drawTextFromStart(graphics, messageText, 52, 21, Graphics.LEFT | Graphics.VCENTER);
				graphics.setColor(16777215);
				graphics.fillRect(4, 16, 46, 8);
				graphics.setColor(16711680);
				graphics.fillRect(5, 17, width, 6);
			}
		}
		drawTargetHighlights();
		if (minimapDotX != drawnDotX || minimapDotY != drawnDotY) {
			dirtyFlags |= 8;
		}
		if ((dirtyFlags & 8) != 0) {
			graphics.setClip(0, 143, 17, 17);
			drawBands(false);
			drawMinimap();
		}
		// While idle, a small triangle in the bottom right marks the pause key.
		if ((dirtyFlags & 4) != 0) {
			resetClip();
			if (isIdle()) {
				drawOutlinedTriangle(123, 158, 5, 16777215, 16711935);
			}
		}
		// Bit 65536 keeps the other bits for one more frame and then clears itself. Otherwise all
		// dirty bits clear.
		if ((dirtyFlags & 65536) != 0) {
			dirtyFlags &= -65537;
		} else {
			dirtyFlags = 0;
		}
		graphics.setClip(0, 14, 128, 129);
	}

	/**
	 * full draws the three top bands and the line at y 13. Otherwise it draws the five bottom
	 * bands with lines at 143 and 159. The caller's clip limits the redrawn area.
	 */
	static final void drawBands(boolean full) {
		int i;
		if (full) {
			for (i = 0; i < 3; i++) {
				graphics.setColor(topBands[i * 3]);
				graphics.fillRect(0, topBands[i * 3 + 1], 128, topBands[i * 3 + 2]);
			}
			graphics.setColor(8559870);
			graphics.drawLine(0, 13, 128, 13);
		} else {
			for (i = 0; i < 5; i++) {
				graphics.setColor(bottomBandColors[i * 3]);
				graphics.fillRect(0, bottomBandColors[i * 3 + 1], 128, bottomBandColors[i * 3 + 2]);
			}
			graphics.setColor(16614905);
			graphics.drawLine(0, 143, 128, 143);
			graphics.setColor(7154035);
			graphics.drawLine(0, 159, 128, 159);
		}
	}

	/**
	 * 15x15 box at (1, 144) with cross lines through (8, 151), plus a 2x2 dot in minimapDotColor.
	 * The drawn position is stored so drawFrame can spot a move.
	 */
	static final void drawMinimap() {
		if (gameState != 7) {
			return;
		}
		graphics.setColor(11665597);
		graphics.fillRect(1, 144, 15, 15);

		graphics.setColor(723209);
		graphics.fillRect(2, 145, 13, 13);

		graphics.setColor(7154035);
		graphics.drawLine(8, 145, 8, 145 + 12);
		graphics.drawLine(2, 151, 2 + 12, 151);

		if (minimapDotColor != 0) {
			graphics.setColor(minimapDotColor);
			graphics.fillRect(minimapDotX, minimapDotY, 2, 2);
		}

		drawnDotX = minimapDotX;
		drawnDotY = minimapDotY;
	}

	/**
	 * Maps the offset from the player onto the 15x15 minimap centred at (8, 151), scaled by 18 /
	 * map size. It is limited to 5 on the right or bottom and to the box edge on the left or top.
	 * Example: tileSize 180 and offset 45 give minimapDotX 12. The dot takes the graphics color
	 * current at the call.
	 */
	static final void setMinimapDot(int x, int y) {
		if (cutsceneActive) {
			return;
		}

		int targetX = x + cameraOffsetX - (player.x >> 8);
		int targetY = y + cameraOffsetY - (player.y >> 8);

		targetX = targetX * 18 / tileSize;
		targetY = targetY * 18 / blockPixelHeight;

		if (targetX > 5) {
			targetX = 5;
		}
		if (targetY > 5) {
			targetY = 5;
		}

		minimapDotX = 8 + targetX;
		minimapDotY = 151 + targetY;

		if (minimapDotX <= 2) {
			minimapDotX = 2;
		}
		if (minimapDotY <= 145) {
			minimapDotY = 145;
		}

		minimapDotColor = graphics.getColor();
	}

	/**
	 * The bar runs from x to right in 3-pixel columns whose colour shifts with x, with a light
	 * line on top and a dark line at bottom.
	 */
	static final void drawGradientBar(int x, int y, int right, int bottom) {
		y++;
		int height = bottom - y;
		int sx = x;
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
	 * With replace set, this replaces the front message and shows it at once. Otherwise it appends to a
	 * queue of at most 5, dropping the oldest to make room.
	 */
	static final void showMessage(String text, int kind, boolean replace) {
		if (replace) {
			messageTimer = 0;
			messages[0] = text;
			messageKinds[0] = kind;
			if (messageCount == 0) {
				messageCount = 1;
			}
			dirtyFlags |= 1;
			return;
		}
		messageCount++;
		while (messageCount > 5) {
			popMessage();
		}
		messages[messageCount - 1] = text;
		messageKinds[messageCount - 1] = kind;
		if (messageCount == 1) {
			messageTimer = 0;
			dirtyFlags |= 1;
		}
	}

	/**
	 * Shifts slots 1..4 down by one, so messages and messageKinds need at least 5 entries.
	 */
	static final void popMessage() {
		if (messageCount > 0) {
			messageCount--;
			int i = 1;
			while (i < 5) {
				messages[i - 1] = messages[i];
				messageKinds[i - 1] = messageKinds[i];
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

	/**
	 * The bar fills speed * 20 / top speed pixels across five 4-pixel colour segments, so half of
	 * top speed shows 10 pixels. The number shown is speed / 17.
	 */
	private static void drawSpeedometer() {
		int speed = Math.abs(player.speed);
		int maxSpeedRaw = Car.speedAt(6, player.flags, player.stats[11]);
		graphics.setColor(0);
		graphics.fillRect(41, 148, 20, 6);
		graphics.setClip(41, 143, speed * 20 / maxSpeedRaw, 17);
		for (int i = 0; i < 5; i++) {
			graphics.setColor(heatColors[i]);
			graphics.fillRect(41 + 4 * i, 148, 4, 6);
		}
		graphics.setClip(17, 143, 48, 17);
		graphics.setColor(16777215);
		graphics.drawRect(40, 147, 21, 7);
		int kmh = speed / 17;
		backLayer.drawTextFromStart(graphics, new StringBuffer().append("").append(kmh).toString(), 29, 149, Graphics.TOP | Graphics.HCENTER);
	}

    /**
     * Draws a 30-pixel bar above a car, using the label and scale of its type: 1400 for type 3,
     * 420 for type 5, 840 otherwise. It also pulls the camera towards that car by 70 / scale of
     * the offset each frame; with 840 that is a twelfth.
     */
    static final void drawHealthBar(Car car) {
        int x = (car.x >> 8) + screenOffsetX;
        int y = (car.y - 3072 >> 8) + screenOffsetY;
        int currentHealth = playerTimer;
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
        // The bar width is 30 * playerTimer / scale.
        int healthWidth = 30 * currentHealth / maxHealth;
        int centerX = car.getCenterX() - 16384;
        int centerY = car.getCenterY() - 16512;
        int viewCenterX = 70 * ((viewX << 8) - centerX) / maxHealth;
        int viewCenterY = 70 * ((viewY << 8) - centerY) / maxHealth;
        setCameraPos((viewX << 8) - viewCenterX, (viewY << 8) - viewCenterY);
        int clipY = 14;
        int clipHeight = 129;
        if(dialogStep >= 0 || countdown > 0 && missionResult == 0) {
            clipY = 26;
            clipHeight = 117;
        }
        graphics.setClip(0, clipY, 128, clipHeight);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x - 15 - 1, y - 3, 32, 6);
        graphics.setColor(color);
        graphics.fillRect(x - 15, y - 2, healthWidth, 4);
        SpriteFont.isInIGP = true;
        font.drawLocalized(graphics, label, x, y - 6, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws |r| rows from cy, each 2 pixels wider than the last. A positive r grows upwards, so
     * the triangle points down; a negative r points up. The inner colour fills a triangle two rows
     * smaller, one row inside.
     */
    public static final void drawOutlinedTriangle(int cx, int cy, int r, int outerColor, int innerColor) {
        graphics.setColor(outerColor);
        int lineW;
        for(int j = 0; j < Math.abs(r); j++) {
            int dy = (r < 0 ? -1 : 1) * j;
            lineW = 1 + 2 * j;
            graphics.fillRect(cx - j, cy - dy, lineW, 1);
        }
        graphics.setColor(innerColor);
        for(int j = 0; j < Math.abs(r) - 2; j++) {
            int dy = (r < 0 ? -1 : 1) * j + (r < 0 ? -1 : 1);
            lineW = 1 + 2 * j;
            graphics.fillRect(cx - j, cy - dy, lineW, 1);
        }
    }

    /**
     * Points at a world position. When it is inside the view, a bobbing marker is drawn 12 pixels
     * above it, unless alwaysOnScreen is set. When it is outside and slideInView is clear, an
     * arrow is drawn at the screen edge, optionally with label 11.
     */
    private static void drawPointer(int worldX, int worldY, boolean tracking, boolean alwaysOnScreen, boolean slideInView, boolean showLevelBadge) {
        if(cutsceneActive)
            return;
        int clipY = 14;
        int clipHeight = 129;
        int mapBoxHeight = 0x8100;
        if(dialogStep >= 0 || countdown > 0 && missionResult == 0) {
            clipY += 12;
            clipHeight -= 12;
            mapBoxHeight = 0x7500;
        }
        int mapBoxCenterX = cameraTargetX + 16384;
        int mapBoxCenterY = cameraTargetY + mapBoxHeight / 2;
        int deltaX = worldX - mapBoxCenterX;
        int deltaY = worldY - mapBoxCenterY;
        // The view box is 128 wide and either 129 or 117 tall, depending on the objective bar,
        // measured from cameraTargetX and cameraTargetY.
        if(Math.abs(deltaX) < 16384 && Math.abs(deltaY) < mapBoxHeight / 2) {
            // the point lies inside the visible area: draw a bobbing marker above it
            graphics.setClip(0, clipY, 128, clipHeight);
            int bob = 6 * ResourceReader.sin(markerTick * 4 & 0xff) / 3;
            int screenX = (worldX >> 8) + screenOffsetX;
            int screenY = (worldY - bob >> 8) + screenOffsetY - 12;
            if(alwaysOnScreen)
                return;
            if(tracking) {
                // No tracking marker for an enter-zone objective whose objectiveFlags bits match the case
                // drawMissionMarkers marks with edge sparkles.
                if(objectiveType != 1 && objectiveType != 7 || (objectiveFlags & 2) == 0 || (objectiveFlags & 4) != 0) {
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
        if(slideInView)
            return;
        // the point is off screen: draw an arrow at the screen edge pointing towards it
        if(Math.abs(deltaX / 129) < Math.abs(deltaY / 128)) {
            int markerX = (int) (64L + 58L * deltaX * 128L / Math.abs(deltaY * 129));
            int markerY;
            int markerYD;
            if(deltaY > 0) {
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
            if(showLevelBadge && (enterableCar == null || (player.flags & 0x200) == 0 || playerInControl) && (playerOnFoot || (player.flags & 4) == 0)) {
                SpriteFont.isInIGP = true;
                font.setPalette(1);
                if(markerYD == 1)
                    font.drawLocalized(graphics, 11, markerX, markerY - 5, Graphics.HCENTER | Graphics.BOTTOM);
                else
                    font.drawLocalized(graphics, 11, markerX, markerY + 5, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            int markerY = (int) (clipHeight / 2 + clipY + (long) ((clipHeight - 12) / 2) * deltaY * clipHeight / Math.abs(deltaX * 128));
            int markerX;
            int markerXD;
            if(deltaX > 0) {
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
                if((enterableCar == null || (player.flags & 0x200) == 0 || playerInControl) && (playerOnFoot || (player.flags & 4) == 0)) {
                    SpriteFont.isInIGP = true;
                    font.setPalette(1);
                    if(markerXD == 1)
                        font.drawLocalized(graphics, 11, markerX - 3, markerY, Graphics.RIGHT | Graphics.VCENTER);
                    else
                        font.drawLocalized(graphics, 11, markerX + 3, markerY, Graphics.LEFT | Graphics.VCENTER);
                }
            }
        }
    }

    /**
     * Returns the slot on the current page of 20 whose 18x12-pixel box (4608x3072) the player
     * overlaps, as an index within the page, or -1. Slots exist only with no active level and no
     * result.
     */
    private static int findMissionAtPlayer() {
        if(activeMission >= 0 || missionResult != 0)
            return -1;
        if(missionPage < 0)
            return -1;
        int from = missionPage * 20;
        int to = from + 20;
        for(int mission = from; mission < to; mission++) {
            // two bits per slot; the low bit marks an enabled slot
            int enabled = (missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 3;
            if((enabled & 1) == 1) {
                short cell = missionScripts[mission - from][4];
                short point = missionScripts[mission - from][3];
                int px = cellPointX(cell, point);
                int py = cellPointY(cell, point);
                if(player.overlapsRect(px, py, px + 4608, py + 3072))
                    return mission - from;
            }
        }

        // minimapDotColor is cleared only when no slot is hovered.
        minimapDotColor = 0;
        return -1;
    }

    /**
     * Runs the timed parts of the current objective each frame. The countdown only falls while no
     * banner is shown; when it runs out, objective 18 steps on and any other objective fails.
     */
    private static void updateObjective() {
        if(activeMission < 0 || missionResult != 0)
            return;
        if(countdown > 0) {
            if(bannerText == "")
                countdown -= 70;
            if(objectiveType == 18) {
                if(countdown <= 0) {
                    stepScript();
                    highlightRow = true;
                }
                return;
            }
            if(countdown <= 0) {
                abortScript();
                return;
            }
        }
        switch (objectiveType) {
            case 2:
            case 4:
            case 8:
                focusTarget();
                return;

            // Follow objective: dialogStep is a tension meter of 0 to progressMax (3000). Too
            // close (below 0x640) it falls by 70, at middle range it drifts towards half, and far
            // away it climbs by 17 once the starting text is gone. Reaching 0 or full fails the
            // mission, as does both actors having flag 0x200000.
            case 6:
                int distance = player.distanceSqTo(target);
                dirtyFlags |= 0x20;
                if(distance < 0x640) {
                    dialogStep -= 70;
                    messageText = ResourceReader.getString(29);
                } else if(distance < 0x27100) {
                    if(dialogStep - 35 > progressMax / 2)
                        dialogStep -= 35;
                    else
                        if(dialogStep + 35 < progressMax / 2)
                            dialogStep += 35;
                    messageText = ResourceReader.getString(28);
                } else
                    if(messageText != null && messageText.compareTo(ResourceReader.getString(31)) != 0) {
                        dialogStep += 17;
                        dialogStep = Math.min(dialogStep, progressMax);
                        messageText = ResourceReader.getString(30);
                    }
                if(dialogStep <= 0 || dialogStep == progressMax || (player.flags & 0x200000) != 0 && (target.flags & 0x200000) != 0) {
                    abortScript();
                    highlightRow = false;
                }
                return;

            // Objective 10 shows the target's health on the bar.
            case 10:
                if(target == null)
                    return;
                focusTarget();
                if(target.health <= target.maxHealth) {
                    dialogStep = target.health;
                    progressMax = target.maxHealth;
                    messageText = ResourceReader.getString(33);
                    dirtyFlags |= 0x20;
                }
                return;

            case 11:
                // Once playerOnFoot or levelComplete holds, dialogStep is a fuse burning 70 per
                // call; before that the bar shows target health.
                if(playerOnFoot || levelComplete) {
                    if(dialogStep > 0) {
                        dialogStep -= 70;
                        if(dialogStep <= 0) {
                            applyBlast(target.x, target.y, 100, 32000, null);
                            if(target != null)
                                target.interact(7, null);
                            if(player.health <= 0) {
                                abortScript();
                                player.interact(7, null);
                                if((player.flags & 3) == 3)
                                    player.explode();
                            } else {
                                stepScript();
                            }
                        }
                    }
                    return;
                }
                dialogStep = target.health;
                progressMax = target.maxHealth;
                messageText = ResourceReader.getString(33);
                dirtyFlags |= 0x20;
                return;

            default:
                return;
        }
    }

    /**
     * True when the objective for objectiveType is met. Event 13 also charges ammoCost whenever it
     * returns true.
     */
    private static boolean isObjectiveMet() {
        boolean result;
        switch (objectiveType) {
            case 1:
            case 7:
                result = false;
                if(!objectiveConditionsMet())
                    break;
                // zoneW and zoneH are the zone size in pixels, shifted into the fixed
                // point of zoneX and zoneY.
                if(player.overlapsRect(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8)))
                    result = true;
                break;

            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
                result = objectiveConditionsMet() && target == null;
                if(result && (objectiveType == 10 || objectiveType == 11))
                    highlightRow = false;
                break;

            case 9:
            case 12:
                result = false;
                if(!objectiveConditionsMet())
                    break;
                for(Car r = activeLists[2]; r != null; r = r.next)
                    if((r.flags & 0x800) != 0)
                        return false;

                result = true;
                break;

            case 13:
                // Objective 13 pays ammoCost as soon as the money is there. Otherwise it repeats
                // the price message once every 128 frames.
                if(money >= ammoCost) {
                    addMoney(-ammoCost);
                    result = true;
                } else {
                    result = false;
                    if((frameTick & 0x7fL) == 64L)
                        showMessage(new StringBuffer().append(ResourceReader.getString(32)).append("$").append(ammoCost).toString(), 1, true);
                }
                break;

            case 3:
                result = false;
                if(!objectiveConditionsMet())
                    break;
                // Objective 3 waits until no scripted gate or pickup (type 2 in list 0) is left.
                for(Car r = activeLists[0]; r != null; r = r.next)
                    if(r.stats[0] == 2 && (r.flags & 0x800) != 0)
                        return false;

                result = true;
                break;

            case 6:
                // Objective 6 is met when the target has finished its route and the conditions
                // hold. The target then loses its script flag.
                if(target.stats[2] > 0 && target.stats[15] >= routes[target.stats[2]].length) {
                    result = objectiveConditionsMet();
                    if(result) {
                        target.flags &= 0xfffff7ff;
                        target = null;
                        highlightRow = false;
                    }
                } else {
                    result = false;
                }
                break;

            // Objective 33 keeps the player still while the cutscene runs, and is met when
            // updateCutscene reports the end.
            case 33:
                player.setSpeed(0);
                player.updateFrame();
                if(attackCooldown < 0) {
                    player.flags &= 0xffffffe7;
                    player.flags |= 8;
                }
                result = false;
                if(updateCutscene()) {
                    cutsceneActive = false;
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
     * objectiveFlags bits are requirements. 1 needs playerOnFoot, 2 needs it off, 4 needs the player
     * stopped, 8 needs wantedLevel at or below 0, and 0x10 needs a type-3 player with flag 0x800.
     * Bits 1 and 2 together can never pass.
     */
    private static boolean objectiveConditionsMet() {
        if((objectiveFlags & 2) == 2 && playerOnFoot || (objectiveFlags & 1) == 1 && !playerOnFoot || (objectiveFlags & 4) == 4 && player.getSpeed() != 0 || (objectiveFlags & 8) == 8 && wantedLevel > 0 || (objectiveFlags & 0x10) == 16 && (player.stats[0] != 3 || (player.flags & 0x800) == 0))
            return false;
        return true;
    }

    /**
     * markerTick advances on every call, including the early returns, and drives all the blinking
     * below.
     */
    private static void drawMissionMarkers() {
        markerTick++;
        if(missionResult != 0)
            return;
        if(missionPage < 0)
            return;
        if(activeMission >= 0) {
            if(objectiveType == 5 || objectiveType == 11 || objectiveType == 7 || objectiveType == 1) {
                int px = zoneX >> 8;
                int py = zoneY >> 8;
                px += screenOffsetX;
                py += screenOffsetY;
                // The zone is drawn only when its box touches the play area.
                if(px < 128 && px + zoneW >= 0 && py < 129 && py + zoneH >= 14) {
                    if((objectiveType == 1 || objectiveType == 7) && (objectiveFlags & 2) != 0 && (objectiveFlags & 4) == 0) {
                        if(markerTick % 10 != 0) {
                            effect.setAnimation(2 + zoneEffect);
                            for(int j = 0; j < 4; j++) {
                                // Four sparkles sit at 1/8, 3/8, 5/8 and 7/8 along one edge.
                                // zoneEffect 0 uses the right edge, 2 the left, 1 the top and any
                                // other value the bottom. With zoneH 32 the offsets are 4,
                                // 12, 20 and 28.
                                if(zoneEffect == 0) {
                                    effect.posX = px + zoneW << 8;
                                    effect.posY = py + ((2 * j + 1) * zoneH) / 8 << 8;
                                } else
                                    if(zoneEffect == 2) {
                                        effect.posX = px << 8;
                                        effect.posY = py + ((2 * j + 1) * zoneH) / 8 << 8;
                                    } else
                                        if(zoneEffect == 1) {
                                            effect.posX = px + ((2 * j + 1) * zoneW) / 8 << 8;
                                            effect.posY = py << 8;
                                        } else {
                                            effect.posX = px + ((2 * j + 1) * zoneW) / 8 << 8;
                                            effect.posY = py + zoneH << 8;
                                        }
                                effect.paint(graphics);
                            }

                        }
                    } else {
                        if(target != null && (target.flags & 0x800) != 0 && target != player) {
                            graphics.setColor(0xffff00);
                        } else {
                            // The ring colour pulses with sin(markerTick * 6), unless a scripted
                            // target other than the player is active, which gives yellow.
                            int colorOffset = ResourceReader.sin((markerTick * 6) & 0xff) * 0xff / 256;
                            graphics.setColor(0xff, 0x7f + colorOffset / 3 & 0xff, 0xff);
                        }
                        for(int j = 0; j < 3; j++)
                            graphics.drawArc(-1 + px + j, -1 + py + zoneH / 4 + j, zoneW + 2 - j * 2, zoneH / 2 + 2 - j * 2, 0, 360);

                    }
                }
                int drawX = (prevZoneX >> 8) + screenOffsetX;
                int drawY = (prevZoneY >> 8) + screenOffsetY;
                // Flashes white on markerTick 1 and 3, then sets the stored position to -1. That
                // reset only runs while the rectangle passes the on-screen test.
                if(drawX < 128 && drawX + prevZoneW >= 0 && drawY < 129 && drawY + prevZoneH >= 14)
                    if(markerTick == 1 || markerTick == 3) {
                        graphics.setColor(0xffffff);
                        if((objectiveType == 1 || objectiveType == 7) && (prevObjectiveFlags & 2) != 0 && (prevObjectiveFlags & 4) == 0)
                            graphics.fillRect(drawX, drawY, prevZoneW, prevZoneH);
                        else
                            graphics.fillArc(-1 + drawX, -1 + drawY + prevZoneH / 4, prevZoneW + 2, prevZoneH / 2 + 2, 0, 360);
                    } else
                        if(markerTick > 2) {
                            prevZoneX = -1;
                            prevZoneY = -1;
                        }
            }
        } else {
            // With no mission running, each enabled slot gets a pulsing ring 20x14 pixels. A slot
            // whose script word 5 is 0 also gets a bobbing marker.
            int from = missionPage * 20;
            int to = from + 20;
            for(int mission = from; mission < to; mission++)
                if(((missionStates[mission / 4] & 0xff) >> mission % 4 * 2 & 1) == 1) {
                    short cell = missionScripts[mission - from][4];
                    short point = missionScripts[mission - from][3];
                    int px = cellPointX(cell, point) >> 8;
                    int py = cellPointY(cell, point) >> 8;
                    px += screenOffsetX;
                    py += screenOffsetY;
                    if(px <= 128 && px + 20 + 2 >= 0 && py <= 129 && py + 14 + 2 >= 14) {
                        int colorOffset = (ResourceReader.sin(markerTick * 6 & 0xff) * 0xff) / 256;
                        graphics.setColor(0x7f + (colorOffset / 2) & 0xff, 0xbf + (colorOffset / 4) & 0xff, 0xff);
                        if(gameState == 10)
                            graphics.fillRect(px, py, 20, 14);
                        else {
                            for(int j = 0; j < 3; j++)
                                graphics.drawArc(px + j, j + (py + 6), 20 - j * 2, 14 - j * 2, 0, 360);

                            if(missionScripts[mission - from][5] == 0) {
                                int bob = (ResourceReader.sin((markerTick * 10) & 0xff) * 6) / 3;
                                py -= (bob >> 8) + 12;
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
     * Sets the minimap dot and draws pointers for the objective: the zone, the target, each
     * scripted actor, or, with no mission, every enabled slot. Hostile objectives (8, 9, 10) use
     * red and the others yellow, with brightness ramping over 16 frames.
     */
    private static void drawTargetHighlights() {
        int i;
        if(missionResult != 0)
            return;
        if(missionPage < 0)
            return;
        if(playerDead || playerArrested)
            return;
        if(activeMission >= 0) {
            resetClip();
            if(objectiveType == 5 || objectiveType == 11 || objectiveType == 7 || objectiveType == 1) {
                graphics.setColor(0xff00ff);
                graphics.setClip(0, 0, 128, 160);
                setMinimapDot((zoneX >> 8) - cameraOffsetX + (zoneW) / 2, (zoneY >> 8) - cameraOffsetY + (zoneH) / 2);
                int brightness = (int) ((frameTick & 0xfL) * 255L / 15L);
                graphics.setColor(brightness, 0, brightness);
                drawPointer(zoneX + ((zoneW / 2) << 8), zoneY + ((zoneH / 2) << 8) - 2560, true, false, false, false);
                if(objectiveType != 5)
                    return;
            }
            if(target != null) {
                if(objectiveType == 8 || objectiveType == 9 || objectiveType == 10) {
                    graphics.setColor(0xff0000);
                } else {
                    graphics.setColor(0xffff00);
                }
                graphics.setClip(0, 0, 128, 160);
                int j = target.getCenterX();
                int k = target.getCenterY();
                setMinimapDot((j >> 8) - cameraOffsetX, (k >> 8) - cameraOffsetY);
                int brightness = (int) ((frameTick & 0xfL) * 255L / 15L);
                if(objectiveType == 8 || objectiveType == 9 || objectiveType == 10) {
                    graphics.setColor(brightness, 0, 0);
                } else {
                    graphics.setColor(brightness, brightness, 0);
                }
                // musicVolume counts frames in which the target is not getting closer. Past 100,
                // the pointer shows its label.
                int dist = target.distanceSqTo(player);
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
                if(objectiveType == 32)
                    return;
                boolean found = false;
                boolean printed = false;
                for(i = 0; i < 4; i++) {
                    for(Car r = activeLists[i]; r != null; r = r.next)
                        if((r.flags & 0x800) == 2048 && r != player) {
                            if((objectiveType == 9 && r.stats[0] == 8) || objectiveType == 10) {
                                graphics.setColor(0xff0000);
                            } else {
                                graphics.setColor(0xffff00);
                            }
                            graphics.setClip(0, 0, 128, 160);
                            int j = r.getCenterX();
                            int k = r.getCenterY();
                            setMinimapDot((j >> 8) - cameraOffsetX, (k >> 8) - cameraOffsetY);
                            int brightness = (int) ((frameTick & 0xfL) * 255L / 15L);
                            if((objectiveType == 9 && r.stats[0] == 8) || objectiveType == 10) {
                                graphics.setColor(brightness, 0, 0);
                            } else {
                                graphics.setColor(brightness, brightness, 0);
                            }
                            int dist = r.distanceSqTo(player);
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
            int from = missionPage * 20;
            int to = from + 20;
            for(i = from; i < to; i++)
                if(((missionStates[i / 4] & 0xff) >> i % 4 * 2 & 1) == 1) {
                    short cell = missionScripts[i - from][4];
                    short point = missionScripts[i - from][3];
                    int px = cellPointX(cell, point) >> 8;
                    int py = cellPointY(cell, point) >> 8;
                    graphics.setColor(0xa0ff);
                    graphics.setClip(0, 0, 128, 160);
                    setMinimapDot(px - cameraOffsetX, py - cameraOffsetY);
                    drawPointer(px + 12 << 8, py + 12 << 8, false, true, i - from >= 20, false);
                }

        }
    }

    /**
     * Called by actors on events and deaths. Losing an escort or an actor with flag 0x1000 fails
     * the mission. Player events move the escorts, and deaths of scripted actors are checked
     * against the objective's conditions.
     */
    public static final void onActorEvent(Car actor, int event) {
        // A negative activeMission means no script is running.
        if (activeMission < 0) {
            return;
        }
        if (escortCount > 0 && actor.health <= 0) {
            for (int k = 0; k < escortCount; k++) {
                if (actor == escorts[k]) {
                    abortScript();
                    return;
                }
            }
        }
        if ((actor.flags & 0x1000) == 4096 && actor.health <= 0) {
            abortScript();
            return;
        }
        short[] cmds = missionScripts[activeMission];
        int cmdIndex = routeIndex + 1;
        if (actor == player) {
            switch (event) {
                // Event 1 and event 2 from the player are passed on to the escorts (as 1 and 514).
                // Event 4 sets them on the player's target when it is scripted or has stats[6] 5
                // or 6.
                case 1:
                    if (escortCount > 0) {
                        for (int k = 0; k < escortCount; k++) {
                            escorts[k].interact(1, actor);
                        }
                    }
                    break;
                case 2:
                    if (escortCount > 0) {
                        for (int k = 0; k < escortCount; k++) {
                            escorts[k].interact(514, actor);
                        }
                    }
                    // Player reached the target area
                    if (objectiveType == 11 && (actor.flags & 0x4000) != 0
                            && actor.overlapsRect(zoneX, zoneY, zoneX + (zoneW << 8), zoneY + (zoneH << 8))) {
                        levelComplete = true;
                        dialogStep = 4000;
                        progressMax = 4000;
                        messageText = ResourceReader.getString(27);
                        actor.flags |= 4;
                        dirtyFlags |= 0x20;
                    }
                    break;
                case 4:
                    if (escortCount > 0) {
                        for (int k = 0; k < escortCount; k++) {
                            if (aimTarget != null && ((aimTarget.flags & 0x800) == 2048 || aimTarget.stats[6] == 6 || aimTarget.stats[6] == 5)) {
                                escorts[k].setMode((byte) 3, aimTarget);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if ((actor.flags & 0x800) == 0) {
            return;
        }
        switch (objectiveType) {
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
                // In the vehicle objectives, a destroyed scripted actor (flags 3) fails the
                // mission.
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
                    // Condition bits: 2 aborts in playerOnFoot, 1 aborts outside it, and 0x10 aborts
                    // unless the player is a scripted type 3.
                    if ((condition & 2) == 2 && playerOnFoot || (condition & 1) == 1 && !playerOnFoot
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

    /**
     * Starts the mission in activeMission: the first command is the objective, the slot is marked
     * running (state 3), and timers, escorts and ids are reset.
     */
    private static void startScript() {
        routeIndex = 0;
        missionResult = 0;
        countdown = 0;
        nextScriptId = 0;
        escortCount = 0;
        highlightRow = true;
        objectiveType = missionScripts[activeMission][1];
        int slot = activeMission + missionPage * 20;
        int byteIndex = slot / 4;
        missionStates[byteIndex] &= ~(3 << slot % 4 * 2);
        missionStates[byteIndex] |= 3 << slot % 4 * 2;
        // These seed the previous-focus fields that setMissionZone later overwrites.
        prevZoneX = -128;
        prevZoneY = -160;
    }

    /**
     * Returns 1 only when randomRange(0, 15) gives 0, otherwise 0. Callers pass it as the sprite
     * variant.
     */
    static final int randomVariant() {
        if (ResourceReader.randomRange(0, 15) == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs a wave: a list of length-prefixed records, where the length counts the code and its
     * arguments. Codes 0 and 1 spawn cars, 2 and 3 walkers, 4 a pickup; 5 and 13 retarget or
     * harden an actor, 6 and 7 unflag one, and 8 to 11 set the spawn caps, aggression and wanted
     * level. For example, [2, 8, 6] sets maxWalkers to 6.
     */
    private static void spawnWave(int waveIndex) {
        short[] data = missionWaves[waveIndex];
        Car actor = null;
        int spawnY = 0;
        short length;
        for (int pos = 0; pos < data.length; pos += length) {
            length = data[pos];
            pos++;
            actor = null;
            switch (data[pos]) {
                case 0:
                    {
                        int spawnX = (cellPointX(data[pos + 3], data[pos + 2]) >> 8) + cellPointWidth(data[pos + 3], data[pos + 2]) / 2;
                        spawnY = (cellPointY(data[pos + 3], data[pos + 2]) >> 8) + cellPointHeight(data[pos + 3], data[pos + 2]) / 2;
                        actor = allocActor(3);
                        int actorFlags = 2051;
                        int variant = randomVariant();
                        if (data[pos + 1] == 0) {
                            actorFlags = 2083;
                            variant = 2;
                        }
                        actor.setupFull((byte) 5, spawnX, spawnY, spriteSheets[2], variant, (byte) 1, actorFlags, 3300, 500, 40, -1);
                        actor.setFacing(data[pos + 4]);
                        actor.stats[8] = (byte) data[pos + 5];
                        // Argument 6 picks an extra: 1 flag 4, 2 flag 0x4000 with 35 health, 3 400
                        // health with flag 0x10000, 4 flag 0x8000, 5 32000 health with flag 4.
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
                        releaseOverlappingCars(actor);
                        break;
                    }
                case 1:
                    {
                        actor = allocActor(3);
                        int variant = randomVariant();
                        if (data[pos + 1] == 0) {
                            variant = 2;
                        }
                        actor.setupFull((byte) 6, -1, spawnY, spriteSheets[2], variant, (byte) 1, 2051, 3300, 500, 40, data[pos + 5]);
                        if (data[pos + 1] == 0) {
                            actor.flags |= 0x20;
                        }
                        actor.stats[6] = (byte) data[pos + 6];
                        short section = data[pos + 3];
                        short door = data[pos + 2];
                        int doorBits = roadNodes[section][door * 7 + 2];
                        int side = data[pos + 4] >> 2 ^ 2;
                        actor.setFacing(data[pos + 4]);
                        actor.placeOnLane(section, door, side);
                        actor.updateFrame();
                        actor.stats[14] = actor.stats[1];
                        actor.aimAtLane(section, door, side);
                        actor.angle = 256 - actor.stats[1] * 16 << 8;
                        // Door leads somewhere: step towards the linked door until no other actor is in the way
                        if ((doorBits & 2 << side * 2) != 0) {
                            short link = Car.trackMeta(section, door, side);
                            byte linkedSection = (byte) (link >>> 8);
                            short linkedDoor = (short) (link & 0xff);
                            int stepX;
                            int stepY;
                            int step;
                            if (linkedDoor >= 0 && linkedSection >= 0) {
                                stepX = Car.laneOffsetX(linkedSection, linkedDoor, side, 0) - actor.x;
                                stepY = Car.laneOffsetY(linkedSection, linkedDoor, side, 0) - actor.y;
                                step = 0;
                            } else {
                                stepX = 0;
                                stepY = 0;
                                step = 5;
                            }
                            boolean blocked;
                            do {
                                actor.x += stepX * step / 5;
                                actor.y += stepY * step / 5;
                                blocked = false;
                                for (Car other = activeLists[3]; other != null; other = other.next) {
                                    if (other != actor && other.overlaps(actor)) {
                                        blocked = true;
                                        break;
                                    }
                                }
                            } while (++step <= 5 && blocked);
                        }
                        actor.stats[8] = (byte) data[pos + 5];
                        actor.stats[13] = (byte) data[pos + 1];
                        releaseOverlappingCars(actor);
                        break;
                    }
                case 2:
                case 3:
                    {
                        int spawnX = (cellPointX(data[pos + 4], data[pos + 3]) >> 8) + cellPointWidth(data[pos + 4], data[pos + 3]) / 2;
                        spawnY = (cellPointY(data[pos + 4], data[pos + 3]) >> 8) + cellPointHeight(data[pos + 4], data[pos + 3]) / 2;
                        actor = allocActor(2);
                        if (data[pos] == 2) {
                            actor.setupFull((byte) 8, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 1, 2049, speedTable[0], 85, 35, data[pos + 7]);
                        } else {
                            actor.setupFull((byte) 8, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 1, 6145, speedTable[0], 85, 35, data[pos + 7]);
                        }
                        actor.stats[3] = (byte) data[pos + 5];
                        if (actor.stats[2] >= 0) {
                            actor.advanceScript();
                        }
                        if (actor.stats[3] > 0) {
                            actor.stats[8] = (byte) (actor.stats[3] - 1);
                        }
                        actor.setMode((byte) data[pos + 6], player);
                        // Clearing 0x800 keeps this actor out of the scriptId sequence below; it
                        // is tracked in escorts instead, with escortCount as the count.
                        if (data[pos + 6] == 2) {
                            actor.flags &= ~0x800;
                            actor.maxSpeed = 1792;
                            escorts[escortCount] = actor;
                            escortCount++;
                        }
                        break;
                    }
                case 4:
                    {
                        int spawnX = (cellPointX(data[pos + 4], data[pos + 3]) >> 8) + cellPointWidth(data[pos + 4], data[pos + 3]) / 2;
                        spawnY = (cellPointY(data[pos + 4], data[pos + 3]) >> 8) + cellPointHeight(data[pos + 4], data[pos + 3]) / 2;
                        (actor = allocActor(0)).setupBasic((byte) 2, spawnX, spawnY, spriteSheets[data[pos + 1]], data[pos + 2], (byte) 0, 2048);
                        actor.value = data[pos + 5];
                        if (actor.stats[11] == 6 && money >= actor.value) {
                            actor.value = 100;
                        }
                        break;
                    }
                // Codes 5 and 13 find the scripted walker or car with the given id. 13 makes it
                // nearly indestructible. 5 gives it route argument 2 from its start, and a parked
                // car (type 5) becomes type 6.
                case 5:
                case 13:
                    for (actor = activeLists[2]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) != 0 && actor.cachedTile == data[pos + 1]) {
                            target = actor;
                            break;
                        }
                    }
                    if (actor == null) {
                        for (actor = activeLists[3]; actor != null; actor = actor.next) {
                            if ((actor.flags & 0x800) != 0 && actor.cachedTile == data[pos + 1]) {
                                target = actor;
                                break;
                            }
                        }
                    }
                    if (actor == null) {
                        continue;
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
                // Code 7 clears flag 0x1000 on the matching actor, and 6 clears 0x1800, which
                // takes it out of the script.
                case 6:
                case 7:
                    {
                        boolean found = false;
                        for (int list = 0; list < 4 && !found; list++) {
                            actor = activeLists[list];
                            while (actor != null) {
                                if ((actor.flags & 0x800) == 0 || actor.cachedTile != data[pos + 1]) {
                                    actor = actor.next;
                                    continue;
                                }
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
                    maxWalkers = data[pos + 1];
                    break;
                case 9:
                    maxCars = data[pos + 1];
                    break;
                case 10:
                    aggressionPct = data[pos + 1];
                    break;
                case 11:
                    wantedLevel = data[pos + 1];
                    // wantedLevel values of 1 and up index wantedThresholds from 0; 0 means no
                    // cooldown.
                    if (wantedLevel > 0) {
                        wantedProgress = wantedThresholds[wantedLevel - 1];
                    } else {
                        wantedProgress = 0;
                    }
                    dirtyFlags |= 0x10;
                    break;
                default:
                    break;
            }
            // Scripted actors get consecutive ids so later commands can find them
            if (actor != null && (actor.flags & 0x800) != 0) {
                actor.cachedTile = nextScriptId++;
            }
        }
    }

    /**
     * Returns the first scripted actor in the list with the given id and, when type >= 0, that
     * type; null otherwise.
     */
    public static final Car findActor(int list, int type, int id) {
        for (Car actor = activeLists[list]; actor != null; actor = actor.next) {
            if ((type < 0 || actor.stats[0] == type) && (actor.flags & 0x800) == 2048 && actor.cachedTile == id) {
                return actor;
            }
        }
        return null;
    }

    static final void advanceScript() {
        stepScript();
    }

    /**
     * Moves to the next command of the mission script. Each command is a length word, then its
     * code and arguments. The new command's set-up runs here, and commands that finish at once
     * (14, 16, 17, 64) step again straight away. Past the end, the mission finishes.
     */
    static final void stepScript() {
        if (activeMission < 0) {
            return;
        }

        // Advance past current command
        routeIndex += missionScripts[activeMission][routeIndex] + 1;

        int cmdIndex;
        if ((cmdIndex = routeIndex + 1) >= missionScripts[activeMission].length) {
            finishScript();
            return;
        }

        short[] cmds = missionScripts[activeMission];
        int prevEvent = objectiveType;
        objectiveType = cmds[cmdIndex];
        // objectiveFlags holds the first argument of the new command, and prevObjectiveFlags holds the one from before
        // it.
        prevObjectiveFlags = objectiveFlags;
        if (cmdIndex + 1 < missionScripts[activeMission].length) {
            objectiveFlags = cmds[cmdIndex + 1];
        } else {
            objectiveFlags = 0;
        }
        switch (objectiveType) {
            case 1:
            case 7:
                setMissionZone(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                target = null;
                break;
            case 2:
                // Objective 2 targets a scripted gate or pickup in list 0.
                target = findActor(0, 2, cmds[cmdIndex + 2]);
                focusTarget();
                break;
            case 3:
            case 9:
            case 12:
                target = null;
                zoneX = -65535;
                zoneY = -65535;
                break;
            case 4:
                target = findActor(3, -1, cmds[cmdIndex + 1]);
                // Byte 0 bits 2-3 hold slot 1's state. badgeCar is assigned before the null
                // check, so it can become null here.
                if ((missionStates[0] >> 2 & 3) != 2) {
                    badgeCar = target;
                }
                if (target == null) {
                    abortScript();
                    return;
                }
                focusTarget();
                break;
            case 5:
                setMissionZone(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                target = null;
                break;
            case 6:
                if (target == null) {
                    target = findActor(3, -1, cmds[cmdIndex + 2]);
                }
                dialogStep = 1500;
                // progressMax is twice the dialogStep, 3000.
                progressMax = dialogStep * 2;
                messageText = ResourceReader.getString(31);
                break;
            case 8:
                target = findActor(2, -1, cmds[cmdIndex + 2]);
                focusTarget();
                break;
            case 10:
                target = findActor(3, -1, cmds[cmdIndex + 2]);
                if (target != null) {
                    target.flags |= 4;
                }
                focusTarget();
                break;
            case 11:
                setMissionZone(cmds[cmdIndex + 3], cmds[cmdIndex + 2]);
                if (target == null || target.stats[0] != 3) {
                    for (Car actor = activeLists[3]; actor != null; actor = actor.next) {
                        if ((actor.flags & 0x800) == 2048 && (actor.flags & 0x4000) != 0) {
                            target = actor;
                            levelComplete = false;
                            break;
                        }
                    }
                }
                dialogStep = -1;
                break;
            case 13:
                // The cost is the argument times 1000, but never more than the money held.
                ammoCost = Math.min(cmds[cmdIndex + 1] * 1000, money);
                break;
            case 14:
                gameCompleted = true;
                stepScript();
                return;
            case 16:
                // An expired timer restarts from 0. Otherwise the seconds add up: arguments 3 then
                // 2 give 5000. The progress bar grows only while no dialogStep is running.
                if (countdown <= 0) {
                    countdown = 0;
                    progressMax = 0;
                }
                countdown += cmds[cmdIndex + 1] * 1000;
                if (dialogStep < 0) {
                    progressMax += cmds[cmdIndex + 1] * 1000;
                    messageText = ResourceReader.getString(cmds[cmdIndex + 2]);
                }
                stepScript();
                break;
            case 17:
                // Command 17 ends the countdown and the meter.
                countdown = 0;
                dialogStep = -1;
                stepScript();
                break;
            case 18:
                // Command 18 waits the given seconds, times 1000, with no bar.
                countdown = cmds[cmdIndex + 1] * 1000;
                dialogStep = -1;
                messageText = "";
                progressMax = 0;
                highlightRow = false;
                break;
            case 32:
                // A text command that directly follows another text command starts with panelTimer
                // 4 instead of 0.
                if (prevEvent == 32) {
                    panelTimer = 4;
                } else {
                    panelTimer = 0;
                }
                // pageTextBase is kept only for the first text shown while currentTextId is -1.
                if (currentTextId == -1) {
                    pageTextBase = cmds[cmdIndex + 2];
                }
                currentTextId = cmds[cmdIndex + 2];
                pageTextLimit = currentTextId;
                bannerText = ResourceReader.getString(cmds[cmdIndex + 2]);
                textPos = 0;
                portraitIndex = cmds[cmdIndex + 3];
                break;
            case 33:
                {
                    // Command 33 starts the given cutscene at its first command and freezes the
                    // player.
                    pendingStage = cmds[cmdIndex + 1];
                    pendingSub = -1;
                    nextCutsceneCommand();
                    cutsceneActive = true;
                    player.speedX = 0;
                    player.steerRate = 0;
                    player.speed = 0;
                    player.speedY = 0;
                    player.flags &= ~0x1c0;
                    player.updateFrame();
                    break;
                }
            case 64:
                // Command 64 spawns the given wave and steps on at once.
                spawnWave(cmds[cmdIndex + 1]);
                stepScript();
                break;
            default:
                break;
        }

        dirtyFlags |= 0x20;
    }

    /**
     * Ends a mission in success, once. It marks the slot completed, runs the reward list, starts
     * the 5000 result countdown and clears the mission actors.
     */
    private static void finishScript() {
        // First time finishing: perform completion bookkeeping
        if (missionResult == 0) {
            short[] cmds = missionRewards[activeMission];

            // Mark the mission as completed
            int slot = activeMission + missionPage * 20;
            int byteIndex = slot / 4;
            missionStates[byteIndex] &= ~(3 << slot % 4 * 2);
            missionStates[byteIndex] |= 2 << slot % 4 * 2;

            missionResult = 1;
            stopMusic();

            // Completing slot 0 of page 0 moves the saved start to the level default.
            if (activeMission == 0 && byteIndex == 0) {
                startPoint = defaults[6];
                startCell = defaults[5];
            }
            // Clearing activeMission first makes onActorEvent and stepScript return early while the
            // rewards run; cmds was already taken from missionRewards.
            activeMission = -1;
            lastText = "";

            short length;
            // Rewards are length-prefixed like the script: 0 money (argument times 10), 2 an item
            // pickup, 3 enables another slot, 4 disables a slot that is not completed, 6 clears
            // the wanted level.
            for (int pos = 0; pos < cmds.length; pos += length) {
                length = cmds[pos];
                pos++;
                switch (cmds[pos]) {
                    case 0:
                        applyPickup(6, cmds[pos + 1] * 10);
                        // Money rewards leave missionResult at ten times the argument.
                        missionResult = cmds[pos + 1] * 10;
                        break;
                    case 2:
                        applyPickup(cmds[pos + 1], 1);
                        break;
                    case 3:
                        {
                            // This mission index is a raw slot, without the missionPage * 20 offset.
                            short mission = cmds[pos + 1];
                            missionStates[mission / 4] &= ~(3 << mission % 4 * 2);
                            missionStates[mission / 4] |= 1 << mission % 4 * 2;
                            break;
                        }
                    case 4:
                        {
                            short mission = cmds[pos + 1];
                            if ((missionStates[mission / 4] >> mission % 4 * 2 & 3) != 2) {
                                missionStates[mission / 4] &= ~(3 << mission % 4 * 2);
                            }
                            break;
                        }
                    case 6:
                        wantedProgress = 0;
                        wantedLevel = 0;
                        dirtyFlags |= 0x10;
                        break;
                    default:
                        break;
                }
            }
            countdown = 5000;
            clearState();
        }
    }

    /**
     * Fails the running mission, once. missionResult -1 starts the same 5000 result countdown, and
     * the dialogue is cleared.
     */
    static final void abortScript() {
        if (missionResult == 0) {
            missionResult = -1;
            stopMusic();

            countdown = 5000;
            bannerText = "";
            lastText = "";
            textPos = 0;

            clearState();
        }
    }

    /**
     * Releases the escorts, unflags every scripted actor and resets the objective, the spawn caps
     * and the aggression. It also requests a full redraw.
     */
    private static void clearState() {
        if (escortCount > 0) {
            for (int i = 0; i < escortCount; i++) {
                if (escorts[i].stats[6] == 1) {
                    escorts[i].interact(2, null);
                }
                escorts[i].setMode((byte) 0, null);
                escorts[i] = null;
            }
            escortCount = 0;
        }

        for (int i = 0; i < 4; i++) {
            for (Car node = activeLists[i]; node != null; node = node.next) {
                if ((node.flags & 0x800) != 0) {
                    node.flags &= ~0x800;
                    node.cachedTile = -1;
                }
            }
        }

        objectiveType = -1;
        target = null;
        dialogStep = -1;
        cutsceneActive = false;
        panelTimer = 0;
        maxWalkers = 6;
        maxCars = 4;
        // This resets aggressionPct from wantedAggression and overrides any value set by wave command
        // 10.
        aggressionPct = wantedAggression[wantedLevel];

        // Request a full redraw
        dirtyFlags = 255;
    }

    private static void setMissionZone(int cell, int point) {
        // Remember the previous focus rectangle
        prevZoneX = zoneX;
        prevZoneY = zoneY;
        prevZoneW = zoneW;
        prevZoneH = zoneH;
        markerTick = 0;
        zoneX = cellPointX(cell, point);
        zoneY = cellPointY(cell, point);

        // cellPoints rows have four words per entry: x, y, packed size (low byte width, high byte
        // height) and effect. The low 5 bits of attributeBuffer pick one of 32 rows.
        int idx = attributeBuffer[cell] & 0x1F;
        zoneW = cellPoints[idx][(point * 4) + 2] & 0xFF;
        zoneH = (cellPoints[idx][(point * 4) + 2] >> 8) & 0xFF;
        zoneEffect = cellPoints[idx][(point * 4) + 3] & 0xFF;
    }

    static final int cellPointX(int cell, int point) {
        // The result is in 8.8 fixed point: the entry's x plus cellToPixelX(cell), shifted left by 8.
        return ((cellPoints[attributeBuffer[cell] & 0x1F][((point * 4) + 0)] << 8) + (cellToPixelX(cell) << 8));
    }

    static final int cellPointY(int cell, int point) {
        return ((cellPoints[attributeBuffer[cell] & 0x1F][((point * 4) + 1)] << 8) + (cellToPixelY(cell) << 8));
    }

    static final int cellPointWidth(int cell, int point) {
        return (cellPoints[attributeBuffer[cell] & 0x1F][(point * 4) + 2]) & 0xFF;
    }

    static final int cellPointHeight(int cell, int point) {
        return ((cellPoints[attributeBuffer[cell] & 0x1F][(point * 4) + 2] >> 8)) & 0xFF;
    }

    /**
     * Sets the zone to the target's box: the position in fixed point, the size in pixels.
     */
    private static void focusTarget() {
        if (target != null) {
            zoneX = target.getCenterX();
            zoneY = target.getCenterY();
            zoneW = target.width >> 8;
            zoneH = target.height >> 8;
            zoneX -= target.width / 2;
            zoneY -= target.height / 2;
        }
    }

    // Removes every actor of list 3 that overlaps the given one
    static final void releaseOverlappingCars(Car other) {
        Car nextActor;
        for (Car actor = activeLists[3]; actor != null; actor = nextActor) {
            nextActor = actor.next;
            if (other != actor && other.overlaps(actor)) {
                releaseActor(3, actor);
            }
        }
    }

    /**
     * Draws a 8x9 box with a black frame and the number value in it, 4 pixels up and left of (dx +
     * originX, dy + originY).
     */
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
        graphics.drawRect(x - 1, y - 1, width + 1, height + 1);

        // Draw the value
        graphics.setColor(0xFFFFFF);
        backLayer.drawTextFromStart(graphics, value + "", x + 1, y + 2, 0);
    }

    private static void updateActors() {
        crimeWitnessed = false;
        // cullTimer counts down 70 per call and is reset to 300 once it reaches zero. Culling
        // therefore runs on every fifth call: 300, 230, 160, 90, 20, -50.
        cullTimer -= 70;
        aggressiveCounts[0] = 0;
        aggressiveCounts[1] = 0;
        for (int i = 0; i < 5; ++i) {
            Car next;
            for (Car actor = activeLists[i]; actor != null; actor = next) {
                next = actor.next;
                actor.update();
                // Live units flagged 0x20 are tallied for the spawn ratios, type 8 into slot 0 and
                // all others into slot 1. Types 5 and 3 are excluded, and all while the player is dead
                // or arrested. crimeWitnessed ends true if any tallied unit is visible.
                if ((actor.flags & 0x20) != 0 && actor.stats[0] != 5 && actor.stats[0] != 3 && !playerDead && !playerArrested) {
                    aggressiveCounts[actor.stats[0] == 8 ? 0 : 1]++;
                    if (isVisible(actor)) {
                        crimeWitnessed = true;
                    }
                }
                if (actor.stats[9] != 0) {
                    moveInList(actor.stats[10], actor.stats[9]);
                }
                // periodically drop actors that have left the active area
                if (cullTimer <= 0 && actor.stats[0] != 0 && (actor.maxHealth <= 0 || actor.health > 0) && (actor.flags & 0x800) == 0
                        && actor.stats[6] != 2 && actor.stats[6] != 3) {
                    // Actors with tileKey -1 are culled by squared distance to the player against
                    // the per-list limit. Record-bound actors are culled when their cell is none
                    // of the four cornerCells.
                    if (actor.tileKey == -1) {
                        int distance = player.distanceSqTo(actor);
                        if (distance > cullDistances[i]) {
                            releaseActor(i, actor);
                        }
                    } else {
                        int cell = actor.tileKey >> 16;
                        boolean nearby = false;
                        for (int k = 0; !nearby && k < 4; ++k) {
                            if (cornerCells[k] == cell) {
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
        if (cullTimer <= 0) {
            cullTimer = 300;
        }
    }

    /**
     * Draws the decorations of one corner cell. Records are offset by the cell origin and kept
     * only within 25 pixels of the view. Blinking decorations show frame 2 + kind * 2, plus 1
     * depending on Car.blinkOn and the kind's parity, so odd and even kinds blink in turn.
     */
    private static void drawDecorations(int cell, int originX, int originY) {
        if (decorations != null && decorations[cell] != null) {
            short[] items = decorations[cell];
            // Decoration records are 5 shorts (x, y, cell at +2); cellDecorations records are 3 shorts (x,
            // y, kind).
            for (int k = 0; k < items.length; k += 5) {
                int x = items[k + 0] + originX;
                int y = items[k + 1] + originY;
                // Only items within 25 pixels of the view are drawn; the view is 128 wide and 143
                // tall from viewX, viewY. screenOffsetX and screenOffsetY then shift world coordinates to
                // the screen.
                if (x - 25 <= viewX + 128 && y - 25 <= viewY + 129 + 14 && x + 25 >= viewX && y + 25 >= viewY) {
                    int screenX = x + screenOffsetX;
                    int screenY = y + screenOffsetY;
                    spriteSheets[5].drawAnimStep(graphics, items[k + 2], 0, screenX, screenY, 0, 0, 0);
                }
            }
        }
        if (cellDecorations != null && cellDecorations[cell] != null) {
            short[] items = cellDecorations[cell];
            for (int k = 0; k < items.length; k += 3) {
                int x = items[k + 0] + originX;
                int y = items[k + 1] + originY;
                if (x - 25 <= viewX + 128 && y - 25 <= viewY + 129 + 14 && x + 25 >= viewX && y + 25 >= viewY) {
                    int screenX = x + screenOffsetX;
                    int screenY = y + screenOffsetY;
                    int frame = 2 + items[k + 2] * 2;
                    if (Car.blinkOn == ((items[k + 2] & 1) == 0)) {
                        ++frame;
                    }
                    spriteSheets[5].drawCell(graphics, frame, screenX, screenY, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Fills the pool with 40 new Cars and empties the list counts.
     */
    static final void initActorPool() {
        for (int i = 0; i < 40; ++i) {
            actorPool[i] = new Car();
        }
        for (int i = 0; i < 5; ++i) {
            listCounts[i] = 0;
        }
        effectCount = 40;
    }

    /**
     * Returns every live actor to the pool and empties all five lists.
     */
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
     * Pops a Car from the pool and pushes it at the head of the list. Returns null when the pool
     * is empty.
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
     * Moves an actor from one list to the head of another and keeps the counts right.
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

    /**
     * Unlinks the actor, resets it and returns it to the pool. Any global that pointed at it (aim,
     * enterable car, target, camera actor) is cleared first.
     */
    static final void releaseActor(int list, Car actor) {
        if (actor == aimTarget) {
            aimTarget = null;
        }
        if (actor == enterableCar) {
            enterableCar = null;
        }
        if (actor == target) {
            target = null;
        }
        if (actor == activePlayer) {
            activePlayer = player;
        }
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

    /**
     * Returns the nearest live actor in the list without flag 4 within maxDistance. Once a visible
     * scripted actor is seen, only scripted actors count, and the search distance restarts.
     */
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
                if (!preferFlagged && (actor.flags & 0x800) != 0 && isVisible(actor) && distance > 0) {
                    preferFlagged = true;
                    best = maxDistance;
                    if (nearest != null && (nearest.flags & 0x800) == 0) {
                        nearest = null;
                    }
                }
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
                return false;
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

    /**
     * Picks a target for the shooter in list 2, then list 3, returning the first list with a hit.
     * It prefers hostile units, then scripted ones, then units with stats[6] above 4, within
     * maxDistance and inside the facing half-plane. A visible aimTarget that is nearer wins.
     */
    static final Car findTarget(Car shooter, int priority, int maxDistance) {
        Car found = null;
        int best = maxDistance;
        int level = priority;
        int heading = shooter.stats[1];
        int direction;
        // A type-3 shooter aims by its heading: holding digit 3 turns it by +12 steps, digit 1 by
        // +4, and the last such choice is kept in stats[5]. Other shooters use the player's facing
        // times 4.
        if (shooter.stats[0] == 3) {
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
            direction = heading % 16;
        } else {
            direction = player.getFacing() << 2;
        }
        for (int list = 2; list != 4; ++list) {
            for (Car candidate = activeLists[list]; candidate != null; candidate = candidate.next) {
                if (candidate.health > 0) {
                    int candidateFlags = candidate.flags;
                    // The player never targets stats[6] 2 or 3. While wantedLevel is 0, a 0x20
                    // candidate is ignored once a non-0x20 one is held.
                    if ((shooter != player || candidate.stats[6] != 2 && candidate.stats[6] != 3)
                            && (wantedLevel != 0 || (candidateFlags & 0x20) == 0 || found == null || (found.flags & 0x20) != 0)) {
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
                                && (distance < best || found != null && (found.flags & 0x20) != 0 && wantedLevel == 0 || candidate.stats[6] > 4 && level < 1)) {
                            if (wantedLevel != 0 && (candidateFlags & 0x20) != 0) {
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
        if (aimTarget != null && aimTarget.health > 0 && canSee(shooter, aimTarget, direction)
                && (found == null || found.distanceSqTo(player) > aimTarget.distanceSqTo(player))) {
            return aimTarget;
        }
        return found;
    }

    /**
     * Counts the spawn timers down by 70 per frame. Walkers are tried every 1500 plus
     * randomRange(0, 1500), cars every 900 plus randomRange(0, 3000).
     */
    private static void updateSpawners() {
        walkerSpawnTimer -= 70;
        if (walkerSpawnTimer <= 0) {
            int attempt = 0;
            while (attempt < 1 && spawnWalker()) {
                ++attempt;
            }
            walkerSpawnTimer = 1500 + ResourceReader.randomRange(0, 1500);
        }
        carSpawnTimer -= 70;
        if (carSpawnTimer <= 0) {
            int attempt = 0;
            while (attempt < 1 && spawnTrafficCar()) {
                ++attempt;
            }
            carSpawnTimer = 900 + ResourceReader.randomRange(0, 3000);
        }
        aggressionCycle -= 70;
        // aggressionCycle falls 70 per call from aggressionCycleStarts[wantedLevel] to below its negative, then
        // restarts. It is positive for about the first half of each cycle, the only time
        // aggressive units spawn. With 700 it runs 700 down to 70, then 0 to -770 before
        // resetting.
        if (aggressionCycle < -aggressionCycleStarts[wantedLevel]) {
            aggressionCycle = aggressionCycleStarts[wantedLevel];
        }
    }

    /**
     * Spawns one walker on a route point of a random corner cell, falling back to the player's
     * cell. The point must be out of view and within culling range. The unit is made aggressive
     * when the cycle and the ratio allow it.
     */
    private static boolean spawnWalker() {
        if (maxWalkers - listCounts[2] > 0) {
            int attempts = 0;
            int corner = ResourceReader.randomRange(0, 4);
            int route = cornerCellTypes[corner];
            if (pathNodes[route] == null) {
                route = playerCellType;
                if (pathNodes[route] == null) {
                    return false;
                }
            }
            int baseX = cellToPixelX(cornerCells[corner]) << 8;
            int baseY = cellToPixelY(cornerCells[corner]) << 8;
            int points;
            if ((points = pathNodes[route].length / 5) == 0) {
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
                // cullDistances[2], the limit updateActors culls list 2 with, so a unit is never
                // spawned only to be dropped.
                ++point;
                point %= points;
                x = Car.pathNodeX(route, point) + baseX;
                y = Car.pathNodeY(route, point) + baseY;
                distance = player.distanceSqToPoint(x, y);
            } while (attempts++ < points && (isOnScreen(x - 3072, y - 6144) || isOnScreen(x + 3072, y) || distance < 0 || distance >= cullDistances[2]));
            if (attempts >= points) {
                return false;
            }
            // Aggressive units are made only while aggressionCycle is positive and the tally of
            // aggressive type-8 units is at most aggressionPct percent of list 2; for example 3 of
            // 10 gives 30. The listCounts check keeps the division off zero.
            boolean aggressive = aggressionCycle > 0 && listCounts[2] != 0 && aggressiveCounts[0] * 100 / listCounts[2] <= aggressionPct;
            int spawnX = x + ResourceReader.randomRange(-768, 1024);
            int spawnY = y + ResourceReader.randomRange(-768, 1024);
            Car unit = allocActor(2);
            initUnit(unit, spawnX, spawnY, aggressive, -1);
            unit.setTarget(route, point);
            unit.setFacing(ResourceReader.randomRange(0, 4) << 2);
            return false;
        }
        return false;
    }

    /**
     * Sets up a walker at fixed-point (x, y). Aggressive units get flag 0x20 and a strength from
     * the wanted level. Calm ones may be set on the player, get a weighted type, and in 25% of
     * cases a changed stats[8].
     */
    static final void initUnit(Car unit, int x, int y, boolean aggressive, int routeId) {
        int frameSet;
        if (aggressive) {
            frameSet = 1;
        } else {
            frameSet = 0;
        }
        unit.setupFull((byte) 8, x >> 8, y >> 8, spriteSheets[1], frameSet, (byte) 1, 1, speedTable[frameSet], 85, 35, routeId);
        if (aggressive) {
            // Aggressive strength grows with wantedLevel: 1 below 3, 2 at 3, 4 above. stats[8] is
            // one less.
            unit.flags |= 0x20;
            if (wantedLevel < 3) {
                unit.stats[3] = 1;
            } else if (wantedLevel == 3) {
                unit.stats[3] = 2;
            } else {
                unit.stats[3] = 4;
            }
            unit.stats[8] = (byte) (unit.stats[3] - 1);
            return;
        }
        int roll = ResourceReader.randomRange(0, 100);
        byte unitType = 0;
        // playerRating is scaled into attackChances as a percentage: with 10 entries and playerRating 45
        // the index is 4. playerRating must stay below 100 to stay in range.
        if (roll < attackChances[playerRating * attackChances.length / 100]) {
            unit.setMode((byte) 6, player);
            // Rerolling from unitTypeWeights[0] upward makes the weighted pick below skip type 0 for
            // units set to mode 6.
            roll = ResourceReader.randomRange(unitTypeWeights[0], 100);
        }
        // pick the type by weighted roll
        while (roll >= 0) {
            roll -= unitTypeWeights[unitType];
            ++unitType;
        }
        if (unitType > 0) {
            --unitType;
        }
        unit.stats[3] = unitType;
        if (ResourceReader.randomRange(0, 100) < 25) {
            if (ResourceReader.randomRange(0, 100) < 20) {
                unit.stats[8] = (byte) (unitType - 1);
                return;
            }
            unit.stats[8] = (byte) ResourceReader.randomRange(6, 7);
        }
    }

    /**
     * Spawns one car on the road node of a random corner cell nearest to the player. It tries up
     * to four sides of the node, moving the car back along its lane until it is hidden and clear,
     * then aims it down the lane at speed.
     */
    private static boolean spawnTrafficCar() {
        if (maxCars - listCounts[3] > 0) {
            int cell = cornerCells[ResourceReader.randomRange(0, 4)];
            if (roadNodes != null && roadNodes[cell] != null) {
                int lanes;
                if ((lanes = roadNodes[cell].length / 7) == 0) {
                    return false;
                }
                int bestDistance = 268435455;
                int nearestLane = -1;
                for (int candidate = 0; candidate < lanes; ++candidate) {
                    int distance;
                    if ((distance = player.distanceSqToPoint(Car.trackX(cell, candidate), Car.trackY(cell, candidate))) < bestDistance && distance > 0) {
                        bestDistance = distance;
                        nearestLane = candidate;
                    }
                }
                int lane = nearestLane;
                if (nearestLane == -1) {
                    return true;
                }
                int carMode = 1;
                // Mode 0 makes an aggressive car only while aggressionCycle is positive and the
                // list-3 tally is under aggressionPct percent.
                if (aggressionCycle > 0 && listCounts[3] != 0 && aggressiveCounts[1] * 100 / listCounts[3] < aggressionPct) {
                    carMode = 0;
                }
                Car car = createTrafficCar(player.x >> 8, player.y >> 8, carMode);
                int side = ResourceReader.randomRange(0, 4);
                int exits = roadNodes[cell][lane * 7 + 2];
                int tries = 0;
                int step = 5;
                do {
                    ++side;
                    side %= 4;
                    // Exit bits sit at 2 << side*2, so 0x02, 0x08, 0x20 and 0x80 for sides 0-3.
                    // The car faces the opposite side (side ^ 2), shifted onto the 16-way
                    // direction scale.
                    if ((exits & 2 << side * 2) != 0) {
                        car.setFacing((side ^ 2) << 2);
                        car.placeOnLane(cell, lane, side);
                        car.updateFrame();
                        short meta;
                        byte targetLane = (byte) ((meta = Car.trackMeta(cell, lane, side)) >>> 8);
                        int targetPoint;
                        int dx;
                        int dy;
                        // With a linked point, step restarts at 0 and the car moves toward it in
                        // fifths until it overlaps no list-3 actor and is out of sight. With none,
                        // step 5 counts the side as failed and the next side is tried.
                        if ((targetPoint = meta & 0xff) >= 0 && targetLane >= 0) {
                            dx = Car.laneOffsetX(targetLane, targetPoint, side, 0) - car.x;
                            dy = Car.laneOffsetY(targetLane, targetPoint, side, 0) - car.y;
                            step = 0;
                        } else {
                            dx = 0;
                            dy = 0;
                            step = 5;
                        }
                        boolean blocked;
                        // move along the lane until the car is free and out of sight
                        do {
                            car.x += dx * step / 5;
                            car.y += dy * step / 5;
                            blocked = false;
                            for (Car other = activeLists[3]; other != null; other = other.next) {
                                if (other != car && other.overlaps(car)) {
                                    blocked = true;
                                    break;
                                }
                            }
                        } while (++step <= 5 && (blocked || isVisible(car)));
                    }
                } while (tries++ < 4 && step >= 5);
                // After four sides without a hidden, free spot, the car goes back to the pool.
                if (tries >= 4) {
                    releaseActor(3, car);
                    return true;
                }
                car.stats[14] = (byte) ((side ^ 2) << 2);
                car.aimAtLane(cell, lane, side);
                car.accelerateBy(speedDivisor);
                // A car still overlapping another list-3 actor after its start move is discarded
                // as well.
                for (Car other = activeLists[3]; other != null; other = other.next) {
                    if (other != car && other.overlaps(car)) {
                        releaseActor(3, car);
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Takes a car from the pool at the player's position, to be moved onto a lane by the caller.
     * Mode 0 makes an aggressive car with variant 2 and stats[8] 1. Other cars may get stats[8] 0
     * or 6.
     */
    static final Car createTrafficCar(int x, int y, int mode) {
        Car car = allocActor(3);
        car.stats[13] = (byte) mode;
        int frameSet = randomVariant();
        if (mode == 0) {
            frameSet = 2;
        }
        car.setupFull((byte) 6, player.x >> 8, player.y >> 8, spriteSheets[2], frameSet, (byte) 1, 3, 3300, 500, 40, -1);
        if (mode == 0) {
            car.flags |= 0x20;
            car.stats[8] = 1;
        } else if (ResourceReader.randomRange(0, 100) < 5) {
            car.stats[8] = 0;
        } else if (ResourceReader.randomRange(0, 100) - 5 < 10) {
            car.stats[8] = (byte) ResourceReader.randomRange(6, 7);
        }
        return car;
    }

    /**
     * Spawns the record actors of one cell: barriers into list 3 and gates into list 0. Entries
     * that already have a live actor in that cell are first marked (0x4000 or 0x80), skipped, and
     * unmarked again. tileKey packs record | entry << 8 | cell << 16.
     */
    private static void spawnFromRecords(int record, int cell) {
        int originX = cellToPixelX(cell);
        int originY = cellToPixelY(cell);
        if (barrierRecords != null && barrierRecords[record] != null) {
            short[] entries = barrierRecords[record];
            // mark entries that already have a live actor
            for (Car actor = activeLists[3]; actor != null; actor = actor.next) {
                if (actor.stats[0] == 5 && (actor.flags & 0x800) == 0 && actor.tileKey != -1 && actor.tileKey >> 16 == cell) {
                    entries[(actor.tileKey >> 8 & 0xff) * 3 + 2] |= 0x4000;
                }
            }
            for (int k = 0; k < entries.length; k += 3) {
                if ((entries[k + 2] & 0x4000) == 0) {
                    Car unit = allocActor(3);
                    if (unit == null) {
                        continue;
                    }
                    int mode = entries[k + 2] & 0xff;
                    unit.setupFull((byte) 5, entries[k + 0] + originX, entries[k + 1] + originY, spriteSheets[2], randomVariant(), (byte) 1, 3, 3300, 500, 40, -1);
                    unit.stats[13] = (byte) mode;
                    unit.setFacing(entries[k + 2] >> 8);
                    unit.updateFrame();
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
                    entries[(actor.tileKey >> 8 & 0xff) * 4 + 2] |= 0x80;
                }
            }
            for (int k = 0; k < entries.length; k += 4) {
                // A gate entry with a non-negative filter spawns only in the cell of that number.
                if (entries[k + 3] < 0 || entries[k + 3] == cell) {
                    if ((entries[k + 2] & 0x80) == 0) {
                        Car gate = allocActor(0);
                        if (gate == null) {
                            continue;
                        }
                        gate.setupBasic((byte) 2, entries[k + 0] + originX, entries[k + 1] + originY, spriteSheets[6], entries[k + 2], (byte) 0, 0);
                        gate.tileKey = record & 0xff | (k / 4 & 0xff) << 8 | (cell & 0xff) << 16;
                    } else {
                        entries[k + 2] &= ~0x80;
                    }
                }
            }
        }
    }

    /**
     * Frees all 16 shot slots: x and y -1, weapon -1, no owner.
     */
    private static void clearSlots() {
        int n = 0;
        while (n < effectSlots.length) {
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

    /**
     * Starts a shot in the first free slot, or overwrites slot 0 when all 16 are in use. Age
     * starts at 1, and the direction gets a random spread from the owner's table.
     */
    static final void spawnEffect(int x, int y, int dx, int dy, Car owner) {
        int slot;
        for (slot = 0; slot < effectSlots.length
                && effectSlots[slot] != -1; slot += 6) {
        }
        if (slot == effectSlots.length) {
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
     * Only kind 0 does something: a harmless blast of 20 pixels (5120) that touches list 2. Kind
     * 1, used for walkers and type 4, does nothing here.
     */
    static final void spawnBlast(int x, int y, int kind) {
        if (kind == 0) {
            applyBlast(x, y, 0, 5120, null);
        }
        int unused = 0;
    }

    /**
     * Moves each shot by dx * 70 per frame in steps of at most 1280 (5 pixels), testing hits at
     * each step. The player's shots, and those of owners with stats[6] 3, test lists 3, 2 and 1
     * until the player or a stats[6] 3 actor is met; other shots only test the player. A shot
     * leaving the view is freed, and age grows by 70.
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
     * On a hit, damage is weaponDamage / max(age, 100): the full divisor stays 100 until the age
     * passes 100 (after two frames), then shrinks with range. Slot 5 shots also explode with
     * radius 22500 and damage 35. The shot is freed.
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
                target.interact((6 | ((damage & 0xff) << 8)),
                        effectOwners[slot / 6]);
            }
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

    /**
     * Each live shot apart from weapon slot 2 is a white tracer of length direction * (age / 12)
     * >> 8 from its position.
     */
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
                int x0 = (effectSlots[index + 0] >> 8) + screenOffsetX;
                int y0 = (effectSlots[index + 1] >> 8) + screenOffsetY;
                graphics.drawLine(x0, y0, x0 + dxScreen,
                        y0 + dyScreen);
            }
        }
    }

    /**
     * Damage 0 reaches only list 2, and other values reach lists 2 and 3. The player is visited once,
     * appended after the first list; meeting the player after that ends the walk. Radius is fixed
     * point: 5120 is 20 pixels, so radiusSq is 400.
     */
    static final void applyBlast(int x, int y, int damage, int radius,
            Car source) {
        int wrapped = 0;
        int maxI = 3;
        if (damage == 0) {
            maxI = 2;
        }
        for (int listIdx = 2; listIdx <= maxI; listIdx++) {
            Car node = activeLists[listIdx];
            while (node != null) {
                int dx = node.x - x >> 8;
                int dy = node.y - y >> 8;
                if (dx == 0 && dy == 0) {
                    node = wrapped != 0 && node == player ? null : node.next;
                    continue;
                }
                int distSq = dx * dx + dy * dy;
                int radiusSq = (radius >> 8) * (radius >> 8);
                if (distSq < radiusSq) {
                    int strength;
                    // This is integer math evaluated left to right. The division by radiusSq *
                    // speedDivisor happens before the multiplication by damage, so the product before
                    // it must reach radiusSq * speedDivisor for any push at all. The +1 keeps the
                    // direction divisor above zero.
                    int pushX = (strength = Car
                            .speedAt(6, 0,
                                    0) * (radiusSq - distSq) / (radiusSq * speedDivisor)
                            * damage * 2 / 3)
                            * dx / (Math.abs(dx) + Math.abs(dy) + 1) << 8;
                    int pushY = strength * dy
                            / (Math.abs(dx) + Math.abs(dy) + 1)
                            << 8;
                    if (listIdx == 3) {
                        if (pushX != 0 || pushY != 0) {
                            if (node.stats[0] == 6) {
                                node.setMode((byte) 8, source);
                            }
                            node.speedX += pushX / 38;
                            node.speedY += pushY / 38;
                            if (node.stats[0] == 6) {
                                node.setMode((byte) 8, source);
                            }
                        }
                        if (source == player) {
                            applyAction(1);
                        }
                        // Damage falls linearly with squared distance. Example: damage 35, radiusSq
                        // 400 and distSq 200 give 17.
                        node.applyDamage(
                                ((radiusSq - distSq) * damage) / radiusSq);
                    } else {
                        if (damage > 0 && (pushX != 0 || pushY != 0)) {
                            node.flags &= ~0x18;
                            node.flags &= ~0x100;
                            node.flags &= ~0x200;
                            node.flags |= 0x400;
                            if (node.stats[0] == 4) {
                                playerInControl = false;
                                enterableCar = null;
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
                        // Example: radiusSq 7569, distSq 1000 and damage 35 give 21.
                        node.interact(9 | Math.max(0,
                                ((radiusSq - distSq * 3) * damage) / radiusSq)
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


    /**
     * Loads the tile sheet from block layer and its terrain table from block layer + 1, once. A
     * failure clears both.
     */
    static final void loadTileLayer(int layer) {
        if (tileSheet == null) {
            try {
                byte[] bytes = ResourceReader.readBlock(layer);
                tileSheet = new SpriteFont();
                tileSheet.loadFrames(bytes, 0, 1);
                tileSheet.cacheFrame(0, 0, -1, -1);
                tileSheet.release();
                paletteData = ResourceReader.readBlock(layer + 1);
            } catch (Exception e1) {
                unloadTileLayer();
                return;
            }
        }
    }

    /**
     * Does nothing while frameIds is loaded. mapWidth and mapRows come from loadMapCells, so that
     * must run first. The pixel sizes are set even after a failed read.
     */
    static final void loadTileData(int index) {
        if (frameIds == null) {
            try {
                ResourceReader.seek(index);
                int unused = 0;
                blockCols = ResourceReader.readUnsignedByte();
                blockRows = ResourceReader.readUnsignedByte();
                tileSize = blockCols * 10;
                blockPixelHeight = blockRows * 10;
                blockSize = blockCols * blockRows;
                frameIds = new byte[12 * blockSize];
                int packed = blockSize / 4;
                if (blockSize % 4 != 0) {
                    packed++;
                }
                blockFlipBits = new byte[12 * packed];
                for (int plane = 0; plane < 12; plane++) {
                    for (int pos = 0; pos < blockSize; pos++) {
                        frameIds[plane * blockSize + pos] = (byte)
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
            mapPixelWidth = tileSize * mapWidth;
            mapPixelHeight = blockPixelHeight * mapRows;
        }
    }

    /**
     * Header: width, rows, one skipped byte and layerSlots, then one attribute byte per cell. Does
     * nothing while the cells are loaded; a failure clears them.
     */
    static final void loadMapCells(int index) {
        if (attributeBuffer == null) {
            try {
                ResourceReader.seek(index);
                mapWidth = ResourceReader.readUnsignedByte();
                mapRows = ResourceReader.readUnsignedByte();
                ResourceReader.readUnsignedByte();
                mapCellCount = mapWidth * mapRows;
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
        tileSheet = null;
        paletteData = null;
    }

    /**
     * paletteData is cleared here too, but loadTileLayer reloads it only when tileSheet is
     * null, so call unloadTileLayer before reloading.
     */
    static final void unloadTileData() {
        if (frameIds != null) {
            frameIds = null;
            blockFlipBits = null;
            paletteData = null;
        }
    }

    static final void unloadMapCells() {
        attributeBuffer = null;
    }

    /**
     * Pixel x of a cell's left edge: the column times tileSize.
     */
    static final int cellToPixelX(int cell) {
        return cell % mapWidth * tileSize;
    }

    static final int cellToPixelY(int cell) {
        return cell / mapWidth * blockPixelHeight;
    }

    /**
     * Takes fixed-point positions. Example: x 25600 (100 pixels) with tileSize 40 gives
     * column 2.
     */
    static final int cellIndexAt(int x, int y) {
        return (x / tileSize >> 8)
                + (y / blockPixelHeight >> 8) * mapWidth;
    }

    /**
     * Cell type (low 5 bits of the attribute) under a fixed-point position.
     */
    static final int cellTypeAt(int x, int y) {
        return attributeBuffer[cellIndexAt(x, y)] & 0x1f;
    }

    /**
     * Region (bits 5 to 7 of the attribute) under a fixed-point position.
     */
    static final int cellOwnerAt(int x, int y) {
        return attributeBuffer[cellIndexAt(x, y)] >> 5 & 7;
    }

    // tile number in the low bits, flip flags in bits 16-17
    static final int tileValueAt(int x, int y) {
        // x and y are in tiles. Example: with blockCols 4, tile x 9 is in cell column 2 at
        // sub-column 1. The flip bits of sub-index 5 come from byte 1, shifted by (3 - 1) * 2 = 4.
        int cellX = x / blockCols;
        int subX = x % blockCols;
        int cellY = y / blockRows;
        int subY = y % blockRows;
        int tileIdx = cellX + cellY * mapWidth;
        int typeIdx = attributeBuffer[tileIdx] & 0x1f;
        int subIndex = subX + subY * blockCols;
        int planeOff = typeIdx * ((blockSize + 3) / 4);
        int low;
        int result;
        return result = (low = (frameIds[typeIdx * blockSize
                        + subIndex] & 0xff))
                | (blockFlipBits[planeOff + subIndex / 4]
                >>> (3 - subIndex % 4) * 2 & 3) << 16;
    }

    /**
     * Terrain class (4 bits) under a fixed-point position. Positions left of 0 or above y 3584
     * give 15.
     */
    static final int terrainAt(int x, int y) {
        if (x >= 0 && y >= 3584) {
            return terrainSample((x >> 8) / 10, (y >> 8) / 10);
        }
        return 15;
    }

    /**
     * Also 15 past the right edge or on the last tile row. For example, tile value 6 reads the
     * high nibble of paletteData[3].
     */
    static final int terrainSample(int cellX, int cellY) {
        if ((cellX >= blockCols * mapWidth)
                || (cellY >= blockRows * mapRows
                        - 1)) {
            return 15;
        }
        int cx = cellX / blockCols;
        int subX = cellX % blockCols;
        int cy = cellY / blockRows;
        int subY = cellY % blockRows;
        int tileIdx = cx + cy * mapWidth;
        int typeIdx = attributeBuffer[tileIdx] & 0x1f;
        int subIndex = subX + subY * blockCols;
        int value = (frameIds[typeIdx * blockSize
                + subIndex] & 0xff);
        return (paletteData[value / 2] >> (1 - value % 2) * 4) & 0xf;
    }

    /**
     * Draws one ring from its head in ascending getCenterY, so lower units cover higher ones. The
     * player is drawn here only without flag 0x100.
     */
    private static void drawListUnits(int list) {
        int head;
        if ((head = listHeads[list]) == 0) {
            return;
        }
        int cur = head;
        do {
            Car unit;
            if ((unit = slotUnits[cur]) == player) {
                if ((player.flags & 0x100) == 0) {
                    player.draw();
                }
            } else {
                unit.draw();
            }
        } while ((cur = (slotLinks[cur] & 0xff)) != head);
    }

    /**
     * Slot 0 is never handed out, so 0 means "no slot" in listHeads, in freeSlot and in what
     * addToList returns. Free slots 1 to 254 are chained through slotLinks by plain index,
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
        if (slotLinks == null) {
            slotLinks = new int[(1 << 7) + (1 << 6)
                    + (1 << 5) + (1 << 4) + (1 << 3) + (1 << 2)
                    + (1 << 1) + (1 << 0)];
            slotUnits = new Car[(1 << 7)
                    + (1 << 6) + (1 << 5) + (1 << 4) + (1 << 3)
                    + (1 << 2) + (1 << 1) + (1 << 0)];
        }
        freeSlot = 1;
        for (int idx = 1; idx < 254; idx++) {
            slotLinks[idx] = idx + 1;
        }
        slotLinks[254] = 0;
    }

    private static void releaseUnitLists() {
        slotLinks = null;
        slotUnits = null;
    }

    private static void resetUnitLists() {
        releaseUnitLists();
        listHeads = null;
    }

    /**
     * Takes a free slot and inserts the unit in front of the first ring member whose centre Y is
     * at least its own; when there is none, it goes before the head, at the tail. Each link holds
     * prev << 8 | next. Returns the slot, or 0 when none are free.
     */
    static final byte addToList(byte list, Car unit) {
        if (freeSlot == 0) {
            return 0;
        }
        int slot = freeSlot;
        freeSlot = slotLinks[slot];
        slotUnits[slot] = unit;
        int head;
        if ((head = listHeads[list]) != 0) {
            int priority = unit.getCenterY();
            int cur = head;
            do {
                if (slotUnits[cur].getCenterY() >= priority) {
                    if (cur == head) {
                        listHeads[list] = slot;
                    }
                    break;
                }
            } while ((cur = (slotLinks[cur]
                            & 0xff)) != head);
            int prev = slotLinks[cur] >>> 8;
            slotLinks[prev] = slotLinks[prev]
                    & 0xff00 | slot;
            slotLinks[cur] = slot << 8
                    | slotLinks[cur] & 0xff;
            slotLinks[slot] = prev << 8 | cur;
        } else {
            listHeads[list] = slot;
            slotLinks[slot] = slot << 8 | slot;
        }
        return (byte) (slot & 0xff);
    }

    /**
     * Re-sorts one unit after it moves, shifting it backwards while the previous unit is lower or
     * forwards while the next is higher. A single-member ring is left alone.
     */
    static final void moveInList(byte list, int unit) {
        unit &= 0xff;
        int packed;
        int next = (packed = slotLinks[unit]) & 0xff;
        int prev;
        if ((prev = packed >>> 8) == next) {
            return;
        }
        int priority = slotUnits[unit].getCenterY();
        int head = listHeads[list];
        if (unit != head
                && slotUnits[prev].getCenterY() > priority) {
            slotLinks[prev] = slotLinks[prev]
                    & 0xff00 | next;
            slotLinks[next] = prev << 8
                    | slotLinks[next] & 0xff;
            for (; slotUnits[prev].getCenterY()
                    > priority; prev = slotLinks[prev]
                    >>> 8) {
                if (prev == head) {
                    listHeads[list] = unit;
                    prev = slotLinks[prev] >>> 8;
                    break;
                }
            }
            int tmp = slotLinks[prev] & 0xff;
            slotLinks[prev] = slotLinks[prev]
                    & 0xff00 | unit;
            slotLinks[tmp] = unit << 8
                    | slotLinks[tmp] & 0xff;
            slotLinks[unit] = prev << 8 | tmp;
            return;
        }
        if (next != head
                && slotUnits[next].getCenterY() < priority) {
            slotLinks[prev] = slotLinks[prev]
                    & 0xff00 | next;
            slotLinks[next] = prev << 8
                    | slotLinks[next] & 0xff;
            if (unit == listHeads[list]) {
                listHeads[list] = next;
                head = next;
            }
            while (slotUnits[next].getCenterY() < priority
                    && (next = slotLinks[next]
                            & 0xff) != head) {
            }
            int tmp = slotLinks[next] >>> 8;
            slotLinks[tmp] = slotLinks[tmp]
                    & 0xff00 | unit;
            slotLinks[next] = unit << 8
                    | slotLinks[next] & 0xff;
            slotLinks[unit] = tmp << 8 | next;
        }
    }

    /**
     * Unlinks the slot from its ring, moving or clearing the head, and pushes it onto the free
     * chain. List -1 or slot 0 is ignored.
     */
    static final void removeFromList(byte list, int unit) {
        unit &= 0xff;
        if (list < 0 || unit == 0) {
            return;
        }
        int packed;
        int next = (packed = slotLinks[unit]) & 0xff;
        int prev;
        if ((prev = packed >>> 8) == unit) {
            listHeads[list] = 0;
        } else {
            slotLinks[prev] = slotLinks[prev]
                    & 0xff00 | next;
            slotLinks[next] = prev << 8
                    | slotLinks[next] & 0xff;
            if (unit == listHeads[list]) {
                listHeads[list] = next;
            }
        }
        slotLinks[unit] = freeSlot;
        freeSlot = unit;
    }


    /**
     * The buffer is created once, 140x140 (14x14 tiles of 10 px). lastCellX -1 forces a full
     * redraw on the next viewport update.
     */
    static final void initScratchImage() {
        if (bufferImage == null) {
            bufferImage = Image.createImage(140, 140);
            bufferGraphics = bufferImage.getGraphics();
        }
        lastCellX = -1;
        lastCellY = -1;
    }

    /**
     * Draws tiles from startX, startY to before endX, endY into the buffer, clamped to the map. An
     * empty range draws nothing.
     */
    static final void redrawRegion(int startX, int startY, int endX,
            int endY) {
        if (endX > mapWidth * blockCols) {
            endX = mapWidth * blockCols;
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
     * Keeps the buffer in step with the view. A first draw or a jump of 14 or more tiles redraws
     * the full 14x14 block. Smaller moves redraw only the column and row strips that scrolled in,
     * widened by one where the tile index did not change.
     */
    static final void updateViewport() {
        int vx = viewX;
        int vy = viewY;
        int cellX = vx / 10;
        int cellY = vy / 10;
        int pendCellX = lastViewX / 10;
        int pendCellY = lastViewY / 10;
        if (cellX == lastCellX && cellY == lastCellY) {
            lastViewX = vx;
            lastViewY = vy;
            return;
        }
        if ((lastCellX == -1 && lastCellY == -1)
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
        lastCellX = cellX;
        lastCellY = cellY;
        lastViewX = vx;
        lastViewY = vy;
    }

    /**
     * Draws one tile at its wrapped buffer position (x % 14, y % 14). A flip bit moves the anchor
     * by 10 pixels on that axis so the flipped tile lands in its own square.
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
        tileSheet.drawCell(bufferGraphics, tileNo, px, py,
                flags, 0, 0);
    }

    /**
     * Copies the four quadrants of the wrap-around buffer to the screen at y 14, the value the
     * anchor sum (1 << 3) + (1 << 2) + (1 << 1) adds up to. For example, viewX 150 gives offX 10:
     * buffer columns 10 to 139 go to x 0 and columns 0 to 9 to x 130.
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
                (1 << 3) + (1 << 2) + (1 << 1), Graphics.TOP
                        | Graphics.LEFT);
                        
        // top-right: bottom-left part of the ring buffer
        graphics.drawRegion(bufferImage, 0, offY, restW, partH, 0, partW,
                (1 << 3) + (1 << 2) + (1 << 1), Graphics.TOP
                        | Graphics.LEFT);
        
        // bottom-left: top-right part of the ring buffer
        graphics.drawRegion(bufferImage, offX, 0, partW, restH, 0, 0,
                (1 << 3) + (1 << 2) + (1 << 1) + partH, Graphics.TOP
                        | Graphics.LEFT);
                        
        // bottom-right: top-left part of the ring buffer
        graphics.drawRegion(bufferImage, 0, 0, restW, restH, 0, partW,
                (1 << 3) + (1 << 2) + (1 << 1) + partH, Graphics.TOP
                        | Graphics.LEFT);
    }

    /**
     * Draws an animation step straight into the buffer at its wrapped position, repeating it in
     * each quadrant its box crosses the wrap edge, and then restores the full clip.
     */
    static final void drawLayer(SpriteFont sprite, int frame,
            int animation, int x, int y, int flags) {
        sprite.computeAnimStepBox(clipBounds, frame, animation, x, y,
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
            sprite.drawAnimStep(bufferGraphics, frame, animation, dstX, dstY,
                    flags, 0, 0);
        }
        if (rightEdge > spanX && top < spanY) {
            bufferGraphics.setClip(0, offY, offX, spanY);
            sprite.drawAnimStep(bufferGraphics, frame, animation,
                    dstX - 140,
                    dstY, flags, 0, 0);
        }
        if (rightEdge > spanX && bottomEdge > spanY) {
            bufferGraphics.setClip(0, 0, offX, offY);
            sprite.drawAnimStep(bufferGraphics, frame, animation,
                    dstX - 140,
                    dstY - 140,
                    flags, 0, 0);
        }
        if (left < spanX && bottomEdge > spanY) {
            bufferGraphics.setClip(offX, 0, spanX, offY);
            sprite.drawAnimStep(bufferGraphics, frame, animation, dstX,
                    dstY - 140,
                    flags, 0, 0);
        }
        bufferGraphics.setClip(0, 0, 140, 140);
    }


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
        bufferGraphics.setClip(xOff2, yOff2, 140 - xOff2, 140 - yOff2);
        for (int i = 0; i < count; ++i) {
            bufferGraphics.drawLine(x2 + i, y2 + i / 2, x3 + i, y3 + i / 2);
        }
        if (x2 > 140 - xOff2 || x3 > 140 - xOff2) {
            bufferGraphics.setClip(0, yOff2, xOff2, 140 - yOff2);
            for (int i = 0; i < count; ++i) {
                bufferGraphics.drawLine(x2 + i - 140, y2 + i / 2, x3 + i - 140, y3 + i / 2);
            }
            if (y2 > 140 - yOff2 || y3 > 140 - yOff2) {
                bufferGraphics.setClip(0, 0, xOff2, yOff2);
                for (int i = 0; i < count; ++i) {
                    bufferGraphics.drawLine(x2 + i - 140, y2 + i / 2 - 140, x3 + i - 140, y3 + i / 2 - 140);
                }
            }
        }
        if (y2 > 140 - yOff2 || y3 > 140 - yOff2) {
            bufferGraphics.setClip(xOff2, 0, 140 - xOff2, yOff2);
            for (int i = 0; i < count; ++i) {
                bufferGraphics.drawLine(x2 + i, y2 + i / 2 - 140, x3 + i, y3 + i / 2 - 140);
            }
        }
        bufferGraphics.setClip(0, 0, 140, 140);
    }

    /**
     * Fixed-point test against the 128x129 view: 32768 is 128 px and 33024 is 129 px.
     */
    public static final boolean isOnScreen(final int xCoord, final int yCoord) {
        return xCoord < GameState.cameraTargetX + 32768
               && yCoord < GameState.cameraTargetY + 33024
               && xCoord > GameState.cameraTargetX
               && yCoord > GameState.cameraTargetY;
    }

    /**
     * True when any part of the car's box, moved by its draw offset, overlaps the 128x129 view.
     */
    public static final boolean isVisible(final Car car) {
        final int xCoord = car.x - car.offsetX - GameState.cameraTargetX;
        final int yCoord = car.y - car.offsetY - GameState.cameraTargetY;
        return xCoord > -car.width
               && xCoord < 32768
               && yCoord > -car.height
               && yCoord < 33024;
    }

    /**
     * Places the view at once, clamped to the map (at most map size - 129 by map size - 130 px),
     * and stops any camera motion by setting the goal to the same point.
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
        GameState.cameraTargetY = Math.min(GameState.cameraTargetY, (mapPixelHeight - 130) << 8);

        viewX = GameState.cameraTargetX >> 8;
        viewY = GameState.cameraTargetY >> 8;

        cameraGoalX = GameState.cameraTargetX;
        cameraGoalY = GameState.cameraTargetY;

        GameState.cameraVelX = 0;
        GameState.cameraVelY = 0;
    }

    /**
     * Places the view and redraws the whole tile buffer.
     */
    static final void resetCamera(final int x, final int y) {
        setCameraPos(x, y);
        lastCellX = -1;
        lastCellY = -1;

        updateViewport();
    }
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

        // Lead for a moving driver: 29/25 of its speed, capped at maxLeadSpeed, then scaled so that
        // speedAt(6, 0, 0) maps to 20. Otherwise the lead is a fixed 10.
        if ((activePlayer.flags & 0x3) == 0x3) {
            playerSpeed = 29 *   (activePlayer.speed) / 25 ;
            if (playerSpeed > maxLeadSpeed) {
                playerSpeed = maxLeadSpeed;
            }
            playerSpeed = 20 * playerSpeed  / Car.speedAt(6, 0, 0);
        }

        cameraVelX = activePlayer.speedX >> 8;
        cameraVelY = activePlayer.speedY >> 8;

        if (activePlayer == player && frameStartTime - lastShotTime < 200L) {
            playerSpeed = 0;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        int sineVal = ResourceReader.sin(256 - activePlayer.stats[1] * 16);
        int cosVal = ResourceReader.cos(256 - activePlayer.stats[1] * 16);

        int cx = activePlayer.getCenterX();
        int cy = activePlayer.getCenterY();
        // The goal is the view's top-left corner: the center minus half the view (64 px, 64.5 px
        // in 8.8 fixed point) plus a lead along the actor's heading. stats[1] * 16 turns the
        // heading into the angle unit used by ResourceReader.sin/cos.
        cameraGoalX = cx - 16384 + (128 * playerSpeed) * sineVal / 50;
        cameraGoalY = cy - 16512 + (129 * playerSpeed) * cosVal / 50;
    }

    /**
     * Aims the camera at the midpoint of the car and the player, limited so the player stays at
     * least 10 pixels (2560) inside each view edge.
     */
    static final void centerOn(final Car car) {
        final int x1 = car.getCenterX();
        final int y1 = car.getCenterY();
        final int x2 = player.x;
        final int y2 = player.y;
        GameState.cameraGoalX = (x1 + x2) / 2 - 16384;
        GameState.cameraGoalY = (y1 + y2) / 2 - 16512;
        GameState.cameraGoalX = Math.min(GameState.cameraGoalX, x2 + 32768 - 2560);
        GameState.cameraGoalY = Math.min(GameState.cameraGoalY, y2 + 33024 - 2560);
        GameState.cameraGoalX = Math.max(GameState.cameraGoalX, x2 - 32768 + 2560);
        GameState.cameraGoalY = Math.max(GameState.cameraGoalY, y2 - 33024 + 2560);
    }

    private static void moveCamera() {
        // Within 3 pixels (768) of the goal the camera stops. A finished scripted pan (mode 2)
        // becomes mode 3, which followTarget and updateCutscene treat as idle.
        if (Math.abs(GameState.cameraTargetX - GameState.cameraGoalX) < 768 && Math.abs(GameState.cameraTargetY - GameState.cameraGoalY) < 768) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            updateViewport();
            if (cameraMode == 2) {
                cameraMode = 3;
            }
            return;
        }

        if (cameraMode == 0 && (player.flags & 8) == 0 && player.speedX == 0 && player.speedY == 0 && lastCellX != -1 && lastCellY != -1) {
            return;
        }

        int prevTargetX = GameState.cameraTargetX;
        int prevTargetY = GameState.cameraTargetY;
        GameState.cameraTargetX += GameState.cameraVelX * 70;
        GameState.cameraTargetY += GameState.cameraVelY * 70;
        if (cameraMode == 2) {
            if (Math.abs(GameState.cameraTargetX - GameState.cameraGoalX) <= Math.abs(GameState.cameraVelX * 70)) {
                GameState.cameraVelX = (GameState.cameraGoalX - GameState.cameraTargetX) / 2 / 70;
            }
            if (Math.abs(GameState.cameraTargetY - GameState.cameraGoalY) <= Math.abs(GameState.cameraVelY * 70)) {
                GameState.cameraVelY = (GameState.cameraGoalY - GameState.cameraTargetY) / 2 / 70;
            }
        } else {
            // Follow and hold modes close 70/900 of the gap per frame; a gap of 9000 moves 700.
            // Pans move at their own velocity and halve it near the goal.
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
        GameState.cameraTargetY = Math.min(GameState.cameraTargetY, (mapPixelHeight - 130) << 8);
        // On foot in follow mode, a step that would leave the player outside the view is undone.
        if (cameraMode == 0 && playerOnFoot && (Math.abs(GameState.cameraTargetX - player.getCenterX() + 16384) > 16384 || Math.abs(GameState.cameraTargetY - player.getCenterY() + 16512) > 16512)) {
            GameState.cameraVelX = 0;
            GameState.cameraVelY = 0;
            GameState.cameraTargetX = prevTargetX;
            GameState.cameraTargetY = prevTargetY;
        }

        viewX = GameState.cameraTargetX >> 8;
        viewY = GameState.cameraTargetY >> 8;
        updateViewport();
    }

    /**
     * Runs the current cutscene command. The left soft key skips to the end and snaps the camera
     * back to the player. A pan in progress waits. Returns true when the cutscene is over.
     */
    private static boolean updateCutscene() {
        short[] stage = cutscenes[pendingStage];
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
        if (cameraMode == 2) {
            return false;
        }

        switch (stage[pendingSub + 1]) {
            case 0:
            // Codes 0 and 2 jump the view to the goal and mark the pan finished.
            case 2:
                resetCamera(cameraGoalX, cameraGoalY);
                cameraMode = 3;
                break;
            // Code 6 follows the chosen actor until its timer runs out or, with no time given,
            // until the actor's route ends (stats[2] becomes -1).
            case 6: {
                if (activePlayer == null) {
                    return true;
                }
                followTarget();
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
            // Code 8 closes an iris over 10 frames: the width is 128 - 128 * t * 3 / 30, so 64 at
            // t 5.
            case 8: {
                final int radio = 128;
                final int bottomRadio = 96;
                ++GameState.scriptTimer;
                if (GameState.scriptTimer * 3 < 30) {
                    final int width = radio - radio * GameState.scriptTimer * 3 / 30;
                    final int height = bottomRadio - bottomRadio * GameState.scriptTimer * 3 / 30;
                    final int x = (radio - width) / 2;
                    final int y = 32 + (bottomRadio - height) / 2;
                    graphics.setClip(0, 32, radio, bottomRadio);
                    graphics.setColor(0);
                    graphics.fillRect(0, 32, radio, bottomRadio);
                    graphics.setClip(x, y, width, height);
                    return false;
                }
                break;
            }
            // Code 9 waits here. advanceDialog moves on once the text is read.
            case 9: {
                return false;
            }
        }
        return nextCutsceneCommand();
    }

    /**
     * Moves to the next cutscene command and sets it up: camera targets, timers, or a banner.
     * Commands are length-prefixed. Returns true when the cutscene has no commands left.
     */
    private static boolean nextCutsceneCommand() {
        final short[] stage = cutscenes[pendingStage];
        if (pendingSub < 0) {
            pendingSub = 0;
        } else {
            pendingSub += stage[pendingSub] + 1;
        }
        if (pendingSub >= stage.length) {
            cameraMode = 0;
            activePlayer = player;
            return true;
        }

        switch (stage[pendingSub + 1]) {
            // Codes 4 and 6 set the timer to the argument times 1000, or -1 when it is 0, and
            // leave cameraMode 1.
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
            // Code 3 pans (mode 2) to the chosen actor, code 0 jumps to it, and code 2 returns to
            // the player.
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
                    // the next argument; with none, the camera stays on the player.
                    if (stage[pendingSub + 2] == 0) {
                        n = 2;
                    } else if (stage[pendingSub + 2] == 1) {
                        n = 3;
                    } else if (stage[pendingSub + 2] == 2) {
                        n = 0;
                    }
                    Car car = GameState.activeLists[n];
                    while (car != null && ((car.flags & 0x800) == 0x0 || car.cachedTile != stage[pendingSub + 3])) {
                        car = car.next;
                    }
                    activePlayer = car != null ? car : player;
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
                GameState.panelTimer = 0;
                GameState.bannerText = ResourceReader.getString(stage[pendingSub + 2]);
                GameState.textPos = 0;
                GameState.portraitIndex = stage[pendingSub + 3];
                break;
            }
        }

        cameraGoalX = Math.max(0, cameraGoalX);
        cameraGoalY = Math.max(0, cameraGoalY);
        GameState.cameraGoalX = Math.min(GameState.cameraGoalX, (mapPixelWidth - 129) << 8);
        GameState.cameraGoalY = Math.min(GameState.cameraGoalY, (mapPixelHeight - 130) << 8);
        if (stage[pendingSub + 1] != 7 && stage[pendingSub + 1] != 8 && stage[pendingSub + 1] != 9) {
            if (cameraMode == 2) {
                // A pan covers the gap in about 100 frames (gap / 7000 per tick, times 70 per
                // frame), but never slower than 36 per tick, about 10 pixels per frame. For
                // example, a gap of 70000 gives 10, which is raised to 36.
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
                GameState.saveRecord[0] = (byte) (GameState.linksUnseen ? 1 : 0);
                if (GameState.money > 999999999) {
                    GameState.money = 999999999;
                }
                GameState.saveRecord[1] = (byte) (GameState.money >>> 24);
                GameState.saveRecord[2] = (byte) (GameState.money >>> 16);
                GameState.saveRecord[3] = (byte) (GameState.money >>> 8);
                GameState.saveRecord[4] = (byte) (GameState.money & 0xFF);
                GameState.saveRecord[5] = GameState.unusedSaveByte;
                GameState.saveRecord[6] = (byte) GameState.playerHealth;
                for (int i = 0; i < GameState.missionStates.length; ++i) {
                    GameState.saveRecord[7 + i] = GameState.missionStates[i];
                }
                // Saving also recomputes playerRating as a side effect, so the in-memory value
                // changes even if the write later fails.
                GameState.playerRating = computeRating();
                GameState.saveRecord[12] = GameState.playerRating;
                for (int i = 0; i < 6; ++i) {
                    GameState.saveRecord[13 + i * 4] = (byte) (GameState.weaponAmmo[i] >>> 24);
                    GameState.saveRecord[13 + i * 4 + 1] = (byte) (GameState.weaponAmmo[i] >>> 16);
                    GameState.saveRecord[13 + i * 4 + 2] = (byte) (GameState.weaponAmmo[i] >>> 8);
                    GameState.saveRecord[13 + i * 4 + 3] = (byte) (GameState.weaponAmmo[i] & 0xFF);
                }
                GameState.saveRecord[37] = GameState.startPoint;
                GameState.saveRecord[38] = GameState.startCell;
                // The first existing record is overwritten, or a new one is added.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), GameState.saveRecord, 0, GameState.saveRecord.length);
                } else {
                    rs.addRecord(GameState.saveRecord, 0, GameState.saveRecord.length);
                }
                return true;
            }
            try {
                byte[] data = rs.getRecord(re.nextRecordId());
                if (data.length == 39) {
                    GameState.linksUnseen = (data[0] != 0);
                    GameState.money = (data[1] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | (data[4] & 0xFF);
                    GameState.unusedSaveByte = data[5];
                    GameState.playerHealth = data[6];
                    for (int i = 0; i < GameState.missionStates.length; ++i) {
                        GameState.missionStates[i] = data[7 + i];
                    }
                    GameState.playerRating = data[12];
                    for (int i = 0; i < 6; ++i) {
                        GameState.weaponAmmo[i] = (data[13 + i * 4] & 0xFF) << 24 | (data[13 + i * 4 + 1] & 0xFF) << 16 | (data[13 + i * 4 + 2] & 0xFF) << 8 | (data[13 + i * 4 + 3] & 0xFF);
                    }
                    GameState.startPoint = data[37];
                    GameState.startCell = data[38];
                    // Completing mission slot 0 switches the main menu to its compact form.
                    if ((GameState.missionStates[0] & 0x3) == 0x2) {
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

    /**
     * New-game progress: 20 money, full health, only mission slot 0 enabled, weapon slot 0 at -1
     * and the rest empty, start at cell 35, point 0. It is saved straight away.
     */
    private static void resetSettings() {
        GameState.badgeTimer = 0L;
        GameState.money = 20;
        GameState.unusedSaveByte = 0;
        GameState.playerHealth = 100;
        for (int i = 0; i < GameState.missionStates.length; ++i) {
            GameState.missionStates[i] = 0;
        }
        GameState.missionStates[0] = 1;
        for (int i = 0; i < 6; ++i) {
            GameState.weaponAmmo[i] = 0;
        }
        GameState.weaponAmmo[0] = -1;
        GameState.startCell = 35;
        GameState.startPoint = 0;
        GameState.activeMission = -1;
        GameState.lastText = "";
        GameState.compactMenu = false;
        saveGame(true);
    }

    static final void loadMusic() {
        MidiPlayerThread.loadTracks();
    }

    /**
     * Requests a track only with sound on. While a track plays, a new one replaces it only when
     * the current track is not 1, 3 or 4 and the new one is not 5 or 7.
     */
    static final void playSound(final int track) {
        if (soundOn && track >= 0) {
            if (!MidiPlayerThread.isPlaying() || MidiPlayerThread.playingTrack != 1 && MidiPlayerThread.playingTrack != 3 && MidiPlayerThread.playingTrack != 4 && track != 7 && track != 5) {
                MidiPlayerThread.requestTrack(track, true);
                MidiPlayerThread.playPending = true;
                trackEnded = false;
            }
        }
    }

    /**
     * Only sets a request flag.
     */
    static final void stopMusic() {
        MidiPlayerThread.stopPending = true;
    }
}
