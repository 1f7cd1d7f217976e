/*
 * Plays level 1 of the equestrian event end to end through keys, in two ordered steps that share
 * one run. The first checks the intro texts and the 5 s penalty for the first obstacle hit. The
 * second rides on to the finish, jumping by distance, and then checks the result screen. Both read
 * the scene's private score, speed and running flag through Emulator.field, and they read its
 * sprites directly; the offset kept in start links the time arithmetic of the two steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Equestrian (RunnerScene, event 8) from the title menu's practice item, level 1, one run: right
 * speeds the horse up, up jumps, each obstacle run into adds 5 s, the time to the course end is the
 * result.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquestrianTest {

    /**
     * Shared by both tests; start is set by the first and used by the second, so b depends on a
     * having run before it in the same run.
     */
    static RunnerScene scene;
    static Sprite horse;
    static Sprite[] obstacles;
    static int start;

    @BeforeClass
    public static void practiceEquestrianLevel1() throws Exception {
        GameDriver.start("WorldSports", false);
        scene = (RunnerScene) GameDriver.practice(8);
        horse = (Sprite) Emulator.field(scene, "player");
        obstacles = (Sprite[]) Emulator.field(scene, "obstacles");
    }

    static int score() throws Exception {
        return ((Integer) Emulator.field(scene, "score")).intValue();
    }

    static int speed() throws Exception {
        return ((Integer) Emulator.field(scene, "speed")).intValue();
    }

    /**
     * Counts a visible obstacle in states 6 to 11 as knocked; the jump loop treats states 5 and
     * below as still standing.
     */
    static boolean knocked() {
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].visible && obstacles[i].state >= 6 && obstacles[i].state <= 11) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_runningIntoAnObstacleAddsFiveSeconds() throws Exception {
        assertEquals("equestrian l1", new String(scene.titleBox.label));
        assertSame(GameUtil.menuLabels[62], scene.footerBox.label);
        assertEquals("1:15", new String(scene.recordText).trim()); // record 'w'
        assertEquals("1:30", new String(scene.goalText).trim()); // goal 'q'
        assertTrue("the bottom bar is on", scene.showBottomBar);
        // Fire is tapped until the scene leaves state 0.
        while (scene.state == 0) {
            GameDriver.tap(GameDriver.FIRE);
        }
        Emulator.press(GameDriver.RIGHT); // held from here to the course end
        GameDriver.waitFor("the horse running", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.field(scene, "running")).booleanValue();
            }
        });
        // score is the running time plus the penalties, elapsed the play time: they differ by the start
        start = scene.elapsed - score();
        GameDriver.waitFor("the horse running into the first obstacle", new Emulator.Condition() {
            public boolean holds() {
                return knocked();
            }
        });
        // Example: if the horse starts running at elapsed 3000 with score 1000, start is 2000; a
        // hit seen at elapsed 6000 with score 9000 gives 9000 - 6000 + 2000 = 5000. The 160 ms
        // slack allows for score and elapsed being read at slightly different moments.
        int penalty = score() - scene.elapsed + start;
        assertTrue("5 s added: " + penalty, Math.abs(penalty - 5000) <= 160);
    }

    @Test
    public void b_theTimeToTheCourseEndIsTheResult() throws Exception {
        // Full speed is sequence 1 at speed 12000; only from there can 150 ms of left show a drop
        // below it.
        GameDriver.waitFor("full speed", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return horse.sequenceIndex == 1 && speed() == 12000;
            }
        });
        Emulator.release(GameDriver.RIGHT);
        GameDriver.hold(GameDriver.LEFT, 150);
        assertTrue("left slows the horse", speed() < 12000);
        Emulator.press(GameDriver.RIGHT);
        for (long end = System.currentTimeMillis() + 110000; scene.state == 1 && System.currentTimeMillis() < end;) { // jumps 40 px before an obstacle
            int ahead = Integer.MAX_VALUE;
            for (int i = 0; i < obstacles.length; i++) {
                Sprite o = obstacles[i];
                // Only visible, standing obstacles whose right edge is still past the horse's x
                // count; ahead becomes the gap from the horse's front edge to the nearest one.
                if (o.visible && o.state <= 5 && o.x + o.frameWidth > horse.x) {
                    ahead = Math.min(ahead, o.x - horse.x - horse.width);
                }
            }
            // Up is not tapped while the horse is in sequence 2, so a jump already under way is
            // not pressed again.
            if (ahead < 40 && horse.sequenceIndex != 2) {
                GameDriver.tap(GameDriver.UP);
            }
            Thread.sleep(10);
        }
        Emulator.release(GameDriver.RIGHT);
        GameDriver.waitFor("the results", new Emulator.Condition() {
            public boolean holds() {
                return scene.state == 2 && scene.bodyBox.label == GameUtil.menuLabels[9];
            }
        });
        assertTrue("past the course end", horse.x > scene.tileMap.width + 50);
        assertEquals(score(), scene.bestScore);
        // Adding 2500 before dividing rounds the extra time to the nearest 5 s: an extra 10040 ms
        // gives 12540 / 5000 = 2 penalties.
        int penalties = (scene.bestScore - scene.elapsed + start + 2500) / 5000;
        assertTrue(penalties >= 1);
        assertTrue("the time is the run plus 5 s a penalty", Math.abs(scene.bestScore - scene.elapsed + start - 5000 * penalties) <= 160);
        // The lower time wins, so won must hold exactly when the best score is at or under the
        // goal.
        assertEquals(scene.bestScore <= scene.goal, scene.won);
        assertTrue("level 1 is won: " + scene.bestScore, scene.won);
        assertSame(GameUtil.menuLabels[7], scene.titleBox.label);
        int you = 0;
        for (int i = 0; i < 6; i++) {
            char[][] row = GameUtil.resultRows[i].options;
            // A time like 1:23"45 splits into 1, 23 and 45 and becomes (60 + 23) * 1000 + 450 =
            // 83450 ms.
            String[] t = new String(row[3]).trim().split("[:\"]"); // m:ss"hh
            int value = (Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1])) * 1000 + Integer.parseInt(t[2]) * 10;
            assertEquals("pass mark of row " + i, value <= scene.goal ? "1" : "0", new String(row[4]));
            // The player's row is found by the identity of its name array with menuLabels[65]. Its
            // time is compared in hundredths because the table has no finer digits.
            if (row[1] == GameUtil.menuLabels[65]) {
                you++;
                assertEquals(scene.bestScore / 10, value / 10);
            }
        }
        assertEquals("one row is the player's", 1, you);
    }
}
