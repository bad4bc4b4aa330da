package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation over TileLayer tables. sequences holds a [first, last] frame pair per sequence.
 * frames holds 4 shorts per frame: pattern index, duration, dx, dy. patterns gives
 * [start, end) ranges into parts, which holds 4 shorts per part: id, x, y, type.
 */
public abstract class AnimatedSprite {
    public AnimatedSprite(final TileLayer data) {
        scaledImage = null;
        spriteData = data;
    }
    
    public final void setSequence(final int animIndex) {
        sequenceIndex = animIndex;
        // Frame ids are inclusive, e.g. sequences 4 and 7 give 4 frames.
        frameCount = spriteData.sequences[(sequenceIndex << 1) + 1] - spriteData.sequences[sequenceIndex << 1] + 1;
        setFrame(0);
        show();
    }
    
    public final void setFrame(final int frame) {
        this.frame = frame;
        frameTick = 0;
        // Frame ids are 1-based in frames: (n << 2) - 4 is 4 * (n - 1). First id 3 with frame 0
        // gives n = 4, index 12.
        final int n = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        frameStart = spriteData.frames[(n << 2) + -4];
    }
    
    public final int getSequenceCount() {
        return spriteData.sequences.length >>> 1;
    }
    
    public final void nextFrame() {
        final int n = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        final int n2 = (n << 2) + -4;
        final short[] array = spriteData.frames;
        final int n3 = n2 + 1;
        final short b = array[n3];
        // A frame stays for duration + 1 ticks, since frameTick counts from 0 up to b.
        if (frameTick < b) {
            ++frameTick;
            return;
        }
        // At the last frame, a negative loopFrame hides the sprite; otherwise playback continues
        // from loopFrame, because setFrame adds 1 below.
        if (frame >= frameCount - 1) {
            if (loopFrame < 0) {
                this.hide();
                return;
            }
            frame = loopFrame - 1;
        }
        this.setFrame(frame + 1);
        final int n4 = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        final int n5 = (n4 << 2) + -4;
        final short b2 = spriteData.frames[n5 + 2];
        final short b4 = spriteData.frames[n5 + 3];
        // Applies the new frame's dx and dy, negated on the flipped axis.
        this.translate((this.getFlip() == 1) ? (-b2) : b2, (this.getFlip() == 2) ? (-b4) : b4);
        ++frameTick;
    }
    
    /**
     * Computes the bounds of frame 0 of the current sequence at the sprite's current position.
     */
    public final int[] getCollisionBox(final int n) {
        // Reads the part range of frame 0 as setFrame(0) would find it, without changing the
        // sprite's own frame.
        final int frameStart = spriteData.frames[(spriteData.sequences[sequenceIndex << 1] + 1 << 2) + -4];
        int i = 0;
        int j = Integer.MAX_VALUE;
        int k = Integer.MAX_VALUE;
        int n2 = 0;
        int n3 = 0;
        i = spriteData.patterns[frameStart << 1];
        final int b = spriteData.patterns[1 + (frameStart << 1)];
        while (i < b) {
            final int n4 = spriteData.parts[i++];
            final short n5 = spriteData.parts[i++];
            final short n6 = spriteData.parts[i++];
            ++i;
            // Skips the source x and y to read the tile width and height at offsets 2 and 3.
            int n7 = n4 << 2;
            ++n7;
            ++n7;
            final short n9 = spriteData.tiles[n7++];
            final short n13 = spriteData.tiles[n7];
            if (n5 < j) {
                j = n5;
            }
            if (n6 < k) {
                k = n6;
            }
            // The right and bottom extents start at 0, so the box always reaches the sprite origin
            // on those sides.
            if (n5 + n9 > n2) {
                n2 = n5 + n9;
            }
            if (n6 + n13 > n3) {
                n3 = n6 + n13;
            }
        }
        final int[] array = new int[4];
        array[2] = n2 - j;
        array[3] = n3 - k;
        array[0] = j + this.getX();
        array[1] = k + this.getY();
        return array;
    }
    
