/*
 * Checks that a tournament saved in one JVM is found by the next. The class-level setup runs main
 * in a child JVM against a temporary user.home and captures the state it prints. It then starts
 * the emulator here, with user.home pointed at the same directory and the file record store. The
 * two tests compare the reloaded state and the continued event menu with the captured line.
 * Cleanup stops the emulator and deletes the directory. Both JVMs start through start, so the
 * child's save and this JVM's load use the same store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A tournament saved by one run is continued by the next. Headless keeps RMS in memory unless given
 * "--rms file" (the file store Main uses, in user.home/.microemulator), so both runs use that and
 * one temporary user.home. The first run is a second JVM (main): "continue" with nothing saved
 * starts a new game (hard), gymnastics is lost, and it ends once the upload form shows.
 */
public class ContinueTest {

    static String firstRun;
    static File home;

    @BeforeClass
    public static void firstRunThenStartAgain() throws Exception {
        home = Files.createTempDirectory("rms-home").toFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "ContinueTest")
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a child that writes a lot cannot block on a
        // full pipe; error output is merged into it.
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        StringBuilder log = new StringBuilder();
        for (String line; (line = out.readLine()) != null;) {
            log.append(line).append('\n');
            if (line.startsWith("SAVED ")) {
                firstRun = line.substring(6);
            }
        }
        // The child's whole log is the failure message, so a failing first run shows its own stack
        // trace.
        assertEquals(log.toString(), 0, p.waitFor());
        // This is set only after the child has run and before start, so this JVM's file store
        // reads what the child wrote.
        System.setProperty("user.home", home.getPath());
        start();
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        delete(home);
    }

    /**
     * Children are deleted first because a directory that still has entries is not deleted.
     */
    static void delete(File f) {
        File[] in = f.listFiles();
        for (int i = 0; in != null && i < in.length; i++) {
            delete(in[i]);
        }
        f.delete();
    }

    @Test
    public void theRestartLoadsTheSavedTournament() throws Exception {
        assertTrue(GameUtil.tournamentSaved);
        assertEquals(firstRun, Arrays.toString(TournamentTest.state()));
        assertEquals(firstRun, Arrays.toString(TournamentTest.store()));
    }

    @Test
    public void continueReturnsToTheEventMenuWithThePlayedEvent() throws Exception {
        TournamentTest.openTitleMenu();
        assertEquals("continue", GameDriver.item());
        TournamentTest.choose(1);
        Menu events = TournamentTest.events();
        assertSame(GameUtil.eventResults, events.markMap);
        assertEquals("lost", 1, events.markMap[TournamentEndTest.GYMNASTICS]);
        assertEquals("hard: two lives, one lost", 1, GameUtil.lives);
        assertEquals("levelTable[2][1]", 2, events.variant);
        assertEquals(firstRun, Arrays.toString(TournamentTest.state()));
    }

    /** The first run. */
    public static void main(String[] args) {
        try {
            start();
            while (true) {
                TournamentTest.openTitleMenu();
                TournamentTest.choose(1);
                // Item 1 is continue; with nothing saved it opens the new-game menu.
                assertSame("continue with nothing saved: new game", GameUtil.menuLabels[23], GameDriver.waitMenu().menuItems);
                TournamentTest.choose(2);
                TournamentTest.pickNation(4);
                // A tournament is kept only if gymnastics is among its first five events;
                // otherwise the game is ended and a new one is drawn.
                if (TournamentTest.indexOf(TournamentEndTest.GYMNASTICS) < 5) {
                    break;
                }
                TournamentTest.endGame();
            }
            TournamentTest.lose(TournamentTest.playEvent(TournamentEndTest.GYMNASTICS));
            StandIn.waitForForm("请输入手机号");
            // The parent takes everything after "SAVED " as the expected state.
            System.out.println("SAVED " + Arrays.toString(TournamentTest.state()));
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            // A non-zero exit makes the parent's exit-code check fail.
            System.exit(1);
        }
    }

    /** GameDriver.start with the file record store. */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread starter = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320", "WorldSports"});
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join(30000);
        Emulator.waitUntil("WorldSports", 30000, new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
            }
        });
        // Emulator's private static midlet field is filled by reflection, so Emulator.midlet() and
        // the field lookups below work on this MIDlet.
        Field midlet = Emulator.class.getDeclaredField("midlet");
        midlet.setAccessible(true);
        midlet.set(null, MIDletBridge.getCurrentMIDlet());
        GameDriver.canvas = (GameCanvas2) Emulator.field(Emulator.midlet(), "gameCanvas");
        // If the sound question is showing, the left soft key answers no.
        if (Emulator.current() instanceof Settings) {
            Emulator.key(GameDriver.SOFT_LEFT);
        }
        TournamentTest.title();
    }
}
