/*
 * Checks, against the real resources, that each stage's wave table and map hold the rows and cells
 * the battle code reaches, that DialogBox wraps text to 156 px rows and shows three rows per page,
 * that both key layouts turn each direction key into the expected cursor step, and that the map's
 * boolean flag changes what render draws. The StageScene cell lists are pixel positions, turned
 * into cells through pixelToCell before use. The tests share two statics:
 * KeySettingScene.keyLayout, which the key test sets back to 1 at its end, and
 * BattleMap.viewX/viewY.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the battle jobs rest on: every stage's map and tables load with the cells and rows its
 * scripts touch (issue 7), the story dialog's wrapping and paging, and the key layouts' cursor
 * directions.
 */
public class BattleRulesTest {
    @BeforeClass
    public static void phone() throws Exception {
        // Runs once before any test in the class, so no test starts the phone itself.
        Phone.start();
    }

    /**
     * Turns an {x, y} pixel pair into the map's cell; the result indexes tileData, terrain and
     * extraData directly, with the column first.
     */
    private static int[] cell(BattleMap map, int[] pixel) {
        return map.pixelToCell(pixel[0], pixel[1]);
    }

    /**
     * Each pixel's cell must have tile data with at least layers entries; the fire cells need 4,
     * the other lists 1.
     */
    private static void assertTiles(BattleMap map, int[][] pixels, int layers) {
        for (int i = 0; i < pixels.length; i++) {
            int[] c = cell(map, pixels[i]);
            assertNotNull(map.tileData[c[0]][c[1]]);
            assertTrue(map.tileData[c[0]][c[1]].length >= layers);
        }
    }

    @Test
    public void mapsAndTablesHoldWhatTheScriptsTouch() throws Exception {
        // Values are 4 bytes wide; the soldier table's row count bounds column 1 of every wave
        // row, and the tower table's row count bounds every stage's unlocked tower.
        int[][] soldiers = ImageUtil.readTable(this, "/0.soldier", 4);
        int[][] towers = ImageUtil.readTable(this, "/0.tower", 4);
        for (int t = 0; t < Tower.unlockedTowerByStage.length; t++) {
            assertTrue(Tower.unlockedTowerByStage[t] < towers.length);
        }
        assertTrue(towers[0].length > 35);
        // Rows the StageRunner hints and Soldier scripts name, per stage.
        int[] rowsNeeded = { 6, 4, 6, 5, 8, 4, 1 };
        // Stages 0 to 6, seven in all, each indexed into rowsNeeded.
        for (int stage = 0; stage <= 6; stage++) {
            int[][] waves = ImageUtil.readTable(this, "/" + stage + ".stage", 4);
            assertTrue(waves.length >= rowsNeeded[stage]);
            for (int row = 0; row < waves.length; row++) {
                // Each wave row has exactly 7 values; column 0 must rise strictly, so two rows
                // with the same value fail, and columns 2, 4 and 5 must be above 0.
                assertEquals(7, waves[row].length);
                assertTrue(waves[row][1] < soldiers.length);
                assertTrue(waves[row][2] > 0 && waves[row][5] > 0 && waves[row][4] > 0);
                assertTrue(row == 0 || waves[row][0] > waves[row - 1][0]);
            }

            // The second argument is the flag the last test turns off and on; each map is released
            // before the next stage's is built.
            BattleMap map = new BattleMap("stage" + stage + ".map", true);
            assertTrue(map.spawnCount > 0);
            for (int i = 0; i < map.spawnCount; i++) {
                // Every spawn cell's terrain code must lie in 9..14, so a spawn that lands on any
                // other terrain fails here.
                int terrain = map.terrain[map.spawnCells[i][0]][map.spawnCells[i][1]];
                assertTrue(terrain >= 9 && terrain <= 14);
            }
            // The intro pans over the first spawn, the special cell and the start cell.
            assertEquals(15, map.terrain[map.specialCells[0][0]][map.specialCells[0][1]]);
            assertEquals(16, map.terrain[map.startCell[0]][map.startCell[1]]);
            map.release();
        }

        // Each StageScene list is checked only on its own stage's map; light cells on stage 0 also
        // need extra data.
        BattleMap map = new BattleMap("stage0.map", true);
        assertTiles(map, StageScene.lightCells, 1);
        for (int i = 0; i < StageScene.lightCells.length; i++) {
            int[] c = cell(map, StageScene.lightCells[i]);
            assertNotNull(map.extraData[c[0]][c[1]]);
        }
        map = new BattleMap("stage1.map", true);
        assertTiles(map, StageScene.initCells, 1);
        // spawnCells must have a free slot for every init cell: 3 spawns and 2 init cells need a
        // length of at least 5.
        assertTrue(map.spawnCount + StageScene.initCells.length <= map.spawnCells.length);
        map = new BattleMap("stage2.map", true);
        assertTiles(map, StageScene.fireCells, 4);
        map = new BattleMap("stage4.map", true);
        // Each remove cell must match exactly one spawn, and no spawn of stage 4 may sit in column
        // 0 or row 0.
        for (int k = 0; k < StageScene.removeCells.length; k++) {
            int[] c = cell(map, StageScene.removeCells[k]);
            int found = 0;
            for (int i = 0; i < map.spawnCount; i++) {
                assertTrue(map.spawnCells[i][0] != 0 && map.spawnCells[i][1] != 0);
                if (map.spawnCells[i][0] == c[0] && map.spawnCells[i][1] == c[1]) {
                    found++;
                }
            }
            assertEquals(1, found);
        }
        map = new BattleMap("stage5.map", true);
        assertTiles(map, StageScene.trapCells, 1);
        map.release();
    }

