import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking in the level of src/data (see PlayTest): eight directions, the camera, a wall. */
public class WalkTest {
    /**
     * This reuses PlayTest's position and stat helpers on this test's driver.
     */
    private final PlayTest p = new PlayTest();

    @Test
    public void walksInEightDirectionsAndStopsAtAWall() throws Exception {
        GameDriver d = p.d = new GameDriver();
        d.startPlay();
        assertEquals(840, p.x());
        assertEquals(840, p.y());
        d.hold(49, 600); // '1': north-west
        // Direction 6 is north-west; WalkTest finds 4 for north and 8 for west.
        assertEquals(6, p.stat(1));
        assertTrue(p.x() < 840 && p.y() < 840);
        int viewY = ((Integer) d.get("viewY")).intValue();
        p.walk(GameDriver.UP, false, 714, true);
        assertEquals(4, p.stat(1));
        assertTrue("the camera follows", ((Integer) d.get("viewY")).intValue() < viewY);
        d.hold(GameDriver.LEFT, 3000); // about 100 px of walking, but the wall is 60 px away
        assertEquals(8, p.stat(1));
        // The wall's east face is below 800; stopping short of it by up to 40 px is accepted.
        assertTrue("stopped at the wall's east face: " + p.x(), p.x() >= 760 && p.x() < 800);
        assertEquals(4, p.stat(0));
    }
}
