package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 5: Continue resumes the saved stage; after the last stage a popup says the campaign is done. */
public class ContinueTest {
    @Test
    public void resumesSavedStageOrSaysCampaignDone() throws Exception {
        MainMenuScreen menu = Phone.toMainMenu();
        Field popup = Phone.field(MainMenuScreen.class, "subScreen");
        // readProgress creates the store, so saveStage's value is also the one GameManager keeps.
        GameManager.readProgress();
        GameManager.saveStage(6);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertNotNull("the campaign-done popup", popup.get(menu));
        Phone.press(Phone.SELECT);
        assertNull(popup.get(menu));
        assertSame(menu, Phone.scene());

        GameManager.saveStage(2);
        Phone.press(Phone.SELECT);
        Phone.waitForScene(BattleScreen.class, 10, 60000);
        assertEquals(2, GameManager.getStage());
        assertArrayEquals(ImageUtil.readTable(this, "/2.stage", 4), StageRunner.stageData);
    }
}
