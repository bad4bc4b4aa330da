/*
 * Runs a scripted tutorial on top of the running game. It shows character dialogs and popups,
 * blinks highlight boxes over parts of the HUD, and filters key presses so the player can only
 * take the step being taught. A true result from handleKey means the key is used up here, and
 * false lets the game see it. Stages advance in two places: handleKey, once a dialog has finished,
 * and onMessageResult, when a yes/no popup is answered. Both go through setStage, which builds the
 * next stage's dialog, popup, map highlight, scroll and pause state, always through the shared
 * GameManager.instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 新手教学流程控制器。
 *
 * <p>演示式教学：屏幕高亮提示 + 对话框引导 + 弹窗提示。
 * handleKey() 返回 true 表示吞掉按键。
 */
public final class TutorialScreen implements ImageSource {

    /**
     * Current tutorial step. It is written only at the end of setStage, so code inside setStage
     * still sees the previous step. Stage 99 closes the tutorial.
     */
    public int stage = 0;

    /**
     * Portraits loaded from /Head0_Dialog.png to /Head2_Dialog.png. Dialog lines pass index 0 for
     * 郭靖 and index 2 for 成吉思汗.
     */
    private Image[] headImages;
    /**
     * Active dialog. While it is non-null it receives every key, and the stage's own key filtering
     * is skipped.
     */
    private DialogBox dialog;
    /**
     * Active popup. It gets keys only when no dialog is open, and onMessageResult sets it back to
     * null.
     */
    private PopupMessage prompt;

    /**
     * Frame counter, raised once per paint call and used only to time the highlight blink.
     */
    private int tick;
    /**
     * HUD status saved by handleCommonKey just before it forces status 13 for the quit prompt.
     */
    private int savedStep;

    public boolean locked;

    /**
     * Portraits must load before setStage(1), because stage 1's dialog uses headImages[0]. The
     * game is paused first so nothing moves during the opening dialog.
     */
    public TutorialScreen() {
        headImages = new Image[3];
        for (int i = 0; i < headImages.length; i++)
            headImages[i] = ImageUtil.loadImage("/Head" + i + "_Dialog.png");
        GameManager.instance.pause();
        setStage(1);
    }

    // ==================== 绘制 ====================

    public void paint(Graphics g) {
        // With tick counting 1,2,3,4,5, (tick/2)%2 gives 0,1,1,0,0, so each highlight shows for
        // two frames and hides for two.
        tick++;
        // Dialog and popup are painted first, so the highlight box is drawn over them.
        if (dialog != null) dialog.paint(g);
        if (prompt != null) prompt.paint(g);

        switch (stage) {
            case 5: { // 耐久度数字高亮
                g.setColor(0xffff00);
                // Rectangles are {x, y, width, height} in screen pixels. Stage 5 boxes the
                // durability number, stage 18 the skill button and stage 20 the enemy preview.
                int[] hpRect = new int[]{148, 8, 28, 15};
                if ((tick / 2) % 2 == 0) drawHighlight(g, hpRect);
                break;
            }
            case 18: { // 技能按钮
                g.setColor(0xffff00);
                int[] rect = new int[]{106, 287, 28, 34};
                if ((tick / 2) % 2 == 0) drawHighlight(g, rect);
                break;
            }
            case 20: { // 敌人预览高亮
                g.setColor(0xffff00);
                int[] rect = new int[]{50, 0, 58, 20};
                if ((tick / 2) % 2 == 0) drawHighlight(g, rect);
                break;
            }
        }
    }

