package unnamed;

/**
 * A position with a size. Actors keep one as both position and bounds; Soldier and Tower set the
 * size after construction.
 */
public final class Point {
    public int x;
    public int y;
    public int width;
    public int height;

    public Point(int x, int y) {
        this(x, y, 0, 0);
    }

    public Point(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
