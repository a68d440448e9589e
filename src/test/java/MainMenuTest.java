import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sound prompt and the main menu: cursor rows, the sound row, continue and new game. */
public class MainMenuTest {
    @Test
    public void soundPromptAndMenuRows() throws Exception {
        GameDriver d = new GameDriver();
        assertTrue("sound prompt", d.waitState(3, 20000));
        // loadResources keeps the splash up to 3 s after entering state 3; the prompt runs after.
        Thread.sleep(3000);
        assertEquals("prompt opens on NO", 1, d.get("menuCursor"));
        d.press(GameDriver.UP);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue("title", d.waitState(4, 5000));
        assertEquals("sound off as chosen", false, d.get("confirmDelete"));
        d.press(GameDriver.FIRE);
        assertTrue("main menu", d.waitState(5, 5000));
        assertEquals("first row", 0, d.get("menuCursor"));
        // Up wraps to exit; down skips continue (no save allows it) and stops on the sound row.
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN};
        int[] rows = {6, 0, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            d.press(keys[i]);
            assertEquals("row after key " + i, rows[i], d.get("menuCursor"));
        }
        assertEquals("no music while off", -1, d.get("MidiPlayerThread", "playingTrack"));
        d.press(GameDriver.FIRE);
        assertEquals("sound on", true, d.get("confirmDelete"));
        d.waitTrack(0); // the menu music restarted
        d.press(GameDriver.RIGHT);
        assertEquals("sound off", false, d.get("confirmDelete"));

        // A save that allows continue (compactMenu: loading a save with mission 0 passed sets it)
        // is put in place: continue is a row now, and new game asks first.
        d.set("compactMenu", Boolean.TRUE);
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
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertTrue("level loading", d.waitState(6, 5000));
        assertEquals("new game's money", 20, d.get("money"));
        assertEquals(false, d.get("compactMenu"));
    }
}
