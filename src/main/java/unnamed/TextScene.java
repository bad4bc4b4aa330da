/*
 * Shows a full-screen scrolling text page. The constructor wraps the text once into at most 200
 * lines that fit 175 px. paint draws the title, the visible lines between a 20 px header and a 20
 * px footer, a back label and a scrollbar. handleKey moves the view one page at a time or opens
 * MainMenuScreen. Touches below y 104 page down and touches above it page up. load only starts the
 * splash music when asked to; update and release do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScene extends Scene {
    private int footerHeight = 20;
    private int scrollbarWidth = 1;
    private int headerHeight = 20;
    private Font font;
    /**
     * Font height, which is also the spacing between lines.
     */
    private int lineHeight;
    private String title;
    private String[] lines;
    private int lineCount;
    /**
     * 208 - 20 - 20 = 168 px of text area.
     */
    private int viewHeight;
    /**
     * Pixel offset of the first visible row. handleKey changes it only in steps of pageScroll.
     */
    private int scrollY;
    /**
     * Page number passed to the scrollbar as the thumb position.
     */
    private int scrollIndex;
    private int pageScroll;
    private boolean playMusic;

    public TextScene(String title, String text, boolean playMusic) {
        this.font = DefaultFont.font;
        this.lineHeight = this.font.getHeight();
        this.viewHeight = 208 - this.footerHeight - this.headerHeight;
        this.playMusic = playMusic;
        this.title = title;
        this.lines = new String[200];
        // One column is left free for the scrollbar, so lines wrap at 175 px.
        int wrapWidth = 176 - this.scrollbarWidth;
        int count = 0;
        int width = 0;
        int end = 0;
        int lineStart = 0;
        boolean newLine = false;
        // Wrap the text into lines that fit the view width.
        while (true) {
            // end has run to length + 1, so the remaining text lineStart..length is flushed if
            // it is non-empty.
            if (end > text.length() || end < 0) {
                // The loop exits with end at length + 1, so the rest of the text is flushed when
                // it is non-empty and the last measurement fit.
                if (width < wrapWidth && end > lineStart + 1) {
                    this.lines[count] = text.substring(lineStart, end - 1);
                    count++;
                }
                break;
            }
            // Carriage returns are measured and drawn as spaces.
            String line = text.substring(lineStart, end).replace('\r', ' ');
            width = this.font.stringWidth(line);
            // On overflow the last character is dropped. width still holds the overflowing value,
            // so the shortened line is stored just below.
            if (width > wrapWidth) {
                end--;
                line = line.substring(0, line.length() - 1);
            }
            if (end < text.length()) {
                // A newline at end closes the line, and lineStart++ below skips it.
                newLine = text.substring(end, end + 1).equals("\n");
            }
            if (width >= wrapWidth || newLine) {
                this.lines[count] = line;
                lineStart = end;
                count++;
            }
            if (newLine) {
                lineStart++;
            }
            // Text beyond 200 lines is dropped.
            if (count >= this.lines.length) break;
            end++;
        }
        this.lineCount = count;
        // The largest whole number of lines that fits the view. For example, 168 px with a 13 px
        // font gives 12 * 13 = 156.
        this.pageScroll = this.viewHeight / this.font.getHeight() * this.font.getHeight();
    }

    final void paint(Graphics graphics) {
        graphics.setFont(this.font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0x6699ff);
        graphics.drawString(this.title, 88, 0, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xaaaaaa);
        graphics.drawLine(0, this.headerHeight + this.viewHeight, 176, this.headerHeight + this.viewHeight);
        // The clip keeps lines inside the text area and out of the scrollbar column.
        graphics.setClip(0, this.headerHeight, 176 - this.scrollbarWidth, this.viewHeight);
        int startY = this.scrollY;
        for (int i = 0; i < this.lineCount; i++) {
            // Lines that end above the view are skipped, and the loop stops at the first line that
            // starts below it.
            if ((i + 1) * this.lineHeight < startY) {
                continue;
            }
            if (i * this.lineHeight > startY + this.viewHeight) {
                break;
            }
            graphics.setColor(0xffffff);
            graphics.drawString(this.lines[i], 0, this.headerHeight + i * this.lineHeight - startY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xaaaaaa);
        graphics.drawLine(0, this.headerHeight + this.viewHeight, 176, this.headerHeight + this.viewHeight);
        graphics.setColor(0x6699ff);
        graphics.drawString("返回", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
        // The thumb size comes from the total text height compared with one page.
        int thumbSize = ImageUtil.computeThumbSize(this.lineCount * this.lineHeight, this.pageScroll);
        ImageUtil.drawScrollbar(graphics, 176 - this.scrollbarWidth, this.headerHeight,
                this.scrollbarWidth, 208 - this.headerHeight - this.footerHeight,
                thumbSize, this.scrollIndex, 1);
    }

    final boolean handleKey(int key) {
        switch (key) {
            case -2: {
                // Pages down only while the next page still starts inside the text. With 30 lines
                // of 13 px (390 px), scrollY goes 0, 156, 312 and then stops.
                if (this.scrollY + this.pageScroll < this.lineCount * this.lineHeight) {
                    this.scrollY += this.pageScroll;
                    ++this.scrollIndex;
                }
                return true;
            }
            case -1: {
                // Pages up while the view is below the top.
                if (this.scrollY > 0) {
                    this.scrollY -= this.pageScroll;
                    --this.scrollIndex;
                }
                return true;
            }
            case -7: {
                MainMenuScreen mainMenuScreen = new MainMenuScreen();
                GameCanvas.instance.setScene(mainMenuScreen);
                return true;
            }
        }
        // Every key is reported as handled.
        return true;
    }

    final boolean handlePointer(int x, int y) {
        // 104 is half the 208 px screen height.
        if (y > 104) {
            this.handleKey(-2);
        } else {
            this.handleKey(-1);
        }
        return true;
    }

    final void update() {
    }

    final void load() {
        if (this.playMusic) {
            SoundManager.getInstance().playMusic("splash.mid");
        }
    }

    final void release() {
    }
}
