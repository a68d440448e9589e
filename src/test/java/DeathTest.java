import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's death: health at zero fades the play out, then the level starts again at the saved entrance with full health. */
public class DeathTest {
    @Test
    public void aPlayerAtZeroHealthStartsAgainAtTheEntrance() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        Object player = d.get("player");
        // Positions in 1/256 px (3 << 8 below is 3 px), kept to compare with the restart position.
        int x0 = (Integer) GameDriver.field(player, "x"), y0 = (Integer) GameDriver.field(player, "y");
        d.hold(GameDriver.LEFT, 300); // face west
        // One rocket (weapon 5) as if picked up, and 20 health as if after earlier fights (shortens the wait).
        ((int[]) d.get("weaponAmmo"))[5] = 1;
        GameDriver.setField(player, "health", (short) 20);
        d.press(35); // '#': the next weapon, the rocket
        assertEquals("the rocket", 5, ((byte[]) GameDriver.field(player, "stats"))[3]);
        // A tap of fire shorter than a frame puts its crosshair 62 px ahead without firing.
        d.display().keyPressed(GameDriver.FIRE);
        d.display().keyReleased(GameDriver.FIRE);
        // Gives the crosshair time to appear 62 px ahead before it is moved.
        Thread.sleep(400);
        // Bring the crosshair back onto the player and fire: the blast takes at least 31.
        Object crosshair = d.get("crosshair");
        d.display().keyPressed(GameDriver.RIGHT);
        // Moves right until the crosshair is no more than 3 px left of the player, for about 1 s
        // at most.
        for (int t = 0; t < 100 && (Integer) GameDriver.field(crosshair, "x") < (Integer) GameDriver.field(player, "x") - (3 << 8); t++) {
            Thread.sleep(10);
        }
        d.display().keyReleased(GameDriver.RIGHT);
        d.press(GameDriver.FIRE);
        // 20 health against a blast of 31 or more: health ends at 0, not below.
        assertEquals("dead", 0, (short) (Short) GameDriver.field(player, "health"));
        assertTrue("the play fades out", (Boolean) d.get("playerDead"));
        // 30 frames later the level starts again (startLevel(true)) at defaults[9]/[10].
        for (int t = 0; t < 100 && (Boolean) d.get("playerDead"); t++) {
            Thread.sleep(100);
        }
        assertTrue("play goes on", !(Boolean) d.get("playerDead") && d.state() == 7);
        assertEquals("full health", 100, (short) (Short) GameDriver.field(player, "health"));
        assertEquals("at the entrance", x0, GameDriver.field(player, "x"));
        assertEquals("at the entrance", y0, GameDriver.field(player, "y"));
        // The rocket does not carry over: the restart arms the pistol, weapon 1.
        assertEquals("with the pistol", 1, ((byte[]) GameDriver.field(player, "stats"))[3]);
    }
}
