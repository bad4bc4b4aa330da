package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads .anu animations into TileLayer tables (AnimatedSprite documents how they are used) and
 * loads the images their parts cut from.
 *
 * .anu layout, big-endian, as DataInputStream reads it (short = 2 bytes, int = 4 bytes), each
 * block a short count n and then its values:
 *  1. n sequences,   2n shorts: first frame, last frame (0-based, inclusive)      -> sequences
 *  2. n frames,      4n shorts: pattern index, duration ticks, dx, dy             -> frames
 *  3. n patterns,    2n shorts: start, end, a [start, end) range of parts        -> patterns
 *  4. n parts,       4n shorts: id, x, y, type                                    -> parts
 *     type even: image tile, id = tile index, type = (image set << 3) | (flip << 1), flip 0 none,
 *     1 horizontal, 2 vertical; 1/3 arc outline/fill, 5 line, 7/9 rect outline/fill, 11/13 round
 *     rect outline/fill, id = index into that shape's table
 *  5. n tiles,       4n shorts: source x, source y, width, height in its set's png -> tiles
 *  6. n arcs,        5n ints: width, height, start angle, arc angle, rgb          -> arcs
 *  7. n lines,       3n ints: end x, end y, rgb (both ends relative to the sprite) -> lines
 *  8. n rects,       3n ints: width, height, rgb                                  -> rects
 *  9. n round rects, 5n ints: width, height, arc width, arc height, rgb           -> roundRects
 * 10. n image sets,  2n shorts: first tile, tile count; first tile                -> firstTiles
 * Tiles first .. first + count - 1 belong to that set. For each set the callback gives the images:
 * when splitTiles, loadImageRow(anu, set, count)[0] is the set's png and each tile is cut into its own
 * image (imageSets gets an Image[count][1]); otherwise imageSets gets loadImageSheet(anu, set, 0, 0,
 * 0, 0, count), the png with its mirrored copies. A set without a png leaves a null entry.
 */
public final class ImageLoader {

    /**
     * A file that cannot be read throws a RuntimeException.
     */
    public static TileLayer load(String anu, boolean splitTiles, ImageLoader2 cb) {
        TileLayer layer = new TileLayer(splitTiles);
        try {
            DataInputStream in = new DataInputStream(ImageLoader.class.getResourceAsStream(anu));
            layer.sequences = readShorts(in, 2);
            layer.frames = readShorts(in, 4);
            layer.patterns = readShorts(in, 2);
            layer.parts = readShorts(in, 4);
            layer.tiles = readShorts(in, 4);
            layer.arcs = readInts(in, 5);
            layer.lines = readInts(in, 3);
            layer.rects = readInts(in, 3);
            layer.roundRects = readInts(in, 5);
            int setCount = in.readShort();
            layer.firstTiles = new short[setCount];
            for (int set = 0; set < setCount; set++) {
                short first = in.readShort();
                short count = in.readShort();
                layer.firstTiles[set] = first;
                if (splitTiles) {
                    Image[] row = cb.loadImageRow(anu, set, count);
                    Image[][] tiles = null;
                    if (row != null) {
                        tiles = new Image[count][1];
                        for (int t = 0; t < count; t++) {
                            int offset = (first + t) << 2;
                            tiles[t][0] = Image.createImage(row[0], layer.tiles[offset], layer.tiles[offset + 1],
                                    layer.tiles[offset + 2], layer.tiles[offset + 3], Sprite.TRANS_NONE);
                        }
                    }
                    layer.imageSets.addElement(tiles);
                } else {
                    layer.imageSets.addElement(cb.loadImageSheet(anu, set, 0, 0, 0, 0, count));
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + anu + ": " + e);
        }
        return layer;
    }

    /**
     * The png as a one-image row; null for a null path.
     */
    public static Image[] loadRow(String png) {
        if (png == null) {
            return null;
        }
        return new Image[] { ImageUtil.loadImage(png) };
    }

    /**
     * The png (or its region x, y, w, h when w and h are above 0), then its horizontally and its
     * vertically mirrored copies; null for a null path.
     */
    public static Image[] loadSheet(String png, int x, int y, int w, int h) {
        if (png == null) {
            return null;
        }
        Image image = ImageUtil.loadImage(png);
        if (w > 0 && h > 0) {
            image = Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        return new Image[] { image,
                Image.createImage(image, 0, 0, width, height, Sprite.TRANS_MIRROR),
                Image.createImage(image, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180) };
    }

    /**
     * A short count n, then n * size shorts.
     */
    private static short[] readShorts(DataInputStream in, int size) throws IOException {
        short[] values = new short[in.readShort() * size];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * A short count n, then n * size ints.
     */
    private static int[] readInts(DataInputStream in, int size) throws IOException {
        int[] values = new int[in.readShort() * size];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
