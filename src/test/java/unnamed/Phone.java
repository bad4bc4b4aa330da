package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test JVM, headless in MicroEmulator with an in-memory record
 * store, and drives it with the key codes the game reads. Surefire gives every test class its
 * own JVM, so each class starts from a fresh phone.
 */
final class Phone {
    interface Condition {
        boolean holds() throws Exception;
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    /** Starts midlet.MainMidlet and waits for its first scene. */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "midlet.MainMidlet" });
            }
        }.start();
        waitFor("the intro scene", new Condition() {
            public boolean holds() throws Exception {
                return GameCanvas.instance != null && scene() != null;
            }
        }, 20000);
    }

    /** The scene GameCanvas runs now. */
    static Scene scene() throws Exception {
        return (Scene) field(GameCanvas.class, "currentScene").get(GameCanvas.instance);
    }

    /** Waits for a scene of the given class whose status is the given one (-1: any). */
    static Scene waitForScene(final Class type, final int status, long millis) throws Exception {
        waitFor(type.getName() + " in status " + status, new Condition() {
            public boolean holds() throws Exception {
                Scene s = scene();
                return type.isInstance(s) && (status == -1 || s.status == status);
            }
        }, millis);
        return scene();
    }

    /** Presses a key as the device does and waits until the frame loop has handled it. */
    static void press(int key) throws Exception {
        GameCanvas.instance.keyPressed(key);
        final Field pending = field(GameCanvas.class, "pendingKey");
        waitFor("key " + key + " handled", new Condition() {
            public boolean holds() throws Exception {
                return pending.getInt(GameCanvas.instance) == 0;
            }
        }, 5000);
        Thread.sleep(150);
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Field field(Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Goes from the start through the logos, the sound prompt and the splash to the main menu. */
    static MainMenuScreen toMainMenu() throws Exception {
        start();
        waitForScene(IntroScreen.class, 1, 20000);
        press(SELECT);
        waitForScene(SplashScreen.class, 2, 20000);
        press(SELECT);
        return (MainMenuScreen) waitForScene(MainMenuScreen.class, 1, 20000);
    }

    /**
     * Opens a new battle of the stage as BattleScreen's retry path does, then plays its intro
     * (story, mission report, key setting and tutorial prompt, both declined) to the field.
     */
    static BattleScreen toBattle(int stage) throws Exception {
        // On a missing store saveStage would leave stage 0 cached, so the store is made first.
        GameManager.readProgress();
        GameManager.saveStage(stage);
        Scene.loadingScreen = new LoadingScreen();
        final BattleScreen battle = new BattleScreen();
        GameCanvas.instance.setScene(battle);
        long end = System.currentTimeMillis() + 60000;
        while (scene() != battle || battle.status != 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stage " + stage + " battle stuck in status " + battle.status);
            }
            MissionPanel report = GameManager.instance == null ? null : GameManager.instance.missionPanel;
            if (scene() == battle && battle.status == 7 && report != null && report.missionId != 2) {
                // A second key while the report slides out would restart the slide.
                press(LEFT_SOFT);
            } else if (scene() == battle && (battle.status == 10 || battle.status == 13 || battle.status == 14)) {
                Object prompt = GameManager.instance.tutorial == null ? null : field(TutorialScreen.class, "prompt").get(GameManager.instance.tutorial);
                if (prompt != null) {
                    // The tutorial question: once drawn with its labels, "no" is the right button.
                    if (field(PopupMessage.class, "defaultLeftSoftKey").get(prompt) == null) {
                        Thread.sleep(50);
                        continue;
                    }
                    press(RIGHT);
                }
                press(SELECT);
            } else {
                Thread.sleep(50);
            }
        }
        return battle;
    }

    /**
     * Moves the running stage's wave clock to the start of a row, so the row's first soldier
     * (numberInRow 0) comes on the next tick, and returns that soldier.
     */
    static Soldier firstOfRow(final int row) throws Exception {
        final GameManager game = GameManager.instance;
        game.pause();
        game.stageRunner.currentRow = row;
        field(StageRunner.class, "unitsSpawned").setInt(game.stageRunner, 0);
        field(StageRunner.class, "elapsedTicks").setInt(game.stageRunner, (StageRunner.stageData[row][0] + 1) * 14);
        field(StageRunner.class, "nextSpawnTick").setInt(game.stageRunner, 0);
        game.resume();
        final Soldier[] found = new Soldier[1];
        waitFor("the first soldier of row " + row, new Condition() {
            public boolean holds() {
                for (int i = 0; i < game.soldiers.count; i++) {
                    Soldier soldier = (Soldier) game.soldiers.get(i);
                    if (soldier.row == row && soldier.numberInRow == 0) {
                        found[0] = soldier;
                    }
                }
                return found[0] != null;
            }
        }, 10000);
        return found[0];
    }

    /** Moves the running stage's wave clock past its last row, as when every row has spawned. */
    static void allRowsOut() throws Exception {
        GameManager game = GameManager.instance;
        game.pause();
        Thread.sleep(300); // lets the runner finish the tick it is in
        game.stageRunner.currentRow = StageRunner.stageData.length;
        game.resume();
    }

    /** Waits for a battle dialog and presses select until it has closed. */
    static void closeDialog(BattleScreen battle) throws Exception {
        waitForStatus(battle, 10);
        while (battle.status == 10) {
            press(SELECT);
        }
    }

    static void waitForStatus(final BattleScreen battle, final int status) throws Exception {
        waitFor("battle status " + status, new Condition() {
            public boolean holds() {
                return battle.status == status;
            }
        }, 20000);
    }
}
