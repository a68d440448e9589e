import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Fighting: the player's rocket uses its round and its blast hits a parked car. */
public class ShootingTest {
    @Test
    public void aRocketUsesItsRoundAndItsBlastHitsACar() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        // Put the player east of the parked car of cell 28 (the level's record at 330,360),
        // facing west, with the rocket (weapon 5): one round loaded, two clips spare.
        Object player = d.get("player");
        set(player, "x", 392 << 8);
        set(player, "y", 365 << 8);
        byte[] stats = (byte[]) GameDriver.field(player, "stats");
        stats[1] = 8;
        stats[3] = 5;
        ((int[]) d.get("damageTable"))[5] = 0x20001;
        Thread.sleep(2500); // the camera catches up and the car's cell comes into view
        Object car = null;
        for (Object a = Array.get(d.get("activeLists"), 3); a != null; a = GameDriver.field(a, "next")) {
            if (((byte[]) GameDriver.field(a, "stats"))[0] == 5 && ((Integer) GameDriver.field(a, "x")) >> 8 == 330) {
                car = a;
            }
        }
        assertTrue("the parked car", car != null);
        d.hold(GameDriver.FIRE, 1000);
        assertEquals("the loaded rocket is used, two clips left", 0x20000, ((int[]) d.get("damageTable"))[5]);
        // the blast at the view's west edge, beside the car, takes up to 35 of its 40
        assertTrue("the car is hit", (Short) GameDriver.field(car, "health") < 40);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
