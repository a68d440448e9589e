/*
 * Drives the main menu's exit row: the exit prompt opens on NO and is left twice, once by back and
 * once by fire on NO, each time back on the exit row; then yes ends the MIDlet with no platform
 * request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: back and no return to the menu on the exit row, yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        GameDriver d = new GameDriver();
        d.toMenu();
        // Up from the first row wraps to the exit row, 6.
        d.press(GameDriver.UP);
        for (int key : new int[] {GameDriver.SOFT_RIGHT, GameDriver.FIRE}) {
            d.press(GameDriver.FIRE);
            assertEquals("exit prompt", (byte) 5, d.get("cursor"));
            assertEquals("on NO", 1, d.get("menuCursor"));
            d.press(key);
            assertEquals("menu", (byte) 1, d.get("cursor"));
            assertEquals("on exit", 6, d.get("menuCursor"));
        }
        // Open the prompt again, move from NO up to YES and confirm.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        Thread.sleep(1000);
        assertEquals(-1, d.state());
        assertTrue("MIDlet ended, the launcher runs", MIDletBridge.getCurrentMIDlet() != d.midlet);
        assertNull("no platform request", d.get("GloftGANG", "platformUrl"));
    }
}
