import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The start: loading, the sound prompt, the title, the main menu, and a new game into play. */
public class StartTest {
    @Test
    public void startsAndPlaysANewGame() throws Exception {
        GameDriver d = new GameDriver();
        // The 20 s allows for loading before the sound prompt.
        assertTrue("sound prompt", d.waitState(3, 20000));
        d.press(GameDriver.FIRE);
        assertTrue("title", d.waitState(4, 5000));
        d.press(GameDriver.FIRE);
        assertTrue("main menu", d.waitState(5, 5000));
        d.press(GameDriver.FIRE);
        assertTrue("level loading", d.waitState(6, 5000));
        assertTrue("play", d.waitState(7, 30000));
        // The state must still be 7 two seconds later, so play does not drop back to a menu.
        Thread.sleep(2000);
        assertEquals(7, d.state());
        // Everything from the first state 1 on must run in exactly this order, with none skipped
        // or repeated.
        assertEquals(Arrays.asList(1, 3, 4, 5, 6, 7), d.states.subList(d.states.indexOf(1), d.states.size()));
        // play's text block: the last string (after the last separator) ends at the block's end
        Method getString = d.midlet.getClass().getClassLoader().loadClass("ResourceReader")
                .getDeclaredMethod("getString", int.class);
        getString.setAccessible(true);
        // String indexes count from 0, so separatorCount - 1 is the last string. It must be empty,
        // with nothing after the last separator.
        assertEquals("", getString.invoke(null, (Short) d.get("ResourceReader", "separatorCount") - 1));
    }
}
