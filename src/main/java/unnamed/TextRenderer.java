package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public TextRenderer() {
        table = new Hashtable();
    }
    
    public static void drawText(Graphics g, String text, final int x, final int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * The colour is set to white here because ImageUtil.drawTextBox draws with the current colour.
     */
    public static void drawTextInBox(Graphics g, String text, final int x, final int y, final int width, final int height) {
        g.setColor( 0xFFFFFF);
        ImageUtil.drawTextBox(g, x, y, width, height, text);
    }
    
    /**
     * Draws the text twice: first one pixel right and down in shadowColor, then at x, y in
     * textColor, so shadowColor shows as a drop shadow.
     */
    public final void drawShadowedText(Graphics g, String text, final int x, final int y, final int anchor, final int shadowColor, final int textColor) {
        g.setColor(shadowColor);
        drawTextAligned(g, text, x + 1, y + 1, anchor);
        g.setColor(textColor);
        drawTextAligned(g, text, x, y, anchor);
    }
    
    public static void drawTextAligned(Graphics g, String text,final  int x,final  int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
    
    public Hashtable table;
}
