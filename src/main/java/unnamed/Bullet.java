package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projectile fired by a tower at a soldier. Flight, drawing and hit effects all depend on the
 * firing tower's towerType; init lets an instance be reused.
 */
public final class Bullet extends Actor implements ImageLoader2 {
    private boolean reached;
    public Tower tower;
    public Soldier target;
    private int speed;
    private int damage;
    private PositionedSprite animation;
    private int dirX;
    private int dirY;
    private static TileLayer[] frames;
    private int originX;
    private int originY;

    static {
        Bullet.frames = new TileLayer[10];
    }

    public Bullet(Tower tower, Soldier target, int damage) {
        this.init(tower, target, damage);
    }

    /**
     * Resets the per-shot state so a used bullet can be fired again. Speed comes from the tower
     * table column for the tower's tier.
     */
    public final void init(Tower tower, Soldier target, int damage) {
        this.removed = false;
        this.target = target;
        this.tower = tower;
        this.damage = damage;
        this.reached = false;
        this.originX = 0;
        this.originY = 0;
        // The frame cache is null only after clearFrames; it is then rebuilt with one slot per
        // tower-table row.
        if (Bullet.frames == null) {
            Bullet.frames = new TileLayer[Tower.towerTable.length];
        }
        this.speed = Tower.towerTable[tower.towerType][Tower.colBulletSpeed + this.tower.level];
        this.setX(this.tower.getX());
        this.setY(this.tower.getTopY());
        final BattleMap map = GameManager.getInstance().map;
        map.pixelToCell(((Actor)this).position.x, ((Actor)this).position.y);
        this.loadFrame(tower.towerType);
    }

    /**
     * Loads the frames for this tower type once and shares them across bullets. If loading fails
     * it returns false and leaves animation as it was.
     */
    private boolean loadFrame(final int frame) {
        Thread.yield();
        if (Bullet.frames[frame] == null) {
            try {
                Bullet.frames[frame] = ImageLoader.load("/bullet_" + frame + ".anu", true, this);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        this.animation = new PositionedSprite(Bullet.frames[frame], 100, 100);
        // Even sequence numbers hold the flight animation and the odd ones after them hold the
        // impact animation (see update). For example, level 3 gives 2, and its impact uses 3.
        this.animation.setSequence(this.tower.level / 2 << 1);
        this.animation.loopFrame = 0;
        return true;
    }

    public static void clearFrames() {
        Bullet.frames = null;
    }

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
                    if (this.originX == 0 && this.originY == 0) {
                        this.originX = ((Actor)this).position.x + (this.target.position.x - ((Actor)this).position.x) / 2;
                        this.originY = ((Actor)this).position.y + (this.target.position.y - ((Actor)this).position.y) / 2;
                    }
                    // The lift is 20 px at the arc peak and drops 1 px for every 10 px of
                    // horizontal distance from it, so at 100 px away it is 10 px.
                    int offset2 = 20 - Math.abs(this.originX - ((Actor)this).position.x) / 10;
                    if (this.target.mode == 2) {
                        offset2 = this.target.position.height;
                    }
                    if (this.animation != null) {
                        this.animation.drawAt(g, ((Actor)this).position.x - BattleMap.viewX, ((Actor)this).position.y - BattleMap.viewY - offset2);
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
                // Once it has hit, the sprite is raised by the target's height offset in mode 2,
                // otherwise by the terrain height of the bullet's cell.
                int offset3 = 0;
                if (this.target.mode == 2) {
                    offset3 = this.target.position.height;
                }
                else {
                    final int[] pixelToCell = gameManager.map.pixelToCell(((Actor)this).position.x, ((Actor)this).position.y);
                    offset3 = gameManager.map.getTopLayer(pixelToCell[0], pixelToCell[1]) * gameManager.map.getElevation();
                }
                this.animation.drawAt(g, ((Actor)this).position.x - BattleMap.viewX, ((Actor)this).position.y - BattleMap.viewY - offset3);
                break;
            }
            case 3: {
                if (this.animation.frame == 3) {
                    ((Actor)this.target).active = false;
                }
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.animation.drawAt(g, ((Actor)this).position.x - BattleMap.viewX, ((Actor)this).position.y - BattleMap.viewY);
                break;
            }
        }
    }

    /**
     * The x dead zone is uneven: the bullet moves left only when it is more than 2*speed right of
     * the target, and right when it is more than speed left. The y dead zone is ±speed.
     */
    private void updateDirection() {
        if (((Actor)this).position.x > this.target.position.x + (this.speed << 1)) {
            this.dirX = -1;
        }
        else if (((Actor)this).position.x < this.target.position.x - this.speed) {
            this.dirX = 1;
        }
        else {
            this.dirX = 0;
        }
        if (((Actor)this).position.y > this.target.position.y + this.speed) {
            this.dirY = -1;
        }
        else if (((Actor)this).position.y < this.target.position.y - this.speed) {
            this.dirY = 1;
        }
        else {
            this.dirY = 0;
        }
    }

