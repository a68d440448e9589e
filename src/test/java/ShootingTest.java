import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Fighting: the player's rockets use their rounds and reload; their blasts set a parked car burning, it explodes and hurts the player near it; a hurt escort puts its driver out. */
public class ShootingTest {
    @Test
    public void rocketsBurnACarWhichExplodesAndHurtsWhatIsNear() throws Exception {
        GameDriver d = new GameDriver();
        Object car = parkedCarInView(d);
        // Put the player 40 px east of it (walking round takes long), facing west, with the rocket
        // (weapon 5): one round loaded, one clip spare.
        Object player = rocketFrom40PxEast(d, car);
        int[] ammo = (int[]) d.get("weaponAmmo");
        // The low 16 bits hold the loaded rounds and the high 16 bits the spare clips. So 0x10001
        // is one round and one clip, 0x10000 is no round and one clip, and 0 is empty.
        ammo[5] = 0x10001;
        byte[] carStats = (byte[]) GameDriver.field(car, "stats");
        // The crosshair goes 62 px ahead, past the car: a blast takes 32 to 35 of its 40.
        d.hold(GameDriver.FIRE, 1000);
        assertEquals("the loaded rocket is used, one clip left", 0x10000, ammo[5]);
        short hit = (Short) GameDriver.field(car, "health");
        assertTrue("the car is hit, not wrecked: " + hit, hit > 0 && hit < 40);
        // Held fire: the clip reloads after 3000 ms of play (reloadTimes[5]) and the next rocket goes.
        d.display().keyPressed(GameDriver.FIRE);
        // This waits up to 150 × 100 ms = 15 s, well past the 3000 ms reload. It stops as soon as
        // the second rocket empties the ammo.
        for (int t = 0; t < 150 && ammo[5] != 0; t++) {
            Thread.sleep(100);
        }
        d.display().keyReleased(GameDriver.FIRE);
        assertEquals("both rockets used", 0, ammo[5]);
        assertEquals("the wreck", 0, (short) (Short) GameDriver.field(car, "health"));
        // State 5 is the parked state that parkedCarInView looks for; the wreck keeps it while
        // stats[12] is non-negative.
        assertTrue("it burns", carStats[12] >= 0 && carStats[0] == 5);
        // The rockets' blasts knock the player back; once up again, put it 30 px from the wreck.
        for (int t = 0; t < 30 && !(Boolean) d.get("playerInControl"); t++) {
            Thread.sleep(100);
        }
        // Positions are fixed point with 256 units to the pixel, so 30 << 8 is 30 px.
        GameDriver.setField(player, "x", (Integer) GameDriver.field(car, "x") + (30 << 8));
        GameDriver.setField(player, "y", GameDriver.field(car, "y"));
        // 2500 ms of play after its last hit the wreck explodes (explode: state 7 and a blast).
        int before = (Short) GameDriver.field(player, "health");
        // This polls every 25 ms for up to 5 s, keeping the health from the last poll before state
        // 7. A loss then comes from the explosion, not from earlier blasts.
        for (int t = 0; t < 200 && carStats[0] == 5; t++) {
            before = (Short) GameDriver.field(player, "health");
            Thread.sleep(25);
        }
        assertEquals("it explodes", 7, carStats[0]);
        assertTrue("the blast hurts the player near it: " + before + " -> " + GameDriver.field(player, "health"),
                (Short) GameDriver.field(player, "health") < before);
    }

    @Test
    public void anEscortHurtInMode4PutsOneDriverOut() throws Exception {
        GameDriver d = new GameDriver();
        Object car = parkedCarInView(d);
        // The car made an escort (flag 0x800, script -1) in mode 4: the hit that leaves it less
        // than 20 health puts a driver out beside it. One rocket from 40 px east, as above.
        GameDriver.setField(car, "flags", (Integer) GameDriver.field(car, "flags") | 0x800);
        byte[] carStats = (byte[]) GameDriver.field(car, "stats");
        carStats[6] = 4;
        rocketFrom40PxEast(d, car);
        ((int[]) d.get("weaponAmmo"))[5] = 1;
        // Walkers already near the car are counted first, so only the new driver adds one.
        int near = walkersBeside(d, car);
        d.hold(GameDriver.FIRE, 1000);
        assertTrue("hit: " + GameDriver.field(car, "health"), (Short) GameDriver.field(car, "health") < 20);
        assertEquals("one driver out", near + 1, walkersBeside(d, car));
        assertEquals("the car is left empty", 5, carStats[0]);
    }

    /** Puts the player 40 px east of the car, facing west, with the rocket (weapon 5); returns the player. */
    private static Object rocketFrom40PxEast(GameDriver d, Object car) throws Exception {
        Object player = d.get("player");
        GameDriver.setField(player, "x", (Integer) GameDriver.field(car, "x") + (40 << 8));
        GameDriver.setField(player, "y", GameDriver.field(car, "y"));
        byte[] stats = (byte[]) GameDriver.field(player, "stats");
        // Direction 8 faces west, as WalkTest finds after walking left; stats[3] selects the
        // weapon.
        stats[1] = 8;
        stats[3] = 5;
        return player;
    }

    /** Walkers (state 8) within 24 px of the car on each axis. */
    private static int walkersBeside(GameDriver d, Object car) throws Exception {
        int n = 0;
        // Walkers are searched in activeLists[2], cars in activeLists[3].
        for (Object a = Array.get(d.get("activeLists"), 2); a != null; a = GameDriver.field(a, "next")) {
            if (((byte[]) GameDriver.field(a, "stats"))[0] == 8
                    && Math.abs((Integer) GameDriver.field(a, "x") - (Integer) GameDriver.field(car, "x")) < 24 << 8
                    && Math.abs((Integer) GameDriver.field(a, "y") - (Integer) GameDriver.field(car, "y")) < 24 << 8) {
                n++;
            }
        }
        return n;
    }

    /**
     * Walks from the start (840,840) west and north until the view shows the parked car of cell 28
     * (the level's record at 660,720); the view follows the player only while it moves.
     */
    private static Object parkedCarInView(GameDriver d) throws Exception {
        d.startPlay();
        d.hold(GameDriver.LEFT, 3500);
        d.hold(GameDriver.UP, 2000);
        Object car = null;
        for (Object a = Array.get(d.get("activeLists"), 3); a != null; a = GameDriver.field(a, "next")) {
            // The high 16 bits of tileKey give the level cell; if several match, the last one
            // listed is kept.
            if (((byte[]) GameDriver.field(a, "stats"))[0] == 5 && ((Integer) GameDriver.field(a, "tileKey")) >> 16 == 28) {
                car = a;
            }
        }
        // isVisible is static, so it is invoked with a null receiver.
        assertTrue("the parked car in view", car != null && (Boolean) d.game.getDeclaredMethod("isVisible", car.getClass()).invoke(null, car));
        return car;
    }
}
