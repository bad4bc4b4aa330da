/*
 * Plays scripted map events: a light effect on stage 0 and a light-then-skill sequence on stage 5.
 * drawScene draws each event frame by frame and ends it with terrain, tile and spawn-point edits,
 * heavy damage to soldiers inside a rectangle, a resumed game, hud scene 10 and a cleared
 * manager.stageScene. startScene and resetScene prepare the two sequences by pausing the game,
 * moving the cursor and view, and loading the light animation that drawScene requires. The static
 * helpers apply other fixed map edits directly, and the two image loaders turn animation resource
 * names into png paths.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageScene implements Screen {
    // 第0关光效结束后清除附加数据的格子（像素坐标）
    public static final int[][] lightCells = {{507, 398}, {520, 390}, {520, 404},
        {534, 398}, {532, 411}, {549, 404}};

    // markInitCells 加入出生点的格子
    public static final int[][] initCells = {{97, 350}, {113, 343}};

    // setupFireCells 改动的格子
    public static final int[][] fireCells = {{296, 221}, {311, 228}, {326, 235},
        {310, 214}, {324, 222}, {338, 229}};

    // compactRemoveCells 从出生点中移除的格子
    public static final int[][] removeCells = {{475, 328}, {490, 322}};

    // 第5关技能演示及 setupTrapCells 改动的格子
    public static final int[][] trapCells = {{549, 264}, {563, 271}, {563, 256},
        {578, 264}, {577, 249}, {591, 256}, {591, 243}, {605, 250}, {604, 236},
        {619, 242}};

    private PositionedSprite lightEffect;  // 光效动画
    private int stepIndex;          // 动画已播放的轮次
    private PositionedSprite skillEffect;  // 技能动画
    /**
     * Three more draw positions, used only on the skill animation's fourth play.
     */
    private static int[][] skillCells = {{474, 291}, {520, 306}, {634, 293}};


    /**
     * Does nothing until lightEffect exists, or on stages other than 0 and 5. Positions are map
     * pixels, turned into screen coordinates each frame by subtracting the view offset.
     */
    public final void drawScene(Graphics graphics) {
        if (this.lightEffect != null) {
            if (GameManager.getStage() == 0) {
                this.lightEffect.drawAt(graphics, lightCells[0][0] - BattleMap.viewX, lightCells[0][1] - BattleMap.viewY);
                if (this.lightEffect.visible) {
                    this.lightEffect.nextFrame();
                }
                // On the draw that shows the last frame, the event finishes. The six light cells
                // lose their extra data, two cells get terrain 0 and cell 492,334 gets terrain 4.
                if (this.lightEffect.frame == this.lightEffect.frameCount - 1) {
                    GameManager manager = GameManager.instance;
                    for (int i = 0; i < lightCells.length; i++) {  // 清除格子附加数据
                        int[] cell = manager.map.pixelToCell(lightCells[i][0], lightCells[i][1]);
                        manager.map.extraData[cell[0]][cell[1]] = null;
                        manager.map.dirty = true;
                    }
                    int[][] blockedCells = {{490, 350}, {500, 340}};
                    for (int i = 0; i < blockedCells.length; i++) {  // 地形设为0
                        int[] cell = manager.map.pixelToCell(blockedCells[i][0], blockedCells[i][1]);
                        manager.map.terrain[cell[0]][cell[1]] = 0;

                    }
                    int[] cell = manager.map.pixelToCell(492, 334);
                    manager.map.terrain[cell[0]][cell[1]] = 4;  // 地形设为4
                    // The rectangle spans x 422 to 560 and y 340 to 410, which gives width 138 and
                    // height 70. A soldier whose position lies inside takes 10000 damage.
                    int[][] hitArea = {{422, 340}, {560, 410}};
                    for (int i = 0; i < manager.soldiers.count; i++) {
                        int width = hitArea[1][0] - hitArea[0][0],
                            height = hitArea[1][1] - hitArea[0][1];
                        Soldier soldier = (Soldier) manager.soldiers.get(i);
                        if (ImageUtil.isInside(soldier.position.x,
                            soldier.position.y,
                            hitArea[0][0],
                            hitArea[0][1], width, height)) {
                            soldier.takeDamage(10000);  // 对矩形区域内的士兵造成大量伤害
                        }
                    }
                    manager.resume();  // 继续战斗
                    manager.hud.setScene(10);
                    manager.stageScene = null;
                }
            } else if (GameManager.getStage() == 5) {  // 第5关技能动画演示
                // Stage 5 runs in two phases keyed on skillEffect. While skillEffect is null, the
                // light plays twice, with stepIndex counting the first finish. The second finish
                // loads the skill animation and resets stepIndex to 0.
                if (this.skillEffect == null) {
                    this.lightEffect.drawAt(graphics, trapCells[4][0] - BattleMap.viewX, trapCells[4][1] - BattleMap.viewY);
                    if (this.lightEffect.visible) {
                        this.lightEffect.nextFrame();
                    }
                    if (this.lightEffect.frame == this.lightEffect.frameCount - 1) {
                        if (this.stepIndex == 0) {
                            this.lightEffect.setFrame(0);
                            this.stepIndex++;
                        } else if (this.stepIndex == 1) {
                            TileLayer animData = ImageLoader.load("/Skill_Cheng_Part3.anu", false, this);
                            this.skillEffect = new PositionedSprite(animData, 0, 0);
                            this.skillEffect.setSequence(0);
                            this.skillEffect.loopFrame = -1;
                            this.stepIndex = 0;
                        }
                    }
                } else {
                    // The skill animation plays four times, with stepIndex going from 0 to 3. The
                    // fourth play adds the three skillCells positions to the three trap cells
                    // drawn on every play.
                    if (this.stepIndex == 3) {
                        this.skillEffect.drawAt(graphics, trapCells[4][0] - BattleMap.viewX, trapCells[4][1] - BattleMap.viewY);
                        this.skillEffect.drawAt(graphics, trapCells[1][0] - BattleMap.viewX, trapCells[1][1] - BattleMap.viewY);
                        this.skillEffect.drawAt(graphics, trapCells[9][0] - BattleMap.viewX, trapCells[9][1] - BattleMap.viewY);
                        for (int i = 0; i < skillCells.length; i++) {
                            int screenX = skillCells[i][0] - BattleMap.viewX;
                            int screenY = skillCells[i][1] - BattleMap.viewY;
                            this.skillEffect.drawAt(graphics, screenX, screenY);
                        }
                    } else {
                        this.skillEffect.drawAt(graphics, trapCells[4][0] - BattleMap.viewX, trapCells[4][1] - BattleMap.viewY);
                        this.skillEffect.drawAt(graphics, trapCells[1][0] - BattleMap.viewX, trapCells[1][1] - BattleMap.viewY);
                        this.skillEffect.drawAt(graphics, trapCells[9][0] - BattleMap.viewX, trapCells[9][1] - BattleMap.viewY);
                    }
                    if (this.skillEffect.visible) {
                        this.skillEffect.nextFrame();
                    }
                    // Each finish before the fourth restarts the animation at frame 0. After the
                    // fourth, every trap cell is reset to terrain 0 with no extra data and eight
                    // cells get terrain 3 or 4. Soldiers in x 533 to 633 and y 215 to 292 (width
                    // 100, height 77) take 10000 damage.
                    if (this.skillEffect.frame == this.skillEffect.frameCount - 1) {
                        if (this.stepIndex < 3) {
                            this.skillEffect.setFrame(0);
                            this.stepIndex++;
                        } else {
                            GameManager manager = GameManager.instance;
                            for (int i = 0; i < trapCells.length; i++) {
                                int[] cell = manager.map.pixelToCell(trapCells[i][0], trapCells[i][1]);
                                manager.map.terrain[cell[0]][cell[1]] = 0;
                                manager.map.extraData[cell[0]][cell[1]] = null;
                                manager.map.dirty = true;
                            }
                            int[][] cells = {{548, 277}, {632, 235}, {647, 243},
                                {563, 285}, {660, 249}};
                            for (int i = 0; i < cells.length; i++) {
                                int[] cell = manager.map.pixelToCell(cells[i][0], cells[i][1]);
                                manager.map.terrain[cell[0]][cell[1]] = 3;

                            }
                            cells = new int[][]{{535, 298}, {661, 236},
                                {548, 292}};
                            for (int i = 0; i < cells.length; i++) {
                                int[] cell = manager.map.pixelToCell(cells[i][0], cells[i][1]);
                                manager.map.terrain[cell[0]][cell[1]] = 4;

                            }
                            cells = new int[][]{{533, 215}, {633, 292}};
                            for (int i = 0; i < manager.soldiers.count; i++) {
                                int width = cells[1][0] - cells[0][0], height = cells[1][1]
                                    - cells[0][1];
                                Soldier soldier = (Soldier) manager.soldiers
                                    .get(i);
                                if (ImageUtil.isInside(
                                    soldier.position.x,
                                    soldier.position.y,
                                    cells[0][0],
                                    cells[0][1], width,
                                    height)) {
                                    soldier.takeDamage(10000);
                                }
                            }
                            manager.resume();
                            manager.hud.setScene(10);
                            manager.stageScene = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends each converted cell at spawnCells[spawnCount], so the array must have room for two
     * more entries. The cells also get terrain 4 and lose their extra data.
     */
    public static void markInitCells() {
        GameManager manager = GameManager.instance;
        for (int i = 0; i < initCells.length; i++) {
            int[] cell = manager.map.pixelToCell(initCells[i][0], initCells[i][1]);
            manager.map.extraData[cell[0]][cell[1]] = null;
            manager.map.dirty = true;
            manager.map.terrain[cell[0]][cell[1]] = 4;
            manager.map.spawnCells[manager.map.spawnCount][0] = cell[0];
            manager.map.spawnCells[manager.map.spawnCount][1] = cell[1];
            manager.map.spawnCount++;
        }
    }

    public final void startScene() {
        // Progress byte 1 is set and written back at once, before the game pauses.
        byte[] progress = GameManager.readProgress();
        progress[1] = 1;
        GameManager.writeProgress(progress);
        GameManager manager = GameManager.instance;
        manager.pause();
        int[] cell = manager.map.pixelToCell(lightCells[0][0], lightCells[0][1]);
        manager.map.moveCursor(cell[0], cell[1]);
        // The view origin becomes 507 - 88 = 419 and 398 - 104 = 294.
        manager.map.scrollTo(lightCells[0][0] - 88, lightCells[0][1] - 104, false);
        // A light effect that is already loaded is reused as it is, without resetting its frame.
        if (this.lightEffect == null) {
            TileLayer animData = ImageLoader.load("/Effect_Light.anu", false, this);
            this.lightEffect = new PositionedSprite(animData, 0, 0);
            this.lightEffect.setSequence(0);
            this.lightEffect.loopFrame = -1;
        }

    }

    /**
     * Progress flag 7 is written only while Soldier.leaderEscaped is false. The map edits run
     * either way.
     */
    public static void setupFireCells() {
        if (!Soldier.leaderEscaped) {
            byte[] progress = GameManager.readProgress();
            progress[7] = 1;
            GameManager.writeProgress(progress);
        }
        GameManager manager = GameManager.instance;
        for (int i = 0; i < fireCells.length; i++) {
            int[] cell = manager.map.pixelToCell(fireCells[i][0], fireCells[i][1]);
            manager.map.extraData[cell[0]][cell[1]] = null;
            manager.map.dirty = true;
        }
        for (int i = 0; i < fireCells.length; i++) {
            int[] cell = manager.map.pixelToCell(fireCells[i][0], fireCells[i][1]);
            // Cells 2 and 5 get 41 at tileData index 2, and the others get it at index 3.
            if (i % 3 == 2) {
                manager.map.tileData[cell[0]][cell[1]][2] = 41;

            } else {
                manager.map.tileData[cell[0]][cell[1]][3] = 41;

            }
        }
        for (int i = 0; i < fireCells.length; i++) {
            int[] cell = manager.map.pixelToCell(fireCells[i][0], fireCells[i][1]);
            if (i < 3) {
                manager.map.terrain[cell[0]][cell[1]] = 4;
            } else {
                manager.map.terrain[cell[0]][cell[1]] = 3;
            }
        }
        int[] cell = manager.map.pixelToCell(297, 207);
        manager.map.terrain[cell[0]][cell[1]] = 3;
        cell = manager.map.pixelToCell(353, 235);
        manager.map.terrain[cell[0]][cell[1]] = 2;
        // The event is ended here: the game resumes, hud scene 10 is shown and manager.stageScene
        // is cleared.
        manager.resume();
        manager.hud.setScene(10);
        manager.stageScene = null;
    }

    public static void compactRemoveCells() {
        GameManager manager = GameManager.instance;
        byte[] progress = GameManager.readProgress();
        progress[14] = 1;
        GameManager.writeProgress(progress);
        // The copy holds four entries, so spawnCells may have at most four, or the copy loop
        // throws.
        int[][] savedCells = new int[4][2];
        // Any spawn entry equal to one of the two removeCells cells is zeroed, and spawnCount
        // drops by one for each match.
        for (int i = 0; i < manager.map.spawnCells.length; i++) {
            for (int j = 0; j < removeCells.length; j++) {
                int[] cell = manager.map.pixelToCell(removeCells[j][0], removeCells[j][1]);
                if (cell[0] == manager.map.spawnCells[i][0]
                    && cell[1] == manager.map.spawnCells[i][1]) {
                    manager.map.spawnCells[i][0] = 0;
                    manager.map.spawnCells[i][1] = 0;
                    manager.map.spawnCount--;
                }
            }
        }
        for (int i = 0; i < manager.map.spawnCells.length; i++) {
            savedCells[i][0] = manager.map.spawnCells[i][0];
            savedCells[i][1] = manager.map.spawnCells[i][1];
        }
        for (int i = 0; i < manager.map.spawnCells.length; i++) {
            manager.map.spawnCells[i][0] = 0;
            manager.map.spawnCells[i][1] = 0;
        }
        // 把剩余的出生点依次移到数组前部
        int kept = 0;
        // An entry counts as empty when either coordinate is zero. For example, A, R1, B, R2
        // becomes A, B, 0, 0, with spawnCount down by two.
        for (int i = 0; i < savedCells.length; i++) {
            if ((savedCells[i][0] != 0) && (savedCells[i][1] != 0)) {
                manager.map.spawnCells[kept][0] = savedCells[i][0];
                manager.map.spawnCells[kept][1] = savedCells[i][1];
                kept++;
            }
        }
        // The game is not resumed here, unlike in setupFireCells.
        manager.hud.setScene(10);
        manager.stageScene = null;
    }

    public static void setupTrapCells() {
        GameManager manager = GameManager.instance;
        for (int i = 0; i < trapCells.length; i++) {
            int[] cell = manager.map.pixelToCell(trapCells[i][0], trapCells[i][1]);
            // Even-indexed trap cells get terrain 3 and odd ones terrain 4, and each gets a
            // one-byte extra data array holding 4. drawScene later resets all of them to terrain 0
            // with no extra data.
            if (i % 2 == 0) {
                manager.map.terrain[cell[0]][cell[1]] = 3;
            } else if (i % 2 == 1) {
                manager.map.terrain[cell[0]][cell[1]] = 4;
            }
            manager.map.extraData[cell[0]][cell[1]] = new byte[1];
            manager.map.extraData[cell[0]][cell[1]][0] = 4;
            manager.map.dirty = true;
        }
        // Cells 548,277, 632,235 and 647,243 become terrain 4 here and terrain 3 after the skill
        // sequence. Cells 535,298, 661,236 and 548,292 go from 0 to 4, 563,285 goes from 0 to 3,
        // and 660,249 goes from 2 to 3.
        int[][] cells = {{548, 277}, {632, 235}, {647, 243}};
        for (int i = 0; i < cells.length; i++) {
            int[] cell = manager.map.pixelToCell(cells[i][0], cells[i][1]);
            manager.map.terrain[cell[0]][cell[1]] = 4;
        }
        cells = new int[][]{{535, 298}, {563, 285}, {661, 236},
            {548, 292}};
        for (int i = 0; i < cells.length; i++) {
            int[] cell = manager.map.pixelToCell(cells[i][0], cells[i][1]);
            manager.map.terrain[cell[0]][cell[1]] = 0;

        }
        int[] cell = manager.map.pixelToCell(660, 249);
        manager.map.terrain[cell[0]][cell[1]] = 2;
    }

    public final void resetScene() {
        GameManager manager = GameManager.instance;
        manager.pause();
        int[] cell = manager.map.pixelToCell(trapCells[4][0], trapCells[4][1]);
        manager.map.moveCursor(cell[0], cell[1]);
        // The view scrolls relative to trapCells[0], to 461, 160, while the cursor goes to
        // trapCells[4], where the animations are drawn.
        manager.map.scrollTo(trapCells[0][0] - 88, trapCells[0][1] - 104, false);
        if (this.lightEffect == null) {
            TileLayer animData = ImageLoader.load("/Effect_Light.anu", false, this);
            this.lightEffect = new PositionedSprite(animData, 0, 0);
            this.lightEffect.setSequence(0);
            this.lightEffect.loopFrame = -1;
        }

    }

    // 根据动画文件和图像序号取得对应的图片路径
    private static String resolveAnimPath(String animPath, int sheetIndex) {
        String pngPath = null;
        // Effect_Light.anu maps to one png for any sheet index. Skill_Cheng_Part3.anu maps sheets
        // 0 and 1 to two pngs. Any other name or index yields null.
        if (animPath.equals("/Effect_Light.anu")) {
            pngPath = "/Effect_Skill_300k.png";
        } else if (animPath.equals("/Skill_Cheng_Part3.anu")) {
            switch (sheetIndex) {
                case 0: {
                    pngPath = "/Effect_FireBall.png";
                    break;
                }
                case 1: {
                    pngPath = "/Effect_Skill_300k.png";
                    break;
                }
                default:
                    break;
            }
        }
        return pngPath;
    }

    public final Image[] loadImageRow(String animPath, int sheetIndex, int count) {
        String path = StageScene.resolveAnimPath(animPath, sheetIndex);
        // The row is loaded from the resolved path alone. For an unmatched name or index, that
        // path is null.
        return ImageLoader.loadRow(path);
    }

    public final Image[] loadImageSheet(String animPath, int sheetIndex, int x, int y, int width, int height, int count) {
        String path = StageScene.resolveAnimPath(animPath, sheetIndex);
        // The sheet rectangle x, y, width and height is passed to ImageLoader together with the
        // resolved path.
        return ImageLoader.loadSheet(path, x, y, width, height);
    }


}
