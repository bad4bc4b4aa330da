package unnamed;

import javax.microedition.lcdui.Font;

// 小号系统字体及其行高
public final class DefaultFont {
    public static final Font font;
    /**
     * Face 0, style 0 and size 8 select the system face, plain style and small size. The height is
     * read once at class load.
     */
    public static final int height = (font = Font.getFont(0, 0, 8)).getHeight();
}
