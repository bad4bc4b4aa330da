package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time through MMAPI. A player that cannot be made or started is
 * printed and the game goes on without sound.
 */
public final class SoundManager {
    private static SoundManager instance;
    /**
     * The player now in use, or null. GameCanvas.pause closes it and sets it to null.
     */
    public Player player;
    /**
     * 0..5, the five bars of IntroScreen; 0 is mute.
     */
    public int volume;
    /**
     * The music last asked for by playMusic, started again by ensureStarted; null after a stop.
     */
    private String music;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Clamped to 0..5 and applied to the running player; 0 silences it.
     */
    public final void setVolume(int volume) {
        if (volume < 0) {
            volume = 0;
        } else if (volume > 5) {
            volume = 5;
        }
        this.volume = volume;
        applyVolume();
    }

    /**
     * Plays a resource once, e.g. "splash.mid" from the jar root. Nothing plays at volume 0.
     */
    public final void play(String name) {
        start(name, 1);
    }

    public final void play(String name, int volume) {
        setVolume(volume);
        play(name);
    }

    /**
     * Plays a resource in a loop and keeps it as the music that ensureStarted brings back.
     */
    public final void playMusic(String name) {
        music = name;
        start(name, -1);
    }

    /**
     * Starts the music last asked for again if nothing is playing and the volume is above 0.
     */
    public final void ensureStarted() {
        if (volume == 0 || music == null) {
            return;
        }
        if (player != null && player.getState() == Player.STARTED) {
            return;
        }
        start(music, -1);
    }

    /**
     * Stops and closes the player and forgets the music.
     */
    public final void stop() {
        music = null;
        close();
    }

    private void start(String name, int loopCount) {
        close();
        if (volume == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), "audio/midi");
            player.setLoopCount(loopCount);
            player.realize();
            player.prefetch();
            applyVolume();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    private void close() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        player = null;
    }

    private void applyVolume() {
        if (player == null) {
            return;
        }
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 20);
        }
    }
}
