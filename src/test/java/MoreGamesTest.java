/*
 * Starts the game with two more-games keys in the resource text, so the title menu gains a
 * more-games item. Three ordered tests then run on the one game. They check the menu's items, open
 * the high scores at the shifted index and leave them, and choose more games, which requests a
 * page and ends the MIDlet. QuitTest.listen is registered before the game starts so that page
 * requests are collected for waitExit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** With the two more-games keys in soco.bin the title menu gains "more game" as item 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.start("更多游戏_描述=more\r\n更多游戏_链接地址=http://127.0.0.1/more\r\n");
        QuitTest.listen();
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        StandIn.stop();
    }

    @Test
    public void a_theMenuGainsMoreGameAndTheLaterItemsShift() throws Exception {
        GameDriver.openTitleMenu();
        Scene s = GameDriver.scene();
        assertTrue(GameCanvas2.serviceCanvas.hasGames());
        // menuItems is one char array whose items are separated by N; nine items, with "more game"
        // inserted at index 3.
        assertEquals(9, s.itemCount);
        assertArrayEquals(new String[] {"newgame", "continue", "#0", "more game", "practice", "highscores", "help", "about", "quit\0"},
                new String(s.menuItems).split("N"));
    }

    @Test
    public void b_highScoresAtFiveStillOpenTheScoreBoard() throws Exception {
        // High scores sits at index 5 now that more game occupies 3.
        GameDriver.choose(5);
        GameDriver.waitFor("the score board", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == GameCanvas2.serviceCanvas;
            }
        });
        // The right soft key leaves the score board, and waitTitle holds the next test back until
        // the title screen is up again.
        Emulator.key(GameDriver.SOFT_RIGHT);
        TitleMenuTest.waitTitle(20000);
    }

    @Test
    public void c_moreGameOpensThePageAndExits() throws Exception {
        GameDriver.openTitleMenu();
        TitleMenuTest.moveTo(3);
        GameDriver.waitTaken();
        // Only a press is sent: the exit can end the MIDlet before a release would arrive.
        Emulator.press(GameDriver.FIRE); // the MIDlet may be gone before a release
        QuitTest.waitExit(0, "http://portal.example/more");
    }
}
