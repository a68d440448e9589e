/*
 * Checks two interruptions of play. A Form shown in the canvas's place sets hidden and opens the
 * pause menu (state 9), which stays when the canvas comes back, and fire resumes play. Then
 * pauseApp and startApp keep the same game, in play and unhidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Interruptions: another screen hides the game (pause menu, music stopped), showing it again, pauseApp/startApp. */
public class InterruptTest {
    @Test
    public void hideOpensThePauseMenuAndStartAppResumes() throws Exception {
        GameDriver d = new GameDriver();
        // Waiting for the sound prompt here lets the next press reach it before startPlay goes on
        // from it.
        assertTrue(d.waitState(3, 20000));
        d.press(GameDriver.UP); // sound on
        d.startPlay();
        Thread.sleep(1000); // the play music starts (MusicTest checks it)
        Object game = d.get("GloftGANG", "game");
        Displayable canvas = d.display().getCurrent();
        // Showing another Displayable hides the canvas, as an incoming call would.
        d.display().getDisplay().setCurrent(new Form("call"));
        d.expect("hidden", Boolean.TRUE);
        assertEquals(9, d.state());
        d.display().getDisplay().setCurrent(canvas);
        d.expect("hidden", Boolean.FALSE);
        assertEquals(9, d.state());
        // The pause menu must be open, cursor 1, before the next fire can resume.
        d.expect("cursor", (byte) 1);
        d.press(GameDriver.FIRE); // resume
        assertTrue(d.waitState(7, 2000));
        MIDletAccess app = MIDletBridge.getMIDletAccess(d.midlet);
        app.pauseApp();
        app.startApp();
        Thread.sleep(500);
        // startApp after pauseApp must keep the running game object rather than build a new one.
        assertTrue("the same game", game == d.get("GloftGANG", "game"));
        assertEquals(Boolean.FALSE, d.get("pauseRequested"));
        assertEquals(7, d.state());
        assertEquals(Boolean.FALSE, d.get("hidden"));
    }
}
