/*
 * Checks battle rules on one stage-1 battle that is set up once, with the game paused and the wave
 * runner stopped, so the tests themselves drive every update. Before each test the towers,
 * soldiers and bullets are cleared, so the tests share the map but not its actors. Soldiers are
 * placed at pixel offsets from the first spawn point, which also holds most of the towers. The
 * tests that need a live thread (the wave runner, the updater) start it only briefly and stop it
 * in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the battle jobs rest on, on one paused stage-1 battle: costs and refunds, targeting,
 * wave rows, lives and defeat, bullet reuse.
 */
public class TowerRulesTest {
    /**
     * Shared by every test; spawn is the x, y pixel of the first spawn point.
     */
    private static GameManager game;
    private static int[] spawn;

    @BeforeClass
    public static void pausedBattle() throws Exception {
        Phone.start();
        Phone.toBattle(1);
        game = GameManager.instance;
        game.pause();
        // With the runner stopped no waves arrive; only spentBulletsAreReused unpauses the
        // updater, so the other tests move actors by calling update themselves.
        game.stageRunner.running = false;
        spawn = game.map.getSpawnPositions()[0];
    }

    @Before
    public void emptyField() {
        EntityList[] lists = { game.towers, game.soldiers, game.bullets };
        for (int i = 0; i < lists.length; i++) {
            // Takes element 0 until count is 0, so no index can run past a list that shrinks.
            while (lists[i].count > 0) {
                lists[i].remove(lists[i].get(0));
            }
        }
    }

    /** A soldier made as the wave runner makes one, moved dx, dy from the spawn point and hidden from the screen. */
    private static Soldier soldier(int dx, int dy, int health) {
        Soldier s = new Soldier(new Point(spawn[0], spawn[1]), 0);
        s.frameInterval = 1;
        s.baseSpeed = 1;
        s.health = s.maxHealth = health;
        s.setX(spawn[0] + dx);
        s.setY(spawn[1] + dy);
        // Added straight to the soldier list, so towers can find it without any wave being run.
        s.active = false;
        game.soldiers.add(s);
        return s;
    }

    @Test
    public void costsAndRefunds() throws Exception {
        Tower tower = new Tower(new Point(spawn[0], spawn[1]), 0);
        // canAfford holds at exactly the build cost and fails one below it, so the comparison is
        // inclusive.
        GameManager.funds = tower.buildCosts[0];
        assertTrue(GameManager.canAfford(tower));
        GameManager.funds = tower.buildCosts[0] - 1;
        assertFalse(GameManager.canAfford(tower));

        GameManager.funds = 1000;
        tower.sprite.setSequence(0);
        tower.place();
        // Placing the tower and starting two upgrades together take buildCosts[0] + buildCosts[1]
        // from the 1000 set above.
        tower.startUpgrade();
        tower.startUpgrade();
        assertEquals(1000 - tower.buildCosts[0] - tower.buildCosts[1], GameManager.funds);

        // Each level refunds half its build cost by integer division; a cost of 75 would give back
        // 37.
        for (int level = 0; level <= 4; level++) {
            tower.level = level;
            GameManager.funds = 0;
            tower.sell();
            assertEquals(tower.buildCosts[level] / 2, GameManager.funds);
        }
        // Any sell after the first leaves the list empty, as the tower was placed only once.
        assertEquals(0, game.towers.count);
    }

