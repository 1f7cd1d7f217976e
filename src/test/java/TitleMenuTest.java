/*
 * Runs the title menu's items in one game session; the tests must run in name order because each
 * one starts where the last left off. The StandIn server and the game start once for the class,
 * and the emulator is stopped before the server. e_ stops the server and f_ starts it again on the
 * same port. The private helpers move the menu cursor one confirmed step at a time and wait for
 * the title screen, a menu or a display. Practice ends through the in-game menu's end-game item.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title menu's jobs through WorldSports, one game session, in name order. Without the
 * more-games keys: 0 newgame, 1 continue, 2 sound, 3 practice, 4 highscores, 5 help, 6 about, 7 quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void start() throws Exception {
        // The server and its soco.bin copy must be in place before the MIDlet starts.
        StandIn.start("");
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        StandIn.stop();
    }

    @Test
    public void a_withoutMoreGamesKeysTheMenuHasEightItems() throws Exception {
        GameDriver.openTitleMenu();
        Scene s = GameDriver.scene();
        assertFalse(GameCanvas2.serviceCanvas.hasGames());
        assertEquals(8, s.itemCount);
        // Splitting the item characters on 'N' gives eight entries; the third is "#0" and the last
        // ends in a NUL character.
        assertArrayEquals(new String[] {"newgame", "continue", "#0", "practice", "highscores", "help", "about", "quit\0"},
                new String(s.menuItems).split("N"));
    }

    @Test
    public void b_soundItemTogglesSoundItsLabelAndTheMusic() throws Exception {
        // The sound item's label names the action it offers, so "sound on" means sound is off at
        // this point.
        assertEquals("sound on", new String(GameDriver.waitMenu().labels[0]));
        pick(2);
        waitLabel("sound off");
        waitSound(true); // sound on and the title music plays
        // Player index 0 is the title music.
        assertEquals(0, ((Integer) Emulator.field(GameUtil.audioPlayer, "currentIndex")).intValue());
        pick(2);
        waitLabel("sound on");
        waitSound(false); // sound off and the music stopped
    }

    @Test
    public void c_helpScrollsTheIntroTextForItsRunningTime() throws Exception {
        // The menu is still open from b_, so no openTitleMenu call is needed.
        GameDriver.choose(5);
        GameDriver.waitFor("the intro text", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.screen == 30;
            }
        });
        waitTitle(60000);
        // The help text must not be cut short: progress must reach the full running time.
        assertTrue("it ran its full time", progress() >= runningTicks());
    }

    @Test
    public void d_aboutScrollsTheAboutTextUntilASoftKeyCutsItShort() throws Exception {
        GameDriver.openTitleMenu();
        GameDriver.choose(6);
        GameDriver.waitFor("the about text running", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Progress between 0 and 100 means the text is running but not near its end, so
                // the soft key cuts it short.
                return GameCanvas2.screen == 11 && progress() > 0 && progress() < 100;
            }
        });
        GameDriver.tap(GameDriver.SOFT_LEFT);
        waitTitle(20000);
        assertTrue(progress() < runningTicks());
    }

    @Test
    public void e_highScoresWithTheStandInDownShowTheConnectionErrorAndReturn() throws Exception {
        // With the server stopped, the score board's connection fails and the overlay reaches
        // state 4.
        StandIn.server.stop(0);
        final GameCanvas3 overlay = highScores();
        Emulator.waitUntil("the error screen", 20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(overlay, "state").equals(Byte.valueOf((byte) 4));
            }
        });
        assertEquals("连接失败", ((ServiceClient) Emulator.field(overlay, "scoreSession")).errorMessage);
        leave();
    }

    @Test
    public void f_highScoresShowTheTopTenFromTheStandIn() throws Exception {
        int port = StandIn.server.getAddress().getPort();
        // Restarts on the old port, which the soco.bin copy names. The new server is stored back
        // so that StandIn.stop stops it.
        StandIn.server = (HttpServer) StandIn.stub.getMethod("start", int.class).invoke(null, port);
        ((Map<String, Integer>) Emulator.field(StandIn.stub, "best")).put("13700005555", 777);
        final GameCanvas3 overlay = highScores();
        Emulator.waitUntil("the rank list", 20000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(overlay, "rankRows") != null;
            }
        });
        String[] rows = (String[]) Emulator.field(overlay, "rankRows");
        // The last two strings checked hold the seeded score and the number with its middle
        // masked.
        assertEquals("777 137****5555", rows[18] + " " + rows[19]);
        assertEquals(Byte.valueOf((byte) 12), Emulator.field(overlay, "state"));
        leave();
    }

    @Test
    public void g_practicePlaysTheChosenEventAtTheChosenLevelAndEndsAtTheTitle() throws Exception {
        // Level 2 shows as "l3" in the event label and gives variant 2.
        Scene event = practice(0, 2);
        assertEquals(2, event.variant);
        assertEquals("100m sprint l3", new String(GameUtil.menuLabels[44]));
        // The left soft key opens the in-game menu that endGame expects.
        GameDriver.tap(GameDriver.SOFT_LEFT);
        endGame(event);
    }

    @Test
    public void h_pauseAppAndHideNotifyOpenTheInGameMenuLikeTheLeftSoftKey() throws Exception {
        final Scene event = practice(6, 0);
        ((WorldSports) Emulator.midlet()).pauseApp();
        assertSame(GameUtil.menuLabels[22], GameDriver.waitMenu().menuItems);
        // Continue resumes the event, so its state stays 1.
        GameDriver.choose(0); // continue
        assertEquals(1, event.state);
        // hideNotify opens the menu again, and endGame then works through it.
        GameDriver.canvas.hideNotify();
        endGame(event);
    }

    /** Practice: event (text 17), level (text 16); waits for the event's intro, then starts it with 5. */
    private static Scene practice(final int eventId, int level) throws Exception {
        GameDriver.openTitleMenu();
        GameDriver.choose(3);
        assertSame(GameUtil.menuLabels[17], GameDriver.waitMenu().menuItems);
        GameDriver.choose(eventId);
        assertSame(GameUtil.menuLabels[16], GameDriver.waitMenu().menuItems);
        GameDriver.choose(level);
        GameDriver.waitFor("the event's intro screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                return s != null && s.stage == eventId && s.state == 0;
            }
        });
        final Scene event = GameDriver.scene();
        // Taps fire with no pause until the intro screen gives way.
        while (event.state == 0) {
            GameDriver.tap(GameDriver.FIRE);
        }
        return event;
    }

    /** In the open in-game menu: end game, yes. */
    private static void endGame(Scene event) throws Exception {
        assertSame(GameUtil.menuLabels[22], GameDriver.waitMenu().menuItems);
        // Item 3 asks for confirmation under title 19, and item 0 confirms; the scene's result
        // must then be 3.
        GameDriver.choose(3);
        assertSame(GameUtil.menuLabels[19], event.menuTitle);
        GameDriver.choose(0);
        waitTitle(20000);
        assertEquals(3, event.result);
    }

    private static GameCanvas3 highScores() throws Exception {
        GameDriver.openTitleMenu();
        // Item 4 hands the display to the service canvas.
        GameDriver.choose(4);
        Emulator.waitUntil("the score board", 20000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == GameCanvas2.serviceCanvas;
            }
        });
        return GameCanvas2.serviceCanvas;
    }

    /** "返回游戏" */
    private static void leave() throws Exception {
        // The right soft key leaves the score board for the title.
        Emulator.key(GameDriver.SOFT_RIGHT);
        waitTitle(20000);
    }

    /** Moves to the item and picks it, without waiting for the menu to close (the sound item reopens it). */
    private static void pick(int item) throws Exception {
        moveTo(item);
        GameDriver.waitTaken();
        GameDriver.tap(GameDriver.FIRE);
    }

    static void moveTo(int item) throws Exception {
        final Scene s = GameDriver.waitMenu();
        // Taps one step at a time and waits for the cursor to move before the next tap, so no
        // press is dropped. waitTaken comes before each tap.
        while (s.cursorIndex != item) {
            final int from = s.cursorIndex;
            GameDriver.waitTaken();
            GameDriver.tap(from < item ? GameDriver.DOWN : GameDriver.UP);
            GameDriver.waitFor("the cursor to move", new Emulator.Condition() {
                public boolean holds() {
                    return s.cursorIndex != from;
                }
            });
        }
    }

    /** The game thread's writes need not be seen in order by this one (ARM): wait for both. */
    private static void waitSound(final boolean on) throws Exception {
        GameDriver.waitFor("sound " + on + " and the music with it", new Emulator.Condition() {
            public boolean holds() {
                // Both values must match before the wait ends; one alone is not enough.
                return GameUtil.soundOn == on && GameUtil.audioPlayer.isPlaying() == on;
            }
        });
    }

    private static void waitLabel(final String label) throws Exception {
        GameDriver.waitFor("the sound item " + label, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                // The label is read only while a menu is open.
                return s.menuOpen > 0 && label.equals(new String(s.labels[0]));
            }
        });
    }

    static void waitTitle(long millis) throws Exception {
        Emulator.waitUntil("the title screen", millis, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                // The title screen counts as reached only when the canvas is shown, the scene is a
                // GameStage in state 1, and its mode is 0.
                return Emulator.current() == GameDriver.canvas && s instanceof GameStage && s.state == 1
                        && ((Integer) Emulator.field(s, "mode")).intValue() == 0;
            }
        });
    }

    private static int progress() throws Exception {
        return ((Integer) Emulator.field(GameDriver.canvas, "progress")).intValue();
    }

    /** runHelpOrAbout's running time in 50 ms ticks: 150 plus 18 per line of text 72. */
    private static int runningTicks() {
        // If text 72 wraps to 10 lines, the result is 150 + 180 = 330 ticks, or 16.5 s.
        return 150 + 18 * GameUtil.countWrappedLines(GameUtil.menuLabels[72], 0);
    }
}
