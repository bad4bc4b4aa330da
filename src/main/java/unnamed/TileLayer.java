package unnamed;

import java.util.Vector;

/**
 * 动画数据：一个 .anu 文件的各张表（ImageLoader 读入，AnimatedSprite 使用）。
 */
public final class TileLayer {
    public short[] sequences;

    public short[] frames;

    public short[] parts;

    public short[] tiles;

    public int[] arcs;

    public int[] lines;

    public int[] rects;

    public int[] roundRects;

    public short[] firstTiles;
    short[] patterns;

    /**
     * 是否每块图片单独成图。
     */
    boolean splitTiles;
    /**
     * Only the image set vector is allocated here; the array fields stay null until assigned.
     */
    Vector imageSets = new Vector();

    /**
     * 构造动画数据。
     *
     * @param splitTiles 每块图片是否单独成图
     */
    protected TileLayer(boolean splitTiles) {
        this.splitTiles = splitTiles;
    }
}
