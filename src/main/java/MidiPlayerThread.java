/*
 * Buffers up to nine MIDI blocks from the "/n" resource in memory and plays them on a background
 * polling thread. Other code posts a track index through requestTrack and raises playPending. The
 * loop then releases any old player, builds a new one from the buffered bytes and yields until it
 * has been realized, prefetched and started. Raising stopPending releases the player on the next
 * pass, and end of media sets GameState.trackEnded; all track and flag state is static and shared
 * across threads.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayerThread extends Thread implements PlayerListener {
    static Player player;
    static ByteArrayInputStream[] midiData;
    /**
     * -1 means no request; run plays only when the value is 0 or more, and the value is not
     * cleared after a track starts.
     */
    static int requestedTrack = -1;
    static int playingTrack = -1;
    boolean running;
    static boolean stopPending;
    static boolean playPending;

    /**
     * Each block is read in its own try, so a failing index leaves its slot as it was while the
     * rest still load; the array is kept across calls.
     */
    static final void loadTracks() {
        ResourceReader.open("/n");
        if (midiData == null) {
            midiData = new ByteArrayInputStream[9];
        }

        for (int i = 0; i < 9; i++) {
            try {
                byte[] data = ResourceReader.readBlock(i);
                midiData[i] = new ByteArrayInputStream(data);
            } catch (Exception ignored) {
            }
            System.gc();
        }
        ResourceReader.close();
    }

    /**
     * Read and write share this synchronized accessor; with set false the track argument is ignored
     * and only the current request is returned.
     */
    public static final synchronized int requestTrack(int track, boolean set) {
        if (set) {
            requestedTrack = track;
        }
        return requestedTrack;
    }

    // Walks the player back through STARTED(400), PREFETCHED(300) and REALIZED(200) before dropping it.
    private void releasePlayer() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                while (player.getState() == Player.STARTED) {
                    Thread.yield();
                }
                if (player.getState() == Player.PREFETCHED) {
                    player.deallocate();
                }
                while (player.getState() == Player.PREFETCHED) {
                    Thread.yield();
                }
                if (player.getState() == Player.REALIZED) {
                    player.close();
                }
                while (player.getState() == Player.REALIZED) {
                    Thread.yield();
                }
                player = null;
            }
        } catch (Exception ignored) {
        }
    }

    static final boolean isPlaying() {
        if (player != null) {
            try {
                return player.getState() == Player.STARTED;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    public final void run() {
        running = true;
        int req = 0;
        while (running) {
            // Reads the request without changing it; playback needs a request, playPending and
            // sound enabled, and only clearing playPending stops the same request replaying every
            // pass.
            if ((req = requestTrack(0, false)) >= 0 && playPending && GameState.soundOn) {
                if (player != null) {
                    releasePlayer();
                }
                try {
                    playingTrack = req;
                    // Rewinding the buffered stream lets a track be played again from its start.
                    midiData[req].reset();
                    player = Manager.createPlayer(midiData[playingTrack], "audio/midi");
                    Thread.yield();
                    if (player != null) {
                        player.realize();
                        while (player.getState() != Player.REALIZED) {
                            Thread.yield();
                        }
                        player.prefetch();
                        while (player.getState() != Player.PREFETCHED) {
                            Thread.yield();
                        }
                        player.start();
                        while (player.getState() != Player.STARTED) {
                            Thread.yield();
                        }
                        Thread.sleep(100L);
                        // If a stop was already pending while track 0 was starting, it is halted
                        // at once, and the stop block below releases it in this same pass.
                        if (playingTrack == 0 && stopPending) {
                            player.stop();
                        }
                        player.addPlayerListener(this);
                    }
                } catch (Exception ignored) {
                }
                // Cleared even when creation failed, so a failed track waits for a new play
                // request.
                playPending = false;
            }
            if (stopPending) {
                stopPending = false;
                releasePlayer();
            }
            Thread.yield();
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            GameState.trackEnded = true;
        }
    }
}
