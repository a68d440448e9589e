import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Police and the wanted level: shooting in a cop's sight raises it, cops go after the player, it falls again. */
public class PoliceTest {
    @Test
    public void shootingInSightOfACopRaisesTheWantedLevelWhichFallsAgain() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        Object cop = null;
        // Poll list 2 for up to 60 × 500 ms = 30 s until a cop appears.
        for (int t = 0; t < 60 && cop == null; t++) {
            Thread.sleep(500);
            for (Object a = Array.get(d.get("activeLists"), 2); a != null; a = GameDriver.field(a, "next")) {
                if (((Integer) GameDriver.field(a, "flags") & 0x20) != 0) {
                    cop = a;
                }
            }
        }
        assertTrue("a cop", cop != null);
        // Put the cop beside the player, in the view (walking there takes long), then fire the pistol.
        Object player = d.get("player");
        // Up to three tries. Each try puts the cop back 30 px west of the player, because it may
        // have walked off during the 3 s of firing.
        for (int i = 0; i < 3 && (Integer) d.get("wantedLevel") == 0; i++) {
            GameDriver.setField(cop, "x", (Integer) GameDriver.field(player, "x") - (30 << 8));
            GameDriver.setField(cop, "y", GameDriver.field(player, "y"));
            d.hold(GameDriver.FIRE, 3000);
        }
        assertTrue("wanted", (Integer) d.get("wantedLevel") >= 1);
        boolean chased = false;
        // Wait up to 20 × 500 ms = 10 s for a cop to take the player as its target.
        for (int t = 0; t < 20 && !chased; t++) {
            Thread.sleep(500);
            for (Object a = Array.get(d.get("activeLists"), 2); a != null; a = GameDriver.field(a, "next")) {
                // a cop in mode 6 goes after its target, the player
                chased |= ((Integer) GameDriver.field(a, "flags") & 0x20) != 0 && ((byte[]) GameDriver.field(a, "stats"))[6] == 6
                        && GameDriver.field(a, "target") == player;
            }
        }
        assertTrue("a cop goes after the player", chased);
        // The level falls by one unit of progress every few frames: start just above level 1's
        // threshold so that the wait is short.
        d.set("wantedProgress", 105);
        // Wait up to 30 × 500 ms = 15 s for the level to reach 0.
        for (int t = 0; t < 30 && (Integer) d.get("wantedLevel") > 0; t++) {
            Thread.sleep(500);
        }
        assertEquals("wanted level falls", 0, d.get("wantedLevel"));
    }
}
