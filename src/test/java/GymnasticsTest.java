import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gymnastics (ModeChallenge, event 9) from the title menu's practice item, level 1: six cues, each
 * asks for a digit key; pressed on green it scores 10, a wrong or missed cue 0; the score out of ten
 * (1000 = "10.00") is the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GymnasticsTest {

    /**
     * Shared by both tests: with the name-ascending order, b goes on with the routine that a left
     * after two judged cues.
     */
    static ModeChallenge scene;
    static Sprite cue;

    @BeforeClass
    public static void practiceGymnasticsLevel1() throws Exception {
        GameDriver.start("WorldSports", false);
        scene = (ModeChallenge) GameDriver.practice(9);
        cue = (Sprite) Emulator.field(scene, "cue");
    }

    static int get(String field) throws Exception {
        return ((Integer) Emulator.field(scene, field)).intValue();
    }

    /** Waits until the cue shows green, or is judged. */
    static void waitGreen() throws Exception {
        // The count is taken first, so the wait also ends when this cue is judged without ever
        // showing green.
        final int done = get("done");
        Emulator.waitUntil("a green cue", 30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // && binds tighter than ||: either a visible green cue (state mod 3 of 2) in phase
                // 2, or one more cue judged.
                return scene.phase == 2 && cue.visible && cue.state % 3 == 2 || get("done") > done;
            }
        });
    }

    /** Waits until n cues are judged. */
    static void waitDone(final int n) throws Exception {
        Emulator.waitUntil("cue " + n + " judged", 30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return get("done") >= n;
            }
        });
    }

    @Test
    public void a_missedOrWrongCuesScoreNothing() throws Exception {
        assertSame(GameUtil.menuLabels[53], scene.titleBox.label); // "gymnastics l1"
        assertSame(GameUtil.menuLabels[63], scene.footerBox.label); // the help: press the cue's key in time
        assertEquals("w8.50 q8.00", scene.recordIcon[0] + new String(scene.recordText).trim() + " " + scene.goalIcon[0] + new String(scene.goalText).trim());
        // Tapping repeats until the intro gives way, since taps before the intro waits are
        // dropped.
        while (scene.state == 0) {
            GameDriver.tap(GameDriver.FIRE); // "press 5"; a tap before the intro waits is not counted
        }
        waitDone(1); // no key: the gymnast passes the first cue
        assertEquals(0, ((Sprite) Emulator.field(scene, "mark")).state); // the miss mark
        assertEquals(0, get("earned"));
        // Digits 0..8 map to keys '1'..'9'; adding 1 mod 9 always names another of those keys,
        // e.g. digit 8 gives key '1'.
        GameDriver.tap('1' + (get("digit") + 1) % 9); // a wrong digit for the second cue
        waitDone(2);
        assertEquals(0, get("earned"));
        assertEquals(0, scene.bestScore);
    }

    @Test
    public void b_greenPressesScoreTheRoutineOutOfTen() throws Exception {
        // done starts at 2 because test a already judged two cues; this covers cues 3 to 6.
        for (int done = 2; done < 6; done++) {
            waitGreen();
            GameDriver.tap('1' + get("digit")); // keys 1..9 for the cue's digits 0..8
            waitDone(done + 1);
            // After cue done+1 the green cues number done-1, e.g. done 2 gives 10.
            assertEquals(10 * (done - 1), get("earned")); // green scores 10
        }
        Emulator.waitUntil("the results", 30000, new Emulator.Condition() {
            public boolean holds() {
                return scene.state == 2;
            }
        });
        // Integer division truncates: 40000 / 60 = 666.
        assertEquals(1000 * 40 / 60, scene.bestScore); // 4 of 6 cues on green: "6.66"
        assertFalse("lost: under the goal", scene.won);
        GameDriver.assertResults(scene);
    }
}
