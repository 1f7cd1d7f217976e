/*
 * Fences two level-1 bouts through keys in one game session, in name order. In the first, a loop
 * that reacts to the opponent by parrying, advancing and attacking must win; in the second, the
 * player only closes distance and must lose. Each bout checks the touch counts against the score
 * text on screen, the scene's best score and the player's row in the result table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fencing (RallyScreen, event 3) at level 1 from the title menu's practice item, played through
 * GameCanvas2.playGame with keys: right walks in, fire attacks, up parries. Each method fences one
 * bout to its results and returns to the title screen (helpers in DivingTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FencingTest {

    @BeforeClass
    public static void start() throws Exception {
        // Sound is declined at the first question.
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void a_attackingAndParryingWinsTheBout() throws Exception {
        Scene s = DivingTest.practice(3, RallyScreen.class, 57);
        assertFalse("no goal bar", s.showBottomBar);
        Sprite me = (Sprite) Emulator.field(s, "player");
        Sprite him = (Sprite) Emulator.field(s, "enemy");
        long end = System.currentTimeMillis() + 100000;
        // The 100 s limit ends the loop even if the bout never ends; the assertions after it then
        // report the score.
        while (s.state == 1 && System.currentTimeMillis() < end) {
            if (him.state == 11 || him.state == 15) { // the opponent lunges: parry
                DivingTest.key(GameDriver.UP);
            } else if (him.x - me.x > 100) {
                DivingTest.key(GameDriver.RIGHT);
            } else { // attack, or riposte from a held parry
                DivingTest.key(GameDriver.FIRE);
            }
        }
        int mine = score(s, "playerScore"), his = score(s, "enemyScore");
        assertTrue(mine + "-" + his, mine >= 15 && mine > his);
        // The best score is 200 per own touch less 100 per opponent touch, capped at 3000: 15-4
        // gives 2600, 15-1 gives 2900.
        assertEquals(Math.min(3000, 200 * mine - 100 * his), s.getBestScore());
        DivingTest.results(s, true);
        assertSame("the winner heads the table", GameUtil.menuLabels[65], GameUtil.resultRows[0].options[1]);
        assertEquals("1", new String(GameUtil.resultRows[0].options[4]));
        DivingTest.backToTitle();
    }

    @Test
    public void b_standingStillLosesTheBoutToTheOpponentsTouches() throws Exception {
        Scene s = DivingTest.practice(3, RallyScreen.class, 57);
        Sprite me = (Sprite) Emulator.field(s, "player");
        Sprite him = (Sprite) Emulator.field(s, "enemy");
        long end = System.currentTimeMillis() + 100000;
        while (s.state == 1 && System.currentTimeMillis() < end) {
            // Only closes to within 90 px and never attacks or parries, so every touch in the bout
            // goes to the opponent.
            if (him.x - me.x > 90) {
                DivingTest.key(GameDriver.RIGHT);
            }
            // The sleep paces the loop, since this branch taps no key that would.
            Thread.sleep(20);
        }
        int mine = score(s, "playerScore"), his = score(s, "enemyScore");
        assertEquals(0, mine);
        assertTrue("the opponent touched 15 times: " + his, his >= 15);
        assertEquals(0, s.getBestScore());
        DivingTest.results(s, false);
        // With no touches, the player's row comes last, at row 5, and fails the pass mark.
        assertSame(GameUtil.menuLabels[65], GameUtil.resultRows[5].options[1]);
        assertEquals("0", new String(GameUtil.resultRows[5].options[4]));
        DivingTest.backToTitle();
    }

    /**
     * Checks the field against the scene's text, which holds the player's score in characters 0-1
     * and the opponent's in characters 3-4; the first letter of the side name picks which pair.
     */
    private static int score(Scene s, String side) throws Exception {
        int n = ((Integer) Emulator.field(s, side)).intValue();
        assertEquals(side, n, Integer.parseInt(new String(s.text, side.startsWith("p") ? 0 : 3, 2).trim()));
        return n;
    }
}
