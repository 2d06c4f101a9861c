import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player. load makes a player for one track and leaves it stopped; setLoops starts
 * it, stop pauses it, playAt starts it from a media time, and release closes it. Without a
 * sound device no player can be made: load returns false and every other call does nothing.
 */
public final class SubScreen {
    // Kind 0 is a sampled track, kind 1 a MIDI track; tracks are "/track<n>" + the extension.
    private static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/midi" };
    private static final String[] EXTENSIONS = { ".wav", ".mid" };
    private Player player;
    public int trackIndex = -1;

    /**
     * Closes the current track and makes a stopped player for the given one. Returns false when
     * no player could be made.
     */
    public final boolean load(int kind, int track) {
        release();
        trackIndex = track;
        try {
            InputStream in = getClass().getResourceAsStream("/track" + track + EXTENSIONS[kind]);
            if (in == null) {
                return false;
            }
            player = Manager.createPlayer(in, CONTENT_TYPES[kind]);
            if (player == null || player.getState() == Player.CLOSED) {
                player = null;
                return false;
            }
            player.prefetch();
            return true;
        } catch (Throwable e) {
            release();
            return false;
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Throwable e) {
            }
        }
    }

    public final void release() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    /**
     * Starts playing from the given media time in microseconds.
     */
    public final void playAt(long time) {
        if (player != null) {
            try {
                player.setMediaTime(time);
                player.start();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Volume 0..10, applied at once.
     */
    public final void setVolume(int volume) {
        if (player != null) {
            try {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(volume * 10);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Sets how often the track plays (-1 for ever) and starts it.
     */
    public final void setLoops(int loops) {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.setLoopCount(loops);
                player.start();
            } catch (Throwable e) {
            }
        }
    }
}
