package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Tower menu, BattleScreen scene 9, for the tower under the cursor. menu is a ring of three entries
 * whose sequence is the entry in front: 0 upgrade, 1 sell, 2 targeting; BattleScreen turns it and
 * handles modes 0 to 2. Mode 1 shows the upgrade cost, mode 2 the targeting rules, and mode 3 asks
 * before selling. Level is the listener of its popups. The menu animation has no image sets, so the
 * screen serves as its image source.
 */
public final class Level implements ImageSource {
    public BattleScreen screen;
    public Tower tower;
    public PositionedSprite menu;
    public int mode;
    /**
     * Targeting rule highlighted in mode 2: 0 nearest, 1 strongest, 2 weakest, as UpdateThread reads
     * Tower.targetMode.
     */
    public int selection;
    public PopupMessage popup;
    private static String[] entryLabels = new String[]{"升级", "出售", "攻击目标"};
    private static String[] targetLabels = new String[]{"最近的敌人", "血量最多的敌人", "血量最少的敌人"};

    public Level(BattleScreen screen) {
        this.screen = screen;
        this.tower = BattleMap.getUnitAtCursor();
        this.menu = new PositionedSprite(ImageLoader.load("/UI_TowerMenu.anu", false, screen), 0, 0);
        this.menu.setSequence(0);
        this.selection = this.tower.targetMode;
    }

    /**
     * Mode 3 opens the yes/no popup (id 2) with the refund that Tower.sell pays: half the cost of
     * the current stage.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (mode == 3) {
            int refund = Tower.towerTable[this.tower.towerType][Tower.colCost + this.tower.level] / 2;
            this.popup = new PopupMessage();
            this.popup.open(2, "出售这个建筑可收回资金" + refund + "，确定要出售吗？", PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO, this, true);
        }

    }

    /**
     * The ring is drawn on the tower, and a panel with the texts of the mode at the bottom of the
     * screen, or at the top when the tower stands in the lower half.
     */
    public final void paint(Graphics g) {
        BattleMap map = GameManager.instance.map;
        int[] cell = map.pixelToCell(this.tower.position.x, this.tower.position.y);
        int x = this.tower.position.x - BattleMap.viewX;
        int y = this.tower.position.y - BattleMap.viewY - map.getTopLayer(cell[0], cell[1]) * map.getElevation();
        this.menu.drawAt(g, x, y);
        this.menu.nextFrame();
        String[] rows = null;
        switch (this.mode) {
        case 0:
            rows = new String[]{StageNames.towerNames[this.tower.towerType][0] + " " + (this.tower.level + 1) + "级", "< " + entryLabels[this.menu.sequenceIndex] + " >"};
            break;
        case 1:
            rows = new String[]{"升到" + (this.tower.level + 2) + "级", "费用 " + Tower.towerTable[this.tower.towerType][Tower.colCost + this.tower.level + 1], "资金 " + GameManager.funds};
            break;
        case 2:
            rows = targetLabels;
            break;
        default:
            break;
        }

        if (rows != null) {
            int rowHeight = DefaultFont.height + 1;
            int height = rows.length * rowHeight + 8;
            int top = 186 - height;
            if (y > 120) {
                top = 27;
            }

            g.setFont(DefaultFont.font);
            g.setColor(0x189078);
            g.fillRect(4, top, 168, height);
            g.setColor(0xc0d090);
            g.fillRect(6, top + 2, 164, height - 4);

            for (int i = 0; i < rows.length; ++i) {
                int color = 0;
                if (this.mode == 2 && i == this.selection) {
                    color = 16219396;
                    GameCanvas.instance.textRenderer.drawShadowedText(g, ">", 10, top + 4 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 0, color);
                }

                GameCanvas.instance.textRenderer.drawShadowedText(g, rows[i], 20, top + 4 + i * rowHeight, Graphics.TOP | Graphics.LEFT, 16777215, color);
            }
        }

        this.screen.drawSoftkeys(g, 0, 1);
        if (this.popup != null) {
            this.popup.paint(g);
        }

    }

    /**
     * Yes (8) on the sell popup sells the tower and returns to the field; no goes back to mode 0.
     * Every popup is closed here.
     */
    public final void onMessageResult(int id, int result) {
        if (id == 2) {
            if (result == PopupMessage.MSG_BTN_YES) {
                this.tower.sell();
                this.screen.setScene(1);
            } else {
                this.setMode(0);
            }
        }

        PopupMessage.getTextRenderer().table.clear();
        this.popup = null;
    }
}
