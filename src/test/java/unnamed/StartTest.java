/*
 * Walks the app from launch through its start screens by waiting for each scene in turn and
 * pressing keys. Along the way it checks the sound volume the prompt changes: it starts at 0, two
 * RIGHT presses raise it to 2, and three LEFT presses stop at 0 instead of going below it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: logos, sound prompt (volume left/right, mute), splash, main menu. */
public class StartTest {
    @Test
    public void logosSoundPromptSplashMenu() throws Exception {
        Phone.start();
        Phone.waitForScene(IntroScreen.class, 2, 20000);
        Phone.waitForScene(IntroScreen.class, 1, 20000);
        SoundManager sound = SoundManager.getInstance();
        assertEquals(0, sound.volume);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, sound.volume);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(0, sound.volume);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(SplashScreen.class, 2, 20000);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(MainMenuScreen.class, 1, 20000);
    }
}
