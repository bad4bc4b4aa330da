package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 4: a new game asks before overwriting a game in progress, resets the save, plays the intro
 * slides and the story (skipped here) and opens the battle of stage 0.
 */
public class NewGameTest {
    /** Opens the overwrite question from the campaign's new-game entry and waits until it is drawn. */
    private static void askNewGame(MainMenuScreen menu) throws Exception {
        Phone.press(Phone.SELECT);
        final Field popup = Phone.field(MainMenuScreen.class, "subScreen");
        final Object open = popup.get(menu);
        assertNotNull("the overwrite question", open);
        // The popup sets its button labels when it paints.
        Phone.waitFor("the question drawn", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.field(PopupMessage.class, "defaultLeftSoftKey").get(open) != null;
            }
        }, 5000);
    }

    @Test
    public void asksResetsPlaysIntroAndOpensStageZero() throws Exception {
        // A game in progress. readProgress creates the store first: on a missing store saveStage
        // writes the stage but leaves 0 in GameManager's cache.
        MainMenuScreen menu = Phone.toMainMenu();
        byte[] progress = GameManager.readProgress();
        GameManager.saveStage(3);
        progress[0] = 1;
        GameManager.writeProgress(progress);
        GameManager.writeBestScore(42);
        Phone.press(Phone.SELECT);

        // "no" (the right button, selected first) keeps the game in progress.
        askNewGame(menu);
        Phone.press(Phone.SELECT);
        assertNull(Phone.field(MainMenuScreen.class, "subScreen").get(menu));
        assertSame(menu, Phone.scene());
        assertEquals(3, RecordStoreUtil.readByte("cangbai", 1));

        // "yes" resets the save and starts the intro.
        askNewGame(menu);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(IntroScene.class, 1, 20000);
        assertEquals(0, GameManager.getStage());
        assertEquals(0, RecordStoreUtil.readByte("cangbai", 1));
        assertArrayEquals(new byte[30], GameManager.readProgress());
        assertEquals(0, GameManager.readBestScore());

        // The two slides run out by themselves; the story is skipped with the right soft key.
        Phone.waitForScene(IntroScene.class, 2, 20000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(BattleScreen.class, 10, 60000);
        assertEquals(0, GameManager.getStage());
        assertArrayEquals(ImageUtil.readTable(this, "/0.stage", 4), StageRunner.stageData);
    }

    @Test
    public void slideCaptionsShowOnTheScreen() throws Exception {
        Phone.start();
        // The first slide at tick 15, when neither the slide nor its first caption is faded.
        IntroScene intro = new IntroScene();
        PositionedSprite[] sprites = (PositionedSprite[]) Phone.field(IntroScene.class, "sprites").get(intro);
        sprites[0] = new PositionedSprite(ImageLoader.load("/OpenCG0.anu", false, intro), 0, 0);
        sprites[0].setSequence(0);
        intro.status = 1;
        intro.timer = 15;
        Phone.field(IntroScene.class, "frameCounter").setInt(intro, 7);
        Image screen = Image.createImage(176, 208);
        intro.paint(screen.getGraphics());
        // White caption text in the lower part of the screen, left of the skip label.
        int[] band = new int[130 * 80];
        screen.getRGB(band, 0, 130, 0, 128, 130, 80);
        int white = 0;
        for (int i = 0; i < band.length; i++) {
            if ((band[i] & 0xFFFFFF) == 0xFFFFFF) {
                white++;
            }
        }
        assertTrue(white > 0);
    }
}
