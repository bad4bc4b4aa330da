/*
 * Draws a mission's objective panel and animates seals stamping onto its objectives. The static
 * arrays unlocked and done are shared by all instances and indexed by slot; the constructors fill
 * unlocked from GameManager.readProgress() at missionIndex * 3 + slot, so both arrays must be
 * allocated before an instance is built. load() must run before drawFrame or drawSeals, because it
 * creates the images, seal positions and label images that unload() later drops. drawSeals is
 * meant to be called each frame: it moves current through the slots, sets shakeX and shakeY during
 * a stamp, and sets finished once slot 2 is passed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionPanel {

    /**
     * Row into the MissionText tables and base of the readProgress offsets (three entries per
     * mission).
     */
    private int missionIndex;
    public int missionId;
    public int returnScene;
    public int animTick;
    private Image[] labelImages;
    public boolean started;
    private Image sealImage;
    private Image uiImage;
    private int sealFrameWidth;
    private int sealFrameHeight;
    public int shakeX;
    public int shakeY;
    /**
     * Slot being animated by drawSeals; it starts at 0 or 1 depending on the constructor, and
     * reaching 3 ends the animation.
     */
    private int current;
    /**
     * A non-zero value shows a seal for that slot, and value - 1 picks its column in the two-frame
     * seal image.
     */
    public static int[] unlocked;
    /**
     * Set to 1 once a slot's seal has finished dropping; such slots are drawn still and skipped by
     * the animation.
     */
    public static int[] done;
    public boolean finished;
    /**
     * Per-slot {x, y} where seals are drawn; filled in load().
     */
    private int[][] positions = new int[3][2];
    /**
     * Counts drawSeals calls since the seal reached its last two drop offsets; 4 completes the
     * stamp.
     */
    private int hits;
    /**
     * Set on odd hit counts so the next call clears the shake offsets again.
     */
    private boolean pulse;

    public MissionPanel(int missionIndex) {
        this.missionIndex = missionIndex;
        unlocked[1] = GameManager.readProgress()[this.missionIndex * 3 + 1];
        unlocked[2] = GameManager.readProgress()[this.missionIndex * 3 + 2];
    }

    /**
     * Starts the animation at slot 1 with started set and reads unlocked for slots 1 and 2.
     */
    public MissionPanel(int missionIndex, int option, boolean flag) {
        this.missionIndex = missionIndex;
        this.current = 1;
        this.started = true;

        for (int slot = this.current; slot < 3; ++slot) {
            unlocked[slot] = GameManager.readProgress()[this.missionIndex * 3 + slot];
        }

    }

    public void drawFrame(Graphics graphics, int offsetX) {
        int[] panel = new int[]{25, 223, 268};
        int[] header = new int[]{4, 29, 213, 15};
        int[] body = new int[]{4, 48, 213, 242};
        int[] inner = new int[]{6, 58, 209, 229};
        int[] divider = new int[]{6, 138, 211, 209, 2};
        // The overwritten values are the ones used: panel y 30, width 166, height 155; header y
        // 33, width 157.
        panel[0] = 30;
        panel[1] = 166;
        panel[2] = 155;
        header[1] = 33;
        header[2] = 157;
        divider[0] = header[0];
        divider[1] = 115;
        divider[2] = header[2];
        graphics.setColor(192, 208, 144);
        graphics.fillRect(offsetX, panel[0], panel[1], panel[2]);
        graphics.setColor(24, 144, 120);
        graphics.fillRect(offsetX + header[0], header[1], header[2], header[3]);
        graphics.setColor(24, 144, 120);
        // Outline 135 pixels tall, starting just below the header.
        graphics.drawRect(offsetX + header[0], header[1] + header[3], header[2] - 1, 135);
        // Divider bar at y 115, 2 pixels tall and as wide as the header minus one.
        graphics.fillRect(offsetX + divider[0], divider[1], divider[2] - 1, divider[4]);
        int[] columns = new int[]{6, 46, 69};
        int[] iconRows = new int[]{121, 196, 272};
        // Only entries 1 and 2 (y 100 and 165) are used, as the row for each objective icon.
        iconRows[1] = 100;
        iconRows[2] = 165;
        ImageUtil.drawRegion(graphics, offsetX + 41, 32, this.uiImage, 0, 15, 58, 16, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[0], 50, this.uiImage, 66, 0, 41, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[1], 50, this.uiImage, 41, 0, 24, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[2], 50, this.uiImage, 112, 0, 6, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[0], 120, this.uiImage, 119, 0, 41, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[1], 120, this.uiImage, 41, 0, 24, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + columns[2], 120, this.uiImage, 163, 0, 8, 13, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + 7, iconRows[1], this.uiImage, 138, 15, 26, 15, Graphics.TOP | Graphics.LEFT);
        ImageUtil.drawRegion(graphics, offsetX + 7, iconRows[2], this.uiImage, 138, 15, 26, 15, Graphics.TOP | Graphics.LEFT);
        // Entries 1 and 2 are description y positions (65, 132); entries 4 and 5 are label y
        // positions (100, 165), read as textRows[index + 3].
        int[] textRows = new int[]{85, 158, 231, 121, 196, 272};
        textRows[1] = 65;
        textRows[2] = 132;
        textRows[4] = 100;
        textRows[5] = 165;
        TextRenderer.drawTextInBox(graphics, MissionText.descriptions[this.missionIndex][1], offsetX + 7, textRows[1], 150, 30);
        TextRenderer.drawTextInBox(graphics, MissionText.descriptions[this.missionIndex][2], offsetX + 7, textRows[2], 150, 30);

        for (int index = 0; index < this.labelImages.length; ++index) {
            // labelImages[0] is never created by load(), so index 0 is skipped.
            if (index != 0) {
                graphics.drawImage(this.labelImages[index], offsetX + 34, textRows[index + 3], Graphics.TOP | Graphics.LEFT);
            }
        }

        // Stamped seals here sit 5 pixels left of where drawSeals places them.
        int sealX = this.positions[1][0] - 5 + offsetX;
        // A slot's seal appears in the frame only when both unlocked and done are 1, and always
        // uses the first seal frame.
        if (unlocked[1] == 1 && done[1] == 1) {
            ImageUtil.drawRegion(graphics, sealX, this.positions[1][1], this.sealImage, 0, 0, this.sealFrameWidth, this.sealFrameHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (unlocked[2] == 1 && done[2] == 1) {
            ImageUtil.drawRegion(graphics, sealX, this.positions[2][1], this.sealImage, 0, 0, this.sealFrameWidth, this.sealFrameHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    public void drawSeals(Graphics graphics) {
        for (int index = 0; index < 3; ++index) {
            // Slot 0 is skipped; finished slots are drawn in the frame chosen by their unlocked
            // value.
            if (index != 0 && done[index] == 1) {
                ImageUtil.drawRegion(graphics, this.positions[index][0], this.positions[index][1], this.sealImage, (unlocked[index] - 1) * this.sealFrameWidth, 0, this.sealFrameWidth, this.sealFrameHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // After slot 2 the softkeys are drawn and finished is set on every call.
        if (this.current >= 3) {
            GameManager.instance.hud.drawSoftkeys(graphics, 0, -1);
            this.finished = true;
            return;
        }

        if (unlocked[this.current] != 0 && done[this.current] != 1) {
            // vertical offsets of the seal as it drops onto the panel
            int[] dropOffsets = new int[]{-1000, -140, -80, 5, 0};
            int step = this.animTick - 10;
            if (step < 0) {
                step = 0;
            }

            int offset;
            if (step >= dropOffsets.length) {
                offset = dropOffsets[dropOffsets.length - 1];
            } else {
                offset = dropOffsets[step];
            }

            // From step 3 on, each call adds one hit whatever animTick does.
            if (step >= dropOffsets.length - 2) {
                ++this.hits;
            }

            // x moves by half the y offset; offset 5 gives x + 2 (integer division) and y + 5.
            int sealX = this.positions[this.current][0] + offset / 2;
            int sealY = this.positions[this.current][1] + offset;
            if (offset >= 0) {
                ImageUtil.drawRegion(graphics, sealX, sealY, this.sealImage, (unlocked[this.current] - 1) * this.sealFrameWidth, 0, this.sealFrameWidth, this.sealFrameHeight, Graphics.TOP | Graphics.LEFT);
            }

            // Trace: hit 1 sets the shake, hit 2 clears it, hit 3 sets it again, and hit 4 clears
            // it and completes the slot, resetting hits and animTick for the next slot.
            if (this.pulse) {
                this.pulse = false;
                this.shakeY = 0;
                this.shakeX = 0;
                if (this.hits >= 4) {
                    this.hits = 0;
                    this.animTick = 0;
                    done[this.current] = 1;
                    ++this.current;
                }
            }

            // Only hits 1 and 3 start a 5-pixel shake.
            if (this.hits > 0 && this.hits < 5 && this.hits % 2 == 1) {
                this.pulse = true;
                this.shakeY = 5;
                this.shakeX = 5;
            }
            return;
        }

        // Slots with unlocked 0 or already done are passed over, one per call.
        ++this.current;
    }

    public final void load() {
        this.sealImage = ImageUtil.loadImage("/Mission_seal.png");
        // The seal image holds two frames side by side.
        this.sealFrameWidth = this.sealImage.getWidth() / 2;
        this.sealFrameHeight = this.sealImage.getHeight();
        this.uiImage = ImageUtil.loadImage("/UI_Mission.png");
        this.positions[2][0] = 55;
        this.positions[1][0] = 55;
        this.positions[0][0] = 55;
        this.positions[0][1] = 100;
        this.positions[1][1] = 78;
        this.positions[2][1] = 145;
        this.labelImages = new Image[3];
        int textColor = 8947848;

        for (int index = 0; index < this.labelImages.length; ++index) {
            if (index != 0) {
                // Each label is a 96x19 image for slots 1 and 2.
                this.labelImages[index] = Image.createImage(96, 19);
                Graphics graphics = this.labelImages[index].getGraphics();
                // fill with the magenta key colour before drawing the label text
                graphics.setColor(16711935);
                graphics.fillRect(0, 0, this.labelImages[index].getWidth(), this.labelImages[index].getHeight());
                if (index == 0) {
                    GameCanvas.instance.textRenderer.drawShadowedText(graphics, MissionText.titles[this.missionIndex][0], 1, 1, Graphics.TOP | Graphics.LEFT, textColor, 0);
                } else {
                    GameCanvas.instance.textRenderer.drawShadowedText(graphics, MissionText.titles[this.missionIndex][1], -1, 1, Graphics.TOP | Graphics.LEFT, textColor, 0);
                    // The value text starts 8 pixels past the title's width in DefaultFont.
                    int valueX = DefaultFont.font.stringWidth(MissionText.titles[this.missionIndex][1]) + 8;
                    GameCanvas.instance.textRenderer.drawShadowedText(graphics, MissionText.titles[this.missionIndex][2], valueX, 1, Graphics.TOP | Graphics.LEFT, textColor, 16355628);
                }

                // The image returned by applyColorKey replaces the drawn label.
                this.labelImages[index] = ImageUtil.applyColorKey(this.labelImages[index], 0, 16711935);
            }
        }

    }

    public final void unload() {
        this.sealImage = null;
        // Clears the shared text renderer's table together with the images.
        GameCanvas.instance.textRenderer.table.clear();

        for (int index = 0; index < this.labelImages.length; ++index) {
            this.labelImages[index] = null;
        }

        this.labelImages = null;
        // Requests a garbage collection once the images are released.
        System.gc();
    }

    public final void setMission(int missionId) {
        // Resetting animTick restarts the timing that drawSeals uses for the seal drop.
        this.animTick = 0;
        this.missionId = missionId;
    }
}
