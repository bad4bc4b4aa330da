/*
 * Drives a stage-0 battle from its save up to the tutorial's question, then checks accepting and
 * declining. toTutorialQuestion polls the battle's status in a loop with a 30 s deadline, pressing
 * keys on the mission report and on dialogs, until a tutorial exists. It then presses SELECT
 * through tutorial stage 1. Both tests move on by pressing SELECT until the stage number changes,
 * then check where it landed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the stage-0 tutorial is accepted or declined; its guided steps advance. */
public class TutorialTest {
    /** Opens a stage-0 battle and plays its intro up to the tutorial's question (tutorial stage 2). */
    private static TutorialScreen toTutorialQuestion() throws Exception {
        Phone.start();
        // Any accessor recreates the save store before stage 0 is written.
        GameManager.readProgress();
        GameManager.saveStage(0);
        Scene.loadingScreen = new LoadingScreen();
        BattleScreen battle = new BattleScreen();
        GameCanvas.instance.setScene(battle);
        long end = System.currentTimeMillis() + 30000;
        // Each pass either presses a key or sleeps 50 ms, so the deadline check bounds the wait.
        while (GameManager.instance == null || GameManager.instance.tutorial == null) {
            assertTrue("stuck in status " + battle.status, System.currentTimeMillis() < end);
            MissionPanel report = GameManager.instance == null ? null : GameManager.instance.missionPanel;
            // A mission report is dismissed with the left soft key unless its id is 2; statuses 10
            // and 14 take SELECT.
            if (Phone.scene() == battle && battle.status == 7 && report != null && report.missionId != 2) {
                Phone.press(Phone.LEFT_SOFT);
            } else if (Phone.scene() == battle && (battle.status == 10 || battle.status == 14)) {
                Phone.press(Phone.SELECT);
            } else {
                Thread.sleep(50);
            }
        }
        TutorialScreen tutorial = GameManager.instance.tutorial;
        assertEquals(13, battle.status);
        assertEquals(1, tutorial.stage);
        // Waves stay paused while the tutorial runs.
        assertTrue(GameManager.instance.stageRunner.paused);
        while (tutorial.stage == 1) {
            Phone.press(Phone.SELECT);
        }
        assertEquals(2, tutorial.stage);
        return tutorial;
    }

    @Test
    public void acceptedStepsAdvanceToTheBuild() throws Exception {
        TutorialScreen tutorial = toTutorialQuestion();
        GameManager game = GameManager.instance;
        // SELECT at the question accepts, leading to stage 4; RIGHT then SELECT declines, leading
        // to stage 3.
        Phone.press(Phone.SELECT);
        assertEquals(4, tutorial.stage);
        // Accepting goes through the stages 5, 20, 6, 7 and 8, in that order, which is not numeric
        // order.
        int[] expected = { 5, 20, 6, 7, 8 };
        for (int i = 0; i < expected.length; i++) {
            int from = tutorial.stage;
            while (tutorial.stage == from) {
                Phone.press(Phone.SELECT);
            }
            assertEquals(expected[i], tutorial.stage);
        }
        assertTrue(game.stageRunner.paused);

        // Step 8 accepts only the lightning tower on the highlighted cells.
        game.map.moveCursor(42, 15);
        Phone.press(Phone.SELECT);
        assertEquals(2, game.hud.status);
        Phone.press(Phone.SELECT);
        assertEquals(2, game.hud.status);
        Phone.press(Phone.SELECT);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SELECT);
        assertEquals(3, game.hud.status);
        Phone.press(Phone.SELECT);
        assertEquals(9, tutorial.stage);
        assertEquals(1, game.hud.status);
        assertEquals(1, game.towers.count);
        Tower tower = (Tower) game.towers.get(0);
        assertEquals(3, tower.towerType);
        assertArrayEquals(new int[] { 42, 15 }, new int[] { tower.gridX[0], tower.gridY[0] });
        // The runner resumes once the tower is built.
        assertFalse(game.stageRunner.paused);
    }

    @Test
    public void declinedClosesTheTutorial() throws Exception {
        TutorialScreen tutorial = toTutorialQuestion();
        final GameManager game = GameManager.instance;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(3, tutorial.stage);
        while (tutorial.stage == 3) {
            Phone.press(Phone.SELECT);
        }
        // Declining ends at stage 99, after which the HUD goes back to status 1, the tutorial is
        // cleared and the waves resume.
        assertEquals(99, tutorial.stage);
        Phone.waitForStatus(game.hud, 1);
        assertNull(game.tutorial);
        assertFalse(game.stageRunner.paused);
    }
}
