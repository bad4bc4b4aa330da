/*
 * Runs battle logic on its own thread, which the constructor starts. Every 100 ms it runs one
 * pass, unless it is paused here, the canvas is paused, the map view is moving or no GameManager
 * instance exists. In each pass every tower picks a target by its targetMode and updates, every
 * bullet updates, and then finished bullets and dead towers are removed. GameManager.dispose ends
 * the loop by clearing the volatile running flag.
 */
package unnamed;

/**
 * 战斗逻辑更新执行单元。
 */
public final class UpdateThread implements Runnable {
    private int tick;
    public boolean paused;
    public volatile boolean running = true;

    private static int sleepMillis = 100;

    /**
     * 构造并启动更新线程。
     */
    public UpdateThread() {
        new Thread(this).start();
    }

    /**
     * 线程主循环，驱动战斗对象更新。
     */
    public final void run() {
        int i;
        while (running) {
            try {
                Thread.sleep(sleepMillis);
                if (!paused && !GameCanvas.instance.isPaused
                        && !BattleMap.viewMoving && GameManager.instance != null) {
                    Actor entity;
                    EntityList towers = GameManager.instance.towers;
                    for (i = 0; i < towers.count; i++) {
                        Tower tower = (Tower) towers.get(i);
                        // Modes 0, 1 and 2 pick the nearest, strongest and weakest target. Any
                        // other mode skips targeting, but the tower still updates.
                        if (tower.targetMode == 0)
                            tower.acquireNearestTarget();
                        else if (tower.targetMode == 1)
                            tower.acquireStrongestTarget();
                        else if (tower.targetMode == 2)
                            tower.acquireWeakestTarget();
                        tower.update();
                    }
                    // All bullets update before the removed pass walks the same list.
                    EntityList bullets = GameManager.instance.bullets;
                    for (i = 0; i < bullets.count; i++)
                        ((Bullet) bullets.get(i)).update();
                    EntityList bulletsToSweep = GameManager.instance.bullets;
                    for (i = 0; i < bulletsToSweep.count; i++)
                        if ((entity = bulletsToSweep.get(i)).removed) {
                            Bullet bullet = (Bullet) entity;
                            // 将失效对象换到池尾并缩减池大小
                            for (int j = 0; j < ActorPool.count; j++)
                                if (bullet == ActorPool.pool[j]) {
                                    // For example, with count 5 and the bullet at slot 1, slots 1
                                    // and 4 swap and count drops to 4, keeping pooled bullets in 0
                                    // to count - 1. The bullet's target and tower references are
                                    // then cleared.
                                    Bullet pooled = ActorPool.pool[j];
                                    ActorPool.pool[j] = ActorPool.pool[ActorPool.count - 1];
                                    ActorPool.pool[ActorPool.count - 1] = pooled;
                                    ActorPool.count--;
                                    pooled.target = null;
                                    pooled.tower = null;
                                    break;
                                }
                            bulletsToSweep.remove(entity);
                            // Stepping i back makes the loop check the same slot again after the
                            // removal.
                            i--;
                        }
                    EntityList towersToSweep = GameManager.instance.towers;
                    for (i = 0; i < towersToSweep.count; i++)
                        if ((entity = towersToSweep.get(i)).dead) {
                            towersToSweep.remove(entity);
                            i--;
                        }
                    // tick counts only the passes that actually ran.
                    tick++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
