import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Archery (GameScene2, event 7) from the title menu's practice item, level 1: three rounds of six
 * arrows; the crosshair drifts, the wind pushes the arrow, the ring hit scores 10..1, a miss 0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcheryTest {

    /**
     * Static, because b_ continues the round a_ leaves. The name order fixes the sequence.
     */
    static GameScene2 scene;
    static Sprite crosshair;

    @BeforeClass
    public static void practiceArcheryLevel1() throws Exception {
        GameDriver.start("WorldSports", false);
        scene = (GameScene2) GameDriver.practice(7);
        crosshair = (Sprite) Emulator.field(scene, "crosshair");
    }

    static int get(String field) throws Exception {
        return ((Integer) Emulator.field(scene, field)).intValue();
    }

    /** Waits for the scope to open on the next arrow; false once the results show. */
    static boolean scopeOpen() throws Exception {
        Emulator.waitUntil("the next arrow", 30000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Results (state 2) end the wait, as does the aiming phase with the crosshair
                // shown and the archer in state 12.
                return scene.state == 2 || scene.phase == 2 && crosshair.visible && ((Sprite) Emulator.field(scene, "archer")).state == 12;
            }
        });
        return scene.state != 2;
    }

    /** Moves the crosshair (about 76 px/s) to within 3 px of (x, y) in map pixels, then shoots. */
    static void shootAt(int x, int y) throws Exception {
        // counter counts arrows left, so a change confirms the shot.
        final int arrows = scene.counter;
        // The crosshair hides once the arrow is fired, which ends the loop.
        while (crosshair.visible) {
            int dx = x - crosshair.x, dy = y - crosshair.y;
            if (Math.abs(dx) > 3) {
                // About 13 ms per pixel at 76 px/s: dx 10 holds 130 ms. Holds are capped at 300 ms
                // so the aim is checked again.
                GameDriver.hold(dx < 0 ? GameDriver.LEFT : GameDriver.RIGHT, Math.min(300, 13 * Math.abs(dx)));
            } else if (Math.abs(dy) > 3) {
                // x is aligned first, then y.
                GameDriver.hold(dy < 0 ? GameDriver.UP : GameDriver.DOWN, Math.min(300, 13 * Math.abs(dy)));
            } else {
                GameDriver.tap(GameDriver.FIRE);
            }
        }
        GameDriver.waitFor("the arrow shot", new Emulator.Condition() {
            public boolean holds() {
                return scene.counter != arrows;
            }
        });
    }

    @Test
    public void a_anArrowOffTheTargetScoresNothing() throws Exception {
        assertSame(GameUtil.menuLabels[51], scene.titleBox.label); // "archery l1"
        assertSame(GameUtil.menuLabels[61], scene.footerBox.label); // the help: aim with 2/4/6/8, fire, wind
        assertEquals("w160 q140", scene.recordIcon[0] + new String(scene.recordText).trim() + " " + scene.goalIcon[0] + new String(scene.goalText).trim());
        while (scene.state == 0) {
            GameDriver.tap(GameDriver.FIRE); // "press 5"; a tap before the intro waits is not counted
        }
        assertTrue(scopeOpen());
        assertEquals("six arrows in the bar", 6, scene.counter);
        shootAt(0, 0); // the map corner: 170 px from the centre, the rings reach 100
        assertEquals(5, scene.counter);
        assertEquals(0, scene.bestScore);
        Sprite[] arrows = (Sprite[]) Emulator.field(scene, "arrows");
        for (int i = 0; i < arrows.length; i++) {
            if (arrows[i].visible) {
                // Every arrow still shown lies outside the 100-pixel ring radius.
                assertTrue(Math.hypot(arrows[i].x - get("centerX"), arrows[i].y - get("centerY")) > 100);
            }
        }
    }

    @Test
    public void b_arrowsAimedAgainstTheWindWinTheEvent() throws Exception {
        while (scopeOpen()) {
            // the arrow lands at the crosshair plus the wind offset (offsetX right, offsetY up)
            shootAt(get("centerX") - get("offsetX"), get("centerY") + get("offsetY"));
        }
        assertTrue("won: " + scene.bestScore, scene.won && scene.bestScore >= scene.goal);
        // The event's reported score is 17 times bestScore.
        assertEquals(17 * scene.bestScore, scene.getBestScore());
        GameDriver.assertResults(scene);
    }
}
