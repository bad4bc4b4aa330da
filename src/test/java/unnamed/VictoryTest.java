package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 14: victory: closing lines, report with both seals, tower unlock banner, next stage's intro
 * text, next battle; progress, unlocks, stage and starting funds saved.
 */
public class VictoryTest {
    @Test
    public void stageOneWonUnlocksATowerAndOpensStageTwo() throws Exception {
        Phone.toMainMenu();
        BattleScreen battle = Phone.toBattle(1);
        GameManager game = GameManager.instance;
        byte[] unlocks = GameManager.readSaveData();

        // Every wave has been sent and the field is empty: the stage is won.
        Phone.allRowsOut();
        Phone.closeDialog(battle);
        assertEquals(5, battle.status);
        byte[] progress = GameManager.readProgress();
        assertEquals(1, progress[3]);
        assertEquals(1, progress[4]);
        assertEquals(2, progress[5]);

        // The report drops a seal on each objective: met (1) and missed (2).
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(19, battle.status);
        final MissionPanel report = game.missionPanel;
        Phone.waitFor("both seals dropped", new Phone.Condition() {
            public boolean holds() {
                return report.finished;
            }
        }, 20000);
        assertEquals(1, MissionPanel.unlocked[1]);
        assertEquals(2, MissionPanel.unlocked[2]);
        assertEquals(1, MissionPanel.done[1]);
        assertEquals(1, MissionPanel.done[2]);

        // Stage 1 unlocks tower type 4: the banner shows it and the unlock record gains it.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForStatus(battle, 17);
        int count = unlocks[unlocks.length - 1];
        unlocks[count] = 4;
        unlocks[unlocks.length - 1]++;
        assertArrayEquals(unlocks, GameManager.readSaveData());

        // Stage 2's intro text; stage and funds (800 + 100 for the objective met) are saved.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(TextScrollScreen.class, 1, 20000);
        assertEquals(2, RecordStoreUtil.readByte("cangbai", 1));
        assertEquals(900, GameManager.funds);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(BattleScreen.class, 10, 60000);
        assertEquals(2, GameManager.getStage());
        assertArrayEquals(ImageUtil.readTable(this, "/2.stage", 4), StageRunner.stageData);
    }
}
