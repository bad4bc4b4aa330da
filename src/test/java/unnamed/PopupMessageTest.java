package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** PopupMessage's buttons report MSG_BTN_YES, NO or BACK to its ImageSource, then the popup closes. */
public class PopupMessageTest {
    private int[] result;

    private final ImageSource listener = new ImageSource() {
        public void onMessageResult(int id, int choice) {
            result = new int[] { id, choice };
        }
    };

    /** Opens a popup and paints it once, as the screens do (the paint sets the button labels). */
    private PopupMessage open(int id, int buttons, Graphics g) {
        result = null;
        PopupMessage popup = new PopupMessage();
        if (id == -1) {
            popup.openDefault("ok", 1, listener, true);
        } else {
            popup.open(id, "question", buttons, listener, true);
        }
        assertTrue(popup.paint(g));
        return popup;
    }

    @Test
    public void buttonsReportTheirResult() throws Exception {
        Phone.start();
        Graphics g = Image.createImage(176, 208).getGraphics();
        int yesNo = PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_NO;

        // The right button is selected first: NO.
        PopupMessage popup = open(1, yesNo, g);
        assertTrue(popup.handleKey(-5));
        assertArrayEquals(new int[] { 1, PopupMessage.MSG_BTN_NO }, result);
        // Closed: it neither paints nor takes keys.
        assertFalse(popup.paint(g));
        assertFalse(popup.handleKey(-5));

        // Left selects YES; key 5 confirms like select; right goes back to NO.
        popup = open(2, yesNo, g);
        popup.handleKey(-3);
        popup.handleKey(Canvas.KEY_NUM5);
        assertArrayEquals(new int[] { 2, PopupMessage.MSG_BTN_YES }, result);
        popup = open(2, yesNo, g);
        popup.handleKey(-3);
        popup.handleKey(-4);
        popup.handleKey(-5);
        assertArrayEquals(new int[] { 2, PopupMessage.MSG_BTN_NO }, result);

        // The right button of a YES/BACK popup is BACK.
        open(3, PopupMessage.MSG_BTN_YES | PopupMessage.MSG_BTN_BACK, g).handleKey(-5);
        assertArrayEquals(new int[] { 3, PopupMessage.MSG_BTN_BACK }, result);

        // A plain message (id -1, OK only) has no left button; confirming it reports YES.
        popup = open(-1, 0, g);
        popup.handleKey(-3);
        popup.handleKey(-5);
        assertArrayEquals(new int[] { -1, PopupMessage.MSG_BTN_YES }, result);

        // One popup opened again with OK only loses its old YES label: the right button confirms.
        popup = open(5, yesNo, g);
        popup.handleKey(-5);
        result = null;
        popup.openDefault("ok", 1, listener, true);
        popup.paint(g);
        popup.handleKey(-4);
        popup.handleKey(-5);
        assertArrayEquals(new int[] { -1, PopupMessage.MSG_BTN_YES }, result);

        // Keys other than left, right and select change nothing.
        popup = open(4, yesNo, g);
        popup.handleKey(-1);
        assertNull(result);
        assertTrue(popup.paint(g));
    }
}
