/*
 * Runs spawning and soldier updates on a thread of its own, one tick every 70 ms, driven by a
 * per-stage table read in the constructor. Each live tick drops soldiers marked removed and frees
 * the sprite images of soldier types no longer on the field. It then spawns from the current table
 * row, updates every soldier and counts the tick. start must be called for the loop to begin, and
 * clearing running ends it. The table is static, so building a new runner replaces the data that
 * every runner reads.
 */
package unnamed;

// 控制关卡敌人生成顺序和流程
public final class StageRunner implements Runnable {

    public int currentRow;                   // 当前所在刷怪阶段
    private int unitsSpawned;                // 当前阶段已生成数量
    private int elapsedTicks;                // 已运行的时间片
    private int nextSpawnTick;               // 下一次生成的时间

    private boolean started;                 // 是否已启动
    public boolean paused;                   // 当前关卡暂停
    public boolean running = true;           // 刷兵线程循环开关
    public int killCount;                    // 第七关触发提示时比对的计数
    public boolean hintShown;                // 为真时第七关不触发提示
    private int waveLevel;                   // 第七关循环波次

    /**
     * Each row is one spawn phase: column 0 is the start second, 1 the soldier type, 2 how many to
     * spawn, 3 health, 4 frame interval, 5 base speed and 6 reward.
     */
    public static int[][] stageData;         // 关卡波次数据

    /**
     * With 70 ms ticks, 1000 / 70 = 14 ticks make one counted second in run.
     */
    private static int tickMillis = 70;      // 帧休眠时间

    public StageRunner(int stage) {
        // Stage 3, for example, reads the resource /3.stage. The soldier table is shared through
        // the static Soldier.spriteSpecs.
        stageData =
            ImageUtil.readTable(
                this, new StringBuffer().append("/").append(stage).append(".stage").toString(), 4);
        Soldier.spriteSpecs = ImageUtil.readTable(this, "/0.soldier", 4);
    }

    public final void start() {
        if (!this.started) {  // 防止重复启动
            this.started = true;
            new Thread(this).start();
        }
    }

