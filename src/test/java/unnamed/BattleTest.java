package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: waves spawn and walk to the exit; each soldier reaching it costs a life; no lives left gives the defeat screen (retry), even when the last soldier, walking or flying, takes the last life. */
public class BattleTest {
    @Test
    public void soldiersReachTheExitUntilDefeat() throws Exception {
        Phone.start();
        final BattleScreen battle = Phone.toBattle(1);
        final GameManager game = GameManager.instance;
        BattleMap map = game.map;
        assertEquals(5, game.lives);

        Phone.waitFor("the first soldier", new Phone.Condition() {
            public boolean holds() {
                return game.soldiers.count > 0;
            }
        }, 15000);
        final Soldier first = (Soldier) game.soldiers.get(0);
        assertArrayEquals(map.getSpawnPositions()[0], new int[] { first.position.x, first.position.y });
        assertEquals(StageRunner.stageData[0][3], first.health);

        Phone.waitFor("the first soldier at the exit", new Phone.Condition() {
            public boolean holds() {
                return first.removed;
            }
        }, 20000);
        assertArrayEquals(map.specialCells[0], map.pixelToCell(first.position.x, first.position.y));
        assertTrue(game.lives <= 4);
        assertEquals(1, battle.status);

        // The stage's last soldier taking the last life is a defeat, not a stage won.
        lastLifeTakenBy(Phone.firstOfRow(StageRunner.stageData.length - 1));

        Phone.press(Phone.LEFT_SOFT);
        BattleScreen retry = (BattleScreen) Phone.waitForScene(BattleScreen.class, 12, 20000);
        assertNotSame(battle, retry);
        assertEquals(1, GameManager.getStage());
        assertEquals(5, GameManager.instance.lives);
        assertEquals(800, GameManager.funds);
    }

    @Test
    public void flierTakingTheLastLifeIsADefeat() throws Exception {
        Phone.start();
        Phone.toBattle(1);
        GameManager game = GameManager.instance;
        // Row 1 sends fliers; the first, near the exit, is made the stage's last soldier.
        Soldier flier = Phone.firstOfRow(1);
        assertEquals(2, flier.mode);
        Phone.allRowsOut();
        int[] exit = game.map.cellToPixel(game.map.specialCells[0][0], game.map.specialCells[0][1]);
        flier.setX(exit[0] - 30);
        lastLifeTakenBy(flier);
    }

    /** Leaves only the soldier on the field with one life left, and waits for the defeat it brings at the exit. */
    private static void lastLifeTakenBy(Soldier last) throws Exception {
        GameManager game = GameManager.instance;
        for (int i = 0; i < game.soldiers.count; i++) {
            if (game.soldiers.get(i) != last) {
                game.soldiers.get(i).removed = true;
            }
        }
        game.lives = 1;
        Phone.waitForScene(BattleScreen.class, 4, 30000);
        assertTrue(last.removed);
        assertEquals(0, GameManager.readProgress()[3]);
        assertTrue(game.lives <= 0);
        assertTrue(game.stageRunner.paused);
    }
}
