/*
 * Shows a stage's story text scrolling up through a box before the battle starts. load forces one
 * repaint of the loading text in state 0 and then moves to state 1. In state 1, text wider than
 * the box is wrapped once into the static lines array, and every paint moves it up one pixel,
 * shading each line by its distance from the box's centre. When the block has scrolled out,
 * finished is set, and the next paint opens the main menu after stage 6 or a new BattleScreen
 * otherwise; key -7 does the same at any point in state 1. Text that fits on one line is drawn
 * centred and does not scroll.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 标记文本滚动屏幕。
 */
public final class TextScrollScreen extends Scene {
    private boolean finished;

    /**
     * 垂直滚动偏移，随帧递减。
     */
    private static int scrollOffset;

    /**
     * 用于判断传入文本是否发生变化。
     */
    private static String lastText = "";

    /**
     * 拆分后的逐行文本。
     */
    private static String[] lines = new String[100];

    /**
     * 当前文本拆分出的行数。
     */
    private static int lineCount;

    /**
     * 构造文本滚动屏幕。
     */
    public TextScrollScreen() {
        finished = false;
    }

    /**
     * 绘制当前滚动关卡标题或加载文案。
     *
     * @param g 当前绘制图形
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        switch (status) {
            case 0:
                g.setColor(0xFFFFFF);
                g.drawString("装载中……", 88, 104, Graphics.TOP | Graphics.HCENTER);
                break;

            case 1:
                // Stories are indexed by stage minus one; for example, stage 3 shows stories[2].
                String text = StageNames.stories[GameManager.getStage() - 1];
                int boxX = 10;
                int boxY = 20;
                int boxWidth = 156;
                int boxHeight = 170;
                // The scene change happens on the paint after the scroll ends, not in the same
                // frame.
                if (finished) {
                    if (GameManager.getStage() == 6) {
                        MainMenuScreen scene = new MainMenuScreen();
                        GameCanvas.instance.setScene(scene);
                    } else {
                        if (loadingScreen == null)
                            loadingScreen = new LoadingScreen();
                        BattleScreen scene = new BattleScreen();
                        GameCanvas.instance.setScene(scene);
                    }
                } else {
                    Font font = DefaultFont.font;
                    int fontHeight = font.getHeight();
                    if (font.stringWidth(text) >= boxWidth) {
                        int currentLineWidth;
                        boolean changeLine;
                        int start;
                        int lineIndex;
                        g.setFont(font);
                        // Wrapping runs only when the text differs from the last text wrapped, and
                        // it also restarts the scroll from the bottom.
                        if (!lastText.equals(text)) {
                            scrollOffset = 0;
                            currentLineWidth = 0;
                            changeLine = false;
                            start = 0;
                            lineIndex = 0;
                            int i;
                            for (i = 0; i <= text.length(); i++) {
                                // The line grows one character at a time. When it becomes wider
                                // than the box, i steps back so the overflowing character starts
                                // the next line. A newline character ends a line and is skipped by
                                // start++.
                                currentLineWidth = DefaultFont.font.stringWidth(text.substring(start, i));
                                if (currentLineWidth > boxWidth)
                                    i--;
                                if (i < text.length())
                                    changeLine = text.substring(i, i + 1).equals("\n");
                                if (currentLineWidth >= boxWidth || changeLine) {
                                    lines[lineIndex] = text.substring(start, i);
                                    start = i;
                                    lineIndex++;
                                }
                                if (changeLine)
                                    start++;
                            }
                            // On exit i equals length + 1, so this stores the tail from start to
                            // the end if at least one character remains; for example, start 7 in a
                            // ten-character text keeps characters 7 to 9.
                            if (currentLineWidth < boxWidth && i > start + 1) {
                                lines[lineIndex] = text.substring(start, i - 1);
                                lineIndex++;
                            }
                            lineCount = lineIndex;
                            lastText = text;
                        }
                        g.setClip(boxX, boxY, boxWidth, boxHeight);
                        // Line i is drawn at 20 + i * (fontHeight + 1) + baseY, so at offset 0 the
                        // first line starts at y = 190, the bottom edge of the box.
                        int baseY = scrollOffset + boxHeight;
                        for (int i = 0; i < lineCount; i++) {
                            // Lines partly above the top of the box are still drawn, so the clip
                            // cuts them off smoothly.
                            if (boxY + i * (fontHeight + 1) + baseY >= boxY - fontHeight && boxY + i * (fontHeight + 1) + baseY <= boxY + boxHeight) {
                                // 越靠近文本框中线越亮
                                int distance = Math.abs(boxY + i * (fontHeight + 1) + baseY - (boxY + boxHeight / 2));
                                int halfHeight = boxHeight / 2;
                                if (distance > halfHeight)
                                    distance = halfHeight;
                                // The centre is at y = 105 and the half height is 85. A line at a
                                // distance of 0 to 42 px is capped at white 255, 43 px gives 253,
                                // and 85 px or more gives black.
                                int brightness = 512 - distance * 512 / halfHeight;
                                if (brightness >= 255)
                                    brightness = 255;
                                g.setColor((brightness << 16) + (brightness << 8) + brightness);
                                g.drawString(lines[i], boxX, boxY + i * (fontHeight + 1) + baseY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        scrollOffset--;
                        // The scroll ends once lineCount * (fontHeight + 1) + baseY turns
                        // negative. With 10 lines and a 12 px font that is 130 + 170 +
                        // scrollOffset < 0, which first holds at offset -301.
                        if (lineCount * (fontHeight + 1) + baseY < 0) {
                            scrollOffset = 0;
                            finished = true;
                        } else {
                            // Restoring the full clip lets the skip label in the corner be drawn.
                            g.setClip(0, 0, 176, 208);
                        }
                    } else {
                        g.drawString(text, boxX + boxWidth / 2, boxY + boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                g.setColor(0xFFFFFF);
                TextRenderer.drawTextAligned(g, "跳过", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                break;
        }
    }

    /**
     * 响应输入并在结束时进入主游戏加载。
     *
     * @param keyCode 按键码
     * @return 是否继续处理
     */
    final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (status == 1) {
                    if (GameManager.getStage() == 6) {
                        MainMenuScreen scene = new MainMenuScreen();
                        GameCanvas.instance.setScene(scene);
                    } else {
                        if (loadingScreen == null)
                            loadingScreen = new LoadingScreen();
                        BattleScreen scene = new BattleScreen();
                        GameCanvas.instance.setScene(scene);
                    }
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
     * 刷新画面并进入绘制态。
     */
    public final void load() {
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        status = 1;
    }

    /**
     * 无操作。
     */
    public final void release() {
    }

    /**
     * 处理触屏输入并消费事件。
     *
     * @param x 触点 x 坐标
     * @param y 触点 y 坐标
     * @return 是否继续处理
     */
    final boolean handlePointer(int x, int y) {
        return true;
    }
}
