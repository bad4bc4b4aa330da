package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Loading screen that the scenes paint in their status 0 while their load thread loads. The
 * thread reports progress 0..100 through reportProgress; each paint moves the shown bar half the way to
 * it, and busy falls once the bar shows 100.
 */
public final class LoadingScreen {
    /**
     * Set by a key; the next paint shows the reported progress at once.
     */
    public boolean showAtOnce;
    /**
     * True from a progress report until the bar shows 100.
     */
    public boolean busy;
    private int progress;
    private int shown;

    /**
     * Reports the loading progress, 0..100. A value below the shown one starts the bar again
     * from there.
     */
    public final void reportProgress(int percent) {
        progress = percent;
        if (percent < shown) {
            shown = percent;
        }
        busy = true;
    }

    /**
     * A key while loading.
     */
    public final void keyPressed() {
        showAtOnce = true;
    }

    public final void paint(Graphics g) {
        if (showAtOnce) {
            shown = progress;
        } else if (shown < progress) {
            shown += (progress - shown + 1) / 2;
        }
        if (shown >= 100) {
            busy = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
                g.drawString(shown + "%", 88, 132, Graphics.HCENTER | Graphics.TOP);
        g.drawRect(28, 120, 120, 8);
        g.fillRect(30, 122, shown * 117 / 100, 5);
    }
}
