import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help (state 14) and about (state 15) from the main menu: paging, and back to their rows. */
public class HelpAboutTest {
    @Test
    public void pagesAndBack() throws Exception {
        GameDriver d = new GameDriver();
        d.toMenu();
        // New game, more games, sound, help.
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue("help", d.waitState(14, 2000));
        // Help has 3 pages, about 8.
        pageThrough(d, 3);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue("about", d.waitState(15, 2000));
        pageThrough(d, 8);
    }

    /** Down to the last page and once past it, up once, then back to the menu on the row it left. */
    private static void pageThrough(GameDriver d, int pages) throws Exception {
        int state = d.state();
        for (int page = 1; page <= pages; page++) {
            d.press(GameDriver.DOWN);
            // menuCursor is the page index. A press past the last page keeps it at pages - 1.
            assertEquals("page", Math.min(page, pages - 1), d.get("menuCursor"));
        }
        d.press(GameDriver.UP);
        // From the last page up once: pages - 2.
        assertEquals(pages - 2, d.get("menuCursor"));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue("menu", d.waitState(5, 2000));
        // Help (14) returns to row 4 and about (15) to row 5: the state less 10.
        assertEquals("back on the row", state - 10, d.get("menuCursor"));
    }
}
