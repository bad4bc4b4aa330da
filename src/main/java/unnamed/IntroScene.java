/*
 * Plays the opening sequence and then hands over to BattleScreen. load runs on the scene-loading
 * thread, builds two animated slide sprites from /OpenCG0.anu and /OpenCG1.anu through this class
 * as ImageSource, and moves status from 0 to 1. paint then drives everything from the timer that
 * the frame loop increments: slides and captions fade in and out, after which the story text is
 * wrapped once and scrolled upward one pixel per frame. update does nothing, so the sequence
 * advances only in paint and handleKey. The wrapped-text cache and the scroll offset are static
 * and therefore shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro sequence driven by status: 0 draws the loading screen, 1 plays two picture slides with captions,
 * and 2 scrolls the story text and then opens BattleScreen.
 */
public final class IntroScene extends Scene implements Screen, ImageSource {
    /**
     * One slide sprite for each row of dialogues, chosen by spriteIndex.
     */
    private PositionedSprite[] sprites = new PositionedSprite[2];
    /**
     * Caption row within dialogues[spriteIndex], set to timer / 16, so timer 16 selects row 1.
     */
    private int lineIndex;
    private int spriteIndex;
    /**
     * Counts paint calls since the current caption appeared and drives the caption fade. It is
     * reset when the caption changes.
     */
    private int frameCounter;
    private PopupMessage overlay;
    /**
     * Pixels the story has moved up. It starts at 0 and goes to -1, -2 and so on, one step per
     * paint.
     */
    private static int scrollOffset;
    /**
     * The text that wrappedLines was built from. Wrapping is redone only when the story differs.
     */
    private static String lastText = "";
    private static String[] wrappedLines = new String[100];
    private static int lineCount = 0;
    /**
     * Set once the story has scrolled off the top, so the next paint opens BattleScreen.
     */
    private boolean scrollFinished = false;

    /**
     * Row 0 holds the captions for slide 0 and row 1 those for slide 1.
     */
    private static final String[][] dialogues = new String[][]{
        new String[]{"这是人类历史上最伟大的一次远征", "东方人征服欧洲大陆"},
        new String[]{"纵马驰骋，快意恩仇", "20万铁骑踏平5000万平方公里", "和成吉思汗一起征服世界吧！"}
    };

