package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: the scripted events of stages 0, 2, 4 and 5 (tower and soldier triggers, StageRunner
 * hints, StageScene's map changes and animations) change the map, save their flag and tell the
 * story.
 */
public class StageEventsTest {
    @BeforeClass
    public static void menu() throws Exception {
        Phone.toMainMenu();
    }

    private static int[] cell(int[] pixel) {
        return GameManager.instance.map.pixelToCell(pixel[0], pixel[1]);
    }

    /** Builds a tower at the cursor as the build menu does and starts its upgrade to the level after the given one. */
    private static Tower upgrading(int type, int level) {
        BattleMap map = GameManager.instance.map;
        int[] pixel = map.getCursorPixel();
        Tower tower = new Tower(new Point(pixel[0], pixel[1]), type);
        tower.sprite.setSequence(0);
        tower.place();
        tower.level = level;
        tower.startUpgrade();
        return tower;
    }

    @Test
    public void stageZeroLightningClearsTheBridge() throws Exception {
        BattleScreen battle = Phone.toBattle(0);
        BattleMap map = GameManager.instance.map;
        Phone.firstOfRow(0);
        // A catapult reaching level 3 calls the lightning down on the bridge.
        upgrading(1, 1);
        Phone.closeDialog(battle);
        assertEquals(1, GameManager.readProgress()[1]);
        for (int i = 0; i < StageScene.lightCells.length; i++) {
            int[] c = cell(StageScene.lightCells[i]);
            assertNull(map.extraData[c[0]][c[1]]);
        }
        int[] c = cell(new int[] { 492, 334 });
        assertEquals(4, map.terrain[c[0]][c[1]]);
        assertNull(GameManager.instance.stageScene);
        assertEquals(18, battle.status);
    }

    @Test
    public void stageTwoSoldierSetsTheBridgeOnFire() throws Exception {
        BattleScreen battle = Phone.toBattle(2);
        BattleMap map = GameManager.instance.map;
        Soldier soldier = Phone.firstOfRow(3);
        soldier.takeDamage(soldier.health);
        Phone.waitForStatus(battle, 10);
        assertEquals(1, GameManager.readProgress()[7]);
        for (int i = 0; i < StageScene.fireCells.length; i++) {
            int[] c = cell(StageScene.fireCells[i]);
            assertNull(map.extraData[c[0]][c[1]]);
            assertEquals(41, map.tileData[c[0]][c[1]][i % 3 == 2 ? 2 : 3]);
            assertEquals(i < 3 ? 4 : 3, map.terrain[c[0]][c[1]]);
        }
        Phone.closeDialog(battle);
        assertEquals(18, battle.status);
    }

    @Test
    public void stageFourSoldierClosesTwoSpawnPoints() throws Exception {
        BattleScreen battle = Phone.toBattle(4);
        BattleMap map = GameManager.instance.map;
        int spawns = map.spawnCount;
        Soldier soldier = Phone.firstOfRow(7);
        // Row 7's first soldier brings a hint.
        Phone.closeDialog(battle);
        assertEquals(1, battle.status);
        soldier.takeDamage(soldier.health);
        Phone.waitForStatus(battle, 10);
        assertEquals(1, GameManager.readProgress()[14]);
        assertEquals(spawns - 2, map.spawnCount);
        for (int i = 0; i < map.spawnCount; i++) {
            for (int k = 0; k < StageScene.removeCells.length; k++) {
                int[] c = cell(StageScene.removeCells[k]);
                assertEquals(false, c[0] == map.spawnCells[i][0] && c[1] == map.spawnCells[i][1]);
            }
        }
        Phone.closeDialog(battle);
        assertEquals(18, battle.status);
    }

    @Test
    public void stageFiveBridgeRisesAndTheSkillBreaksIt() throws Exception {
        BattleScreen battle = Phone.toBattle(5);
        BattleMap map = GameManager.instance.map;
        // Row 3's hint raises the bridge.
        Phone.firstOfRow(3);
        Phone.waitForStatus(battle, 10);
        for (int i = 0; i < StageScene.trapCells.length; i++) {
            int[] c = cell(StageScene.trapCells[i]);
            assertEquals(i % 2 == 0 ? 3 : 4, map.terrain[c[0]][c[1]]);
            assertEquals(4, map.extraData[c[0]][c[1]][0]);
        }
        Phone.closeDialog(battle);
        assertEquals(1, battle.status);

        // Towers of types 1 and 4 at the top level call the skill down on it (once row 3 is out,
        // as its hint would raise the bridge again).
        Phone.firstOfRow(4);
        upgrading(1, 3);
        upgrading(4, 3);
        Phone.waitFor("the skill scene", new Phone.Condition() {
            public boolean holds() {
                return GameManager.instance.stageScene != null;
            }
        }, 20000);
        Phone.closeDialog(battle);
        for (int i = 0; i < StageScene.trapCells.length; i++) {
            int[] c = cell(StageScene.trapCells[i]);
            assertNull(map.extraData[c[0]][c[1]]);
        }
        assertNull(GameManager.instance.stageScene);
        assertEquals(true, Tower.rewardGranted);
        assertEquals(1, battle.status);
    }
}
