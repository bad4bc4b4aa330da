/*
 * Plays frame animations stored in a TileLayer and paints each frame as a list of parts: image
 * tiles, arcs, lines, rectangles and rounded rectangles. setSequence picks a sequence and rewinds
 * it, setFrame caches the current frame's pattern index in frameStart, and paint walks that
 * pattern's parts. nextFrame counts ticks against each frame's duration, then advances, loops or
 * hides, and moves the sprite by the new frame's offset. Subclasses supply position, flip,
 * movement and visibility through the abstract methods. The package-private scale field switches
 * tile drawing to scaled images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation over TileLayer tables. sequences holds a [first, last] frame pair per sequence.
 * frames holds 4 shorts per frame: pattern index, duration, dx, dy. patterns gives
 * [start, end) ranges into parts, which holds 4 shorts per part: id, x, y, type.
 */
public abstract class AnimatedSprite {
    /**
     * Until setSequence is called, sequenceIndex, frame, frameCount and frameStart keep their
     * default 0, so paint draws pattern 0 and nextFrame reads sequence 0.
     */
    public AnimatedSprite(final TileLayer data) {
        scaledImage = null;
        spriteData = data;
    }
    
    /**
     * Must run before nextFrame gives useful results: it fixes frameCount for the chosen sequence,
     * rewinds to frame 0 through setFrame and calls show, so a sprite hidden at the end of a
     * one-shot sequence becomes visible again.
     */
    public final void setSequence(final int animIndex) {
        sequenceIndex = animIndex;
        // Frame ids are inclusive, e.g. sequences 4 and 7 give 4 frames.
        frameCount = spriteData.sequences[(sequenceIndex << 1) + 1] - spriteData.sequences[sequenceIndex << 1] + 1;
        setFrame(0);
        show();
    }
    
    /**
     * frame is an index inside the current sequence, not a global frame id, and nothing checks it
     * against frameCount. paint reads only the cached frameStart, so assigning the public frame
     * field without calling setFrame leaves the old pattern on screen.
     */
    public final void setFrame(final int frame) {
        this.frame = frame;
        frameTick = 0;
        // Frame ids are 1-based in frames: (frameId << 2) - 4 is 4 * (frameId - 1). First id 3
        // with frame 0 gives frameId = 4, index 12.
        final int frameId = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        frameStart = spriteData.frames[(frameId << 2) - 4];
    }
    
    /**
     * sequences stores two entries per sequence, so a table of 10 shorts gives 5 sequences.
     */
    public final int getSequenceCount() {
        return spriteData.sequences.length >>> 1;
    }
    
    public final void nextFrame() {
        final int frameId = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        final int offset = (frameId << 2) - 4;
        final short duration = spriteData.frames[offset + 1];
        // A frame stays for duration + 1 ticks, since frameTick counts from 0 up to duration.
        if (frameTick < duration) {
            ++frameTick;
            return;
        }
        // At the last frame, a negative loopFrame hides the sprite and leaves frame and frameTick
        // as they are, so each later call hides it again. Otherwise frame is set one below
        // loopFrame so that setFrame(frame + 1) lands on it, e.g. loopFrame 2 with frameCount 5
        // goes from frame 4 back to frame 2.
        if (frame >= frameCount - 1) {
            if (loopFrame < 0) {
                this.hide();
                return;
            }
            frame = loopFrame - 1;
        }
        this.setFrame(frame + 1);
        // The offset is read from the frame just entered, so each frame's dx, dy moves the sprite
        // when that frame starts; flip 1 negates dx and flip 2 negates dy.
        final int nextFrameId = spriteData.sequences[sequenceIndex << 1] + frame + 1;
        final int nextOffset = (nextFrameId << 2) - 4;
        final short dx = spriteData.frames[nextOffset + 2];
        final short dy = spriteData.frames[nextOffset + 3];
        this.translate((this.getFlip() == 1) ? (-dx) : dx, (this.getFlip() == 2) ? (-dy) : dy);
        // setFrame reset frameTick to 0; counting this call means a frame entered here advances
        // one call sooner than after a direct setFrame, e.g. duration 2 advances on the second
        // later call instead of the third.
        ++frameTick;
    }
    