    /**
     * Each part type: even = image tile (bits 3-7 image set, bits 1-2 the tile's own flip); 1/3
     * arc outline/fill; 5 line; 7/9 rect; 11/13 rounded rect.
     */
    public final void paint(final Graphics g) {
        int i = spriteData.patterns[frameStart << 1];
        final int end = spriteData.patterns[(frameStart << 1) + 1];
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        while (i < end) {
            final short tileHeight = spriteData.parts[i++];
            final short tileHeight2 = spriteData.parts[i++];
            final short tileHeight3 = spriteData.parts[i++];
            final byte b = (byte)spriteData.parts[i++];
            if ((b & 0x1) == 0x0) {
                // E.g. b = 26: 26 & 0xF8 = 24, >> 3 gives set 3; 26 & 7 = 2, >> 1 gives flip 1.
                final byte b2 = (byte)((b & 0xF8) >> 3);
                final byte b3 = (byte)((byte)(b & 0x7) >> 1);
                drawTile: {
                        int n2 = tileHeight << 2;
                        int n4 = spriteData.tiles[n2++];
                        int n6 = spriteData.tiles[n2++];
                        final short n8 = spriteData.tiles[n2++];
                        final short n9 = spriteData.tiles[n2];
                        final byte flip = this.getFlip();
                        byte b4;
                        // Equal flips cancel to 0, and a zero flip takes the other one. Horizontal
                        // plus vertical is unsupported and the part is skipped.
                        if (b3 == flip) {
                            b4 = 0;
                        }
                        else if (b3 != 0 && flip != 0) {
                            System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
                            break drawTile;
                        }
                        else {
                            b4 = (byte)(b3 + flip);
                        }
                        int n10;
                        int n11;
                        // Mirrors the part across the sprite origin: x becomes -x - width, e.g. x
                        // 4 and width 10 give -14.
                        if (flip == 1) {
                            n10 = -tileHeight2 - n8;
                            n11 = tileHeight3;
                        }
                        else if (flip == 2) {
                            n10 = tileHeight2;
                            n11 = -tileHeight3 - n9;
                        }
                        else {
                            n10 = tileHeight2;
                            n11 = tileHeight3;
                        }
                        // When active, each tile is its own image at imageSets[b2][id -
                        // firstTiles[b2]][0]. Otherwise imageSets[b2] is an Image[] sheet.
                        if (spriteData.active) {
                            final int n12 = tileHeight - spriteData.firstTiles[b2];
                            final Image image = ((Image[][])spriteData.imageSets.elementAt(b2))[n12][0];
                            final int n13 = n10 + this.getX();
                            final int n14 = n11 + this.getY();
                            if (scale <= 0) {
                                switch (b4) {
                                    case 0: {
                                        // 20 is Graphics.TOP | Graphics.LEFT.
                                        g.drawImage(image, n13, n14, 20);
                                        break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), ImageUtil.FLIP_HORIZONTAL, n13, n14);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), ImageUtil.FLIP_VERTICAL, n13, n14);
                                                 break;
                                    }
                                }
                            }
                            else {
                                // Only the last scaled image is cached, so parts that alternate
                                // source images are rescaled on every paint.
                                if (scaledImage != image) {
                                    scaledImage = ImageUtil.scaleImage(image, scale);
                                }
                                switch (b4) {
                                    case 0: {
                                        g.drawImage(scaledImage, n13, n14, 20);
                                                break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), ImageUtil.FLIP_HORIZONTAL, n13, n14);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), ImageUtil.FLIP_VERTICAL, n13, n14);
                                                break;
                                    }
                                }
                            }
                        }
                        else {
                            final Image[] array = (Image[])spriteData.imageSets.elementAt(b2);
                            if (b4 == 1) {
                                // The source offset is mirrored within the sheet. The unscaled
                                // draws below mirror it again, recovering the original region,
                                // while the scaled path draws the mirrored sheet array[b4], scaled,
                                // offset by it and clipped to the region.
                                n4 = array[0].getWidth() - n8 - n4;
                            }
                            else if (b4 == 2) {
                                n6 = array[0].getHeight() - n9 - n6;
                            }
                            final int n15 = n10 + this.getX();
                            final int n16 = n11 + this.getY();
                            if (scale > 0) {
                                g.clipRect(n15, n16, n8 * scale / 100, n9 * scale / 100);
                                ImageUtil.drawScaled(g, n15 - n4 * scale / 100, n16 - n6 * scale / 100, array[b4], scale, 20);
                            }
                            else {
                                final Image image2 = array[0];
                                switch (b4) {
                                    case 0: {
                                        ImageUtil.drawRegion(g, n15, n16, image2, n4, n6, n8, n9, 0);
                                                break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, image2, image2.getWidth() - n4 - n8, n6, n8, n9, ImageUtil.FLIP_HORIZONTAL, n15, n16);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, image2, n4, image2.getHeight() - n6 - n9, n8, n9, ImageUtil.FLIP_VERTICAL, n15, n16);
                                                break;
                                    }
                                }
                            }
                        }
                }
            }
            else if (b == 1 || b == 3) {
                // 5 values per arc: width, height, start angle, arc angle, colour.
                int n17 = tileHeight * 5;	
		final int b5 = spriteData.arcs[n17];
                final int b6 = spriteData.arcs[n17 + 1];
                final int b7 = spriteData.arcs[n17 + 2];
                final int b8 = spriteData.arcs[n17 + 3];
                final int n18 = spriteData.arcs[n17 + 4];
                final boolean b9 = b == 3;
                int n19 = tileHeight2;
                int n20 = tileHeight3;
                final byte flip2 = this.getFlip();
                if (flip2 == 1) {
                    n19 = -n19 - b5;
                }
                else if (flip2 == 2) {
                    n20 = -n20 - b6;
                }
                final int n21 = n19 + this.getX();
                final int n22 = n20 + this.getY();
                g.setColor(n18);
                if (b9) {
                    g.fillArc(n21, n22, b5, b6, b7, b8);
                }
                else {
                    g.drawArc(n21, n22, b5, b6, b7, b8);
                }
            }
            else if (b == 5) {
                // 3 values per line: end x, end y, colour. A flip negates both ends on that axis.
                final int n23 = tileHeight * 3;
		final int n24 = spriteData.lines[n23];
                final int n25 = spriteData.lines[n23 + 1];
                final int n26 = spriteData.lines[n23 + 2];
                int n27 = tileHeight2;
                int n28 = tileHeight3;
                int n29 = n24;
                int n30 = n25;
                final byte flip3 = this.getFlip();
                if (flip3 == 1) {
                    n27 = -n27;
                    n29 = -n29;
                }
                else if (flip3 == 2) {
                    n28 = -n28;
                    n30 = -n30;
                }
                final int n31 = n27 + this.getX();
                final int n32 = n29 + this.getX();
                final int n33 = n28 + this.getY();
                final int n34 = n30 + this.getY();
                g.setColor(n26);
                g.drawLine(n31, n33, n32, n34);
            }
            else if (b == 7 || b == 9) {
                // 3 values per rectangle: width, height, colour.
                final int n35 = tileHeight * 3;
                final int b10 = spriteData.rects[n35];
                final int b11 = spriteData.rects[n35 + 1];
                final int n36 = spriteData.rects[n35 + 2];
                final boolean b12 = b == 9;
                int n37 = tileHeight2;
                int n38 = tileHeight3;
                g.setColor(n36);
                final byte flip4 = this.getFlip();
                if (flip4 == 1) {
                    n37 = -n37 - b10;
                }
                else if (flip4 == 2) {
                    n38 = -n38 - b11;
                }
                final int n39 = n37 + this.getX();
                final int n40 = n38 + this.getY();
                if (b12) {
                    g.fillRect(n39, n40, b10, b11);
                }
                else {
                    g.drawRect(n39, n40, b10, b11);
                }
            }
            else if (b == 11 || b == 13) {
                // 5 values per rounded rectangle: width, height, arc width, arc height, colour.
                int n41 = tileHeight * 5;
                final int b13 = spriteData.roundRects[n41];
                final int b14 = spriteData.roundRects[n41 + 1];
                final int b15 = spriteData.roundRects[n41 + 2];
                final int b16 = spriteData.roundRects[n41 + 3];
                final int n42 = spriteData.roundRects[n41 + 4];
                final boolean b17 = b == 13;
                int n43 = tileHeight2;
                int n44 = tileHeight3;
                final byte flip5 = this.getFlip();
                if (flip5 == 1) {
                    n43 = -n43 - b13;
                }
                else if (flip5 == 2) {
                    n44 = -n44 - b14;
                }
                final int n45 = n43 + this.getX();
                final int n46 = n44 + this.getY();
                g.setColor(n42);
                if (b17) {
                    g.fillRoundRect(n45, n46, b13, b14, b15, b16);
                }
                else {
                    g.drawRoundRect(n45, n46, b13, b14, b15, b16);
                }
            }
            // The clip saved on entry is restored after every part.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * 0 = none, 1 = horizontal, 2 = vertical, as the drawing code reads it.
     */
    protected abstract byte getFlip();
    
    protected abstract int getX();
    
    protected abstract int getY();

    protected abstract void translate(final int p0, final int p1);

    protected abstract void show();

    protected abstract void hide();    
    private TileLayer spriteData;
    public int sequenceIndex;
    public int frame;
    public int frameCount;
    /**
     * A negative value hides the sprite after the last frame; 0 loops from the first frame.
     */
    public int loopFrame;
    private int frameTick;
    private int frameStart;
    /**
     * A value of 0 or less draws at original size.
     */
    int scale;
    private Image scaledImage;
}
