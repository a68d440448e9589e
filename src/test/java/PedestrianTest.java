import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Pedestrians: they spawn on the sidewalks and walk; a punched one flees (mode 4). */
public class PedestrianTest {
    @Test
    public void walkersWalkAndFleeWhenHit() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        Object walker = null;
        int x0 = 0, y0 = 0;
        // Poll list 2 for up to 60 × 500 ms = 30 s until a walker has spawned.
        for (int t = 0; t < 60 && walker == null; t++) {
            Thread.sleep(500);
            for (Object a = Array.get(d.get("activeLists"), 2); a != null; a = GameDriver.field(a, "next")) {
                byte[] s = (byte[]) GameDriver.field(a, "stats");
                // an unarmed, peaceful walker on its path
                if (s[0] == 8 && s[3] == 0 && s[6] == 0 && ((Integer) GameDriver.field(a, "flags") & 0x20) == 0) {
                    walker = a;
                }
            }
        }
        assertTrue("a walker", walker != null);
        x0 = (Integer) GameDriver.field(walker, "x");
        y0 = (Integer) GameDriver.field(walker, "y");
        boolean walks = false;
        for (int t = 0; t < 25 && !walks; t++) { // it may stand a while at a path's turn
            Thread.sleep(200);
            // Positions carry 8 fraction bits, so 4 << 8 = 1024 means more than 4 px of Manhattan
            // distance.
            walks = Math.abs((Integer) GameDriver.field(walker, "x") - x0) + Math.abs((Integer) GameDriver.field(walker, "y") - y0) > 4 << 8;
        }
        assertTrue("walks", walks);
        // Put the player beside it (walking there takes long); the first fire on foot is a punch.
        Object player = d.get("player");
        // 8 << 8 puts the player 8 px east of the walker, on the same row.
        GameDriver.setField(player, "x", (Integer) GameDriver.field(walker, "x") + (8 << 8));
        GameDriver.setField(player, "y", GameDriver.field(walker, "y"));
        d.press(GameDriver.FIRE);
        assertEquals("flees", 4, ((byte[]) GameDriver.field(walker, "stats"))[6]);
        int near = distance(walker, player);
        Thread.sleep(1500);
        // A fleeing walker must be farther away after 1.5 s than it was at the punch.
        assertTrue("runs off", distance(walker, player) > near);
    }

    /**
     * Manhattan distance in 1/256 px units.
     */
    private static int distance(Object a, Object b) throws Exception {
        return Math.abs((Integer) GameDriver.field(a, "x") - (Integer) GameDriver.field(b, "x"))
                + Math.abs((Integer) GameDriver.field(a, "y") - (Integer) GameDriver.field(b, "y"));
    }
}
