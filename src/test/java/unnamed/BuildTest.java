/*
 * Drives one build through key presses on stage 1: SELECT opens the build menu (status 2), two
 * RIGHT presses pick tower type 2, SELECT is refused while funds are one short and moves to
 * placing (status 3) at 800, SELECT on the start cell shows a dialog and builds nothing, and a
 * cell one UP away takes the tower, charges its first build cost and returns to status 1.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 8: build menu, choose a type, place on a valid cell (cost charged), refused on an invalid cell, refused when too dear. */
public class BuildTest {
    @Test
    public void buildMenuPlacesAndRefuses() throws Exception {
        Phone.start();
        BattleScreen battle = Phone.toBattle(1);
        GameManager game = GameManager.instance;
        // The cursor starts on the stage's start cell, which takes no tower.
        Phone.press(Phone.SELECT);
        assertEquals(2, battle.status);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Tower preview = game.buildMenu.getSelectedTower();
        assertEquals(2, preview.towerType);

        // One below buildCosts[0], the amount the last check says is charged, so the menu must
        // refuse.
        GameManager.funds = preview.buildCosts[0] - 1;
        Phone.press(Phone.SELECT);
        assertEquals(2, battle.status);
        GameManager.funds = 800;
        Phone.press(Phone.SELECT);
        assertEquals(3, battle.status);

        Phone.press(Phone.SELECT);
        assertNotNull(Phone.field(BattleScreen.class, "dialogBox").get(battle));
        assertEquals(0, game.towers.count);
        Phone.press(Phone.SELECT);
        assertNull(Phone.field(BattleScreen.class, "dialogBox").get(battle));
        assertEquals(3, battle.status);

        Phone.press(Phone.UP);
        // Read before SELECT, because the built tower's first grid cell must equal this cursor
        // cell.
        int[] cell = game.map.getCursorCell();
        Phone.press(Phone.SELECT);
        assertEquals(1, battle.status);
        assertEquals(1, game.towers.count);
        Tower built = (Tower) game.towers.get(0);
        assertEquals(2, built.towerType);
        assertArrayEquals(cell, new int[] { built.gridX[0], built.gridY[0] });
        assertEquals(800 - preview.buildCosts[0], GameManager.funds);
    }
}
