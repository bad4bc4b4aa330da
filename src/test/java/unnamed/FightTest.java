package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: towers fire, bullets hit, soldiers die and pay their reward; hidden soldiers need the totem, fliers a catapult. */
public class FightTest {
    @Test
    public void towersShootSoldiersDead() throws Exception {
        Phone.start();
        Phone.toBattle(1);
        final GameManager game = GameManager.instance;
        // Four archer towers beside the longest stretch of road one tower covers.
        int[][] cells = { { 44, 10 }, { 45, 10 }, { 44, 9 }, { 43, 10 } };
        for (int i = 0; i < cells.length; i++) {
            build(cells[i], 0);
        }
        assertEquals(4, game.towers.count);
        final int funds = GameManager.funds;
        assertEquals(400, funds);

        final Soldier[] dead = new Soldier[1];
        final Bullet[] shot = new Bullet[1];
        Phone.waitFor("a bullet", new Phone.Condition() {
            public boolean holds() {
                shot[0] = (Bullet) game.bullets.get(0);
                return shot[0] != null;
            }
        }, 25000);
        assertEquals(0, shot[0].tower.towerType);
        assertTrue(game.soldiers.count > 0);
        Phone.waitFor("a soldier's death", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < game.soldiers.count; i++) {
                    Soldier soldier = (Soldier) game.soldiers.get(i);
                    if (soldier.dead) {
                        dead[0] = soldier;
                    }
                }
                return dead[0] != null;
            }
        }, 15000);
        final Soldier first = dead[0];
        assertEquals(0, first.health);
        assertEquals(5, game.lives);
        assertTrue(GameManager.funds >= funds + first.reward);
        Phone.waitFor("the dead soldier leaving the field", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < game.soldiers.count; i++) {
                    if (game.soldiers.get(i) == first) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);

        // Clearing stage 1 adds the totem (type 4) to the build menu's last slot.
        byte[] unlocks = GameManager.readSaveData();
        unlocks[unlocks[unlocks.length - 1]++] = 4;
        GameManager.writeSaveData(unlocks);
        BattleScreen battle = Phone.toBattle(2);
        final GameManager stageTwo = GameManager.instance;
        build(new int[] { 23, 6 }, 0);
        final Tower archer = (Tower) stageTwo.towers.get(0);

        // Row 5 sends the assassins: hidden, and the dialog says so.
        final Soldier assassin = Phone.firstOfRow(5);
        assertTrue(assassin.hidden);
        Phone.closeDialog(battle);
        ignores(archer, assassin);
        assertEquals(0, stageTwo.bullets.count);

        // A totem beside the archer reveals them as it holds them, and the archer then shoots.
        build(new int[] { 22, 7 }, 1);
        assertEquals(2, stageTwo.towers.count);
        Phone.waitFor("the archer aiming at an assassin", new Phone.Condition() {
            public boolean holds() {
                return archer.target != null;
            }
        }, 20000);
        assertEquals(6, archer.target.type);
        assertTrue(archer.target.health < archer.target.maxHealth);

        // Stage 0's row 5 sends fliers: an archer under their line lets them pass, catapults
        // (slot 2) bring them down. The stage begins with 800, as it does after a quit.
        GameManager.funds = 800;
        battle = Phone.toBattle(0);
        final GameManager stageZero = GameManager.instance;
        build(new int[] { 30, 8 }, 0);
        Tower bow = (Tower) stageZero.towers.get(0);
        build(new int[] { 34, 10 }, 4);
        build(new int[] { 36, 11 }, 0);
        build(new int[] { 38, 11 }, 0);
        assertEquals(2, ((Tower) stageZero.towers.get(3)).towerType);
        final Soldier flier = Phone.firstOfRow(5);
        assertEquals(2, flier.mode);
        Phone.closeDialog(battle);
        ignores(bow, flier);
        final int before = GameManager.funds;
        Phone.waitFor("the flier shot down", new Phone.Condition() {
            public boolean holds() {
                return flier.dead;
            }
        }, 30000);
        assertEquals(before + flier.reward, GameManager.funds);
    }

    /** Waits for the soldier in the tower's range and checks that the tower, a second later, still aims at nothing. */
    private static void ignores(final Tower tower, final Soldier soldier) throws Exception {
        Phone.waitFor("the soldier in the tower's range", new Phone.Condition() {
            public boolean holds() {
                return tower.distanceSqTo(soldier) >= 0;
            }
        }, 20000);
        Thread.sleep(1000);
        assertNull(tower.target);
    }

    /** Builds the tower in the given build-menu slot at the cell, with the keys a player uses. */
    private static void build(int[] cell, int slotsLeft) throws Exception {
        GameManager.instance.map.moveCursor(cell[0], cell[1]);
        Phone.press(Phone.SELECT);
        for (int i = 0; i < slotsLeft; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
    }
}
