/*
 * Splash screen that runs in three states. load shows the loading screen while the three images
 * load, places the man just off the left edge and the woman just off the right, then enters state
 * 1. Each paint in state 1 slides both figures inward until they reach the screen edges, then
 * switches to state 2, which blinks a prompt. Key -7 skips the animation in state 1, and -5 or 5
 * opens the main menu in state 2.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 欢迎屏幕。
 */
public final class SplashScreen extends Scene {
    private Image background;
    private Image manImage;
    private Image womanImage;

    private int manX;
    private int womanX;
    private int manWidth;
    private int womanWidth;

    /**
     * 构造欢迎屏幕。
     */
    public SplashScreen() {
    }

    /**
     * 绘制欢迎界面和入场动画。
     *
     * @param g 图形
     */
    public final void paint(Graphics g) {
        switch (status) {
            case 0:
                loadingScreen.paint(g);
                return;

            case 1:
                // The background is centred; the man is bottom-left anchored at manX, the
                // woman bottom-right at womanX.
                g.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(manImage, manX, 208, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(womanImage, womanX, 208, Graphics.BOTTOM | Graphics.RIGHT);
                // Movement happens in paint, so its speed follows the repaint rate. Starting at
                // -manWidth and stepping a fifth of the width reaches 0 in five frames; for 60 px
                // the positions are -60, -48, -36, -24, -12, 0.
                manX += manWidth / 5;
                if (manX >= 0) {
                    manX = 0;
                    setState(2);
                }
                womanX -= womanWidth / 5;
                // The woman is right-anchored, so 176 puts her flush with the right edge. Calling
                // setState(2) twice in one frame has no extra effect, because only state 1
                // triggers any work.
                if (womanX <= 176) {
                    womanX = 176;
                    setState(2);
                    return;
                }
                break;

            case 2:
                g.drawImage(background, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(manImage, manX, 208, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(womanImage, womanX, 208, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xFFFFFF);
                // timer / 6 % 2 flips every six timer counts, so the prompt shows for 6 to 11,
                // hides for 12 to 17, and so on.
                if (timer / 6 % 2 > 0)
                    g.drawString("按中键继续", 88, 168, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    /**
     * 处理跳过和进入主菜单逻辑。
     *
     * @param keyCode 按键码
     * @return 是否继续处理
     */
    final boolean handleKey(int keyCode) {
        switch (status) {
            case 0:
                loadingScreen.keyPressed();
                break;

            case 1:
                if (keyCode == -7) {
                    MainMenuScreen scene = new MainMenuScreen();
                    GameCanvas.instance.setScene(scene);
                }
                break;

            case 2:
                if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                    MainMenuScreen scene = new MainMenuScreen();
                    GameCanvas.instance.setScene(scene);
                }
                break;
        }
        return true;
    }

    /**
     * 无操作。
     */
    public final void update() {
    }

    /**
     * 加载欢迎界面图片并进入入场动画状态。
     */
    public final void load() {
        try {
            loadingScreen.reportProgress(0);
            loadingScreen.showAtOnce = false;
            // Forcing a repaint before the blocking image loads lets the loading screen appear at
            // 0% first.
            GameCanvas.instance.repaint();
            GameCanvas.instance.serviceRepaints();
            manImage = ImageUtil.loadImage("/menu_man.png");
            womanImage = ImageUtil.loadImage("/menu_woman.png");
            background = ImageUtil.loadImage("/menu_bg.png");
            loadingScreen.reportProgress(50);
            manWidth = manImage.getWidth();
            womanWidth = womanImage.getWidth();
            manX = -manWidth;
            womanX = 176 + womanWidth;
            loadingScreen.reportProgress(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setState(1);
    }

    /**
     * 释放欢迎界面图片。
     */
    public final void release() {
        womanImage = null;
        background = null;
        manImage = null;
    }

    /**
     * 设置状态并触发对应初始化。
     *
     * @param nextStatus 状态值
     */
    private void setState(int nextStatus) {
        // Only entering state 1 starts the splash music; other states just store the value.
        switch (nextStatus) {
            case 1:
                SoundManager.getInstance().playMusic("splash.mid");
                break;
        }
        status = nextStatus;
    }

    /**
     * 欢迎页不处理触屏事件。
     *
     * @param x 触点 x 坐标
     * @param y 触点 y 坐标
     * @return 是否继续处理
     */
    final boolean handlePointer(int x, int y) {
        return true;
    }
}