    /** 绘制双层圆角高亮框 */
    private static void drawHighlight(Graphics g, int[] rect) {
        // For {148,8,28,15} the outer box sits at 148,8 and is 28x15, and the inner one sits at
        // 149,9 and is 26x13, which gives a two-pixel outline.
        g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
        g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 2, 2);
    }

    public boolean handleKey(int key) {
        // 对话框阶段
        if (dialog != null) {
            // The stage advances on the first key after the dialog reports finished. The dialog is
            // cleared before setStage so that a new dialog created by the next stage is not wiped
            // out.
            if (dialog.isFinished()) {
                dialog = null;
                // Order after dialogs: 1→2, 4→5→20→6→7→8, 10→11, 12→13, 14→15 and 17→18. Stage 3
                // (declined) and stage 19 end the tutorial at 99. Stages missing from this switch
                // keep their number.
                switch (stage) {
                    case 1: setStage(stage + 1); break;
                    case 3: setStage(99); break;
                    case 4: setStage(5); break;
                    case 17: setStage(18); break;
                    case 5: setStage(20); break;
                    case 20: setStage(6); break;
                    case 6: setStage(7); break;
                    case 10: setStage(11); break;
                    case 12: setStage(13); break;
                    case 14: setStage(15); break;
                    case 7: setStage(8); break;
                    case 19: setStage(99); break;
                }
                // The key that closes a dialog never reaches the game.
                return true;
            }
            // An unfinished dialog decides for itself whether the key is used up.
            return dialog.handleKey(key);
        }

        // 弹窗阶段
        if (prompt != null) {
            // An open popup takes every key ahead of the stage filters below.
            return prompt.handleKey(key);
        }

        switch (stage) {
            case 8: { // 引导建造落雷塔
                GameManager gm = GameManager.instance;
                // Key -6 is tested before the inner switch, because handleCommonKey would
                // otherwise turn it into the quit prompt. In HUD status 2, only tower type 3 may
                // be selected.
                if (key == -6 && gm.hud.status == 2) {
                    if (gm.buildMenu.getSelectedTower().towerType != 3) {
                        prompt = new PopupMessage();
                        prompt.openDefault("目前只能选择“落雷塔”", 1, this, true);
                        return true;
                    }
                    return false;
                }
                if (key == -6 && gm.hud.status == 3) {
                    Actor selected = gm.buildMenu.getSelectedTower();
                    // The selected tower's pixel position becomes a cell, which is compared with
                    // highlightCells[3]. That is {41,16}, from stage 7. A match clears the
                    // highlight, moves to stage 9 and returns false so the game performs the
                    // build.
                    int[] cell = gm.map.pixelToCell(selected.position.x, selected.position.y);
                    if (cell[0] == gm.map.highlightCells[3][0] &&
                        cell[1] == gm.map.highlightCells[3][1]) {
                        setStage(9);
                        gm.map.highlightCells = null;
                        return false;
                    } else {
                        prompt = new PopupMessage();
                        prompt.openDefault("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                    }
                    return true;
                }
                // Confirm keys repeat the same type and cell checks. In any HUD status other than
                // 2 or 3 they pass straight to the game.
                switch (key) {
                    case -7: case -5: case Canvas.KEY_NUM5: // 确认键
                        if (gm.hud.status == 2) {
                            if (gm.buildMenu.getSelectedTower().towerType != 3) {
                                prompt = new PopupMessage();
                                prompt.openDefault("目前只能选择“落雷塔”", 1, this, true);
                                return true;
                            }
                            return false;
                        } else if (gm.hud.status == 3) {
                            Actor selected = gm.buildMenu.getSelectedTower();
                            int[] cell = gm.map.pixelToCell(selected.position.x, selected.position.y);
                            if (cell[0] == gm.map.highlightCells[3][0] &&
                                cell[1] == gm.map.highlightCells[3][1]) {
                                setStage(9);
                                gm.map.highlightCells = null;
                                return false;
                            }
                            prompt = new PopupMessage();
                            prompt.openDefault("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                            return true;
                        }
                        return false; // 其他建造步骤放行
                    default:
                        return handleCommonKey(key);
                }
            }

            case 11: { // 升级落雷塔
                GameManager gm = GameManager.instance;
                // While towerMenu is non-null, only -5, -6 and 53 get past this check. Every other key
                // shows the upgrade hint.
                if (gm.towerMenu != null) {
                    // An open tower menu accepts only confirm keys, so the player cannot back out
                    // of the upgrade.
                    if (key != -5 && key != -6 && key != Canvas.KEY_NUM5) {
                        prompt = new PopupMessage();
                        prompt.openDefault("请升级落雷塔。", 1, this, true);
                        return true;
                    }
                }
                // 只允许在落雷塔所在格子上操作
                if (key == -6 && gm.hud.status == 9) {
                    int[] cursor = gm.map.getCursorCell();
                    int[][] towerCells = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                    if ((cursor[0] == towerCells[0][0] && cursor[1] == towerCells[0][1]) ||
                        (cursor[0] == towerCells[1][0] && cursor[1] == towerCells[1][1]) ||
                        (cursor[0] == towerCells[2][0] && cursor[1] == towerCells[2][1]) ||
                        (cursor[0] == towerCells[3][0] && cursor[1] == towerCells[3][1])) {
                        return false;
                    }
                    prompt = new PopupMessage();
                    prompt.openDefault("目前还不能随意建造，请升级落雷塔。", 1, this, true);
                    return true;
                }
                switch (key) {
                    // The same four-cell test applies to -5 and 5. A -6 in any other HUD status
                    // ends up in handleCommonKey and opens the quit prompt.
                    case -5: case Canvas.KEY_NUM5: // 确认键
                        int[] cursor = gm.map.getCursorCell();
                        int[][] towerCells = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                        if ((cursor[0] == towerCells[0][0] && cursor[1] == towerCells[0][1]) ||
                            (cursor[0] == towerCells[1][0] && cursor[1] == towerCells[1][1]) ||
                            (cursor[0] == towerCells[2][0] && cursor[1] == towerCells[2][1]) ||
                            (cursor[0] == towerCells[3][0] && cursor[1] == towerCells[3][1])) {
                            return false;
                        }
                        prompt = new PopupMessage();
                        prompt.openDefault("目前还不能随意建造，请升级落雷塔。", 1, this, true);
                        return true;
                    default:
                        return handleCommonKey(key);
                }
            }

            case 15: { // 引导建造天龙图腾
                GameManager gm = GameManager.instance;
                // Mirrors stage 8 but requires tower type 1 and shifts the tower's y by 7 pixels
                // before the conversion. The target is highlightCells[3], which is {34,12}, set in
                // stage 15.
                if (key == -6) {
                    if (gm.hud.status == 2) {
                        if (gm.buildMenu.getSelectedTower().towerType != 1) {
                            prompt = new PopupMessage();
                            prompt.openDefault("目前只能选择“天龙图腾”", 1, this, true);
                            return true;
                        }
                        return false;
                    } else if (gm.hud.status == 3) {
                        Actor selected = gm.buildMenu.getSelectedTower();
                        int[] cell = gm.map.pixelToCell(selected.position.x, selected.position.y + 7);
                        if (cell[0] == gm.map.highlightCells[3][0] &&
                            cell[1] == gm.map.highlightCells[3][1]) {
                            gm.map.highlightCells = null;
                            setStage(16);
                            return false;
                        }
                        prompt = new PopupMessage();
                        prompt.openDefault("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                        return true;
                    }
                }
                switch (key) {
                    case -7: case -5: case Canvas.KEY_NUM5: // 确认键
                        if (gm.hud.status == 2) {
                            if (gm.buildMenu.getSelectedTower().towerType != 1) {
                                prompt = new PopupMessage();
                                prompt.openDefault("目前只能选择“天龙图腾”", 1, this, true);
                                return true;
                            }
                            return false;
                        } else if (gm.hud.status == 3) {
                            Actor selected = gm.buildMenu.getSelectedTower();
                            int[] cell = gm.map.pixelToCell(selected.position.x, selected.position.y + 7);
                            if (cell[0] == gm.map.highlightCells[3][0] &&
                                cell[1] == gm.map.highlightCells[3][1]) {
                                gm.map.highlightCells = null;
                                setStage(16);
                                return false;
                            }
                            prompt = new PopupMessage();
                            prompt.openDefault("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                            return true;
                        } else if (BattleMap.getUnitAtCursor() != null) {
                            return true;
                        }
                        return false;
                    default:
                        return handleCommonKey(key);
                }
            }

            // These stages wait on gameplay, so only movement keys and the quit prompt get
            // through.
            case 9:
            case 13:
            case 16: // 常规拦截
                return handleCommonKey(key);

            case 18: { // 技能释放 — 仅放行 0 键
                GameManager gm = GameManager.instance;
                switch (key) {
                    // Only 0 reaches the game, and the game is resumed first so the skill can act.
                    // The stage stays 18 here.
                    case Canvas.KEY_NUM0: // '0' → resume，技能释放
                        gm.resume(); return false;
                    default: // 其他按键提示
                        prompt = new PopupMessage();
                        prompt.openDefault("请按0键使用技能。", 1, this, true);
                        return true;
                }
            }

            // Stages 1 to 7, 10, 12, 14, 17, 19, 20 and 99 reach here with no dialog or popup
            // open, so every key passes.
            default:
                // 其他阶段不拦截按键
                return false;
        }
    }

    // ==================== 通用拦截 ====================

    private boolean handleCommonKey(int key) {
        switch (key) {
            case -6: // 确定键
                GameManager gm = GameManager.instance;
                // The game is paused while the quit question is open.
                gm.pause();
                // The HUD step is saved before it is forced to 13, so that declining the quit
                // prompt can restore it in onMessageResult.
                savedStep = gm.hud.status;
                gm.hud.setScene(13);
                prompt = new PopupMessage();
                // Popup id 2 routes the answer to the second case of onMessageResult.
                prompt.open(2, "您想结束游戏教学吗？", PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO, this, true);
                return true;
            // Arrow codes and 2/4/6/8 still move the cursor, and every other key is used up.
            case -4: case -3: case -2: case -1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM4: case Canvas.KEY_NUM6: case Canvas.KEY_NUM8: // 方向键及 2 4 6 8 放行
                return false;
            default:
                return true; // 吞掉其他所有按键
        }
    }

    // ==================== 阶段推进 ====================

    public void setStage(int newStage) {
        // Each case builds what the stage needs. Stages with no case here, such as 8, 16 and 18,
        // only have their number recorded below.
        GameManager gm = GameManager.instance;
        switch (newStage) {
            case 1: // 首问
                gm.pause();
                dialog = new DialogBox();
                dialog.add("郭靖", "这是大汗第一次派我守城，敌人的进攻凶狠无情，我可不能输了！但我守城的经验不足，要不要问问大汗呢？", headImages[0]);
                break;
            case 2: // 询问是否进入教学
                // Popup id 1 is answered in onMessageResult, where NO leads to stage 3 and any
                // other answer leads to stage 4.
                prompt = new PopupMessage(0);
                prompt.open(1, "是否进入教学模式？", PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO, this, true);
                break;
            case 3: // NO 反馈
                dialog = new DialogBox();
                dialog.add("郭靖", "算了，我想应该没有问题的！", headImages[0]);
                break;
            case 4: // YES 反馈
                dialog = new DialogBox();
                dialog.add("郭靖", "还是向大汗请教一下吧！", headImages[0]);
                dialog.add("成吉思汗", "哦！郭靖啊，第一次率兵进行城防战是不是有些紧张？没关系，我来告诉你其中的要诀！", headImages[2]);
                dialog.add("郭靖", "是！多谢大汗！", headImages[0]);
                break;

            // ===== HUD 阶段 =====
            case 5:
                dialog = new DialogBox();
                dialog.add("成吉思汗", "郭靖，你看好了！我们的任务就是阻止敌人一波又一波的进攻，你看右上方有个数字。", headImages[2]);
                dialog.add("郭靖", "看到了！", headImages[0]);
                dialog.add("成吉思汗", "对，这个数字代表我方城池的耐久度。", headImages[2]);
                break;
            case 6: // 滚动到路径起点
                // Scrolls the view so its top-left corner is 88 pixels left of and 104 pixels
                // above the first special cell.
                int[] startPixel = gm.map.cellToPixel(gm.map.specialCells[0][0], gm.map.specialCells[0][1]);
                gm.map.scrollTo(startPixel[0] - 88, startPixel[1] - 104, false);
                dialog = new DialogBox();
                dialog.add("成吉思汗", "每当一个敌人逃到出口。耐久度就会减少一点 。", headImages[2]);
                dialog.add("成吉思汗", "一旦多于五个敌人通过后，我们的城就被敌人攻破，全军覆没了。", headImages[2]);
                dialog.add("郭靖", "好的，我知道了，大汗！", headImages[0]);
                break;
            case 7: // 建塔引导
                int[] buildPixel = new int[]{434, 287};
                int[][] buildCells = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                // Entry 3 of this array, {41,16}, is the only cell that stage 8 accepts for the
                // build.
                gm.map.highlightCells = buildCells;
                // The view moves to (434-44, 287-104) = (390,183).
                gm.map.scrollTo(buildPixel[0] - 44, buildPixel[1] - 104, false);
                dialog = new DialogBox();
                dialog.add("成吉思汗", "好！现在我来教你建塔！", headImages[2]);
                dialog.add("成吉思汗", "现在在蓝色的地方按中键，然后选择落雷塔点确定。", headImages[2]);
                break;
            case 9: // 建塔完成，恢复游戏
                // The game runs again until something outside this class moves the stage on.
                gm.resume();
                break;
            case 10: // 升级引导
                gm.pause();
                dialog = new DialogBox();
                dialog.add("郭靖", "大汗，看上去这个塔的威力有限啊！", headImages[0]);
                dialog.add("郭靖", "要是敌军再多一点的话，我们可能就挡不住了。", headImages[0]);
                dialog.add("成吉思汗", "哈哈，别慌，你试试在塔的位置按中键后点升级。", headImages[2]);
                dialog.add("成吉思汗", "每种塔都有五个级别，升级后他们的威力会提升，而且外形也变得更威风！", headImages[2]);
                break;
            case 11: // 升级落雷塔
                prompt = new PopupMessage();
                prompt.openDefault("将落雷塔升级。", 1, this, true);
                break;
            case 12: // 升级反馈
                gm.pause();
                dialog = new DialogBox();
                dialog.add("成吉思汗", "恩，做得很好，郭靖！", headImages[2]);
                break;
            case 13: // 继续游戏
                // HUD scene 1 is set before resuming, so play continues in that scene.
                gm.hud.setScene(1);
                gm.resume();
                break;
            case 14: // 敌兵增多
                gm.pause();
                dialog = new DialogBox();
                dialog.add("郭靖", "大汗，敌人好像越来越多了，我们该怎么办！", headImages[0]);
                dialog.add("成吉思汗", "哈哈，现在轮到我们的天龙图腾登场了！", headImages[2]);
                dialog.add("成吉思汗", "郭靖，你在这个地方建造一个天龙图腾。", headImages[2]);
                dialog.add("郭靖", "是！大汗！", headImages[0]);
                break;
            case 15: // 建造天龙图腾
                gm.pause();
                int[] dragonPixel = new int[]{351, 236};
                int[][] dragonCells = {{33, 12}, {32, 12}, {33, 13}, {34, 12}};
                // Entry 3, {34,12}, is the cell stage 15 checks, and the view scrolls to (351-44,
                // 236-104) = (307,132).
                gm.map.highlightCells = dragonCells;
                gm.map.scrollTo(dragonPixel[0] - 44, dragonPixel[1] - 104, false);
                prompt = new PopupMessage();
                prompt.openDefault("请在蓝色地块建造天龙图腾。", 1, this, true);
                break;

            // ===== 技能释放 =====
            case 17:
                gm.pause();
                dialog = new DialogBox();
                dialog.add("成吉思汗", "天龙图腾的作用是减慢敌人的移动速度，你一定要好好利用它！", headImages[2]);
                dialog.add("郭靖", "是！大汗！", headImages[0]);
                dialog.add("成吉思汗", "恩，最后再提醒你：如果敌人攻得实在太猛，你可以发动特殊技能，或许能反败为胜！", headImages[2]);
                dialog.add("郭靖", "特殊技能？", headImages[0]);
                dialog.add("成吉思汗", "没错！你现在按0键试试吧！", headImages[2]);
                break;
            case 19: // 教学结束前叮嘱
                gm.pause();
                dialog = new DialogBox();
                dialog.add("成吉思汗", "天龙图腾的作用是减慢敌人的移动速度，你一定要好好利用它！", headImages[2]);
                dialog.add("郭靖", "是！大汗！", headImages[0]);
                dialog.add("成吉思汗", "靖儿，现在敌人的主力要攻来了，你自己多加小心！", headImages[2]);
                dialog.add("郭靖", "大汗放心！郭靖一定死守此城！", headImages[0]);
                break;

            // ===== 附录阶段 =====
            case 20: // 敌人预览
                dialog = new DialogBox();
                dialog.add("成吉思汗", "靖儿！你再来看他旁边，这是我们西征战利品，通过它可以看到即将出现的敌人！", headImages[2]);
                dialog.add("郭靖", "哦！原来如此！", headImages[0]);
                dialog.add("成吉思汗", "恩，这敌人共分为三种：普通敌人，重甲敌人和飞行敌人，每种敌人如果用对应的塔来对付，那么将会事半功倍！相反则事倍功半了！", headImages[2]);
                dialog.add("郭靖", "好的！多谢大汗指点，郭靖懂了！", headImages[0]);
                dialog.add("成吉思汗", "恩，那个旁边的数字是告诉我们本关还有多少波敌人，你也要注意，时刻关注！", headImages[2]);
                dialog.add("郭靖", "大汗放心吧！", headImages[0]);
                break;

            // ===== 关闭教学 =====
            case 99:
                // HUD scene 6 is set and the highlight removed. No key is filtered after this,
                // because stage 99 falls to the default branch.
                gm.hud.setScene(6);
                gm.map.highlightCells = null;
                break;
        }
        // Written last, so every case above could still read the old stage.
        stage = newStage;
    }

    // ==================== 对话/弹窗回调 ====================

    public void onMessageResult(int id, int result) {
        switch (id) {
            case 1: // 教学模式询问
                // Any result other than NO counts as YES.
                if (result == PopupMessage.MSG_BTN_NO) setStage(3); // NO
                else setStage(4); // YES
                break;
            case 2: // 结束教学确认
                if (result == PopupMessage.MSG_BTN_YES) setStage(99); // YES → 关闭教学
                else {
                    // Puts back the HUD status that handleCommonKey saved before forcing status
                    // 13.
                    GameManager.instance.hud.setScene(savedStep);
                }
                break;
        }
        // This cleanup runs for every id, after any setStage call above, so the shared text table
        // is emptied and prompt always ends up null.
        PopupMessage.getTextRenderer().table.clear();
        prompt = null;
    }
}
