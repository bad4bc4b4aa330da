package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public TextRenderer() {
        new Hashtable();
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
     * Draws the text twice: first one pixel right and down in rgb1, then at x, y in rgb2, so rgb1
     * shows as a drop shadow.
     */
    public final void drawShadowedText(Graphics g, String text, final int x, final int y, final int v, final int rgb1, final int rgb2) {
        g.setColor(rgb1);
        drawTextAligned(g, text, x + 1, y + 1, v);
        g.setColor(rgb2);
        drawTextAligned(g, text, x, y, v);
    }
    
    public static void drawTextAligned(Graphics g, String text,final  int x,final  int y, int v) {
        g.drawString(text, x, y, v);
    }
    
    public Hashtable table;
}
