/*
 * Models a projectile or effect that a tower fires at one soldier. init places it at the tower and
 * takes its speed from Tower.towerTable. It also fetches a per-tower-type animation from a static
 * cache that all bullets share. Each update either steps it toward the target or snaps it onto the
 * target. Once the positions match, it switches to the impact sequence, and when that sequence's
 * last frame shows, it applies damage and type-specific effects. draw renders it relative to
 * BattleMap's view offset, and the ImageLoader2 callbacks turn animation file names into image
 * names.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on position, removed and setX/setY from Actor, and passes itself to ImageLoader so the
 * loader calls back through loadImageRow and loadImageSheet.
 */
public final class Bullet extends Actor implements ImageLoader2 {
    /**
     * False while flying; once true, update only advances the impact sequence and applies its
     * effects on the last frame.
     */
    private boolean reached;
    public Tower tower;
    /**
     * Can be swapped in flight for the tower's current target if this one is removed.
     */
    public Soldier target;
    /**
     * Vertical step per tick; horizontal moves use twice this.
     */
    private int speed;
    private int damage;
    private PositionedSprite animation;
    /**
     * Each of dirX and dirY is -1, 0 or 1, set by updateDirection.
     */
    private int dirX;
    private int dirY;
    /**
     * Indexed by tower type, loaded lazily, and shared by every bullet of that type; clearFrames
     * drops the whole cache.
     */
    private static TileLayer[] frames;
    /**
     * Zero in both peak fields means the arc midpoint has not yet been computed for this shot.
     */
    private int peakX;
    private int peakY;

    static {
        // After clearFrames sets the cache to null, init recreates it sized to the number of tower
        // table rows.
        Bullet.frames = new TileLayer[10];
    }

    public Bullet(Tower tower, Soldier target, int damage) {
        this.init(tower, target, damage);
    }

    /**
     * Resets every per-shot field, so the same object can be set up again for a new shot.
     */
    public final void init(Tower tower, Soldier target, int damage) {
        this.removed = false;
        this.target = target;
        this.tower = tower;
        this.damage = damage;
        this.reached = false;
        this.peakX = 0;
        this.peakY = 0;
        if (Bullet.frames == null) {
            Bullet.frames = new TileLayer[Tower.towerTable.length];
        }
        // Each tower level has its own column, starting at colBulletSpeed.
        this.speed = Tower.towerTable[tower.towerType][Tower.colBulletSpeed + this.tower.level];
        this.setX(this.tower.getX());
        this.setY(this.tower.getTopY());
        final BattleMap map = GameManager.getInstance().map;
        map.pixelToCell(this.position.x, this.position.y);
        this.loadFrame(tower.towerType);
    }

    private boolean loadFrame(final int towerType) {
        // Gives other threads a chance to run before a possibly slow image load.
        Thread.yield();
        if (Bullet.frames[towerType] == null) {
            try {
                // Passing this makes the loader fetch images through frameImageName.
                Bullet.frames[towerType] = ImageLoader.load("/bullet_" + towerType + ".anu", true, this);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure no sprite is created, so animation keeps whatever value it had
                // before.
                return false;
            }
        }
        this.animation = new PositionedSprite(Bullet.frames[towerType], 100, 100);
        // Even sequence numbers hold the flight animation and the odd ones after them hold the
        // impact animation (see update). For example, level 3 gives 2, and its impact uses 3.
        this.animation.setSequence(this.tower.level / 2 << 1);
        // Loops the flight sequence; update sets -1 when it switches to the impact sequence.
        this.animation.loopFrame = 0;
        return true;
    }

    public static void clearFrames() {
        Bullet.frames = null;
    }

    /**
     * Before impact only tower type 2 draws anything. After impact, types 0, 2, 5 and 6 draw with
     * a height offset and type 3 follows its target; other types draw nothing.
     */
    public final void draw(final Graphics g) {
        if (this.removed) {
            return;
        }
        if (!this.reached) {
            switch (this.tower.towerType) {
                case 0: {
                    return;
                }
                case 2: {
                    // Arc peak is fixed once, halfway between launch point and target
                    if (this.peakX == 0 && this.peakY == 0) {
                        this.peakX = this.position.x + (this.target.position.x - this.position.x) / 2;
                        this.peakY = this.position.y + (this.target.position.y - this.position.y) / 2;
                    }
                    // The lift peaks mid-flight. For a target 200 px to the right, peakX is 100 px
                    // ahead, so the lift is 20 - 10 = 10 at launch, 20 at the midpoint and 10
                    // again at the target.
                    int lift = 20 - Math.abs(this.peakX - this.position.x) / 10;
                    // For a target in mode 2, its own height replaces the arc lift.
                    if (this.target.mode == 2) {
                        lift = this.target.position.height;
                    }
                    if (this.animation != null) {
                        this.animation.drawAt(g, this.position.x - BattleMap.viewX, this.position.y - BattleMap.viewY - lift);
                        break;
                    }
                    System.out.println("dawdjwaioda");
                    break;
                }
            }
            return;
        }
        final GameManager gameManager = GameManager.getInstance();
        switch (this.tower.towerType) {
            case 0:
            case 2:
            case 5:
            case 6: {
                int heightOffset = 0;
                if (this.target.mode == 2) {
                    heightOffset = this.target.position.height;
                }
                else {
                    // Lifts the effect onto the terrain. For example, a top layer of 2 with an
                    // elevation of 8 raises it 16 px.
                    final int[] cell = gameManager.map.pixelToCell(this.position.x, this.position.y);
                    heightOffset = gameManager.map.getTopLayer(cell[0], cell[1]) * gameManager.map.getElevation();
                }
                this.animation.drawAt(g, this.position.x - BattleMap.viewX, this.position.y - BattleMap.viewY - heightOffset);
                break;
            }
            case 3: {
                if (this.animation.frame == 3) {
                    // Deactivates the target from impact frame 3 on; update reactivates it when
                    // the sequence ends.
                    this.target.active = false;
                }
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.animation.drawAt(g, this.position.x - BattleMap.viewX, this.position.y - BattleMap.viewY);
                break;
            }
        }
    }