    /**
     * A shot is in flight until its position equals the target's. It then plays the impact
     * sequence and applies its effect when that sequence reaches its last frame.
     */
    public final void update() {
        if (this.removed) {
            return;
        }
        if (this.reached) {
            if (this.animation.frame == this.animation.frameCount - 1) {
                if (this.tower.towerType == 3) {
                    ((Actor)this.target).active = true;
                    this.target.stopped = false;
                }
                else if (this.tower.towerType == 4) {
                    // Type 4 bullets are never removed after hitting. The frame stays on its last
                    // value, so damage is applied again on every update until the tower stops
                    // targeting this soldier.
                    if (this.tower.indexOfTarget(this.target) <= -1 || ((Actor)this.tower).removed) {
                        this.target.blinking = true;
                        this.removed = true;
                        return;
                    }
                }
                else if (this.tower.towerType == 1 && (this.tower.indexOfTarget(this.target) <= -1 || ((Actor)this.tower).removed)) {
                    this.target.baseSpeed = StageRunner.stageData[this.target.index][5];
                    this.removed = true;
                    return;
                }
                final int towerType = this.tower.towerType;
                final GameManager instance = GameManager.instance;
                // Damage is scaled by a percentage chosen by the target's mode. For example,
                // damage 40 with an entry of 150 gives 60.
                int val = this.damage * Tower.towerTable[this.tower.towerType][Tower.colModePercent + this.target.mode] / 100;
                if (this.tower.towerType == 5 && this.tower.level >= 2) {
                    // Halved before scaling: 40*50/100 = 20, then 20*150/100 = 30.
                    val = this.damage * 50 / 100 * Tower.towerTable[this.tower.towerType][Tower.colModePercent + this.target.mode] / 100;
                }
                // Non-zero radius: damage every soldier within it, otherwise only the target
                final int n = Tower.towerTable[this.tower.towerType][Tower.colSplashRadius + this.tower.level];
                if (n != 0) {
                    for (int i = 0; i < instance.soldiers.count; ++i) {
                        final Soldier soldier = (Soldier)instance.soldiers.get(i);
                        final int n2 = soldier.position.x - ((Actor)this).position.x;
                        final int n3 = soldier.position.y - ((Actor)this).position.y;
                        // Compares squared distances to avoid a square root. A soldier exactly on
                        // the radius is hit.
                        if (n * n >= n2 * n2 + n3 * n3) {
                            soldier.takeDamage(val);
                        }
                    }
                }
                else {
                    this.target.takeDamage(val);
                    if (this.tower.towerType == 5 && this.tower.level >= 2) {
                        this.target.healing = true;
                        this.target.healAmount = this.damage * 50 / 100;
                    }
                }
                switch (towerType) {
                    case 1: {
                        // Halves the unit's base speed. The bullet stays, and the check at the top
                        // restores the speed once the tower drops this target; the damage is dealt
                        // on the first pass only.
                        this.target.baseSpeed = StageRunner.stageData[this.target.index][5] / 2;
                        this.damage = 0;
                        if (instance.tutorial != null && this.target.index == 2 && this.target.team == 0 && instance.tutorial.stage == 16) {
                            instance.tutorial.locked = true;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.target.blinking) {
                            this.target.blinking = false;
                            break;
                        }
                        break;
                    }
                }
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
                if (this.target.removed) {
                    if (this.tower.target != null) {
                        this.target = this.tower.target;
                    }
                    else {
                        this.removed = true;
                    }
                }
                this.updateDirection();
                // X moves twice as far per tick as y. The snaps below stop the bullet from
                // overshooting, so it lands exactly on the target and the equality test further
                // down can fire.
                this.setX(((Actor)this).position.x + (this.dirX * this.speed << 1));
                this.setY(((Actor)this).position.y + this.dirY * this.speed);
                if (Math.abs(((Actor)this).position.x - this.target.position.x) <= this.speed << 1) {
                    this.setX(this.target.position.x);
                }
                if (Math.abs(((Actor)this).position.y - this.target.position.y) <= this.speed) {
                    this.setY(this.target.position.y);
                    break;
                }
                break;
            }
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
                this.setX(((Actor)this).position.x + (this.dirX * this.speed << 1));
                this.setY(((Actor)this).position.y + this.dirY * this.speed);
                if (Math.abs(((Actor)this).position.x - this.target.position.x) <= this.speed << 1) {
                    this.setX(this.target.position.x);
                }
                if (Math.abs(((Actor)this).position.y - this.target.position.y) <= this.speed) {
                    this.setY(this.target.position.y);
                    break;
                }
                break;
            }
            case 3: {
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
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
        // Every branch above ends on the target's coordinates, so this switches to the impact
        // sequence.
        if (this.target.position.x == ((Actor)this).position.x && this.target.position.y == ((Actor)this).position.y) {
            this.reached = true;
            if (this.animation != null) {
                this.animation.setSequence((this.tower.level / 2 << 1) + 1);
                this.animation.loopFrame = -1;
            }
        }
        if (this.animation != null) {
            this.animation.nextFrame();
        }
    }

    /**
     * Maps an animation file to its image for row n. bullet_3 uses a separate image per row and
     * gives null for other rows. bullet_6 reuses bullet_0's image. Any other name swaps the part
     * after the first '.', so "/bullet_2.anu" becomes "/bullet_2.png".
     */
    private static String frameImageName(final String s, final int n) {
        String string = null;
        if (s.equals("/bullet_3.anu")) {
            switch (n) {
                case 0: {
                    string = "/bullet_3.png";
                    break;
                }
                case 1: {
                    string = "/Effect_Skill_300k.png";
                    break;
                }
            }
        }
        else if (s.equals("/bullet_6.anu")) {
            string = "/bullet_0.png";
        }
        else {
            final String substring = s.substring(0, s.indexOf("."));
            string = substring + ".png";
        }
        return string;
    }

    /**
     * Called back by ImageLoader.load, which init passes this to.
     */
    @Override
    public final Image[] loadImageRow(final String s, final int n, final int n2) {
        return ImageLoader.loadRow(frameImageName(s, n));
    }

    @Override
    public final Image[] loadImageSheet(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        return ImageLoader.loadSheet(frameImageName(s, n), n2, n3, n4, n5);
    }
}
