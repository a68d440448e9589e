import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: resume, the sound row, the objective row, help, and quit to the menu on yes. */
public class PauseMenuTest {
    /**
     * Sound is turned on at the prompt and off again from the pause menu, so the menu reached by
     * quitting must stay silent.
     */
    @Test
    public void resumesTogglesOpensAndQuitsToTheMenu() throws Exception {
        GameDriver d = new GameDriver();
        assertTrue(d.waitState(3, 20000));
        d.press(GameDriver.UP); // sound on
        d.startPlay();
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.expect("soundOn", Boolean.FALSE); // the prompt said yes
        d.press(GameDriver.DOWN);
        // The cursor goes from the sound row (1) straight to 3, because row 2 is shown only once
        // there is an objective text.
        d.expect("menuCursor", 3); // no objective yet: its row is skipped
        d.press(GameDriver.FIRE);
        assertTrue("help", d.waitState(14, 2000));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        d.set("lastText", "GO HERE"); // as a closed mission text leaves it
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        // With lastText set, the objective row is back, and two DOWNs from row 0 stop on it.
        d.expect("menuCursor", 2);
        d.press(GameDriver.FIRE);
        assertTrue("objective", d.waitState(11, 2000));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        d.expect("menuCursor", 0);
        d.press(GameDriver.FIRE);
        assertTrue("resume", d.waitState(7, 2000));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        d.press(GameDriver.UP);
        d.press(GameDriver.UP);
        // From row 0, two UPs reach row 4, the quit row.
        d.expect("menuCursor", 4);
        d.press(GameDriver.FIRE);
        // Cursor 5 is the yes/no prompt; FIRE on its first choice answers no.
        d.expect("cursor", (byte) 5);
        d.press(GameDriver.FIRE); // no
        d.expect("cursor", (byte) 1);
        assertEquals(9, d.state());
        // Answering no returns to the pause menu with the cursor back on row 0.
        d.expect("menuCursor", 0); // the menu is built again
        d.press(GameDriver.UP);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        d.expect("cursor", (byte) 5);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE); // yes
        assertTrue("quit to the menu", d.waitState(5, 20000));
        // The quit passes through state 12 on its way to the menu.
        assertTrue(d.states.contains(12));
        Thread.sleep(1000);
        assertNull("the menu is silent with sound off", d.get("MidiPlayerThread", "player"));
        // Track 1 is still the requested track, but with sound off no player is made.
        assertEquals(1, d.get("MidiPlayerThread", "requestedTrack"));
    }
}
