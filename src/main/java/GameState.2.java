import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {
    static SpriteFont font;
    /**
     * 196608 is 3 << 16, so this is 1.5 / stepsPerUnit in 16.16 fixed point, truncated. With
     * stepsPerUnit 4 it is 196608 / 8 = 24576, i.e. 0.375.
     */
    static final int fixedOneAndHalfStep = 196608 / (GameState.stepsPerUnit * 2);
    static int[] intValues;
    /**
     * This is 0.5 / stepsPerUnit in 16.16 fixed point. With stepsPerUnit 4 it is 65536 / 8 = 8192,
     * i.e. 0.125.
     */
    static final int fixedHalfStep = 65536 / (GameState.stepsPerUnit * 2);
    static int[] intTable;
    static int[] intBuffer;
    public static int[] sharedInts;
    static byte[] byteTable;
    static byte[] byteBuffer;
    static short[] shortTable;
    static int gameState;
    static int frameCounter;
    static int fadeCounter;
    static byte cursor;
    static int menuCursor;
    static String statusText;
    static Image imageLogo;
    static SpriteFont spriteSheet;
    static boolean compactMenu;
    static int cameraX;
    static int cameraY;
    static Graphics graphics;
    static byte[] flags;
    static byte[] keyStates;
    static long frameTick;
    public static boolean statusFlag;
    public static long lastSaveTime;
    static boolean forceTransition;
    static boolean playingIntro;
    static int animTick;
    static int animPhase;
    static Image imageMenuBg;
    static Image imageGameBg;
    static Image imageOverlay;
    static Image[] digitImages;
    static Image[] iconImages;
    static Image[] buttonImages;
    static String[] appProps;
    static byte[] dataBlockA;
    static byte colorIndex;
    static byte[] dataBlockB;
    static byte dataFlagB;
    static byte[] dataBlockC;
    static byte dataFlagC;
    static int lastSlot;
    static int itemIndex;
    static int itemListY;
    static boolean fullMode;
    static boolean extendedMode;
    // Property value that keeps an entry visible but drops its link
    static final String NO_LINK_VALUE;
    // Property value that hides an entry
    static final String HIDDEN_VALUE;
    public static boolean fullRedraw;
    static String[] labels;
    static SpriteFont[] spriteSheets;
    public static boolean needsExit;
    static byte selectedIndex;
    static long splashStartTime;
    public static int dirtyFlags;
    static boolean confirmPending;
    static boolean soundOn;
    static boolean exitRequested;

    /**
     * cursor is the menu sub-state: 0 sets up the menu, 1 runs it, 4 starts a new game and 5 is a
     * yes/no prompt. cameraX is the first text id of the rows and cameraY is the row count.
     */
    private static void updateMenu() {

        switch (cursor) {
            case 0:
                saveGame(false);

                // fadeCounter -1 means there is no row to restore; otherwise it holds the logical
                // row. Without fullMode logical row 2 is not shown, so the rows after it move up
                // one: logical 6 becomes visible row 5.
                if (fadeCounter == -1) {
                    if (compactMenu) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 0;
                    }
                } else {

                    menuCursor = fadeCounter;
                    if (!fullMode && menuCursor >= 2) {
                        menuCursor--;
                    }
                    fadeCounter = -1;
                }
                cursor = 1;
                cameraX = 3;
                cameraY = 7;
                statusText = "";

                System.gc();
                break;

            case 1:
                // A negative key state means the key is pressed, and keys 6 and 13 both act as
                // select.
                if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                    break;
                }
                // This maps the visible row back to the logical row, skipping row 2 when it is
                // hidden.
                int i = menuCursor;
                if (!fullMode && i >= 2) {
                    i++;
                }
                switch (i) {
                    case 0:
                        if (compactMenu) {

                            // fadeCounter -2 marks a new-game prompt and -1 an exit prompt. Case 5
                            // reads it to pick the action and the row to return to.
                            fadeCounter = -2;
                            statusText = ResourceReader.getString(15);
                            cursor = 5;
                            menuCursor = 1;
                            cameraX = 10;
                            cameraY = 2;
                            return;
                        }

                        {
                            cursor = 4;
                            resetSettings();
                        }
                        return;

                    case 1:
                        if (compactMenu) {
                            cursor = 4;
                            return;
                        }
                        break;

                    case 2:
                        flagExit();

                        changeState(16);
                        return;

                    case 4:

                        changeState(14);
                        return;

                    case 5:

                        changeState(15);
                        return;

                    case 6:
                        fadeCounter = -1;
                        statusText = ResourceReader.getString(14);
                        cursor = 5;
                        menuCursor = 1;
                        cameraX = 10;
                        cameraY = 2;
                        return;
                }
                break;

            case 3:
                break;

            case 4:
                if (menuCursor != 0 && menuCursor != 1) {
                    break;
                }
                selectedIndex = -1;
                spriteSheet = null;
                System.gc();
                changeState(6);
                return;

            case 5:
                if (keyStates[6] >= 0 && keyStates[13] >= 0) {
                    if (keyStates[14] < 0) {
                        // Back returns to row 6 after the exit prompt and to row 0 after the
                        // new-game prompt.
                        fadeCounter = fadeCounter == -1 ? 6 : 0;
                        cursor = 0;
                        return;
                    }
                    break;
                }
                // Row 0 of the prompt is yes.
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
        // fewer than 30 ticks have passed since lastSaveTime with no exit requested.
        if (!MidiPlayerThread.isPlaying() && (forceTransition || (frameTick < lastSaveTime + 30L && !exitRequested))) {
            selectMenu(0);
            forceTransition = false;
        }
        clearScreen();
        graphics.drawImage(imageLogo, 64, 10, 17);
        int py = 2;
        if (statusText != "") {
            font.setPalette(0);
            font.drawTextFromStart(graphics, statusText, 64, 70, 17);
            py += 30;
        }
        if (!fullMode && cursor == 1) {
            py += 6;
        }
        for (int j = 0; j < cameraY; j++) {
            if (j == menuCursor) {
                SpriteFont.highlightNext = true;
                // Bit 2 of frameTick flips every 4 ticks, so the selected row blinks between
                // palettes 0 and 1.
                font.setPalette(((frameTick & 4L) != 0L) ? 0 : 1);
            } else if (fullMode && cursor == 1 && j == 2) {
                font.setPalette(1);
            } else {
                font.setPalette(0);
            }
            // Row 1 gets palette 3 when compactMenu is off, and the up/down handling below never
            // leaves the cursor on that row.
            if (!compactMenu && j == 1 && cursor == 1) {
                font.setPalette(3);
            }
            int k = j;
            // k is the text index. Skipping index 2 leaves one row fewer, so the loop stops when k
            // reaches cameraY.
            if (!fullMode && j >= 2 && cursor == 1) {
                k++;
                if (k == cameraY) {
                    break;
                }
            }
            // Row 3 shows its label followed by text 16 when sound is on or text 17 when it is
            // off.
            if (k == 3) {
                String s = ResourceReader.getString(cameraX + k) + ResourceReader.getString(16 + (soundOn ?
                        0 : 1));
                font.drawTextFromStart(graphics, s, 64, py + 70 + j * 11, 17);
            } else {
                font.drawLocalized(graphics, cameraX + k, 64, py + 70 + j * 11, 17);
            }
        }
        font.setPalette(0);
        if (cursor != 1) {
            drawSoftKeys(21, -1, 18);
        } else {
            drawSoftKeys(21, -1, -1);
        }

        if (fullMode && fullRedraw && cursor == 1 && (frameTick & 4L) != 0L) {
            spriteSheet.drawCell(graphics, 4, 15, 93, 0, 0, 0);
        }

        if (keyStates[3] < 0) {
            if (--menuCursor < 0) {
                // This wraps to the last visible row: cameraY - 2 when a row is hidden, cameraY -
                // 1 otherwise.
                menuCursor = cameraY - ((!fullMode && cursor == 1) ? 2 : 1);
            }
            if (cursor == 1 && menuCursor == 1 && !compactMenu) {
                menuCursor--;
            }
        } else if (keyStates[9] < 0) {
            menuCursor++;
            // This wraps modulo the visible row count, which is one less than cameraY when a row
            // is hidden.
            menuCursor %= cameraY - ((fullMode || cursor != 1) ? 0 : 1);

            if (cursor == 1 && menuCursor == 1 && !compactMenu) {
                menuCursor++;
            }
        }

        // The sound row is visible index 3 in fullMode and 2 without it. Select, left or right
        // toggles it.
        if ((fullMode && menuCursor == 3) || (!fullMode && menuCursor == 2)) {
            if (keyStates[6] < 0 || keyStates[13] < 0 || keyStates[5] < 0 || keyStates[7] < 0) {
                soundOn = !soundOn;
                if (soundOn) {
                    selectMenu(0);
                    return;
                }
                flagExit();
            }
        }
    }

    static final void drawSplash2() {
        clearScreen();
        for (int i = 0; i < 3; i++) {
            // The three cells are centred 15 px apart, at x 49, 64 and 79.
            spriteSheets[6].drawCell(graphics, 5, 64 + 15 * (i - 1), 10, 0, 0, 0);
        }
        font.drawLocalizedWrapped(graphics, 59, 64, 78, 3, 124);

        {
            spriteSheets[1].drawCell(graphics, 6, 39, 150, 0, 0, 0);
        }

        {
            spriteSheets[2].drawCell(graphics, 20, 74, 141, 0, 0, 0);
        }
        // After 8 s on screen this moves to state 12 with fadeCounter set to 15.
        if (System.currentTimeMillis() - splashStartTime > 8000L) {
            changeState(12);
            fadeCounter = 15;
        }
    }

    /**
     * This method shows paged text. State 15 has eight pages of nine lines, and state 14 has three
     * title/body pairs from labels. cursor 0 sets up, 1 shows and scrolls, and 4 leaves.
     */
    static final void updateOptions() {
        clearScreen();

        switch (cursor) {
            case 0:
                if (gameState == 15) {
                    ResourceReader.loadText(2);
                    if (fullMode && confirmPending) {
                        playingIntro = false;
                    }
                }
                menuCursor = 0;
                cursor = 1;
                return;
            case 1:
                String version = ((MIDlet) GloftGANG.instance).getAppProperty("MIDlet-Version");
                if (gameState == 15) {
                    if (fullMode && playingIntro) {
                        // The intro advances 70 per frame and ends on the frame it passes 5500,
                        // the 79th (79 * 70 = 5530).
                        animPhase += 70;
                        if (animPhase > 5500) {
                            playingIntro = false;
                            changeState(16);
                            return;
                        }
                        font.drawLocalizedWrapped(graphics, 56, 64, 47, 17, 124);
                        font.drawLocalizedWrapped(graphics, 57, 64, 69, 17, 124);

                    } else {
                        // Page n shows text ids 3 + 9n to 11 + 9n, capped below 75, so page 7
                        // covers ids 66 to 74.
                        int firstItem = 3 + menuCursor * 9;
                        int lastItem = Math.min(firstItem + 9, 75);
                        font.setPalette(0);
                        // This centres the lines on y 80: nine lines put the first at 80 - 8 * 11
                        // / 2 = 36.
                        int startY = 80 - (lastItem - firstItem - 1) * 11 / 2;
                        for (int j = firstItem; j < lastItem; j++) {
                            font.setPalette(0);
                            if (j == 4) {
                                font.drawTextFromStart(graphics, ResourceReader.getString(4) + " " + version, 64, startY + (
                                        j - firstItem) * 11, 3);
                            } else {
                                font.drawLocalized(graphics, j, 64, startY + (j - firstItem) * 11, 3);
                            }
                        }
                    }
                } else {

                    {
                        font.resetPaletteOffset();
                        // labels holds a title and a body per page; labels[6] is the softkey text
                        // used below.
                        int pairIndex = menuCursor * 2;
                        font.drawTextFromStart(graphics, labels[pairIndex], 64, 40, 3);
                        font.setPalette(0);
                        font.drawWrappedText(graphics, labels[pairIndex + 1], 64, 100, 3, 124);
                    }
                }

                if (confirmPending) {
                    if (fullMode) {
                        if (!playingIntro) {
                            font.setPalette(0);
                            font.drawLocalized(graphics, 83, 127, 160, 40);
                        }
                    } else {
                        font.setPalette(0);
                        font.drawLocalized(graphics, 83, 127, 160, 40);
                    }
                } else {
                    font.setPalette(0);
                    if (gameState == 15) {
                        font.drawLocalized(graphics, 82, 127, 160, 40);
                    } else {
                        font.drawTextFromStart(graphics, labels[6], 127, 160, 40);
                    }
                }

                if (keyStates[3] < 0) {
                    if (--menuCursor < 0) {
                        menuCursor = 0;
                    }
                } else if (keyStates[9] < 0) {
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

                if (fullMode) {
                    if (confirmPending) {
                        // In fullMode with a confirm pending, back starts the intro instead of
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
                    if (confirmPending) {
                        selectMenu(0);
                    }
                }

                if (fullMode && playingIntro) {
                    return;
                }

                if (menuCursor != 0) {
                    // The arrows bob by 0 to 2 px, holding each offset for two ticks. 16777215 is
                    // 0xFFFFFF and 16711680 is 0xFF0000.
                    int arrowY = 10 - (animTick % 6 / 2);

                    drawOutlinedDiamond(64, arrowY, -7, 16777215, 16711680);
                }

                if ((gameState == 15 && menuCursor < 7) || (gameState == 14 && menuCursor < 2)) {
                    int arrowY2 = 150 + (animTick % 6 / 2);

                    drawOutlinedDiamond(64, arrowY2, 7, 16777215, 16711680);
                }

                animTick++;
                return;

            case 4:
                // frameCounter 7 takes a separate exit to state 9, skipping the change to state 5.
                if (frameCounter == 7) {
                    font.useAltPalette();
                    dirtyFlags |= 0xFF;
                    needsExit = true;
                    setState(9);
                    menuCursor = 3;
                    cursor = 1;
                    menuCursor = 0;
                    return;
                }

                ResourceReader.loadText(1);
                // fadeCounter tells state 5 where to return: 1 after a confirm, 5 from state 15
                // and 4 from state 14.
                if (confirmPending) {
                    fadeCounter = 1;
                    confirmPending = false;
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
            appProps[i] = ((MIDlet) GloftGANG.instance).getAppProperty(ResourceReader.getString(28 + i));
            // Empty or blank values count as absent, so every later check only needs the null
            // test.
            if (appProps[i] == null || appProps[i].trim().length() == 0) {
                appProps[i] = null;
            }
        }

        if (!countOnly) {
            // With countOnly the arrays are not allocated and only the three counters are
            // computed. Every write into the arrays is guarded by the same flag.
            dataBlockA = new byte[8];
            dataBlockB = new byte[4];
            dataBlockC = new byte[4];
        }
        colorIndex = 0;
        dataFlagB = 0;
        dataFlagC = 0;

        // dataBlockA collects page ids in display order: 0-2 for properties 0-2, 3 for the list of
        // properties 5-8, 4 for the list of properties 9-12, 5 for property 3, then 6 or 7. There
        // are at most 8 pages, which matches the array size, and colorIndex ends as the page
        // count.
        String upperProp = null;
        for (int i = 0; i <= 2; i++) {
            if (appProps[i] == null) {
                upperProp = null;
            } else {
                upperProp = appProps[i].trim().toUpperCase();
            }
            // For properties 0-2 an absent value still shows the page, just without a link. Only
            // HIDDEN_VALUE removes the page.
            if (upperProp == null || upperProp.compareTo(HIDDEN_VALUE) != 0) {
                if (!countOnly) {
                    dataBlockA[colorIndex] = (byte) i;
                }
                colorIndex++;
            }
            if (upperProp != null && upperProp.compareTo(NO_LINK_VALUE) == 0) {
                appProps[i] = null;
            }
        }

        for (int i = 0; i < 4; i++) {
            // Properties 5-12 add an item only when present. Both special values drop the link,
            // and only HIDDEN_VALUE drops the item.
            if (appProps[5 + i] != null) {
                upperProp = appProps[5 + i].trim().toUpperCase();
                if (upperProp.compareTo(HIDDEN_VALUE) == 0 || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                    appProps[5 + i] = null;
                }
                if (upperProp.compareTo(HIDDEN_VALUE) != 0) {
                    if (!countOnly) {
                        dataBlockB[dataFlagB] = (byte) i;
                    }
                    dataFlagB++;
                }
            }
        }
        // The list page exists only when at least one item is listed, which keeps
        // dataBlockB[itemIndex] valid whenever that page is shown.
        if (dataFlagB > 0) {
            if (!countOnly) {
                dataBlockA[colorIndex] = 3;
            }
            colorIndex++;
        }

        for (int i = 0; i < 4; i++) {
            if (appProps[9 + i] != null) {
                upperProp = appProps[9 + i].trim().toUpperCase();
                if (upperProp.compareTo(HIDDEN_VALUE) == 0 || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                    appProps[9 + i] = null;
                }
                if (upperProp.compareTo(HIDDEN_VALUE) != 0) {
                    if (!countOnly) {
                        dataBlockC[dataFlagC] = (byte) i;
                    }
                    dataFlagC++;
                }
            }
        }
        if (dataFlagC > 0) {
            if (!countOnly) {
                dataBlockA[colorIndex] = 4;
            }
            colorIndex++;
        }

        if (appProps[3] != null) {
            upperProp = appProps[3].trim().toUpperCase();
            // Property 3 needs a real link for its page to appear; either special value removes
            // the page.
            if (upperProp.compareTo(HIDDEN_VALUE) != 0 && upperProp.compareTo(NO_LINK_VALUE) != 0) {
                if (!countOnly) {
                    dataBlockA[colorIndex] = 5;
                }
                colorIndex++;
            }
        }

        // In extendedMode page 7 replaces page 6 without reading property 4, and property 4 keeps
        // its value as the link.
        if (extendedMode) {
            if (!countOnly) {
                dataBlockA[colorIndex] = 7;
            }
            colorIndex++;
        } else {
            if (appProps[4] != null) {
                upperProp = appProps[4].trim().toUpperCase();
            } else {
                upperProp = null;
            }
            if (upperProp == null || upperProp.compareTo(HIDDEN_VALUE) != 0) {
                if (!countOnly) {
                    dataBlockA[colorIndex] = 6;
                }
                colorIndex++;
            }
            if (upperProp == null || upperProp.compareTo(NO_LINK_VALUE) == 0) {
                appProps[4] = null;
            }
        }

        if (colorIndex == 0) {
            fullMode = false;
        } else {
            fullMode = true;
        }
    }

    public static final void resetAppProperties() {
        // This runs only to set fullMode from the counters. The strings and page arrays are
        // released right after.
        loadAppProperties(true);
        appProps = null;
        dataBlockA = null;
        dataBlockB = null;
        dataBlockC = null;
    }

    /**
     * Each call performs one loading step chosen by cursor and draws progress as cursor out of 13.
     * The createImage calls read from the resource opened before them, so the steps from open to
     * close must stay in this order.
     */
    public static final void loadScreenAssets() {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawProgress(0, cursor, 13);

        if (cursor == 1) {
            fullRedraw = false;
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

            digitImages = new Image[4];
        } else if (cursor >= 6 && cursor <= 9) {
            // Steps 6 to 9 fill digitImages slots 0 to 3 from resources 0 to 3, using the array
            // allocated at step 5.
            digitImages[cursor - 6] = ResourceReader.createImage(cursor - 6 + 0);
        } else if (cursor == 10) {
            iconImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                iconImages[i] = ResourceReader.createImage(4 + i);
            }

        } else if (cursor == 11) {
            buttonImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                buttonImages[i] = ResourceReader.createImage(8 + i);
            }
            ResourceReader.close();

        } else if (cursor == 12) {
            loadAppProperties(false);
            lastSlot = 0;
            System.gc();
            changeState(17);
            // Here cursor changes meaning from load step to the first page id. With no pages, the
            // freshly allocated array still holds 0.
            cursor = dataBlockA[lastSlot];
        }

        // cursor advances only while gameState is 16. Once another state is entered, the value
        // left in cursor is kept.
        if (gameState == 16) {
            cursor++;
        }
    }

    public static final void drawBottomBar(boolean withLeft) {

        graphics.setClip(0, 0, 128, 160);

        if (withLeft) {
            spriteSheet.drawFrameImage(graphics, 6, 1, 160 - spriteSheet.frameHeight[6] - 1, 0);
        }

        spriteSheet.drawFrameImage(graphics, 5, 128 - spriteSheet.frameWidth[5] - 1, 160 - spriteSheet.frameHeight[5] - 1, 0);
    }

    public static final void drawGradientBackground(int color1, int color2) {
        int r, g, b, c;
        // 34 bands of 4 px cover y 0 to 135; the rest of the screen, down to 160, gets color1.
        int height = 34;
        for (int y = 0; y < height; y++) {

            // The weight f is 256 at the top band, 0 at band 17 and 240 at band 33 (16 << 8 / 17,
            // truncated). Band 8 gives 9 * 256 / 17 = 135.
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

        // offset cycles from 0 to 3, changing every 2 ticks, and moves both arrows outward.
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
    public static final void drawRotatedLabel(int textId, int x, int y, int anchor) {

        // The label is hidden while the low four bits of frameTick are below 7, so it shows for 9
        // ticks out of 16.
        if ((frameTick & 0xFL) < 7L) {
            return;
        }

        String text = ResourceReader.getString(textId);
        int w = 0;
        // The getTextWidth result is multiplied by lineHeight, so it serves as the line count for
        // a 90 px wrap, plus 10 px of padding.
        int h = font.getTextWidth(text, 90) * font.lineHeight + 10;

        // The anchor bits follow Graphics: 1 is HCENTER, 8 RIGHT, 2 VCENTER and 32 BOTTOM.
        if ((anchor & 0x1) != 0) {
            x -= 45;
        } else if ((anchor & 0x8) != 0) {
            x -= 90;
        }

        if ((anchor & 0x2) != 0) {
            y -= h >> 1;
        } else if ((anchor & 0x20) != 0) {
            y -= h;
        }

        graphics.setColor(16711680);
        fillRect(x, y, 90, h);

        font.setPalette(0);
        font.drawWrappedText(graphics, text, x + 45, y + (h >> 1), 3, 90);
    }

    public static final void drawIconScreen(int index, boolean hasInfo) {

        drawGradientBackground(0, 136);

        graphics.drawImage(digitImages[index], 64, 22, 17);

        font.setPalette(0);

        font.drawLocalizedWrapped(graphics, 42 + index, 64, 142, 3, 104);

        drawBottomBar(hasInfo);
    }

    public static final void drawLogoScreen(boolean hasInfo) {

        drawGradientBackground(0, 9044224);

        graphics.drawImage(digitImages[3], 64, 5, 17);

        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 24, 64, 80, 3, 128);
        drawBottomBar(hasInfo);
    }

    public static final void drawTitleScreen(boolean hasInfo) {

        drawGradientBackground(0, 136);

        graphics.drawImage(imageMenuBg, 64, 5, 17);

        font.setPalette(3);
        font.drawLocalizedWrapped(graphics, 27, 64, imageMenuBg.getHeight() + 10, 17, 128);

        int i = 0;
        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 25, 64, 80, 3, 88);
        drawBottomBar(hasInfo);
    }

    public static final void drawBadgeScreen(boolean hasInfo) {

        drawGradientBackground(0, 0);

        graphics.drawImage(imageGameBg, 64, 8, 17);
        graphics.drawImage(imageOverlay, 79, 111, 20);

        font.setPalette(0);
        font.drawLocalizedWrapped(graphics, 55, 64, 50, 3, 88);
        drawBottomBar(hasInfo);
    }

    public static final void drawItemList() {
        drawGradientBackground(0, 136);

        graphics.drawImage(imageMenuBg, 64, 5, 17);
        int y = 5 + imageMenuBg.getHeight() + 2;

        font.setPalette(3);

        font.drawLocalized(graphics, (cursor == 3)
                ? 45 : 50, 64, y, 17);

        font.setPalette(0);
        y += font.lineHeight + 2;

        byte itemCount = (cursor == 3)
                ? dataFlagB : dataFlagC;

        byte[] dataArray = (cursor == 3)
                ? dataBlockB : dataBlockC;

        // This centres the list block in the space left. For example, y 60 gives 60 + 50 - 58 =
        // 52.
        itemListY = y += (160 - y) / 2 - (13 + 45);
        font.setPalette(0);

        Image[] iconArray = (cursor == 3)
                ? iconImages : buttonImages;

        y += 13;
        int textId = (cursor == 3)
                ? 46 : 51;

        int oldLineHeight = font.getLineHeight();
        // The line height drops to 6 only for the item text and is restored after the loop.
        font.setLineHeight(6);

        // Rows are 30 px apart (6 + 20 + 4), the same pitch the highlight box uses below.
        for (int i = 0; i < itemCount; i++, y += 6 + 20 + 4) {

            graphics.drawImage(iconArray[dataArray[i]], 22, y, 6);

            font.drawLocalizedWrapped(graphics, textId + dataArray[i], 39, y, 6, 128 - 39 - 22);
        }

        font.setLineHeight(oldLineHeight);

        font.setPalette(0);
        boolean hasInfo = false;

        if (cursor == 3) {
            if (appProps[5 + dataBlockB[itemIndex]] != null) {
                hasInfo = true;
            }
        } else if (cursor == 4) {
            if (appProps[9 + dataBlockC[itemIndex]] != null) {
                hasInfo = true;
            }
        }

        drawBottomBar(hasInfo);

        graphics.setColor(16711680);
        y = itemListY + 30 * itemIndex;
        graphics.drawRect(17, y - 1, 93, 26);
        graphics.drawRect(16, y - 2, 95, 28);
    }

    static final void setMessage(String url) {
        GloftGANG.platformUrl = url;
        // gameState -1 is set after GloftGANG.platformUrl receives the link.
        gameState = -1;
    }

    static final void updateMenuInput() {

        // flags 5, 7, 3 and 9 are left, right, up and down; a negative value means pressed.
        boolean leftArrow = (flags[5] < 0 || flags[5] < 0);
        boolean rightArrow = (flags[7] < 0 || flags[7] < 0);
        boolean upArrow = (flags[3] < 0 || flags[3] < 0);
        boolean downArrow = (flags[9] < 0 || flags[9] < 0);

        if (cursor == 3 || cursor == 4) {

            drawItemList();

        } else if (cursor == 5) {
            drawLogoScreen((appProps[3] != null));
            if (appProps[3] != null) {
                drawRotatedLabel(26, 64, 140, 33);
            }
        } else if (cursor == 6) {
            drawTitleScreen((appProps[4] != null));
            if (appProps[4] != null) {
                drawRotatedLabel(26, 64, 140, 33);
            }
        } else if (cursor == 7) {
            drawBadgeScreen((appProps[4] != null));
            if (appProps[4] != null) {
                drawRotatedLabel(26, 64, 106, 33);
            }
        } else {
            // The remaining page ids, 0 to 2, use the digitImages entry and property of the same
            // index.
            drawIconScreen(cursor, (appProps[cursor] != null));
            if (appProps[cursor] != null) {
                drawRotatedLabel(23, 64, 80, 3);
            }
        }

        if (colorIndex > 1) {
            drawSideArrows(leftArrow, rightArrow);
        }

        // Left and right wrap through the page list and reset the item selection.
        if (leftArrow) {
            lastSlot--;
            if (lastSlot < 0) {
                lastSlot = colorIndex - 1;
            }
            cursor = dataBlockA[lastSlot];
            itemIndex = 0;
        }

        if (rightArrow) {
            lastSlot++;
            if (lastSlot >= colorIndex) {
                lastSlot = 0;
            }
            cursor = dataBlockA[lastSlot];
            itemIndex = 0;
        }

        if (cursor == 3 || cursor == 4) {
            if (downArrow) {
                byte itemCount = (cursor == 3)
                        ? dataFlagB : dataFlagC;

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

        // Select opens the link of the current page or item, and a null link does nothing.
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
                url = appProps[5 + dataBlockB[itemIndex]];
            } else if (cursor == 4) {
                url = appProps[9 + dataBlockC[itemIndex]];
            }

            if (url != null) {
                setMessage(url);
            }
        }

        // Back releases every page asset and property, then enters state 5 with fadeCounter 2.
        if (flags[14] < 0) {

            if (confirmPending) {
                confirmPending = false;
                selectMenu(0);
            }

            digitImages = null;
            appProps = null;
            imageMenuBg = null;

            if (extendedMode) {
                imageGameBg = null;
                imageOverlay = null;
            }

            buttonImages = null;
            iconImages = null;
            dataBlockA = null;
            dataBlockB = null;
            dataBlockC = null;
            System.gc();
            fadeCounter = 2;
            changeState(5);
        }
    }

}
