package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 6: endless mode is refused with a popup before the campaign is done; then its waves start
 * over endlessly, kills are counted and a better count is saved as the best.
 */
public class EndlessTest {
    @Test
    public void refusedThenEndlessWavesKillsAndBest() throws Exception {
        MainMenuScreen menu = Phone.toMainMenu();
        Field popup = Phone.field(MainMenuScreen.class, "subScreen");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertNotNull("the refusal popup", popup.get(menu));
        Phone.press(Phone.SELECT);
        assertNull(popup.get(menu));
        assertSame(menu, Phone.scene());

        // The refusal read the stage, so the store exists and saveStage's value is kept.
        GameManager.saveStage(6);
        Phone.press(Phone.SELECT);
        final BattleScreen battle = (BattleScreen) Phone.waitForScene(BattleScreen.class, 21, 60000);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(BattleScreen.class, 1, 5000);

        // Kill the soldiers as they come. A hint dialog (the first soldier opens one, as the kill
        // count 0 equals the best 0) is read to its end with the select key.
        final GameManager game = GameManager.instance;
        Phone.waitFor("three kills", new Phone.Condition() {
            public boolean holds() throws Exception {
                if (battle.status == 10) {
                    GameCanvas.instance.keyPressed(Phone.SELECT);
                    return false;
                }
                for (int i = 0; i < game.soldiers.count && game.stageRunner.killCount < 3; i++) {
                    Soldier soldier = (Soldier) game.soldiers.get(i);
                    if (soldier != null && !soldier.dead) {
                        soldier.takeDamage(soldier.health);
                    }
                }
                return game.stageRunner.killCount == 3;
            }
        }, 60000);
        Phone.waitForScene(BattleScreen.class, 1, 5000);

        // Once every row has spawned, the rows start over one wave higher, with doubled health and
        // maximum health.
        Phone.allRowsOut();
        final Field wave = Phone.field(StageRunner.class, "waveLevel");
        Phone.waitFor("a soldier of the second wave", new Phone.Condition() {
            public boolean holds() throws Exception {
                for (int i = 0; i < game.soldiers.count; i++) {
                    Soldier soldier = (Soldier) game.soldiers.get(i);
                    if (soldier != null && soldier.health == soldier.maxHealth
                            && soldier.maxHealth == 2 * StageRunner.stageData[soldier.row][3]) {
                        return wave.getInt(game.stageRunner) == 1 && soldier.row == 0;
                    }
                }
                return false;
            }
        }, 20000);

        // Defeat saves the kill count as the new best, little-endian in record 4.
        game.lives = 0;
        game.gameOverCheck();
        Phone.waitForScene(BattleScreen.class, 4, 5000);
        assertEquals(3, GameManager.readBestScore());
        assertArrayEquals(new byte[] { 3, 0, 0, 0 }, RecordStoreUtil.readRecord("cangbai", 4));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScene(MainMenuScreen.class, 1, 20000);
    }
}
