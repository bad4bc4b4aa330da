/*
 * Builds small resources byte by byte with DataOutputStream, writes them beside the test classes
 * and reads them back through ByteReader, ImageUtil.readTable and ImageLoader.load, pinning the
 * formats these readers expect. Two tests run LoadingScreen and SoundManager with no device: paint
 * goes to a Graphics whose calls do nothing, and the sound test rests on volume 0 never creating a
 * player. Only the scaled-sheet test starts the phone, and it draws into a real Image.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The file formats of ByteReader, ImageUtil.readTable and ImageLoader.load, and the rules of
 * LoadingScreen and SoundManager that need no device.
 */
public class CoreClassesTest {

    /** Writes a resource at the root of the test classpath, where getResourceAsStream finds it. */
    private static void writeResource(String name, byte[] data) throws IOException {
        // getResource("/unnamed") finds the package folder of the compiled tests, and its parent
        // is the classpath root, so a file written there is found as "/" + name; this needs a
        // folder on disk, not a jar.
        File root = new File(CoreClassesTest.class.getResource("/unnamed").getPath()).getParentFile();
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    @Test
    public void byteReaderReadsInMapOrder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("tiles.png");
        out.writeInt(-2);
        out.writeByte(200);
        out.write(new byte[] { 7, -1 });
        ByteReader reader = new ByteReader(bytes.toByteArray());
        assertEquals("tiles.png", reader.readString());
        assertEquals(-2, reader.readInt(4));
        assertEquals(200, reader.readInt(1));
        assertArrayEquals(new byte[] { 7, -1 }, reader.readBytes(2));
    }

