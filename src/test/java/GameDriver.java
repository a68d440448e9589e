import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packaged MIDlet from its JAD in MicroEmulator's Headless launcher, as a phone does,
 * presses the phone's keys and reads the game's static fields through the MIDlet's class loader.
 * Each test class runs in a JVM of its own (see the pom), so each starts the MIDlet afresh.
 */
final class GameDriver {
    /**
     * Negative codes for the phone's keys. press() also takes character codes such as 35 for '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Class<?> game;
    /** Every value gameState took, in order, sampled every few milliseconds from the start. */
    final List<Integer> states = new CopyOnWriteArrayList<Integer>();

    GameDriver() throws Exception {
        // Keeps the record store in memory, so each run starts with no save.
        this("--rms", "memory");
    }

    /** Starts the MIDlet with these options of the Headless launcher before the JAD. */
    GameDriver(String... options) throws Exception {
        // The JAD path, from the game.jad system property, has to come after the options.
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = System.getProperty("game.jad");
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Loaded through the MIDlet's class loader. The test's own loader would give a separate
        // GameState with separate statics.
        game = midlet.getClass().getClassLoader().loadClass("GameState");
        Thread sampler = new Thread() {
            public void run() {
                // Any exception ends the sampler without a trace; states just stops growing.
                try {
                    while (true) {
                        Integer s = (Integer) get("gameState");
                        // Only changes are recorded, so a state lasting under about 2 ms can be
                        // missed.
                        if (states.isEmpty() || !states.get(states.size() - 1).equals(s)) {
                            states.add(s);
                        }
                        Thread.sleep(2);
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon, so its endless loop does not keep the JVM alive.
        sampler.setDaemon(true);
        sampler.start();
    }

    /** From the start: the sound prompt as it opens (on no), then the title, into the main menu. */
    void toMenu() throws Exception {
        int[] states = { 3, 4, 5 };
        String[] names = { "sound prompt", "title", "main menu" };
        for (int i = 0; i < 3; i++) {
            // The first wait is long because it covers the MIDlet's start and loading.
            if (!waitState(states[i], i == 0 ? 20000 : 5000)) {
                throw new AssertionError("no " + names[i] + ": " + this.states);
            }
            // Fire on the prompt (on NO, so the sound stays off) and on the title, but not in the
            // menu.
            if (i < 2) {
                press(FIRE);
            }
        }
    }

    /** From the start into the main menu, then new game, into play. */
    void startPlay() throws Exception {
        toMenu();
        // The menu opens on row 0, new game.
        press(FIRE);
        if (!waitState(7, 30000)) {
            throw new AssertionError("not in play: " + states);
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** A short press: down for a few frames, then up, then a few frames for the game to act. */
    void press(int key) throws InterruptedException {
        display().keyPressed(key);
        // 300 ms down spans several frames, so the game sees the key held rather than missed.
        Thread.sleep(300);
        display().keyReleased(key);
        Thread.sleep(400);
    }

    void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    Object get(String name) throws Exception {
        return get(game, name);
    }

    Object get(String className, String name) throws Exception {
        return get(midlet.getClass().getClassLoader().loadClass(className), name);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A null instance: only static fields can be read this way.
        return f.get(null);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void setField(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    void set(String name, Object value) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    int state() throws Exception {
        return ((Integer) get("gameState")).intValue();
    }

    /** Waits up to the given time for gameState to reach the state; false when it did not. */
    boolean waitState(int wanted, long millis) throws Exception {
        return waitFor("gameState", wanted, millis);
    }

    /** Waits up to the given time for the static field to hold the value; false when it did not. */
    boolean waitFor(String name, Object value, long millis) throws Exception {
        // Polls every 20 ms, so a value held for a shorter time can be missed.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (java.util.Objects.equals(value, get(name))) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to 5 s for the music thread to take its request, then checks the track plays. */
    void waitTrack(int track) throws Exception {
        // Up to 100 polls of 50 ms, the 5 s of the doc comment.
        for (int i = 0; i < 100 && (Boolean) get("MidiPlayerThread", "playPending"); i++) {
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(track, get("MidiPlayerThread", "requestedTrack"));
        org.junit.Assert.assertEquals(track, get("MidiPlayerThread", "playingTrack"));
        org.junit.Assert.assertEquals(Player.STARTED, ((Player) get("MidiPlayerThread", "player")).getState());
    }

    /** Waits up to a second for the static field to hold the value, and fails when it does not. */
    void expect(String name, Object value) throws Exception {
        // The wait's result is ignored; the assert that follows reports the value actually seen.
        waitFor(name, value, 1000);
        org.junit.Assert.assertEquals(name, value, get(name));
    }
}
