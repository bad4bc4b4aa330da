/*
 * Runs the game on a full-screen canvas. A frame loop passes buffered key and touch input to the
 * current scene, updates it, repaints it and paces each frame to 70 ms. setScene swaps the scene
 * and starts another thread on this same Runnable to run the new scene's load; the shared
 * threadMode field decides which job that thread does. The input callbacks only store the latest
 * key code or touch point, and the loop reads and clears them. pause and resume are driven by
 * hideNotify and showNotify, and they gate both painting and the loop and stop or restart the
 * music.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import midlet.MainMidlet;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The scene that the frame loop paints, feeds input to and updates. setScene replaces it.
     */
    private Scene currentScene;
    /**
     * The latest key code not yet handled, where 0 means none. A later press overwrites an earlier
     * unhandled one, so at most one key reaches the scene per frame.
     */
    private int pendingKey;
    /**
     * The pending touch point uses -1 for none. The loop delivers it only when both coordinates
     * are set.
     */
    private int pendingX = -1;
    private int pendingY = -1;
    public static GameCanvas instance;
    MainMidlet midlet;
    private boolean requestPending = false;
    /**
     * When true, the loop waits for each paint to finish through serviceRepaints. The constructor
     * sets it to false, so a frame only queues its repaint.
     */
    private boolean serviceRepaintsEnabled = true;
    private boolean sceneChanged = false;
    public int threadMode;
    public TextRenderer textRenderer;
    /**
     * Milliseconds spent on the last frame's work, used to size the sleep that follows.
     */
    private int frameTime;
    /**
     * Set by pause and cleared by resume. While it is set, paint draws nothing and the frame loop
     * only polls.
     */
    public boolean isPaused = false;

    public GameCanvas(MainMidlet midlet) {
        this.serviceRepaintsEnabled = false;
        this.midlet = midlet;
        this.textRenderer = new TextRenderer();
    }

    /**
     * Exceptions thrown by the scene's paint are logged here and do not propagate into the
     * platform's paint call.
     */
    protected final void paint(Graphics graphics) {
        if (this.isPaused) {
            return;
        }
        graphics.setFont(DefaultFont.font);
        try {
            if (this.currentScene != null) {
                this.currentScene.paint(graphics);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Repeats are treated the same as presses, and releases are ignored.
     */
    protected final void keyRepeated(int keyCode) {
        this.pendingKey = keyCode;
    }

    protected final void keyPressed(int keyCode) {
        this.pendingKey = keyCode;
    }

    protected final void keyReleased(int keyCode) {
    }

    /**
     * Touches inside the two 88-by-30 areas at y 178, split at x 88, become key codes -6 and -7,
     * which scenes receive through handleKey. Any other touch is stored as a pointer event.
     */
    protected final void pointerPressed(int x, int y) {
        if (ImageUtil.isInside(x, y, 0, 178, 88, 30)) {
            this.pendingKey = -6;
            return;
        }
        if (ImageUtil.isInside(x, y, 88, 178, 88, 30)) {
            this.pendingKey = -7;
            return;
        }
        this.pendingX = x;
        this.pendingY = y;
    }

    /**
     * Mode 0 is the endless frame loop; mode 1 runs the current scene's load once. The mode is
     * read when the thread starts.
     */
    public final void run() {
        switch (this.threadMode) {
            case 0: {
                while (true) {
                    try {
                        // While paused or with no scene, the loop checks again every 70 ms instead
                        // of running a frame.
                        if (this.isPaused || this.currentScene == null) {
                            GameCanvas.sleepMs(70);
                            continue;
                        }
                        // Only the difference of two truncated readings is used, so the int
                        // wrap-around of the millisecond clock does not distort it.
                        int frameStart = (int)System.currentTimeMillis();
                        int key = this.pendingKey;
                        if (key != 0) {
                            // Cleared before handling, so a key pressed meanwhile is kept for the
                            // next frame.
                            this.pendingKey = 0;
                            this.currentScene.handleKey(key);
                        }
                        // The touch is handled after the key and then cleared, so each touch is
                        // delivered once.
                        if (this.pendingX != -1 && this.pendingY != -1) {
                            this.currentScene.handlePointer(this.pendingX, this.pendingY);
                            this.pendingX = -1;
                            this.pendingY = -1;
                        }
                        if (this.currentScene != null) {
                            this.currentScene.update();
                        }
                        // Every 100 frames, restart music whose player is not yet started.
                        if (this.currentScene.timer % 100 == 0) {
                            // This also runs at timer 0, a scene's first frame. Player states
                            // above CLOSED and below STARTED are unrealized, realized or
                            // prefetched.
                            SoundManager soundManager = SoundManager.getInstance();
                            if (soundManager.player != null && soundManager.player.getState() > Player.CLOSED && soundManager.player.getState() < Player.STARTED) {
                                soundManager.ensureStarted();
                            }
                        }
                        // repaint only requests a paint, while serviceRepaints blocks until it has
                        // been done.
                        this.repaint();
                        if (this.serviceRepaintsEnabled) {
                            this.serviceRepaints();
                        }
                        // The timer advances after the scene's update and the repaint request, so
                        // a scene sees the same timer value in both.
                        this.currentScene.timer++;
                        // With 25 ms of work the loop sleeps 45 ms. A frame that took 70 ms or
                        // more sleeps only 1 ms before the next one.
                        this.frameTime = (int)System.currentTimeMillis() - frameStart;
                        if (this.frameTime < 70) {
                            GameCanvas.sleepMs(70 - this.frameTime);
                            continue;
                        }
                        GameCanvas.sleepMs(1);
                    }
                    catch (Exception exception) {
                        // A failing frame is logged and the loop goes on with the next frame.
                        exception.printStackTrace();
                    }
                }
            }
            case 1: {
                // This thread runs the scene's load and then ends.
                this.currentScene.load();
                break;
            }
        }
    }

    /**
     * The pending key is cleared so input meant for the old scene never reaches the new one. The
     * frame loop can update and paint the new scene while its load still runs on the new thread.
     */
    public final void setScene(Scene scene) {
        this.sceneChanged = false;
        this.pendingKey = 0;
        Scene previousScene = this.currentScene;
        this.currentScene = scene;
        if (previousScene != null) {
            // The old scene releases its resources before the new scene's load thread starts.
            previousScene.release();
        }
        // The thread created next reads this mode when it starts and runs the new scene's load.
        this.threadMode = 1;
        new Thread(this).start();
    }

    /**
     * An interrupted sleep just returns early.
     */
    private static void sleepMs(int millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void showNotify() {
        this.resume();
    }

    public final void hideNotify() {
        this.pause();
    }

    public final void pause() {
        // Repeated calls do nothing until resume runs.
        if (this.isPaused) {
            return;
        }
        this.isPaused = true;
        SoundManager soundManager = SoundManager.getInstance();
        try {
            if (soundManager.player != null) {
                // The player is closed and dropped rather than only stopped, so the next start
                // needs a new player.
                soundManager.player.stop();
                soundManager.player.close();
                soundManager.player = null;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // If the HUD status is 1, it is switched to its scene 8.
        if (GameManager.instance != null && GameManager.instance.hud != null && GameManager.instance.hud.status == 1) {
            GameManager.instance.hud.setScene(8);
        }
        // In MIDP, a null current displayable asks for the application to be moved to the
        // background.
        Display.getDisplay(this.midlet).setCurrent(null);
    }

    public final void resume() {
        // Only acts after a pause, then asks SoundManager to start the music again.
        if (!this.isPaused) {
            return;
        }
        this.isPaused = false;
        SoundManager.getInstance().ensureStarted();
    }
}