    @Test
    public void dialogWrapsToTheBoxAndPagesByThreeRows() throws Exception {
        // Text for four to five full rows of the 156 px box.
        StringBuffer text = new StringBuffer();
        // Words are added until the text is at least 156 × 4 + 80 = 704 px wide, past four full
        // rows, so the wrap must give exactly five rows.
        for (int i = 0; DefaultFont.font.stringWidth(text.toString()) < 156 * 4 + 80; i++) {
            text.append("word").append(i).append(' ');
        }
        String longText = text.toString();
        DialogBox dialog = new DialogBox();
        assertTrue(dialog.isFinished());
        dialog.add("A", longText, null);
        dialog.add("B", "short", null);
        String[] rows = (String[]) Phone.field(DialogBox.class, "rows").get(dialog);
        assertTrue(rows.length + " rows", rows.length == 5);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            assertTrue(DefaultFont.font.stringWidth(rows[i]) <= 156);
            joined.append(rows[i]);
        }
        // Joining the rows gives back the text exactly, so wrapping drops no character, spaces
        // included.
        assertEquals(longText, joined.toString());

        // Only select and the soft keys turn the page: the second page of A, then B.
        assertTrue(dialog.handleKey(Phone.DOWN));
        assertEquals(0, Phone.field(DialogBox.class, "page").getInt(dialog));
        assertTrue(dialog.handleKey(Phone.SELECT));
        assertEquals(1, Phone.field(DialogBox.class, "page").getInt(dialog));
        assertFalse(dialog.isFinished());
        assertTrue(dialog.handleKey(Phone.LEFT_SOFT));
        assertEquals(1, Phone.field(DialogBox.class, "line").getInt(dialog));
        assertArrayEquals(new String[] { "short" }, (String[]) Phone.field(DialogBox.class, "rows").get(dialog));
        assertTrue(dialog.isFinished());
        assertFalse(dialog.handleKey(Phone.SELECT));
    }

    @Test
    public void keyLayoutsTurnTheCursorDirections() throws Exception {
        BattleMap map = new BattleMap("stage1.map", true);
        // Each direction key is paired with the keypad code of 2, 6, 8 or 4; k / 2 gives both keys
        // of a pair the same expected cell.
        int[] keys = { Phone.UP, 50, Phone.RIGHT, 54, Phone.DOWN, 56, Phone.LEFT, 52 };
        // From (10, 6): north-east (9, 7), south-east (11, 7), south-west (11, 6), north-west (9, 6).
        int[][] layout1 = { { 9, 7 }, { 11, 7 }, { 11, 6 }, { 9, 6 } };
        // Layout 2 sends each key where layout 1 sends the key before it in UP, RIGHT, DOWN, LEFT
        // order, with UP taking LEFT's north-west step.
        int[][] layout2 = { { 9, 6 }, { 9, 7 }, { 11, 7 }, { 11, 6 } };
        for (int layout = 1; layout <= 2; layout++) {
            KeySettingScene.keyLayout = layout;
            for (int k = 0; k < keys.length; k++) {
                // The cursor goes back to (10, 6) before every press so each step starts from the
                // same cell.
                map.moveCursor(10, 6);
                assertTrue(map.handleKey(keys[k]));
                assertArrayEquals((layout == 1 ? layout1 : layout2)[k / 2], map.getCursorCell());
            }
        }
        // At the map's edge the cursor stays: a step north from column 0 or a step north-west
        // from row 0 of an odd column goes to no cell.
        int found = 0;
        // keyLayout is still 2 here, the last value the loop set; found stops each search at its
        // first usable cell, and both searches must find one.
        for (int r = 0; r < map.tileData[0].length && found == 0; r++) {
            if (map.tileData[0][r] != null) {
                map.moveCursor(0, r);
                map.handleKey(Phone.UP);
                assertArrayEquals(new int[] { 0, r }, map.getCursorCell());
                found++;
            }
        }
        // Only odd columns are tried, starting at 1.
        for (int c = 1; c < map.tileData.length && found == 1; c += 2) {
            if (map.tileData[c][0] != null) {
                map.moveCursor(c, 0);
                map.handleKey(Phone.LEFT);
                assertArrayEquals(new int[] { c, 0 }, map.getCursorCell());
                found++;
            }
        }
        assertEquals(2, found);
        // Puts the shared static back to layout 1 for tests that run after this one.
        KeySettingScene.keyLayout = 1;
        map.release();
    }

    @Test
    public void skillEffectIsDrawnOnlyWhenAsked() throws Exception {
        // One full 176 × 208 screen rendered with the flag off, one with it on.
        int[][] screens = new int[2][176 * 208];
        for (int i = 0; i < 2; i++) {
            BattleMap map = new BattleMap("stage1.map", i == 1);
            int[] spawn = map.cellToPixel(map.spawnCells[0][0], map.spawnCells[0][1]);
            // Centres the view on the first spawn: a spawn at pixel (300, 200) gives viewX 212 and
            // viewY 96.
            BattleMap.viewX = spawn[0] - 88;
            BattleMap.viewY = spawn[1] - 104;
            Image screen = Image.createImage(176, 208);
            map.render(screen.getGraphics());
            screen.getRGB(screens[i], 0, 176, 0, 0, 176, 208);
            map.release();
        }
        // Only a difference somewhere is required; which pixels differ is not checked.
        assertFalse(Arrays.equals(screens[0], screens[1]));
    }
}