    @Test
    public void towersPickTheirTargets() throws Exception {
        // Offsets 5, 10, 25, 40 and 60: the hidden soldier is skipped, so nearest gives a (10),
        // strongest gives b (health 90), and weakest gives c (health 10), because far, with health
        // 1, is out of range.
        Soldier hidden = soldier(5, 0, 1000);
        hidden.hidden = true;
        Soldier a = soldier(10, 0, 30);
        Soldier b = soldier(25, 0, 90);
        Soldier c = soldier(40, 0, 10);
        Soldier far = soldier(60, 0, 1);
        Tower tower = new Tower(new Point(spawn[0], spawn[1]), 0);
        tower.acquireNearestTarget();
        assertSame(a, tower.target);
        // Reset first, because each acquire call keeps a current target that is alive and in
        // range.
        tower.target = null;
        tower.acquireStrongestTarget();
        assertSame(b, tower.target);
        tower.target = null;
        tower.acquireWeakestTarget();
        assertSame(c, tower.target);

        // A live target in range is kept; one that leaves range or dies is replaced.
        tower.acquireNearestTarget();
        // c is kept even though a is nearer.
        assertSame(c, tower.target);
        // At offset 70, c is out of range, as far is at 60.
        c.setX(spawn[0] + 70);
        tower.acquireNearestTarget();
        assertSame(a, tower.target);
        // a was the current target; once dead it is dropped, and b, the strongest left, takes its
        // place.
        a.dead = true;
        tower.acquireStrongestTarget();
        assertSame(b, tower.target);

        // The slowing totems keep every soldier in range in a list instead.
        int[] totems = { 1, 4, 5 };
        // Types 1, 4 and 5 leave target null and list the soldiers in range; type 4 also lists the
        // hidden soldier, while the other two are checked with b.
        for (int i = 0; i < totems.length; i++) {
            Tower totem = new Tower(new Point(spawn[0], spawn[1]), totems[i]);
            totem.acquireWeakestTarget();
            assertNull(totem.target);
            assertTrue(totem.indexOfTarget(totems[i] == 4 ? hidden : b) >= 0);
            assertEquals(-1, totem.indexOfTarget(far));
        }
    }

    @Test
    public void wavesFollowTheirRows() throws Exception {
        int[][] real = StageRunner.stageData;
        // The stage's table is replaced with two rows, and the real one is restored in finally
        // even if the wait times out, since later tests read StageRunner.stageData.
        final StageRunner runner = new StageRunner(1);
        // start second, type, count, health, frame interval, speed, reward
        int[][] rows = { { 0, 3, 2, 70, 1, 4, 12 }, { 1, 4, 2, 90, 2, 2, 20 } };
        // Expected soldier mode per row: mode 0 for row 0 and mode 1 for row 1.
        int[] modes = { 0, 1 };
        StageRunner.stageData = rows;
        try {
            runner.start();
            Phone.waitFor("both test rows", new Phone.Condition() {
                public boolean holds() {
                    return runner.currentRow >= 2;
                }
            }, 15000);
        } finally {
            // Setting both flags stops the runner's thread after the two rows are done.
            runner.paused = true;
            runner.running = false;
            StageRunner.stageData = real;
        }
        // The runner's thread sees the flags within one 70 ms tick.
        Thread.sleep(300);
        assertEquals(2, runner.currentRow);
        assertEquals(4, game.soldiers.count);
        // Soldier i belongs to row i / 2 and is number i % 2 in it; soldier 3, for example, is row
        // 1's second, with type 4, health 90, interval 2, speed 2 and reward 20.
        for (int i = 0; i < 4; i++) {
            Soldier s = (Soldier) game.soldiers.get(i);
            int[] row = rows[i / 2];
            assertEquals(i / 2, s.row);
            assertEquals(i % 2, s.numberInRow);
            assertEquals(row[1], s.type);
            assertEquals(row[3], s.health);
            assertEquals(row[4], s.frameInterval);
            assertEquals(row[5], s.baseSpeed);
            assertEquals(row[6], s.reward);
            assertEquals(modes[i / 2], s.mode);
        }
    }

    @Test
    public void fliersCostLivesUntilDefeat() throws Exception {
        BattleScreen battle = game.hud;
        byte[] progress = GameManager.readProgress();
        // Set to 1 so that clearing them on defeat can be seen.
        progress[4] = progress[5] = 1;
        GameManager.writeProgress(progress);
        game.lives = 2;
        // The exit is the pixel of the first special cell.
        int[] exit = game.map.cellToPixel(game.map.specialCells[0][0], game.map.specialCells[0][1]);
        Soldier flier = soldier(0, 0, 10);
        flier.mode = 2;
        // At 15 px left of the exit the flier is not counted; at (+14, −14) it is counted: lives
        // drop from 2 to 1 and the flier is removed.
        flier.setX(exit[0] - 15);
        flier.setY(exit[1]);
        flier.update();
        assertEquals(2, game.lives);
        assertFalse(flier.removed);
        flier.setX(exit[0] + 14);
        flier.setY(exit[1] - 14);
        flier.update();
        assertEquals(1, game.lives);
        assertTrue(flier.removed);

        // Each step away from the exit checks the lives left.
        Soldier next = soldier(0, 0, 10);
        next.mode = 2;
        // With 1 life left this update leaves the battle running in status 1.
        next.update();
        assertEquals(1, battle.status);
        GameManager.funds = 123;
        game.lives = 0;
        // With 0 lives the update switches to status 4, resets funds from 123 to 800 and clears
        // progress bytes 4 and 5.
        next.update();
        assertEquals(4, battle.status);
        assertEquals(800, GameManager.funds);
        progress = GameManager.readProgress();
        assertEquals(0, progress[4]);
        assertEquals(0, progress[5]);
    }

