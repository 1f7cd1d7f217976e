import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AbsoluteSummerSports, the second entry point, starts without the sound question to the same title menu. */
public class AbsoluteSummerSportsTest {

    @Test
    public void absoluteSummerSportsReachesTheTitleMenu() throws Exception {
        GameDriver.start("AbsoluteSummerSports", false);
        assertEquals(4, GameCanvas2.screen);
        assertTrue(GameDriver.scene() instanceof GameStage);
        // Without the question screen, soundOn keeps its default of false.
        assertFalse("no sound question, sound stays off", GameUtil.soundOn);
        assertEquals("highscores", new String(GameUtil.menuLabels[1]));
        GameDriver.openTitleMenu();
        // The first item of the title menu.
        assertEquals("newgame", GameDriver.item());
    }
}
