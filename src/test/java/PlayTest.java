import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Play in the level of src/data: taking and leaving a parked car, driving it into another and into
 * a wall, firing and changing weapon (the walk is WalkTest, which uses the helpers here). Map cells are 160 px; the player starts on foot at (840, 840) in cell 35; the
 * building of cell 28 has its wall at x 680..760, y 680..760, and parked cars stand at (660, 560)
 * in cell 22 and (660, 720) in cell 28, both facing south (12).
 */
public class PlayTest {
    /**
     * Each test makes its own driver, either in takeCar or directly.
     */
    GameDriver d;

    Object player() throws Exception {
        return d.get("player");
    }

    int x() throws Exception {
        // x is fixed point with 8 fraction bits; for example, 215040 >> 8 = 840 px.
        return ((Integer) GameDriver.field(player(), "x")) >> 8;
    }

    int y() throws Exception {
        return ((Integer) GameDriver.field(player(), "y")) >> 8;
    }

    /** stats[0] is the actor's kind (4 on foot, 3 a car), stats[1] its facing, stats[16] the gear. */
    int stat(int i) throws Exception {
        return ((byte[]) GameDriver.field(player(), "stats"))[i];
    }

    int speed() throws Exception {
        return ((Integer) GameDriver.field(player(), "speed")).intValue();
    }

