package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract screen with drawing, key and pointer input, a per-frame update, a load step that
 * GameCanvas.setScene runs on a thread of its own, and a release step when the next scene replaces it.
 */
public abstract class Scene {
    protected int timer;
    public static LoadingScreen loadingScreen;
    public int status = 0;
    
    abstract void paint(final Graphics g);
    
    abstract boolean handleKey(final int keyCode);
    
    abstract boolean handlePointer(final int x, final int y);
    
    abstract void update();
    
    
    abstract void load();
 
    abstract void release();
    
  
}
