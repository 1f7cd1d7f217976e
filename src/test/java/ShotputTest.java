/*
 * Plays shot put practice level 1 as two ordered tests on one scene. The first fills the gauge but
 * never presses right, so the athlete passes the board and fouls. The second taps until x 110 and
 * then puts, once in each of the remaining two attempts. waitGlide blocks until the gauge turns
 * active, which begins each attempt. The athlete and shot sprites, fetched once by reflection, are
 * read live inside the wait conditions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Shot put (ModeMatch, event 6) from the title menu's practice item, level 1: three attempts; taps
 * of fire fill the gauge (Scene.hud), right puts the shot, stepping past the board at x 144 is a
 * foul, the best distance is the result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShotputTest {

    static ModeMatch scene;
    static Sprite athlete;
    static Sprite shot;

    @BeforeClass
    public static void practiceShotputLevel1() throws Exception {
        GameDriver.start("WorldSports", false);
        scene = (ModeMatch) GameDriver.practice(6);
        athlete = (Sprite) Emulator.field(scene, "player");
        shot = (Sprite) Emulator.field(scene, "shot");
    }

    static void waitGlide() throws Exception {
        Emulator.waitUntil("the glide", 30000, new Emulator.Condition() {
            public boolean holds() {
                return scene.hud.active;
            }
        });
    }

    @Test
    public void a_steppingPastTheBoardIsAFoul() throws Exception {
        assertSame(GameUtil.menuLabels[50], scene.titleBox.label); // "shotput l1"
        assertSame(GameUtil.menuLabels[60], scene.footerBox.label); // the help: tap fire, putt with right
        assertEquals("w22.00 q12.00", scene.recordIcon[0] + new String(scene.recordText).trim() + " " + scene.goalIcon[0] + new String(scene.goalText).trim());
        while (scene.state == 0) {
            GameDriver.tap(GameDriver.FIRE); // "press 5"; a tap before the intro waits is not counted
        }
        waitGlide();
        // Five taps show the gauge takes input; with no right press the athlete keeps moving until
        // the foul.
        for (int i = 0; i < 5; i++) {
            GameDriver.tap(GameDriver.FIRE);
        }
        assertTrue("the gauge fills", scene.hud.value > 0);
        // The result panel is fetched by reflection, and the foul is recognised by its label being
        // the very array of label 33.
        final LevelPanel label = (LevelPanel) Emulator.field(scene, "resultBox");
        Emulator.waitUntil("the foul", 30000, new Emulator.Condition() {
            public boolean holds() {
                return label.visible && label.label == GameUtil.menuLabels[33]; // "foul"
            }
        });
        // gaps gives an offset for the current frame, and x plus that offset must be past the
        // board at 144.
        assertTrue("past the board", athlete.x + ((short[]) Emulator.field(scene, "gaps"))[athlete.frame] > 144);
        assertFalse("no shot was put", shot.visible);
        assertFalse(scene.hud.active);
        assertEquals(0, scene.bestScore);
    }

    @Test
    public void b_tappingThenRightPutsTheShotPastTheGoal() throws Exception {
        for (int attempt = 2; attempt <= 3; attempt++) {
            waitGlide();
            // Tapping until x 110 fills the gauge but leaves room to put before the board at 144.
            while (athlete.x < 110) {
                GameDriver.tap(GameDriver.FIRE); // about 10 taps a second
            }
            GameDriver.tap(GameDriver.RIGHT);
            Emulator.waitUntil("the putt", 30000, new Emulator.Condition() {
                public boolean holds() {
                    return !scene.hud.active;
                }
            });
            // The gauge value is sampled when the gauge turns inactive and checked again after the
            // landing, which shows the right press froze it.
            int power = scene.hud.value;
            Emulator.waitUntil("the landing", 30000, new Emulator.Condition() {
                public boolean holds() {
                    return scene.phase == 12;
                }
            });
            assertEquals("the gauge froze at the putt", power, scene.hud.value);
            int distance = ((Integer) Emulator.field(scene, "distance")).intValue();
            // Centimetres at 40 pixels a metre. For example, a shot 480 pixels ahead of the
            // athlete gives 480 * 100 / 40 = 1200, the 12.00 goal.
            assertEquals((shot.x - athlete.x) * 100 / 40, distance);
            // bestScore keeps the maximum over the attempts, so it is at least this distance.
            assertTrue(distance > 0 && scene.bestScore >= distance);
        }
        Emulator.waitUntil("the results", 30000, new Emulator.Condition() {
            public boolean holds() {
                return scene.state == 2;
            }
        });
        // The win needs the best attempt to reach the goal; the foul in the first attempt counts
        // as 0.
        assertTrue("won: " + scene.bestScore, scene.won && scene.bestScore >= scene.goal);
        GameDriver.assertResults(scene);
    }
}
