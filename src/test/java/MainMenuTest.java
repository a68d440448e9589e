import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sound prompt and the main menu: cursor rows, the sound row, continue and new game; sheet frames as the menu draws them. */
public class MainMenuTest {
    @Test
    public void soundPromptAndMenuRows() throws Exception {
        GameDriver d = new GameDriver();
        assertTrue("sound prompt", d.waitState(3, 20000));
        // loadResources keeps the splash up to 3 s after entering state 3; the prompt runs after.
        Thread.sleep(3000);
        assertEquals("prompt opens on NO", 1, d.get("menuCursor"));
        // Up then down ends back on NO, so fire picks sound off.
        d.press(GameDriver.UP);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue("title", d.waitState(4, 5000));
        assertEquals("sound off as chosen", false, d.get("soundOn"));
        d.press(GameDriver.FIRE);
        assertTrue("main menu", d.waitState(5, 5000));
        assertEquals("first row", 0, d.get("menuCursor"));
        // Up wraps to exit; down skips continue (no save allows it) and stops on the sound row.
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN};
        // Up from row 0 wraps to 6 (exit), and down wraps back to 0. Then down goes to 2
        // (continue, row 1, is skipped) and to 3 (sound).
        int[] rows = {6, 0, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            d.press(keys[i]);
            assertEquals("row after key " + i, rows[i], d.get("menuCursor"));
        }
        assertEquals("no music while off", -1, d.get("MidiPlayerThread", "playingTrack"));
        // Fire on the sound row turns it on and restarts the menu music.
        d.press(GameDriver.FIRE);
        assertEquals("sound on", true, d.get("soundOn"));
        d.waitTrack(0); // the menu music restarted
        // Right on the sound row toggles it as well.
        d.press(GameDriver.RIGHT);
        assertEquals("sound off", false, d.get("soundOn"));

        // A save that allows continue (compactMenu: loading a save with mission 0 passed sets it)
        // is put in place: continue is a row now, and new game asks first.
        d.set("compactMenu", Boolean.TRUE);
        // From sound (3), up twice: 2, then 1, since continue is now a row.
        d.press(GameDriver.UP);
        d.press(GameDriver.UP);
        assertEquals("continue row", 1, d.get("menuCursor"));
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals("new-game prompt", (byte) 5, d.get("cursor"));
        assertEquals("prompt on NO", 1, d.get("menuCursor"));
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals("back to the menu", (byte) 1, d.get("cursor"));
        assertEquals("on new game", 0, d.get("menuCursor"));
        // Opens the prompt again, moves up to YES and confirms.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertTrue("level loading", d.waitState(6, 5000));
        // A new game starts with 20 money and clears compactMenu.
        assertEquals("new game's money", 20, d.get("money"));
        assertEquals(false, d.get("compactMenu"));
    }

    @Test
    public void sheetFramesWithNestedCellGroupsDraw() throws Exception {
        GameDriver d = new GameDriver();
        d.toMenu();
        // A sheet (as the menu's, loadFrames mode 0) of two palettes: module 0 a 2x2 bitmap, module
        // 1 a 2x2 filled rect; frame 0 = frame 1 nested (flag 16) at 0,0 and module 1 at 10,0;
        // frame 1 = module 0 at 0,0. Loaded and drawn while the game paints nothing.
        byte[] sheet = { 2, 0, 2, 2, -2, -1, -1, 2, 2, 3, 0, 1, 1, 0, 0, 10, 0, 0, 0, 0, 16, 0, 0,
                2, 0, 0, 0, 2, 0, 0, 0, 0, 0, 2, 1, -1, -1, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0 };
        // While hidden the game paints nothing, so it does not draw over this image.
        d.set("hidden", true);
        Thread.sleep(500);
        Constructor<?> c = d.midlet.getClass().getClassLoader().loadClass("SpriteFont")
                .getDeclaredConstructor();
        c.setAccessible(true);
        Object font = c.newInstance();
        call(font, "loadFrames", sheet, 0, 0);
        // palette 1's images are those of palette 0
        call(font, "cacheFrame", 0, 0, -1, -1);
        call(font, "cacheFrame", 1, 0, -1, 0);
        // Draws with palette 1, whose images were cached from palette 0.
        GameDriver.setField(font, "curPalette", 1);
        Image image = Image.createImage(40, 30);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 40, 30);
        // Frame 0 at 20,20 in the 40x30 image.
        call(font, "drawCell", g, 0, 20, 20, 0, 0, 0);
        d.set("hidden", false);
        int[] rgb = new int[11];
        // One row of 11 pixels, x 20 to 30. Pixel 0 lies in the nested frame's module at 0,0, and
        // pixel 10 in module 1 at x 10.
        image.getRGB(rgb, 0, 11, 20, 20, 11, 1);
        assertTrue("the nested frame's bitmap", (rgb[0] & 0xffffff) != 0);
        assertTrue("the frame's next cell", (rgb[10] & 0xffffff) != 0);
    }

    private static void call(Object o, String name, Object... args) throws Exception {
        // Matches by name only: every declared method of that name is invoked with these
        // arguments, and a name with no match does nothing.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(o, args);
            }
        }
    }
}