    public final void paint(Graphics graphics) {
        // This counts paints, not frame-loop ticks.
        ++this.frameCounter;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (this.status) {
            case 0:
                Scene.loadingScreen.paint(graphics);
                return;
            case 1:
                this.sprites[this.spriteIndex].paint(graphics);
                // The slide animation advances on every other tick.
                if (this.timer % 2 == 0) {
                    this.sprites[this.spriteIndex].nextFrame();
                }
                if (this.spriteIndex == 0) {
                    // At timer 0 the fade alpha is 255 and it falls to 0 by tick 14, for example
                    // 255 - 7*255/14 = 128 at tick 7. It is held at 0 until tick 18 and then rises
                    // again.
                    drawSlideFade(graphics, 14, 4, 14, this.timer);
                    if (this.timer >= 32) {
                        this.setState(1);
                        ++this.spriteIndex;
                    }
                    graphics.setColor(16777215);
                    ImageUtil.drawCaption(graphics, 0, 128, 176, 80, dialogues[this.spriteIndex][this.lineIndex]);
                    if (this.timer != 0 && this.timer % 16 == 0) {
                        this.lineIndex = this.timer / 16;
                        this.frameCounter = 0;
                    }
                    IntroScene.drawCaptionFade(graphics, 6, 4, 6, this.frameCounter);
                } else if (this.spriteIndex == 1) {
                    // Slide 1 fades in over 21 ticks, holds for 6 and starts fading out from tick
                    // 27.
                    drawSlideFade(graphics, 21, 6, 21, this.timer);
                    if (this.timer >= 48) {
                        this.setState(2);
                    }
                    graphics.setColor(16777215);
                    ImageUtil.drawCaption(graphics, 0, 128, 176, 80, dialogues[this.spriteIndex][this.lineIndex]);
                    if (this.timer != 0 && this.timer % 16 == 0) {
                        this.lineIndex = this.timer / 16;
                        this.frameCounter = 0;
                    }
                    IntroScene.drawCaptionFade(graphics, 6, 4, 6, this.frameCounter);
                }
                graphics.setColor(0xFFFFFF);
                // This label in the bottom-right corner goes with key -7, which handleKey uses to
                // skip.
                TextRenderer.drawTextAligned(graphics, "跳过", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 2: {
                String story = "公元1219年，成吉思汗率领大将哲别、郭靖还有女儿华筝公主等人，集结20万蒙古铁骑，准备与花剌子模国为首的西亚军团决一死战。\n\n作为曾经的世界征服者，花剌子模国王摩诃末和他的儿子扎兰丁，面对成吉思汗的军队，依仗自己兵多将广，不退反进……\n\n一场惊天动地的世界大战即将打响。";
                if (this.scrollFinished) {
                    // The scene switch happens on the paint after the scroll has finished, not on
                    // the paint that detected it.
                    BattleScreen battleScreen = new BattleScreen();
                    GameCanvas.instance.setScene(battleScreen);
                } else {
                    int areaHeight = 170;
                    int areaWidth = 156;
                    int areaTop = 20;
                    int areaLeft = 10;
                    Font font = DefaultFont.font;
                    int fontHeight = font.getHeight();
                    boolean finished;
                    // Text narrower than the area is drawn centred without scrolling.
                    if (font.stringWidth(story) >= areaWidth) {
                        graphics.setFont(font);
                        // Wrapping runs only when the cached text differs, which normally means
                        // the first story frame. scrollOffset is reset to 0 only on that frame.
                        if (!lastText.equals(story)) {
                            scrollOffset = 0;
                            int count = 0;
                            int width = 0;
                            int end = 0;
                            int start = 0;
                            boolean newline = false;
                            // end grows one character at a time. When the candidate line measures
                            // over 156 px, end steps back one character and the line is stored.
                            // For example, if characters 0 to 9 measure 160 px, the stored line is
                            // characters 0 to 8 and the next line starts at 9.
                            while (end <= story.length()) {
                                width = DefaultFont.font.stringWidth(story.substring(start, end));
                                if (width > areaWidth) {
                                    --end;
                                }
                                if (end < story.length()) {
                                    // A newline at end closes the current line, and the start++
                                    // below skips past it.
                                    newline = story.substring(end, end + 1).equals("\n");
                                }
                                if (width >= areaWidth || newline) {
                                    wrappedLines[count] = story.substring(start, end);
                                    start = end;
                                    ++count;
                                }
                                if (newline) {
                                    ++start;
                                }
                                ++end;
                            }
                            // The loop leaves with end at length + 1, so the remaining characters
                            // from start to the end of the text are flushed if there are any.
                            if (width < areaWidth && end > start + 1) {
                                wrappedLines[count] = story.substring(start, end - 1);
                                ++count;
                            }
                            lineCount = count;
                            lastText = story;
                        }
                        graphics.setClip(areaLeft, areaTop, areaWidth, areaHeight);
                        // At offset 0 the first line sits at y 190, just below the visible area.
                        // Each paint lifts the whole block by one pixel.
                        int baseY = scrollOffset + areaHeight;
                        for (int line = 0; line < lineCount; ++line) {
                            // Only lines that overlap the clip area are drawn.
                            if (areaTop + line * (fontHeight + 1) + baseY >= areaTop - fontHeight
                                    && areaTop + line * (fontHeight + 1) + baseY <= areaTop + areaHeight) {
                                // Lines are brightest in the middle of the area and fade towards its edges.
                                int distance = Math.abs(areaTop + line * (fontHeight + 1) + baseY - (areaTop + areaHeight / 2));
                                int halfHeight = areaHeight / 2;
                                if (distance > halfHeight) {
                                    distance = halfHeight;
                                }
                                // Lines within 42 px of the centre stay full white, because 512 -
                                // 42*512/85 = 260 is capped at 255. At 43 px the value is 253, and
                                // at 85 px or more it is 0.
                                int brightness = 512 - distance * 512 / halfHeight;
                                if (brightness >= 255) {
                                    brightness = 255;
                                }
                                // Writing the same value to red, green and blue gives a grey.
                                graphics.setColor((brightness << 16) + (brightness << 8) + brightness);
                                graphics.drawString(wrappedLines[line], areaLeft, areaTop + line * (fontHeight + 1) + baseY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        --scrollOffset;
                        // The test compares the block's bottom, measured from areaTop, against 0.
                        // With 20 lines of 13 px it holds once baseY drops below -260, after about
                        // 430 story frames.
                        if (lineCount * (fontHeight + 1) + baseY < 0) {
                            scrollOffset = 0;
                            finished = true;
                        } else {
                            // The clip is widened again so the skip label can be drawn outside the
                            // text area.
                            graphics.setClip(0, 0, 176, 208);
                            finished = false;
                        }
                    } else {
                        graphics.drawString(story, areaLeft + areaWidth / 2, areaTop + areaHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        finished = false;
                    }
                    this.scrollFinished = finished;
                }
                graphics.setColor(16777215);
                TextRenderer.drawTextAligned(graphics, "跳过", 176, 208, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            default: {}
        }
    }

    /**
     * alpha falls from 255 to 0 during the fade-in, stays 0 during the hold and rises during the
     * fade-out. After all three phases it stays 0.
     */
    private static void drawSlideFade(Graphics g, int fadeInDuration, int holdDuration, int fadeOutDuration, int tick) {
        int alpha = 0;

        if (tick <= fadeInDuration) {
            alpha = 255 - tick * 255 / fadeInDuration;
        } else if (tick <= fadeInDuration + holdDuration) {
            alpha = 0;
        } else if (tick <= fadeInDuration + holdDuration + fadeOutDuration) {
            alpha = (tick - fadeInDuration - holdDuration) * 255 / fadeInDuration;
        }

        ImageUtil.drawFadeImage(g, 0, 0, 176, 128, alpha);
    }

    /**
     * Uses the timings 6, 4 and 6 as constants. For example, tick 3 gives 255 - 765/6 = 128, tick
     * 13 gives 3*255/6 = 127, and any tick past 16 gives 0.
     */
    private static void drawCaptionFade(Graphics g, int fadeInDuration, int holdDuration, int fadeOutDuration, int tick) {
        int alpha = 0;
        if (tick <= 6) {
            alpha = 255 - tick * 255 / 6;
        } else if (tick <= 10) {
            alpha = 0;
        } else if (tick <= 16) {
            alpha = (tick - 6 - 4) * 255 / 6;
        }
        ImageUtil.drawFadeImage(g, 0, 128, 176, 80, alpha);
    }

    /**
     * Any key in status 0 speeds up loading; in 1 and 2, key -7 jumps straight to BattleScreen.
     * Always returns false.
     */
    final boolean handleKey(int keyCode) {
        switch (this.status) {
            case 0: {
                Scene.loadingScreen.keyPressed();
                break;
            }
            case 1:
            case 2: {
                if (keyCode == -7) {
                    // A skipped story starts from the bottom of the area next time.
                    scrollOffset = 0;
                    BattleScreen battleScreen = new BattleScreen();
                    GameCanvas.instance.setScene(battleScreen);
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    public final void update() {
    }

    /**
     * Runs on the thread GameCanvas.setScene starts. It waits over a second, loads the two slides,
     * then waits until the loading screen is no longer busy, before entering the slides.
     */
    public final void load() {
        // Reports 20% progress and forces a paint so the loading screen is visible before the
        // one-second wait.
        Scene.loadingScreen.showAtOnce = false;
        Scene.loadingScreen.reportProgress(20);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(1000L);
            Thread.yield();
            for (int i = 0; i < this.sprites.length; ++i) {
                // Each animation's images resolve through resolveCgPath, because this scene passes
                // itself as the ImageSource.
                this.sprites[i] = new PositionedSprite(ImageLoader.load("/OpenCG" + i + ".anu", false, this), 0, 0);
                this.sprites[i].setSequence(0);
            }
            Scene.loadingScreen.reportProgress(100);
            // Polls the loading screen every 100 ms, and an interrupted sleep only shortens the
            // wait.
            while (Scene.loadingScreen.busy) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception exception) {
                }
            }
        }
        catch (Exception exception) {
            // A loading failure is logged, and the status still moves to 1 below.
            exception.printStackTrace();
        }
        // State 1 also resets the timer, so the slides start at tick 0.
        this.setState(1);
    }

    /**
     * setScene calls this on the outgoing scene before the next scene's load thread starts.
     */
    public final void release() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = null;
        }
        SoundManager.getInstance().stop();
    }

    private void setState(int state) {
        // Only state 1 resets the counters. State 2 keeps the timer running.
        switch (state) {
            case 1: {
                this.timer = 0;
                this.lineIndex = 0;
                this.frameCounter = 0;
                break;
            }
        }
        this.status = state;
    }

    final boolean handlePointer(int x, int y) {
        // Touches are ignored.
        return true;
    }

    /**
     * Any message result simply drops the overlay.
     */
    public final void onMessageResult(int id, int result) {
        this.overlay = null;
    }

    /**
     * Maps an animation file and image index to a PNG path. Any other combination returns null.
     */
    private static String resolveCgPath(String animation, int imageIndex) {
        String path = null;
        if (!animation.equals("/OpenCG0.anu")) {
            if (animation.equals("/OpenCG1.anu")) {
                switch (imageIndex) {
                    case 0: {
                        path = "/CG_fire.png";
                        break;
                    }
                    case 1: {
                        path = "/CG_history3.png";
                    }
                }
            }
        } else {
            switch (imageIndex) {
                case 0: {
                    path = "/CG_history0.png";
                    break;
                }
                case 1: {
                    path = "/CG_Arrow.png";
                }
            }
        }
        return path;
    }

    /**
     * The variant argument is not used in the lookup.
     */
    public final Image[] loadImageRow(String animation, int imageIndex, int variant) {
        return ImageLoader.loadRow(IntroScene.resolveCgPath(animation, imageIndex));
    }

    public final Image[] loadImageSheet(String animation, int imageIndex, int x, int y, int width, int height, int variant) {
        return ImageLoader.loadSheet(IntroScene.resolveCgPath(animation, imageIndex), x, y, width, height);
    }
}
