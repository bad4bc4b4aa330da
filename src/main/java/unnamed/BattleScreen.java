/*
 * Runs one battle as a state machine whose current phase lives in the inherited status field.
 * paint, handleKey and update each switch on status, and setScene does the entry work for a phase
 * before storing the new value. All game data comes from the GameManager singleton held in
 * gameState. The map, sprite lists, stage runner, build and tower menus, tutorial and mission
 * panel are all reached through it. load must run first, while Scene.loadingScreen is on screen,
 * and release drops everything again. A non-null popup in dialogBox is painted over every phase
 * and receives every key before the phase does.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The two image-loading methods at the end of the class fulfil ImageLoader2 and ImageSource. Both
 * pass their path through resolveTowerPath, so only the current stage's unlockable tower sheet can
 * be resolved.
 */
public final class BattleScreen extends Scene implements ImageLoader2, ImageSource {
   /**
    * Set in load and cleared in release. Nearly every paint, key and scene path dereferences it,
    * so those paths need load to have run.
    */
   private GameManager gameState;
   /**
    * Modal popup. While it is non-null it gets every key and is drawn after each phase.
    * onMessageResult sets it back to null, except when it replaces it with a follow-up popup.
    */
   private PopupMessage dialogBox;
   /**
    * Built by setScene(10) through the per-stage dialog builders, painted in phase 10, and set to
    * null once the player leaves a finished dialog.
    */
   private DialogBox storyDialog;
   /**
    * Loaded lazily by drawSlidingCombatImage. While it is non-null the slide animation counts as
    * started. Setting it back to null makes the next use reload the picture and restart the slide.
    */
   private Image combatImage;
   private Image softkeyImage;
   /**
    * Serves both as the bonus box in the placement preview and as the backing for the tower name
    * tag. load caches its size in the two fields below.
    */
   private Image addValueBg;
   private int addValueBgWidth;
   private int addValueBgHeight;
   private Image towerLvImage;
   private int towerLvWidth;
   /**
    * Strip of three equal columns. Column 0 is drawn before each bonus number and column 2 after
    * it.
    */
   private Image addValueIcon;
   /**
    * Digit strip of ten equal glyphs. Callers find where a number ends by multiplying its length
    * by getWidth() / 10.
    */
   private Image smallNumImage;
   public Image yellowNumImage;
   /**
    * Pause-menu cursor. Values 0 to 3 follow menuLabels, and setScene(15) also reads it to choose
    * between the two text screens.
    */
   private int menuIndex;
   private Image alphaGridImage;
   private Image queueImage;
   /**
    * Nine portrait slots indexed by head number. loadHeadImages fills them on demand, and entering
    * phase 1 empties them all.
    */
   private Image[] headDialogImages;
   /**
    * Phase that phase 10 enters once the story dialog closes. The dialog builders also read it,
    * and a value of 5 selects a stage's closing lines.
    */
   public int nextScene;
   /**
    * Created on entering phase 14. It is disposed and set to null when the settings are left, so
    * the next visit builds a new one.
    */
   private KeySettingScene keySettingScreen;
   /**
    * Text screen for phase 15. setScene(15) builds it, and the right softkey in phase 15 releases
    * it.
    */
   private Scene infoScreen;
   /**
    * Set only by the dialog builders. When true, the mission panel opened after a dialog returns
    * to the field. Nothing in this class sets it back to false.
    */
   private boolean panelClosesToField;
   /**
    * Public flag that setScene(4) clears on defeat.
    */
   public boolean objectiveFailed;
   /**
    * Optional map cell as {column, row}. After a finished story dialog the cursor jumps to it and
    * the view scrolls there, then it is set back to null.
    */
   public int[] cursorTarget;
   /**
    * Pre-rendered kill counter label, built in load only for stage 6.
    */
   private Image killLabelImage;
   private Image titleBannerImage;
   /**
    * Scratch buffer with 500 slots, allocated in load. drawField refills and depth-sorts it every
    * frame instead of allocating a new array.
    */
   private Actor[] mapSprites;
   /**
    * Tower instance shown in the unlock banner of phase 17. The -6 key in phase 17 clears it.
    */
   private Tower unlockedTower;
   private Image fieldUiImage;
   /**
    * How many pixels of the tower name tag have slid out. drawTowerInfo grows it and resets it.
    */
   private int tagSlideOffset = 0;
   /**
    * Grows by one on every slide paint, so the combat picture speeds up as it moves.
    */
   private int slideSpeed;
   /**
    * Value of timer when the current combat picture was loaded. The slide distance is measured
    * from it.
    */
   private int slideStartTick;
   /**
    * Banner size and position for phase 17. setScene(17) sets them, and paint moves bannerX.
    */
   private int titleBannerWidth;
   private int titleBannerHeight;
   private int bannerX;
   private int bannerY;

   /**
    * Four pause-menu rows. Their order matches the menuIndex cases in handleKey, and row 0 is
    * hidden in stage 6.
    */
   private static String[] menuLabels = new String[]{"任务报告", "游戏设置", "游戏帮助", "退出游戏"};

