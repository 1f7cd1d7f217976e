/*
 * Plays level 1 of the long jump practice as two ordered tests that share one scene. The first
 * checks the intro, then takes off past the board at x 916 for a foul. The second makes two valid
 * jumps and checks the results screen. attempt drives one jump by timing keys against the runner
 * sprite's x and the slider's position, then waits for the judging phase 20. Each test therefore
 * begins at the next attempt's whistle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Long jump (GameScene, event 5) from the title menu's practice item, level 1: three attempts, a
 * take-off past the board is a foul, the best valid jump is the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LongJumpTest {

    static GameScene scene;
    static Sprite ball;
    static Racer slider;

    @BeforeClass
    public static void practiceLongJumpLevel1() throws Exception {
        GameDriver.start("WorldSports", false);
        scene = (GameScene) GameDriver.practice(5);
        ball = (Sprite) Emulator.field(scene, "runnerSprite");
        slider = (Racer) Emulator.field(scene, "slider");
    }

    /** One attempt: taps left/right/fire while the ball is before x runUntil, then holds up from x takeOffAfter to 45 degrees. */
    static void attempt(int runUntil, int takeOffAfter) throws Exception {
        GameDriver.waitFor("the whistle", new Emulator.Condition() {
            public boolean holds() {
                return scene.phase == 2;
            }
        });
        // Cycling left, right and fire builds run-up speed; the loop also stops as soon as the
        // phase leaves 2.
        int[] keys = {GameDriver.LEFT, GameDriver.RIGHT, GameDriver.FIRE};
        for (int i = 0; scene.phase == 2 && ball.x < runUntil; i++) {
            GameDriver.hold(keys[i % 3], 40); // about 9 taps a second
            Thread.sleep(30);
        }
        // Polls in 2 ms steps so the take-off comes just past takeOffAfter; it also stops once the
        // phase reaches 4.
        while (ball.x <= takeOffAfter && scene.phase < 4) {
            Thread.sleep(2);
        }
        // UP is held, not tapped, while the slider climbs; releasing it once the position reaches
        // 45, or the phase passes 3, fixes the jump.
        Emulator.press(GameDriver.UP);
        GameDriver.waitFor("the needle at 45", new Emulator.Condition() {
            public boolean holds() {
                return slider.getPosition() >= 45 || scene.phase > 3;
            }
        });
        Emulator.release(GameDriver.UP);
        GameDriver.waitFor("the attempt judged", new Emulator.Condition() {
            public boolean holds() {
                return scene.phase == 20;
            }
        });
    }

    @Test
    public void a_introThenATakeOffPastTheBoardIsAFoul() throws Exception {
        assertEquals("long jump l1", new String(scene.titleBox.label));
        assertSame(GameUtil.menuLabels[59], scene.footerBox.label);
        assertEquals("9.10", new String(scene.recordText).trim()); // record 'w'
        assertEquals("6.00", new String(scene.goalText).trim()); // goal 'q'
        while (scene.state == 0) {
            GameDriver.tap(GameDriver.FIRE);
        }
        // Stopping the taps at 720 slows the runner, while takeOffAfter 916 still delays the press
        // until the ball is past the board.
        attempt(720, 916); // slows down before the board, takes off past it
        assertTrue("took off past the board", ((Integer) Emulator.field(scene, "takeOffX")).intValue() > 916);
        // A score above 300 shows the jump itself had length, so the zero best score comes from
        // the foul alone.
        assertTrue("a jump that would count before the board", ((Integer) Emulator.field(scene, "score")).intValue() > 300);
        assertEquals("the judge shows the foul flag", 2, ((Sprite) Emulator.field(scene, "flagSprite")).state);
        assertSame(GameUtil.menuLabels[33], scene.textWindow.label);
        assertEquals("a foul scores nothing", 0, scene.bestScore);
    }

    @Test
    public void b_theBestOfTheJumpsIsTheResult() throws Exception {
        int best = 0;
        for (int k = 2; k <= 3; k++) {
            // 9999 keeps tapping through the whole run-up, and 800 presses UP before the board.
            attempt(9999, 800);
            int takeOff = ((Integer) Emulator.field(scene, "takeOffX")).intValue();
            int landing = ((Integer) Emulator.field(scene, "landingX")).intValue();
            assertTrue("took off before the board: " + takeOff, takeOff <= 916);
            // Distance in centimetres from the board at 40 pixels a metre. For example, a landing
            // at x 1196 gives (1196 - 916) * 100 / 40 = 700.
            best = Math.max(best, (landing - 916) * 100 / 40);
        }
        GameDriver.waitFor("the results", new Emulator.Condition() {
            public boolean holds() {
                return scene.state == 2 && scene.bodyBox.label == GameUtil.menuLabels[9];
            }
        });
        assertEquals(best, scene.bestScore);
        assertTrue("level 1 is won at this pace: " + best, best >= scene.goal);
        assertTrue(scene.won);
        assertSame(GameUtil.menuLabels[7], scene.titleBox.label);
        int you = 0;
        // Each of the six rows holds metres in column 3 and a pass flag in column 4. The flag is
        // "1" exactly when metres * 100 reaches the goal; the 0.5 slack absorbs rounding from
        // parsing. With goal 600, "6.00" gives 600 >= 599.5, so "1".
        for (int i = 0; i < 6; i++) {
            char[][] row = GameUtil.resultRows[i].options;
            double value = Double.parseDouble(new String(row[3]).trim());
            assertEquals("pass mark of row " + i, value * 100 >= scene.goal - 0.5 ? "1" : "0", new String(row[4]));
            // A row whose name column is the very array of label 65 is the player's row, and its
            // metres must round to the best jump.
            if (row[1] == GameUtil.menuLabels[65]) {
                you++;
                assertEquals(best, Math.round(value * 100));
            }
        }
        assertEquals("one row is the player's", 1, you);
    }
}
