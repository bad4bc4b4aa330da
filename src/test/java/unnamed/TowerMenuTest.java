package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 9: tower menu: upgrade (cost, wait, top-level and no-funds popups), targeting rule, sell with refund. */
public class TowerMenuTest {
    @Test
    public void upgradeTargetSell() throws Exception {
        Phone.start();
        final BattleScreen battle = Phone.toBattle(1);
        GameManager game = GameManager.instance;
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        final Tower tower = (Tower) game.towers.get(0);
        assertEquals(700, GameManager.funds);

        // Upgrade: the cost is shown, too little money opens a popup, then the upgrade is charged and takes its time.
        Phone.press(Phone.SELECT);
        assertEquals(9, battle.status);
        Phone.press(Phone.SELECT);
        assertEquals(1, game.towerMenu.mode);
        GameManager.funds = 99;
        Phone.press(Phone.SELECT);
        assertNotNull(game.towerMenu.popup);
        assertEquals(0, tower.state);
        Phone.press(Phone.SELECT);
        assertNull(game.towerMenu.popup);
        GameManager.funds = 700;
        Phone.press(Phone.SELECT);
        assertEquals(1, battle.status);
        assertEquals(2, tower.state);
        assertEquals(600, GameManager.funds);
        assertEquals(0, tower.level);
        Phone.waitFor("the upgrade", new Phone.Condition() {
            public boolean holds() {
                return tower.level == 1;
            }
        }, 10000);
        assertEquals(0, tower.state);

        // Targeting: the third entry of the ring; down picks the strongest soldier.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        assertEquals(2, game.towerMenu.mode);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, battle.status);
        assertEquals(1, tower.targetMode);

        // A tower at the top level only gets a popup.
        tower.level = 4;
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertNotNull(game.towerMenu.popup);
        assertEquals(0, game.towerMenu.mode);
        Phone.press(Phone.SELECT);
        assertNull(game.towerMenu.popup);

        // Sell: the second entry asks, yes refunds half the cost of the tower's level.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertNotNull(game.towerMenu.popup);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        assertEquals(1, battle.status);
        assertEquals(0, game.towers.count);
        assertEquals(600 + Tower.towerTable[0][Tower.colCost + 4] / 2, GameManager.funds);
    }
}
