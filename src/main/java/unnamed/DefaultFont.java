package unnamed;

import javax.microedition.lcdui.Font;

// 小号系统字体及其行高
public final class DefaultFont {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The height is read once at class load.
     */
    public static final int height = font.getHeight();
}
