/*
 * Shows an animated keyboard from /UI_KeySetting.anu, centred at (88, 104). render plays the
 * sprite's sequence 0 until the sprite reports itself invisible, then switches to layout 1 and
 * loops that layout's sequence. The two arrow-style keys call setState, which changes the sequence
 * and writes the static keyLayout; other code can read that static value and it outlives the
 * screen. The class is also its own ImageSource, mapping the animation's two image indexes to
 * PNGs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Toggles keyLayout between 1 and 2 and plays the matching animation sequence.
 */
public final class KeySettingScene implements Screen {
    private int state;
    private int tickCount;
    private PositionedSprite keyBoard;
    /**
     * Static, so the chosen layout persists after this screen is disposed and across instances.
     */
    public static int keyLayout = 1;
    public int returnScene;

    public KeySettingScene() {
        TileLayer tileLayer = ImageLoader.load("/UI_KeySetting.anu", false, this);
        this.keyBoard = new PositionedSprite(tileLayer, 88, 104);
        this.keyBoard.setSequence(0);
        // Sequence 0 plays with loopFrame -1, while setState uses 0 for the layout sequences.
        this.keyBoard.loopFrame = -1;
    }

    /**
     * In state 0 the sprite advances until visible becomes false, then setState(1) selects layout
     * 1 on that same frame.
     */
    public final void render(Graphics graphics) {
        ++this.tickCount;
        switch (this.state) {
            case 0: {
                this.keyBoard.paint(graphics);
                if (this.keyBoard.visible) {
                    this.keyBoard.nextFrame();
                    return;
                }
                this.setState(1);
                return;
            }
            case 1:
            case 2: {
                this.keyBoard.paint(graphics);
                this.keyBoard.nextFrame();
                return;
            }
        }
    }

    public final boolean handleKey(int key) {
        switch (key) {
            // Key code -4 or the 6 key selects layout 2, even while the intro sequence is still
            // playing. Keys that change nothing return false, so the caller can handle them.
            case -4:
            case Canvas.KEY_NUM6: {
                this.setState(2);
                return true;
            }
            // Key code -3 or the 4 key selects layout 1.
            case -3:
            case Canvas.KEY_NUM4: {
                this.setState(1);
                return true;
            }
        }
        return false;
    }

    public final void dispose() {
        this.keyBoard = null;
    }

    private void setState(int state) {
        // Each layout restarts its own sequence from loopFrame 0 and records the choice in
        // keyLayout.
        switch (state) {
            case 1: {
                this.keyBoard.setSequence(1);
                this.keyBoard.loopFrame = 0;
                keyLayout = 1;
                break;
            }
            case 2: {
                this.keyBoard.setSequence(2);
                this.keyBoard.loopFrame = 0;
                keyLayout = 2;
                break;
            }
        }
        this.state = state;
    }

    /**
     * Index 0 gives the keyboard image and index 1 the popup image. Any other animation or index
     * returns null.
     */
    private static String resolveImagePath(String animation, int imageIndex) {
        String path = null;
        if (animation.equals("/UI_KeySetting.anu")) {
            switch (imageIndex) {
                case 0: {
                    path = "/UI_KeySetting.png";
                    break;
                }
                case 1: {
                    path = "/UI_PopUp.png";
                }
            }
        }
        return path;
    }

    public final Image[] loadImageRow(String animation, int imageIndex, int variant) {
        return ImageLoader.loadRow(KeySettingScene.resolveImagePath(animation, imageIndex));
    }

    public final Image[] loadImageSheet(String animation, int imageIndex, int x, int y, int width, int height, int variant) {
        return ImageLoader.loadSheet(KeySettingScene.resolveImagePath(animation, imageIndex), x, y, width, height);
    }
}
