import javax.microedition.lcdui.Displayable;

import org.junit.Assert;

/**
 * Test helper: drives the game itself (WorldSports or AbsoluteSummerSports in MicroEmulator, see
 * Emulator) with keys, and reads what the engine shows.
 *
 * <pre>
 *   GameDriver.start("WorldSports", true);   // answers the sound question (yes), waits for the title screen
 *   GameDriver.openTitleMenu();              // 5 on the title screen: its menu is open
 *   GameDriver.choose(3);                    // moves the cursor of the open menu to item 3 and presses 5
 *   Scene s = Game.scene();            // the scene GameCanvas2 is playing
 *   GameDriver.tap(Game.FIRE);               // press, hold one frame, release
 * </pre>
 */
public final class GameDriver {

    // key codes as KeyCanvas maps them: 2/4/6/8 double as up/left/right/down, 5 as fire
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53;
    /**
     * MIDP soft key codes, left and right.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static GameCanvas2 canvas;

    private GameDriver() {
    }

    /** Starts the MIDlet; for WorldSports answers the sound question; waits for the title screen. */
    public static GameCanvas2 start(String midletClass, boolean sound) throws Exception {
        Emulator.start(midletClass);
        // The canvas is read from the MIDlet's gameCanvas field.
        canvas = (GameCanvas2) Emulator.field(Emulator.midlet(), "gameCanvas");
        // The sound question is answered only when a Settings screen is showing.
        if (Emulator.current() instanceof Settings) {
            Emulator.key(sound ? SOFT_RIGHT : SOFT_LEFT);
        }
        waitFor("the title screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The title screen is the canvas playing a GameStage with mode 0 in state 1.
                return Emulator.current() == canvas && scene() instanceof GameStage
                        && ((Integer) Emulator.field(scene(), "mode")).intValue() == 0 && scene().state == 1;
            }
        });
        return canvas;
    }

    /** The scene GameCanvas2 is playing now (null between scenes). */
    public static Scene scene() throws Exception {
        return (Scene) Emulator.field(canvas, "currentGame");
    }

    public static void waitFor(String what, Emulator.Condition condition) throws Exception {
        Emulator.waitUntil(what, 20000, condition);
    }

    /** Presses a key, holds it for a frame or two, releases it. */
    public static void tap(int key) throws Exception {
        hold(key, 60);
    }

    public static void hold(int key, long millis) throws Exception {
        Emulator.press(key);
        Thread.sleep(millis);
        Emulator.release(key);
        // The 40 ms after release keeps consecutive taps apart.
        Thread.sleep(40);
    }

    /** Waits until the playing scene has a menu open. */
    public static Scene waitMenu() throws Exception {
        waitFor("an open menu", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return scene() != null && scene().menuOpen > 0;
            }
        });
        return scene();
    }

    /** 5 on the title screen opens its menu. */
    public static void openTitleMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // FIRE is tapped until a menu opens, for up to 20 s. waitMenu then fails if none opened.
        while (scene().menuOpen == 0 && System.currentTimeMillis() < end) {
            tap(FIRE);
        }
        waitMenu();
    }

    /** Moves the cursor of the open menu to the item and picks it with 5. */
    public static void choose(int item) throws Exception {
        final Scene s = waitMenu();
        final char[] items = s.menuItems;
        // One step per tap. Each tap waits for the cursor to move before the next, so a step is
        // never counted twice.
        while (s.cursorIndex != item) {
            final int from = s.cursorIndex;
            waitTaken();
            tap(from < item ? DOWN : UP);
            waitFor("the cursor to move", new Emulator.Condition() {
                public boolean holds() {
                    return s.cursorIndex != from;
                }
            });
        }
        waitTaken();
        tap(FIRE);
        waitFor("the menu to close", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // The pick counts as taken when the scene changes, the menu closes, or its items
                // are replaced by another list.
                return scene() != s || s.menuOpen == 0 || s.menuItems != items;
            }
        });
    }

    /**
     * Waits until the open menu (its box is made after its key mask) has seen no key for a frame
     * (KeyCanvas.keyWaiting): a tap before that is lost.
     */
    public static void waitTaken() throws Exception {
        waitFor("the menu to take a key", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = scene();
                // keyWaiting must equal 1. Any other value, or no menu box yet, keeps waiting.
                return s != null && s.menuBox != null
                        && Emulator.field(canvas, "keyWaiting").equals(Integer.valueOf(1));
            }
        });
    }

    /** From the title screen: practice, the event (by id) at level 1; waits for its intro screen. */
    public static Scene practice(final int event) throws Exception {
        openTitleMenu();
        // Menu items are one char array with 'N' between entries.
        choose(java.util.Arrays.asList(new String(waitMenu().menuItems).split("N")).indexOf("practice"));
        choose(event); // the event list is in event-id order
        choose(0); // level 1
        waitFor("the intro of event " + event, new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = scene();
                // Labels are compared by reference; menuLabels[64] marks the intro.
                return s != null && s.stage == event && s.bodyBox != null && s.bodyBox.label == GameUtil.menuLabels[64];
            }
        });
        return scene();
    }

    /** Text of the menu item the cursor is on, as the menu draws it. */
    public static String item() throws Exception {
        Scene s = waitMenu();
        char[] items = s.menuItems;
        int start = Scene.findItemStart(items, s.cursorIndex);
        int end = start;
        while (end < items.length && items[end] != 'N') {
            end++;
        }
        return new String(items, start, end - start);
    }

    public static Displayable current() {
        return Emulator.current();
    }

    /** The results of an event whose higher score wins: won/lost title, six rows, the player's row holds the score, pass per row by the goal. */
    public static void assertResults(final Scene s) throws Exception {
        Assert.assertEquals(2, s.state);
        // playRound sets the title just after state 2
        Emulator.waitUntil("the results title", 5000, new Emulator.Condition() {
            public boolean holds() {
                return s.titleBox.label == GameUtil.menuLabels[s.won ? 7 : 8];
            }
        });
        int players = 0;
        for (int i = 0; i < 6; i++) {
            char[][] row = (char[][]) Emulator.field(GameUtil.resultRows[i], "options");
            // A score shown as 12.34 reads as 1234.
            int value = Integer.parseInt(new String(row[3]).trim().replace(".", ""));
            // Higher wins: a row passes at or above the goal.
            Assert.assertEquals(value >= s.goal ? "1" : "0", new String(row[4]));
            if (row[1] == GameUtil.menuLabels[65]) {
                players++;
                Assert.assertEquals(s.bestScore, value);
            }
        }
        Assert.assertEquals(1, players);
    }
}
