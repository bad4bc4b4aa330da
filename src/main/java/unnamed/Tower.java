/*
 * Models a placeable, upgradable defence tower on an isometric tile map. While preview is set,
 * draw shows placement markers on each footprint cell, and canPlace checks terrain, neighbouring
 * towers and elevation; place then adds the tower to the game's tower list and charges funds.
 * Stats, costs and upgrade timings come from a static per-type table that is read once and shared,
 * like the sprite caches, until clearStaticCache drops it. The acquire methods pick one target or,
 * for types 1, 4 and 5, fill a target list, and update runs the idle and firing animation cycle
 * that spawns bullets. Upgrades begin in startUpgrade and are completed by draw once the table's
 * wait has passed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends Actor implements ImageLoader2 {
	/**
	 * Sprite sheets shared by every tower of a type, indexed by towerType and loaded once by
	 * loadSprites; the constructor sizes the array for ten types.
	 */
	private static TileLayer[] towerSprites;
	public PositionedSprite sprite;

	private static TileLayer sharedEffectSprite;

	/**
	 * Upgrade animation drawn over the tower while upgradeStartTime is set; every tower's copy
	 * uses the one sheet held in sharedEffectSprite.
	 */
	private PositionedSprite buildEffect;
	private int idleFrame = 0;

	/**
	 * Footprint cells: index 0 is the anchor cell, and canPlace fills indexes 1 to 3 for larger
	 * towers; the occupancy checks scan all four slots of every tower.
	 */
	public int[] gridX = new int[4];
	public int[] gridY = new int[4];
	public int towerType;
	/**
	 * Single target for the types that fire at one soldier; types 1, 4 and 5 use targets instead,
	 * and update fires at that list whenever it is non-null.
	 */
	public Soldier target;
	private ObjectList targets;
	private int baseDamage;
	/**
	 * damageBonus and rangeBonus are percentages added on top of the table values, e.g.
	 * damageBonus 25 on a base damage of 40 gives 50.
	 */
	public int damageBonus;
	private int baseCooldown;
	private int baseRange;
	public int rangeBonus;
	public int targetMode;
	/**
	 * Time of the last shot in milliseconds; update fires again only once baseCooldown, shortened
	 * by bonusPercents[0], has passed since then.
	 */
	private long lastShotTime;

	/**
	 * Action state: 0 idle, 1 firing, 2 upgrading; in state 2, update does nothing but count
	 * ticks.
	 */
	public int state;

	public int[] buildCosts = new int[5];
	private int tick;
	public boolean preview;
	/**
	 * Stays -1 for a preview tower; place sets it to 0 and each finished upgrade adds one, and it
	 * selects the per-level column inside each stat group.
	 */
	public int level = -1;
	private long upgradeStartTime;
	public boolean selected;
	/**
	 * Which entry of bonusPercents to clear on its next check, or -1 for none; the entries are the
	 * cooldown (0), damage (1) and range (2) percentages.
	 */
	private int bonusTimer = -1;
	private int[] bonusPercents;
	public static boolean rewardGranted;
	public static final byte[] unlockedTowerByStage = {-1, 4, -1, 6, -1, -1};
	/**
	 * Column offsets into a towerTable row; each per-level group starts at its offset and is
	 * indexed by level.
	 */
	public static int colCooldown = 1;
	public static int colDamage = 6;
	public static int colRange = 11;
	public static int colBulletSpeed = 16;
	public static int colSplashRadius = 21;
	public static int colCost = 26;
	private static int colUpgradeTime = 31;
	public static int colModePercent = 35;
	/**
	 * One row per tower type, read once from a resource table and shared by all towers until
	 * clearStaticCache.
	 */
	public static int[][] towerTable;
	public Tower(Point point, int type) {
		super(point);
		if (towerSprites == null)
			towerSprites = new TileLayer[10];
		if (towerTable == null) {
			towerTable =  ImageUtil.readTable(GameManager.getInstance(), "/0.tower", 4);
		}
		if (towerSprites == null)
			towerSprites = new TileLayer[towerTable.length];
		// Sprites load before towerType is set; loadSprites works from its argument and the
		// default state 0.
		loadSprites(type);
		towerType = type;
		// A type without a table row keeps zero stats and zero costs.
		if (type < towerTable.length) {
			baseDamage = towerTable[type][colDamage];
			baseCooldown = towerTable[type][colCooldown];
			baseRange = towerTable[type][colRange];
			for (int i = 0; i < this.buildCosts.length; i++) {
				this.buildCosts[i] = towerTable[type][colCost + i];
			}
		}
		// Starting the cooldown clock here means a new tower waits at least one full cooldown
		// before its first shot.
		this.lastShotTime = System.currentTimeMillis();
		BattleMap map = GameManager.getInstance().map;
		// The anchor cell comes from the pixel position given to the actor's constructor.
		int[] cell = map.pixelToCell(this.bounds.x, this.bounds.y);
		this.gridX[0] = cell[0];
		this.gridY[0] = cell[1];
		this.bonusPercents = new int[3];
	}
	public final void clearSprites() {
		towerSprites[this.towerType] = null;
		System.gc();
	}
	public final void setGridPosition(int x, int y) {
		this.gridX[0] = x;
		this.gridY[0] = y;
		GameManager gm = GameManager.instance;
		int[] pos = gm.map.cellToPixel(x, y);
		this.setX(pos[0]);
		int yOff = 0;
		// Four-cell towers are drawn one cell height higher, so the sprite covers the stacked
		// footprint cells above the anchor.
		if (StageNames.towerSizes[this.towerType] == 4) {
			yOff = -gm.map.cellHeight;
		}
		this.setY(pos[1] + yOff);
	}
	public final void resetIdleFrame(int type) {
		this.idleFrame = 0;
	}
	/**
	 * Draws the sprite at an explicit screen point and advances its animation, whatever the map
	 * position is.
	 */
	public final void paintSprite(Graphics g, int x, int y) {
		this.sprite.drawAt(g, x, y);
		this.sprite.nextFrame();
	}
	public final void draw(Graphics g) {
		if (this.preview) {
			// canPlace also refreshes gridX and gridY, so the footprint follows the anchor on
			// every frame the preview is drawn.
			boolean canPlace = this.canPlace();
			GameManager gm = GameManager.getInstance();
			int[] colors = {2325229, 8102655, 13294335, 16777215};
			for (int i = 0; i < StageNames.towerSizes[this.towerType]; i++) {

				int gx = this.gridX[0];
				int gy = this.gridY[0];
					int[] pos = gm.map.cellToPixel(gx, gy);
					// Footprint offsets, the same as in canPlace: cell 1 is up and left, cell 2 up
					// and right, and cell 3 two rows up from the anchor.
					if (i == 1) {
					pos[1] -= gm.map.cellHeight;
					pos[0] -= gm.map.halfCellWidth;
				} else if (i == 2) {
					pos[1] -= gm.map.cellHeight;
					pos[0] += gm.map.halfCellWidth;
				} else if (i == 3) {
					pos[1] -= gm.map.cellHeight << 1;
				}
				pos[0] -= BattleMap.viewX;
				pos[1] -= BattleMap.viewY;
				int topZ = gm.map.getTopLayerAtCursor();
				// Markers are lifted by the elevation of the top layer under the cursor, not of
				// each cell.
				pos[1] -= topZ * gm.map.getElevation();
				// A blocked spot shows a cross three pixels thick on each cell.
				if (!canPlace) {
					g.setColor(16711680);
					for (int off = 0; off < 3; off++) {
						g.drawLine(pos[0] - 7, pos[1] + 3 + off, pos[0] + 7, pos[1] - 3 + off);
						g.drawLine(pos[0] - 7, pos[1] - 3 + off, pos[0] + 7, pos[1] + 3 + off);
					}
				} else {
					g.setColor(colors[colors.length / 2]);
					g.drawLine(pos[0] - 14, pos[1], pos[0] + 14, pos[1]);
					// An open spot shows a diamond of lines from its edges to its centre; colour
					// index (tick / 4 + step / 2) % 4 shifts every four ticks, e.g. tick 8 and
					// step 3 give (2 + 1) % 4 = 3.
					for (int step = 0; step < colors.length << 1; step++) {
						g.setColor(colors[(this.tick / 4 + step / 2) % colors.length]);
						g.drawLine(pos[0] - 14 + (step << 1), pos[1], pos[0], pos[1] - 7 + step);
						g.drawLine(pos[0] - 14 + (step << 1), pos[1], pos[0], pos[1] + 7 - step);
						g.drawLine(pos[0] + 14 - (step << 1), pos[1], pos[0], pos[1] - 7 + step);
						g.drawLine(pos[0] + 14 - (step << 1), pos[1], pos[0], pos[1] + 7 - step);
					}
				}
			}
		}
		// Sold towers are marked removed and stop drawing here, after any preview markers above.
		if (this.removed) return;
		GameManager gm = GameManager.getInstance();
		int[] cell = gm.map.pixelToCell(this.bounds.x, this.bounds.y);
		int z = gm.map.getTopLayer(cell[0], cell[1]);
		int sx = this.bounds.x - BattleMap.viewX;
		// Screen position: subtract the view scroll, then lift the sprite by the elevation of the
		// tile layer it stands on.
		int sy = this.bounds.y - BattleMap.viewY - z * gm.map.getElevation();
		this.sprite.drawScaled(g, sx, sy, this.idleFrame);
		// The sprite is already drawn, so this off-screen test only skips the upgrade step; an
		// upgrade on a tower outside the 176 by 208 view finishes on the first frame it is visible
		// again after the wait.
		if (sx + this.bounds.width <= 0 || sx > 176 || sy + this.bounds.height <= 0 || sy > 208) {
			return;
		}
		if (this.upgradeStartTime > 0) {
			gm = GameManager.getInstance();
			cell = gm.map.pixelToCell(this.bounds.x, this.bounds.y);
			z = gm.map.getTopLayer(cell[0], cell[1]);
			sx = this.bounds.x - BattleMap.viewX;
			sy = this.bounds.y - BattleMap.viewY - z * gm.map.getElevation();
			this.buildEffect.drawAt(g, sx, sy);
			if (this.tick % 3 == 0)
				this.buildEffect.nextFrame();
			// The wait is in seconds, read from the timer column for the current level. A table
			// value of 5 means 5000 ms. Stat columns come in groups of five (cooldown 1-5, damage
			// 6-10, range 11-15), indexed by level 0-4.
			if (System.currentTimeMillis() - this.upgradeStartTime >= 1000 * towerTable[this.towerType][colUpgradeTime + this.level]) {
				// The level rises, and damage, cooldown and range are reread from that level's
				// columns; returning to state 0 lets update run again.
				++this.level;
				this.baseDamage = towerTable[this.towerType][colDamage + this.level];
				this.baseCooldown = towerTable[this.towerType][colCooldown + this.level];
				this.baseRange = towerTable[this.towerType][colRange + this.level];
				this.state = 0;
				this.applyFrame(this.state, this.direction);
				gm = GameManager.instance;
				// Stage-specific events after an upgrade, keyed by stage number, tower type, level
				// and saved progress flags.
				if (GameManager.getStage() == 0 && this.towerType == 1 && this.level == 2 && GameManager.readProgress()[1] != 1) {
                    gm.hud.cursorTarget = gm.map.getCursorCell();
                    gm.stageScene = new StageScene();
                    gm.stageScene.startScene();
				}
				if (gm.tutorial != null && gm.tutorial.stage == 11) {
                    gm.hud.setScene(13);
                    gm.tutorial.setStage(12);
				}
				// Progress flag 10 is written before the scene starts, so later upgrades see it
				// and skip this event.
				if (GameManager.getStage() == 3 && this.towerType == 4 && this.level == 4 && GameManager.readProgress()[10] != 1) {
					byte[] progress = GameManager.readProgress();
					progress[10] = 1;
					GameManager.writeProgress(progress);
					gm.hud.setScene(18);
				} else if (GameManager.getStage() == 5) {
					if (this.towerType == 4 && this.level == 4) {
						for (int i = 0; i < gm.towers.count; i++) {
							Tower t = (Tower) gm.towers.get(i);
							// rewardGranted is static, so this scene starts once across all
							// towers, whichever of type 1 or type 4 reaches level 4 second.
							if (!rewardGranted && t.towerType == 1 && t.level == 4) {
                        gm.hud.cursorTarget = gm.map.getCursorCell();
                        gm.stageScene = new StageScene();
                        GameManager.instance.stageScene.resetScene();
                        rewardGranted = true;
								break;
							}
						}
					}
					// Mirror of the check above for the case where the type 1 tower finishes last;
					// this loop has no break, but rewardGranted stops any repeat.
					if (this.towerType == 1 && this.level == 4) {
						for (int i = 0; i < gm.towers.count; i++) {
							Tower t = (Tower) gm.towers.get(i);
							if (!rewardGranted && t.towerType == 4 && t.level == 4) {
                        gm.hud.cursorTarget = gm.map.getCursorCell();
                        gm.stageScene = new StageScene();
                        GameManager.instance.stageScene.resetScene();
                        rewardGranted = true;
							}
						}
					}
				}
				// Zero marks no upgrade in progress; the build effect and this timer check stop
				// until startUpgrade sets a time again.
				this.upgradeStartTime = 0L;
				return;
			}
		}
	}
	public final boolean canPlace() {
		GameManager gm = GameManager.instance;
		// Every footprint cell must share the anchor's top layer; this is compared at the end of
		// each iteration.
		int baseZ = gm.map.getTopLayer(this.gridX[0], this.gridY[0]);
		for (int i = 0; i < StageNames.towerSizes[this.towerType]; i++) {
			int baseX = this.gridX[0];
			int baseY = this.gridY[0];
			int[] pos = gm.map.cellToPixel(baseX, baseY);
			if (i == 1) {
				pos[1] -= gm.map.cellHeight;
				pos[0] -= gm.map.halfCellWidth;
			} else if (i == 2) {
				pos[1] -= gm.map.cellHeight;
				pos[0] += gm.map.halfCellWidth;
			} else if (i == 3) {
				pos[1] -= gm.map.cellHeight << 1;
			}
			int[] cell = gm.map.pixelToCell(pos[0], pos[1]);
			// Each computed footprint cell is written into gridX and gridY, even when the method
			// later returns false.
			this.gridX[i] = cell[0];
			this.gridY[i] = cell[1];
			int gx = cell[0];
			int gy = cell[1];
			// each footprint cell must be buildable, free, clear of towers in front and level with the base cell
			boolean terrainOk = GameManager.getInstance().map.getTerrain(gx, gy) == 1;
			if (terrainOk) {
				boolean spotFree = false;
				// The loop sets spotFree when another placed tower covers the cell, so the flip
				// below turns it into a true free flag; preview towers are ignored.
				for (int j = 0; j < gm.towers.count; j++) {
					Tower other = (Tower) gm.towers.get(j);
					for (int k = 0; k < other.gridY.length; k++) {
						if (gx != other.gridX[k] || gy != other.gridY[k] || other.preview) continue;
						spotFree = true;
						break;
					}
				}
				spotFree ^= true;
				boolean neighborsClear = true;
				BattleMap map = GameManager.getInstance().map;
				pos = map.cellToPixel(gx, gy);
				// The three cells checked are down and left, down and right, and two rows down
				// from the footprint cell.
				int[] neighbor = map.pixelToCell(pos[0] - map.halfCellWidth, pos[1] + map.cellHeight);
				if (Tower.isOccupied(neighbor[0], neighbor[1])) {
					neighborsClear = false;
				} else {
					neighbor = map.pixelToCell(pos[0] + map.halfCellWidth, pos[1] + map.cellHeight);
					if (Tower.isOccupied(neighbor[0], neighbor[1])) {
						neighborsClear = false;
					} else {
						neighbor = map.pixelToCell(pos[0], pos[1] + (map.cellHeight << 1));
						if (Tower.isOccupied(neighbor[0], neighbor[1])) {
							neighborsClear = false;
						}
					}
				}
				terrainOk = spotFree && neighborsClear;
			}
			// Any failing cell rejects the whole footprint at once.
			if (!terrainOk) {
				return false;
			}
			int cellZ = gm.map.getTopLayer(cell[0], cell[1]);
			if (baseZ != cellZ) {
				return false;
			}
		}
		return true;
	}
	/**
	 * True when a placed tower of a type other than 0 covers the cell; previews and type 0 towers
	 * never block.
	 */
	private static boolean isOccupied(int gx, int gy) {
		GameManager gm = GameManager.instance;
		for (int i = 0; i < gm.towers.count; i++) {
			Tower t = (Tower) gm.towers.get(i);
			for (int j = 0; j < t.gridY.length; j++) {
				if (gx != t.gridX[j] || gy != t.gridY[j] || t.preview) continue;
				if (t.towerType != 0) {
					return true;
				}
			}
		}
		return false;
	}
	public final void drawRange(Graphics g) {
		// A pending range-bonus clear (bonusTimer 2) takes effect here, resetting bonusPercents[2]
		// before the range is computed.
		if (this.bonusTimer == 2 && System.currentTimeMillis() / 1000L >= 0L) {
			this.bonusPercents[2] = 0;
			this.bonusTimer = -1;
		}
		// Range with percentage bonuses: base 40 with rangeBonus 50 gives 60, and bonusPercents[2]
		// of 10 gives 66.
		int range = this.baseRange + this.baseRange * this.rangeBonus / 100;
		range = range + range * this.bonusPercents[2] / 100;
		int rangePx = range + range * 0 / 100;
		// The ellipse is twice as wide as it is high, matching distanceSqTo, which doubles dy; its
		// top sits rangePx / 2 above the tower, lifted by the anchor cell's elevation.
		int arcTop = this.bounds.y - BattleMap.viewY - rangePx / 2 - GameManager.getInstance().map.getTopLayer(this.gridX[0], this.gridY[0]) * GameManager.getInstance().map.getElevation();
		g.setColor(16711680);
		// The ring is drawn on 4 of every 12 ticks, so it blinks.
		if (this.tick / 4 % 3 == 0) {
			g.drawArc(this.bounds.x - BattleMap.viewX - rangePx, arcTop, rangePx << 1, rangePx, 0, 360);
		}
	}
	private boolean loadSprites(int type) {
		Thread.yield();
		try {
			// Each type's sheet is loaded once and shared, but every tower gets its own
			// PositionedSprite, so frames advance separately.
			if (towerSprites[type] == null) {
				String path = "/tower_" + type + ".anu";
				towerSprites[type] = ImageLoader.load(path, true, this);
			}
			this.sprite = new PositionedSprite(towerSprites[type], 100, 100);
			// New towers face direction 2 until a target turns them.
			this.direction = 2;
			this.applyFrame(this.state, this.direction);
			this.sprite.loopFrame = 0;
			if (sharedEffectSprite == null) {
				sharedEffectSprite = ImageLoader.load("/effect_build.anu", true, this);
			}
			this.buildEffect = new PositionedSprite(sharedEffectSprite, 100, 100);
			this.buildEffect.setSequence(0);
			this.buildEffect.loopFrame = 0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	public final void place() {
		GameManager gm = GameManager.getInstance();
		// Leaving preview makes the tower count in occupancy checks and stops draw from showing
		// placement markers.
		this.preview = false;
		this.idleFrame = 0;
		this.level = 0;
		gm.towers.add(this);
        // Entering the object list at level 0 charges the level-0 build cost.
        GameManager.funds -= this.buildCosts[0];
	}
	public final void sell() {
        GameManager.instance.towers.remove(this);
        // Refunds half the cost of the current level, with integer division: 75 gives 37.
        GameManager.funds += towerTable[this.towerType][colCost + this.level] / 2;
		// The refund uses the current level, so a tower sold mid-upgrade refunds half the cost of
		// its level before the upgrade.
		this.removed = true;
	}
	public final void startUpgrade() {
		if (this.state == 2) {
			return;
		}
		// The start time drives the build effect and the completion check in draw; state 2 also
		// freezes update, so the tower does not fire while upgrading.
		this.upgradeStartTime = System.currentTimeMillis();
		this.state = 2;
        // Charges the cost of the next level, column colCost + level + 1. The state-2 check above
        // keeps a second call from charging again.
        GameManager.funds -= towerTable[this.towerType][colCost + this.level + 1];
	}
	/**
	 * The next constructor rereads the table and reloads the sprite sheets.
	 */
	public static void clearStaticCache() {
		towerSprites = null;
		sharedEffectSprite = null;
		towerTable = null;
	}
	public final void update() {
		++this.tick;
		// Upgrading towers neither animate this sprite nor fire; draw finishes the upgrade.
		if (this.state == 2) {
			return;
		}
		this.sprite.nextFrame();
		// Runs when there is a live single target or when a target list exists at all; an empty
		// list still cycles the firing animation but spawns no bullets.
		if (this.target != null && !this.target.dead || this.targets != null) {
			int interval;
			if (this.bonusTimer == 0 && System.currentTimeMillis() / 1000L >= 0L) {
				this.bonusPercents[0] = 0;
				this.bonusTimer = -1;
			}
			// The cooldown shrinks by bonusPercents[0] percent: 1000 ms with 20 gives 800 ms.
			interval = this.baseCooldown - this.baseCooldown * this.bonusPercents[0] / 100;
			interval -= 0 / 100;
			// A shot starts only when the cooldown has passed, the tower is idle and the idle
			// animation is on its last frame, so shots line up with the end of a loop.
			if (this.lastShotTime + (long) interval <= System.currentTimeMillis() && this.state == 0) {
				if (this.sprite.frame == this.sprite.frameCount - 1) {
					this.lastShotTime = System.currentTimeMillis();
					this.state = 1;
					this.updateDirection();
					this.sprite.setFrame(0);
				}
			}
			// Bullets leave when the firing animation reaches its last frame, and the tower then
			// goes back to idle.
			if (this.state == 1) {
				if (this.sprite.frame == this.sprite.frameCount - 1) {
					GameManager gm = GameManager.instance;
					this.state = 0;
					this.updateDirection();
					if (this.targets != null) {
						for (int i = 0; i < this.targets.size; ++i) {
							if (this.bonusTimer == 1 && System.currentTimeMillis() / 1000L >= 0L) {
								this.bonusPercents[1] = 0;
								this.bonusTimer = -1;
							}
							// Damage comes from the base damage plus damageBonus and
							// bonusPercents[1], applied one after the other.
							int damage = this.baseDamage + this.baseDamage * this.damageBonus / 100;
							damage += damage * this.bonusPercents[1] / 100;
							damage = damage + damage * 0 / 100;
							// Multi-target towers send one bullet of equal damage to each soldier
							// in the list.
							Bullet bullet = ActorPool.obtain(this, (Soldier) this.targets.get(i), damage);
							gm.bullets.add(bullet);
						}
					} else {
						if (this.bonusTimer == 1 && System.currentTimeMillis() / 1000L >= 0L) {
							this.bonusPercents[1] = 0;
							this.bonusTimer = -1;
						}
						int damage = this.baseDamage + this.baseDamage * this.damageBonus / 100;
						damage += damage * this.bonusPercents[1] / 100;
						damage = damage + damage * 0 / 100;
						Bullet bullet = ActorPool.obtain(this, this.target, damage);
						gm.bullets.add(bullet);
					}
				}
			}
		} else {
			// Without a target the tower drops back to the idle sequence.
			this.state = 0;
			this.applyFrame(this.state, this.direction);
		}
	}
	/**
	 * Returns the squared distance with dy doubled for the isometric view, or -1 when outside the
	 * tower's range. With range 60, dx 30 and dy 20: 900 + 40*40 = 2500, which is within 3600.
	 */
	public final int distanceSqTo(Actor other) {
		int dx = Math.abs(this.bounds.x - other.bounds.x);
		int dy = Math.abs(this.bounds.y - other.bounds.y);
		if (this.bonusTimer == 2 && System.currentTimeMillis() / 1000L >= 0L) {
			this.bonusPercents[2] = 0;
			this.bonusTimer = -1;
		}
		int range = this.baseRange + this.baseRange * this.rangeBonus / 100;
		range = range + range * this.bonusPercents[2] / 100;
		range = range + range * 0 / 100;
		// Quick box rejections before squaring; the final test is stricter, since it rejects any
		// dx above range.
		if (dx > range << 1) {
			return -1;
		}
		if (dy > range) {
			return -1;
		}
		// Doubling dy makes the reach an ellipse half as tall as it is wide, the shape that
		// drawRange draws.
		dy <<= 1;
		int distSq = dx * dx + dy * dy;
		if (range * range < distSq) {
			return -1;
		}
		return distSq;
	}
	private void collectTargets() {
		if (this.targets == null) {
			this.targets = new ObjectList();
		}
		ObjectList list = this.targets;
		// Nulling each slot and zeroing size lets the same list be reused on every call.
		for (int i = 0; i < list.size; i++) {
			list.elements[i] = null;
		}
		list.size = 0;
		GameManager gm = GameManager.instance;
		for (int i = 0; i < gm.soldiers.count; i++) {
			Soldier enemy = (Soldier) gm.soldiers.get(i);
			boolean typeMatch;
			// Filters by tower type: 1 takes soldiers that are not hidden, 4 only hidden ones, and 5
			// excludes hidden ones and soldier type 2.
			if (this.towerType == 1) {
				typeMatch = !enemy.hidden;
			} else if (this.towerType == 4) {
				typeMatch = enemy.hidden;
			} else if (this.towerType == 5) {
				typeMatch = !(enemy.hidden || enemy.type == 2);
			} else {
				typeMatch = true;
			}
			if (!typeMatch) continue;
			// There is no ordering here: every in-range soldier that passes the type filter is
			// kept, in soldier-list order.
			int distSq = this.distanceSqTo(enemy);
			if (distSq <= -1) continue;
			this.targets.add(enemy);
		}
	}
	/**
	 * Index of the soldier in the target list collectTargets fills, or -1 when it is not there.
	 */
	public final int indexOfTarget(Soldier soldier) {
		// Reads targets, which stays null until collectTargets first runs for this tower.
		for (int i = 0; i < this.targets.size; i++) {
			if (this.targets.get(i) == soldier) {
				return i;
			}
		}
		return -1;
	}
	public final void acquireNearestTarget() {
		// Types 1, 4 and 5 fill the target list instead of choosing one soldier.
		if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
			this.collectTargets();
			return;
		}
		GameManager gm = GameManager.getInstance();
		// A current target is dropped once it leaves range and kept while it is alive, so a new
		// choice is made only when needed.
		if (this.target != null && this.distanceSqTo(this.target) == -1) {
			this.target = null;
		}
		if (this.target != null && !this.target.dead) {
			return;
		}
		int bestDist = Integer.MAX_VALUE;
		Soldier bestTarget = null;
		for (int i = 0; i < gm.soldiers.count; i++) {
			Soldier enemy = (Soldier) gm.soldiers.get(i);
			// A zero in the mode-percent column for the enemy's mode means this tower type ignores
			// that mode.
			if (towerTable[this.towerType][Tower.colModePercent + enemy.mode] == 0) continue;
			if (enemy.hidden) continue;
			int dist = this.distanceSqTo(enemy);
			if (dist <= -1) continue;
			// The strict comparison keeps the earliest soldier in list order on a tie.
			if (dist >= bestDist) continue;
			bestDist = dist;
			bestTarget = enemy;
		}
		// With no candidate, target becomes null and updateDirection leaves the facing unchanged.
		this.target = bestTarget;
		this.updateDirection();
	}
	public final void acquireStrongestTarget() {
		if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
			this.collectTargets();
			return;
		}
		GameManager gm = GameManager.getInstance();
		if (this.target != null && this.distanceSqTo(this.target) == -1) {
			this.target = null;
		}
		if (this.target != null && !this.target.dead) {
			return;
		}
		// Starting at 0 means soldiers with zero or negative health are never picked, and ties go
		// to the earlier soldier; unlike the nearest rule, this one does not consult the
		// mode-percent column.
		int bestHealth = 0;
		Soldier bestTarget = null;
		for (int i = 0; i < gm.soldiers.count; i++) {
			Soldier enemy = (Soldier) gm.soldiers.get(i);
			if (enemy.hidden) continue;
			int dist = this.distanceSqTo(enemy);
			if (dist <= -1) continue;
			if (enemy.health <= bestHealth) continue;
			bestHealth = enemy.health;
			bestTarget = enemy;
		}
		this.target = bestTarget;
		this.updateDirection();
	}
	public final void acquireWeakestTarget() {
		if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
			this.collectTargets();
			return;
		}
		GameManager gm = GameManager.getInstance();
		if (this.target != null && this.distanceSqTo(this.target) == -1) {
			this.target = null;
		}
		if (this.target != null && !this.target.dead) {
			return;
		}
		// Starting at Integer.MAX_VALUE lets any in-range soldier win; on equal health the earlier
		// one stays.
		int bestHealth = Integer.MAX_VALUE;
		Soldier bestTarget = null;
		for (int i = 0; i < gm.soldiers.count; i++) {
			Soldier enemy = (Soldier) gm.soldiers.get(i);
			if (enemy.hidden) continue;
			int dist = this.distanceSqTo(enemy);
			if (dist <= -1) continue;
			if (enemy.health >= bestHealth) continue;
			bestHealth = enemy.health;
			bestTarget = enemy;
		}
		this.target = bestTarget;
		this.updateDirection();
	}
	public final int getX() {
		return this.bounds.x;
	}
	public final int getTopY() {
		// Types 0 and 2 report a point 20 and 30 pixels above bounds.y; every other type uses
		// bounds.y itself.
		switch (this.towerType) {
			case 0: {
				return this.bounds.y - 20;
			}
			case 2: {
				return this.bounds.y - 30;
			}
		}
		return this.bounds.y;
	}
	/**
	 * Maps an animation file and image set to the image to load. Other files have everything from
	 * the first dot stripped, and .png is added for set 0 only, so "/tower_1.anu" gives
	 * "/tower_1.png" for set 0 but "/tower_1" for set 1. A name without a dot makes substring
	 * throw, and tower_3 and tower_0 return null for sets other than 0 and 1.
	 */
	private static String resolveImagePath(String base, int index) {
		String result = null;
		if (base.equals("/effect_build.anu")) {
			result = "/effect_build.png";
		} else if (base.equals("/tower_3.anu")) {
			switch (index) {
				case 0: {
					result = "/tower_3.png";
					break;
				}
				case 1: {
					result = "/Effect_Skill_300k.png";
					break;
				}
			}
		} else if (base.equals("/tower_4.anu")) {
			result = "/tower_4.png";
		} else if (base.equals("/tower_5.anu")) {
			result = "/tower_5.png";
		} else if (base.equals("/tower_0.anu")) {
			switch (index) {
				case 0: {
					result = "/tower_0.png";
					break;
				}
				case 1: {
					result = "/Effect_newskill1.png";
					break;
				}
			}
		} else {
			result = base.substring(0, base.indexOf("."));
			switch (index) {
				case 0: {
					result = result + ".png";
				}
			}
		}
		return result;
	}
	/**
	 * ImageLoader2 callbacks: the set index picks the image file through resolveImagePath before
	 * ImageLoader loads it.
	 */
	public final Image[] loadImageRow(String animPath, int set, int tileCount) {
		animPath = Tower.resolveImagePath(animPath, set);
		return ImageLoader.loadRow(animPath);
	}
	public final Image[] loadImageSheet(String animPath, int set, int x, int y, int width, int height, int tileCount) {
		animPath = Tower.resolveImagePath(animPath, set);
		return ImageLoader.loadSheet(animPath, x, y, width, height);
	}
	private void updateDirection() {
		if (this.target == null) {
			return;
		}
		int seqCount = this.sprite.getSequenceCount();
		// With 6 to 11 sequences the sprite has one facing, so only the state sequence is
		// refreshed.
		int angles = seqCount / 6;
		if (angles == 1) {
			this.applyFrame(this.state, this.direction);
			return;
		}
		// Quadrant of the target relative to the tower, with screen y growing downward: right and
		// above gives 0, right and below 1, left and below 2, left and above 3; an equal x or y
		// keeps the previous direction.
		if (this.bounds.x < this.target.bounds.x && this.bounds.y > this.target.bounds.y) {
			this.direction = 0;
		} else if (this.bounds.x < this.target.bounds.x && this.bounds.y < this.target.bounds.y) {
			this.direction = 1;
		} else if (this.bounds.x > this.target.bounds.x && this.bounds.y < this.target.bounds.y) {
			this.direction = 2;
		} else if (this.bounds.x > this.target.bounds.x && this.bounds.y > this.target.bounds.y) {
			this.direction = 3;
		}
		this.applyFrame(this.state, this.direction);
	}
	private void applyFrame(int state, int direction) {
		// An upgrading tower shows the idle sequence.
		if (state == 2) {
			state = 0;
		}
		// Sheets with more than six sequences hold an idle and a firing sequence for each
		// direction, so direction 3 firing gives 3 * 2 + 1 = 7; smaller sheets use the state
		// alone.
		int sequence = this.sprite.getSequenceCount() > 6 ? (direction << 1) + state : state;
		if (sequence != this.sprite.sequenceIndex) {
			this.sprite.setSequence(sequence);
		}
	}
}
