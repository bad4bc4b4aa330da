/*
 * Checks that hiding the canvas stops both the frame loop and the music, and that showing it again
 * restarts both. In a battle, hiding also pauses the stage runner and opens the pause menu (status
 * 8), which stays open after showNotify until the right soft key returns to play (status 1). Both
 * helpers poll: one until SoundManager's player has started, the other until a scene's timer has
 * moved more than two ticks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 16: hideNotify pauses play and sound (a battle drops into its pause menu), showNotify resumes. */
public class InterruptTest {
    private static void waitForMusic(final SoundManager sound) throws Exception {
        Phone.waitFor("the music playing", new Phone.Condition() {
            public boolean holds() {
                Player player = sound.player;
                // A null player counts as silent, and hideNotify leaves it null.
                return player != null && player.getState() == Player.STARTED;
            }
        }, 10000);
    }

    private static void waitForFrames(final Scene scene) throws Exception {
        // The timer is read before waiting, so only ticks run after this call can pass the check.
        final int timer = scene.timer;
        Phone.waitFor("frames running", new Phone.Condition() {
            public boolean holds() {
                return scene.timer > timer + 2;
            }
        }, 5000);
    }

    @Test
    public void hideStopsSoundAndPlayShowResumes() throws Exception {
        Phone.start();
        Phone.waitForScene(IntroScreen.class, 1, 20000);
        // Unlike toMainMenu, right is pressed before select at the sound prompt; the music waited
        // for below depends on that choice.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(SplashScreen.class, 2, 20000);
        Phone.press(Phone.SELECT);
        Scene menu = Phone.waitForScene(MainMenuScreen.class, 1, 20000);
        SoundManager sound = SoundManager.getInstance();
        waitForMusic(sound);

        GameCanvas canvas = GameCanvas.instance;
        canvas.hideNotify();
        assertTrue(canvas.isPaused);
        assertNull(sound.player);
        int timer = menu.timer;
        Thread.sleep(500);
        // An unchanged timer after half a second shows no frame ran while paused.
        assertEquals(timer, menu.timer);
        canvas.showNotify();
        assertFalse(canvas.isPaused);
        waitForMusic(sound);
        waitForFrames(menu);

        // In a battle the interruption also stops the waves and leaves the pause menu open.
        BattleScreen battle = Phone.toBattle(1);
        canvas.hideNotify();
        assertEquals(8, battle.status);
        assertTrue(GameManager.instance.stageRunner.paused);
        canvas.showNotify();
        waitForFrames(battle);
        // Frames run again, yet the pause menu stays open until the player leaves it.
        assertEquals(8, battle.status);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, battle.status);
        assertFalse(GameManager.instance.stageRunner.paused);
    }
}
