/*
 * Checks both ways a continued tournament can end. continueSaved writes a saved tournament
 * straight into GameUtil's statics and picks continue on the title menu. Gymnastics is then played
 * and lost through the TournamentTest helpers, and the phone form is answered by upload. A
 * tournament with a life left shows the ending and the credits; one with no life left goes
 * straight to the final score. Each test checks the new best score, that no tournament remains
 * saved, and that the stored records equal the live state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two ends of a tournament. Each continues a saved tournament (put in place as loadRecords
 * leaves it) whose next event is gymnastics, which ends by itself, lost, with no key pressed.
 */
public class TournamentEndTest {

    /**
     * Event id of gymnastics.
     */
    static final int GYMNASTICS = 9;

    @BeforeClass
    public static void startStandInAndGame() throws Exception {
        StandIn.start("");
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        StandIn.stop();
    }

    @Test
    public void theTenthEventWithALifeLeftBringsTheEndingAndANewBestScore() throws Exception {
        // easy, one life left, nine events played (two lost), the last one in the second five
        continueSaved(0, 1, 12345, new short[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, new short[] {0, 1, 0, 0, 1, 0, 0, 0, 0, -1});
        Menu events = TournamentTest.events();
        // The tenth event in the order falls in the second five, at offset 5.
        assertEquals("the second five", 5, events.orderOffset);
        assertEquals(GYMNASTICS, events.selectedCard());
        Scene last = TournamentTest.playEvent(GYMNASTICS);
        assertEquals("levelTable[0][9]", 1, last.variant);
        TournamentTest.lose(last);
        StandIn.waitForForm("请输入手机号");
        // Losing the last event takes the one life left, bringing lives to 0.
        assertEquals(0, GameUtil.lives);
        // With a best score of 100, the total is 12345 + 100 + 250 = 12695.
        int total = 12345 + last.getBestScore() + 250;
        assertEquals("score + 250 per level", total, GameUtil.tournamentScore);
        TournamentTest.upload("1370000666");
        TournamentTest.until("the ending", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                return s instanceof GameStage && (Integer) Emulator.field(s, "mode") == 3 && s.state == 1;
            }
        });
        // Fire is pressed until the credits show at screen 11, then until the final screen at
        // screen 10.
        TournamentTest.press(GameDriver.FIRE, false, screen(11)); // the credits
        TournamentTest.press(GameDriver.FIRE, false, screen(10));
        assertTrue("new record line", (Boolean) Emulator.field(GameDriver.canvas, "newHighScore"));
        assertEquals(total, GameUtil.bestScores[0]);
        // The 4 records broken set in continueSaved reach the best record count.
        assertEquals("records beaten", 4, GameUtil.bestRecordsBroken[0]);
        TournamentTest.title();
        assertFalse(GameUtil.tournamentSaved);
        assertEquals(Arrays.toString(TournamentTest.state()), Arrays.toString(TournamentTest.store()));
    }

    @Test
    public void livesRunningOutEndTheTournamentWithoutTheEnding() throws Exception {
        // normal, no life left, two events lost
        continueSaved(1, 0, 3000, new short[] {9, 0, 1, 2, 3, 4, 5, 6, 7, 8}, new short[] {1, 1, -1, -1, -1, -1, -1, -1, -1, -1});
        Scene last = TournamentTest.playEvent(GYMNASTICS);
        assertEquals("levelTable[1][2]", 0, last.variant);
        TournamentTest.lose(last);
        StandIn.waitForForm("请输入手机号");
        assertEquals(-1, GameUtil.lives);
        // After a second, the final screen must still be waiting for the upload to finish.
        Thread.sleep(1000);
        assertTrue("the timed final screen waits for the upload's end", GameCanvas2.screen != 10);
        TournamentTest.upload("1370000777");
        // The one-slot array lets the condition record mode 3 if it shows at any poll before
        // screen 10.
        final boolean[] ending = new boolean[1];
        TournamentTest.until("the final score", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                ending[0] |= s instanceof GameStage && (Integer) Emulator.field(s, "mode") == 3;
                return GameCanvas2.screen == 10;
            }
        });
        assertFalse("no ending scene", ending[0]);
        assertTrue("new record line", (Boolean) Emulator.field(GameDriver.canvas, "newHighScore"));
        // Best scores are kept per level, so this one goes to slot 1, with no 250 bonus added.
        assertEquals(3000 + last.getBestScore(), GameUtil.bestScores[1]);
        TournamentTest.title();
        assertFalse(GameUtil.tournamentSaved);
        assertEquals(Arrays.toString(TournamentTest.state()), Arrays.toString(TournamentTest.store()));
    }

    static void continueSaved(int level, int lives, int score, short[] order, short[] keys) throws Exception {
        TournamentTest.title();
        // The statics must be set before the title menu opens, so that continue is offered as item
        // 1.
        GameUtil.level = level;
        GameUtil.lives = lives;
        GameUtil.tournamentScore = score;
        GameUtil.playerNation = 2;
        GameUtil.recordsBroken = 4;
        GameUtil.eventOrder = order;
        GameUtil.eventResults = keys;
        GameUtil.tournamentSaved = true;
        TournamentTest.openTitleMenu();
        // The cursor must rest on continue before choose(1) picks it.
        assertEquals("continue", GameDriver.item());
        TournamentTest.choose(1);
    }

    static Emulator.Condition screen(final int screen) {
        return new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.screen == screen;
            }
        };
    }
}
