package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Build menu, BattleScreen scene 2. It offers the tower types unlocked in save record 2, each as a
 * preview tower that is never added to the field lists. Choosing an affordable one starts scene 3,
 * where the preview follows the cursor and is built on select.
 */
public final class Player {
    private BattleScreen screen;
    private Tower[] towers;
    private int selectedIndex;

    /**
     * Record 2 holds the unlocked types from index 0 on and their count in the last byte.
     */
    public Player(BattleScreen screen) {
        this.screen = screen;
        byte[] unlocks = GameManager.readSaveData();
        Tower[] previews = new Tower[unlocks[unlocks.length - 1]];

        for (int i = 0; i < previews.length; ++i) {
            previews[i] = this.getTowerOfType(unlocks[i]);
        }

        this.towers = previews;
    }

    /**
     * Full screen: the funds on top, four slots a row with the highlighted one animated, and the
     * name and build cost of the highlighted type below. A cost above the funds is red.
     */
    public final void paint(Graphics g) {
        g.setColor(18552);
        g.fillRect(0, 0, 176, 208);
        ImageUtil.drawNumberText(g, this.screen.yellowNumImage, GameManager.funds + "", 4, 6, Graphics.TOP | Graphics.LEFT);
        g.setFont(DefaultFont.font);
        GameCanvas.instance.textRenderer.drawShadowedText(g, "建造", 88, 5, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
        g.setColor(0xc0d090);
        g.fillRect(4, 25, 168, 162);

        for (int i = 0; i < this.towers.length; ++i) {
            int x = 6 + i % 4 * 41;
            int y = 27 + i / 4 * 62;
            if (i == this.selectedIndex) {
                g.setColor(0x189078);
                g.fillRect(x, y, 41, 60);
                g.setColor(16219396);
                g.drawRect(x, y, 40, 59);
            } else {
                g.setColor(0x70b880);
                g.fillRect(x + 1, y + 1, 39, 58);
            }

            // The tower is clipped to its slot; its sprite stands on the point given.
            g.setClip(x, y, 41, 60);
            this.towers[i].sprite.drawAt(g, x + 20, y + 52);
            g.setClip(0, 0, 176, 208);
        }

        Tower tower = this.getSelectedTower();
        tower.sprite.nextFrame();
        int color = 16777215;
        if (!GameManager.canAfford(tower)) {
            color = 16711680;
        }

        int rowHeight = DefaultFont.height + 1;
        GameCanvas.instance.textRenderer.drawShadowedText(g, StageNames.towerNames[tower.towerType][0], 10, 155, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        GameCanvas.instance.textRenderer.drawShadowedText(g, "造价 " + tower.buildCosts[0], 10, 155 + rowHeight, Graphics.TOP | Graphics.LEFT, 0, color);
        this.screen.drawSoftkeys(g, 0, 1);
    }

    /**
     * Left and right step through the slots (wrapping), up and down move a row. -5, -6 and 53 choose
     * the highlighted type when it is affordable; -7 returns to the field.
     */
    public final void handleKey(int key) {
        int count = this.towers.length;
        switch (key) {
        case -7:
            this.screen.setScene(1);
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (GameManager.canAfford(this.getSelectedTower())) {
                this.screen.setScene(3);
            }
            break;
        case -4:
            this.selectedIndex = (this.selectedIndex + 1) % count;
            break;
        case -3:
            this.selectedIndex = (this.selectedIndex + count - 1) % count;
            break;
        case -2:
            if (this.selectedIndex + 4 < count) {
                this.selectedIndex += 4;
            }
            break;
        case -1:
            if (this.selectedIndex >= 4) {
                this.selectedIndex -= 4;
            }
            break;
        default:
            break;
        }

    }

    /**
     * The preview of the highlighted type. preview makes it show its footprint marks; its level
     * stays -1, so GameManager.canAfford checks the first build cost.
     */
    public final Tower getSelectedTower() {
        return this.towers[this.selectedIndex];
    }

    /**
     * The unlocked type's preview, or a new preview for a type not offered (the unlock banner shows
     * the type before this menu has it).
     */
    public final Tower getTowerOfType(byte type) {
        for (int i = 0; this.towers != null && i < this.towers.length; ++i) {
            if (this.towers[i].towerType == type) {
                return this.towers[i];
            }
        }

        Tower tower = new Tower(new Point(0, 0), type);
        tower.preview = true;
        return tower;
    }

    /**
     * Drops the previews (GameManager.dispose, after the tower sprites are released).
     */
    public final void reset() {
        this.towers = null;
        this.selectedIndex = 0;
    }
}
