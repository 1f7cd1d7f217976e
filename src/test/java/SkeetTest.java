/*
 * Plays the skeet event from the title screen and checks its results screen.
 * SprintTest.practice(2) reaches the intro, SprintTest.play starts the event, shoot fires while
 * the scene's state is 1, and results checks the outcome. The shooting reads the disc sprites and
 * the grid bounds from the scene by reflection. Both tests share one game started once, and each
 * ends back at the title, where the next practice call expects to begin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Skeet shooting (BonusPanel, id 2): keys 1-9, or taps on a touch screen, fire at the 3x3 grid. */
public class SkeetTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts the game once for the class; each test's results call returns to the title, so
        // the tests can run in either order.
        GameDriver.start("WorldSports", false);
    }

    @Test
    public void shootingEachDiscInItsZoneReachesTheGoal() throws Exception {
        Scene s = SprintTest.practice(2);
        // A win needs 19 hits.
        assertEquals(19, s.goal);
        SprintTest.play(s);
        // A skip of 0 shoots from wave 1, since the wave index must be above skip.
        shoot(s, 0, false);
        results(s, true);
    }

    @Test
    public void missingFourWavesLosesThoughTapsHit() throws Exception {
        Scene s = SprintTest.practice(2);
        // The tap path in shoot relies on the touch keypad being on.
        assertTrue(GameCanvas2.touchKeypad);
        SprintTest.play(s);
        // A skip of 4 leaves waves 1 to 4 unshot, so the hits fall short of the goal even though
        // every tap from wave 5 hits.
        shoot(s, 4, true);
        assertTrue("taps on discs hit", s.bestScore > 0);
        results(s, false);
    }

    /**
     * Fires, at most four times a second, at the grid cell a flying disc is well inside (keys 1-9, or
     * a tap on the disc), from wave skip + 1 on; each shot takes a shell.
     */
    static void shoot(final Scene s, int skip, boolean touch) throws Exception {
        Sprite[] discs = (Sprite[]) Emulator.field(s, "gridSprites");
        int[] cols = (int[]) Emulator.field(s, "columnBounds"), rows = (int[]) Emulator.field(s, "rowBounds");
        // Polls every 20 ms for as long as the scene's state is 1, and fails after 110 s.
        for (long t0 = System.currentTimeMillis(); s.state == 1; Thread.sleep(20)) {
            assertTrue("the event ends", System.currentTimeMillis() < t0 + 110000);
            int wave = ((Integer) Emulator.field(s, "levelIndex")).intValue();
            // Scans the discs only while the wave is past skip and the phase is 2.
            for (int k = 0; k < discs.length && wave > skip && s.phase == 2; k++) {
                // Takes the disc's position less the tile map offset; the grid bounds and the
                // pointer calls use this same frame.
                int x = discs[k].x - s.tileMap.offsetX, y = discs[k].y - s.tileMap.offsetY, cell = -1;
                for (int c = 0; c < 9; c++) {
                    // Cell c is column c % 3 and row c / 3, with an 8 px margin inside each edge.
                    // For c = 5 that is column 2 and row 1, so x must lie between cols[2]+8 and
                    // cols[3]-8. If several cells match, the last one wins.
                    if (x > cols[c % 3] + 8 && x < cols[c % 3 + 1] - 8 && y > rows[c / 3] + 8 && y < rows[c / 3 + 1] - 8) {
                        cell = c;
                    }
                }
                // Only a visible disc in state 0 that sits inside a cell is shot, and only while
                // shells remain.
                if (discs[k].state == 0 && discs[k].visible && cell >= 0 && s.counter > 0) {
                    // Keeps the shell count so the wait below can see it drop.
                    final int shells = s.counter;
                    if (touch) {
                        GameDriver.canvas.pointerPressed(x, y);
                        Thread.sleep(50);
                        GameDriver.canvas.pointerReleased(x, y);
                    } else {
                        // 49 is the code of '1', so cell 0 presses 1 and cell 8 presses 9.
                        GameDriver.hold(49 + cell, 50);
                    }
                    // The phase check keeps the wait from hanging when the wave ends before a
                    // shell is taken.
                    GameDriver.waitFor("the shot to take a shell", new Emulator.Condition() {
                        public boolean holds() { return s.counter < shells || s.phase != 2; }
                    });
                    // The 50 ms hold plus this pause keeps the rate at or below four shots a
                    // second. The break restarts the scan with a fresh wave index.
                    Thread.sleep(200);
                    break;
                }
            }
        }
    }

    static void results(Scene s, boolean won) throws Exception {
        assertEquals(2, s.state);
        // The best score must equal the filled slot count.
        assertEquals(((Integer) Emulator.field(s, "filledSlots")).intValue(), s.bestScore);
        assertEquals(won, s.won);
        assertEquals(won, s.bestScore >= s.goal);
        // A best score of 7 gives "07-27": the score is padded to two digits before the fixed
        // suffix.
        assertEquals((s.bestScore < 10 ? "0" : "") + s.bestScore + "-27", new String(s.text, 0, 5)); // hits in the bottom bar
        assertSame(GameUtil.menuLabels[won ? 7 : 8], s.titleBox.label);
        int you = 0;
        // Each of the six rows must mark a goal reached exactly when its hits reach the goal, and
        // only one row may be named "you".
        for (int i = 0; i < 6; i++) {
            char[][] row = SprintTest.row(i);
            int hits = Integer.parseInt(new String(row[3]).trim());
            assertEquals(hits >= s.goal ? "1" : "0", new String(row[4]));
            if (new String(row[1]).equals("you")) {
                you++;
                assertEquals(s.bestScore, hits);
            }
        }
        assertEquals(1, you);
        // Pressing 5 leaves the results screen, and title then waits for the title screen.
        SprintTest.play(s);
        SprintTest.title();
    }
}
