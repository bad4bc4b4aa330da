package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: towers fire, bullets hit, soldiers die and pay their reward. */
public class FightTest {
    @Test
    public void towersShootSoldiersDead() throws Exception {
        Phone.start();
        Phone.toBattle(1);
        final GameManager game = GameManager.instance;
        // Four archer towers beside the longest stretch of road one tower covers.
        int[][] cells = { { 44, 10 }, { 45, 10 }, { 44, 9 }, { 43, 10 } };
        for (int i = 0; i < cells.length; i++) {
            game.map.moveCursor(cells[i][0], cells[i][1]);
            Phone.press(Phone.SELECT);
            Phone.press(Phone.SELECT);
            Phone.press(Phone.SELECT);
        }
        assertEquals(4, game.objects.count);
        final int funds = GameManager.limit;
        assertEquals(400, funds);

        final Soldier[] dead = new Soldier[1];
        final Bullet[] shot = new Bullet[1];
        Phone.waitFor("a bullet", new Phone.Condition() {
            public boolean holds() {
                shot[0] = (Bullet) game.actors.get(0);
                return shot[0] != null;
            }
        }, 25000);
        assertEquals(0, shot[0].stage.towerType);
        assertTrue(game.effectObjects.count > 0);
        Phone.waitFor("a soldier's death", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < game.effectObjects.count; i++) {
                    Soldier soldier = (Soldier) game.effectObjects.get(i);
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
        assertTrue(GameManager.limit >= funds + first.reward);
        Phone.waitFor("the dead soldier leaving the field", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < game.effectObjects.count; i++) {
                    if (game.effectObjects.get(i) == first) {
                        return false;
                    }
                }
                return true;
            }
        }, 10000);
    }
}
