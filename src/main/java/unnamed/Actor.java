package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything on the battle field: towers, soldiers, bullets and the lists that hold them.
 * position and bounds are the same Point, so moving one moves the other.
 */
public abstract class Actor {
    public Point position;
    public Point bounds;
    public boolean dead;
    public boolean removed;
    /**
     * A soldier that is not active is not drawn.
     */
    public boolean active = true;
    public int direction;

    public Actor() {
        this(new Point(0, 0));
    }

    /**
     * Keeps the given point itself, not a copy.
     */
    public Actor(Point point) {
        position = point;
        bounds = point;
    }

    public final void setX(int x) {
        position.x = x;
    }

    public final void setY(int y) {
        position.y = y;
    }

    public abstract void draw(Graphics g);
}
