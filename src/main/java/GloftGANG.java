/*
 * Runs the application lifecycle: the first startApp creates the GameState and starts the music
 * thread, later calls only resume the game, and pauseApp forwards to pause. destroyApp ends the
 * music loop, then exits the game.
 */
import javax.microedition.midlet.MIDlet;

public final class GloftGANG extends MIDlet {
    static GloftGANG instance;
    static GameState game;
    public static MidiPlayerThread musicThread;
    static String platformUrl;

    public GloftGANG() {
        instance = this;
    }

    public final void startApp() {
        if (game == null) {
            game = new GameState();

            musicThread = new MidiPlayerThread();
            musicThread.start();
        } else {
            game.resume();
        }
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(boolean unconditional) {
        musicThread.running = false;
        // Only URLs longer than two characters are requested, and any failure is ignored.
        if (platformUrl != null && platformUrl.length() > 2) {
            try { platformRequest(platformUrl); } catch (Exception ignored) { }
        }
        game.exitApp();
        notifyDestroyed();
    }
}
