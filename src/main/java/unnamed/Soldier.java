/*
 * Moves one enemy across the battle map and settles what happens when it dies or gets through.
 * Each update advances a frame counter, applies burn damage, steps the soldier diagonally by its
 * speed, and then moveAlongPath acts once per newly entered cell: it turns at blocked cells, or
 * removes the soldier and costs a life when no terrain lies ahead. Mode 2 soldiers instead walk a
 * straight line to the map's first special cell. takeDamage pays the reward and triggers
 * stage-specific progress writes and scenes for chosen soldiers. Sprite sheets are cached in
 * static fields shared by all soldiers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Soldier
  extends Actor
  implements ImageLoader2
{
  /**
   * The spawn pixel position, used as the origin of the mode 2 straight-line walk.
   */
  private int[] startPoint;
  
  /**
   * Together with numberInRow, this picks out special soldiers: row stageData.length - 1 with
   * numberInRow 0 is the one whose kill ends stages 0, 1, 3 and 5.
   */
  public int row;
  
  public int numberInRow;
  
  /**
   * update moves and animates only on ticks where frameCounter is divisible by this, so it must
   * not be 0 or the modulo throws ArithmeticException.
   */
  public int frameInterval;
  
  public int baseSpeed;
  
  private int frameCounter;
  
  public int type;
  
  public int reward;
  
  public int maxHealth;
  
  public int health;
  
  public int mode;
  
  public boolean hidden;
  
  /**
   * Indexed by type and filled lazily; spriteSpecs must be set before the first soldier is built
   * because its length sizes this array.
   */
  public static TileLayer[] sprites;
  
  private PositionedSprite body;
  
  static TileLayer deathSprite;
  
  private PositionedSprite deathEffect;
  
  /**
   * The last cell moveAlongPath acted on; (0, 0) is treated as none yet, which skips the centre
   * check for the first cell.
   */
  private int[] lastTile;
  
  private int[] targetTile;
  
  static Image shadowImage;
  
  public boolean stopped;
  
  /**
   * -1 means no effect; 0 and 1 also index cooldowns, 1 halts update after the timer check, and 2
   * hides the body in draw.
   */
  private int state;
  
  /**
   * cooldowns[0] is a slowdown percentage applied to baseSpeed when computing each step.
   */
  private int[] cooldowns;
  
  public boolean burning;
  
  public int burnDamage;
  
  /**
   * Running total of burn damage, compared against burnDamage to end the burn.
   */
  private int damageDealt;
  
  /**
   * Set when stage 2's row 3 leader leaves the map instead of being killed.
   */
  public static boolean leaderEscaped;
  
  public static int[][] spriteSpecs;
  
  /**
   * Order matters: startPoint keeps the start point for the mode 2 line, and loadSprites must set
   * body before moveAlongPath, because turning calls body.setSequence. That first moveAlongPath
   * can already remove the soldier if its facing neighbour has terrain -1.
   */
  public Soldier(Point point, int type)
  {
    super(point);
    this.lastTile = new int[2];
    this.targetTile = new int[2];
    this.maxHealth = 1;
    this.state = -1;
    this.startPoint = new int[2];
    this.startPoint[0] = point.x;
    this.startPoint[1] = point.y;
    this.type = type;
    loadSprites(type);
    moveAlongPath();
    // Type 2 gets a 50 x 74 box and all other types 20 x 30; the box drives culling and health-bar
    // placement.
    this.bounds.width = (this.type == 2 ? 50 : 20);
    this.bounds.height = (this.type == 2 ? 74 : 30);
    BattleMap map = GameManager.getInstance().map;
    this.targetTile = map.pixelToCell(this.bounds.x, this.bounds.y);
    this.cooldowns = new int[3];
  }
  
  public final void draw(Graphics graphics)
  {
    if (!this.active) return;
    if (this.body == null) {
      return;
    }
    GameManager manager = GameManager.getInstance();
    int[] cell = manager.map.pixelToCell(this.bounds.x, this.bounds.y);
    int layer = manager.map.getTopLayer(cell[0], cell[1]);
    int screenX = this.bounds.x - BattleMap.viewX;
    // The screen y is raised by the elevation of the top layer in the soldier's cell, so soldiers
    // on higher ground are drawn higher.
    int screenY = this.bounds.y - BattleMap.viewY - layer * manager.map.getElevation();
    // A soldier entirely off the 176 x 208 screen is not drawn, health bar included.
    if (screenX < -1 * this.bounds.width) return; if (screenX > 176) return;
    if (screenY < -1 * this.bounds.height) return; if (screenY > 208) return;
    // Type 4 is drawn 7 pixels up and to the left of the other types.
    if (this.type == 4)
    {
      screenY -= 7;
      screenX -= 7;
    }
    if (this.dead)
    {
      this.deathEffect.drawAt(graphics, screenX, screenY - this.bounds.height + 25);
    }
    else
    {
      graphics.drawImage(shadowImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
      if (this.state == 2) {
        if (System.currentTimeMillis() / 1000L >= 0L)
        {
          this.state = -1;
          this.hidden = true;
        }
        else if (this.hidden) {
          this.hidden = false;
        }
      }
      if (!this.hidden)
        this.body.drawAt(graphics, screenX, screenY);
    }
    if (this.dead)
      return;
    // Integer thresholds: with maxHealth 90, health below 30 is red, below 60 yellow and anything
    // else green.
    if (this.health < this.maxHealth / 3) {
      graphics.setColor(16711680);
    } else if (this.health < this.maxHealth * 2 / 3) {
      graphics.setColor(16776960);
    } else
      graphics.setColor(65280);
    // The bar starts half the box width left of screenX and 4 pixels above the box top.
    int barX = screenX - this.bounds.width / 2;
    int barY = screenY - 4 - this.bounds.height;
    graphics.drawRect(barX, barY, 20, 2);
    // The fill scales to the 20 pixel bar, for example 45 of 90 health gives 10 pixels; maxHealth
    // starts at 1 so the division has a nonzero divisor.
    graphics.fillRect(barX, barY, 
      20 * this.health / this.maxHealth, 2);
  }
  
  public final void takeDamage(int amount)
  {
    // An already-dead soldier ignores further hits, so its reward and kill triggers fire only
    // once.
    if (this.health <= 0) {
      return;
    }
    this.health -= amount;
    if (this.health <= 0)
    {
      this.health = 0;
      this.dead = true;
      GameManager.funds += this.reward;
      switch (GameManager.getStage())
      {
      case 0: 
      case 1: 
      case 3: 
        // In stages 0, 1 and 3, the last row's first soldier marks progress byte stage * 3 + 2
        // (byte 11 in stage 3) and opens HUD scene 18.
        if ((this.row == StageRunner.stageData.length - 1) && (this.numberInRow == 0))
        {
          byte[] progress = GameManager.readProgress();
          progress[(GameManager.getStage() * 3 + 2)] = 1;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.setScene(18);
        }
        break;
      case 2: 
        // Stage 2's row 3 leader starts a StageScene with fire cells and points the HUD cursor at
        // the map cursor; the last row's leader writes byte 8, which is 2 * 3 + 2.
        if ((this.row == 3) && (this.numberInRow == 0))
        {
          GameManager.instance.hud.cursorTarget = GameManager.instance.map.getCursorCell();
          GameManager.instance.stageScene = new StageScene();
          StageScene.setupFireCells();
        } else if ((this.row == StageRunner.stageData.length - 1) && (this.numberInRow == 0))
        {
          byte[] progress = GameManager.readProgress();
          progress[8] = 1;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.setScene(18);
        }
        break;
      case 4: 
        // In stage 4 the row 7 leader's death starts a StageScene and compacts removal cells
        // instead of ending the stage.
        if ((this.row == 7) && (this.numberInRow == 0))
        {
          GameManager.instance.hud.cursorTarget = GameManager.instance.map.getCursorCell();
          GameManager.instance.stageScene = new StageScene();
          StageScene.compactRemoveCells();
        }
        break;
      case 5: 
        if ((this.row == StageRunner.stageData.length - 1) && (this.numberInRow == 0))
        {
          byte[] progress = GameManager.readProgress();
          // Stage 5 marks byte stage * 3 + 1, which is 16, not the + 2 slot used by the other
          // stages.
          progress[(GameManager.getStage() * 3 + 1)] = 1;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.setScene(18);
        }
        break;
      // In stage 6 every kill changes the stage runner's state, whatever the row or numberInRow.
      case 6: 
        GameManager.instance.stageRunner.killCount += 1;
        GameManager.instance.stageRunner.hintShown = false;
      }
    }
  }
  
  public final void update()
  {
    // The counter advances on every call, even while stopped or removed, so the modulo checks
    // below keep their rhythm.
    this.frameCounter += 1;
    if (((this.state == 0) || (this.state == 1)) && (System.currentTimeMillis() / 1000L >= 0L))
    {
      this.cooldowns[this.state] = 0;
      this.state = -1;
    }
    // A missing body, removal, stopping or state 1 halts everything below, including burning and
    // the death animation.
    if ((this.body == null) || (this.removed) || (this.stopped) || 
      (this.state == 1)) {
      return;
    }
    // Every second tick a fifth of burnDamage is passed to takeDamage, e.g. 50 gives five passes
    // of 10.
    if ((this.burning) && (this.frameCounter % 2 == 0))
    {
      int amount = this.burnDamage * 20 / 100;
      takeDamage(amount);
      this.damageDealt += amount;
      // The burn ends once the accumulated damage reaches burnDamage or the soldier dies, and the
      // total resets for the next burn.
      if ((this.damageDealt >= this.burnDamage) || (this.dead))
      {
        this.burning = false;
        this.damageDealt = 0;
      }
    }
    if (this.dead)
    {
      // The death effect advances every second tick and the soldier is marked removed once it
      // turns invisible.
      if (this.frameCounter % 2 == 0)
        this.deathEffect.nextFrame();
      if ((!this.deathEffect.visible) && (!this.removed))
      {
        this.removed = true;
        GameManager manager = GameManager.instance;
        // In the tutorial, the death of row 0's first soldier moves to tutorial stage 10 and row
        // 1's third soldier to stage 14, both opening HUD scene 13.
        if (manager.tutorial != null) {
          if ((this.row == 0) && (this.numberInRow == 0))
          {
            manager.hud.setScene(13);
            manager.tutorial.setStage(10);
          }
          if ((this.row == 1) && (this.numberInRow == 2))
          {
            manager.hud.setScene(13);
            manager.tutorial.setStage(14);
          }
        }
      }
      return;
    }
    if (this.frameCounter % this.frameInterval != 0) {
      return;
    }
    this.body.nextFrame();
    int step = this.baseSpeed - this.baseSpeed * this.cooldowns[0] / 100;
    // The slowdown never stops a soldier completely: with baseSpeed 4, cooldowns[0] 50 gives 2,
    // and 100 gives 0, which is raised to 1.
    if ((step == 0) && (this.state != 1)) step = 1;
    // mode 2: walk in a straight line from the start position to the first special cell
    if (this.mode == 2)
    {
      GameManager manager = GameManager.instance;
      int[][] specialCells = manager.map.specialCells;
      int[] goal = manager.map.cellToPixel(specialCells[0][0], specialCells[0][1]);
      // Being within 15 pixels on both axes counts as arrival; the soldier snaps to the goal,
      // costs a life and is removed, and in stages 1 and 5 marks progress byte 4 or 17 once.
      if ((Math.abs(goal[1] - this.bounds.y) < 15) && (Math.abs(goal[0] - this.bounds.x) < 15))
      {
        setX(goal[0]);
        setY(goal[1]);
        manager.lives -= 1;
        this.removed = true;
        if ((GameManager.getStage() == 1) && (!GameManager.instance.hud.objectiveFailed))
        {
          byte[] progress = GameManager.readProgress();
          progress[4] = 2;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.objectiveFailed = true;
        } else if ((GameManager.getStage() == 5) && (!GameManager.instance.hud.objectiveFailed))
        {
          byte[] progress = GameManager.readProgress();
          progress[17] = 2;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.objectiveFailed = true;
        }
        manager.gameOverCheck();
        chooseDirection();
        return;
      }
      manager.gameOverCheck();
      int newX = this.bounds.x + step;
      // Interpolates y along the line from the start to the goal: start (0, 100), goal (200, 0)
      // and newX 50 give 100 + 50 * -100 / 200 = 75; x only grows, and the goal's x must differ
      // from the start's.
      int newY = this.startPoint[1] + (newX - this.startPoint[0]) * (goal[1] - this.startPoint[1]) / (goal[0] - this.startPoint[0]);
      setX(newX);
      setY(newY);
      chooseDirection();
      return;
    }
    // Directions 0 to 3 are right-up, right-down, left-down and left-up, with x moving twice as
    // far as y, so step 3 in direction 0 moves (+6, -3).
    switch (this.direction)
    {
    case 0: 
      setX(this.bounds.x + (step << 1));
      setY(this.bounds.y - step);
      break;
    case 1: 
      setX(this.bounds.x + (step << 1));
      setY(this.bounds.y + step);
      break;
    case 2: 
      setX(this.bounds.x - (step << 1));
      setY(this.bounds.y + step);
      break;
    case 3: 
      setX(this.bounds.x - (step << 1));
      setY(this.bounds.y - step);
    }
    
    moveAlongPath();
  }
  
  private boolean loadSprites(int spriteIndex)
  {
    Thread.yield();
    // Types 10 to 12 load the boss files and every other type loads "/soldier_" plus the type, for
    // example /soldier_3.anu for type 3.
    if (sprites == null)
      sprites = new TileLayer[spriteSpecs.length];
    if (sprites[spriteIndex] == null)
    {
      String path = "/soldier_" + spriteIndex + ".anu";
      switch (spriteIndex)
      {
      case 10: 
        path = "/boss_0.anu";
        break;
      case 11: 
        path = "/boss_1.anu";
        break;
      case 12: 
        path = "/boss_2.anu";
      }
      try {
        // On failure the method returns before body is set, and draw and update then do nothing
        // for this soldier.
        sprites[spriteIndex] = ImageLoader.load(path, false, this);
      } catch (Exception e) { e.printStackTrace(); return false;
      }
    }
    this.body = new PositionedSprite(sprites[spriteIndex], 0, 0);
    // Must follow the body assignment because it sets the body's sequence.
    chooseInitialDirection();
    this.body.loopFrame = 0;
    if (deathSprite == null)
      deathSprite = ImageLoader.load("/soldier_die.anu", false, this);
    this.deathEffect = new PositionedSprite(deathSprite, 0, 0);
    this.deathEffect.setSequence(0);
    // Unlike the body's loopFrame 0, this setting lets the death effect end, and update removes
    // the soldier once the effect is invisible.
    this.deathEffect.loopFrame = -1;
    if (shadowImage == null) shadowImage = ImageUtil.loadImage("/Shadow_Small.png");
    return true;
  }
  
  private static String toPngName(String path)
  {
    String pngName;
    // Names not listed here lose everything from their first dot, so "/boss_2.anu" becomes
    // "/boss_2.png"; a path with no dot makes substring throw.
    if (path.equals("/soldier_die.anu")) pngName = "/soldier_die.png"; else if (path
      .equals("/boss_0.anu")) pngName = "/boss_0.png"; else if (path
      .equals("/boss_1.anu")) pngName = "/boss_1.png"; else
      pngName = path.substring(0, path.indexOf(".")) + ".png";
    return pngName;
  }
  
  public final Image[] loadImageSheet(String path, int sheetIndex, int x, int y, 
    int width, int height, int count)
  {
    return ImageLoader.loadSheet(toPngName(path), 
      x, y, width, height);
  }
  
  public final Image[] loadImageRow(String path, int sheetIndex, int count)
  {
    return ImageLoader.loadRow(toPngName(path));
  }
  
  private void chooseInitialDirection()
  {
    BattleMap map = GameManager.instance.map;
    int initialDirection = 1;
    int[] cell = map.pixelToCell(this.bounds.x, this.bounds.y);
    // Takes the first direction, from 0 upward, whose neighbour has terrain 2 to 6, and falls back
    // to direction 1 when none does.
    for (int dir = 0; dir < 4; dir++) {
      int terrain = map.getNeighborTerrain(cell[0], cell[1], dir);
      if ((terrain == 2) || 
        (terrain == 3) || (terrain == 4) || (terrain == 5) || (terrain == 6))
      {
        initialDirection = dir;
        break;
      }
    }
    this.direction = initialDirection;
    this.body.setSequence(initialDirection);
  }
  
  private void chooseDirection()
  {
    if (this.removed) return;
    GameManager manager = GameManager.instance;
    int[] cell = manager.map.pixelToCell(this.bounds.x, this.bounds.y);
    // Like moveAlongPath, this acts only once the soldier's cell differs from lastTile.
    if ((cell[0] == this.lastTile[0]) && (cell[1] == this.lastTile[1])) {
      return;
    }
    if (
      ((this.lastTile[0] != 0) || (this.lastTile[1] != 0)) && (
      (cell[0] != this.targetTile[0]) || (cell[1] != this.targetTile[1]))) {
      this.targetTile = cell;
    }
    int[][] specialCells = manager.map.specialCells;
    int[] goal = manager.map.cellToPixel(specialCells[0][0], specialCells[0][1]);
    // The direction comes from the goal's quadrant; a goal level in y and to the right gives 1,
    // while a goal with the same x matches no branch and keeps the current direction.
    if ((goal[0] > this.bounds.x) && (goal[1] < this.bounds.y))
    {
      this.direction = 0;
    }
    else if ((goal[0] > this.bounds.x) && (goal[1] >= this.bounds.y))
    {
      this.direction = 1;
    }
    else if ((goal[0] < this.bounds.x) && (goal[1] > this.bounds.y))
    {
      this.direction = 2;
    }
    else if ((goal[0] < this.bounds.x) && (goal[1] < this.bounds.y))
    {
      this.direction = 3;
    }
  }
  
  private void moveAlongPath()
  {
    // Mode 2 soldiers skip terrain and turning and only re-aim at the goal.
    if (this.mode == 2) { chooseDirection(); return; }
    GameManager manager = GameManager.getInstance();
    int[] cell = manager.map.pixelToCell(this.bounds.x, this.bounds.y);
    if ((cell[0] == this.lastTile[0]) && (cell[1] == this.lastTile[1])) {
      return;
    }
    if ((this.lastTile[0] != 0) || (this.lastTile[1] != 0))
    {
      if ((cell[0] != this.targetTile[0]) || (cell[1] != this.targetTile[1])) this.targetTile = cell;
      // wait until the soldier has passed the centre of the new cell in its walking direction
      int[] cellPixel = manager.map.cellToPixel(cell[0], cell[1]);
      if ((this.direction == 1 || this.direction == 0) && (this.bounds.x < cellPixel[0]))
        return;
      if ((this.direction == 1 || this.direction == 2) && (this.bounds.y < cellPixel[1]))
        return;
      if ((this.direction == 2 || this.direction == 3) && (this.bounds.x > cellPixel[0]))
        return;
      if ((this.direction == 3 || this.direction == 0) && (this.bounds.y > cellPixel[1]))
        return;
    }
    // Recording the cell only after its centre is passed means each cell is acted on once.
    this.lastTile = cell;
    // With no terrain ahead the soldier leaves the map, costing one life. The objectiveFailed flag
    // limits the stage 4 and 5 progress writes to one each.
    if (manager.map.getNeighborTerrain(cell[0], cell[1], this.direction) == -1)
    {
      manager.lives -= 1;
      this.removed = true;
      // In stage 2 the row 3 leader escaping sets leaderEscaped and starts the same fire-cell
      // scene as killing it.
      if (GameManager.getStage() == 2)
      {
        if ((this.row == 3) && (this.numberInRow == 0))
        {
          leaderEscaped = true;
          GameManager.instance.hud.cursorTarget = GameManager.instance.map.getCursorCell();
          GameManager.instance.stageScene = new StageScene();
          StageScene.setupFireCells();
        } 
      }
      else if ((GameManager.getStage() == 4) && (!GameManager.instance.hud.objectiveFailed))
      {
        // In stage 4 only a type 5 soldier escaping fails the objective and marks byte 13.
        if (this.type == 5)
        {
          byte[] progress = GameManager.readProgress();
          progress[13] = 2;
          GameManager.writeProgress(progress);
          GameManager.instance.hud.objectiveFailed = true;
        }
      }
      else if ((GameManager.getStage() == 5) && (!GameManager.instance.hud.objectiveFailed))
      {
        byte[] progress = GameManager.readProgress();
        progress[17] = 2;
        GameManager.writeProgress(progress);
        GameManager.instance.hud.objectiveFailed = true;
      }
      manager.gameOverCheck();
      return;
    }
    manager.gameOverCheck();
    // Keeps walking if the way ahead is open; otherwise it tries turning to direction + 1, then
    // direction + 3, then reverses, so a blocked direction 0 tries 1, then 3, then 2.
    if (manager.map.canMoveBetween(cell[0], cell[1], this.direction)) {
      return;
    }
    int nextDirection;
    if (manager.map.canMoveBetween(cell[0], cell[1], 
      nextDirection = (this.direction + 1) % 4))
    {
      turnTo(nextDirection, this.lastTile[0], this.lastTile[1]); return;
    }
    if (manager.map.canMoveBetween(cell[0], cell[1], 
      nextDirection = (this.direction + 3) % 4))
    {
      turnTo(nextDirection, this.lastTile[0], this.lastTile[1]); return;
    }
    turnTo((this.direction + 2) % 4, this.lastTile[0], this.lastTile[1]);
  }
  
  private void turnTo(int newDirection, int cellX, int cellY)
  {
    // The soldier snaps to the centre of lastTile, which moveAlongPath has just set to the current
    // cell, before its direction and animation change.
    int[] pixel = GameManager.getInstance().map.cellToPixel(cellX, cellY);
    setX(pixel[0]);
    setY(pixel[1]);
    this.direction = newDirection;
    this.body.setSequence(this.direction);
  }
}
