package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: moving through the main menu; Exit asks, yes ends the MIDlet, no returns. The phone is
 * started without --quit, so notifyDestroyed does not end the JVM: MicroEmulator marks the MIDlet
 * destroyed, calls destroyApp and drops its context (it then starts its own launcher).
 */
public class MainMenuTest {
    private static int selection() throws Exception {
        return Phone.field(MainMenuScreen.class, "selection").getInt(null);
    }

    @Test
    public void entriesWrapAndExitAsks() throws Exception {
        MainMenuScreen menu = Phone.toMainMenu();
        assertEquals(0, selection());
        Phone.press(Phone.DOWN);
        assertEquals(1, selection());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(4, selection());
        Phone.press(Phone.DOWN);
        assertEquals(0, selection());
        // The campaign entry opens its sub-menu (5..7); its back entry (7, up from 5) returns.
        Phone.press(Phone.SELECT);
        assertTrue(Phone.field(MainMenuScreen.class, "campaignMenu").getBoolean(null));
        assertEquals(5, selection());
        Phone.press(Phone.UP);
        assertEquals(7, selection());
        Phone.press(Phone.SELECT);
        assertFalse(Phone.field(MainMenuScreen.class, "campaignMenu").getBoolean(null));
        assertEquals(0, selection());

        // Exit (4) asks; "no" (right soft key) returns to the menu.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(2, menu.status);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.status);
        assertEquals(4, selection());

        // "yes" (left soft key) ends the MIDlet.
        MIDlet midlet = GameCanvas.instance.midlet;
        assertFalse(Phone.field(MIDlet.class, "destroyed").getBoolean(midlet));
        Phone.press(Phone.SELECT);
        assertEquals(2, menu.status);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.field(MIDlet.class, "destroyed").getBoolean(midlet));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
