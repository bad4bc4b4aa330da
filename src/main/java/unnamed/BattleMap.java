/*
 * Loads a hex map with staggered rows from a binary resource, keeps its per-cell tile stacks,
 * overlays and terrain codes, and draws them for a 176x208 screen. Map tiles are painted into an
 * off-screen buffer, which render repaints in full only when dirty is set. The cursor, targets,
 * skill effects and unit range are drawn straight to the screen on top of it each frame. Scrolling
 * goes through scrollTo, which sets a target, and render, which eases the shared static viewX and
 * viewY toward it. Key presses move the cursor one hex diagonally, and keepCursorInView pushes the
 * scroll target when the cursor nears an edge.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap {
    private static int moveStep; // scroll step in pixels (four half cell widths)
    private Image tilesetImage;
    private Image overlayImage;
    private Image cursorRectImage;
    private Image cursorSwordImage;
    /**
     * Static, so each new map replaces it for every user and release clears it for all.
     */
    public static Image effectImage;
    /**
     * Off-screen 176x208 image holding the drawn map tiles; render copies it to the screen every
     * frame.
     */
    private Image buffer;
    private int tileWidth;
    private int tileHeight;
    private int mapWidth;
    private int mapHeight;
    public int halfCellWidth;//For computing how big a hex block is
    public int cellHeight;//For computing how big a hex block is
    /**
     * Terrain code per cell, -1 where the file has no cell. Codes 9 to 14 mark spawn cells, 15 the
     * cells kept in specialCells and 16 the start cell; canMoveBetween gives codes 2 to 8 their
     * movement meaning.
     */
    public byte[][] terrain;
    /**
     * Per cell, tile-sheet indices from the base layer upward; a -1 entry is an empty layer and a
     * null array means no cell at all.
     */
    public byte[][][] tileData;//Hexes
    /**
     * Per cell overlay entries, each an index into regions; null when the cell has none.
     */
    public byte[][][] extraData;//Overlay
    /**
     * Fixed at four slots filled in file order; unused slots stay {0,0}.
     */
    public int[][] spawnCells;
    /**
     * Two slots for cells with terrain code 15, drawn as targets when showTargets is set.
     */
    public int[][] specialCells;
    /**
     * Row/column pairs drawn with the second colour set; null draws nothing.
     */
    public int[][] highlightCells;
    /**
     * Cell with terrain code 16, or {0,0} if the map has none; the cursor starts here.
     */
    public int[] startCell;
    private int targetX; // destination X when smoothly scrolling (pixels)
    private int targetY; // destination Y when smoothly scrolling (pixels)
    /**
     * Buffer column, from 0 to 176, that matches the view's left edge after the constructor's
     * ring-style strip update.
     */
    private int wrapX;
    /**
     * Buffer row, from 0 to 208, that matches the view's top edge in the same way.
     */
    private int wrapY;
    /**
     * View position the buffer contents were last drawn for; the next strip update draws only what
     * changed since then.
     */
    private int lastViewX;
    private int lastViewY;
    private int cursorRow;//First index (row) of the cell the cursor is on
    private int cursorCol;//Second index (column) of the cell the cursor is on
    /**
     * Width and height of one cursor frame; the rect cursor image holds two frames stacked
     * vertically.
     */
    private int cursorWidth;
    private int cursorHeight;
    private String tilesetName;
    private String overlayName;
    private int colCount;// count of columns (hex tiles across)
    private int rowCount;// count of rows (hex tiles down)
    private int sheetRows;// rows in the tileset sheet
    private int sheetCols;// cols of tileset sheet
    /**
     * Pixel rise of each stacked layer above the one below it.
     */
    private int heightOffset;
    private int[][] regions; // each region defined {x,y,w,h}
    /**
     * Top-left corner of the visible area in map pixels, static and shared by every map;
     * subtracting it turns map pixels into screen pixels.
     */
    public static int viewX;
    public static int viewY;
    /**
     * True while render is still easing the view toward the scroll target.
     */
    public static boolean viewMoving;
    /**
     * Incremented once per render; drives the sword bounce, the cursor frame swap and the target
     * colour cycle.
     */
    private int frame;
    private boolean cursorVisible;
    /**
     * When true, the next render repaints the whole buffer.
     */
    boolean dirty;
    private boolean hasSkillEffect;
    public int spawnCount;
    /**
     * When true, render draws the specialCells targets.
     */
    private boolean showTargets;
    static {
        viewX = 0;
        viewY = 0;
        viewMoving = false;
        moveStep = 0;
    }

    
    /**
     * Loads the map data, then the images, places the cursor on the start cell and fills the
     * buffer for the current view.
     */
    public BattleMap(String path, boolean hasSkillEffect) {
        spawnCells = new int[4][2];
        specialCells = new int[2][2];
        startCell = new int[2];
        cursorVisible = true;
        dirty = true;
        this.spawnCount = 0;
        this.hasSkillEffect = hasSkillEffect;
        this.showTargets = true;
        // Must run before the images load, since the tileset and overlay names and the sheet size
        // come from the file.
        loadMap(path);
        try {
            this.tilesetImage = ImageUtil.loadImage("/" + this.tilesetName);
            this.overlayImage = ImageUtil.loadImage("/" + this.overlayName);
            this.cursorRectImage = ImageUtil.loadImage("/g_cursor_rect.png");
            this.cursorSwordImage = ImageUtil.loadImage("/g_cursor_sword.png");
            effectImage = ImageUtil.loadImage("/Effect_Skill_300k.png");
            // Tile size is the sheet size split evenly; e.g. a 256-wide sheet with 8 columns gives
            // 32-pixel tiles.
            this.tileWidth = this.tilesetImage.getWidth() / this.sheetCols;
            this.tileHeight = this.tilesetImage.getHeight() / this.sheetRows;
            this.buffer = Image.createImage(176, 208);
            this.cursorWidth = this.cursorRectImage.getWidth();
            this.cursorHeight = this.cursorRectImage.getHeight() / 2;
            System.gc();
        }
        catch (Exception ex) {
            // If any load fails, the trace is printed and construction goes on; fields after the
            // failing step keep their defaults.
            ex.printStackTrace();
        }
        // Returns at once when startCell is {0,0}, since the cursor already starts at row 0,
        // column 0.
        moveCursor(this.startCell[0], this.startCell[1]);
        // Cleared so the first render does not repaint what is drawn below; it turns true again
        // only if a move larger than the screen is cut short.
        this.dirty = false;
        final Graphics graphics = this.buffer.getGraphics();
        graphics.setColor(0x3D405E);
        // wrapX is 0 on a fresh object, so this branch depends only on the static view being at
        // the origin, as release leaves it; then the whole buffer is filled and drawn in one pass.
        if (this.wrapX == 0 && viewX == 0 && viewY == 0) {
            graphics.fillRect(0, 0, 176, 208);
            this.drawLayer(graphics, 0, 0, 0, 0, 176, 208);
            return;
        }
        // Otherwise only the part exposed since lastViewX/lastViewY is drawn, treating the buffer
        // as a ring. A move wider than the buffer is first cut to one buffer's span, and the real
        // position is saved so it can be restored afterwards.
        int savedViewX = 0;
        if (viewX - this.lastViewX + this.wrapX > 176) {
            savedViewX = viewX;
            viewX = 176 - this.wrapX + this.lastViewX;
        }
        else if (this.lastViewX - viewX > this.wrapX) {
            savedViewX = viewX;
            viewX = this.lastViewX - this.wrapX;
        }
        int savedViewY = 0;
        if (viewY - this.lastViewY + this.wrapY > 208) {
            savedViewY = viewY;
            viewY = 208 - this.wrapY + this.lastViewY;
        }
        else if (this.lastViewY - viewY > this.wrapY) {
            savedViewY = viewY;
            viewY = this.lastViewY - this.wrapY;
        }
        // Example: wrapX 30 and a move of 20 to the right give stripX 30, a 20-wide strip and a
        // new wrap of 50; a move of 20 to the left from wrap 0 gives stripX 156 and a new wrap of
        // 156.
        final int deltaX = viewX - this.lastViewX;
        final int deltaY = viewY - this.lastViewY;
        int stripX;
        if (deltaX > 0) {
            stripX = this.wrapX;
        }
        else {
            stripX = (this.wrapX + deltaX + 176) % 176;
        }
        int stripY;
        if (deltaY > 0) {
            stripY = this.wrapY;
        }
        else {
            stripY = (this.wrapY + deltaY + 208) % 208;
        }
        final int stripWidth = Math.abs(viewX - this.lastViewX);
        final int stripHeight = Math.abs(viewY - this.lastViewY);
        // Adding 176 before the remainder keeps the result non-negative for leftward moves.
        int newWrapX = (this.wrapX + deltaX + 176) % 176;
        int newWrapY = (this.wrapY + deltaY + 208) % 208;
        // Clears the exposed column strip and row band to the background colour before drawing
        // into them.
        graphics.fillRect(stripX, 0, stripWidth, 208);
        graphics.fillRect(0, stripY, 176, stripHeight);
        // Moving right, the new columns start at the old right edge, lastViewX + 176; moving left,
        // they start at the new viewX.
        int sourceX = viewX + 176 - deltaX;
        if (deltaX < 0) {
            sourceX = viewX;
        }
        // The strip is drawn in two parts because the buffer wraps vertically: buffer rows from
        // newWrapY down hold map rows from viewY, and rows above newWrapY hold the bottom of the
        // view.
        this.drawLayer(graphics, stripX, 0, sourceX, viewY + 208 - newWrapY, stripWidth, newWrapY);
        this.drawLayer(graphics, stripX, newWrapY, sourceX, viewY, stripWidth, 208 - newWrapY);
        // Moving down, the new band sits at the old wrapY and shows map rows from lastViewY + 208;
        // moving up, it sits at newWrapY and shows rows from viewY.
        int bandY = (newWrapY - deltaY + 208) % 208;
        int sourceY = viewY + 208 - stripHeight;
        if (deltaY < 0) {
            bandY = newWrapY;
            sourceY = viewY;
        }
        // Moving right, the left part stops where the strip just drawn begins; e.g. newWrapX 50
        // and deltaX 20 give 30, so buffer columns 30 to 49 are not drawn twice.
        int leftWidth = newWrapX - deltaX;
        if (deltaX < 0) {
            leftWidth = newWrapX;
        }
        // The band is split at newWrapX the same way: columns left of it show the right end of the
        // view, and columns from it onward show the view from viewX.
        this.drawLayer(graphics, 0, bandY, viewX + 176 - newWrapX, sourceY, leftWidth, stripHeight);
        this.drawLayer(graphics, newWrapX, bandY, viewX, sourceY, 176 - newWrapX, stripHeight);
        this.lastViewX = viewX;
        this.lastViewY = viewY;
        // After a cut-short move the real view is restored, the wrap is reset to the edge the move
        // was heading for, and dirty makes the next render repaint everything.
        if (savedViewX != 0) {
            viewX = savedViewX;
            if (deltaX > 0) {
                newWrapX = 0;
            }
            else {
                newWrapX = 176;
            }
            this.dirty = true;
        }
        if (savedViewY != 0) {
            viewY = savedViewY;
            if (deltaY > 0) {
                newWrapY = 0;
            }
            else {
                newWrapY = 208;
            }
            this.dirty = true;
        }
        this.wrapX = newWrapX;
        this.wrapY = newWrapY;
    }
    
    /**
     * Reads fields in fixed order: tileset name, sheet columns and rows, map columns and rows,
     * half cell width, cell height, layer height, overlay name, region count with four ints per
     * region, then one record per cell in row-major order.
     */
    private void loadMap(final String path) {
        // A path without a leading slash gets one.
        byte[] data = path.startsWith("/") ? ImageUtil.readResource(this, path) : ImageUtil.readResource(this, "/" + path);
        final ByteReader byteReader = new ByteReader(data);
        this.tilesetName = byteReader.readString();
        this.sheetCols = byteReader.readInt(4);
        this.sheetRows = byteReader.readInt(4);
        this.colCount = byteReader.readInt(4);
        this.rowCount = byteReader.readInt(4);
        this.halfCellWidth = byteReader.readInt(4);
        this.cellHeight = byteReader.readInt(4);
        // Example: halfCellWidth 12 gives a scroll step of 48 pixels.
        moveStep = this.halfCellWidth << 2;
        // Multiplication binds before the shift, so this is colCount * halfCellWidth * 2; 10
        // columns of half width 12 give 240.
        this.mapWidth = this.colCount * this.halfCellWidth << 1;
        this.mapHeight = this.rowCount * this.cellHeight;
        this.heightOffset = byteReader.readInt(4);
        this.overlayName = byteReader.readString();
        final int regionCount = byteReader.readInt(4);
        this.regions = new int[regionCount][];
        for (int i = 0; i < regionCount; ++i) {
            this.regions[i] = new int[4];
            this.regions[i][0] = byteReader.readInt(4);
            this.regions[i][1] = byteReader.readInt(4);
            this.regions[i][2] = byteReader.readInt(4);
            this.regions[i][3] = byteReader.readInt(4);
        }
        int specialIndex = 0;
        this.tileData = new byte[this.rowCount][this.colCount][];
        this.extraData = new byte[this.rowCount][this.colCount][];
        this.terrain = new byte[this.rowCount][this.colCount];
        fillEmpty(this.terrain, (byte)(-1));
        for (int row = 0; row < this.rowCount; ++row) {
            for (int col = 0; col < this.colCount; ++col) {
                final int layerCount;
                // A count of 0 means no cell: tileData and extraData stay null and terrain stays
                // -1. Otherwise the record holds that many layer bytes, then an overlay count byte
                // with its bytes, then one terrain byte.
                if ((layerCount = byteReader.readInt(1)) != 0) {
                    this.tileData[row][col] = byteReader.readBytes(layerCount);
                    final byte overlayCount;
                    // After the byte cast, only counts from 1 to 127 read overlay bytes.
                    if ((overlayCount = (byte)byteReader.readInt(1)) > 0) {
                        this.extraData[row][col] = new byte[overlayCount];
                        for (int l = 0; l < overlayCount; ++l) {
                            this.extraData[row][col][l] = (byte)byteReader.readInt(1);
                        }
                    }
                    this.terrain[row][col] = (byte)byteReader.readInt(1);
                    // A map may hold at most four spawn cells and two code-15 cells, the sizes of
                    // spawnCells and specialCells; a later code-16 cell replaces an earlier start
                    // cell.
                    if (this.terrain[row][col] >= 9 && this.terrain[row][col] <= 14) {
                        this.spawnCells[this.spawnCount][0] = row;
                        this.spawnCells[this.spawnCount++][1] = col;
                    }
                    else if (this.terrain[row][col] == 16) {
                        this.startCell[0] = row;
                        this.startCell[1] = col;
                    }
                    else if (this.terrain[row][col] == 15) {
                        this.specialCells[specialIndex][0] = row;
                        this.specialCells[specialIndex++][1] = col;
                    }
                }
            }
        }
    }
    
    /**
     * Writes -1 into every cell of every row; loadMap relies on this to mark cells absent from the
     * file.
     */
    private static void fillEmpty(final byte[][] grid, final byte value) {
        for (int i = 0; i < grid.length; ++i) {
            for (int j = 0; j < grid[i].length; ++j) {
                grid[i][j] = -1;
            }
        }
    }
    /**
     * Each call advances the frame, eases the view, repaints the buffer if dirty, then draws the
     * buffer and the per-frame overlays on top.
     */
    public final void render(final Graphics graphics) {
        ++this.frame;
        boolean moving = false;
        // Each axis moves on its own: a full moveStep while two or more steps away, half the
        // remaining distance while between one and two steps away, and straight to the target
        // within one step. With moveStep 48 and 150 to go, the moves are 48, 48, 27 and 27.
        if (BattleMap.viewX != this.targetX || BattleMap.viewY != this.targetY) {
            moving = true;
            final int directionX = (this.targetX > BattleMap.viewX) ? 1 : -1;
            if (BattleMap.viewX != this.targetX) {
                if (Math.abs(this.targetX - BattleMap.viewX) < (moveStep << 1)) {
                    if (Math.abs(this.targetX - BattleMap.viewX) > moveStep) {
                        BattleMap.viewX += directionX * (Math.abs(this.targetX - BattleMap.viewX) / 2);
                    }
                    else {
                        BattleMap.viewX = this.targetX;
                    }
                    this.dirty = true;
                }
                else {
                    BattleMap.viewX += directionX * moveStep;
                    this.dirty = true;
                }
            }
            final int directionY = (this.targetY > BattleMap.viewY) ? 1 : -1;
            if (BattleMap.viewY != this.targetY) {
                if (Math.abs(this.targetY - BattleMap.viewY) < (moveStep << 1)) {
                    if (Math.abs(this.targetY - BattleMap.viewY) > moveStep) {
                        BattleMap.viewY += directionY * (Math.abs(this.targetY - BattleMap.viewY) / 2);
                    }
                    else {
                        BattleMap.viewY = this.targetY;
                    }
                    this.dirty = true;
                }
                else {
                    BattleMap.viewY += directionY * moveStep;
                    this.dirty = true;
                }
            }
        }
        // It stays true on the frame the view lands on the target and turns false on the next one.
        BattleMap.viewMoving = moving;
        if (this.dirty) {
            this.dirty = false;
            // Full repaint: every cell is drawn in row order, so later rows cover earlier ones,
            // with the same layering as drawLayer.
            final Graphics bufferGraphics = this.buffer.getGraphics();
            bufferGraphics.setColor(0x3D405E);
            bufferGraphics.fillRect(0, 0, 176, 208);
            for (int row = 0; row < this.tileData.length; ++row) {
                for (int col = 0; col < this.tileData[row].length; ++col) {
                    if (this.tileData[row][col] != null) {
                        final int[] pixel = this.cellToPixel(row, col);
                        final int x = pixel[0] - BattleMap.viewX;
                        final int y = pixel[1] - BattleMap.viewY;
                        if (this.tileData[row][col][0] != -1) {
                            // Cells more than about a cell outside the screen are skipped; this
                            // test runs only when the base layer is present.
                            if (x < -(this.halfCellWidth << 1) || x > 176 + this.halfCellWidth || y < -this.cellHeight || y > 208 + this.cellHeight) {
                                continue;
                            }
                            // Tile index to sheet cell: column = index % sheetCols, row = index /
                            // sheetCols. Example: with 8 columns, index 19 is column 3, row 2.
                            ImageUtil.drawRegion(bufferGraphics, x, y - this.heightOffset, this.tilesetImage, this.tileData[row][col][0] % this.sheetCols * this.tileWidth, this.tileData[row][col][0] / this.sheetCols * this.tileHeight, this.tileWidth, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
                        }

                        // Layer l is raised by heightOffset * (l + 1); with heightOffset 8 the
                        // base sits at y - 8, layer 1 at y - 16 and layer 2 at y - 24.
                        for (int l = 1; l < this.tileData[row][col].length; ++l) {
                            final byte tile;
                            if ((tile = this.tileData[row][col][l]) != -1) {
                                ImageUtil.drawRegion(bufferGraphics, x, y - this.heightOffset * l - this.heightOffset, this.tilesetImage, tile % this.sheetCols * this.tileWidth, tile / this.sheetCols * this.tileHeight, this.tileWidth, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        if (this.extraData[row][col] != null) {
                            // The overlay drops by the height of the layers above the base. Only
                            // the first overlay entry is drawn, and its value indexes regions.
                            final int stackHeight = (this.tileData[row][col].length - 1) * this.heightOffset;
                            ImageUtil.drawRegion(bufferGraphics, x, y + this.cellHeight - stackHeight, this.overlayImage, this.regions[this.extraData[row][col][0]][0], this.regions[this.extraData[row][col][0]][1], this.regions[this.extraData[row][col][0]][2], this.regions[this.extraData[row][col][0]][3], Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
            }
        }
        
        // Anchored at the bottom left, drawing at y 208 covers screen rows 0..207. This happens
        // every frame, dirty or not.
        graphics.drawImage(this.buffer, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        
        // Draws a fixed 35x24 part of effectImage centred on the first spawn cell. It is drawn on
        // the third slot only when both its row and column are nonzero, since unused slots hold
        // {0,0}.
        if (this.hasSkillEffect) {
            int[] cell = this.cellToPixel(spawnCells[0][0], spawnCells[0][1]);
            ImageUtil.drawRegion(graphics, cell[0] - viewX, cell[1] - viewY, effectImage, 37, 44, 35, 24, Graphics.HCENTER | Graphics.VCENTER);
            if (spawnCells[2][0] != 0 && spawnCells[2][1] != 0) {
                cell = cellToPixel(spawnCells[2][0], spawnCells[2][1]);
                ImageUtil.drawRegion(graphics, cell[0] - viewX, cell[1] - viewY, effectImage, 37, 44, 35, 24, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        
        // Both specialCells slots are drawn with colour set 2; highlightCells use set 1.
        if (this.showTargets) {
            for (int m = 0; m < this.specialCells.length; ++m) {
                drawTarget(graphics, this.specialCells[m][0], this.specialCells[m][1], 2);
            }
        }
        if (this.highlightCells != null) {
            for (int m = 0; m < this.highlightCells.length; ++m) {
                drawTarget(graphics, this.highlightCells[m][0], this.highlightCells[m][1], 1);
            }
        }

        // A unit under the cursor shows its range, and the sword cursor below is then left out.
        final Tower unitAtCursor;
        if ((unitAtCursor = getUnitAtCursor()) != null) {
            unitAtCursor.drawRange(graphics);
        }
        
        if (this.cursorVisible && BattleMap.getUnitAtCursor() == null) {
            final int[] cursorPixel = this.getCursorPixel();
            // Raises the cursor to the top of the cell's stack; an empty stack gives -1 and lowers
            // it by one heightOffset.
            final int lift = this.getTopLayerAtCursor() * this.heightOffset;
            // As frame % 20 goes from 0 to 5, the bounce rises from 30 to 35; it then falls by one
            // per frame to 21 at 19, before going back to 30.
            final int bounce = 30 + (5 - Math.abs(this.frame % 20 - 5));
            graphics.drawImage(this.cursorSwordImage, cursorPixel[0] - BattleMap.viewX, cursorPixel[1] - BattleMap.viewY - lift - bounce, Graphics.HCENTER | Graphics.VCENTER);
            // the cursor frame alternates every four ticks
            int cursorFrame = 0;
            if (this.frame / 4 % 2 == 0) {
                cursorFrame = 1;
            }
            // Frames 0 to 3 of every 8 show the lower half of the image (cursorFrame 1), and
            // frames 4 to 7 show the upper half.
            ImageUtil.drawRegion(graphics, cursorPixel[0] - BattleMap.viewX, cursorPixel[1] - BattleMap.viewY - lift - 1, this.cursorRectImage, 0, this.cursorHeight * cursorFrame, this.cursorWidth, this.cursorHeight, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Every entry in GameManager's towers is cast to Tower. A unit can cover several cells
     * through gridX/gridY, and the first unit covering the cursor cell wins.
     */
    public static Tower getUnitAtCursor() {
        GameManager gameManager;
        // Returns null before any GameManager exists.
        if ((gameManager = GameManager.instance) == null) {
            return null;
        }
        for (int i = 0; i < gameManager.towers.count; ++i) {
            final Tower unit = (Tower)gameManager.towers.get(i);
            // The cursor cell comes from the map held by GameManager rather than from an instance,
            // and is fetched again for each unit.
            final int[] cursorCell = GameManager.getInstance().map.getCursorCell();
            for (int j = 0; j < unit.gridX.length; ++j) {
                if (cursorCell[0] == unit.gridX[j] && cursorCell[1] == unit.gridY[j]) {
                    return unit;
                }
            }
        }
        return null;
    }
    
    /**
     * Draws an animated diamond 28 pixels wide and 14 tall at the cell centre, raised to the top
     * of its layer stack, in one of three colour sets chosen by colorSet.
     */
    private void drawTarget(final Graphics graphics, final int row, final int col, final int colorSet) {
        final int[][] colors = { { 15369472, 16764006, 16772546, 16777215 }, { 2325229, 8102655, 13294335, 16777215 }, { 15873100, 16746888, 16764108, 16777215 } };
        final int[] center = this.cellToPixel(row, col);
        final int topLayer = this.getTopLayer(row, col);
        center[1] = center[1] - topLayer * this.heightOffset;
        center[0] -= BattleMap.viewX;
        center[1] -= BattleMap.viewY;
        // colors.length is 3, the number of sets, so the centre line always uses entry 1 of the
        // chosen set.
        graphics.setColor(colors[colorSet][colors.length / 2]);
        graphics.drawLine(center[0] - 14, center[1], center[0] + 14, center[1]);
        // colors.length << 1 gives 6 passes. Each pass draws four lines from a point on the
        // horizontal axis to one on the vertical axis, shrinking from the outer edge (i = 0: 14
        // left to 7 up) to an inner diamond (i = 5: 4 left to 2 up).
        for (int i = 0; i < colors.length << 1; ++i) {
            // Passes share a colour in pairs through i / 2, and frame / 4 shifts the colours
            // across the rings every four frames; the index stays in 0 to 2.
            final int colorIndex = (this.frame / 4 + i / 2) % colors.length;
            graphics.setColor(colors[colorSet][colorIndex]);
            graphics.drawLine(center[0] - 14 + (i << 1), center[1], center[0], center[1] - 7 + i);
            graphics.drawLine(center[0] - 14 + (i << 1), center[1], center[0], center[1] + 7 - i);
            graphics.drawLine(center[0] + 14 - (i << 1), center[1], center[0], center[1] - 7 + i);
            graphics.drawLine(center[0] + 14 - (i << 1), center[1], center[0], center[1] + 7 - i);
        }
    }
    
    public final void setCursorVisible(final boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }
    
    /**
     * Draws the map area whose top-left is (sourceX, sourceY) in map pixels into the rectangle of
     * width by height at (destX, destY), clipped to that rectangle.
     */
    private void drawLayer(final Graphics graphics, final int destX, final int destY, final int sourceX, final int sourceY, final int width, final int height) {
        graphics.setClip(destX, destY, width, height);
        final int firstCol = sourceX / (this.halfCellWidth << 1);
        final int firstRow = sourceY / this.cellHeight;
        // Two extra columns and one extra row cover partial cells at the edges; 5 * heightOffset /
        // cellHeight more rows cover raised tiles from lower rows. Example: height 208, cellHeight
        // 16 and heightOffset 8 give 13 + 1 + 2 = 16 rows.
        final int colsToDraw = width / (this.halfCellWidth << 1) + 2;
        final int rowsToDraw = height / this.cellHeight + 1 + 5 * this.heightOffset / this.cellHeight;
        for (int i = 0; i < rowsToDraw; ++i) {
            for (int j = 0; j < colsToDraw; ++j) {
                final int col = j + firstCol;
                final int row = i + firstRow;
                final int[] pixel = this.cellToPixel(row, col);
                final int x = pixel[0] - sourceX + destX;
                final int y = pixel[1] - sourceY + destY;
                // Indices past the map in any direction are skipped here, so the loops may run
                // over the map edge.
                if (col >= 0 && row >= 0 && row < this.tileData.length && col < this.tileData[row].length && this.tileData[row][col] != null) {
                    if (this.tileData[row][col][0] != -1) {
                        // The cull margin is wider than render's: five half cells to the right and
                        // five cells below.
                        if (x < -(this.halfCellWidth << 1) || x > 176 + this.halfCellWidth * 5 || y < -this.cellHeight || y > 208 + this.cellHeight * 5) {
                            continue;
                        }
                        ImageUtil.drawRegion(graphics, x, y - this.heightOffset, this.tilesetImage, this.tileData[row][col][0] % this.sheetCols * this.tileWidth, this.tileData[row][col][0] / this.sheetCols * this.tileHeight, this.tileWidth, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
                    }

                    for (int k = 1; k < this.tileData[row][col].length; ++k) {
                        final byte tile;
                        if ((tile = this.tileData[row][col][k]) != -1) {
                            ImageUtil.drawRegion(graphics, x, y - this.heightOffset * k - this.heightOffset, this.tilesetImage, tile % this.sheetCols * this.tileWidth, tile / this.sheetCols * this.tileHeight, this.tileWidth, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (this.extraData[row][col] != null) {
                        ImageUtil.drawRegion(graphics, x, y + this.cellHeight - (this.tileData[row][col].length - 1) * this.heightOffset, this.overlayImage, this.regions[this.extraData[row][col][0]][0], this.regions[this.extraData[row][col][0]][1], this.regions[this.extraData[row][col][0]][2], this.regions[this.extraData[row][col][0]][3], Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
        }
        
        // Resets the clip to the full screen, so later drawing on the same Graphics is not cut to
        // this rectangle.
        graphics.setClip(0, 0, 176, 208);
    }
    
    /**
     * If the cursor point is within moveStep / 4 (one halfCellWidth, e.g. 12) of a screen edge,
     * the scroll target moves one moveStep that way. It builds on targetX/targetY rather than the
     * current view, so steps add up while the view is still easing; scrollTo clamps each result.
     */
    private void keepCursorInView() {
        final int[] pixel = this.cellToPixel(this.cursorRow, this.cursorCol);
        if (176 - (pixel[0] - BattleMap.viewX) < BattleMap.moveStep / 4) {
            this.scrollTo(this.targetX + BattleMap.moveStep, this.targetY, true);
        }
        if (208 - (pixel[1] - BattleMap.viewY) < BattleMap.moveStep / 4) {
            this.scrollTo(this.targetX, this.targetY + BattleMap.moveStep, true);
        }
        if (pixel[0] - BattleMap.viewX < BattleMap.moveStep / 4) {
            this.scrollTo(this.targetX - BattleMap.moveStep, this.targetY, true);
        }
        if (pixel[1] - BattleMap.viewY < BattleMap.moveStep / 4) {
            this.scrollTo(this.targetX, this.targetY - BattleMap.moveStep, true);
        }
    }
    
    /**
     * Returns the index of the highest non-empty layer, or -1 for no cell or an all-empty stack;
     * e.g. layers {5, -1, 7, -1} give 2.
     */
    public final int getTopLayer(final int row, final int col) {
        final byte[] layers;
        if ((layers = this.tileData[row][col]) == null) {
            return -1;
        }
        for (int i = layers.length - 1; i >= 0; --i) {
            if (layers[i] != -1) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Even rows are shifted right by half a cell; x serves as the horizontal centre and y as the
     * top when tiles are drawn. With halfCellWidth 12 and cellHeight 16, row 1 column 2 gives (48,
     * 16) and row 2 column 2 gives (60, 32).
     */
    public final int[] cellToPixel(final int row, final int col) {
        int offset = 0;
        if (row % 2 == 0) {
            offset = this.halfCellWidth;
        }
        final int x = offset + (this.halfCellWidth << 1) * col;
        final int y = row * this.cellHeight;
        final int[] pixel = new int[2];
        pixel[0] = x;
        pixel[1] = y;
        return pixel;
    }
    
    /**
     * Splits the point into a box halfCellWidth wide and cellHeight tall, plus an offset inside
     * that box. The parities of the box's column and row choose the diagonal test and whether the
     * result is the box's row or the next row down. Results are clamped to the last row and column
     * only.
     */
    public final int[] pixelToCell(final int x, final int y) {
        final int halfStep = x / this.halfCellWidth;
        final int band = y / this.cellHeight;
        final int offsetX = x % this.halfCellWidth;
        final int offsetY = y % this.cellHeight;
        int row = 0;
        int col = 0;
        if (band % 2 == 0 && halfStep % 2 == 0) {
            if (offsetX < offsetY * 2) {
                row = y / this.cellHeight + 1;
                col = x / (this.halfCellWidth << 1);
            }
            else {
                row = y / this.cellHeight;
                col = x / (this.halfCellWidth << 1);
            }
        }
        if (band % 2 == 0 && halfStep % 2 == 1) {
            if (this.halfCellWidth - offsetX < offsetY * 2) {
                row = y / this.cellHeight + 1;
                col = x / (this.halfCellWidth << 1) + 1;
            }
            else {
                row = y / this.cellHeight;
                col = x / (this.halfCellWidth << 1);
            }
        }
        // Example with halfCellWidth 12 and cellHeight 16: (30, 20) gives halfStep 2, band 1 and
        // offsets 6 and 4; this case applies and 12 - 6 < 8, so the result is row 2, column 1.
        if (band % 2 == 1 && halfStep % 2 == 0) {
            if (this.halfCellWidth - offsetX < offsetY * 2) {
                row = y / this.cellHeight + 1;
                col = x / (this.halfCellWidth << 1);
            }
            else {
                row = y / this.cellHeight;
                col = x / (this.halfCellWidth << 1);
            }
        }
        if (band % 2 == 1 && halfStep % 2 == 1) {
            if (offsetX < offsetY * 2) {
                row = y / this.cellHeight + 1;
                col = x / (this.halfCellWidth << 1);
            }
            else {
                row = y / this.cellHeight;
                col = x / (this.halfCellWidth << 1) + 1;
            }
        }
        if (row >= this.rowCount) {
            row = this.rowCount - 1;
        }
        if (col >= this.colCount) {
            col = this.colCount - 1;
        }
        final int[] cell = new int[2];
        cell[0] = row;
        cell[1] = col;
        return cell;
    }
    
    /**
     * Indexes directly, so a row or column outside the map throws ArrayIndexOutOfBoundsException.
     */
    public final byte getTerrain(final int row, final int col) {
        return this.terrain[row][col];
    }
    /**
     * Code 2 links to any code from 2 to 8 in either direction, and codes 3 to 8 link only to the
     * same code. A spawn code 9 to 14 leads to the code six lower (11 to 5), and any cell may
     * enter a code-15 cell. An off-map neighbour reads -1 and an unknown direction reads 0;
     * neither passes any rule.
     */
    public final boolean canMoveBetween(final int row, final int col, final int direction) {
        final byte terrain = this.getTerrain(row, col);
        final byte neighborTerrain = this.getNeighborTerrain(row, col, direction);
        if (terrain == 2 && neighborTerrain >= 2 && neighborTerrain <= 8) {
            return true;
        }
        if (neighborTerrain == 2 && terrain >= 2 && terrain <= 8) {
            return true;
        }
        if (terrain == neighborTerrain && terrain >= 3 && terrain <= 8) {
            return true;
        }
        if (terrain >= 9 && terrain <= 14 && neighborTerrain - terrain == -6) {
            return true;
        }
        if (neighborTerrain == 15) {
            return true;
        }
        return false;
    }
    /**
     * Directions 0 to 3 are the up-right, down-right, down-left and up-left neighbours, the steps
     * used by moveNorthEast, moveSouthEast, moveSouthWest and moveNorthWest. Because even rows sit
     * half a cell right, an even row's right-hand neighbours are one column over. Only the row is
     * range-checked; the column is used as computed.
     */
    public final byte getNeighborTerrain(final int row, final int col, final int direction) {
        switch (direction) {
            case 0: {
                int neighborCol = col;
                if (row % 2 == 0) {
                    ++neighborCol;
                }
                if (row - 1 >= 0 && row - 1 < this.terrain.length) {
                    return this.terrain[row - 1][neighborCol];
                }
                return -1;
            }
            case 1: {
                int neighborCol = col;
                if (row % 2 == 0) {
                    ++neighborCol;
                }
                if (row + 1 >= 0 && row + 1 < this.terrain.length) {
                    return this.terrain[row + 1][neighborCol];
                }
                return -1;
            }
            case 2: {
                int neighborCol = col;
                if (row % 2 == 1) {
                    --neighborCol;
                }
                if (row + 1 >= 0 && row + 1 < this.terrain.length) {
                    return this.terrain[row + 1][neighborCol];
                }
                return -1;
            }
            case 3: {
                int neighborCol = col;
                if (row % 2 == 1) {
                    --neighborCol;
                }
                if (row - 1 >= 0 && row - 1 < this.terrain.length) {
                    return this.terrain[row - 1][neighborCol];
                }
                return -1;
            }
            default: {
                return 0;
            }
        }
    }
    public final int getTopLayerAtCursor() {
        return this.getTopLayer(this.cursorRow, this.cursorCol);
    }
    public final int[] getCursorCell() {
        final int[] cell = new int[2];
        cell[0] = this.cursorRow;
        cell[1] = this.cursorCol;
        return cell;
    }
    public final int[] getCursorPixel() {
        return this.cellToPixel(this.cursorRow, this.cursorCol);
    }
    /**
     * Moves only onto a cell inside the map whose tileData is not null; any other target leaves
     * the cursor where it is.
     */
    public final void moveCursor(final int cursorRow, final int cursorCol) {
        if (this.cursorRow == cursorRow && this.cursorCol == cursorCol) {
            return;
        }
        // (-1, -1) puts the cursor at the middle of a screen-sized grid counted from row 0, column
        // 0, without checking the cell; e.g. cellHeight 16 and halfCellWidth 12 give row 6, column
        // 3.
        if (cursorRow == -1 && cursorCol == -1) {
            final int visibleCols = 176 / (this.halfCellWidth << 1);
            this.cursorRow = 208 / this.cellHeight / 2;
            this.cursorCol = visibleCols / 2;
            return;
        }
        if (cursorRow >= 0 && cursorCol >= 0 && cursorRow < this.tileData.length && cursorCol < this.tileData[cursorRow].length) {
            if (this.tileData[cursorRow][cursorCol] != null) {
                this.cursorRow = cursorRow;
                this.cursorCol = cursorCol;
            }
            return;
        }
    }
    /**
     * Steps to the up-right neighbour. If the cursor started on a unit and the step lands on that
     * same unit, it steps once more, so one press can carry the cursor off a unit that covers two
     * neighbouring cells.
     */
    private void moveNorthEast() {
        final Tower unitAtCursor = getUnitAtCursor();
        for (int i = 0; i < 2; ++i) {
            int nextCol = this.cursorCol;
            if (this.cursorRow % 2 == 0) {
                ++nextCol;
            }
            this.moveCursor(this.cursorRow - 1, nextCol);
            this.keepCursorInView();
            if (unitAtCursor == null || getUnitAtCursor() != unitAtCursor) {
                break;
            }
        }
    }
    /**
     * Same two-step rule as moveNorthEast, going down-left; from an odd row the step goes one
     * column back.
     */
    private void moveSouthWest() {
        final Tower unitAtCursor = getUnitAtCursor();
        for (int i = 0; i < 2; ++i) {
            int nextCol = this.cursorCol;
            if (this.cursorRow % 2 == 1) {
                --nextCol;
            }
            this.moveCursor(this.cursorRow + 1, nextCol);
            this.keepCursorInView();
            if (unitAtCursor == null || getUnitAtCursor() != unitAtCursor) {
                break;
            }
        }
    }
    
    /**
     * Same two-step rule, going up-left; from an odd row the step goes one column back.
     */
    private void moveNorthWest() {
        final Tower unitAtCursor = getUnitAtCursor();
        for (int i = 0; i < 2; ++i) {
            int nextCol = this.cursorCol;
            if (this.cursorRow % 2 == 1) {
                --nextCol;
            }
            this.moveCursor(this.cursorRow - 1, nextCol);
            this.keepCursorInView();
            if (unitAtCursor == null || getUnitAtCursor() != unitAtCursor) {
                break;
            }
        }
    }
    
    /**
     * Same two-step rule, going down-right; from an even row the step goes one column over.
     */
    private void moveSouthEast() {
        final Tower unitAtCursor = getUnitAtCursor();
        for (int i = 0; i < 2; ++i) {
            int nextCol = this.cursorCol;
            if (this.cursorRow % 2 == 0) {
                ++nextCol;
            }
            this.moveCursor(this.cursorRow + 1, nextCol);
            this.keepCursorInView();
            if (unitAtCursor == null || getUnitAtCursor() != unitAtCursor) {
                break;
            }
        }
    }
    
    /**
     * With keyLayout 1, keys 2, 6, 8 and 4 (or codes -1, -4, -2 and -3) move up-right, down-right,
     * down-left and up-left. Otherwise they move up-left, up-right, down-right and down-left.
     * Every key code returns true, handled or not.
     */
    public final boolean handleKey(final int keyCode) {
        if (KeySettingScene.keyLayout == 1) {
            switch (keyCode) {
                case -1:
                case Canvas.KEY_NUM2: {
                    this.moveNorthEast();
                    break;
                }
                case -4:
                case Canvas.KEY_NUM6: {
                    this.moveSouthEast();
                    break;
                }
                case -2:
                case Canvas.KEY_NUM8: {
                    this.moveSouthWest();
                    break;
                }
                case -3:
                case Canvas.KEY_NUM4: {
                    this.moveNorthWest();
                    break;
                }
            }
            return true;
        }
        switch (keyCode) {
            case -1:
            case Canvas.KEY_NUM2: {
                this.moveNorthWest();
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                this.moveNorthEast();
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                this.moveSouthEast();
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                this.moveSouthWest();
                break;
            }
        }
        return true;
    }
    
    /**
     * Sets only the target; render moves the view there over the following frames. With clamp set,
     * a mapWidth of 240 turns x 100 into 64; for a map narrower than 176 the first test wins and
     * the target is negative.
     */
    public final void scrollTo(final int x, final int y, final boolean clamp) {
        int clampedX = x;
        int clampedY = y;
        if (clamp) {
            if (clampedX + 176 > this.mapWidth) {
                clampedX = this.mapWidth - 176;
            }
            else if (clampedX < 0) {
                clampedX = 0;
            }
            if (clampedY + 208 > this.mapHeight) {
                clampedY = this.mapHeight - 208;
            }
            else if (clampedY < 0) {
                clampedY = 0;
            }
        }
        this.targetX = clampedX;
        this.targetY = clampedY;
    }
    /**
     * Drops the image references and returns the shared static view and this map's target to 0,
     * which lets the next constructor take its full-draw branch.
     */
    public final void release() {
        this.tilesetImage = null;
        effectImage = null;
        this.buffer = null;
        this.cursorSwordImage = null;
        this.cursorRectImage = null;
        this.targetY = 0;
        this.targetX = 0;
        BattleMap.viewY = 0;
        BattleMap.viewX = 0;
    }
    /**
     * Returns heightOffset, the pixel rise per stacked layer.
     */
    public final int getElevation() {
        return this.heightOffset;
    }
    /**
     * Returns the pixel point of each spawn cell found in the file, in file order, as given by
     * cellToPixel.
     */
    public final int[][] getSpawnPositions() {
        final int[][] positions = new int[this.spawnCount][2];
        for (int i = 0; i < this.spawnCount; ++i) {
            positions[i] = this.cellToPixel(this.spawnCells[i][0], this.spawnCells[i][1]);
        }
        return positions;
    }
}