    /**
     * Computes the bounds of frame 0 of the current sequence at the sprite's current position.
     */
    public final int[] getCollisionBox(final int unused) {
        // Reads the part range of frame 0 as setFrame(0) would find it, without changing the
        // sprite's own frame.
        final int frameStart = spriteData.frames[(spriteData.sequences[sequenceIndex << 1] + 1 << 2) - 4];
        int i = 0;
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        // Walks the same [start, end) part range as paint but treats every part as a tile,
        // ignoring part type and flip. tiles holds 4 shorts per tile (srcX, srcY, width, height),
        // so the two bare increments below step past the source position to reach the size.
        i = spriteData.patterns[frameStart << 1];
        final int end = spriteData.patterns[1 + (frameStart << 1)];
        while (i < end) {
            final int tileId = spriteData.parts[i++];
            final short partX = spriteData.parts[i++];
            final short partY = spriteData.parts[i++];
            // Skips the type short of the part.
            ++i;
            int tileOffset = tileId << 2;
            ++tileOffset;
            ++tileOffset;
            final short tileWidth = spriteData.tiles[tileOffset++];
            final short tileHeight = spriteData.tiles[tileOffset];
            if (partX < left) {
                left = partX;
            }
            if (partY < top) {
                top = partY;
            }
            if (partX + tileWidth > right) {
                right = partX + tileWidth;
            }
            if (partY + tileHeight > bottom) {
                bottom = partY + tileHeight;
            }
        }
        // box is x, y, width, height. E.g. parts at (-4, -8) sized 8x8 and at (2, 0) sized 6x4
        // give left -4, top -8, right 8, bottom 4, so width 12 and height 12, then x and y are
        // shifted by getX and getY.
        final int[] box = new int[4];
        box[2] = right - left;
        box[3] = bottom - top;
        box[0] = left + this.getX();
        box[1] = top + this.getY();
        return box;
    }
    
