package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

/** Job 3: Help and About load their text pages, page down and up, and go back to the menu. */
public class HelpAboutTest {
    private static int intField(Object scene, String name) throws Exception {
        return Phone.field(TextScene.class, name).getInt(scene);
    }

    /** A text resource, without its byte order mark. */
    private static String text(String path) throws Exception {
        InputStream in = HelpAboutTest.class.getResourceAsStream(path);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return new String(bytes, 3, bytes.length - 3, "UTF-8");
    }

    /** Opens the selected text page and checks that its first line starts the resource. */
    private static TextScene open(String path) throws Exception {
        Phone.press(Phone.SELECT);
        TextScene page = (TextScene) Phone.waitForScene(TextScene.class, -1, 10000);
        String[] lines = (String[]) Phone.field(TextScene.class, "lines").get(page);
        assertTrue(lines[0].length() > 0 && text(path).startsWith(lines[0]));
        return page;
    }

    @Test
    public void pagesScrollAndReturn() throws Exception {
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        TextScene help = open("/text/help.txt");
        int page = intField(help, "pageScroll");
        int height = intField(help, "lineCount") * intField(help, "lineHeight");
        assertTrue("help is longer than one page", height > page);
        Phone.press(Phone.UP);
        assertEquals(0, intField(help, "scrollY"));
        // Pages down while another page starts inside the text, then stops.
        int pages = 0;
        for (int y = page; y < height; y += page) {
            pages++;
        }
        for (int i = 0; i <= pages; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(pages * page, intField(help, "scrollY"));
        assertEquals(pages, intField(help, "scrollIndex"));
        Phone.press(Phone.UP);
        assertEquals((pages - 1) * page, intField(help, "scrollY"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(MainMenuScreen.class, 1, 20000);

        Phone.press(Phone.DOWN);
        open("/text/about.txt");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScene(MainMenuScreen.class, 1, 20000);

        // A blank line between paragraphs is a line of its own, and no newline is shown.
        TextScene blank = new TextScene("t", "a\n\nb", false);
        assertEquals(3, intField(blank, "lineCount"));
        String[] lines = (String[]) Phone.field(TextScene.class, "lines").get(blank);
        assertEquals("a||b", lines[0] + "|" + lines[1] + "|" + lines[2]);
    }
}
