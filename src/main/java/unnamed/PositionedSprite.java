package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite that keeps its own position and is never flipped: getFlip is always 0.
 */
public final class PositionedSprite extends AnimatedSprite {
    private int posX, posY;

    public PositionedSprite(final TileLayer data, final int x, final int y) {
        super( data );
        posX = x;
        posY = y;
    }

    public final void show() {
        visible = true;
    }
    
    public final void hide() {
        visible = false;
    }
    
    public final byte getFlip() {
        return 0;
    }
    
    public final int getX() {
        return posX;
    }
    
    public final int getY() {
        return posY;
    }
    
    public final void translate(final int dx, final int dy) {
        posX += dx;
        posY += dy;
    }
    
    public final void drawAt(final Graphics g, final int x, final int y) {
        drawScaled(g, x, y, 0);
    }
    
    /**
     * Moves the stored position to x, y before painting, so later getX and getY return these
     * values. scale is the drawing scale in percent.
     */
    public final void drawScaled(final Graphics g, final int x, final int y, final int scale) {
        posX = x;
        posY = y;
        super.scale = scale;
        super.paint(g);
    }

   public boolean visible;
}
