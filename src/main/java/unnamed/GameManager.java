/*
 * Keeps one battle's shared state in a lazily built singleton, and stores game progress in the
 * "cangbai" record store. The constructor reads the current stage, builds the three entity lists,
 * and creates a StageRunner for that stage and an UpdateThread that starts running at once.
 * dispose stops both loops through their flags, clears static sprite caches and the bullet pool,
 * and drops the instance. The static save helpers create the store with defaults whenever it is
 * missing. They use record 1 for the stage byte, 2 for save data, 3 for per-stage progress and 4
 * for the best score.
 */
package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameManager {
    /**
     * The player's funds: building and upgrading spend them, selling and kills add to them.
     */
    public static int funds = 800;

    public BattleScreen hud;
    public BattleMap map;
    public Player buildMenu;
    public Level towerMenu;
    public StageScene stageScene;
    public EntityList towers, soldiers, bullets;
    public StageRunner stageRunner;
    public TutorialScreen tutorial;
    public MissionPanel missionPanel;
    public Random random;

    /**
     * 默认剩余生命值。
     */
    public int lives;

    public static GameManager instance;
    public boolean soundOn = true;
    /**
     * Cached current stage; -1 means it has not been read yet, so the next getStage call loads it
     * from record 1.
     */
    private static int stage = -1;
    private UpdateThread updater;

    private GameManager() {
        // The stage is read before the StageRunner is built, because the runner takes it.
        // UpdateThread starts in its own constructor, but its loop skips passes until getInstance
        // has stored this object in instance.
        lives = 5;
        stage = getStage();
        towers = new EntityList();
        soldiers = new EntityList();
        bullets = new EntityList();
        stageRunner = new StageRunner(stage);
        updater = new UpdateThread();
        random = new Random();
    }

    public final void loadStageMap() {
        // The map resource name follows the cached stage; for example, stage 2 loads "stage2.map".
        map = new BattleMap("stage" + stage + ".map", true);
    }

    public static void dispose() {
        // Threads see these flags only on their next pass. buildMenu and map must already be set, or
        // this throws.
        instance.updater.running = false;
        instance.stageRunner.running = false;
        Bullet.clearFrames();
        Soldier.sprites = null;
        Soldier.spriteSpecs = null;
        Soldier.deathSprite = null;
        Soldier.shadowImage = null;
        Tower.clearStaticCache();
        instance.buildMenu.reset();
        instance.map.release();
        // Resetting the stage cache and the pool makes the next getInstance reread the stage from
        // the store and start with an empty bullet pool.
        stage = -1;
        ActorPool.count = 0;
        ActorPool.pool = null;
        System.gc();
        instance = null;
        System.gc();
    }

    public static GameManager getInstance() {
        if (instance == null)
            instance = new GameManager();
        return instance;
    }

    /**
     * 暂停更新线程和关卡运行器。
     */
    public final void pause() {
        updater.paused = true;
        stageRunner.paused = true;
    }

    /**
     * 恢复更新线程和关卡运行器。
     */
    public final void resume() {
        updater.paused = false;
        stageRunner.paused = false;
    }

    public static boolean canAfford(Tower tower) {
        // True when the next level costs at most funds; buildCosts needs an entry at level
        // + 1.
        return tower.buildCosts[tower.level + 1] <= funds;
    }

    /**
     * 生命值耗尽时将界面切换到状态 4。
     */
    public final void gameOverCheck() {
        // The check uses <= so that lives which drop below zero in one step still end the game.
        if (lives <= 0)
            hud.setScene(4);
    }

    /**
     * 暂停关卡并更新当前关卡的存档进度。
     */
    public final void unlockStage() {
        pause();
        hud.nextScene = 5;
        hud.setScene(10);
        instance.stageRunner.running = false;
        byte[] progress = readProgress();
        // Progress holds three bytes per stage, starting at stage * 3, and the first of them is
        // set to 1. For stage 2 that is index 6, and the switch then adjusts indexes 7 and 8.
        progress[getStage() * 3] = 1;
        // Each case sets the two following bytes to 1 or 2 unless a byte already holds the other
        // value. For stage 1, index 4 becomes 1 unless it is 2, and index 5 becomes 2 unless it is
        // 1. Stages outside 0 to 5 only get their first byte set.
        switch (getStage()) {
            case 0:
            case 2:
            case 3:
                if (progress[getStage() * 3 + 1] != 1)
                    progress[getStage() * 3 + 1] = 2;
                if (progress[getStage() * 3 + 2] != 1)
                    progress[getStage() * 3 + 2] = 2;
                break;

            case 1:
            case 4:
                if (progress[getStage() * 3 + 1] != 2)
                    progress[getStage() * 3 + 1] = 1;
                if (progress[getStage() * 3 + 2] != 1)
                    progress[getStage() * 3 + 2] = 2;
                break;

            case 5:
                if (progress[getStage() * 3 + 1] != 1)
                    progress[getStage() * 3 + 1] = 2;
                if (progress[getStage() * 3 + 2] != 2)
                    progress[getStage() * 3 + 2] = 1;
                break;
        }
        writeProgress(progress);
    }

    public static byte[] readProgress() {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        // Returns record 3, the per-stage progress bytes that unlockStage edits and writes back.
        return RecordStoreUtil.readRecord("cangbai", 3);
    }

    public static void writeProgress(byte[] data) {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        RecordStoreUtil.writeRecord("cangbai", 3, data);
    }

    public static void saveStage(int stage) {
        // The cache is updated before the write, so getStage returns the new value even if the
        // write fails. The byte cast keeps only the low eight bits of stage.
        GameManager.stage = stage;
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        byte value = (byte) stage;
        try {
            RecordStore store = RecordStore.openRecordStore("cangbai", true);
            byte[] data = new byte[1];
            data[0] = value;
            try {
                store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStage() {
        // After the first read, every call returns the cached value without touching the store.
        if (stage != -1)
            return stage;
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        return stage = RecordStoreUtil.readByte("cangbai", 1);
    }

    public static byte[] readSaveData() {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        return RecordStoreUtil.readRecord("cangbai", 2);
    }

    public static void writeSaveData(byte[] data) {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        RecordStoreUtil.writeRecord("cangbai", 2, data);
    }

    public static int readBestScore() {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        return RecordStoreUtil.readScore("cangbai", 4);
    }

    public static void writeBestScore(int value) {
        if (!RecordStoreUtil.storeExists("cangbai"))
            initSaveData();
        try {
            // The store is opened without the create flag, relying on the existence check above.
            RecordStore store = RecordStore.openRecordStore("cangbai", false);
            byte[] data = new byte[4];
            // 小端序写入
            for (int i = 0; i < data.length; i++) {
                // For 300 (0x12C) this loop gives the bytes 0x2C, 0x01, 0, 0.
                data[i] = (byte) (value >> (i << 3));
            }
            try {
                store.setRecord(4, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 重建存档记录并写入默认数据。
     */
    public static void initSaveData() {
        // Any store with this name is deleted first, so calling this on an existing store discards
        // all saved data.
        String storeName = "cangbai";
        try {
            String[] names = RecordStore.listRecordStores();
            for (int i = 0; names != null && i < names.length; i++) {
                if (names[i].equals(storeName)) {
                    RecordStoreUtil.deleteStore(storeName);
                }
            }
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // In the new, empty store this first added record gets ID 1 and holds a placeholder
            // byte; saveStage then overwrites it through setRecord(1).
            RecordStore store = RecordStore.openRecordStore("cangbai", false);
            byte[] data = new byte[1];
            data[0] = 0;
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The store already exists at this point, so saveStage's own existence check does not call
        // back into this method.
        saveStage(0);
        // The eight-byte and thirty-byte defaults go to saveRecord before the zeroed four-byte
        // score record is added.
        RecordStoreUtil.saveRecord("cangbai", new byte[]{0, 1, 2, 3, 5, -1, -1, 5});
        RecordStoreUtil.saveRecord("cangbai", new byte[30]);
        // Zero is encoded with the same little-endian loop that writeBestScore uses.
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("cangbai", false);
            byte[] data = new byte[4];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (value >> (i << 3));
            }
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
