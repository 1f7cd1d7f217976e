import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** 100m sprint (RaceScene2, id 0) from the title menu's practice item, played at a human tapping pace. */
public class SprintTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start("WorldSports", false);
    }

    @Test
    public void tappingEightTimesASecondBeatsTheLevelOneTime() throws Exception {
        final Scene s = practice(0);
        assertSame(GameUtil.menuLabels[54], s.footerBox.label);
        assertEquals(12000, s.goal);
        // The goal 12000 is shown as 12"00.
        assertEquals("12\"00", new String(s.goalText).trim()); // goal 'q' in the bottom bar
        play(s);
        for (int banner = 30; banner <= 32; banner++) { // ready, set, go
            final char[] text = GameUtil.menuLabels[banner];
            GameDriver.waitFor("banner " + banner, new Emulator.Condition() {
                public boolean holds() { return s.textWindow.label == text; }
            });
        }
        // A top speed above 20000 shows that the taps accelerated the runner.
        assertTrue("the taps speed the runner up", race(s, 8, false) > 20000);
        results(s, true);
    }

    @Test
    public void tappingFourTimesASecondMissesIt() throws Exception {
        Scene s = practice(0);
        play(s);
        race(s, 4, false);
        results(s, false);
    }

    // ---- helpers, also used by HurdlesTest, SkeetTest and InGameMenuTest

    /** From the title screen: practice (item 3 without more games), the event, level 1; its intro screen. */
    static Scene practice(final int event) throws Exception {
        // This taps 5 up to 10 times. After each tap it waits up to 2 s (50 × 40 ms) for the menu
        // to open.
        for (int i = 0; i < 10 && GameDriver.scene().menuOpen == 0; i++) { // 5 opens the title menu
            GameDriver.tap(GameDriver.FIRE);
            for (int w = 0; w < 50 && GameDriver.scene().menuOpen == 0; w++) {
                Thread.sleep(40);
            }
        }
        pick(3);
        pick(event);
        pick(0);
        GameDriver.waitFor("the intro screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                // GameStage is the title scene. Excluding it waits for the event's own scene on
                // its intro state.
                return s != null && !(s instanceof GameStage) && s.state == 0 && s.titleBox.label != null;
            }
        });
        Scene s = GameDriver.scene();
        assertEquals(event, s.stage);
        assertSame(GameUtil.menuLabels[44 + event], s.titleBox.label);
        assertSame(GameUtil.menuLabels[64], s.bodyBox.label); // press 5 to start
        return s;
    }

    /** Picks the item of the open menu and waits for the menu to give way. */
    static void pick(int item) throws Exception {
        final Scene s = GameDriver.waitMenu();
        final char[] items = s.menuItems;
        select(s, item);
        GameDriver.waitFor("the menu to close", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // A submenu may replace the items of the same scene. Checking the menuItems
                // reference catches that, and the next pick then waits on the new menu.
                return GameDriver.scene() != s || s.menuOpen == 0 || s.menuItems != items;
            }
        });
    }

    /** Moves the open menu's cursor to the item, presses 5; a menu drops a key pressed too soon after the last. */
    static void select(Scene s, int item) throws Exception {
        GameDriver.waitMenu();
        // cursorIndex is re-read after every tap, so a key the menu drops is simply tapped again.
        for (Thread.sleep(300); s.cursorIndex != item; Thread.sleep(300)) {
            GameDriver.tap(s.cursorIndex < item ? GameDriver.DOWN : GameDriver.UP);
        }
        GameDriver.tap(GameDriver.FIRE);
    }

    /** Presses 5 until the intro (or results) screen gives way. */
    static void play(final Scene s) throws Exception {
        // The state is captured first so that "gives way" is measured against the screen shown
        // when play is called.
        final int state = s.state;
        // This presses up to 15 times, 300 ms apart. Each press waits up to 2 s (100 × 20 ms) for
        // a change.
        for (int i = 0; i < 15 && s.state == state && GameDriver.scene() == s; i++) {
            Thread.sleep(300);
            GameDriver.tap(GameDriver.FIRE);
            for (int w = 0; w < 100 && s.state == state && GameDriver.scene() == s; w++) {
                Thread.sleep(20);
            }
        }
        assertTrue("screen " + state + " gives way", s.state != state || GameDriver.scene() != s);
    }

    static int hits; // the player's hurdles knocked over in the last race

    /** Taps left and right at the rate, UP at "go" and (jump) 55..110 px before a hurdle; returns the top speed. */
    static int race(Scene s, int rate, boolean jump) throws Exception {
        // hitX starts at -1 so the first knocked hurdle counts.
        int top = 0, taps = 0, lane = ((Integer) Emulator.field(s, "playerLane")).intValue(), hitX = -1;
        Sprite runner = ((Sprite[]) Emulator.field(s, "laneSprites"))[lane];
        Sprite hurdle = ((Sprite[]) Emulator.field(s, "laneHurdleSprites"))[lane];
        boolean up = false;
        hits = 0;
        for (long t0 = System.currentTimeMillis(); s.state == 1; Thread.sleep(10)) {
            assertTrue("the race ends", System.currentTimeMillis() < t0 + 90000);
            top = Math.max(top, s.hud.value);
            // A hurdle is counted once per x position, so the same knocked hurdle seen on many
            // polls counts once.
            if (s.stage == 4 && hurdle.state != 0 && hurdle.x != hitX) {
                hits++;
                hitX = hurdle.x;
            }
            // && binds tighter than ||, so UP at phase 6 is tapped once. The jump clause ignores
            // up and taps on every poll while the hurdle is 55..110 px ahead.
            if (!up && s.phase == 6 || jump && runner.visible && hurdle.x - runner.x > 55 && hurdle.x - runner.x < 110) {
                up = true;
                GameDriver.tap(GameDriver.UP);
            } else if (System.currentTimeMillis() >= t0 + taps * 1000L / rate) {
                // The taps alternate left and right, starting with left.
                int key = taps++ % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT;
                Emulator.press(key);
                Thread.sleep(50);
                Emulator.release(key);
            }
        }
        return top;
    }

    /** The results screen of a race: won by the goal, six rows by finishing order, then back to the title. */
    static void results(Scene s, boolean won) throws Exception {
        assertEquals(2, s.state);
        int[] ticks = (int[]) Emulator.field(s, "placeTicks"), place = (int[]) Emulator.field(s, "placeOrder");
        int lane = ((Integer) Emulator.field(s, "playerLane")).intValue();
        assertEquals(ticks[lane], s.bestScore);
        assertEquals(won, s.won);
        // A lower time is better, so the race is won when the player's ticks are at most the goal.
        assertEquals(won, s.bestScore <= s.goal);
        assertSame(GameUtil.menuLabels[won ? 7 : 8], s.titleBox.label);
        for (int i = 0; i < 6; i++) {
            // place is 1-based and the rows are 0-based.
            char[][] row = row(place[i] - 1);
            assertEquals(i == lane ? "you" : "cpu", new String(row[1]));
            assertEquals(ticks[i] <= s.goal ? "1" : "0", new String(row[4]));
            for (int j = 0; j < 6; j++) {
                // No lane may be placed ahead of another with a longer time. Equal times may come
                // in either order.
                assertFalse("places follow the times", place[i] < place[j] && ticks[i] > ticks[j]);
            }
        }
        // textBuffer holds the player's time text, which must match column 3 of the player's row.
        assertEquals(new String(GameUtil.textBuffer), new String(row(place[lane] - 1)[3]));
        play(s);
        title();
    }

    static char[][] row(int i) throws Exception {
        return (char[][]) Emulator.field(GameUtil.resultRows[i], "options");
    }

    static void title() throws Exception {
        GameDriver.waitFor("the title screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene t = GameDriver.scene();
                return t instanceof GameStage && ((Integer) Emulator.field(t, "mode")).intValue() == 0 && t.state == 1;
            }
        });
    }
}
