/*
 * Drives one sprint practice race through the in-game menu in a fixed order. It opens the menu and
 * checks that the clock stops, turns sound on and off, visits help and comes back, and continues
 * the race. It then ends the game after first declining the confirmation. The helpers menu and
 * confirm recognise each screen by reference identity with a GameUtil.menuLabels entry, so every
 * step relies on the step before having reached its screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu (a soft key during play, Scene.runMainMenu): continue, help, sound, end game. */
public class InGameMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start("WorldSports", false);
    }

    @Test
    public void soundHelpContinueThenEndGameLeavesToTheTitle() throws Exception {
        final Scene s = SprintTest.practice(0);
        SprintTest.play(s);
        menu(GameDriver.SOFT_LEFT, s);
        assertEquals("continue", GameDriver.item());
        // elapsed is sampled once here and reused after continue, where the race must have moved
        // past it. This shows the pause held and then released.
        final int paused = s.elapsed;
        Thread.sleep(500);
        assertEquals("the race waits", paused, s.elapsed);

        SprintTest.select(s, 2); // sound on, then off again
        GameDriver.waitFor("sound on", new Emulator.Condition() {
            public boolean holds() { return GameUtil.soundOn && s.menuOpen > 0; }
        });
        // Identity, not equality: the sound item's label array itself is swapped once sound is on.
        assertSame(GameUtil.menuLabels[14], s.labels[0]); // the item now offers "sound off"
        SprintTest.select(s, 2);
        GameDriver.waitFor("sound off", new Emulator.Condition() {
            public boolean holds() { return !GameUtil.soundOn && s.menuOpen > 0; }
        });

        SprintTest.select(s, 1); // help: the intro screen again
        GameDriver.waitFor("the help screen", new Emulator.Condition() {
            public boolean holds() { return s.state == 0; }
        });
        assertSame(GameUtil.menuLabels[54], s.footerBox.label);
        assertSame(GameUtil.menuLabels[9], s.bodyBox.label);
        // Going through the intro screen again reopens the menu, so waitMenu is needed before the
        // next select.
        SprintTest.play(s);
        GameDriver.waitMenu();

        SprintTest.select(s, 0); // continue
        GameDriver.waitFor("the race going on", new Emulator.Condition() {
            public boolean holds() { return s.menuOpen == 0 && s.elapsed > paused; }
        });

        menu(GameDriver.SOFT_RIGHT, s);
        // The confirmation's first choice, no, must lead back to the main in-game list, label 22,
        // and not out of the race.
        SprintTest.select(s, 3); // end game: asks first; no returns to the menu
        confirm(s);
        SprintTest.select(s, 1);
        GameDriver.waitFor("the menu again", new Emulator.Condition() {
            // The menu counts as back only when menuItems is the very same array as the main list.
            public boolean holds() { return s.menuItems == GameUtil.menuLabels[22]; }
        });
        SprintTest.select(s, 3);
        confirm(s);
        SprintTest.select(s, 0);
        SprintTest.title();
        assertEquals("the round ended by the menu", 3, s.result);
        assertEquals("no results screen", 1, s.state);
    }

    /**
     * Either soft key must open the same main list, label 22.
     */
    private static void menu(int softKey, Scene s) throws Exception {
        GameDriver.tap(softKey);
        GameDriver.waitMenu();
        assertSame(GameUtil.menuLabels[22], s.menuItems);
    }

    /**
     * The confirmation is recognised by its item list, label 20, and its title, label 19, both
     * compared by reference.
     */
    private static void confirm(final Scene s) throws Exception {
        GameDriver.waitFor("the confirmation", new Emulator.Condition() {
            public boolean holds() { return s.menuItems == GameUtil.menuLabels[20]; }
        });
        assertSame(GameUtil.menuLabels[19], s.menuTitle); // do you want to end the game?
    }
}
