import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The two missions of the level (b.txt blocks 5..8) and the game's end, played from the start of the MIDlet, a pickup, and the banner's text. */
public class MissionTest {
    /**
     * Set by each test, directly or through playMissionZero.
     */
    private GameDriver d;

    @Test
    public void missionsPassWithRewardsAndUnlock() throws Exception {
        playMissionZero();
        // A new game's 20 plus the reward of 500.
        assertEquals("+$500", 520, d.get("money"));
        // missionStates[0] holds two bits a slot, slot 0 lowest. 3 = running, 6 = 0b0110 (slot 0
        // done at 2, slot 1 open at 1), 10 = both done, 14 = slot 0 done and slot 1 running.
        assertEquals("slot 0 done, slot 1 open", 6, packed());
        assertEquals("the result panel's reward", 500, d.get("missionResult"));
        assertTrue("result panel over", d.waitFor("missionResult", 0, 10000));
        // -1: no mission active.
        assertEquals(-1, d.get("activeMission"));

        startMissionOne();
        // wave 0: a hostile walker (scripted id 0) that comes and shoots; the player fires back
        Object rival = d.get("target");
        assertNotNull("objective 8: the walker", rival);
        Object player = d.get("player");
        Method dist = player.getClass().getDeclaredMethod("distanceSqTo", player.getClass());
        dist.setAccessible(true);
        // A squared distance, so 60 px is compared as 3600.
        int far = (Integer) dist.invoke(player, rival);
        // from cell 32, about 124 px away, it stops to shoot within 60 px (3600 squared), which
        // it may have reached during the cut-scene
        boolean closer = far <= 3600;
        // Up to 5 s for the distance to shrink.
        for (int i = 0; i < 100 && !closer; i++) {
            Thread.sleep(50);
            closer = (Integer) dist.invoke(player, rival) < far;
        }
        assertTrue("the walker comes at the player", closer);
        // a short press only raises the aim: shots come while fire is held
        d.display().keyPressed(GameDriver.FIRE);
        // Fire is held through the whole wait of up to 20 s, so shots keep coming until target is
        // null.
        boolean gone = d.waitFor("target", null, 20000);
        d.display().keyReleased(GameDriver.FIRE);
        assertTrue("the walker is gone", gone);
        boolean banner = d.waitFor("objectiveType", 32, 3000);
        assertTrue("closing banner: event " + d.get("objectiveType") + ", panel " + d.get("missionResult"), banner);
        assertEquals(0, d.get("countdown"));
        // what the rival drops and the player picks up counts too: the reward comes on top
        int money = (Integer) d.get("money");
        confirm("WELL DONE. THE STREETS ARE YOURS.");
        assertEquals("+$1000", money + 1000, d.get("money"));
        // 10 = 0b1010: slots 0 and 1 both at 2, done.
        assertEquals("slots 0 and 1 done", 10, packed());
        // op 14 made mission 1 the game's end: the end screen for 8 s, the credits, then back
        // plays the closing text and goes on to the links screen, and back again to the menu
        assertTrue("end screen: " + d.states, d.waitState(13, 10000));
        assertTrue("credits: " + d.states, d.waitState(15, 20000));
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals("closing text", true, d.get("playingIntro"));
        assertTrue("links screen: " + d.states, d.waitState(17, 30000));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue("main menu: " + d.states, d.waitState(5, 3000));
        // The flag is cleared again by the time the menu shows.
        assertEquals(false, d.get("gameCompleted"));
    }

    @Test
    public void scriptsGoOnPastActorsThatAreNotThere() throws Exception {
        playMissionZero();
        d.waitFor("missionResult", 0, 10000);
        // Mission 1 as a level may write it: cut-scene 1 pans to scripted walker 5; wave 0 sets
        // the aggression (op 10) after its walker 0, then makes walker 7 tough (op 13); before
        // the kill objective, op 10 marks scripted car 5. No walker 5 or 7 nor car 5 is there.
        ((short[][]) d.get("cutscenes"))[1][3] = 5;
        ((short[][]) d.get("missionWaves"))[0] = new short[] { 8, 2, 1, 0, 0, 32, 1, 6, -1, 2, 10, 30, 2, 13, 7 };
        short[][] missions = (short[][]) d.get("missionScripts");
        short[] m = missions[1];
        missions[1] = new short[m.length + 4];
        // Splices the four shorts 3, 10, 0, 5 in at index 21, ahead of the kill objective,
        // shifting the rest by four.
        System.arraycopy(m, 0, missions[1], 0, 21);
        System.arraycopy(new short[] { 3, 10, 0, 5 }, 0, missions[1], 21, 4);
        System.arraycopy(m, 21, missions[1], 25, m.length - 21);
        startMissionOne();
        // The scripts passed the missing ids and still reached objective 8 with walker 0 as the
        // target.
        assertNotNull("objective 8 finds walker 0", d.get("target"));
    }

    @Test
    public void timerRunsOutAndFailsTheMission() throws Exception {
        playMissionZero();
        d.waitFor("missionResult", 0, 10000);
        startMissionOne();
        assertEquals(60000, d.get("progressMax"));
        int left = (Integer) d.get("countdown");
        Thread.sleep(1000);
        assertTrue("counts down", (Integer) d.get("countdown") < left);
        // 60 s of play take 107 s at 70 ms a frame and 8 frames a second: skip to the last second
        d.set("countdown", 500);
        assertTrue("failed", d.waitFor("missionResult", -1, 3000));
        assertEquals("no reward", 520, d.get("money"));
        // 14 = 0b1110: slot 0 done (2) and slot 1 still running (3).
        assertEquals("slot 1 stays running", 14, packed());
        assertTrue("failure panel over", d.waitFor("missionResult", 0, 10000));
        assertEquals(-1, d.get("activeMission"));
        // the mission can be taken again at its mark
        put(33, 0);
        assertTrue("restarts", d.waitFor("activeMission", 1, 3000));
    }

