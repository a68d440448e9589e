import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Saved progress: saved when a mission is passed, kept when the MIDlet is closed and started again. */
public class SaveTest {
    @Test
    public void continuesFromTheSaveAfterARestart() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        assertEquals("no save: the defaults", 20, d.get("money"));
        // Progress as finishScript leaves it when mission 0 is passed (walking it would take long):
        // the result panel then saves once.
        d.set("money", 4321);
        ((int[]) d.get("weaponAmmo"))[2] = 2 << 16 | 9; // spare clips, rounds
        ((byte[]) d.get("missionStates"))[0] = 2;
        d.set("countdown", 5000);
        // A result of 1 with the countdown set shows the result panel, which is what makes
        // compactMenu true.
        d.set("missionResult", 1);
        d.expect("compactMenu", Boolean.TRUE);
        // The rating is read before the panel closes and saves, then compared after the restart.
        byte rating = (Byte) d.get("playerRating");
        d.press(GameDriver.SOFT_LEFT); // closes the result panel
        d.expect("missionResult", 0);
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        d.press(GameDriver.UP);
        // In this menu one UP from row 0 reaches row 5, exit game.
        d.expect("menuCursor", 5);
        d.press(GameDriver.FIRE); // exit game
        d.expect("cursor", (byte) 5);
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE); // yes
        // After exit, MicroEmulator swaps in its launcher as the current MIDlet.
        MIDlet launcher = waitMIDlet(d.midlet);
        // MicroEmulator shows its launcher; fire starts the game again with the same record store.
        press(launcher, GameDriver.FIRE);
        MIDlet again = waitMIDlet(launcher);
        // The restarted game is read through its own class loader, because d.game belongs to the
        // closed MIDlet.
        Class<?> game = again.getClass().getClassLoader().loadClass("GameState");
        assertTrue(waitState(game, 3));
        press(again, GameDriver.FIRE);
        assertTrue(waitState(game, 4));
        press(again, GameDriver.FIRE);
        assertTrue(waitState(game, 5));
        // Without this wait, menuCursor could still hold its value from before the menu's first
        // frame.
        Thread.sleep(500); // the menu's first frame places the cursor
        // Cursor 1 is continue; it is only offered when a save was found.
        assertEquals("continue is offered", 1, GameDriver.get(game, "menuCursor"));
        press(again, GameDriver.FIRE);
        assertTrue(waitState(game, 7));
        assertEquals(4321, GameDriver.get(game, "money"));
        assertEquals(2 << 16 | 9, ((int[]) GameDriver.get(game, "weaponAmmo"))[2]);
        assertEquals((byte) 2, ((byte[]) GameDriver.get(game, "missionStates"))[0]);
        assertEquals(rating, GameDriver.get(game, "playerRating"));
    }

    private static MIDlet waitMIDlet(MIDlet old) throws Exception {
        // Polls up to 500 × 20 ms = 10 s; null during the switch counts as not yet changed.
        for (int i = 0; i < 500 && (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null); i++) {
            Thread.sleep(20);
        }
        assertTrue("a new MIDlet", MIDletBridge.getCurrentMIDlet() != old);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Holds the key for 300 ms, then gives the game 400 ms to react before the next key.
     */
    private static void press(MIDlet m, int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(300);
        display.keyReleased(key);
        Thread.sleep(400);
    }

    /**
     * Polls up to 1500 × 20 ms = 30 s, reading gameState from the given class.
     */
    private static boolean waitState(Class<?> game, int state) throws Exception {
        for (int i = 0; i < 1500 && (Integer) GameDriver.get(game, "gameState") != state; i++) {
            Thread.sleep(20);
        }
        return (Integer) GameDriver.get(game, "gameState") == state;
    }
}