    @Test
    public void hitsLandAndTheirEffectsEnd() throws Exception {
        // An arrow that ends a tick one step below a standing target still lands on it.
        Tower archer = new Tower(new Point(spawn[0], spawn[1]), 0);
        Soldier target = soldier(10, 0, 1000);
        Bullet arrow = ActorPool.obtain(archer, target, 10);
        arrow.setX(target.position.x);
        // The arrow starts one bullet-speed step below the target, and one update brings it to the
        // target's y.
        arrow.setY(target.position.y + Tower.towerTable[0][Tower.colBulletSpeed]);
        arrow.update();
        assertEquals(target.position.y, arrow.position.y);

        // A slowing totem's hit halves the speed, once, until the totem drops the soldier.
        int full = StageRunner.stageData[target.row][5];
        target.baseSpeed = full;
        Tower totem = new Tower(new Point(spawn[0], spawn[1]), 1);
        totem.acquireNearestTarget();
        Bullet slow = ActorPool.obtain(totem, target, 10);
        // At most 100 updates, stopping as soon as the speed changes.
        for (int i = 0; i < 100 && target.baseSpeed == full; i++) {
            slow.update();
        }
        assertEquals(full / 2, target.baseSpeed);
        int health = target.health;
        // A later hit neither halves the speed again nor takes health, and the bullet stays in
        // play.
        slow.update();
        assertFalse(slow.removed);
        assertEquals(health, target.health);
        // At 200 px away the re-acquire drops the soldier, so the next update restores full speed
        // and removes the bullet.
        target.setX(spawn[0] + 200);
        totem.acquireNearestTarget();
        slow.update();
        assertEquals(full, target.baseSpeed);
        assertTrue(slow.removed);

        // A second damage-over-time effect runs its full amount too.
        target.setX(spawn[0] + 10);
        // Each pass burns for 50, bounded at 40 updates, so after pass 2 health has dropped by
        // 100.
        for (int effect = 1; effect <= 2; effect++) {
            target.burning = true;
            target.burnDamage = 50;
            for (int i = 0; i < 40 && target.burning; i++) {
                target.update();
            }
            assertEquals(health - 50 * effect, target.health);
        }
    }

    @Test
    public void spentBulletsAreReused() throws Exception {
        Tower tower = new Tower(new Point(spawn[0], spawn[1]), 0);
        tower.level = 0;
        Soldier target = soldier(10, 0, 10);
        // Once the updater drops the spent bullets, the pool count comes back to this value.
        int inUse = ActorPool.count;
        Bullet first = ActorPool.obtain(tower, target, 10);
        Bullet second = ActorPool.obtain(tower, target, 10);
        // Marked removed before they are added, so the updater drops them on its next pass.
        first.removed = second.removed = true;
        game.bullets.add(first);
        game.bullets.add(second);
        // The updater is read by reflection, unpaused only inside try and paused again in finally.
        UpdateThread updater = (UpdateThread) Phone.field(GameManager.class, "updater").get(game);
        updater.paused = false;
        try {
            Phone.waitFor("the spent bullets dropped", new Phone.Condition() {
                public boolean holds() {
                    return game.bullets.count == 0;
                }
            }, 10000);
        } finally {
            updater.paused = true;
        }
        assertEquals(inUse, ActorPool.count);
        Bullet next = ActorPool.obtain(tower, target, 10);
        // The next obtain hands back one of the spent bullets, reset to not removed.
        assertTrue(next == first || next == second);
        assertFalse(next.removed);
    }
}