    @Test
    public void readTableGivesRowsOfSignedInts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(3);
        int[] values = { 1, -2, 3, 4, 5, 70000 };
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        writeResource("core_test.tab", bytes.toByteArray());
        int[][] table = ImageUtil.readTable(this, "/core_test.tab", 4);
        assertEquals(2, table.length);
        assertArrayEquals(new int[] { 1, -2, 3 }, table[0]);
        assertArrayEquals(new int[] { 4, 5, 70000 }, table[1]);
    }

    @Test
    public void loadFillsTheTablesAnimatedSpriteReads() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        short[][] shortBlocks = {
            { 1, 0, 1 },                          // 1 sequence: frames 0..1
            { 2, 0, 3, 0, 0, 1, 1, 2, -2 },       // 2 frames: pattern, duration, dx, dy
            { 2, 0, 4, 4, 8 },                    // 2 patterns: one part each
            { 2, 0, 1, 2, 9, 0, 3, 4, 5 },        // parts: filled rect 0, line 0
            { 1, 0, 0, 10, 6 },                   // 1 placeholder tile
        };
        for (int b = 0; b < shortBlocks.length; b++) {
            for (int i = 0; i < shortBlocks[b].length; i++) {
                out.writeShort(shortBlocks[b][i]);
            }
        }
        out.writeShort(0);                        // no arcs
        out.writeShort(1);                        // 1 line: end x, end y, rgb
        out.writeInt(8);
        out.writeInt(9);
        out.writeInt(0xFFFFFF);
        out.writeShort(1);                        // 1 rect: width, height, rgb
        out.writeInt(10);
        out.writeInt(6);
        out.writeInt(0xFF0000);
        out.writeShort(0);                        // no round rects
        out.writeShort(0);                        // no image sets
        writeResource("core_test.anu", bytes.toByteArray());

        TileLayer layer = ImageLoader.load("/core_test.anu", false, null);
        assertArrayEquals(new short[] { 0, 1 }, layer.sequences);
        assertArrayEquals(new short[] { 0, 3, 0, 0, 1, 1, 2, -2 }, layer.frames);
        assertArrayEquals(new short[] { 0, 4, 4, 8 }, layer.patterns);
        assertArrayEquals(new short[] { 0, 1, 2, 9, 0, 3, 4, 5 }, layer.parts);
        assertArrayEquals(new short[] { 0, 0, 10, 6 }, layer.tiles);
        assertEquals(0, layer.arcs.length);
        assertArrayEquals(new int[] { 8, 9, 0xFFFFFF }, layer.lines);
        assertArrayEquals(new int[] { 10, 6, 0xFF0000 }, layer.rects);
        assertEquals(0, layer.roundRects.length);
        assertEquals(0, layer.firstTiles.length);
        assertEquals(0, layer.imageSets.size());
        assertFalse(layer.splitTiles);

        PositionedSprite sprite = new PositionedSprite(layer, 50, 60);
        sprite.setSequence(0);
        assertEquals(2, sprite.frameCount);
        // The sprite at (50, 60) plus the offset (1, 2) gives the corner (51, 62), size 10 × 6;
        // after translate(20, 20) the corner is (71, 82) and the size is unchanged.
        assertArrayEquals(new int[] { 51, 62, 10, 6 }, sprite.getCollisionBox(0));
        // The box follows the sprite when it moves.
        sprite.translate(20, 20);
        assertArrayEquals(new int[] { 71, 82, 10, 6 }, sprite.getCollisionBox(0));
        // Both loaders return null when given null.
        assertNull(ImageLoader.loadRow(null));
        assertNull(ImageLoader.loadSheet(null, 0, 0, 0, 0));
    }

    @Test
    public void scaledSheetPartDrawsOnlyItsRegion() throws Exception {
        Phone.start();
        // One frame with one image part: tile 0, the right (green) half of a red and green sheet.
        TileLayer layer = new TileLayer(false);
        layer.sequences = new short[] { 0, 0 };
        layer.frames = new short[] { 0, 0, 0, 0 };
        layer.patterns = new short[] { 0, 4 };
        layer.parts = new short[] { 0, 0, 0, 0 };
        layer.tiles = new short[] { 10, 0, 10, 10 };
        int[] rgb = new int[20 * 10];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = i % 20 < 10 ? 0xFFFF0000 : 0xFF00FF00;
        }
        layer.imageSets.addElement(new Image[] { Image.createRGBImage(rgb, 20, 10, true) });
        PositionedSprite sprite = new PositionedSprite(layer, 0, 0);
        sprite.setSequence(0);
        Image screen = Image.createImage(60, 30);
        sprite.drawScaled(screen.getGraphics(), 0, 0, 200);
        // At scale 200 the part covers 0..20 in green, and nothing is drawn beside it.
        int[] pixels = new int[60 * 30];
        screen.getRGB(pixels, 0, 60, 0, 0, 60, 30);
        // Pixels are read row by row, so the index is y × 60 + x: (5, 5) and (15, 15) lie in the
        // drawn square, and (25, 5) beside it keeps the white a new mutable Image starts with, so
        // no red from the rest of the sheet is drawn.
        assertEquals(0x00FF00, pixels[5 * 60 + 5] & 0xFFFFFF);
        assertEquals(0x00FF00, pixels[15 * 60 + 15] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[5 * 60 + 25] & 0xFFFFFF);
    }

    /** Graphics whose drawing does nothing. */
    private static class NullGraphics extends Graphics {
        public void setColor(int rgb) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawString(String s, int x, int y, int anchor) {
        }
    }

    @Test
    public void loadingScreenStaysBusyUntilTheBarShowsHundred() {
        LoadingScreen screen = new LoadingScreen();
        Graphics g = new NullGraphics();
        screen.showAtOnce = false;
        screen.reportProgress(0);
        screen.reportProgress(100);
        assertTrue(screen.busy);
        screen.paint(g);
        assertTrue(screen.busy);
        int paints = 1;
        // The cap of 20 paints ends the loop even if busy never clears; paints > 2 shows the bar
        // took more than two paints.
        while (screen.busy && paints < 20) {
            screen.paint(g);
            paints++;
        }
        assertFalse(screen.busy);
        assertTrue(paints > 2);
        // A new load starts the bar again, and a key shows the reported value at once.
        screen.reportProgress(20);
        screen.paint(g);
        // A report below the bar's last value makes the screen busy again.
        assertTrue(screen.busy);
        screen.keyPressed();
        screen.reportProgress(100);
        screen.paint(g);
        assertFalse(screen.busy);
    }

    @Test
    public void soundVolumeIsClampedAndZeroPlaysNothing() {
        SoundManager sound = SoundManager.getInstance();
        sound.setVolume(9);
        assertEquals(5, sound.volume);
        sound.setVolume(-1);
        assertEquals(0, sound.volume);
        sound.playMusic("splash.mid");
        sound.ensureStarted();
        assertNull(sound.player);
        sound.stop();
    }
}
