package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: an objective met opens the seal panel; the mission report then shows both objectives; quitting clears them and the funds. */
public class MissionTest {
    @Test
    public void objectiveMetSealsAndReportShowsBoth() throws Exception {
        Phone.toMainMenu();
        BattleScreen battle = Phone.toBattle(1);
        final GameManager game = GameManager.instance;
        // A soldier of the first row stays on the field, so the stage does not end with the boss.
        Phone.firstOfRow(0);
        Soldier boss = Phone.firstOfRow(StageRunner.stageData.length - 1);

        // Stage 1's second objective: the boss of the last row falls.
        boss.takeDamage(boss.health);
        Phone.waitForStatus(battle, 18);
        assertEquals(0, GameManager.readProgress()[4]);
        assertEquals(1, GameManager.readProgress()[5]);
        final MissionPanel panel = game.missionPanel;
        assertTrue(panel.started);
        Phone.waitFor("the seal dropped", new Phone.Condition() {
            public boolean holds() {
                return panel.finished;
            }
        }, 20000);
        assertEquals(0, MissionPanel.done[1]);
        assertEquals(1, MissionPanel.done[2]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForStatus(battle, 1);

        // The report from the pause menu lists both objectives, the met one sealed.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.SELECT);
        assertEquals(7, battle.status);
        assertEquals(0, MissionPanel.unlocked[1]);
        assertEquals(1, MissionPanel.unlocked[2]);
        assertEquals(1, MissionPanel.done[2]);

        // Quitting to the menu clears both objectives, and the funds: a retry has to meet them
        // again, with 800.
        GameManager.funds = 700;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForStatus(battle, 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(MainMenuScreen.class, -1, 20000);
        assertEquals(0, GameManager.readProgress()[4]);
        assertEquals(0, GameManager.readProgress()[5]);
        assertEquals(800, GameManager.funds);
    }
}