    /**
     * Draws every part of the pattern cached in frameStart, offset by getX and getY. The clip is
     * saved first and set back after each part, because the scaled sheet path narrows it with
     * clipRect.
     */
    public final void paint(final Graphics g) {
        int i = spriteData.patterns[frameStart << 1];
        final int end = spriteData.patterns[(frameStart << 1) + 1];
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        while (i < end) {
            final short partId = spriteData.parts[i++];
            final short partX = spriteData.parts[i++];
            final short partY = spriteData.parts[i++];
            final byte type = (byte)spriteData.parts[i++];
            // An even type is a tile whose upper bits choose the image set and bits 1-2 its own
            // flip. The odd values 1 and 3 (arc), 5 (line), 7 and 9 (rect), 11 and 13 (round rect)
            // are shapes, the second of each pair filled; any other odd type draws nothing.
            if ((type & 0x1) == 0x0) {
                // E.g. type = 26: 26 & 0xF8 = 24, >> 3 gives set 3; 26 & 7 = 2, >> 1 gives flip 1.
                final byte imageSet = (byte)((type & 0xF8) >> 3);
                final byte tileFlip = (byte)((byte)(type & 0x7) >> 1);
                drawTile: {
                        int tileOffset = partId << 2;
                        int srcX = spriteData.tiles[tileOffset++];
                        int srcY = spriteData.tiles[tileOffset++];
                        final short tileWidth = spriteData.tiles[tileOffset++];
                        final short tileHeight = spriteData.tiles[tileOffset];
                        final byte flip = this.getFlip();
                        byte drawFlip;
                        // Equal tile and sprite flips cancel out, and when one of them is 0 the
                        // sum is the other, so drawFlip ends up 0, 1 or 2. Two different nonzero
                        // flips skip this part, and the clip is still restored after it.
                        if (tileFlip == flip) {
                            drawFlip = 0;
                        }
                        else if (tileFlip != 0 && flip != 0) {
                            System.out.println("FLIP H and FLIP V, cannot be used at a same time, use your own implementation");
                            break drawTile;
                        }
                        else {
                            drawFlip = (byte)(tileFlip + flip);
                        }
                        int x;
                        int y;
                        // Mirroring is about the sprite origin: with flip 1 a tile at partX 3 of
                        // width 10 moves to x -13, covering -13 to -3 instead of 3 to 13.
                        if (flip == 1) {
                            x = -partX - tileWidth;
                            y = partY;
                        }
                        else if (flip == 2) {
                            x = partX;
                            y = -partY - tileHeight;
                        }
                        else {
                            x = partX;
                            y = partY;
                        }
                        // When splitTiles, each tile is its own image at imageSets[imageSet][id -
                        // firstTiles[imageSet]][0]. Otherwise imageSets[imageSet] is an Image[] sheet.
                        if (spriteData.splitTiles) {
                            final int tileIndex = partId - spriteData.firstTiles[imageSet];
                            final Image image = ((Image[][])spriteData.imageSets.elementAt(imageSet))[tileIndex][0];
                            final int drawX = x + this.getX();
                            final int drawY = y + this.getY();
                            // scale is a percentage; zero or below draws the tile image at its own
                            // size.
                            if (scale <= 0) {
                                switch (drawFlip) {
                                    case 0: {
                                        g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                        break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), ImageUtil.FLIP_HORIZONTAL, drawX, drawY);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), ImageUtil.FLIP_VERTICAL, drawX, drawY);
                                                 break;
                                    }
                                }
                            }
                            else {
                                if (scaledImage != image) {
                                    // The scaled copy is stored in scaledImage and drawn in place
                                    // of the source image.
                                    scaledImage = ImageUtil.scaleImage(image, scale);
                                }
                                switch (drawFlip) {
                                    case 0: {
                                        g.drawImage(scaledImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                                                break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), ImageUtil.FLIP_HORIZONTAL, drawX, drawY);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, scaledImage, 0, 0, scaledImage.getWidth(), scaledImage.getHeight(), ImageUtil.FLIP_VERTICAL, drawX, drawY);
                                                break;
                                    }
                                }
                            }
                        }
                        else {
                            final Image[] sheet = (Image[])spriteData.imageSets.elementAt(imageSet);
                            if (drawFlip == 1) {
                                // The source offset is mirrored within the sheet. The unscaled
                                // draws below mirror it again, recovering the original region,
                                // while the scaled path draws the mirrored sheet[drawFlip], scaled,
                                // offset by it and clipped to the region.
                                srcX = sheet[0].getWidth() - tileWidth - srcX;
                            }
                            else if (drawFlip == 2) {
                                srcY = sheet[0].getHeight() - tileHeight - srcY;
                            }
                            final int drawX = x + this.getX();
                            final int drawY = y + this.getY();
                            if (scale > 0) {
                                // Clips to the scaled tile size and shifts the whole scaled sheet
                                // so the tile's scaled source corner meets drawX, drawY. E.g. srcX
                                // 32, tileWidth 16 and scale 150 give a clip width of 24 and shift
                                // the sheet 48 pixels left.
                                g.clipRect(drawX, drawY, tileWidth * scale / 100, tileHeight * scale / 100);
                                ImageUtil.drawScaled(g, drawX - srcX * scale / 100, drawY - srcY * scale / 100, sheet[drawFlip], scale, Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                final Image image = sheet[0];
                                switch (drawFlip) {
                                    case 0: {
                                        ImageUtil.drawRegion(g, drawX, drawY, image, srcX, srcY, tileWidth, tileHeight, 0);
                                                break;
                                    }
                                    case 1: {
                                        ImageUtil.drawRegionTransformed(g, image, image.getWidth() - srcX - tileWidth, srcY, tileWidth, tileHeight, ImageUtil.FLIP_HORIZONTAL, drawX, drawY);
                                                break;
                                    }
                                    case 2: {
                                        ImageUtil.drawRegionTransformed(g, image, srcX, image.getHeight() - srcY - tileHeight, tileWidth, tileHeight, ImageUtil.FLIP_VERTICAL, drawX, drawY);
                                                break;
                                    }
                                }
                            }
                        }
                }
            }
            else if (type == 1 || type == 3) {
                // arcs holds 5 ints per id: width, height, start angle, arc angle and color. On a
                // flip the bounding box moves like a tile, while the angles are used unchanged.
                int offset = partId * 5;	
		final int width = spriteData.arcs[offset];
                final int height = spriteData.arcs[offset + 1];
                final int startAngle = spriteData.arcs[offset + 2];
                final int arcAngle = spriteData.arcs[offset + 3];
                final int color = spriteData.arcs[offset + 4];
                final boolean filled = type == 3;
                int x = partX;
                int y = partY;
                final byte flip = this.getFlip();
                if (flip == 1) {
                    x = -x - width;
                }
                else if (flip == 2) {
                    y = -y - height;
                }
                final int drawX = x + this.getX();
                final int drawY = y + this.getY();
                g.setColor(color);
                if (filled) {
                    g.fillArc(drawX, drawY, width, height, startAngle, arcAngle);
                }
                else {
                    g.drawArc(drawX, drawY, width, height, startAngle, arcAngle);
                }
            }
            else if (type == 5) {
                // lines holds 3 ints per id: the end point, relative to the sprite origin like
                // partX and partY, and a color. A flip only negates both points on the flipped
                // axis, since a line has no width to shift by.
                final int offset = partId * 3;
		final int endX = spriteData.lines[offset];
                final int endY = spriteData.lines[offset + 1];
                final int color = spriteData.lines[offset + 2];
                int fromX = partX;
                int fromY = partY;
                int toX = endX;
                int toY = endY;
                final byte flip = this.getFlip();
                if (flip == 1) {
                    fromX = -fromX;
                    toX = -toX;
                }
                else if (flip == 2) {
                    fromY = -fromY;
                    toY = -toY;
                }
                final int drawFromX = fromX + this.getX();
                final int drawToX = toX + this.getX();
                final int drawFromY = fromY + this.getY();
                final int drawToY = toY + this.getY();
                g.setColor(color);
                g.drawLine(drawFromX, drawFromY, drawToX, drawToY);
            }
            else if (type == 7 || type == 9) {
                // rects holds 3 ints per id: width, height and color; flips move the box the same
                // way as arcs.
                final int offset = partId * 3;
                final int width = spriteData.rects[offset];
                final int height = spriteData.rects[offset + 1];
                final int color = spriteData.rects[offset + 2];
                final boolean filled = type == 9;
                int x = partX;
                int y = partY;
                g.setColor(color);
                final byte flip = this.getFlip();
                if (flip == 1) {
                    x = -x - width;
                }
                else if (flip == 2) {
                    y = -y - height;
                }
                final int drawX = x + this.getX();
                final int drawY = y + this.getY();
                if (filled) {
                    g.fillRect(drawX, drawY, width, height);
                }
                else {
                    g.drawRect(drawX, drawY, width, height);
                }
            }
            else if (type == 11 || type == 13) {
                // roundRects holds 5 ints per id: width, height, arc width, arc height and color.
                int offset = partId * 5;
                final int width = spriteData.roundRects[offset];
                final int height = spriteData.roundRects[offset + 1];
                final int arcWidth = spriteData.roundRects[offset + 2];
                final int arcHeight = spriteData.roundRects[offset + 3];
                final int color = spriteData.roundRects[offset + 4];
                final boolean filled = type == 13;
                int x = partX;
                int y = partY;
                final byte flip = this.getFlip();
                if (flip == 1) {
                    x = -x - width;
                }
                else if (flip == 2) {
                    y = -y - height;
                }
                final int drawX = x + this.getX();
                final int drawY = y + this.getY();
                g.setColor(color);
                if (filled) {
                    g.fillRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
                }
                else {
                    g.drawRoundRect(drawX, drawY, width, height, arcWidth, arcHeight);
                }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    /**
     * 0 for no flip, 1 mirrors on x and 2 mirrors on y, as read by nextFrame and paint.
     */
    protected abstract byte getFlip();
    
    protected abstract int getX();
    
    protected abstract int getY();

    protected abstract void translate(final int dx, final int dy);

    /**
     * Called by setSequence; hide is called by nextFrame when a sequence with a negative loopFrame
     * has ended.
     */
    protected abstract void show();

    protected abstract void hide();    
    private TileLayer spriteData;
    /**
     * Index of the current sequence; sequences entries 2 * sequenceIndex and 2 * sequenceIndex + 1
     * hold its first and last frame ids.
     */
    public int sequenceIndex;
    public int frame;
    public int frameCount;
    /**
     * Frame index to restart at after the last frame, or negative to hide instead; left at 0 the
     * sequence loops from its start.
     */
    public int loopFrame;
    /**
     * Ticks spent on the current frame, compared with that frame's duration in nextFrame.
     */
    private int frameTick;
    /**
     * Pattern index of the current frame, set only by setFrame and read by paint.
     */
    private int frameStart;
    /**
     * Drawing scale in percent, set before paint; zero or below means unscaled.
     */
    int scale;
    private Image scaledImage;
}
