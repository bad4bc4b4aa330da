/*
 * Walks the battle pause menu entry by entry, identified by BattleScreen status numbers: the left
 * soft key opens it (8) and pauses the stage runner, and its entries lead to the mission report
 * (7), the key-layout setting (14), help (15) and quit. The menu keeps its selection between
 * openings, so a single down press each time reaches the next entry. upStep measures where one up
 * press moves the cursor, so measuring before and after the key setting shows the layout changed
 * the cursor keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: pause menu: mission report, key-layout setting (changes the cursor keys), help, quit with confirmation. */
public class PauseMenuTest {
    /** Where one press of up takes the cursor from cell (10, 6), as a step in both coordinates. */
    private static int[] upStep(BattleMap map) throws Exception {
        // Both measurements start from the same cell, so their steps compare directly.
        map.moveCursor(10, 6);
        int[] from = map.getCursorCell();
        Phone.press(Phone.UP);
        int[] to = map.getCursorCell();
        // Under the first layout up steps (-1, +1); under layout 2 it steps (-1, 0).
        return new int[] { to[0] - from[0], to[1] - from[1] };
    }

    @Test
    public void reportKeyLayoutHelpQuit() throws Exception {
        Phone.toMainMenu();
        BattleScreen battle = Phone.toBattle(1);
        GameManager game = GameManager.instance;
        int[] layout1 = upStep(game.map);

        Phone.press(Phone.LEFT_SOFT);
        assertEquals(8, battle.status);
        assertTrue(game.stageRunner.paused);
        Phone.press(Phone.SELECT);
        assertEquals(7, battle.status);
        assertNotNull(game.missionPanel);
        Phone.press(Phone.LEFT_SOFT);
        // The report slides out before play resumes, so the status is awaited rather than asserted
        // at once.
        Phone.waitForStatus(battle, 1);
        assertNull(game.missionPanel);
        assertFalse(game.stageRunner.paused);

        Phone.press(Phone.LEFT_SOFT);
        // The selection kept from the first opening is the report; one down reaches the key
        // setting.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(14, battle.status);
        Phone.press(Phone.RIGHT);
        assertEquals(2, KeySettingScene.keyLayout);
        // Confirming the layout returns straight to play, not to the pause menu.
        Phone.press(Phone.SELECT);
        assertEquals(1, battle.status);
        int[] layout2 = upStep(game.map);
        assertEquals(-1, layout1[0]);
        assertEquals(1, layout1[1]);
        assertEquals(-1, layout2[0]);
        assertEquals(0, layout2[1]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(15, battle.status);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, battle.status);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertNotNull(Phone.field(BattleScreen.class, "dialogBox").get(battle));
        // The quit dialog's default answer closes it and leaves the pause menu open (8).
        Phone.press(Phone.SELECT);
        assertNull(Phone.field(BattleScreen.class, "dialogBox").get(battle));
        assertEquals(8, battle.status);
        Phone.press(Phone.SELECT);
        // Left picks the other button, which confirms the quit.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        // The menu's status after a quit is not fixed, so any status is accepted.
        Phone.waitForScene(MainMenuScreen.class, -1, 20000);
    }
}