    /**
     * Nothing advances while this runner or the game canvas is paused or the view is moving, so
     * elapsedTicks counts only live ticks. Any exception ends the loop and the thread.
     */
    public final void run() {
        try {
            while (this.running) {                                         // running 表示刷兵线程是否存活
                Thread.sleep(tickMillis);                             // 每次循环休眠 tickMillis 毫秒
                if (!this.paused && !GameCanvas.instance.isPaused && !BattleMap.viewMoving) {
                    EntityList soldiers = GameManager.instance.soldiers;
                    for (int i = 0; i < soldiers.count; i++) {                 // 移除已标记的对象
                        Actor soldier = soldiers.get(i);
                        if (soldier.removed) {
                            soldiers.remove(soldier);
                            // remove shifts the next soldier into slot i, so the index steps back
                            // to check that slot again.
                            i--;
                        }
                    }
                    soldiers = GameManager.instance.soldiers;   // 逐一查询兵种还存不存在
                    // Drops the image of each soldier type with no soldier left in soldiers.
                    // The casts require that list to hold only Soldier objects.
                    for (int i = 0; Soldier.sprites != null && i < Soldier.sprites.length; i++) {
                        if (Soldier.sprites[i] != null) {                       // 该兵种已无士兵在场时释放其图像
                            boolean typeUnused = true;
                            for (int j = 0; j < soldiers.count; j++) {
                                Soldier soldier = (Soldier)soldiers.get(j);
                                if (soldier.type == i) {
                                    typeUnused = false;
                                    break;
                                }
                            }
                            if (typeUnused) {
                                Soldier.sprites[i] = null;
                                System.gc();
                            }
                        }
                    }
                    spawn: {
                        // Past the last row, stages other than 6 stop spawning and unlock the
                        // stage once the field is empty, a check repeated on every tick. Stage 6
                        // restarts at row 0 and raises waveLevel.
                        if (this.currentRow >= stageData.length) {
                            if (GameManager.getStage() != 6) {               // 不是第七关：场上无士兵时结束关卡
                                GameManager manager = GameManager.instance;
                                if (manager.soldiers.count == 0) {
                                    manager.unlockStage();
                                }
                                break spawn;
                            } else {                                                         // 第七关永久刷怪
                                this.currentRow = 0;
                                this.waveLevel++;
                            }
                        }
                        // Integer division by 14: tick 139 is second 9 and tick 140 is second 10.
                        // Because the comparison below is strict, a row with start 0 opens at tick
                        // 14.
                        int elapsedSeconds = this.elapsedTicks / (1000 / tickMillis);       // 已经过的秒数
                        if (stageData[this.currentRow][0] < elapsedSeconds) {      // 阶段开始时间已过
                            // nextSpawnTick is not reset when a row ends, so the first soldier of
                            // a new row also waits out the last delay of the previous row.
                            if (this.elapsedTicks >= this.nextSpawnTick) {
                                int[][] spawnPositions = GameManager.instance.map.getSpawnPositions();
                                // The remainder keeps the sign of nextInt, so abs brings it into
                                // the range 0 to spawnCount - 1.
                                int spawnIndex = Math.abs(GameManager.instance.random.nextInt() % GameManager.instance.map.spawnCount);
                                // On stage 1, a type 2 soldier that draws spawn index 2 or 3 uses
                                // index 0 or 1 instead.
                                if (GameManager.getStage() == 1 && spawnIndex >= 2            // 第二关出生点设定
                                    && stageData[this.currentRow][1] == 2) {
                                    spawnIndex -= 2;
                                }
                                Point spawnPoint = new Point(spawnPositions[spawnIndex][0], spawnPositions[spawnIndex][1]);
                                // The soldier is built from the chosen spawn entry's first two
                                // values and the row's type column, then filled in from the
                                // remaining columns.
                                Soldier soldier = new Soldier(spawnPoint, stageData[this.currentRow][1]);
                                soldier.row = this.currentRow;
                                // numberInRow holds this soldier's sequence number within its row.
                                soldier.numberInRow = this.unitsSpawned;
                                soldier.baseSpeed = stageData[this.currentRow][5];
                                soldier.frameInterval = stageData[this.currentRow][4];
                                soldier.health = soldier.maxHealth = stageData[this.currentRow][3];
                                soldier.reward = stageData[this.currentRow][6];
                                // Each completed pass doubles health and adds 10 to the reward: at
                                // wave 3, health 50 becomes 400 and the reward rises by 30.
                                if (GameManager.getStage() == 6) {
                                    for (int wave = 0; wave < this.waveLevel; wave++) {
                                        soldier.health <<= 1;
                                        soldier.maxHealth <<= 1;
                                        soldier.reward += 10;
                                    }
                                }
                                soldier.mode = findMode(soldier.type);
                                // hidden indexes spriteSpecs by type directly, while findMode
                                // searches column 0 for the type.
                                soldier.hidden = Soldier.spriteSpecs[soldier.type][2] == 1;
                                // Delay to the next spawn. The division happens first: width
                                // 100, speed 3, interval 2 gives 33 * 2 = 66 ticks. A baseSpeed of
                                // 0 throws.
                                this.nextSpawnTick = this.elapsedTicks
                                    + soldier.position.width / soldier.baseSpeed
                                    * soldier.frameInterval;
                                GameManager.instance.soldiers.add(soldier);
                                // The branches below raise hud scene 10 when a given row produces
                                // its first soldier. For stages 0, 1 and 5, the map cursor cell is
                                // stored as the hud target first. On stage 0, every soldier of the
                                // last row triggers the scene, because that test ignores
                                // unitsSpawned.
                                if (GameManager.getStage() == 0) {
                                    if (this.currentRow == 4
                                        && this.unitsSpawned == 0) {
                                        GameManager.instance.hud.cursorTarget =
                                            GameManager.instance.map.getCursorCell();
                                        GameManager.instance.hud.setScene(10);
                                    } else if ((this.currentRow == 5
                                        && this.unitsSpawned == 0)
                                        || this.currentRow == stageData.length - 1) {
                                        GameManager.instance.hud.setScene(10);
                                    }
                                } else if (GameManager.getStage() == 1) {
                                    if (this.currentRow == 3
                                        && this.unitsSpawned == 0) {
                                        GameManager.instance.hud.cursorTarget =
                                            GameManager.instance.map.getCursorCell();
                                        GameManager.instance.hud.setScene(10);
                                    }
                                } else if (GameManager.getStage() == 2) {
                                    if (this.currentRow == 5
                                        && this.unitsSpawned == 0) {
                                        GameManager.instance.hud.setScene(10);
                                    }
                                } else if (GameManager.getStage() == 4) {
                                    if ((this.currentRow == 5
                                        && this.unitsSpawned == 0)
                                        || (this.currentRow == 7
                                        && this.unitsSpawned == 0)) {
                                        GameManager.instance.hud.setScene(10);
                                    }
                                } else if (GameManager.getStage() == 5) {
                                    if (this.currentRow == 3
                                        && this.unitsSpawned == 0) {
                                        GameManager.instance.hud.cursorTarget =
                                            GameManager.instance.map.getCursorCell();
                                        GameManager.instance.hud.setScene(10);
                                    }
                                } else if (GameManager.getStage() == 6
                                    && !this.hintShown) {
                                    // killCount is only read here. hintShown suppresses every
                                    // one of these hints.
                                    if (this.killCount == 15
                                        || this.killCount == 35
                                        || this.killCount == 57
                                        || this.killCount == 75
                                        || this.killCount == 100
                                        || this.killCount == 130
                                        || this.killCount == 171
                                        || this.killCount == 210
                                        || this.killCount == 228
                                        || this.killCount == GameManager.readBestScore()) {
                                        GameManager.instance.hud.setScene(10);
                                    }
                                }
                                this.unitsSpawned++;        // 当前阶段已生成兵数
                            }
                            // Checked on every live tick once the row has started, not only after
                            // a spawn, so the row advances on the tick its last soldier appears.
                            if (this.unitsSpawned >= stageData[this.currentRow][2]) { // 当前阶段兵总数
                                this.currentRow++;      // 索引到下一阶段
                                this.unitsSpawned = 0;  // 清空阶段数值
                            }
                        }
                    }
                    soldiers = GameManager.instance.soldiers;      // 逐个遍历士兵
                    // Runs after spawning, so a soldier added this tick is updated on the same
                    // tick.
                    for (int i = 0; i < soldiers.count; i++) {
                        Soldier soldier = (Soldier)soldiers.get(i);
                        soldier.update();  // 更新士兵
                    }
                    this.elapsedTicks++; // 时间片数自增1
                }
            }
            // Reached once running turns false, after which the thread ends.
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 在士兵数据表中查找第0列等于 type 的行，返回该行第1列的值；找不到返回0
    public static int findMode(int type) {
        // The first matching row wins, and later rows with the same type are never read.
        for (int i = 0; i < Soldier.spriteSpecs.length; i++) {
            if (Soldier.spriteSpecs[i][0] == type) {
                return Soldier.spriteSpecs[i][1];
            }
        }
        return 0;
    }
}
