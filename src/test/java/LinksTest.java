import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The links screen (states 16, 17) as the JAD's link properties make it: pages 1 and 2 (NO keeps
 * it without a link), list A with three items (A3 is NO, A4 DEL), the logo page and the more-games
 * page; list B is all DEL. Choosing an item with a URL ends the MIDlet, which asks the platform.
 */
public class LinksTest {
    @Test
    public void pagesFollowThePropertiesAndALinkEndsTheMidlet() throws Exception {
        final List<String> messages = new CopyOnWriteArrayList<String>();
        // Collects MicroEmulator's messages; the platform request shows the chosen URL among them.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.add(text);
            }
        });
        GameDriver d = new GameDriver();
        d.toMenu();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertTrue("links screen", d.waitState(17, 5000));
        // Five page ids from the JAD's properties; the remaining slots of the 8 stay 0.
        assertArrayEquals(new byte[] {0, 1, 3, 5, 6, 0, 0, 0}, (byte[]) d.get("linkPages"));
        assertEquals("pages", (byte) 5, d.get("linkPageCount"));
        assertEquals("list A items", (byte) 3, d.get("listAItemCount"));
        d.press(GameDriver.SOFT_RIGHT);
        assertTrue("back to the menu", d.waitState(5, 2000));
        // Back returns to row 2, more games, the row the screen was opened from.
        assertEquals("on more games", 2, d.get("menuCursor"));
        d.press(GameDriver.FIRE);
        assertTrue("links screen again", d.waitState(17, 5000));

        d.press(GameDriver.LEFT);
        // cursor holds the page id: left from the first page (0) wraps to the last, 6.
        assertEquals("left wraps to the last page", (byte) 6, d.get("cursor"));
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.RIGHT);
        // Right from 6 wraps to 0, and right again lands on 1.
        assertEquals((byte) 1, d.get("cursor"));
        d.press(GameDriver.FIRE);
        assertEquals("a page without a link stays", 17, d.state());
        // Right to list A (3), then down twice to its third item.
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals("A3 has no link", 17, d.state());
        // Up to A2, which has a URL; choosing it ends the MIDlet with a platform request.
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        Thread.sleep(1000);
        assertEquals(-1, d.state());
        assertEquals("http://localhost/a2", d.get("GloftGANG", "platformUrl"));
        assertTrue("MIDlet ended, the launcher runs", MIDletBridge.getCurrentMIDlet() != d.midlet);
        assertTrue(messages.toString(), messages.toString().contains("http://localhost/a2"));
    }
}
