import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * The music: the nine tracks from /n, the title's and play's tracks, the stop in the pause menu and
 * the end of a track. The sound rows: PauseMenuTest and MainMenuTest.
 */
public class MusicTest {
    /**
     * Walks one game from the sound prompt through the title and play and into the pause menu,
     * checking the music at each step.
     */
    @Test
    public void playsTheTrackOfEachScreen() throws Exception {
        GameDriver d = new GameDriver();
        assertTrue(d.waitState(3, 20000));
        Object[] tracks = (Object[]) d.get("MidiPlayerThread", "midiData");
        // All nine tracks must be loaded by the time state 3 is reached, before any screen asks
        // for one.
        for (int i = 0; i < 9; i++) {
            assertNotNull("track " + i, tracks[i]);
        }
        d.press(GameDriver.UP); // the prompt opens on "no"
        d.press(GameDriver.FIRE);
        assertTrue(d.waitState(4, 5000));
        d.waitTrack(0);
        // The end of the track as MMAPI reports it to the listener (no sound device here, so no
        // real end comes): the title screen no longer asks for the track again.
        Object thread = d.get("GloftGANG", "musicThread");
        ((PlayerListener) thread).playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Boolean.TRUE, d.get("trackEnded"));
        d.press(GameDriver.FIRE);
        assertTrue(d.waitState(5, 5000));
        d.press(GameDriver.FIRE);
        assertTrue(d.waitState(7, 30000));
        // Play's track is 1; changing to it must reset the end mark set above.
        d.waitTrack(1);
        assertEquals("a new track clears the end mark", Boolean.FALSE, d.get("trackEnded"));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        // The player is let go on the music thread, so poll for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && d.get("MidiPlayerThread", "player") != null; i++) {
            Thread.sleep(20);
        }
        assertNull("stopped in the pause menu", d.get("MidiPlayerThread", "player"));
    }
}
