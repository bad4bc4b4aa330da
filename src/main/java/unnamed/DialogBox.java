package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Story and tutorial dialog. It shows one line at a time: the speaker's portrait and name above a
 * box with the text wrapped in it, a page of ROWS rows at a time. Select or a soft key turns the
 * page or moves to the next line. On the last page of the last line isFinished is true, and the
 * caller closes the dialog on the next key. A dialog with no lines is finished.
 */
public final class DialogBox {
    private static final int ROWS = 3;
    private Vector speakers = new Vector();
    private Vector texts = new Vector();
    private Vector portraits = new Vector();
    private int line;
    private String[] rows;
    private int page;
    private int tick;

    public DialogBox() {
    }

    /**
     * portrait may be null; the name then starts at the box's left edge.
     */
    public final void add(String speaker, String text, Image portrait) {
        this.speakers.addElement(speaker);
        this.texts.addElement(text);
        this.portraits.addElement(portrait);
        if (this.rows == null) {
            this.rows = wrap((String) this.texts.elementAt(this.line), 156);
        }
    }

    public final boolean isFinished() {
        return this.line >= this.speakers.size() - 1 && (this.rows == null || (this.page + 1) * ROWS >= this.rows.length);
    }

    /**
     * Takes every key until the dialog is finished; only select (-5, 53) and the soft keys move it on.
     */
    public final boolean handleKey(int key) {
        if (this.isFinished()) {
            return false;
        }

        switch (key) {
        case -7:
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if ((this.page + 1) * ROWS < this.rows.length) {
                ++this.page;
            } else {
                ++this.line;
                this.page = 0;
                this.rows = wrap((String) this.texts.elementAt(this.line), 156);
            }
            break;
        default:
            break;
        }

        return true;
    }

    /**
     * The box sits at the bottom of the 176x208 screen in the popup colours, the portrait stands on
     * its top left edge and the name tab beside it. A blinking arrow shows that more follows.
     */
    public final void paint(Graphics g) {
        if (this.rows == null) {
            return;
        }

        ++this.tick;
        int rowHeight = DefaultFont.height + 1;
        int boxHeight = ROWS * rowHeight + 8;
        int boxY = 204 - boxHeight;
        int nameX = 6;
        Image portrait = (Image) this.portraits.elementAt(this.line);
        if (portrait != null) {
            // The portrait stands on the box.
            g.drawImage(portrait, 6, boxY, Graphics.BOTTOM | Graphics.LEFT);
            nameX += portrait.getWidth() + 2;
        }

        String speaker = (String) this.speakers.elementAt(this.line);
        g.setFont(DefaultFont.font);
        g.setColor(0x189078);
        g.fillRect(nameX, boxY - rowHeight - 2, DefaultFont.font.stringWidth(speaker) + 8, rowHeight + 2);
        GameCanvas.instance.textRenderer.drawShadowedText(g, speaker, nameX + 4, boxY - rowHeight, Graphics.TOP | Graphics.LEFT, 0, 0xffffff);
        g.setColor(0x189078);
        g.fillRect(4, boxY, 168, boxHeight);
        g.setColor(0xc0d090);
        g.fillRect(6, boxY + 2, 164, boxHeight - 4);
        g.setColor(0);

        for (int i = 0; i < ROWS && this.page * ROWS + i < this.rows.length; ++i) {
            g.drawString(this.rows[this.page * ROWS + i], 10, boxY + 4 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (!this.isFinished() && this.tick / 4 % 2 == 0) {
            g.setColor(0x189078);
            g.fillTriangle(158, boxY + boxHeight - 10, 168, boxY + boxHeight - 10, 163, boxY + boxHeight - 4);
        }

    }

    /**
     * Greedy wrap: each row takes as many characters as fit in width.
     */
    private static String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;

        for (int end = start + 1; end <= text.length(); ++end) {
            if (end - start > 1 && DefaultFont.font.substringWidth(text, start, end - start) > width) {
                lines.addElement(text.substring(start, end - 1));
                start = end - 1;
            }
        }

        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