    /**
     * Within a tolerance band around the target the direction is 0, and update then snaps onto the
     * target. On x the bullet turns left only when it is more than twice speed to the right, but
     * turns right when it is more than speed to the left.
     */
    private void updateDirection() {
        if (this.position.x > this.target.position.x + (this.speed << 1)) {
            this.dirX = -1;
        }
        else if (this.position.x < this.target.position.x - this.speed) {
            this.dirX = 1;
        }
        else {
            this.dirX = 0;
        }
        if (this.position.y > this.target.position.y + this.speed) {
            this.dirY = -1;
        }
        else if (this.position.y < this.target.position.y - this.speed) {
            this.dirY = 1;
        }
        else {
            this.dirY = 0;
        }
    }

    /**
     * Runs one tick in one of three phases: flight, impact animation, or effects on the last
     * impact frame.
     */
    public final void update() {
        if (this.removed) {
            return;
        }
        if (this.reached) {
            if (this.animation.frame == this.animation.frameCount - 1) {
                if (this.tower.towerType == 3) {
                    this.target.active = true;
                    this.target.stopped = false;
                }
                else if (this.tower.towerType == 4) {
                    // A type-4 bullet stays alive after impact, so this block runs on every later
                    // tick. Each pass deals damage again and unhides the target, until the tower
                    // no longer lists the target or is removed; then the target is hidden and the
                    // bullet ends.
                    if (this.tower.indexOfTarget(this.target) <= -1 || this.tower.removed) {
                        this.target.hidden = true;
                        this.removed = true;
                        return;
                    }
                }
                else if (this.tower.towerType == 1 && (this.tower.indexOfTarget(this.target) <= -1 || this.tower.removed)) {
                    this.target.baseSpeed = StageRunner.stageData[this.target.row][5];
                    this.removed = true;
                    return;
                }
                final int towerType = this.tower.towerType;
                final GameManager gm = GameManager.instance;
                // Scales damage by a percentage chosen by the target's mode. For example, damage
                // 40 at 150 percent gives 60.
                int hitDamage = this.damage * Tower.towerTable[this.tower.towerType][Tower.colModePercent + this.target.mode] / 100;
                if (this.tower.towerType == 5 && this.tower.level >= 2) {
                    // Halves first, and integer division runs left to right: 40 becomes 20, then
                    // 20 * 150 / 100 = 30.
                    hitDamage = this.damage * 50 / 100 * Tower.towerTable[this.tower.towerType][Tower.colModePercent + this.target.mode] / 100;
                }
                // Non-zero radius: damage every soldier within it, otherwise only the target
                final int splashRadius = Tower.towerTable[this.tower.towerType][Tower.colSplashRadius + this.tower.level];
                if (splashRadius != 0) {
                    for (int i = 0; i < gm.soldiers.count; ++i) {
                        final Soldier soldier = (Soldier)gm.soldiers.get(i);
                        final int dx = soldier.position.x - this.position.x;
                        final int dy = soldier.position.y - this.position.y;
                        // Comparing squared distances avoids a square root. The centre is the
                        // bullet's position, and the target itself is hit only if it is within the
                        // radius.
                        if (splashRadius * splashRadius >= dx * dx + dy * dy) {
                            soldier.takeDamage(hitDamage);
                        }
                    }
                }
                else {
                    this.target.takeDamage(hitDamage);
                    if (this.tower.towerType == 5 && this.tower.level >= 2) {
                        this.target.burning = true;
                        // Burn damage is half the base damage, without the mode percentage.
                        this.target.burnDamage = this.damage * 50 / 100;
                    }
                }
                switch (towerType) {
                    case 1: {
                        // Halves the unit's base speed. The bullet stays, and the check at the top
                        // restores the speed once the tower drops this target; the damage is dealt
                        // on the first pass only.
                        this.target.baseSpeed = StageRunner.stageData[this.target.row][5] / 2;
                        this.damage = 0;
                        // Locks the tutorial only for soldier 0 of row 2 at tutorial stage 16.
                        if (gm.tutorial != null && this.target.row == 2 && this.target.numberInRow == 0 && gm.tutorial.stage == 16) {
                            gm.tutorial.locked = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // Each type-4 pass makes a hidden target visible again.
                        if (this.target.hidden) {
                            this.target.hidden = false;
                            break;
                        }
                        break;
                    }
                }
                // Types 1 and 4 stay alive so their top-of-update checks can run on later ticks.
                if (this.tower.towerType != 4 && this.tower.towerType != 1) {
                    this.removed = true;
                }
                return;
            }
            this.animation.nextFrame();
            return;
        }
        switch (this.tower.towerType) {
            case 0:
            case 6: {
                // If the tower has no current target, the bullet is marked removed, but this tick
                // still moves toward the old target.
                if (this.target.removed) {
                    if (this.tower.target != null) {
                        this.target = this.tower.target;
                    }
                    else {
                        this.removed = true;
                    }
                }
                this.updateDirection();
                // Horizontal steps are doubled; at speed 3 a tick moves 6 px across and 3 px down
                // or up.
                this.setX(this.position.x + (this.dirX * this.speed << 1));
                this.setY(this.position.y + this.dirY * this.speed);
                // Snapping within one step stops the bullet from overshooting and jittering around
                // the target.
                if (Math.abs(this.position.x - this.target.position.x) <= this.speed << 1) {
                    this.setX(this.target.position.x);
                }
                if (Math.abs(this.position.y - this.target.position.y) <= this.speed) {
                    this.setY(this.target.position.y);
                    break;
                }
                break;
            }
            // Type 1 lands instantly on its target.
            case 1: {
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.reached = true;
                break;
            }
            case 2: {
                if (this.target.removed) {
                    if (this.tower.target != null) {
                        this.target = this.tower.target;
                    }
                    else {
                        this.removed = true;
                    }
                }
                this.updateDirection();
                this.setX(this.position.x + (this.dirX * this.speed << 1));
                this.setY(this.position.y + this.dirY * this.speed);
                if (Math.abs(this.position.x - this.target.position.x) <= this.speed << 1) {
                    this.setX(this.target.position.x);
                }
                if (Math.abs(this.position.y - this.target.position.y) <= this.speed) {
                    this.setY(this.target.position.y);
                    break;
                }
                break;
            }
            case 3: {
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                // Type 3 does not set reached itself; the exact-position check below does that,
                // while the soldier is held in place.
                this.target.stopped = true;
                break;
            }
            case 4: {
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.reached = true;
                break;
            }
            case 5: {
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.reached = true;
                break;
            }
        }
        // Types 1, 3, 4 and 5 snap exactly onto the target, so this check always switches them to
        // the impact sequence on the same tick.
        if (this.target.position.x == this.position.x && this.target.position.y == this.position.y) {
            this.reached = true;
            if (this.animation != null) {
                this.animation.setSequence((this.tower.level / 2 << 1) + 1);
                this.animation.loopFrame = -1;
            }
        }
        // Advances either the flight frame or the first impact frame.
        if (this.animation != null) {
            this.animation.nextFrame();
        }
    }

    /**
     * Maps an animation file to its image for a row. bullet_3 uses a separate image per row and
     * gives null for other rows. bullet_6 reuses bullet_0's image. Any other name swaps the part
     * after the first '.', so "/bullet_2.anu" becomes "/bullet_2.png".
     */
    private static String frameImageName(final String animPath, final int set) {
        String imageName = null;
        if (animPath.equals("/bullet_3.anu")) {
            switch (set) {
                case 0: {
                    imageName = "/bullet_3.png";
                    break;
                }
                case 1: {
                    imageName = "/Effect_Skill_300k.png";
                    break;
                }
            }
        }
        else if (animPath.equals("/bullet_6.anu")) {
            imageName = "/bullet_0.png";
        }
        else {
            // A name with no '.' makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            final String baseName = animPath.substring(0, animPath.indexOf("."));
            imageName = baseName + ".png";
        }
        return imageName;
    }

    @Override
    public final Image[] loadImageRow(final String animPath, final int set, final int tileCount) {
        // A bullet_3 set other than 0 or 1 reaches loadRow with a null name.
        return ImageLoader.loadRow(frameImageName(animPath, set));
    }

    @Override
    public final Image[] loadImageSheet(final String animPath, final int set, final int x, final int y, final int width, final int height, final int tileCount) {
        // Same name mapping as loadImageRow, but cuts the given rectangle from the sheet.
        return ImageLoader.loadSheet(frameImageName(animPath, set), x, y, width, height);
    }
}
