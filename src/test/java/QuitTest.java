import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Quit from the title menu (item 7): no returns to the menu; yes shows the exit screen. */
public class QuitTest {

    /** The emulator's page requests: its platformRequest only reports the URL as a message. */
    static final Vector messages = new Vector();

    @Test
    public void noReturnsToTheMenuYesShowsTheExitScreenWhereTheLeftSoftKeyOpensThePortalAndExits() throws Exception {
        GameDriver.start("WorldSports", false);
        GameDriver.openTitleMenu();
        GameDriver.choose(7);
        Scene s = GameDriver.waitMenu();
        // The yes/no list: 0 is yes, 1 is no.
        assertSame(GameUtil.menuLabels[20], s.menuItems);
        assertSame(GameUtil.menuLabels[18], s.menuTitle);
        GameDriver.choose(1); // no
        assertSame(GameUtil.menuLabels[15], GameDriver.waitMenu().menuItems);
        // Choosing no must not start the exit steps.
        assertEquals(0, GameCanvas2.exitStep);
        exitScreen();
        GameDriver.tap(GameDriver.FIRE); // a stray key on the exit screen must not block the soft keys
        // The stray key must be released before a soft key can count.
        keysDropped();
        Emulator.press(GameDriver.SOFT_LEFT); // it acts on the press; the MIDlet may be gone before a release
        // Left soft key: exit step 3 and exactly one page request.
        waitExit(3, "http://portal.example/more");
    }

    /** In the open title menu: quit, yes; waits for the exit screen with /last.png. */
    static void exitScreen() throws Exception {
        listen();
        GameDriver.choose(7);
        GameDriver.choose(0); // yes
        GameDriver.waitFor("the exit screen", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.exitStep == 2;
            }
        });
        assertNotNull("/last.png", Emulator.field(GameCanvas2.class, "lastImage"));
        keysDropped();
    }

    /** The soft keys count only alone (KeyCanvas.keyPressed): waits until the exit screen dropped the last key. */
    static void keysDropped() throws Exception {
        GameDriver.waitFor("the exit screen to drop the key", new Emulator.Condition() {
            public boolean holds() {
                return GameDriver.canvas.keysHeld == 0;
            }
        });
    }

    static void listen() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                // Only URL messages are kept, so other emulator messages do not count as page
                // requests.
                if (text.indexOf("URL") >= 0) {
                    messages.addElement(text);
                }
            }
        });
    }

    /**
     * Waits for the exit request, the page request (if any), the MIDlet gone (the emulator's
     * launcher takes over) and the game thread ended.
     */
    static void waitExit(final int action, final String page) throws Exception {
        // Taken before the wait; the exit shows as the current MIDlet being another one.
        final MIDlet game = Emulator.midlet();
        GameDriver.waitFor("the MIDlet to exit", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas2.exitStep == action && MIDletBridge.getCurrentMIDlet() != game
                        && (page == null || messages.toString().contains(page))
                        && !gameThreadRuns();
            }
        });
        // The pause lets a late duplicate page request arrive before the count.
        Thread.sleep(500);
        assertEquals("page requests", page == null ? 0 : 1, messages.size());
    }

    private static boolean gameThreadRuns() {
        // No handle on the game thread here, so every thread's stack is searched for
        // GameCanvas2.run.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("GameCanvas2") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
