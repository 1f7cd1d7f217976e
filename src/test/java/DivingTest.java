/*
 * Drives the diving event through the emulator and checks what the scene exposes, reading private
 * fields by reflection. Each test calls practice to reach the intro, dive for each of the four
 * dives, results to check the ranking screen and backToTitle to leave. The emulator starts once
 * for the class and is stopped after it. The helpers from practice down are static so FencingTest
 * can use them with its own event and help label. Menu labels are compared by identity against
 * GameUtil.menuLabels, and text trims char buffers at the first NUL or space.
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
 * Platform diving (RaceScene, event 1) at level 1, started from the title menu's practice item and
 * played through GameCanvas2.playGame with keys: left leaves the board, right spins faster (straight,
 * pike, tuck). Each method plays the four dives to the results and returns to the title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DivingTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    @Test
    public void a_tuckedDivesEnterVerticallyEnoughAndWinTheEvent() throws Exception {
        Scene s = practice(1, RaceScene.class, 55);
        // Record and goal are shown with one decimal; the goal 6.0 is stored as 600.
        assertEquals("9.1", text(s.recordText));
        assertEquals("6.0", text(s.goalText));
        assertEquals(600, s.goal);
        int best = 0;
        for (int d = 0; d < 4; d++) {
            best = Math.max(best, dive(s, d, true));
        }
        results(s, true);
        // The event result is the best single dive, not a total.
        assertEquals("the best dive is the result", best, s.bestScore);
        assertTrue(s.bestScore >= s.goal);
        backToTitle();
    }

    @Test
    public void b_straightDivesEnterFlatAndFailTheEvent() throws Exception {
        Scene s = practice(1, RaceScene.class, 55);
        for (int d = 0; d < 4; d++) {
            assertTrue("a flat entry scores under the goal", dive(s, d, false) < s.goal);
        }
        results(s, false);
        assertTrue(s.bestScore < s.goal);
        backToTitle();
    }

    /** Plays dive d; returns its score, the average of the four judges. */
    private static int dive(Scene s, final int d, boolean tuck) throws Exception {
        final Scene sc = s;
        final Sprite p = (Sprite) Emulator.field(s, "player");
        // A dive is ready when the scene is back in phase 0, with the player on pose d and the
        // dive counter at d + 1.
        wait("dive " + d + " on the board", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return sc.phase == 0 && p.state == d && ((Integer) Emulator.field(sc, "dive")).intValue() == d + 1;
            }
        });
        // Each dive has its own label, 67 to 70.
        assertEquals(67 + d, index(s.textWindow.label));
        if (d > 0) { // the last dive's marks are blanked, not shown as 0.0
            // The twelve mark tiles are consecutive rows starting at the first slot-3 tile; a
            // hidden tile has region -1.
            int base = s.tileMap.findTileSlot(3);
            for (int i = 0; i < 12; i++) {
                assertEquals("mark tile " + i, -1, s.tileMap.tiles[base + i][1]);
            }
        }
        if (!tuck) { // leave on the first bounce frame: the weakest take-off, no spin
            // Waiting for frame 3 and then frame 0 catches the start of a bounce, so the press
            // comes on its first frame.
            waitFrame(p, 3);
            waitFrame(p, 0);
        }
        key(GameDriver.LEFT);
        for (int pose = 0; pose < (tuck ? 3 : 1); pose++) {
            // Even dives use poses 4 to 6 and odd dives 7 to 9; a straight dive checks only the
            // first.
            final int want = 4 + 3 * (d % 2) + pose;
            wait("pose " + want, new Emulator.Condition() {
                public boolean holds() {
                    // Accepting a later phase as well keeps the wait from hanging if the dive ends
                    // early; the assert below then fails instead.
                    return p.state == want || sc.phase > 0;
                }
            });
            assertEquals("in the air", want, p.state);
            if (pose < 2 && tuck) {
                // Pressing right after the first and second poses moves the tuck on to the next
                // pose.
                key(GameDriver.RIGHT);
            }
        }
        wait("the judges' marks", new Emulator.Condition() {
            public boolean holds() {
                return sc.phase == 3;
            }
        });
        Sprite splash = (Sprite) Emulator.field(s, "rightSprite");
        assertEquals("splash by entry width", tuck ? 1 : 2, splash.sequenceIndex);
        int[] marks = (int[]) Emulator.field(s, "digitValues");
        // The score is the four marks' sum shifted right by 2: marks 60, 62, 58 and 64 sum to 244,
        // and 244 >> 2 is 61.
        int score = (marks[0] + marks[1] + marks[2] + marks[3]) >> 2;
        assertEquals(text(Scene.formatValue(score, new char[10], 6)), text(s.text));
        return score;
    }

    private static void waitFrame(final Sprite p, final int index) throws Exception {
        wait("bounce frame " + index, new Emulator.Condition() {
            public boolean holds() {
                return p.frameIndex == index;
            }
        });
    }

    // ---- shared with FencingTest

    /** Title menu: practice, the event, level 1; waits for the intro screen and checks it. */
    static Scene practice(int event, final Class type, int help) throws Exception {
        backToTitle();
        GameDriver.openTitleMenu();
        // Steps down until the practice item is under the cursor, then chooses it by the cursor's
        // index.
        while (!GameDriver.item().equals("practice")) {
            GameDriver.tap(GameDriver.DOWN);
        }
        GameDriver.choose(GameDriver.scene().cursorIndex);
        GameDriver.choose(event);
        // Item 0 is level 1, which is why variant must be 0 below.
        GameDriver.choose(0);
        wait("the intro screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                return type.isInstance(s) && s.state == 0 && s.titleBox != null && s.titleBox.label != null;
            }
        });
        final Scene s = GameDriver.scene();
        assertEquals(44 + event, index(s.titleBox.label));
        assertEquals(help, index(s.footerBox.label));
        assertEquals(64, index(s.bodyBox.label));
        assertEquals(event, s.stage);
        assertEquals(0, s.variant);
        // A tap may land before the intro accepts it, so FIRE repeats until the state changes.
        while (s.state == 0) {
            GameDriver.tap(GameDriver.FIRE);
        }
        return s;
    }

    /** The results screen: six rows, the player's row marked and passed or failed against the goal. */
    static void results(final Scene s, boolean won) throws Exception {
        wait("the results", new Emulator.Condition() {
            public boolean holds() {
                return s.state == 2;
            }
        });
        assertEquals("won", won, s.won);
        assertEquals(won ? 7 : 8, index(s.titleBox.label));
        int mine = 0;
        for (int i = 0; i < 6; i++) {
            char[][] row = GameUtil.resultRows[i].options;
            assertEquals((i + 1) + "@", text(row[0]));
            if (row[1] == GameUtil.menuLabels[65]) {
                mine++;
                // The player's row shows the best score in the scene's own format; the pass mark
                // in row[4] is checked only when scoreFormat is not 0.
                assertEquals(text(Scene.formatValue(s.bestScore, new char[10], s.scoreFormat)), text(row[3]));
                if (s.scoreFormat != 0) {
                    assertEquals(won ? "1" : "0", text(row[4]));
                }
            } else {
                assertSame(GameUtil.menuLabels[66], row[1]);
            }
            assertTrue(text(row[4]).equals("1") || text(row[4]).equals("0"));
        }
        assertEquals("one row is the player's", 1, mine);
    }

    static void backToTitle() throws Exception {
        wait("the title screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene t = GameDriver.scene();
                if (!(t instanceof GameStage)) {
                    // Any screen other than GameStage is pressed through with FIRE, so results and
                    // other screens are left on the way back.
                    key(GameDriver.FIRE);
                    return false;
                }
                return t.state == 1 && ((Integer) Emulator.field(t, "mode")).intValue() == 0;
            }
        });
        assertFalse(GameDriver.scene().finished);
    }

    static void key(int code) throws Exception {
        // A 25 ms hold and a 25 ms gap separate each key from the next step.
        Emulator.press(code);
        Thread.sleep(25);
        Emulator.release(code);
        Thread.sleep(25);
    }

    static void wait(String what, Emulator.Condition c) throws Exception {
        Emulator.waitUntil(what, 60000, c);
    }

    static int index(char[] label) {
        for (int i = 0; i < GameUtil.menuLabels.length; i++) {
            // Matches by identity, not content, because the scene holds the same arrays as
            // menuLabels; -1 means none matched.
            if (GameUtil.menuLabels[i] == label) {
                return i;
            }
        }
        return -1;
    }

    static String text(char[] c) {
        if (c == null) {
            return null;
        }
        int n = 0;
        // For example "9.1 " gives "9.1"; null input returns null.
        while (n < c.length && c[n] != 0 && c[n] != ' ') {
            n++;
        }
        return new String(c, 0, n);
    }
}