    @Test
    public void healthPickupHeals() throws Exception {
        d = new GameDriver();
        d.startPlay();
        Object item = d.get("activeLists");
        item = ((Object[]) item)[0];
        assertEquals("a health pickup in cell 35", (byte) 8, ((byte[]) GameDriver.field(item, "stats"))[11]);
        Object player = d.get("player");
        GameDriver.setField(player, "health", (short) 50);
        // The player's health and the game's copy both go to 50, and both must read 100 after the
        // pickup.
        d.set("playerHealth", (short) 50);
        // next to the pickup, which the player then walks onto
        GameDriver.setField(player, "x", (Integer) GameDriver.field(item, "x") - 16 * 256);
        GameDriver.setField(player, "y", (Integer) GameDriver.field(item, "y"));
        d.hold(GameDriver.RIGHT, 800);
        assertEquals((short) 100, d.get("playerHealth"));
        assertEquals((short) 100, GameDriver.field(player, "health"));
        // Collecting it empties the pickup's slot.
        assertNull("collected", ((Object[]) d.get("activeLists"))[0]);
    }

    @Test
    public void bannerTextTakesAccentedCapitals() throws Exception {
        d = new GameDriver();
        d.toMenu();
        // the banner's text drawing (drawWrappedTextLimited) with the game's font, while the game
        // paints nothing: C and N with caron and acute take the font's own slots, then the A's box
        d.set("hidden", true);
        Thread.sleep(500);
        Image image = Image.createImage(32, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 32, 8);
        Object font = d.get("font");
        Method draw = font.getClass().getDeclaredMethod("drawWrappedTextLimited", Graphics.class, String.class,
                int.class, int.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        draw.invoke(font, g, "\u010c\u0143A", 0, 0, 0, 124, 0, 4);
        d.set("hidden", false);
        int[] rgb = new int[1];
        // Pixel x 12, y 2 lies inside the A's box at x 11, after the two accented capitals.
        image.getRGB(rgb, 0, 1, 12, 2, 1, 1);
        assertTrue("the A drawn at x 11", (rgb[0] & 0xffffff) != 0);
    }

    /** From the start into play, onto mission 0's mark, through its banner and cut-scene, to its zone. */
    private void playMissionZero() throws Exception {
        d = new GameDriver();
        d.startPlay();
        // the mark is 30 px south of the player's start (cell 35)
        d.display().keyPressed(GameDriver.DOWN);
        boolean started = d.waitFor("activeMission", 0, 10000);
        d.display().keyReleased(GameDriver.DOWN);
        assertTrue("mission 0 started", started);
        // 3: slot 0 running, and no other slot set yet.
        assertEquals("running", 3, packed());
        assertEquals("portrait 0", 0, d.get("portraitIndex"));
        confirm("WELCOME TO THE CITY. WALK TO THE GREEN MARK WEST OF HERE.");
        assertEquals("cut-scene 0", 33, d.get("objectiveType"));
        assertEquals(true, d.get("cutsceneActive"));
        confirm("THIS IS YOU. KEYS 2 4 6 8 WALK, 0 TAKES A CAR.");
        assertEquals("control back: reach the zone", 1, d.get("objectiveType"));
        assertEquals(false, d.get("cutsceneActive"));
        // zone 0 of cell 34, one cell west: put there rather than walked
        put(34, 0);
        assertTrue("passed", d.waitFor("activeMission", -1, 3000));
    }

    private void startMissionOne() throws Exception {
        put(33, 0);
        assertTrue("mission 1 started", d.waitFor("activeMission", 1, 3000));
        confirm("A RIVAL IS COMING FOR YOU. TAKE HIM OUT BEFORE THE TIME RUNS OUT.");
        assertEquals("timer of 60 s", 60000, d.get("progressMax"));
        assertEquals("TIME", d.get("messageText"));
        assertEquals("cut-scene 1 pans to the walker", 33, d.get("objectiveType"));
        // Up to 15 s for cut-scene 1 to end and the kill objective (8) to take over.
        assertTrue("control back", d.waitFor("objectiveType", 8, 15000));
    }

    /** Waits for the banner to show this text, open, then confirms it with fire. */
    private void confirm(String text) throws Exception {
        assertTrue(text, d.waitFor("bannerText", text, 3000));
        // a press while the banner opens (panelTimer up to 4) only opens it
        for (int i = 0; i < 100 && ((Number) d.get("panelTimer")).intValue() <= 4; i++) {
            Thread.sleep(20);
        }
        d.press(GameDriver.FIRE);
    }

    private int packed() throws Exception {
        // Only the first byte, masked to 0..255: slot 0 sits in its low two bits.
        return ((byte[]) d.get("missionStates"))[0] & 0xff;
    }


    /** Puts the player 4 px inside the cellPoints point rec of the cell. */
    private void put(int cell, int rec) throws Exception {
        Object player = d.get("player");
        // cellPoint values are in 1/256 px, so 4 * 256 is 4 px.
        GameDriver.setField(player, "x", tile("cellPointX", cell, rec) + 4 * 256);
        GameDriver.setField(player, "y", tile("cellPointY", cell, rec) + 4 * 256);
    }

    private int tile(String name, int cell, int rec) throws Exception {
        // Static GameState methods taking the cell and the record.
        Method m = d.game.getDeclaredMethod(name, int.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, cell, rec);
    }
}
