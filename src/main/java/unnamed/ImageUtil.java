package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource loading and drawing helpers. None throws a checked exception: a resource that cannot be
 * read is printed and gives null.
 */
public final class ImageUtil {
    public static final int FLIP_HORIZONTAL = Sprite.TRANS_MIRROR;
    public static final int FLIP_VERTICAL = Sprite.TRANS_MIRROR_ROT180;

    /**
     * path is absolute in the jar, e.g. "/menu_bg.png". Read through this class, so it also works
     * while the MIDlet is still being constructed.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(ImageUtil.class.getResourceAsStream(path));
        } catch (Exception e) {
            System.out.println("cannot load " + path + ": " + e);
            return null;
        }
    }

    /**
     * All bytes of the resource at path, read through owner's class.
     */
    public static byte[] readResource(Object owner, String path) {
        try {
            InputStream in = owner.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("cannot read " + path + ": " + e);
            return null;
        }
    }

    /**
     * Table file: 4-byte row count, 4-byte column count, then rows * columns values of width bytes
     * each, big-endian and signed, row by row.
     */
    public static int[][] readTable(Object owner, String path, int width) {
        ByteReader reader = new ByteReader(readResource(owner, path));
        int rows = reader.readInt(4);
        int cols = reader.readInt(4);
        int[][] table = new int[rows][cols];
        int shift = 32 - (width << 3);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                table[i][j] = reader.readInt(width) << shift >> shift;
            }
        }
        return table;
    }

    /**
     * Draws the region (sx, sy, w, h) of image at x, y with the given anchor. A null image draws
     * nothing.
     */
    public static void drawRegion(Graphics g, int x, int y, Image image, int sx, int sy, int w, int h, int anchor) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * Draws the region (sx, sy, w, h) of image flipped by transform (FLIP_HORIZONTAL or
     * FLIP_VERTICAL) with its top left corner at x, y.
     */
    public static void drawRegionTransformed(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y) {
        g.drawRegion(image, sx, sy, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A copy of image at scale percent of its size (100 keeps the size), nearest pixel.
     */
    public static Image scaleImage(Image image, int scale) {
        int w = image.getWidth();
        int h = image.getHeight();
        int sw = Math.max(1, w * scale / 100);
        int sh = Math.max(1, h * scale / 100);
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[sw * sh];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                dst[y * sw + x] = src[y * h / sh * w + x * w / sw];
            }
        }
        return Image.createRGBImage(dst, sw, sh, true);
    }

    public static void drawScaled(Graphics g, int x, int y, Image image, int scale, int anchor) {
        g.drawImage(scaleImage(image, scale), x, y, anchor);
    }

    /**
     * Fills the rectangle with copies of image side by side, cut at its edges.
     */
    public static void drawImageRect(Graphics g, int x, int y, int w, int h, Image image) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += image.getHeight()) {
            for (int tx = x; tx < x + w; tx += image.getWidth()) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the digits of text with glyphs cut from digits, a strip of 10 equal glyphs 0..9. Other
     * characters leave a gap of one glyph.
     */
    public static void drawNumberText(Graphics g, Image digits, String text, int x, int y, int anchor) {
        int w = digits.getWidth() / 10;
        int h = digits.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= text.length() * w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= text.length() * w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - '0';
            if (digit >= 0 && digit <= 9) {
                g.drawRegion(digits, digit * w, 0, w, h, Sprite.TRANS_NONE, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A copy of image in which every pixel of colour keyRgb becomes the ARGB value replacement
     * (0 makes it transparent).
     */
    public static Image applyColorKey(Image image, int replacement, int keyRgb) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == keyRgb) {
                rgb[i] = replacement;
            }
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /**
     * Draws text in the current colour and font, wrapped to the box width, each line centred in
     * the box and the whole block centred vertically.
     */
    public static void drawCaption(Graphics g, int x, int y, int w, int h, String text) {
        String[] lines = wrap(g.getFont(), text, w);
        int lineHeight = g.getFont().getHeight();
        int top = y + (h - lines.length * lineHeight) / 2;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + w / 2, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws black over the rectangle with the given alpha, 0 (nothing) to 255 (solid).
     */
    public static void drawFadeImage(Graphics g, int x, int y, int w, int h, int alpha) {
        if (alpha <= 0) {
            return;
        }
        int[] rgb = new int[w * h];
        int argb = (alpha > 255 ? 255 : alpha) << 24;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = argb;
        }
        g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in the current colour and font, wrapped to the box width, from the top left of
     * the box; lines that start below the box are left out.
     */
    public static void drawTextBox(Graphics g, int x, int y, int w, int h, String text) {
        String[] lines = wrap(g.getFont(), text, w);
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < lines.length && i * lineHeight < h; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The scrollbar thumb as a percentage of the track: the share of the content one page shows.
     */
    public static int computeThumbSize(int contentHeight, int pageHeight) {
        if (contentHeight <= pageHeight) {
            return 100;
        }
        return pageHeight * 100 / contentHeight;
    }

    /**
     * Draws the thumb in the current colour in the track (x, y, w, h): thumbSize percent of the
     * track long, page pages down, at least minLength pixels.
     */
    public static void drawScrollbar(Graphics g, int x, int y, int w, int h, int thumbSize, int page, int minLength) {
        int length = Math.max(minLength, h * thumbSize / 100);
        int top = Math.min(y + page * length, y + h - length);
        g.fillRect(x, top, w, length);
    }

    /**
     * Splits text into lines no wider than width; "\n" also ends a line.
     */
    private static String[] wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        while (end < text.length()) {
            char c = text.charAt(end);
            if (c == '\n') {
                lines.addElement(text.substring(start, end));
                start = ++end;
            } else if (end > start && font.substringWidth(text, start, end + 1 - start) > width) {
                lines.addElement(text.substring(start, end));
                start = end;
            } else {
                end++;
            }
        }
        if (end > start) {
            lines.addElement(text.substring(start, end));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
