/*
 * Starts WorldSports and checks that it reaches the title menu with sound answered off and the
 * first item ready.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** WorldSports starts through the sound question and the loading screen to the title menu. */
public class StartTest {

    @Test
    public void worldSportsReachesTheTitleMenuWithTheSoundAnswered() throws Exception {
        GameDriver.start("WorldSports", false);
        // Canvas screen 4 is where the start ends.
        assertEquals(4, GameCanvas2.screen);
        assertTrue(GameDriver.scene() instanceof GameStage);
        assertEquals("sound off is the answer", false, GameUtil.soundOn);
        assertEquals("highscores", new String(GameUtil.menuLabels[1]));
        GameDriver.openTitleMenu();
        assertEquals("newgame", GameDriver.item());
        // Checks that the key's translation differs from the first Chinese text.
        assertTrue("the item has its Chinese text", !GameUtil.translateKey("newgame").equals(GameTexts.chineseTexts[0]));
    }
}
