/*
 * Plays the 110m hurdles practice race twice through SprintTest's helpers. The first run presses
 * UP at each of the eight hurdles and must knock over at most one and win. The second never jumps
 * and must hit all eight and lose. Both read SprintTest's shared hits counter after each race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** 110m hurdles (RaceScene2(true), id 4): UP clears a hurdle, touching one slows the runner. */
public class HurdlesTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start("WorldSports", false);
    }

    @Test
    public void jumpingEveryHurdleBeatsTheLevelOneTime() throws Exception {
        Scene s = SprintTest.practice(4);
        assertEquals(12500, s.goal);
        SprintTest.play(s);
        SprintTest.race(s, 8, true);
        assertTrue("UP clears the hurdles: " + SprintTest.hits + " knocked over", SprintTest.hits <= 1);
        SprintTest.results(s, true);
    }

    @Test
    public void runningThroughTheHurdlesLoses() throws Exception {
        Scene s = SprintTest.practice(4);
        SprintTest.play(s);
        SprintTest.race(s, 8, false);
        assertTrue("hurdles knocked over: " + SprintTest.hits, SprintTest.hits >= 8);
        SprintTest.results(s, false);
    }
}