    /** Holds the key until the player's x (or y) passes the value going that way. */
    void walk(int key, boolean onX, int value, boolean down) throws Exception {
        // Gives up after 12 s. With down true it stops once the coordinate is at or below value,
        // otherwise at or above it. The 300 ms after release lets the player come to rest.
        d.display().keyPressed(key);
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end && (down ? (onX ? x() : y()) > value : (onX ? x() : y()) < value)) {
            Thread.sleep(20);
        }
        d.display().keyReleased(key);
        Thread.sleep(300);
    }

    /** From the start, walks beside the parked car of cell 22 and takes it with '0'. */
    void takeCar() throws Exception {
        d = new GameDriver();
        d.startPlay();
        // From (840, 840): north to y ≤ 505, west to x ≤ 675, then south to y ≥ 530, which ends
        // beside the car at (660, 560).
        walk(GameDriver.UP, false, 505, true);
        walk(GameDriver.LEFT, true, 675, true);
        walk(GameDriver.DOWN, false, 530, false);
        // Key code 48 is '0'; the 1.5 s wait covers getting into the car.
        d.press(48);
        Thread.sleep(1500);
    }

    @Test
    public void takesAndLeavesACar() throws Exception {
        takeCar();
        Object car = player();
        assertEquals("at the wheel", 3, stat(0));
        assertFalse(((Boolean) d.get("playerOnFoot")).booleanValue());
        // Taking the car makes the car the player, so the player's position and facing are now the
        // car's.
        assertEquals(660, x());
        assertEquals(560, y());
        assertEquals(12, stat(1));
        d.press(48);
        Thread.sleep(500);
        assertNotSame(car, player());
        assertEquals("on foot", 4, stat(0));
        assertTrue(((Boolean) d.get("playerOnFoot")).booleanValue());
        assertTrue("beside the car", Math.abs(x() - 660) < 40 && Math.abs(y() - 560) < 40);
        // Kind 5 is a parked car, the same kind otherCar accepts.
        assertEquals("the car is left parked", 5, ((byte[]) GameDriver.field(car, "stats"))[0]);
    }

    /** Holds up until the speed falls 300 below its top, for at most 6 s; returns the top. */
    int driveUntilTheSpeedDrops() throws Exception {
        d.display().keyPressed(GameDriver.UP);
        int top = 0;
        // Polls up to 30 × 200 ms = 6 s. Because top starts at 0, the first check always passes,
        // and a later speed 300 below the highest seen ends the loop.
        for (int i = 0; i < 30 && speed() >= top - 300; i++) {
            top = Math.max(top, speed());
            Thread.sleep(200);
        }
        d.display().keyReleased(GameDriver.UP);
        return top;
    }

    @Test
    public void drivesSteersBrakesAndHitsACar() throws Exception {
        takeCar();
        short health = ((Short) GameDriver.field(player(), "health")).shortValue();
        // South towards the other parked car: the speed and gear rise, then the hit cuts the speed.
        int top = driveUntilTheSpeedDrops();
        assertTrue("accelerated: " + top, top > 1500 && top <= 3300);
        assertTrue("hit the car ahead: " + speed(), speed() < top - 300);
        // The other car stands at y 720, so the hit must stop this car between 600 and 720.
        assertTrue("and short of it: " + y(), y() > 600 && y() < 720);
        assertTrue(((Short) GameDriver.field(player(), "health")).shortValue() < health);
        d.hold(GameDriver.DOWN, 2500);
        assertTrue("brakes, then reverses: " + speed(), speed() < 0);
        // Gear -1 goes with the negative speed, which is the reverse gear.
        assertEquals(-1, stat(16));
        d.hold(GameDriver.LEFT, 800);
        assertTrue("steered: " + stat(1), stat(1) != 12);
    }

    @Test
    public void firesInTheCarAndOnFootAndChangesWeapon() throws Exception {
        takeCar();
        // A new game has only the pistol (slot 1): slot 3's gun gets a clip of 5 and one spare,
        // as a pickup would give it (weaponAmmo: spare clips << 16 | rounds).
        int[] ammo = (int[]) d.get("weaponAmmo");
        // 1 << 16 | 5 = 65541, which is one spare clip and 5 rounds; ammo & 0xFFFF reads the
        // rounds back.
        ammo[3] = 1 << 16 | 5;
        // Key code 53 is '5'.
        d.hold(53, 600); // '5': at the wheel the car shoots with slot 3's gun
        int left = ammo[3] & 0xFFFF;
        // More than 0 rounds left shows the 600 ms hold did not empty the clip.
        assertTrue("a round used in the car: " + left, left < 5 && left > 0);
        d.press(48);
        assertEquals("on foot, with the pistol", 1, stat(3));
        // Key code 35 is '#'; it steps to the next slot that holds a gun.
        d.press(35);
        assertEquals("'#' skips the empty slot 2", 3, stat(3));
        d.hold(GameDriver.FIRE, 1000);
        assertTrue("a round used on foot", (ammo[3] & 0xFFFF) < left);
        d.press(35);
        assertEquals("past the empty slots 4, 5 and 0, back to the pistol", 1, stat(3));
    }

    @Test
    public void drivesIntoAWallAndSlidesAlongIt() throws Exception {
        takeCar();
        // South, one step to the west (11): the car meets the north-east corner of cell 27's
        // wall (x 520..600, y 680..760) and turns south along its east face.
        d.display().keyPressed(GameDriver.UP);
        d.display().keyPressed(GameDriver.RIGHT);
        // RIGHT turns the facing from 12 to 11; poll for up to 40 × 50 ms.
        for (int i = 0; i < 40 && stat(1) == 12; i++) {
            Thread.sleep(50);
        }
        d.display().keyReleased(GameDriver.RIGHT);
        assertEquals(11, stat(1));
        for (int i = 0; i < 60 && y() < 720; i++) {
            Thread.sleep(100);
        }
        d.display().keyReleased(GameDriver.UP);
        // The wall's east face is at x 600, so the car may end up to 14 px east of it.
        assertTrue("slid south along the wall's east face: " + x() + "," + y(), x() >= 600 && x() < 615 && y() >= 720);
        assertEquals("turned along it", 12, stat(1));
    }

    @Test
    public void bumpsTheCarAheadOffCentreAndIsPushedAway() throws Exception {
        takeCar();
        // 2 px east of the line of the parked car of cell 28: the boxes meet with less overlap on
        // y than on x, and the push sends that car south-west and this one north-east.
        GameDriver.setField(player(), "x", (Integer) GameDriver.field(player(), "x") + (2 << 8));
        int top = driveUntilTheSpeedDrops();
        assertTrue("hit the car ahead: " + speed() + " at " + y(), speed() < top - 300 && y() < 720);
        Thread.sleep(500);
        // The car started at 662 after the shift, so ending east of it means the push moved it
        // away.
        assertTrue("pushed east, away from it: " + x(), x() > 662);
    }

    @Test
    public void aimsOnlyAheadAndShootsWithEveryShotSlotTaken() throws Exception {
        takeCar();
        // In the pause menu play stands still while the aim target is put beside the player;
        // findTarget with no range for the lists falls back to aimTarget when it lies ahead.
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        Object other = otherCar();
        // findTarget and spawnEffect are static, so they are invoked with a null receiver.
        Method findTarget = d.game.getDeclaredMethod("findTarget", player().getClass(), int.class, int.class);
        findTarget.setAccessible(true);
        d.set("aimTarget", other);
        // At the wheel facing south (12), the aim kept from the 4 key turns it by 12: west (8).
        ((byte[]) GameDriver.field(player(), "stats"))[1] = 12;
        ((byte[]) GameDriver.field(player(), "stats"))[5] = 4;
        putBeside(other, -10, -40);
        assertSame("west, a little north", other, findTarget.invoke(null, player(), 0, 0));
        // Every shot slot taken: the next shot takes slot 0.
        int[] shots = (int[]) d.get("effectSlots");
        // Each shot slot is 6 ints long, and its first int is set here to mark it taken.
        for (int i = 0; i < shots.length; i += 6) {
            shots[i] = 1;
        }
        Method spawnEffect = d.game.getDeclaredMethod("spawnEffect", int.class, int.class, int.class, int.class, player().getClass());
        spawnEffect.setAccessible(true);
        spawnEffect.invoke(null, 5, 6, 0, 0, player());
        // The reused slot 0 holds the first argument, 5, in its first int.
        assertEquals(5, shots[0]);
        for (int i = 0; i < shots.length; i += 6) {
            // Every slot is set back to -1 before play resumes.
            shots[i] = -1;
        }
        d.press(GameDriver.FIRE);
        assertTrue(d.waitState(7, 2000));
        // '0' leaves the car, so the checks below are on foot.
        d.press(48);
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        // On foot facing north (4): a unit to the west, behind the player's row, is not ahead.
        ((byte[]) GameDriver.field(player(), "stats"))[1] = 4;
        other = otherCar();
        d.set("aimTarget", other);
        // 40 px west and 10 px south: behind a player facing north.
        putBeside(other, -40, 10);
        assertNull("behind", findTarget.invoke(null, player(), 0, 0));
        putBeside(other, -10, -40);
        assertSame("ahead", other, findTarget.invoke(null, player(), 0, 0));
    }

    /** A car in list 3, parked or driving, that the player is not in. */
    Object otherCar() throws Exception {
        for (Object a = Array.get(d.get("activeLists"), 3); a != null; a = GameDriver.field(a, "next")) {
            byte kind = ((byte[]) GameDriver.field(a, "stats"))[0];
            // Kind 5 is parked and 6 is driving; health > 0 leaves out cars with no health left.
            if (a != player() && (kind == 5 || kind == 6) && (Short) GameDriver.field(a, "health") > 0) {
                return a;
            }
        }
        throw new AssertionError("no other car");
    }

    /** Puts the actor this many pixels from the player. */
    void putBeside(Object actor, int dx, int dy) throws Exception {
        // Pixel offsets are shifted into the 8 fraction bits of the position.
        GameDriver.setField(actor, "x", (Integer) GameDriver.field(player(), "x") + (dx << 8));
        GameDriver.setField(actor, "y", (Integer) GameDriver.field(player(), "y") + (dy << 8));
    }

    @Test
    public void aCellsParkedCarWaitsForAFreeActor() throws Exception {
        d = new GameDriver();
        d.startPlay();
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue(d.waitState(9, 2000));
        // Cell 22, out of view, scrolls in while all 40 actors are in use: its parked car is
        // not made, and is made once an actor is free.
        Method spawn = d.game.getDeclaredMethod("spawnFromRecords", int.class, int.class);
        spawn.setAccessible(true);
        // The low 5 bits of cell 22's attribute byte give its record.
        int record = ((byte[]) d.get("attributeBuffer"))[22] & 0x1f;
        Object free = d.get("effectCount");
        // An effectCount of 0 stands for every actor in use. The old value is kept so it can be
        // put back.
        d.set("effectCount", 0);
        spawn.invoke(null, record, 22);
        assertEquals(0, parkedCars(22));
        d.set("effectCount", free);
        spawn.invoke(null, record, 22);
        assertEquals(1, parkedCars(22));
    }

    int parkedCars(int cell) throws Exception {
        int n = 0;
        for (Object a = Array.get(d.get("activeLists"), 3); a != null; a = GameDriver.field(a, "next")) {
            // The cell number is held in tileKey's upper 16 bits.
            if (((Integer) GameDriver.field(a, "tileKey")) >> 16 == cell) {
                n++;
            }
        }
        return n;
    }
}
