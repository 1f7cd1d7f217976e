import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: hosts one MIDlet in MicroEmulator's Headless, in this JVM, and drives it like a user.
 *
 * <pre>
 *   MIDlet m = Emulator.start("WorldSports");     // Headless --usesystemclassloader --resizableDevice 240 320;
 *                                                 // returns once the MIDlet has a current Displayable
 *   Displayable d = Emulator.current();           // what the screen shows now
 *   Emulator.key(-6);                             // press + release a MIDP key code on the current screen
 *   Emulator.key(Emulator.gameKey(Canvas.FIRE));  // key code of a game action (UP, DOWN, FIRE, ...)
 *   Emulator.press(KEY_NUM5); Emulator.release(KEY_NUM5);
 *   Emulator.type("1370000333");                  // text of the first TextField on the current Form
 *   Emulator.command("确认");                      // fire a Command of the current Displayable by label
 *   Emulator.waitUntil("the menu", 5000, new Emulator.Condition() {
 *       public boolean holds() { return Emulator.current() instanceof GameCanvas2; } });
 *   Object v = Emulator.field(obj, "state");      // read a private field (pass a Class for a static one)
 *   Emulator.stop();                              // notifyDestroyed
 * </pre>
 *
 * With --usesystemclassloader the MIDlet's classes are the test's own, so a test reads and calls the
 * game's statics directly. Key and command events go through the emulator's event thread, so they
 * arrive asynchronously: follow them with waitUntil. The soft keys are -6 (left) and -7 (right), the
 * digits Canvas.KEY_NUM0..9. RMS lives in memory. MicroEmulator can be started again in the same JVM,
 * but a MIDlet's own threads and statics outlive stop(), so every test class runs in a fresh JVM
 * (surefire reuseForks=false) and should start one MIDlet, once, e.g. in @BeforeClass.
 */
public final class Emulator {

    /** A condition polled by waitUntil. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private static MIDlet midlet;

    private Emulator() {
    }

    /** Starts the MIDlet class in Headless on a 240x320 screen; waits (30 s) until it shows a Displayable. */
    public static MIDlet start(final String midletClass) throws Exception {
        // Set before Headless.main loads any AWT class, so the emulator runs without a display.
        System.setProperty("java.awt.headless", "true");
        // Only the most recently started MIDlet is tracked; an earlier one is told to end before
        // the next starts.
        stop();
        Thread starter = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midletClass});
            }
        }, "emulator-start");
        // A daemon thread cannot keep the JVM alive if Headless.main never returns.
        starter.setDaemon(true);
        starter.start();
        // Headless.main returns once startApp has run; the Display must not be touched before that
        starter.join(30000);
        // The join may run out without notice; this wait still bounds the start at 30 s. The class
        // name check keeps a MIDlet left over from an earlier start from satisfying it.
        waitUntil(midletClass + " showing a Displayable", 30000, new Condition() {
            public boolean holds() {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return m != null && m.getClass().getName().equals(midletClass)
                        && Display.getDisplay(m).getCurrent() != null;
            }
        });
        // midlet stays null until here, so display(), current() and the key methods cannot be used
        // while start is still waiting.
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Ends the running MIDlet, if any (its own threads keep running). */
    public static void stop() {
        if (midlet != null) {
            // MIDP's notifyDestroyed does not call destroyApp; the MIDlet is only marked
            // destroyed.
            midlet.notifyDestroyed();
            midlet = null;
        }
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static Display display() {
        return Display.getDisplay(midlet);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /**
     * Requires a started MIDlet; after stop() midlet is null.
     */
    private static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void press(int keyCode) {
        access().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        access().keyReleased(keyCode);
    }

    /**
     * Press and release follow each other with no delay. GameDriver.tap holds the key between
     * them.
     */
    public static void key(int keyCode) {
        press(keyCode);
        release(keyCode);
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current Canvas. */
    public static int gameKey(int gameAction) {
        // Throws ClassCastException when the current screen is not a Canvas.
        return ((javax.microedition.lcdui.Canvas) current()).getKeyCode(gameAction);
    }

    /** Sets the text of the first TextField on the current Form. */
    public static void type(String text) {
        // Throws ClassCastException when the current screen is not a Form. Later TextFields keep
        // their text.
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no TextField on " + form.getTitle());
    }

    /** Fires the Command with this label on the current Displayable, on the event thread. */
    public static void command(String label) throws Exception {
        final Displayable d = current();
        // getCommands is not public MIDP API, so it is reached by reflection on Displayable
        // itself.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            final Command c = (Command) commands.elementAt(i);
            // The first Command with this label wins; others with the same label cannot be fired
            // from here.
            if (c.getLabel().equals(label)) {
                // callSerially queues the action, so command returns before commandAction has run.
                display().callSerially(new Runnable() {
                    public void run() {
                        access().commandAction(c, d);
                    }
                });
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Polls the condition every 20 ms; fails with "timed out waiting for what" after timeoutMillis. */
    public static void waitUntil(String what, long timeoutMillis, Condition condition) throws Exception {
        // The condition is polled at least once, even with a zero timeout. The error comes only
        // after a failed poll past the deadline.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field, private or not, declared by the object's class or a superclass; a Class reads a static. */
    public static Object field(Object target, String name) throws Exception {
        // A Class argument means a static field, read on that class and its superclasses.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // A static field is read with a null receiver.
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Thrown only after every class up to Object lacks the field.
        throw new NoSuchFieldException(name);
    }
}
