package unnamed;

import java.util.Vector;

/**
 * 地图图层数据。
 */
public final class TileLayer {
    public short[] tileIds;

    public short[] tileFlags;

    public short[] tileHeights;

    public short[] tileOffsets;

    public int[] xOffsets;

    public int[] yOffsets;

    public int[] widths;

    public int[] heights;

    public short[] extraData;
    short[] patternIndices;

    /**
     * 图层是否激活。
     */
    boolean active;
    /**
     * Only the child vector is allocated here; the array fields stay null until assigned.
     */
    Vector children = new Vector();

    /**
     * 构造图层。
     *
     * @param active 图层初始激活状态
     */
    protected TileLayer(boolean active) {
        this.active = active;
    }
}
