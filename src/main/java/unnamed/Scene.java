package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract screen with drawing, key and pointer input, show and hide hooks, and an update step.
 */
public abstract class Scene {
    protected int timer;
    public static LoadingScreen engine;
    public int status = 0;
    
    abstract void paint(final Graphics p0);
    
    abstract boolean handleKey(final int p0);
    
    abstract boolean handlePointer(final int p0, final int p1);
    
    abstract void onShow();
    
    
    abstract void onHide();
 
    abstract void onUpdate();
    
  
}