   /**
    * Every phase that shows the map redraws the whole field through drawField and then adds its
    * overlay. Nothing from the previous frame is kept. The popup is drawn after the switch so it
    * always ends on top.
    */
   final void paint(Graphics g) {
      switch(this.status) {
      case 0:
         // Phase 0 shows only the shared loading screen.
         Scene.loadingScreen.paint(g);
         break;
      case 1:
         // Phase 1 is normal play. It uses softkey label rows 2 and 3, and the stage scene overlay
         // is drawn on top when one exists.
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         if (this.gameState.stageScene != null) {
            this.gameState.stageScene.drawScene(g);
         }

         // Changing phase happens here, inside paint. When the tutorial is locked at its stage 16,
         // the screen switches to phase 13 and advances the tutorial to 19, so the next frame
         // paints phase 13.
         if (this.gameState.tutorial != null && this.gameState.tutorial.locked && this.gameState.tutorial.stage == 16) {
            this.setScene(13);
            this.gameState.tutorial.setStage(19);
         }

         // Drawn after the stage scene so that the name tag of the tower under the cursor stays
         // visible.
         this.drawTowerInfo(g);
         break;
      case 2:
         // Phase 2 paints only the build menu and tutorial, without the field behind them.
         if (this.gameState.buildMenu != null) {
            this.gameState.buildMenu.paint(g);
         }

         if (this.gameState.tutorial != null) {
            this.gameState.tutorial.paint(g);
         }
         break;
      case 3:
         // Phase 3 places a tower. The selected tower follows the cursor as a preview and shows
         // power and range bonuses that depend on the map layer under the cursor.
         this.drawField(g);
         this.drawSoftkeys(g, -1, 1);
         if (this.gameState.buildMenu != null) {
            Tower tower = this.gameState.buildMenu.getSelectedTower();
            int layer = this.gameState.map.getTopLayerAtCursor();
            int[] cursor = this.gameState.map.getCursorPixel();
            tower.draw(g);
            // On a cell where the preview cannot be placed, both bonuses are zeroed and no box is
            // drawn. The bonuses are rewritten on every frame.
            if (!tower.canPlace()) {
               tower.damageBonus = 0;
               tower.rangeBonus = 0;
            } else {
               // The box sits 20 px right of and 50 px above the cursor, in screen coordinates:
               // the cursor's map pixel minus the view origin.
               int boxX = cursor[0] - BattleMap.viewX + 20;
               int y = cursor[1] - BattleMap.viewY - 50;
               g.drawImage(this.addValueBg, boxX, y, Graphics.TOP | Graphics.LEFT);
               int powerIconX = boxX + 30;
               y += 5;
               GameCanvas.instance.textRenderer.drawShadowedText(g, "威力", boxX, y, Graphics.TOP | Graphics.LEFT, 0, 16777215);
               // The icon strip is split into three equal columns. Column 0 is drawn before the
               // number and column 2 (iconWidth << 1) after it.
               int iconWidth = this.addValueIcon.getWidth() / 3;
               int iconHeight = this.addValueIcon.getHeight();
               ImageUtil.drawRegion(g, powerIconX, y, this.addValueIcon, 0, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
               int powerNumberX = powerIconX + iconWidth;
               // The power bonus is six per layer. A cursor on layer 2 shows 12 and stores
               // damageBonus 12, while layer 0 gives 0.
               String power = "" + layer * 6;
               tower.damageBonus = layer * 6;
               ImageUtil.drawNumberText(g, this.smallNumImage, power, powerNumberX, y, Graphics.TOP | Graphics.LEFT);
               // The closing icon starts right after the digits. With a 70 px digit strip each
               // digit is 7 px wide, so for "12" it sits 14 px after powerNumberX.
               ImageUtil.drawRegion(g, powerNumberX + power.length() * this.smallNumImage.getWidth() / 10, y, this.addValueIcon, iconWidth << 1, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
               // The range row sits 17 px below the power row and repeats the same layout.
               y += 17;
               int rangeIconX = boxX + 30;
               GameCanvas.instance.textRenderer.drawShadowedText(g, "范围", boxX, y, Graphics.TOP | Graphics.LEFT, 0, 16777215);
               ImageUtil.drawRegion(g, rangeIconX, y, this.addValueIcon, 0, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
               int rangeNumberX = rangeIconX + iconWidth;
               // The range bonus is seven per layer, so layer 2 shows and stores 14.
               String range = "" + layer * 7;
               tower.rangeBonus = layer * 7;
               ImageUtil.drawNumberText(g, this.smallNumImage, range, rangeNumberX, y, Graphics.TOP | Graphics.LEFT);
               ImageUtil.drawRegion(g, rangeNumberX + range.length() * this.smallNumImage.getWidth() / 10, y, this.addValueIcon, iconWidth << 1, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
            }
         }

         if (this.gameState.tutorial != null) {
            this.gameState.tutorial.paint(g);
         }
         break;
      // Phases 4, 5 and 6 dim the field with the grid overlay and slide in combat picture 2, 1 or
      // 0. Only phase 6 shows no softkeys, and its picture returns to play by itself.
      case 4:
         this.drawField(g);
         // The grid image is stretched over the full 176×208 screen.
         ImageUtil.drawImageRect(g, 0, 0, 176, 208, this.alphaGridImage);
         this.drawSlidingCombatImage(g, 2);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 5:
         this.drawField(g);
         ImageUtil.drawImageRect(g, 0, 0, 176, 208, this.alphaGridImage);
         this.drawSlidingCombatImage(g, 1);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 6:
         this.drawField(g);
         ImageUtil.drawImageRect(g, 0, 0, 176, 208, this.alphaGridImage);
         this.drawSlidingCombatImage(g, 0);
         break;
      case 7:
      case 18:
      case 19:
         this.drawField(g);
         // Phases 7, 18 and 19 share the mission panel's three-step animation. The panel's
         // missionId selects the step.
         MissionPanel panel = this.gameState.missionPanel;
         // animTick advances once per paint. Mission 0 slides the frame in from the right: ticks 1, 2
         // and 3 give x = 118, 60 and 2. Ticks 4 and 5 hold it at 5, and then mission 1 begins.
         // Mission 2 slides it out at 58, 116 and 174 before switching scene.
         ++panel.animTick;
         switch(panel.missionId) {
         case 0:
            int frameX = 5;
            if (panel.animTick <= 3) {
               frameX = 176 - 58 * panel.animTick;
            } else if (panel.animTick <= 5) {
               frameX = 5;
            } else {
               panel.setMission(1);
            }

            panel.drawFrame(g, frameX);
            break;
         case 1:
            // In step 1 the graphics origin is moved by the panel's shake offsets before the frame
            // is drawn, so the whole panel jitters.
            g.translate(panel.shakeX, panel.shakeY);
            panel.drawFrame(g, 5);
            // Once the panel has started it draws its seals. Before that, only the softkey prompt
            // is shown.
            if (panel.started) {
               panel.drawSeals(g);
            } else {
               GameManager.instance.hud.drawSoftkeys(g, 0, -1);
            }
            break;
         case 2:
            if (panel.animTick <= 3) {
               panel.drawFrame(g, 58 * panel.animTick);
            } else {
               // The slide-out is finished, and the scene stored in the panel's status takes over.
               // hud is this screen, assigned in load.
               GameManager.instance.hud.setScene(panel.returnScene);
               // Every scene the panel is handed to from the code shown here (1, 6, 14, 17 and 20)
               // unloads or drops the panel in setScene. The collection request follows that
               // release.
               System.gc();
            }
            break;
         default:
            break;
         }
         break;
      // Phase 8 is the pause menu over the dimmed field, with softkey rows 0 and 1.
      case 8:
         this.drawField(g);
         this.drawPauseMenu(g);
         this.drawSoftkeys(g, 0, 1);
         break;
      case 9:
         this.drawField(g);
         // Phase 9 is the tower menu for the tower under the cursor, drawn over the field.
         if (this.gameState.towerMenu != null) {
            this.gameState.towerMenu.paint(g);
         }

         if (this.gameState.tutorial != null) {
            this.gameState.tutorial.paint(g);
         }
         break;
      // Phase 10 is a story dialog over the frozen field. Its portraits come from
      // headDialogImages.
      case 10:
         this.drawField(g);
         this.storyDialog.paint(g);
         break;
      // Phase 12 is the opening camera pan. paint only draws, and update drives the scrolling.
      case 12:
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         break;
      // Phase 13 is like phase 1 but also paints the tutorial overlay.
      case 13:
         this.drawField(g);
         this.drawSoftkeys(g, 2, 3);
         this.drawTowerInfo(g);
         if (this.gameState.tutorial != null) {
            this.gameState.tutorial.paint(g);
         }
         break;
      case 14:
         // The settings can be opened while a mission panel is alive, so the panel is unloaded
         // here on every frame of phase 14 before the settings draw.
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }

         this.drawField(g);
         this.keySettingScreen.render(g);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 15:
         // Phase 15 hands the whole screen to the help or about text scene.
         this.infoScreen.paint(g);
         break;
      case 17:
         this.drawField(g);
         this.drawSoftkeys(g, 4, -1);
         // The banner moves 20 px per frame from -120 and is clamped at 88 - 60 = 28, the position
         // that centres a 120 px banner. The eighth frame reaches 40 and is clamped to 28.
         this.bannerX += 20;
         if (this.bannerX >= 88 - this.titleBannerWidth / 2) {
            this.bannerX = 88 - this.titleBannerWidth / 2;
         }

         // The half-disc is built from a rectangle for the lower half and three upper-half arcs
         // inset by 0, 12 and 18 px, in two alternating colours, which gives the look of rings.
         g.setColor(15257736);
         g.fillRect(this.bannerX, this.bannerY, this.titleBannerWidth, this.titleBannerHeight / 2);
         g.setColor(15245328);
         g.fillArc(this.bannerX, this.bannerY, this.titleBannerWidth, this.titleBannerHeight, 0, 180);
         g.setColor(15257736);
         g.fillArc(this.bannerX + 12, this.bannerY + 12, this.titleBannerWidth - 24, this.titleBannerHeight - 24, 0, 180);
         g.setColor(15245328);
         g.fillArc(this.bannerX + 18, this.bannerY + 18, this.titleBannerWidth - 36, this.titleBannerHeight - 36, 0, 180);
         // The title image is anchored by its bottom centre at the banner's top edge, so it sits
         // just above the arc, and the tower sprite is centred in the disc.
         g.drawImage(this.titleBannerImage, this.bannerX + this.titleBannerWidth / 2, this.bannerY, Graphics.BOTTOM | Graphics.HCENTER);
         this.unlockedTower.sprite.drawAt(g, this.bannerX + this.titleBannerWidth / 2, this.bannerY + this.titleBannerHeight / 2);
         // The name bubble with its pointer appears only after the banner has stopped at the
         // centre.
         if (this.bannerX >= 88 - this.titleBannerWidth / 2) {
            g.setColor(0);
            g.drawRoundRect(110, 105, 58, 17, 5, 5);
            g.setColor(120, 200, 208);
            g.fillRect(111, 106, 57, 16);
            g.fillTriangle(125, 122, 135, 122, 120, 132);
            g.setColor(0);
            g.drawLine(120, 132, 125, 122);
            g.drawLine(120, 132, 135, 122);
            g.setColor(-1);
            // The stage indexes unlockedTowerByStage to get a tower type, and that type indexes
            // towerNames. Entry 0 of the row is the name, centred on x 140.
            g.drawString(StageNames.towerNames[Tower.unlockedTowerByStage[GameManager.getStage()]][0], 140 - DefaultFont.font.stringWidth(StageNames.towerNames[Tower.unlockedTowerByStage[GameManager.getStage()]][0]) / 2, 108, Graphics.TOP | Graphics.LEFT);
         }

         // The sprite animates on every frame, including while the banner is still sliding.
         this.unlockedTower.sprite.nextFrame();
         break;
      default:
         break;
      }

      // The popup is painted last, whatever the phase.
      if (this.dialogBox != null) {
         this.dialogBox.paint(g);
      }

   }

   /**
    * The title and rows slide in from the left during the first three timer ticks. The offset is
    * -90 + 30 × timer: -90, -60, -30 and 0 for ticks 0 to 3, then it stays 0.
    */
   private void drawPauseMenu(Graphics g) {
      ImageUtil.drawImageRect(g, 0, 0, 176, 208, this.alphaGridImage);
      int offset = 0;
      if (super.timer <= 3) {
         offset = -90 + 30 * super.timer;
      }

      int x = offset;
      GameCanvas.instance.textRenderer.drawShadowedText(g, "暂停菜单", x, 65, Graphics.TOP | Graphics.LEFT, 1060968, 3727560);
      // Rows start at y 78 and are one font height apart. The rows are indented 13 px from the
      // title.
      int lineHeight = DefaultFont.height;
      x += 13;

      for(int i = 0; i < menuLabels.length; ++i) {
         // the mission report entry is hidden in stage 6
         if (GameManager.getStage() != 6 || i != 0) {
            int color = 0;
            // y still uses the row index, so in stage 6 the hidden row 0 leaves an empty line and
            // the list starts one row lower.
            int y = 78 + lineHeight * i;
            int markerX = 20;
            // The selected row gets the highlight text colour and the other marker column.
            if (this.menuIndex == i) {
               color = 16219396;
               markerX = 10;
            }

            // The highlighted row uses marker column 10 and the others column 20.
            ImageUtil.drawRegion(g, x - 5, y + DefaultFont.height / 2, null, markerX, 0, 10, 10, Graphics.RIGHT | Graphics.VCENTER);
            GameCanvas.instance.textRenderer.drawShadowedText(g, menuLabels[i], x, y, Graphics.TOP | Graphics.LEFT, color, 16777215);
         }
      }

   }

   /**
    * Slides a name and level tag out from the tower under the cursor. tagSlideOffset grows 5 px per
    * frame up to the background's width and resets to 0 once no tower is under the cursor. Towers
    * in state 2 get no tag.
    */
   private void drawTowerInfo(Graphics g) {
      // Towers whose state is 2 get no tag, the same rule handleMenuKey uses to ignore them.
      Tower tower = BattleMap.getUnitAtCursor();
      if (tower != null && tower.state != 2) {
         if (this.tagSlideOffset < this.addValueBg.getWidth()) {
            this.tagSlideOffset += 5;
         }

         // Frame 0's collision box gives the tower's drawn size. Index 2 is used as the width and
         // index 3 as the height.
         int[] box = tower.sprite.getCollisionBox(0);
         int[] cell = this.gameState.map.pixelToCell(tower.position.x, tower.position.y);
         int terrain = this.gameState.map.getTerrain(cell[0], cell[1]);
         int clipX = tower.position.x - BattleMap.viewX + box[2] / 2;
         // The tag's top edge is the sprite's top, lifted by the terrain value at the tower's cell
         // times the map elevation, so tags on raised cells rise with them.
         int y = tower.position.y - BattleMap.viewY - box[3] - terrain * this.gameState.map.getElevation();
         // The clip starts at clipX. The tag starts fully left of it and moves right by
         // tagSlideOffset, so it seems to come out of the tower. With a 60 px background and an
         // offset of 20, x is clipX - 40 and 20 px show.
         int x = clipX - this.addValueBgWidth + this.tagSlideOffset;
         // The clip reaches one font height above y, because the name is anchored at its bottom at
         // y + 10 and would otherwise be cut.
         g.setClip(clipX, y - DefaultFont.height, this.addValueBgWidth + box[2] / 4, this.addValueBgHeight + DefaultFont.height);
         g.drawImage(this.addValueBg, x, y, Graphics.TOP | Graphics.LEFT);
         GameCanvas.instance.textRenderer.drawShadowedText(g, StageNames.towerNames[tower.towerType][0], x + box[2] / 4, y + 10, Graphics.BOTTOM | Graphics.LEFT, 0, -1);
         g.drawImage(this.towerLvImage, x + box[2] / 4, y + 10 + this.addValueBgHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
         int levelX = x + box[2] / 4 + this.towerLvWidth;
         // The level digits are drawn only once their left edge has moved past the clip's left
         // edge. The stored level is 0-based, so it is shown plus one.
         if (levelX > g.getClipX()) {
            ImageUtil.drawNumberText(g, this.yellowNumImage, "" + (tower.level + 1), levelX, y + this.addValueBgHeight / 2, Graphics.TOP | Graphics.LEFT);
         }

         // The clip is reset to the full screen so that later drawing in the same frame is not
         // cut.
         g.setClip(0, 0, 176, 208);
      } else if (this.tagSlideOffset != 0) {
         this.tagSlideOffset = 0;
      }

   }

   /**
    * The first call for a picture loads it and starts the slide. A failed load is swallowed and
    * leaves combatImage null.
    */
   private void drawSlidingCombatImage(Graphics g, int index) {
      if (this.combatImage == null) {
         try {
            this.combatImage = ImageUtil.loadImage("/UI_combat" + index + ".png");
         } catch (Exception e) {
         }

         this.slideSpeed = 0;
         this.slideStartTick = super.timer;
      }

      // x is the elapsed ticks times the number of earlier slide paints. With one tick per paint
      // that is n squared: 0, 1, 4, …, 81, 100. The picture stops at the centre on the eleventh
      // paint.
      int x = (super.timer - this.slideStartTick) * this.slideSpeed;
      ++this.slideSpeed;
      // Past x 88 the picture is drawn at the screen centre (88, 104). Picture 0 returns to play
      // after more than 30 ticks and drops the image, so the next use reloads it and starts again.
      if (x >= 88) {
         g.drawImage(this.combatImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         if (index == 0 && super.timer - this.slideStartTick > 30) {
            this.setScene(1);
            this.combatImage = null;
         }
      } else {
         g.drawImage(this.combatImage, x, 104, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Each frame repeats the same steps: clear the screen, draw the map, collect bullets, towers
    * and soldiers into one buffer, sort them by y, draw the visible ones, then the HUD.
    */
   private void drawField(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      this.gameState.map.render(g);
      // Each copyTo appends to mapSprites from the given index and returns the new total, so the
      // three lists end up packed one after another.
      int count = this.gameState.bullets.copyTo(this.mapSprites, 0);
      count = this.gameState.towers.copyTo(this.mapSprites, count);
      count = this.gameState.soldiers.copyTo(this.mapSprites, count);

      // The unused tail is set to null so that sprites from earlier, larger frames are not kept
      // referenced.
      for(int i = count; i < this.mapSprites.length; ++i) {
         this.mapSprites[i] = null;
      }

      // Only the first count entries are sorted, and a count of 0 or 1 sorts nothing.
      sortByY(this.mapSprites, 0, count - 1, count);

      for(int i = 0; i < count; ++i) {
         Actor sprite = this.mapSprites[i];
         // A sprite is drawn only if its position lies strictly inside the screen after the view
         // offset. One whose position is on the edge or just outside is skipped, even if part of
         // its image would show.
         if (sprite.position.x - BattleMap.viewX > 0) {
            if (sprite.position.x - BattleMap.viewX < 176) {
               if (sprite.position.y - BattleMap.viewY > 0) {
                  if (sprite.position.y - BattleMap.viewY < 208) {
                     sprite.draw(g);
                  }
               }
            }
         }
      }

      // The top bar (25 px) and bottom bar (20 px) are filled over the map before the HUD parts
      // are drawn from fieldUiImage.
      g.setColor(18552);
      g.fillRect(0, 0, 176, 25);
      g.fillRect(0, 188, 176, 20);
      ImageUtil.drawRegion(g, 51, 0, this.fieldUiImage, 0, 0, this.fieldUiImage.getWidth(), 22, Graphics.TOP | Graphics.LEFT);
      ImageUtil.drawRegion(g, 108, 8, this.fieldUiImage, 0, 35, 41, 14, Graphics.TOP | Graphics.LEFT);
      ImageUtil.drawRegion(g, 34, 4, this.fieldUiImage, 43, 35, 14, 14, Graphics.TOP | Graphics.LEFT);
      // In stage 6 the kill count ends at x 122. With 7 px digits, "35" starts at 122 - 14 = 108.
      if (GameManager.getStage() == 6) {
         g.drawImage(this.killLabelImage, 35, 186, Graphics.TOP | Graphics.LEFT);
         String score = "" + this.gameState.stageRunner.killCount;
         int scoreX = 122 - score.length() * (this.yellowNumImage.getWidth() / 10);
         ImageUtil.drawNumberText(g, this.yellowNumImage, score, scoreX, 189, Graphics.TOP | Graphics.LEFT);
      }

      // Funds are drawn from the left edge. Lives end at x 158 in the same way, with an icon drawn
      // at 155.
      ImageUtil.drawNumberText(g, this.yellowNumImage, GameManager.funds + "", 0, 6, Graphics.TOP | Graphics.LEFT);
      int livesX = 158 - (this.gameState.lives + "").length() * (this.yellowNumImage.getWidth() / 10);
      ImageUtil.drawNumberText(g, this.yellowNumImage, this.gameState.lives + "", livesX, 11, Graphics.TOP | Graphics.LEFT);
      ImageUtil.drawRegion(g, 155, 11, this.fieldUiImage, 0, 24, 19, 11, Graphics.TOP | Graphics.LEFT);
      // The wave display depends on soundOn. Stage 6 shows the endless queue and other stages show
      // the banner with its remaining count.
      if (this.gameState.soundOn) {
         if (GameManager.getStage() == 6) {
            this.drawWaveQueue(g);
            return;
         }

         this.drawWaveBanner(g);
      }

   }

   // quicksort by y so that lower sprites are drawn on top
   private static void sortByY(Actor[] sprites, int low, int high, int count) {
      // Sorts the inclusive range low..high with sprites[low] as the pivot and strict y
      // comparisons, so equal y values stop both scans. The first left scan cannot pass count - 1
      // and the first right scan cannot pass low.
      if (low < high) {
         int left;
         for(left = low + 1; sprites[left].position.y < sprites[low].position.y && left + 1 <= count - 1; ++left) {
         }

         int right;
         for(right = high; sprites[right].position.y > sprites[low].position.y && right - 1 >= low; --right) {
         }

         // Each swap moves a sprite with smaller y to the left side and one with larger y to the
         // right side, and the scans go on from there.
         while(left < right) {
            Actor swap = sprites[left];
            sprites[left] = sprites[right];
            sprites[right] = swap;

            do {
               ++left;
            } while(sprites[left].position.y < sprites[low].position.y);

            do {
               --right;
            } while(sprites[right].position.y > sprites[low].position.y);
         }

         // The pivot is swapped into its final slot at right, and the two sides are then sorted
         // recursively.
         Actor pivot = sprites[low];
         sprites[low] = sprites[right];
         sprites[right] = pivot;
         sortByY(sprites, low, right - 1, count);
         sortByY(sprites, right + 1, high, count);
      }

   }

   /**
    * Key codes are the device values passed in. Negative ones are used for softkeys, select and
    * directions. After the popup check the method returns true for every phase, except where a
    * sub-handler's result is passed on.
    */
   final boolean handleKey(int key) {
      // A popup takes every key and returns its own result. The phase never sees the key.
      if (this.dialogBox != null) {
         return this.dialogBox.handleKey(key);
      } else {
         switch(this.status) {
         case 0:
            Scene.loadingScreen.keyPressed();
            break;
         case 1:
            // In play, the tutorial gets the key first. Then an active stage scene swallows it,
            // and only after that do the field keys run.
            if (this.gameState.tutorial != null && this.gameState.tutorial.handleKey(key)) {
               return true;
            }

            // While a stage scene is present, the field takes no keys. The tutorial above
            // still gets the first chance.
            if (this.gameState.stageScene != null) {
               return true;
            }

            this.handleMenuKey(key);
            break;
         case 2:
            if (this.gameState.tutorial != null && this.gameState.tutorial.handleKey(key)) {
               return true;
            }

            // In phase 2 every key not taken by the tutorial goes to the build menu.
            this.gameState.buildMenu.handleKey(key);
            break;
         case 3: {
            // In placement, -7 goes back to the build menu, -5 or the 5 key places the tower, and
            // any other key moves the map cursor and drags the preview to the new cell.
            Tower tower = this.gameState.buildMenu.getSelectedTower();
            switch(key) {
            case -7:
               this.gameState.map.getCursorCell();
               this.setScene(2);
               break;
            case -5:
            // KEY_NUM5 is treated the same as -5 for confirming.
            case Canvas.KEY_NUM5:
               if (this.gameState.tutorial != null && this.gameState.tutorial.handleKey(key)) {
                  break;
               }

               // The tower that follows the cursor is a preview. Placing creates a new Tower at
               // the same position and type, with the preview's animation sequence and grid cells
               // copied in, then places it and returns to the field.
               if (tower.canPlace()) {
                  // A fresh Point object is built so the placed tower does not share its position
                  // with the preview.
                  Point position = new Point(tower.position.x, tower.position.y, tower.position.width, tower.position.height);
                  Tower placed = new Tower(position, tower.towerType);
                  placed.sprite.setSequence(tower.sprite.sequenceIndex);
                  System.arraycopy(tower.gridX, 0, placed.gridX, 0, tower.gridX.length);
                  System.arraycopy(tower.gridY, 0, placed.gridY, 0, tower.gridY.length);
                  placed.place();
                  this.setScene(1);
                  break;
               }

               // On a cell where the preview cannot be placed, a notice popup opens owned by this
               // screen. The phase stays 3, so the player can move and try again.
               this.dialogBox = new PopupMessage();
               this.dialogBox.openDefault("该地块不合法", PopupMessage.MSG_BTN_OK, this, true);
               break;
            default:
               this.gameState.map.getCursorCell();
               this.gameState.map.handleKey(key);
               // The cell is read after the map has handled the key, so the preview follows the
               // cursor's new position.
               int[] cell = this.gameState.map.getCursorCell();
               tower.setGridPosition(cell[0], cell[1]);
               break;
            }
            break;
         }
         case 4:
            // Defeat screen. Stage 6 returns to the main menu; any other stage restarts on a new
            // battle screen. The loading screen is created first because the new screen's load
            // reports progress through Scene.loadingScreen.
            if (key == -6) {
               // The battle is paused before the scene is replaced. Any other key on the defeat
               // screen is ignored.
               this.gameState.pause();
               if (GameManager.getStage() == 6) {
                  MainMenuScreen menu = new MainMenuScreen();
                  GameCanvas.instance.setScene(menu);
               } else {
                  if (Scene.loadingScreen == null) {
                     Scene.loadingScreen = new LoadingScreen();
                  }

                  BattleScreen battle = new BattleScreen();
                  GameCanvas.instance.setScene(battle);
               }

               // The picture reference is dropped and sound stopped after the new scene is set, in
               // both branches.
               this.combatImage = null;
               SoundManager.getInstance().stop();
            }
            break;
         case 5:
            // On -6 the victory screen moves to phase 19, whose panel then leads to the unlock
            // banner or straight to the next stage.
            if (key == -6) {
               this.setScene(19);
               this.combatImage = null;
               SoundManager.getInstance().stop();
            }
            break;
         case 7:
            // On -6 the mission panel starts its slide-out step, and paint finishes the change of
            // scene.
            if (key == -6) {
               this.gameState.missionPanel.setMission(2);
            }
            break;
         case 8:
            // Pause menu: -7 resumes, -6 or -5 opens the highlighted row, and -2 and -1 move the
            // highlight with wrap-around.
            switch(key) {
            case -7:
               this.setScene(1);
               break;
            case -6:
            case -5:
               switch(this.menuIndex) {
               case 0:
                  // Row 0 is the mission report and is skipped in stage 6. Its panel returns to
                  // the field when closed.
                  if (GameManager.getStage() != 6) {
                     this.setScene(7);
                     this.gameState.missionPanel.returnScene = 1;
                  }
                  break;
               case 1:
                  this.setScene(14);
                  // returnScene picks the scene to return to when the key settings close. Here it is
                  // 1, the field.
                  this.keySettingScreen.returnScene = 1;
                  break;
               case 2:
                  // setScene(15) builds help or about text from menuIndex, which is 2 here.
                  this.setScene(15);
                  break;
               case 3:
                  // Row 3 opens popup 1 with yes and no buttons. onMessageResult handles the
                  // answer.
                  this.dialogBox = new PopupMessage();
                  this.dialogBox.open(1, "您确定要退出游戏吗？", PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO, this, true);
                  break;
               default:
                  break;
               }
               break;
            case -2:
               // Moving down wraps 3 to 0. In stage 6, 0 becomes 1, so the order is 1, 2, 3, 1.
               this.menuIndex = (this.menuIndex + 1) % menuLabels.length;
               if (GameManager.getStage() == 6 && this.menuIndex == 0) {
                  this.menuIndex = 1;
               }
               break;
            case -1:
               // Moving up wraps 0 to 3. In stage 6, arriving at 0 jumps to the last row, so from
               // 1 the highlight goes to 3.
               this.menuIndex = (this.menuIndex + menuLabels.length - 1) % menuLabels.length;
               if (GameManager.getStage() == 6 && this.menuIndex == 0) {
                  this.menuIndex = menuLabels.length - 1;
               }
               break;
            default:
               break;
            }
            break;
         case 9: {
            if (this.gameState.tutorial != null && this.gameState.tutorial.handleKey(key)) {
               return true;
            }

            Level towerMenu = this.gameState.towerMenu;
            // An open popup of the tower menu gets the key before any mode.
            if (towerMenu.popup != null) {
               towerMenu.popup.handleKey(key);
               break;
            }

            // Mode 0 is the choice of three actions shown by the menu sprite's sequence: 0
            // upgrade, 1 mode 3, 2 mode 2. -4 and -3 step through them with wrap-around.
            switch(towerMenu.mode) {
            case 0:
               switch(key) {
               case -7:
                  towerMenu.screen.setScene(1);
                  break;
               case -6:
               case -5:
               case Canvas.KEY_NUM5:
                  if (towerMenu.menu.sequenceIndex == 0) {
                     // Level 4 is the top. Levels run 0 to 4 and show as 1 to 5 on the tag. At the
                     // top, a notice opens and the mode stays 0.
                     if (towerMenu.tower.level >= 4) {
                        towerMenu.popup = new PopupMessage();
                        towerMenu.popup.openDefault("这个建筑已经升到最高级了", PopupMessage.MSG_BTN_OK, towerMenu, true);
                        break;
                     }

                     towerMenu.setMode(1);
                  }

                  if (towerMenu.menu.sequenceIndex == 2) {
                     towerMenu.setMode(2);
                  }

                  if (towerMenu.menu.sequenceIndex == 1) {
                     towerMenu.setMode(3);
                  }
                  break;
               case -4:
                  // Adding 3 - 1 instead of subtracting 1 keeps the modulo non-negative, so 0 goes
                  // back to 2.
                  towerMenu.menu.setSequence((towerMenu.menu.sequenceIndex + 3 - 1) % 3);
                  break;
               case -3:
                  towerMenu.menu.setSequence((towerMenu.menu.sequenceIndex + 1) % 3);
                  break;
               default:
                  break;
               }
               break;
            case 1:
               // Mode 1 confirms the upgrade. -7 returns to mode 0, and any key other than a
               // confirm key is ignored.
               if (key == -7) {
                  towerMenu.setMode(0);
                  break;
               }

               if (key != -6 && key != -5 && key != Canvas.KEY_NUM5) {
                  break;
               }

               // The price column is colCost + level + 1, the entry for the next level. With too
               // little money, a popup opens and the mode stays as it is.
               if (GameManager.funds < Tower.towerTable[towerMenu.tower.towerType][Tower.colCost + towerMenu.tower.level + 1]) {
                  towerMenu.popup = new PopupMessage();
                  towerMenu.popup.openDefault("您的资金不足", PopupMessage.MSG_BTN_OK, towerMenu, true);
                  break;
               }

               // Once the funds check passes, the tower starts upgrading and play resumes.
               towerMenu.tower.startUpgrade();
               towerMenu.screen.setScene(1);
               break;
            // Mode 2 picks one of three target modes in selection. -2 and -1 cycle it, and -6 or
            // -5 stores it on the tower and returns to play.
            case 2:
               switch(key) {
               case -7:
                  towerMenu.setMode(0);
                  break;
               case -6:
               case -5:
                  towerMenu.tower.targetMode = towerMenu.selection;
                  towerMenu.screen.setScene(1);
                  break;
               case -2:
                  towerMenu.selection = (towerMenu.selection + 1) % 3;
                  break;
               case -1:
                  towerMenu.selection = (towerMenu.selection + 3 - 1) % 3;
                  break;
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         }
         case 10:
            // While the dialog runs, keys advance it. Once it reports finished, the next key
            // leaves for the scene stored in nextScene.
            if (this.storyDialog.isFinished()) {
               this.setScene(this.nextScene);
               if (this.cursorTarget != null) {
                  // The view is scrolled so that the target cell's pixel lands 44 px right and 52
                  // px down from the view origin, a quarter of the screen in from its top-left.
                  this.gameState.map.moveCursor(this.cursorTarget[0], this.cursorTarget[1]);
                  int[] pixel = this.gameState.map.cellToPixel(this.cursorTarget[0], this.cursorTarget[1]);
                  this.gameState.map.scrollTo(pixel[0] - 44, pixel[1] - 52, true);
                  this.cursorTarget = null;
               }

               if (this.gameState.missionPanel != null) {
                  if (GameManager.getStage() == 0) {
                     // panelClosesToField sends the report panel back to phase 1. Otherwise the phase is
                     // 14 in stage 0 and 6 in every other stage.
                     if (this.panelClosesToField) {
                        this.gameState.missionPanel.returnScene = 1;
                     } else {
                        this.gameState.missionPanel.returnScene = 14;
                     }
                  } else if (this.panelClosesToField) {
                     this.gameState.missionPanel.returnScene = 1;
                  } else {
                     this.gameState.missionPanel.returnScene = 6;
                  }
               }

               // The finished dialog is dropped. The next entry to phase 10 builds a new one.
               this.storyDialog = null;
               break;
            }

            // Keys go to the dialog until it reports finished. The key after that closes it.
            this.storyDialog.handleKey(key);
            break;
         case 13:
            // Phase 13 expects a tutorial, which setScene(13) creates when none exists. Keys it
            // does not take go to the shared field handler.
            if (this.gameState.tutorial.handleKey(key)) {
               return true;
            }

            this.handleMenuKey(key);
            break;
         case 14:
            // The settings screen handles the keys it wants. Only -6 or -5 that it leaves
            // unhandled close it.
            if (this.keySettingScreen.handleKey(key)) {
               return true;
            }

            if (key != -6 && key != -5) {
               break;
            }

            // A returnScene of 0 means the settings were opened from scene 13. Any other value is the
            // scene to restore. The settings screen is dropped, and entering scene 14 again
            // creates a new one.
            if (this.keySettingScreen.returnScene == 0) {
               this.setScene(13);
            } else {
               this.setScene(this.keySettingScreen.returnScene);
            }

            // setScene runs before dispose, so the restored phase's entry work happens while the
            // settings object still exists.
            this.keySettingScreen.dispose();
            this.keySettingScreen = null;
            break;
         case 15:
            // The right softkey leaves the text screen for play and releases it. Every other key
            // scrolls or pages inside it.
            if (key == -7) {
               this.setScene(1);
               this.infoScreen.release();
               this.infoScreen = null;
               break;
            }

            this.infoScreen.handleKey(key);
            break;
         case 17:
            // -6 on the unlock banner goes to phase 20, which saves progress and starts the next
            // stage. The banner's image and tower are dropped first.
            if (key == -6) {
               this.setScene(20);
               this.titleBannerImage = null;
               this.unlockedTower = null;
            }
            break;
         case 18:
         case 19:
            // Phases 18 and 19 accept -6 only after the panel reports finished. The flag is
            // cleared so the slide-out starts only once.
            if (this.gameState.missionPanel.finished && key == -6) {
               this.gameState.missionPanel.setMission(2);
               this.gameState.missionPanel.finished = false;
            }
            break;
         default:
            break;
         }

         return true;
      }
   }

   /**
    * Field keys shared by phases 1 and 13. Select or the right softkey opens the build menu on an
    * empty cell and the tower menu on a tower. -6 pauses. Keys #, * and 0 do nothing, and the rest
    * go to the map.
    */
   private boolean handleMenuKey(int key) {
      switch(key) {
      case -7:
      case -5:
      case Canvas.KEY_NUM5:
         Tower tower = BattleMap.getUnitAtCursor();
         // Towers in state 2 cannot be selected. The key is ignored, and the phase stays as it is.
         if (tower != null && tower.state == 2) {
            break;
         }

         if (tower == null) {
            this.setScene(2);
         } else {
            this.setScene(9);
         }
         break;
      case -6:
         this.setScene(8);
         break;
      case Canvas.KEY_POUND:
      case Canvas.KEY_STAR:
      case Canvas.KEY_NUM0:
         break;
      default:
         this.gameState.map.handleKey(key);
         break;
      }

      return true;
   }

   /**
    * The tap is converted from screen to map pixels by adding the view origin. With the view at
    * (100, 40), a tap at (10, 30) becomes map pixel (110, 70), and the cursor moves to that cell.
    */
   final boolean handlePointer(int x, int y) {
      this.gameState.map.getCursorCell();
      int[] cell = this.gameState.map.pixelToCell(x + BattleMap.viewX, y + BattleMap.viewY);
      this.gameState.map.moveCursor(cell[0], cell[1]);
      // During placement the preview follows the tapped cell as well.
      if (this.status == 3) {
         Tower tower = this.gameState.buildMenu.getSelectedTower();
         tower.setGridPosition(cell[0], cell[1]);
      }

      return true;
   }

   /**
    * Only phase 12 has per-tick logic. Every other phase is driven by paint and keys.
    */
   final void update() {
      switch(this.status) {
      case 12: {
         // pan the camera over spawn point, special cell and start cell before the stage begins
         int[] spawn = this.gameState.map.cellToPixel(this.gameState.map.spawnCells[0][0], this.gameState.map.spawnCells[0][1]);
         int[] special = this.gameState.map.cellToPixel(this.gameState.map.specialCells[0][0], this.gameState.map.specialCells[0][1]);
         int[] start = this.gameState.map.cellToPixel(this.gameState.map.startCell[0], this.gameState.map.startCell[1]);
         // The view centre is the view origin plus half the screen (88, 104). Each tick compares
         // it with the next target in the chain: origin, spawn, special cell, start cell. A match
         // starts the scroll to the next target.
         int centerX = BattleMap.viewX + 88;
         int centerY = BattleMap.viewY + 104;
         // A centre of (88, 104) means the view is at the map origin, which is where the pan
         // begins.
         if (centerX == 88 && centerY == 104) {
            this.gameState.map.scrollTo(spawn[0] - 88, spawn[1] - 104, false);
            return;
         }

         if (centerX == spawn[0] && centerY == spawn[1]) {
            this.gameState.map.scrollTo(special[0] - 88, special[1] - 104, false);
            return;
         }

         if (centerX == special[0] && centerY == special[1]) {
            this.gameState.map.scrollTo(start[0] - 88, start[1] - 104, false);
            return;
         }

         // At the start cell the pan ends. Stage 6 opens its intro popup in phase 21, and every
         // other stage opens its story dialog in phase 10. If the centre matches no target, the
         // tick does nothing.
         if (centerX == start[0] && centerY == start[1]) {
            if (GameManager.getStage() == 6) {
               this.setScene(21);
               return;
            }

            this.setScene(10);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * The softkey image holds seven label rows stacked vertically, and left and right pick a row
    * each. -1 leaves that side empty. The anchors pin the labels to the two bottom corners.
    */
   public final void drawSoftkeys(Graphics g, int left, int right) {
      Image image = this.softkeyImage;
      if (image != null) {
         // The rows are equal slices of the image height. An 84 px image gives 12 px rows, so
         // label row 3 is read from y 36.
         int rowHeight = image.getHeight() / 7;
         int width = image.getWidth();
         if (left != -1) {
            g.setColor(13653804);
            // The left backing rectangle starts at x -24, so only 36 px show. The right one starts
            // at 140 and runs past the 176 px edge.
            g.fillRect(-24, 193, 60, 12);
            ImageUtil.drawRegion(g, 0, 202, image, 0, left * rowHeight, width, rowHeight, Graphics.BOTTOM | Graphics.LEFT);
         }

         if (right != -1) {
            g.setColor(13653804);
            g.fillRect(140, 193, 60, 12);
            ImageUtil.drawRegion(g, 176, 202, image, 0, right * rowHeight, width, rowHeight, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }

   }

   /**
    * Loads the battle while the loading screen is shown. repaint and serviceRepaints make the 10%
    * progress visible before the blocking work starts. Scene.loadingScreen must be set on entry.
    */
   final void load() {
      // showAtOnce is cleared and 10% reported before the repaint below pushes that state to the
      // screen.
      Scene.loadingScreen.showAtOnce = false;
      Scene.loadingScreen.reportProgress(10);
      GameCanvas.instance.repaint();
      GameCanvas.instance.serviceRepaints();

      try {
         // The thread yields and sleeps one second around the pause so that the loading screen can
         // paint before the heavy loading starts.
         Thread.yield();
         Thread.sleep(1000L);
         Thread.yield();
         SoundManager.getInstance().stop();
         // The singleton must be fetched and its stage map loaded before any image that depends on
         // the stage.
         this.gameState = GameManager.getInstance();
         this.gameState.loadStageMap();
         Scene.loadingScreen.reportProgress(20);
         this.fieldUiImage = ImageUtil.loadImage("/UI_Field.png");
         this.mapSprites = new Actor[500];
         Scene.loadingScreen.reportProgress(30);
         this.softkeyImage = ImageUtil.loadImage("/g_softkey_txt.png");
         this.addValueBg = ImageUtil.loadImage("/g_addvalue_bg.png");
         this.addValueIcon = ImageUtil.loadImage("/g_addvalue_ico.png");
         this.smallNumImage = ImageUtil.loadImage("/g_num_small.png");
         this.yellowNumImage = ImageUtil.loadImage("/g_num_yellow.png");
         this.alphaGridImage = ImageUtil.loadImage("/alpha_grid.png");
         Scene.loadingScreen.reportProgress(50);
         this.queueImage = ImageUtil.loadImage("/g_queue.png");
         this.addValueBgWidth = this.addValueBg.getWidth();
         this.addValueBgHeight = this.addValueBg.getHeight();
         this.towerLvImage = ImageUtil.loadImage("/Tower_Lv.png");
         this.towerLvWidth = this.towerLvImage.getWidth();
         Scene.loadingScreen.reportProgress(60);
         this.headDialogImages = new Image[9];
         // GameManager.instance.hud must point at this screen because MissionPanel paths in paint
         // call back through it.
         this.gameState.hud = this;
         Scene.loadingScreen.reportProgress(70);
         this.gameState.buildMenu = new Player(this);
         // The static mission-panel arrays are reset to three fresh slots for every battle.
         MissionPanel.unlocked = new int[3];
         MissionPanel.done = new int[3];
         Scene.loadingScreen.reportProgress(90);
         // Stage 6 pre-renders its kill label. The text is drawn in black at four one-pixel
         // offsets, then in white at the centre, giving an outline. The fill colour is passed to
         // applyColorKey together with 0.
         if (GameManager.getStage() == 6) {
            // pre-render the outlined kill counter label
            this.killLabelImage = Image.createImage(110, 26);
            Graphics graphics = this.killLabelImage.getGraphics();
            graphics.setColor(16711935);
            graphics.fillRect(0, 0, this.killLabelImage.getWidth(), this.killLabelImage.getHeight());
            graphics.setColor(0);
            TextRenderer.drawText(graphics, "已歼敌", 4, 5);
            TextRenderer.drawText(graphics, "已歼敌", 5, 4);
            TextRenderer.drawText(graphics, "已歼敌", 6, 5);
            TextRenderer.drawText(graphics, "已歼敌", 5, 6);
            TextRenderer.drawText(graphics, "人", 89, 5);
            TextRenderer.drawText(graphics, "人", 90, 4);
            TextRenderer.drawText(graphics, "人", 91, 5);
            TextRenderer.drawText(graphics, "人", 90, 6);
            graphics.setColor(-1);
            TextRenderer.drawText(graphics, "已歼敌", 5, 5);
            TextRenderer.drawText(graphics, "人", 90, 5);
            this.killLabelImage = ImageUtil.applyColorKey(this.killLabelImage, 0, 16711935);
         }

         Scene.loadingScreen.reportProgress(100);

         // Waits in 100 ms steps until the loading screen clears busy, so its final animation
         // finishes before play starts.
         while(Scene.loadingScreen.busy) {
            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         // The stage runner starts only after loading is complete. The loading screen is then set
         // to null, which is why the defeat path creates a new one before building another battle.
         this.gameState.stageRunner.start();
         Scene.loadingScreen = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Every load ends in the opening camera pan.
      this.setScene(12);
   }

   /**
    * Drops the images and the sprite buffer and disposes the GameManager singleton. gameState is
    * null afterwards, so load must run again before this screen can be painted or receive keys.
    */
   final void release() {
      this.fieldUiImage = null;
      this.towerLvImage = null;
      this.queueImage = null;
      this.alphaGridImage = null;
      this.smallNumImage = null;
      this.yellowNumImage = null;
      this.addValueIcon = null;
      this.addValueBg = null;
      this.softkeyImage = null;
      this.mapSprites = null;
      GameManager.dispose();
      this.gameState = null;
   }

   /**
    * Each case does the entry work for the new phase, and status is assigned only at the end.
    * Inside a case, status still holds the phase being left.
    */
   public final void setScene(int scene) {
      switch(scene) {
      case 1:
         // Resuming play frees the portraits, shows the cursor, unpauses the game and drops the
         // mission panel and tower menu.
         for(int i = 0; i < this.headDialogImages.length; ++i) {
            this.headDialogImages[i] = null;
         }

         this.gameState.map.setCursorVisible(true);
         this.gameState.resume();
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }

         this.gameState.towerMenu = null;
         // A tutorial at stage 99 is dropped when play resumes. Other stages are kept.
         if (this.gameState.tutorial != null && this.gameState.tutorial.stage == 99) {
            this.gameState.tutorial = null;
         }
         break;
      case 2:
         // The build menu hides the map cursor and pauses the battle while the player chooses.
         this.gameState.map.setCursorVisible(false);
         this.gameState.pause();
         break;
      case 3: {
         // The chosen tower's animation is reset, and it is snapped to the cursor cell so the
         // preview starts under the cursor.
         Tower tower = this.gameState.buildMenu.getSelectedTower();
         tower.resetIdleFrame(0);
         int[] cell = this.gameState.map.getCursorCell();
         tower.setGridPosition(cell[0], cell[1]);
         break;
      }
      case 4:
         // Defeat resets funds to 800. Stage 6 saves the kill count if it beats the stored best.
         // Other stages clear their two progress flag bytes, for example bytes 10 and 11 for stage
         // 3.
         this.gameState.pause();
         GameManager.funds = 800;
         if (GameManager.getStage() == 6) {
            int best = GameManager.readBestScore();
            if (this.gameState.stageRunner.killCount > best) {
               GameManager.writeBestScore(this.gameState.stageRunner.killCount);
            }
         } else {
            byte[] progress = GameManager.readProgress();
            progress[GameManager.getStage() * 3 + 1] = 0;
            progress[GameManager.getStage() * 3 + 2] = 0;
            GameManager.writeProgress(progress);
         }

         // The static one-shot flags of stages 2 and 5 are reset so a retry starts clean.
         if (GameManager.getStage() == 2) {
            Soldier.leaderEscaped = false;
         } else if (GameManager.getStage() == 5) {
            Tower.rewardGranted = false;
         }

         this.objectiveFailed = false;
         break;
      case 5:
         // Victory resets the same stage flags but leaves funds and progress bytes alone.
         if (GameManager.getStage() == 2) {
            Soldier.leaderEscaped = false;
         } else if (GameManager.getStage() == 5) {
            Tower.rewardGranted = false;
         }
         break;
      case 6:
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }
         break;
      case 7:
         // The mission panel is built and loaded only if none exists, so a panel that is still
         // alive is reused.
         this.gameState.pause();
         if (this.gameState.missionPanel == null) {
            this.gameState.missionPanel = new MissionPanel(GameManager.getStage());
            this.gameState.missionPanel.load();
         }
         break;
      case 8:
         // Pausing stops the music. In stage 6 the highlight starts on row 1 because row 0 is
         // hidden there.
         SoundManager.getInstance().stop();
         this.gameState.pause();
         if (GameManager.getStage() == 6) {
            this.menuIndex = 1;
         }
         break;
      case 9:
         this.gameState.map.setCursorVisible(false);
         this.gameState.pause();
         // The tower menu is created once and kept until returning to play drops it.
         if (this.gameState.towerMenu == null) {
            this.gameState.towerMenu = new Level(this);
         }
         break;
      case 10:
         // Each stage builds its own dialog. The branches are tried in a fixed order, and the
         // first match sets the lines and usually nextScene.
         this.gameState.pause();
         switch(GameManager.getStage()) {
         case 0:
            this.runStageDialog();
            break;
         case 1:
            this.storyDialog = new DialogBox();
            // Closing lines are chosen when nextScene is already 5. nextScene is not changed, so
            // closing the dialog enters phase 5.
            if (this.nextScene == 5) {
               this.loadHeadImages(new int[]{0, 1});
               this.storyDialog.add("\u534e\u7b5d", "\u90ed\u9756\uff01\u6211\u5c31\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\uff01", this.headDialogImages[1]);
               this.storyDialog.add("\u90ed\u9756", "\u5bf9\u4e0d\u8d77\uff0c\u534e\u7b5d\uff0c\u6211\u6765\u665a\u4e86\u3002", this.headDialogImages[0]);
               this.storyDialog.add("\u534e\u7b5d", "\u662f\u6211\u4e0d\u597d\uff0c\u8ba9\u4f60\u5192\u8fd9\u4e48\u5927\u7684\u5371\u9669\u6765\u6551\u6211\uff0c\u8c22\u8c22\u4f60\uff0c\u6211\u3002\u3002", this.headDialogImages[1]);
               this.storyDialog.add("\u90ed\u9756", "\u6069\uff0c\u597d\u9669\uff01\u5dee\u4e00\u70b9\u5c31\u3002\u3002\u5475\u5475\uff0c\u6211\u4eec\u8d70\u5427\uff01\u5927\u6c57\u8fd8\u7b49\u7740\u6211\u4eec\u5462\uff0c\u8d76\u5feb\u56de\u5927\u8425\u5427\u3002", this.headDialogImages[0]);
               this.storyDialog.add("\u534e\u7b5d", "\u3002\u3002\uff08\u5509\uff0c\u8fd9\u4e2a\u5446\u5b50\uff09", this.headDialogImages[1]);
               break;
            }

            // An empty soldiers list means the stage has not started. These opening lines lead to
            // phase 7, the mission panel.
            if (this.gameState.soldiers.count == 0) {
               this.loadHeadImages(new int[]{0, 5});
               this.storyDialog.add("\u90ed\u9756", "\u597d\uff01\u8fd9\u91cc\u5730\u52bf\u5f88\u9669\u8981\uff0c\u5c31\u5728\u8fd9\u91cc\u8bbe\u4f0f\u5427\u3002\uff08\u534e\u7b5d\uff0c\u7b49\u6211\u554a\uff0c\u6211\u9a6c\u4e0a\u5c31\u6765\u6551\u4f60\u4e86\u3002\uff09", this.headDialogImages[0]);
               this.storyDialog.add("\u58eb\u5175", "\u62a5\u544a\uff01\u524d\u9762\u53d1\u73b0\u4e00\u961f\u58eb\u5175\uff01", this.headDialogImages[5]);
               this.storyDialog.add("\u90ed\u9756", "\u6765\u4e86\uff01\u5927\u5bb6\u51c6\u5907\uff0c\u4e00\u5b9a\u8981\u6551\u51fa\u534e\u7b5d\u516c\u4e3b\uff01", this.headDialogImages[0]);
               this.nextScene = 7;
               break;
            }

            // On the last wave row the dialog returns to play.
            if (this.gameState.stageRunner.currentRow == StageRunner.stageData.length - 1) {
               this.loadHeadImages(new int[]{1, 5});
               this.storyDialog.add("\u624e\u5170\u4e01", "\u60f3\u4e0d\u5230\u4ed6\u94c1\u6728\u771f\u8fd8\u6709\u8fd9\u4e48\u6f02\u4eae\u7684\u5973\u513f\u3002\u56de\u53bb\u6211\u4e00\u5b9a\u8ba9\u7236\u738b\u6210\u5168\u54b1\u4fe9\u7684\u5a5a\u4e8b\u3002", this.headDialogImages[5]);
               this.storyDialog.add("\u534e\u7b5d", "\u4f60\u3002\u3002\u65e0\u803b\uff01\u6211\u7236\u4eb2\u4e00\u5b9a\u4f1a\u6765\u6551\u6211\u7684\uff01\uff08\u90ed\u9756\uff0c\u6211\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\u3002\uff09", this.headDialogImages[1]);
               this.storyDialog.add("\u624e\u5170\u4e01", "\u54fc\uff01\u94c1\u6728\u771f\u7b97\u4ec0\u4e48\uff0c\u90a3\u4e9b\u611a\u7b28\u7684\u8499\u53e4\u9a91\u5175\u600e\u80fd\u62e6\u5f97\u4f4f\u6211\u624e\u5170\u4e01\uff1f\u54c8\u54c8\u54c8\uff01", this.headDialogImages[5]);
               this.nextScene = 1;
               break;
            }

            // At row 3 the cursor moves to the first init cell, markInitCells runs and the view
            // scrolls so the cell sits a quarter-screen in. Then the dialog returns to play.
            if (this.gameState.stageRunner.currentRow == 3) {
               this.loadHeadImages(new int[]{0, 1, 5});
               int[] cell = this.gameState.map.pixelToCell(StageScene.initCells[0][0], StageScene.initCells[0][1]);
               this.gameState.map.moveCursor(cell[0], cell[1]);
               StageScene.markInitCells();
               this.gameState.map.scrollTo(StageScene.initCells[0][0] - 44, StageScene.initCells[0][1] - 52, true);
               this.storyDialog.add("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\uff0c\u965b\u4e0b\u6d3e\u58eb\u5175\u63a5\u5e94\u6211\u4eec\u4e86\uff01", this.headDialogImages[5]);
               this.storyDialog.add("\u624e\u5170\u4e01", "\u54c8\u54c8\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u6837\u5b50\u6211\u4eec\u80af\u5b9a\u80fd\u987a\u5229\u7684\u56de\u53bb\u3002\u6211\u7684\u5c0f\u516c\u4e3b", this.headDialogImages[5]);
               this.storyDialog.add("\u534e\u7b5d", "\u4f60\u7684\u5978\u8ba1\u4e00\u5b9a\u4e0d\u4f1a\u5f97\u901e\u7684\uff01", this.headDialogImages[1]);
               this.storyDialog.add("\u90ed\u9756", "\u6469\u8bc3\u672b\u5c45\u7136\u6d3e\u4e86\u63f4\u5175\uff0c\u5c31\u7b97\u518d\u6765\u4e00\u4e07\u4eba\u6211\u4e5f\u8981\u6551\u51fa\u4f60\uff01\u534e\u7b5d\u3002", this.headDialogImages[0]);
               this.nextScene = 1;
            }
            break;
         case 2:
            this.runStageDialogTwo();
            break;
         case 3:
            this.runStageDialogThree();
            break;
         case 4:
            this.runStageDialogFour();
            break;
         case 5:
            this.runStageDialogFive();
            break;
         case 6:
            this.runStageDialogSix();
            break;
         default:
            break;
         }
         break;
      case 13:
         // The tutorial is created lazily. One that already exists keeps its stage.
         if (this.gameState.tutorial == null) {
            this.gameState.tutorial = new TutorialScreen();
         }
         break;
      case 14:
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }

         // A new settings screen is created only if none exists, and the panel is unloaded as in
         // paint.
         if (this.keySettingScreen == null) {
            this.keySettingScreen = new KeySettingScene();
         }
         break;
      case 15:
         // menuIndex 2 builds the help text and 3 the about text.
         if (this.menuIndex == 2) {
            this.infoScreen = new TextScene("\u5e2e\u52a9", "\u6e38\u620f\u63cf\u8ff0\uff1a\r\n\u60a8\u5c06\u626e\u6f14\u6210\u5409\u601d\u6c57\u3001\u90ed\u9756\u3001\u534e\u7b5d\u3001\u4e18\u5904\u673a\u7b49\u4f20\u5947\u4eba\u7269\uff0c\u9886\u7565\u5982\u4f55\u7387\u988620\u4e07\u8499\u53e4\u94c1\u9a91\u8e0f\u5e735000\u4e07\u5e73\u65b9\u516c\u91cc\u6b27\u6d32\u5927\u9646\u7684\u5947\u8ff9\uff01\u672c\u4f5c\u5c06\u7ecf\u5178\u5854\u9632\u5143\u7d20\u4e0e\u4f20\u5947\u5386\u53f2\u6545\u4e8b\u521b\u65b0\u7ed3\u5408\uff0c\u662f\u611f\u4ebaRPG\u5267\u60c5\u4e0e\u58ee\u9614\u6218\u7565\u6e38\u620f\u7684\u5b8c\u7f8e\u4ea4\u7ec7\u3002\r\n\r\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\r\n\r\n\u83dc\u5355\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff1a\u63a7\u5236\u5149\u6807\u5728\u83dc\u5355\u4e0a\u79fb\u52a8\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u5de6\u4e0b\u65b9\u6807\u793a\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u53f3\u4e0b\u65b9\u6807\u793a\u529f\u80fd\r\n\r\n\u6e38\u620f\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff1a\u63a7\u5236\u5149\u6807\u5728\u6218\u573a\u4e0a\u79fb\u52a8\r\n\u5de6\u8f6f\u952e\uff1a\u547c\u53eb\u51fa\u6682\u505c\u83dc\u5355\r\n\u53f3\u8f6f\u952e\uff1a\u547c\u53eb\u51fa\u5efa\u9020\u83dc\u5355", false);
         } else if (this.menuIndex == 3) {
            this.infoScreen = new TextScene("\u5173\u4e8e", "\u5f00\u53d1\u5546\uff1a\r\n\u7248\u672c\u53f7\uff1a1.0.0\r\n", false);
         }

         this.infoScreen.load();
         break;
      case 17: {
         // Entering the unlock banner resumes the game state and drops the mission panel before
         // recording the unlock.
         this.gameState.resume();
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }

         // append the newly unlocked tower type; the last byte holds the count
         byte[] unlocks = GameManager.readSaveData();
         // For example, when the last byte is 2, the tower type is written at index 2 and the
         // count becomes 3.
         byte unlockCount = unlocks[unlocks.length - 1];
         unlocks[unlockCount] = Tower.unlockedTowerByStage[GameManager.getStage()];
         ++unlocks[unlocks.length - 1];
         GameManager.writeSaveData(unlocks);
         byte towerType = Tower.unlockedTowerByStage[GameManager.getStage()];
         // The banner shows the build menu's own tower of that type, reset to sequence 0 and frame
         // 0 so its animation starts from the beginning.
         this.unlockedTower = this.gameState.buildMenu.getTowerOfType(towerType);
         this.unlockedTower.sprite.setSequence(0);
         this.unlockedTower.sprite.setFrame(0);
         this.titleBannerImage = ImageUtil.loadImage("/UI_title.png");
         // The 120×120 banner starts one width off the left edge, at y 104, and paint slides it
         // in.
         this.titleBannerWidth = 120;
         this.titleBannerHeight = 120;
         this.bannerX = -this.titleBannerWidth;
         this.bannerY = 104;
         break;
      }
      case 18:
         this.gameState.pause();
         if (this.gameState.missionPanel == null) {
            // Phase 18 builds the panel with extra arguments (2, true) and sends it back to the
            // field afterwards. An existing panel is left unchanged.
            this.gameState.missionPanel = new MissionPanel(GameManager.getStage(), 2, true);
            this.gameState.missionPanel.load();
            this.gameState.missionPanel.returnScene = 1;
         }
         break;
      case 19:
         // Phase 19 builds the same kind of panel. Its return scene depends on whether the stage
         // unlocks a tower.
         if (this.gameState.missionPanel == null) {
            this.gameState.missionPanel = new MissionPanel(GameManager.getStage(), 2, true);
            this.gameState.missionPanel.load();
            // The status set here is the scene the panel hands over to when it closes (see paint,
            // mission 2). Stages with an unlockable tower go to 17 for the unlock banner. A value
            // of -1 in the table goes straight to 20.
            if (Tower.unlockedTowerByStage[GameManager.getStage()] != -1) {
               this.gameState.missionPanel.returnScene = 17;
               break;
            }

            this.gameState.missionPanel.returnScene = 20;
         }
         break;
      case 20:
         if (this.gameState.missionPanel != null) {
            this.gameState.missionPanel.unload();
            this.gameState.missionPanel = null;
         }

         // Funds for the next stage start at 800 plus 100 for each of this stage's two flag bytes
         // that equals 1, so both set gives 1000.
         GameManager.funds = 800;
         if (GameManager.readProgress()[GameManager.getStage() * 3 + 1] == 1) {
            GameManager.funds += 100;
         }

         if (GameManager.readProgress()[GameManager.getStage() * 3 + 2] == 1) {
            GameManager.funds += 100;
         }

         // Saves the next stage number and hands the canvas to the scrolling text screen.
         GameManager.saveStage(GameManager.getStage() + 1);
         TextScrollScreen intro = new TextScrollScreen();
         GameCanvas.instance.setScene(intro);
         break;
      case 21:
         // Stage 6 starts with popup 3. Accepting it chains to popup 4 with the best score, and
         // accepting that starts play.
         this.gameState.pause();
         this.dialogBox = new PopupMessage();
         this.dialogBox.open(3, "僵尸模式下会有无数波的僵尸士兵向你发动进攻，你的目的就是坚持，坚持，再坚持。", PopupMessage.MSG_BTN_OK, this, true);
         break;
      default:
         break;
      }

      // The new phase takes effect only after its entry work is done.
      this.status = scene;
   }

   /**
    * Stage 0 dialog. A nextScene of 5 picks the closing lines, an empty soldiers list picks the
    * opening lines and leads to scene 7, and specific wave indices pick mid-stage lines. nextScene
    * becomes the scene entered when the dialog closes. When no branch matches, the dialog stays
    * empty and nextScene keeps its old value.
    */
   private void runStageDialog() {
      this.storyDialog = new DialogBox();
      // The portraits are loaded before the lines that use them. Slots that are not listed may
      // still hold images from an earlier dialog.
      if (this.nextScene == 5) {
         this.loadHeadImages(new int[]{0, 2, 4});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u6076\u592a\u8f7b\u654c\u4e86\uff0c\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u78e8\u78e8\u8e6d\u8e6d\u4e0d\u77e5\u9053\u641e\u4ec0\u4e48\u9b3c\uff0c\u7b49\u4ed6\u56de\u6765\u4e00\u5b9a\u8ba9\u4ed6\u7ed9\u6211\u4e2a\u4ea4\u4ee3\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff0c\u654c\u4eba\u64a4\u9000\u4e86\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u597d\u7684\uff01\u9756\u513f\uff0c\u4f60\u51c6\u5907\u4e00\u4e0b\uff0c\u5feb\u53bb\u8425\u6551\u534e\u7b5d\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\uff01\u5927\u6c57\uff01\u534e\u7b5d\uff0c\u4f60\u7b49\u6211\uff01", this.headDialogImages[0]);
         return;
      }

      if (this.gameState.soldiers.count == 0) {
         this.loadHeadImages(new int[]{0, 2, 4, 5});
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u679c\u7136\u5389\u5bb3\u3002\u4e00\u5343\u8f7b\u9a91\u5c31\u80fd\u653b\u9677\u8bb9\u7b54\u524c\u57ce\uff0c\u4e0d\u6127\u4e3a\u6211\u7684\u5fc3\u8179\u5927\u5c06\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\u8fc7\u5956\u4e86\u3002\u6211\u53ea\u662f\u8bb0\u5f97\u6b66\u7a46\u9057\u4e66\u91cc\u5199\u7684\uff0c\u8981\u5175\u8d35\u795e\u901f\u800c\u5df2\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u8fd9\u6df7\u86cb\uff0c\u8d81\u7740\u6211\u4eec\u4ea4\u6218\u4e4b\u9645\uff0c\u5c45\u7136\u6d3e\u4eba\u63b3\u8d70\u4e86\u534e\u7b5d\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\u5979\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u58eb\u5175", "\u62a5\uff01\u654c\u4eba\u7387\u9886\u4e09\u5343\u94c1\u9a91\u6740\u6765\uff01\u9a6c\u4e0a\u5c31\u8981\u51b2\u8fc7\u6765\u4e86\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u6765\u4e0d\u53ca\u6551\u5979\u4e86\u3002\u9756\u513f\uff0c\u6211\u4eec\u773c\u4e0b\u6700\u91cd\u8981\u7684\u5c31\u662f\u5b88\u4f4f\u8fd9\u4e2a\u57ce\u6c60\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\u653e\u5fc3\uff0c\u6211\u4e00\u5b9a\u5168\u529b\u5b88\u4f4f\u8fd9\u5ea7\u57ce\uff01\u534e\u7b5d\uff0c\u5bf9\u4e0d\u8d77\u4e86\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u6076\u7684\u94c1\u6728\u771f\uff0c\u6211\u4e00\u5b9a\u8981\u593a\u56de\u57ce\u6c60\uff01", this.headDialogImages[4]);
         this.nextScene = 7;
         return;
      }

      // Row 5 is tested before the last-row branch, so when the data has six rows the row-5 lines
      // win.
      if (this.gameState.stageRunner.currentRow == 5) {
         this.loadHeadImages(new int[]{0, 5});
         this.storyDialog.add("\u58eb\u5175", "\u90ed\u5c06\u519b\uff0c\u5feb\u770b\uff01\u5929\u4e0a\u90a3\u602a\u7269\u662f\u4ec0\u4e48\uff1f\u4e00\u822c\u7684\u5f13\u7bad\u5854\u6839\u672c\u6253\u4e0d\u5230\u5b83\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u5bb6\u522b\u614c\uff0c\u5feb\u53bb\u51c6\u5907\u597d\u2018\u6295\u77f3\u8f66\u2019\uff0c\u8ba9\u5b83\u5c1d\u5c1d\u5de8\u77f3\u96e8\u7684\u6ecb\u5473\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u90ed\u9756", "\uff08\u8fd9\u4e2a\u53ef\u6015\u7684\u6469\u8bc3\u672b\uff0c\u5c45\u7136\u53ec\u5524\u6765\u8fd9\u4e9b\u897f\u65b9\u5f02\u517d\u6765\u5bf9\u4ed8\u6211\u4eec\uff0c\u592a\u53ef\u6068\u4e86\uff09", this.headDialogImages[0]);
         this.nextScene = 1;
         return;
      }

      if (this.gameState.stageRunner.currentRow == StageRunner.stageData.length - 1) {
         this.loadHeadImages(new int[]{0, 4});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u6068\u7684\u90ed\u9756\uff0c\u6ca1\u60f3\u5230\u8fd9\u5c0f\u5b50\u8fd9\u4e48\u5389\u5bb3\uff0c\u5148\u5934\u90e8\u961f\u5168\u519b\u8986\u6ca1\u4e86\uff0c\u8001\u592b\u53ea\u80fd\u4eb2\u81ea\u51fa\u9a6c\u4e86\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u90ed\u9756", "\u5168\u4f53\u5c06\u58eb\uff01\u96c6\u4e2d\u5168\u90e8\u706b\u529b\uff0c\u5bf9\u51c6\u654c\u65b9\u5c06\u9886\uff0c\u5f00\u706b\uff01", this.headDialogImages[0]);
         this.nextScene = 1;
         return;
      }

      // At row 4 the cursor jumps to the first light cell and the view scrolls there before the
      // lines are added.
      if (this.gameState.stageRunner.currentRow == 4) {
         this.loadHeadImages(new int[]{0, 2});
         int[] cell = this.gameState.map.pixelToCell(StageScene.lightCells[0][0], StageScene.lightCells[0][1]);
         this.gameState.map.moveCursor(cell[0], cell[1]);
         this.gameState.map.scrollTo(StageScene.lightCells[0][0] - 44, StageScene.lightCells[0][1] - 52, true);
         this.storyDialog.add("\u90ed\u9756", "\u6ca1\u60f3\u5230\u654c\u4eba\u5df2\u7ecf\u903c\u5f97\u8fd9\u4e48\u8fd1\u7684\u8ddd\u79bb\u4e86\uff0c\u4e0d\u597d\u529e\u554a\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u770b\u8d77\u6765\u6101\u7709\u4e0d\u5c55\uff0c\u600e\u4e48\u4e86\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff01\u8fd9\u6865\uff0c\u8981\u662f\u80fd\u62c6\u6389\u7684\u8bdd\uff0c\u654c\u4eba\u5c31\u4e0d\u5f97\u4e0d\u7ed5\u9053\u800c\u884c\uff0c\u8fd9\u6837\u4f1a\u5bf9\u6211\u4eec\u66f4\u6709\u5229\uff01\u4e0d\u8fc7\u8fd9\u4e2a\u6865\u8981\u600e\u4e48\u62c6\u5462\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u9756\u513f\uff0c\u8fd9\u597d\u529e\uff01\u54b1\u4eec\u6709\u5929\u9f99\u56fe\u817e\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5929\u9f99\u56fe\u817e\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u5bf9\uff0c\u8fd9\u662f\u6211\u4eec\u53c2\u62dc\u96f7\u795e\u7528\u7684\uff0c\u53ea\u8981\u628a\u5b83\u5347\u5230\u4e09\u7ea7\u540e\uff0c\u5c31\u4e00\u5b9a\u53ef\u4ee5\u53ec\u51fa\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u6bc1\u574f\u7684\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u592a\u597d\u4e86\uff0c\u5927\u6c57\uff01\u6211\u4eec\u5feb\u70b9\u4fee\u597d\u3002", this.headDialogImages[0]);
         this.nextScene = 1;
         return;
      }

      // Byte 1 is stage 0's first flag (stage * 3 + 1). When it is set, the dialog leads to scene
      // 18, and panelClosesToField routes the report panel to phase 1.
      if (GameManager.readProgress()[1] == 1) {
         this.loadHeadImages(new int[]{0, 2, 4, 5});
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u6211\u4eec\u6210\u529f\u4e86\u9756\u513f\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\u5c06\u519b\uff0c\u4ece\u5929\u4e0a\u51fa\u73b0\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u5288\u574f\u4e86\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u3001\u53ef\u6076\uff0c\u4e0b\u4ee4\u5168\u519b\u7ed5\u9053\u800c\u884c\uff01", this.headDialogImages[4]);
         this.nextScene = 18;
         // panelClosesToField makes the closing dialog route the panel opened by phase 18 back to
         // play.
         this.panelClosesToField = true;
      }
   }

   /**
    * Stage 2 has no nextScene in its closing branch, so it keeps 5. When no branch matches, the
    * dialog is empty and nextScene keeps its old value.
    */
   private void runStageDialogTwo() {
      this.storyDialog = new DialogBox();
      if (this.nextScene == 5) {
         this.loadHeadImages(new int[]{2, 4});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u554a\uff01\u6211\uff0c\u6211\u600e\u4e48\u4f1a\u88ab\u4e00\u4e2a\u6c49\u4eba\u548c\u4e00\u4e2a\u5973\u4eba\u7edf\u5e05\u7684\u611a\u7b28\u519b\u961f\u6253\u8d25\uff1f\u6211\u4e00\u5b9a\u8981\u62a5\u4ec7\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u8fd9\u5c31\u662f\u4f60\u521a\u610e\u81ea\u7528\u7684\u4e0b\u573a\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u4e0d\uff01\u6211\u4e0d\u662f\u2026\u2026\u554a\uff01", this.headDialogImages[4]);
         return;
      }

      if (this.gameState.soldiers.count == 0) {
         this.loadHeadImages(new int[]{0, 1, 2, 5});
         this.storyDialog.add("\u58eb\u5175", "\u62a5\uff01\u6469\u8bc3\u672b\u4eb2\u7edf\u5927\u519b\u4e24\u4e07\uff0c\u79bb\u6211\u519b\u5df2\u7ecf\u4e0d\u5230\u4e8c\u5341\u91cc\u4e86", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u5df2\u7ecf\u7a77\u9014\u672b\u8def\u4e86\uff0c\u5404\u4f4d\u53ef\u6709\u4ec0\u4e48\u597d\u7684\u529e\u6cd5\u80fd\u4e00\u4e3e\u6d88\u706d\u6469\u8bc3\u672b\u3002\u90ed\u9756\u3002\u4f60\u8bf4\u5462\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u9756\u513f\u4e0d\u624d\uff0c\u5b9e\u5728\u60f3\u4e0d\u51fa\u9000\u654c\u826f\u7b56\u2026\u2026\u4e0d\u8fc7\uff0c\u6211\u7279\u610f\u8bf7\u6765\u4e86\u5168\u771f\u6559\u7684\u4e18\u5904\u673a\uff0c\u4e18\u9053\u957f\uff0c\u76f8\u4fe1\u4ed6\u4e00\u5b9a\u6709\u529e\u6cd5\u7684\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u54e6\uff1f\u5c31\u662f\u90a3\u4e2a\u4eba\u79f0\u795e\u673a\u5999\u7b97\u7684\u2018\u957f\u6625\u771f\u4eba\u2019\u4e18\u5904\u673a\uff1f\u5feb\u5feb\u8bf7\u8fdb\u6765\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u5927\u6c57\uff0c\u8d2b\u9053\u6709\u793c\u4e86\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u4e0d\u5fc5\u5ba2\u6c14\uff01\u542c\u8bf4\u60a8\u795e\u673a\u5999\u7b97\uff0c\u8fd0\u7b79\u5e37\u5e44\u4e8e\u5343\u91cc\u4e4b\u5916\uff0c\u4e3a\u4e86\u51cf\u5c11\u66f4\u591a\u7684\u6740\u622e\uff0c\u8bf7\u60a8\u8d50\u6559\u4e00\u4e2a\u9000\u654c\u826f\u7b56\u5427\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u5927\u6c57\u3002\u73b0\u5728\u6211\u519b\u8282\u8282\u53d6\u80dc\uff0c\u58eb\u6c14\u6b63\u9ad8\u6da8\uff01\u8d2b\u9053\u5012\u662f\u62c5\u5fc3\u4ed6\u7684\u513f\u5b50\u624e\u5170\u4e01\u2026\u2026\u56e0\u6b64\u5728\u62b5\u6297\u6469\u8bc3\u672b\u653b\u51fb\u7684\u540c\u65f6\uff0c\u8d2b\u9053\u5efa\u8bae\u5927\u6c57\u963b\u51fb\u624e\u5170\u4e01\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u6240\u8a00\u4ee4\u4eba\u8305\u585e\u987f\u5f00\uff01\u597d\uff01\u90ed\u9756\uff0c\u6211\u628a\u8fd9\u6b21\u5175\u6743\u5168\u90e8\u7ed9\u4f60\uff0c\u7531\u4f60\u6765\u5168\u6743\u6307\u6325\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u534e\u7b5d\u4e5f\u8981\u53bb\u561b\u2026\u2026", this.headDialogImages[1]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4e0d\u884c\uff01\u6218\u573a\u4e0d\u662f\u5973\u5b69\u5b50\u53bb\u7684\u5730\u65b9\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u534e\u7b5d", "\u7236\u4eb2\u653e\u5fc3\uff0c\u5973\u513f\u4e0d\u4f1a\u6709\u4e8b\u7684\uff0c\u6211\u53ea\u662f\u60f3\u5e2e\u90ed\u9756\uff0c\u8bf7\u7236\u4eb2\u6210\u5168\u3002", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff0c\u5c31\u8ba9\u534e\u7b5d\u53bb\u5427\uff0c\u6211\u6765\u4fdd\u8bc1\u5979\u7684\u5b89\u5168\uff0c\u534e\u7b5d\u59b9\u59b9\u4ece\u5c0f\u51b0\u96ea\u806a\u660e\uff0c\u4e00\u5b9a\u4f1a\u8d21\u732e\u9000\u654c\u826f\u7b56\u7684\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\u5427\uff0c\u65e2\u7136\u5982\u6b64\uff0c\u90ed\u9756\uff0c\u6210\u5409\u601d\u6c57\u4ece\u6765\u8a00\u51fa\u5fc5\u8df5\uff0c\u65e2\u7136\u6b64\u6b21\u7531\u4f60\u6307\u6325\uff0c\u5c31\u7b97\u662f\u6211\u6210\u5409\u601d\u6c57\u8981\u670d\u4ece\u519b\u4ee4\u3002\u90ed\u9756\uff0c\u4f60\u4e0d\u8981\u8ba9\u6211\u5931\u671b\u554a\uff01", this.headDialogImages[2]);
         this.nextScene = 7;
         return;
      }

      // At row 5 these lines return to play.
      if (this.gameState.stageRunner.currentRow == 5) {
         this.loadHeadImages(new int[]{0, 1, 5});
         this.storyDialog.add("\u58eb\u5175", "\u5c06\u519b\uff01\u5730\u65b9\u6d3e\u51fa\u4e86\u523a\u5ba2\uff0c\u6211\u4eec\u65e0\u6cd5\u4fa6\u6d4b\u5230\u4ed6\u4eec\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u4ec0\u4e48\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u4e0d\u8981\u62c5\u5fc3\uff0c\u6211\u4eec\u6709\u4ee3\u8868\u9510\u773c\u7684\u795e\u9e70\u56fe\u817e\uff0c\u53ea\u8981\u5728\u4ed6\u7684\u8303\u56f4\u5185\uff0c\u65e0\u8bba\u662f\u4ec0\u4e48\u6837\u7684\u9690\u5f62\u5355\u4f4d\u53ef\u4ee5\u770b\u5230\uff01", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u597d\uff01\u4f20\u4ee4\u4e09\u519b\uff0c\u7acb\u5373\u4fee\u7b51\u795e\u9e70\u56fe\u817e\uff01\u534e\u7b5d\u8fd9\u6b21\u591a\u4e8f\u6709\u4f60\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u563b\u563b\uff0c\u8fd9\u6ca1\u4ec0\u4e48\u3002", this.headDialogImages[1]);
         this.nextScene = 1;
         return;
      }

      // Byte 7 is stage 2's first flag. leaderEscaped alone ends in scene 1; the stored flag alone
      // leads to scene 18.
      if (GameManager.readProgress()[7] == 1 || Soldier.leaderEscaped) {
         this.loadHeadImages(new int[]{0, 1, 5, 4});
         int[] cell = this.gameState.map.pixelToCell(StageScene.fireCells[1][0], StageScene.fireCells[1][1]);
         this.gameState.map.moveCursor(cell[0], cell[1]);
         // This branch scrolls by a half-screen (88, 104), which centres the fire cell. Most other
         // branches use the quarter-screen offset.
         this.gameState.map.scrollTo(StageScene.fireCells[1][0] - 88, StageScene.fireCells[1][1] - 104, true);
         this.storyDialog.add("\u624e\u5170\u4e01", "\u6ca1\u60f3\u5230\u5982\u6b64\u8c8c\u7f8e\u7684\u516c\u4e3b\u8fd8\u61c2\u5f97\u5175\u6cd5\u2026\u2026\u6211\u624e\u5170\u4e01\u603b\u6709\u4e00\u5929\u8ba9\u4f60\u6210\u4e3a\u6211\u7684\u5973\u4eba\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u534e\u7b5d", "\u54fc\u2026\u2026\u522b\u53d1\u4f60\u7684\u6625\u79cb\u5927\u68a6\u4e86\uff01\uff08\u2026\u2026\u6211\u7684\u5fc3\u91cc\u65e9\u6709\u610f\u4e2d\u4eba\u4e86\uff09", this.headDialogImages[1]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u54c8\u54c8\u2026\u2026\u6211\u513f\u7275\u5236\u5f97\u771f\u597d\uff0c\u4e3a\u7236\u5df2\u7ecf\u73b0\u5728\u4fee\u597d\u4e86\u4e00\u5ea7\u91d1\u521a\u6865\uff0c\u65e0\u8bba\u5982\u4f55\u4f60\u4eec\u4e5f\u65e0\u6cd5\u628a\u5b83\u5f04\u574f\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u534e\u7b5d", "\u7cdf\u7cd5\uff0c\u6ca1\u60f3\u5230\u4ed6\u8fd8\u6709\u8fd9\u62db\u3002", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u534e\u7b5d\uff0c\u6ca1\u5173\u7cfb\uff0c\u4ed6\u4eec\u518d\u600e\u4e48\u800d\u82b1\u62db\u4e5f\u4e00\u5b9a\u6253\u4e0d\u8fc7\u6211\u4eec\u7684\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u6069\uff0c\u90ed\u9756\u2026\u2026", this.headDialogImages[1]);
         if (Soldier.leaderEscaped) {
            this.nextScene = 1;
            return;
         }

         this.nextScene = 18;
         this.panelClosesToField = true;
      }
   }

   /**
    * Stage 3 has only closing and opening branches. Any other call builds an empty dialog and
    * leaves nextScene unchanged.
    */
   private void runStageDialogThree() {
      this.storyDialog = new DialogBox();
      if (this.nextScene == 5) {
         this.loadHeadImages(new int[]{0, 2, 5});
         this.storyDialog.add("\u963f\u62c9\u535c", "\u5927\u738b\uff0c\u5c5e\u4e0b\u65e0\u80fd\uff0c\u4e0d\u80fd\u4e3a\u4f60\u62a5\u4ec7\u96ea\u6068\u4e86\uff01\u963f\u62c9\u535c\u8fd9\u5c31\u53bb\u5929\u56fd\u966a\u4f34\u60a8\u2026\u2026", this.headDialogImages[5]);
         this.storyDialog.add("\u54f2\u522b", "\u5509\u2026\u2026\u53ef\u60dc\uff0c\u4e5f\u662f\u4e2a\u5fe0\u52c7\u4e4b\u58eb\u554a\uff0c\u9756\u513f\u8ba9\u58eb\u5175\u539a\u846c\u4e86\u8fd9\u4f4d\u52c7\u58eb\u5427\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\uff0c\u54f2\u522b\u5e08\u5085\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff01\u6211\u56de\u6765\u4e86\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u679c\u7136\u6ca1\u6709\u8ba9\u6211\u5931\u671b\uff01\u73b0\u5728\uff0c\u6211\u5c06\u8ddf\u968f\u6211\u591a\u5e74\u7684\u96f7\u9706\u5b9d\u5200\u8d50\u4e88\u4f60\uff01\u540c\u65f6\uff0c\u8d50\u4f60\u201c\u91d1\u5200\u9a78\u9a6c\u201d\u7684\u79f0\u53f7\uff01\u54c8\u54c8\uff01\u81f3\u4e8e\u5a5a\u4e8b\uff0c\u7b49\u6253\u5b8c\u4ed7\uff0c\u6211\u4eb2\u81ea\u548c\u4f60\u6bcd\u4eb2\u53bb\u8bf4\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u8fd9\u2026\u2026", this.headDialogImages[0]);
         this.storyDialog.add("\u54f2\u522b", "\u8fd8\u8fd9\u4ec0\u4e48\u8fd9\uff1f\u8fd8\u4e0d\u8c22\u8c22\u5927\u6c57\uff0c\u96be\u9053\u4f60\u8fd8\u8981\u6297\u547d\u4e0d\u6210\uff1f", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u8c22\u8fc7\u5927\u6c57\uff01\uff08\u534e\u7b5d\uff0c\u8fd9\u6837\u771f\u7684\u597d\u5417\uff1f\uff09", this.headDialogImages[0]);
         return;
      }

      if (this.gameState.soldiers.count == 0) {
         this.loadHeadImages(new int[]{0, 2, 5});
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff01\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u2014\u963f\u62c9\u535c\uff0c\u7387\u9886\u516b\u4e07\u94c1\u9a91\u5411\u6211\u8fd9\u8fb9\u653b\u6765\uff0c\u54f2\u522b\u5e08\u5085\u6b63\u7387\u9886\u4f17\u4eba\u62b5\u6297\uff0c\u5e0c\u671b\u5927\u6c57\u589e\u63f4\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u5feb\u53bb\u4e0e\u54f2\u522b\u6c47\u5408\uff0c\u6211\u5012\u662f\u8981\u770b\u770b\u662f\u4ed6\u7684\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u5389\u5bb3\u8fd8\u662f\u6211\u7684\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u5389\u5bb3\uff01\u5e0c\u671b\u4f60\u4eec\u9a6c\u5230\u6210\u529f\uff01\u56de\u6765\u540e\u6211\u81ea\u6709\u5956\u8d4f\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u9756\u513f\u53ea\u4e3a\u4fdd\u62a4\u5927\u6c57\u548c\u767e\u59d3\uff0c\u4e0d\u6c42\u5609\u5956\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u4e00\u5207\u7b49\u56de\u6765\u518d\u8bf4\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\u653e\u5fc3\uff01\u9756\u513f\u4f1a\u62fc\u6b7b\u4fdd\u62a4\u5927\u6c57\u548c\u534e\u7b5d\u7684\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u54f2\u522b", "\u90ed\u9756\uff0c\u4f60\u6765\u4e86\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u4e2a\u5bb6\u4f19\u4e0d\u6127\u662f\u7b2c\u4e00\u52c7\u58eb\uff0c\u771f\u6709\u4e24\u4e0b\u5b50\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u6069\uff0c\u54f2\u522b\u5e08\u5085\uff01\u6211\u4eec\u8054\u624b\u4e00\u8d77\u6253\u5230\u4ed6\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u54f2\u522b", "\u4e0d\uff01\u90ed\u9756\u5728\u65c1\u8fb9\u6307\u6325\u519b\u961f\u5c31\u53ef\u4ee5\u4e86\uff0c\u8fd9\u5bb6\u4f19\u6211\u6765\u5bf9\u4ed8\uff01\u5802\u5802\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u600e\u4e48\u53ef\u80fd\u8f93\u7ed9\u522b\u4eba\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u963f\u62c9\u535c", "\u5c0f\u9b3c\u4eec\uff0c\u8ba9\u4f60\u4eec\u770b\u770b\u82b1\u524c\u5b50\u6a21\u7b2c\u4e00\u52c7\u58eb\u7684\u5389\u5bb3\uff01", this.headDialogImages[5]);
         this.nextScene = 7;
      }
   }

   /**
    * Stage 4 also checks rows 5 and 7 and then progress byte 14, which is stage 4's second flag (4
    * × 3 + 2).
    */
   private void runStageDialogFour() {
      this.storyDialog = new DialogBox();
      if (this.nextScene == 5) {
         this.loadHeadImages(new int[]{0, 1, 5});
         this.storyDialog.add("\u90ed\u9756", "\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01\u534e\u7b5d\uff0c\u5168\u90fd\u9760\u4f60\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u9664\u4e86\u8fd9\u4e9b\u5462\uff0c\u4f60\u8fd8\u60f3\u4e0d\u60f3\u8bf4\u70b9\u522b\u7684\uff1f", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u6211\u2026\u2026\u90a3\u4e2a\u2026\u2026", this.headDialogImages[0]);
         this.storyDialog.add("\u58eb\u5175", "\u62a5\u544a\u636e\u6089\u5927\u6c57\u88ab\u4e00\u53ea\u795e\u79d8\u519b\u961f\u56f0\u5728\u4e86\u5df4\u8fbe\u54c8\u4f24\uff0c\u5982\u4eca\u5371\u5728\u65e6\u5915\u3002\u5927\u6c57\u547d\u91d1\u5200\u9a78\u9a6c\u706b\u901f\u589e\u63f4\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\uff0c\u6211\u4eec\u5feb\u8d70\uff01\u6551\u5927\u6c57\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u6069\uff01\uff08\u600e\u4e48\u504f\u504f\u8fd9\u4e2a\u65f6\u5019\u2026\uff09", this.headDialogImages[1]);
         return;
      }

      if (this.gameState.soldiers.count == 0) {
         this.loadHeadImages(new int[]{0, 1, 2, 5});
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u80c6\u5b50\u4e0d\u5c0f\uff0c\u7adf\u6562\u8054\u5408\u7f57\u5239\u56fd\u3002\u4e18\u9053\u957f\uff0c\u9756\u513f\uff0c\u4f60\u6709\u4ec0\u4e48\u770b\u6cd5\u3002", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u624e\u5170\u4e01\u8fd9\u5c0f\u72d0\u72f8\uff0c\u597d\u9634\u9669\uff0c\u8981\u662f\u4ed6\u548c\u7f57\u5239\u56fd\u7684\u90e8\u961f\u771f\u7684\u6c47\u5408\u4e86\u5c31\u9ebb\u70e6\u5927\u4e86\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u7684\u610f\u601d\u5728\u8981\u5728\u4ed6\u4eec\u6c47\u5408\u524d\u51fb\u7834\u4ed6\u4eec\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u6069,\u5927\u6c57\u679c\u7136\u662f\u4e2a\u82f1\u96c4\u3002\u4e0d\u8fc7\u82e5\u5728\u521d\u671f\u5c31\u51fb\u78342\u519b\uff0c\u52bf\u5fc5\u9020\u6210\u6218\u7ebf\u8fc7\u957f\uff01\u4e0d\u77e5\u5927\u6c57\u80fd\u5426\u627e\u5230\u4e00\u4e2a\u6700\u5408\u9002\u51fb\u7834\u8d3c\u4eba\u7684\u7684\u5730\u65b9\uff1f", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u8fd9\u4e2a\u2026\u2026", this.headDialogImages[2]);
         this.storyDialog.add("\u534e\u7b5d", "\u4f9d\u5c0f\u5973\u5b50\u770b\uff0c\u552f\u6709\u5728\u62c9\u514b\u4e1d\u96ea\u539f\u2026", this.headDialogImages[1]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u54c8\u54c8\u54c8\u54c8\u2026\u516c\u4e3b\u53ef\u8c13\u6df1\u85cf\u4e0d\u9732\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u8fd9\u62c9\u514b\u4e1d\u96ea\u539f\u6b63\u6240\u8c13\u8981\u5730\uff0c\u4e8c\u519b\u82e5\u8981\u6c47\u5408\u5fc5\u901a\u8fc7\u6b64\u8def\u554a\uff0c\u90ed\u9756\u4f60\u4e0e\u6211\u513f\u5171\u5b88\u6b64\u9669\uff0c\u5982\u4f55\uff1f\u4e18\u9053\u957f\u4e0e\u6211\u90fd\u5df2\u8001\u8fc8\uff0c\u4eca\u540e\u8fd8\u8981\u9760\u4f60\u4eec\u5e74\u8f7b\u4eba\u554a\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u90ed\u9756\u4e00\u5b9a\u4e0d\u8f9c\u8d1f\u5927\u6c57\u7684\u671f\u671b\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u5973\u513f\u867d\u7136\u4e0d\u624d\uff0c\u4f46\u4e5f\u613f\u610f\u4e3a\u56fd\u5bb6\u9664\u53bb\u624e\u5170\u4e01\u8fd9\u4e2a\u6bd2\u7624\uff01\uff08\u800c\u4e14\u80fd\u548c\u90ed\u9756\u5728\u4e00\u8d77\u2026\u2026\uff09", this.headDialogImages[1]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\u2026\u5feb\u5feb\u53bb\u5427\uff0c\u5e0c\u671b\u4f60\u4eec\u65e9\u594f\u51ef\u6b4c\uff01", this.headDialogImages[2]);
         this.nextScene = 7;
         return;
      }

      if (this.gameState.stageRunner.currentRow == 5) {
         this.loadHeadImages(new int[]{0, 1});
         this.storyDialog.add("\u90ed\u9756", "\u53ef\u6076\u7684\u624e\u5170\u4e01\uff0c\u53ea\u8ba9\u58eb\u5175\u51fa\u51fb\uff0c\u81ea\u5df1\u4e00\u76f4\u4e0d\u51fa\u6765\u3002", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u90ed\u9756\uff0c\u6211\u6709\u4e00\u8ba1\uff0c\u53ef\u64d2\u624e\u5170\u4e01\u3002", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u54e6\uff1f\u8bf4\u6765\u542c\u542c\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u90a3\u8d3c\u5b50\u4e00\u76f4\u5bf9\u6211\u5fc3\u6000\u4e0d\u8f68\uff0c\u6211\u8d81\u6b64\u673a\u4f1a\u6765\u4e2a\u8bf7\u541b\u5165\u74ee\u5982\u4f55\uff1f", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u554a\uff1f\u4f60\u8981\u62ff\u81ea\u5df1\u5f53\u8bf1\u9975\uff1f\u4e0d\u6210\u4e0d\u6210\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u6765\u4e0d\u53ca\u4e86\uff01\u5c31\u8fd9\u6837\u5427\uff01\u90ed\u9756\uff0c\u6211\u76f8\u4fe1\u4f60\u2026", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u4f60\u2026", this.headDialogImages[0]);
         this.nextScene = 1;
         return;
      }

      // Row 7 is tested after row 5, so these lines appear only when the runner is exactly on row
      // 7.
      if (this.gameState.stageRunner.currentRow == 7) {
         this.loadHeadImages(new int[]{1, 5});
         this.storyDialog.add("\u534e\u7b5d", "\u624e\u5170\u4e01\uff0c\u4f60\u4e0d\u662f\u4e00\u76f4\u8981\u5f97\u5230\u6211\u5417\uff1f\u53ea\u8981\u4f60\u80fd\u51b2\u5230\u8fd9\u91cc\uff0c\u8bc1\u660e\u4f60\u662f\u771f\u6b63\u7684\u52c7\u58eb\u6211\u5c31\u548c\u7239\u7239\u8bf4\uff0c\u628a\u6211\u9001\u8fc7\u53bb\u3002\uff08\u90ed\u9756\uff0c\u6211\u8fd9\u53ef\u90fd\u662f\u4e3a\u4e86\u4f60\u554a\uff01\uff09", this.headDialogImages[1]);
         this.storyDialog.add("\u624e\u5170\u4e01", "\u516c\u4e3b\uff01\u4f60\u603b\u7b97\u60f3\u901a\u4e86\uff0c\u54c8\u54c8\uff0c\u7b49\u7740\uff0c\u592b\u541b\u6211\u8fd9\u5c31\u6765\u4e86\u2026", this.headDialogImages[5]);
         this.nextScene = 1;
         return;
      }

      if (GameManager.readProgress()[14] == 1) {
         this.loadHeadImages(new int[]{0, 5});
         // When byte 14 is set, the cursor and view move to the first remove cell. The dialog then
         // leads to phase 18 and back to the field.
         int[] cell = this.gameState.map.pixelToCell(StageScene.removeCells[0][0], StageScene.removeCells[0][1]);
         this.gameState.map.moveCursor(cell[0], cell[1]);
         this.gameState.map.scrollTo(StageScene.removeCells[0][0] - 44, StageScene.removeCells[0][1] - 52, true);
         this.storyDialog.add("\u624e\u5170\u4e01", "\u53ef\u6076\uff0c\u4e2d\u8ba1\u4e86\u2026\u7236\u738b\u6211\u2026\u4e0d\u80fd\u2026\u6b7b\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u654c\u4eba", "\u554a\uff0c\u4ed6\u4eec\u592a\u5389\u5bb3\u4e86\uff0c\u6211\u4eec\u8d76\u7d27\u9003\u5427\uff01\u6551\u547d\u554a\u2026", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u597d\uff01\u8fd9\u4e0b\u5b50\u5c11\u4e86\u4e00\u4e2a\u51fa\u5175\u70b9\u5c31\u8f7b\u677e\u591a\u4e86\u3002", this.headDialogImages[0]);
         this.nextScene = 18;
         this.panelClosesToField = true;
      }
   }

   /**
    * Stage 5 checks closing, opening, row 3 and then the rewardGranted flag, in that order.
    */
   private void runStageDialogFive() {
      this.storyDialog = new DialogBox();
      if (this.nextScene == 5) {
         this.loadHeadImages(new int[]{0, 1, 2, 4, 5});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u6076\u2026\u4e3a\u4ec0\u4e48\uff0c\u4e3a\u4ec0\u4e48\u4e0a\u5929\u9009\u62e9\u4f60\u800c\u4e0d\u662f\u6211\uff1f", this.headDialogImages[4]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4f60\u505a\u4e8b\u592a\u8fc7\u8ffd\u6c42\u7ed3\u679c\uff0c\u4e0d\u60dc\u4e0b\u5c5e\u751f\u547d\uff0c\u6545\u800c\u4e0d\u53ef\u80fd\u80dc\u5229\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u771f\u2026\u2026\u4e0d\u2026\u7518\u2026\u5fc3\u2026\u554a\uff01\u6c11\u5fc3\u8005\u7684\u5929\u4e0b\u5417\uff1f\u94c1\u6728\u771f\uff0c\u770b\u6765\u4f60\u624d\u662f\u771f\u6b63\u7684\u6210\u5409\u601d\u6c57\u2026\u6c38\u522b\u4e86\uff01\u6211\u7684\u5bbf\u654c\uff01\u6211\u4f1a\u5728\u5730\u72f1\u7b49\u7740\u4f60\u4eec\u7684\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u90ed\u9756\u54e5\u54e5\uff0c\u6211\u4eec\u8fd9\u6b21\u7ec8\u4e8e\u8d62\u4e86\uff01", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\u6211\u4eec\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u5386\u7ecf\u6570\u8f7d\u7684\u897f\u5f81\u7ec8\u4e8e\u5b8c\u6210\u4e86\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u54f2\u522b", "\u54f2\u522b\u606d\u559c\u5927\u6c57\uff0c\u5b8c\u6210\u4e86\u7edf\u4e00\u5927\u4e1a\uff01\u54b3\uff0c\u54b3\uff0c", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4e0d\uff01\u8fd9\u897f\u5f81\u4e4b\u8def\u4e0d\u8fc7\u662f\u4e2a\u5f00\u59cb\uff0c\u90ed\u9756\uff0c\u54f2\u522b\uff0c\u8fd8\u6709\u4e18\u9053\u957f\u8f9b\u82e6\u4f60\u4eec\u4e86\uff01\u56de\u53bb\u4e4b\u540e\u6211\u5b9a\u6709\u91cd\u8d4f\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u8d2b\u9053\u4e0d\u8fc7\u662f\u4e0d\u5fcd\u770b\u767e\u59d3\u751f\u7075\u6d82\u70ad\u624d\u5e2e\u52a9\u5927\u6c57\u8fdb\u4e00\u70b9\u7ef5\u8584\u4e4b\u529b\uff0c\u65e2\u7136\u6218\u4e89\u5df2\u7ecf\u7ed3\u675f\uff0c\u8d2b\u9053\u81ea\u5f53\u5f52\u9690\uff0c\u54f2\u522b\u5c06\u519b\uff0c\u6211\u770b\u4f60\u9762\u8272\u4e0d\u597d\uff0c\u5b9a\u662f\u52b3\u7d2f\u8fc7\u5ea6\uff0c\u8981\u591a\u6ce8\u610f\uff0c\u4e0d\u7136\uff0c\u7978\u4e0d\u8fdc\u77e3\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u54f2\u522b", "\u591a\u8c22\u9053\u957f\uff0c\u54f2\u522b\u4e3a\u4e86\u5927\u6c57\uff0c\u6b7b\u53c8\u4f55\u60e7\uff1f\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u597d\u4e00\u4e2a\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u54f2\u522b\uff01\u5bf9\u4e86\uff01\u7b5d\u513f\uff0c\u9756\u513f\u56de\u53bb\u8be5\u7ed9\u4f60\u4eec\u51c6\u5907\u529e\u559c\u4e8b\u4e86\u2026\u2026", this.headDialogImages[2]);
         this.storyDialog.add("\u534e\u7b5d", "\uff01\uff08\u563b\u563b\uff0c\u7ecf\u8fc7\u8fd9\u4e48\u7ec8\u4e8e\u53ef\u4ee5\u548c\u90ed\u9756\u54e5\u54e5\u5728\u4e00\u8d77\u4e86\uff09", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff0c\u8fd9\uff0c\u8fd9\u4e2a\u4e07\u4e07\u4f7f\u4e0d\u5f97\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4e3a\u4f55\uff1f\u96be\u9053\u534e\u7b5d\u914d\u4e0d\u4e0a\u4f60\u4e48\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u4e0d\uff01\u4e0d\u8fc7\u90ed\u9756\u4e00\u76f4\u628a\u534e\u7b5d\u5f53\u505a\u81ea\u5df1\u7684\u4eb2\u59b9\u5b50\uff0c\u800c\u4e14\u6211\u662f\u6c49\u4eba\uff0c\u5e94\u8be5\u56de\u5230\u6211\u51fa\u751f\u7684\u5730\u65b9\u3002\u90ed\u9756\u8bf7\u5927\u6c57\u5141\u8bb8\u90ed\u9756\u56de\u5230\u4e2d\u539f\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u54f2\u522b", "\u9756\u513f\uff0c\u4f60\uff01\u4f60\u75af\u4e86\u4e48\uff1f\u6562\u5bf9\u5927\u6c57\u5982\u6b64\u4e0d\u656c\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u54f2\u522b\u5e08\u5085\uff0c\u534e\u7b5d\u59b9\u5b50\uff0c\u5927\u6c57\u2026\u2026\u90ed\u9756\u8fd8\u6709\u56fd\u6068\u5bb6\u4ec7\u672a\u62a5\uff0c\u4e00\u5b9a\u8981\u56de\u5230\u4e2d\u539f\uff0c\u8bf7\u4f60\u4eec\u8c05\u89e3\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4e0d\u6210\uff01\u6b64\u4e8b\u6211\u8bf4\u4e86\u7b97\u3002\u9756\u513f\uff0c\u4f60\u548c\u534e\u7b5d\u5b8c\u5a5a\u4e4b\u540e\uff0c\u672c\u6c57\u81ea\u5f53\u4eb2\u81ea\u7edf\u5e05\u5175\u9a6c\uff0c\u4e3a\u4f60\u62a5\u4ec7\u5c31\u662f\uff01\u4f55\u5fc5\u6025\u4e8e\u4e00\u65f6\uff1f\u800c\u4e14\u6211\u6b63\u6253\u7b97\u5f81\u5b8b\uff0c\u7b49\u6211\u6210\u529f\u4e4b\u540e\u5c31\u4e0d\u5206\u4ec0\u4e48\u8499\u53e4\u548c\u5927\u5b8b\u4e86\uff0c\u4f60\u5728\u54ea\u91cc\u4e0d\u4e00\u6837\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5927\u6c57\uff01\u4e07\u4e07\u4e0d\u53ef\u5f81\u5b8b\u554a\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u54ce\uff0c\u597d\u7537\u513f\u5fd7\u5728\u56db\u65b9\uff0c\u90ed\u9756\u54e5\u54e5\u4f60\u65e2\u7136\u6267\u610f\u8981\u8d70\uff0c\u534e\u7b5d\u53c8\u600e\u80fd\u62e6\u4f60\uff1f\u7236\u4eb2\uff0c\u5973\u513f\u6073\u6c42\u7236\u4eb2\u53d6\u6d88\u8fd9\u6869\u5a5a\u4e8b\uff0c\u800c\u4e14\u5f81\u5b8b\u4e4b\u4e8b\u4e8b\u5173\u91cd\u5927\uff0c\u5973\u513f\u4e0d\u5f97\u4e0d\u8bf4\uff0c\u4ee5\u73b0\u5728\u8499\u53e4\u7684\u5b9e\u529b\u96be\u4ee5\u5f81\u670d\u5357\u5b8b\uff01", this.headDialogImages[1]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u4f60!", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u4ee5\u8d2b\u9053\u6765\u770b\uff0c\u5927\u6c57\u4e5f\u4e0d\u5fc5\u8fc7\u6025\uff0c\u8fd9\u51e0\u5929\u5927\u5bb6\u90fd\u6bd4\u8f83\u75b2\u52b3\uff0c\u8fd9\u4e2a\u4e8b\u60c5\u4e0d\u5982\u7b49\u56de\u53bb\u4f11\u606f\u4f11\u606f\u518d\u8bf4\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\uff01\u5c31\u4f9d\u9053\u957f\uff0c\u56de\u53bb\u518d\u8bf4\u2026\u2026", this.headDialogImages[2]);
         return;
      }

      if (this.gameState.soldiers.count == 0) {
         this.loadHeadImages(new int[]{0, 1, 2, 4, 5});
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u53ef\u6076\uff01\u5230\u5e95\u8fd8\u6709\u8c01\u6562\u5bf9\u6211\u57cb\u4f0f\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u654c\u4eba\u6765\u52bf\u5f88\u731b\uff0c\u8fdb\u653b\u65b9\u5f0f\u611f\u89c9\u5f88\u50cf\u2026\u4e00\u4e2a\u4eba\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u6211\u4e5f\u9690\u7ea6\u611f\u5230\u4e86\uff01\u96be\u9053\u771f\u7684\u662f\u4ed6\u2014\u2014\u6469\u8bc3\u672b\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u54c8\u54c8\u54c8\u54c8\u2026\u8001\u4e1c\u897f\uff0c\u7b97\u4f60\u8fd8\u8ba4\u8bc6\u6211\uff01\u6ca1\u60f3\u5230\u5427\uff01", this.headDialogImages[5]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u5c45\u7136\u8fd8\u6ca1\u6b7b\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u54fc\uff01\u6211\u6469\u8bc3\u672b\u624d\u662f\u8349\u539f\u771f\u6b63\u7684\u9738\u4e3b\uff0c\u600e\u4e48\u53ef\u80fd\u8fd9\u4e48\u8f7b\u6613\u6b7b\u53bb\uff0c\u4e0a\u6b21\u4e0d\u8fc7\u662f\u4e00\u4e2a\u66ff\u6b7b\u9b3c\u7f62\u4e86\uff0c\u94c1\u6728\u771f\uff0c\u4eca\u5929\u6211\u5c31\u8981\u7ed3\u675f\u4f60\u7684\u72d7\u547d\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6211\u6210\u5409\u601d\u6c57\u600e\u4e48\u80fd\u6015\u4f60\uff1f", this.headDialogImages[2]);
         this.storyDialog.add("\u90ed\u9756", "\u5bf9\uff01\u4e00\u4ee3\u5929\u9a84\u6210\u5409\u601d\u6c57\u600e\u4f1a\u6015\u4f60\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u7b5d\u513f\uff0c\u4f60\u4eec\u6765\u4e86\uff01", this.headDialogImages[2]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u597d\uff01\u597d\uff01\u8fd9\u4e0d\u8981\u8138\u7684\u5c0f\u59ae\u5b50\u4e5f\u6765\u4e86\uff0c\u6211\u6b63\u8981\u4e3a\u6211\u513f\u62a5\u4ec7\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u534e\u7b5d", "\u90a3\u662f\u4f60\u513f\u5b50\u81ea\u4f5c\u81ea\u53d7\u2026", this.headDialogImages[1]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u65e2\u7136\u5982\u6b64\u60f3\u4f60\u513f\u5b50\uff0c\u5c31\u53bb\u627e\u4ed6\u53bb\u5427\uff01", this.headDialogImages[2]);
         this.nextScene = 7;
         return;
      }

      if (this.gameState.stageRunner.currentRow == 3) {
         this.loadHeadImages(new int[]{0, 1, 4, 5});
         // At row 3 setupTrapCells runs after the cursor moves and before the view centres on the
         // first trap cell.
         int[] cell = this.gameState.map.pixelToCell(StageScene.trapCells[0][0], StageScene.trapCells[0][1]);
         this.gameState.map.moveCursor(cell[0], cell[1]);
         StageScene.setupTrapCells();
         this.gameState.map.scrollTo(StageScene.trapCells[0][0] - 88, StageScene.trapCells[0][1] - 104, true);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u597d\u4e86\uff0c\u672c\u738b\u8981\u8ba4\u771f\u8d77\u6765\uff0c\u6865\u8d77\uff01\uff01\uff01", this.headDialogImages[4]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u554a\uff01\u8fd9\u5bb6\u4f19\u5c45\u7136\u7528\u5deb\u672f\u3002", this.headDialogImages[5]);
         this.storyDialog.add("\u90ed\u9756", "\u8fd9\u8be5\u5982\u4f55\u662f\u597d\u5462\uff1f", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u6211\u542c\u8bf4\u53ea\u8981\u5929\u9f99\u662f\u5deb\u672f\u7684\u514b\u661f\uff0c\u53ea\u8981\u80fd\u6709\u6700\u9ad8\u7ea7\u7684\u5929\u9f99\u56fe\u817e\u548c\u795e\u9e70\u56fe\u817e\u5c31\u53ef\u4ee5\u53ec\u5524\u771f\u96f7\u5723\u706b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u51fb\u788e\u90a3\u5ea7\u8ba8\u538c\u7684\u6d6e\u6865\u3002", this.headDialogImages[1]);
         this.storyDialog.add("\u4e18\u5904\u673a", "\u516c\u4e3b\u8fd8\u61c2\u5f97\u661f\u672f\uff1f", this.headDialogImages[5]);
         this.storyDialog.add("\u534e\u7b5d", "\u7565\u61c2\u800c\u5df2\uff0c\u5176\u5b9e\u6211\u53ea\u662f\u5076\u5c14\u7ffb\u7ffb\u8fd9\u4e2a\u3002", this.headDialogImages[1]);
         this.storyDialog.add("\u90ed\u9756", "\u534e\u7b5d\uff0c\u4f60\u771f\u5389\u5bb3\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u534e\u7b5d", "\u6ca1\uff0c\u6ca1\u6709\u4ec0\u4e48\u3002\uff08\u563b\u563b\uff0c\u4ee5\u540e\u8fd8\u5f97\u591a\u770b\u770b\u8fd9\u65b9\u9762\u7684\u4e66\u7c4d\uff09", this.headDialogImages[1]);
         this.nextScene = 1;
         return;
      }

      // The reward line runs only if none of the earlier branches matched.
      if (Tower.rewardGranted) {
         this.loadHeadImages(new int[]{4, 5});
         this.storyDialog.add("\u4e18\u5904\u673a", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\uff0c\u6469\u8bc3\u672b\u770b\u4f60\u8fd8\u80fd\u800d\u4ec0\u4e48\u82b1\u62db\uff1f", this.headDialogImages[5]);
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u53ef\u6076\uff01\u771f\u662f\u6c14\u715e\u8001\u592b\u4e5f\uff01", this.headDialogImages[4]);
         this.nextScene = 1;
      }
   }

   /**
    * Stage 6 lines are tied to exact kill counts and to a count equal to the stored best. Each one
    * sets hintShown and returns to the field.
    */
   private void runStageDialogSix() {
      // The else-if chain means the best-score line appears only when the kill count matches none
      // of the fixed counts. With no match, the dialog is empty and nextScene is unchanged.
      this.storyDialog = new DialogBox();
      if (this.gameState.stageRunner.killCount == 15) {
         this.loadHeadImages(new int[]{5});
         this.storyDialog.add("\u624e\u5170\u4e01", "\u54fc\uff01\u624d\u8fc7\u4e86\u8fd9\u4e48\u51e0\u8f6e\u5c31\u6c14\u5598\u5401\u5401\u4e86\uff1f\u592a\u5ae9\u4e86\u554a\uff01", this.headDialogImages[5]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 35) {
         this.loadHeadImages(new int[]{4});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u54fc\u54fc\uff01\u5c31\u8fd9\u79cd\u7a0b\u5ea6\u800c\u5df2\u5417\uff1f\u5c0f\u9b3c\u6bd5\u7adf\u662f\u4e2a\u5c0f\u9b3c\u554a\uff01", this.headDialogImages[4]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 57) {
         this.loadHeadImages(new int[]{0});
         this.storyDialog.add("\u90ed\u9756", "\u8fd9\u4e48\u7b80\u5355\u6839\u672c\u96be\u4e0d\u5012\u6211\u554a\uff01\u6709\u4ec0\u4e48\u672c\u4e8b\u5c31\u90fd\u4f7f\u51fa\u6765\u5427\uff01", this.headDialogImages[0]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 75) {
         this.loadHeadImages(new int[]{1});
         this.storyDialog.add("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u679c\u7136\u5389\u5bb3\u554a\uff01\u8fd8\u80fd\u66f4\u8fdb\u4e00\u6b65\u4e48\uff1f", this.headDialogImages[1]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 100) {
         this.loadHeadImages(new int[]{5});
         this.storyDialog.add("\u4e18\u5904\u673a", "\u9756\u513f\uff01\u770b\u6765\u4f60\u5df2\u7ecf\u5f97\u5230\u8d2b\u9053\u7684\u771f\u4f20\u3002\u4e00\u9f13\u4f5c\u6c14\uff01\u628a\u4ed6\u4eec\u6253\u56de\u8001\u5bb6\u5427\uff01", this.headDialogImages[5]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 130) {
         this.loadHeadImages(new int[]{5});
         this.storyDialog.add("\u54f2\u522b", "\u90ed\u9756\uff01\u4f60\u679c\u7136\u662f\u6211\u4eec\u8499\u53e4\u7684\u597d\u513f\u90ce\uff01\u4e0b\u9762\u7684\u654c\u4eba\u53ef\u4e0d\u597d\u5bf9\u4ed8\u4e86\uff0c\u8981\u5c0f\u5fc3\uff01", this.headDialogImages[5]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 171) {
         this.loadHeadImages(new int[]{2});
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4e0d\u6127\u6211\u7684\u91d1\u5200\u9a78\u9a6c\uff01\u7528\u4f60\u7684\u5fc3\u4e0e\u8840\u7ee7\u7eed\u6325\u5199\u7740\u4e0d\u673d\u7684\u4f20\u8bf4\u5427\uff01", this.headDialogImages[2]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 210) {
         this.loadHeadImages(new int[]{0, 5});
         this.storyDialog.add("\u90ed\u9756", "\u54c8\u54c8\u54c8\uff01\u6839\u672c\u4e0d\u662f\u6211\u7684\u5bf9\u624b\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u624e\u5170\u4e01", "\u522b\u4ee5\u4e3a\u4f60\u80fd\u603b\u5f97\u610f\uff01\u6709\u672c\u4e8b\u575a\u6301100\u8f6e\uff01", this.headDialogImages[5]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == 228) {
         this.loadHeadImages(new int[]{0, 2, 4});
         this.storyDialog.add("\u6469\u8bc3\u672b", "\u4f60\u2026\u2026\u4f60\u5230\u5e95\u7528\u4e86\u4ec0\u4e48\u65b9\u6cd5\uff1f", this.headDialogImages[4]);
         this.storyDialog.add("\u90ed\u9756", "\u54fc\u54fc\uff01\u8fd9\u5c31\u53eb\u5f3a\u4e2d\u81ea\u6709\u5f3a\u4e2d\u624b\uff01", this.headDialogImages[0]);
         this.storyDialog.add("\u6210\u5409\u601d\u6c57", "\u597d\u4e2a\u9756\u513f\uff01\u8fde\u6211\u6210\u5409\u601d\u6c57\u4e5f\u81ea\u6127\u4e0d\u5982\uff01", this.headDialogImages[2]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      } else if (this.gameState.stageRunner.killCount == GameManager.readBestScore()) {
         this.loadHeadImages(new int[]{0});
         this.storyDialog.add("\u90ed\u9756", "\u54c8\u54c8\uff0c\u770b\u6765\u6211\u5df2\u7ecf\u9886\u609f\u5230\u66f4\u6df1\u4e00\u5c42\u7684\u7cbe\u9ad3\u4e86\uff0c\u6469\u8bc3\u672b\uff0c\u624e\u5170\u4e01\uff0c\u4f60\u4eec\u5c3d\u7ba1\u653e\u9a6c\u8fc7\u6765\uff01", this.headDialogImages[0]);
         this.gameState.stageRunner.hintShown = true;
         this.nextScene = 1;
      }

   }

   /**
    * Draws the current wave's icon, up to two upcoming ones and the count of waves left. Once
    * currentRow is past the data, only the end glyph is drawn.
    */
   private void drawWaveBanner(Graphics g) {
      if (this.gameState.stageRunner.currentRow >= StageRunner.stageData.length) {
         GameCanvas.instance.textRenderer.drawShadowedText(g, "完", 61 - DefaultFont.font.stringWidth("完") / 2, 10 - DefaultFont.height / 2, Graphics.TOP | Graphics.LEFT, 16777215, 10944768);
         return;
      }

      // queueImage holds five equal icon columns, and the icon index picks the column.
      int iconWidth = this.queueImage.getWidth() / 5;
      int iconHeight = this.queueImage.getHeight();
      int enemyType = StageRunner.stageData[this.gameState.stageRunner.currentRow][1];
      int iconIndex = StageRunner.findMode(enemyType);
      // findMode returning 0 falls back by enemy type: 10, 11 and 12 use icon 3, types 1 and
      // 3 use icon 4, and any other type keeps icon 0.
      if (iconIndex == 0) {
         if (enemyType != 10 && enemyType != 11 && enemyType != 12) {
            if (enemyType == 1 || enemyType == 3) {
               iconIndex = 4;
            }
         } else {
            iconIndex = 3;
         }
      }

      ImageUtil.drawRegion(g, 61, 10, this.queueImage, iconIndex * iconWidth, 0, iconWidth, iconHeight, Graphics.HCENTER | Graphics.VCENTER);
      int x = 70;

      // At most two upcoming waves are drawn. When the next row would be past the end, the end
      // glyph is drawn instead and the method returns.
      for(int i = 0; i < 2; ++i) {
         if (this.gameState.stageRunner.currentRow + i + 1 >= StageRunner.stageData.length) {
            // The glyph's x depends on the rows left. With 10 rows and currentRow 9 it is 65 +
            // iconWidth. With currentRow 8, row 9 is drawn first and the glyph sits at 65 + 2 ×
            // iconWidth.
            GameCanvas.instance.textRenderer.drawShadowedText(g, "完", 65 + (StageRunner.stageData.length - this.gameState.stageRunner.currentRow) * iconWidth - DefaultFont.font.stringWidth("完") / 2, 10 - DefaultFont.height / 2, Graphics.TOP | Graphics.LEFT, 16777215, 10944768);
            return;
         }

         int nextType = StageRunner.stageData[this.gameState.stageRunner.currentRow + i + 1][1];
         int nextIndex = StageRunner.findMode(nextType);
         if (nextIndex == 0) {
            if (nextType != 10 && nextType != 11 && nextType != 12) {
               if (nextType == 1 || nextType == 3) {
                  nextIndex = 4;
               }
            } else {
               nextIndex = 3;
            }
         }

         ImageUtil.drawRegion(g, x, 4, this.queueImage, nextIndex * iconWidth, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
         x += iconWidth;
      }

      ImageUtil.drawRegion(g, 72, 19, this.fieldUiImage, 28, 23, 20, 11, Graphics.TOP | Graphics.LEFT);
      // The remaining count includes the current wave. With 10 rows and currentRow 3 it shows 7.
      String remaining = "" + (StageRunner.stageData.length - this.gameState.stageRunner.currentRow);
      ImageUtil.drawNumberText(g, this.smallNumImage, remaining, 77, 22, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Stage 6 version of the wave display. It has no end glyph and no remaining count, and the next
    * icons wrap to the start of the wave data.
    */
   private void drawWaveQueue(Graphics g) {
      if (this.gameState.stageRunner.currentRow >= StageRunner.stageData.length) {
         return;
      }

      int iconWidth = this.queueImage.getWidth() / 5;
      int iconHeight = this.queueImage.getHeight();
      int enemyType = StageRunner.stageData[this.gameState.stageRunner.currentRow][1];
      int iconIndex = StageRunner.findMode(enemyType);
      if (iconIndex == 0) {
         if (enemyType != 10 && enemyType != 11 && enemyType != 12) {
            if (enemyType == 1 || enemyType == 3) {
               iconIndex = 4;
            }
         } else {
            iconIndex = 3;
         }
      }

      ImageUtil.drawRegion(g, 61, 10, this.queueImage, iconIndex * iconWidth, 0, iconWidth, iconHeight, Graphics.HCENTER | Graphics.VCENTER);
      int x = 70;

      for(int i = 0; i < 2; ++i) {
         // endless mode wraps around to the first waves
         int waveIndex;
         // With 10 rows and currentRow 9, the two next indices are 0 and 1. With currentRow 8 they
         // are 9 and 0.
         if (this.gameState.stageRunner.currentRow + i + 1 >= StageRunner.stageData.length) {
            waveIndex = this.gameState.stageRunner.currentRow + i + 1 - StageRunner.stageData.length;
         } else {
            waveIndex = this.gameState.stageRunner.currentRow + i + 1;
         }

         int nextType = StageRunner.stageData[waveIndex][1];
         int nextIndex = StageRunner.findMode(nextType);
         if (nextIndex == 0) {
            if (nextType != 10 && nextType != 11 && nextType != 12) {
               if (nextType == 1 || nextType == 3) {
                  nextIndex = 4;
               }
            } else {
               nextIndex = 3;
            }
         }

         ImageUtil.drawRegion(g, x, 4, this.queueImage, nextIndex * iconWidth, 0, iconWidth, iconHeight, Graphics.TOP | Graphics.LEFT);
         x += iconWidth;
      }

   }

   /**
    * Popup result handler. Result MSG_BTN_YES accepts. Every path except dialog 3's clears the popup message
    * queue and closes the popup.
    */
   public final void onMessageResult(int dialogId, int result) {
      switch(dialogId) {
      // Popup 1 comes from the quit row of the pause menu. Yes clears this stage's flag bytes,
      // resets funds and the one-shot flags, and returns to the main menu.
      case 1:
         if (result == PopupMessage.MSG_BTN_YES) {
            this.gameState.pause();
            // Leaving to the menu clears this stage's two flag bytes, resets the funds to 800 and
            // the stage's one-shot flags (stage 2 and stage 5).
            GameManager.funds = 800;
            byte[] progress = GameManager.readProgress();
            progress[GameManager.getStage() * 3 + 1] = 0;
            progress[GameManager.getStage() * 3 + 2] = 0;
            GameManager.writeProgress(progress);
            if (GameManager.getStage() == 2) {
               Soldier.leaderEscaped = false;
            } else if (GameManager.getStage() == 5) {
               Tower.rewardGranted = false;
            }

            MainMenuScreen menu = new MainMenuScreen();
            GameCanvas.instance.setScene(menu);
         }
         break;
      case 2:
         if (result == PopupMessage.MSG_BTN_YES) {
            // A yes on popup 2 tells the platform that the MIDlet has ended.
            GameCanvas.instance.midlet.notifyDestroyed();
         }
         break;
      case 3:
         // Accepting popup 3 replaces it with popup 4 showing the stored best. The return skips
         // the cleanup below so the new popup stays open.
         if (result == PopupMessage.MSG_BTN_YES) {
            this.dialogBox = new PopupMessage();
            int best = GameManager.readBestScore();
            String message = "目前最好战绩为：歼敌" + best + "人";
            this.dialogBox.open(4, message, PopupMessage.MSG_BTN_OK, this, true);
            return;
         }
         break;
      case 4:
         // Accepting popup 4 starts stage 6 play.
         if (result == PopupMessage.MSG_BTN_YES) {
            this.setScene(1);
         }
         break;
      default:
         break;
      }

      // The shared text table is cleared and the popup dropped, so the next frame draws no popup
      // and keys reach the phase again.
      PopupMessage.getTextRenderer().table.clear();
      this.dialogBox = null;
   }

   /**
    * Each index loads "/Head<index>_Dialog.png" into the slot with the same number, so every index
    * must be below 9.
    */
   private void loadHeadImages(int[] heads) {
      for(int i = 0; i < heads.length; ++i) {
         this.headDialogImages[heads[i]] = ImageUtil.loadImage("/Head" + heads[i] + "_Dialog.png");
      }

   }

   /**
    * Only the current stage's unlockable tower sheet is resolved. If the table gives type 3 for
    * this stage, "/tower_3.anu" becomes "/tower_3.png", and any other path yields null.
    */
   private static String resolveTowerPath(String path) {
      String resolved = null;
      if (path.equals("/tower_" + Tower.unlockedTowerByStage[GameManager.getStage()] + ".anu")) {
         resolved = "/tower_" + Tower.unlockedTowerByStage[GameManager.getStage()] + ".png";
      }

      return resolved;
   }

   /**
    * The path goes through resolveTowerPath and the result is loaded as a row of images.
    */
   public final Image[] loadImageRow(String path, int columns, int rows) {
      String resolved = resolveTowerPath(path);
      return ImageLoader.loadRow(resolved);
   }

   /**
    * The path goes through resolveTowerPath, and the given rectangle is cut from the sheet.
    */
   public final Image[] loadImageSheet(String path, int mode, int x, int y, int width, int height, int count) {
      String resolved = resolveTowerPath(path);
      return ImageLoader.loadSheet(resolved, x, y, width, height);
   }
}
