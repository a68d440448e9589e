import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Traffic: cars spawn on the roads near the view, drive along them and turn at the corners. */
public class TrafficTest {
    @Test
    public void carsDriveAlongTheRoadsAndTurn() throws Exception {
        GameDriver d = new GameDriver();
        d.startPlay();
        Object car = null;
        byte facing = 0;
        int x0 = 0, y0 = 0, moved = 0, cars = 0;
        boolean turned = false;
        // Follows a car in traffic; when the game releases it out of range, the next one.
        for (int t = 0; t < 120 && !(turned && moved > 60); t++) {
            Thread.sleep(500);
            boolean listed = false;
            Object driving = null;
            for (Object a = Array.get(d.get("activeLists"), 3); a != null; a = GameDriver.field(a, "next")) {
                // If the followed car is no longer listed, the last driving car (state 6) becomes
                // the new one. Its start point and facing become the new baseline.
                listed |= a == car;
                if (((byte[]) GameDriver.field(a, "stats"))[0] == 6) {
                    driving = a;
                }
            }
            if (!listed) {
                car = driving;
                if (car != null) {
                    cars++;
                    facing = ((byte[]) GameDriver.field(car, "stats"))[1];
                    x0 = pixel(car, "x");
                    y0 = pixel(car, "y");
                    moved = 0;
                    turned = false;
                }
                continue;
            }
            int x = pixel(car, "x"), y = pixel(car, "y");
            // The roads run through the middle (80 px) of the 160 px cells of the map's outer ring.
            assertTrue("on the road at " + x + "," + y, Math.abs(x % 160 - 80) < 60 && (x < 160 || x > 800)
                    || Math.abs(y % 160 - 80) < 60 && (y < 160 || y > 800));
            // This is the largest Manhattan distance from where the car was first seen.
            moved = Math.max(moved, Math.abs(x - x0) + Math.abs(y - y0));
            turned |= ((byte[]) GameDriver.field(car, "stats"))[1] != facing;
        }
        assertTrue("a car in traffic", cars > 0);
        assertTrue("moved " + moved, moved > 60);
        assertTrue("turned at a corner", turned);
    }

    private static int pixel(Object car, String name) throws Exception {
        // This drops the 8 fraction bits, giving whole pixels.
        return ((Integer) GameDriver.field(car, name)) >> 8;
    }
}
