import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A tournament as GameCanvas2.run strings it, in order on one start: new game, the event menu,
 * shotput lost (it ends by itself with no key pressed), the upload, end game during the next event,
 * continue. The static helpers serve TournamentEndTest and ContinueTest too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    /**
     * Event id, used both as an index into eventResults and as the value Menu.mapIndex returns.
     */
    static final int SHOTPUT = 6;
    /**
     * Set in b, then read in c for the score the upload must carry.
     */
    static Scene played;
    /**
     * Snapshot taken in d before an abandoned event, then checked again in e after continuing.
     */
    static int[] before;

    @BeforeClass
    public static void startStandInAndGame() throws Exception {
        StandIn.start("");
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        StandIn.stop();
    }

    @Test
    public void a_newGameSetsLivesShufflesTheEventsAndTakesTheNation() throws Exception {
        newGame(0);
        assertEquals("lives on easy", 3, GameUtil.lives);
        assertEquals(0, GameUtil.level + GameUtil.tournamentScore);
        short[] order = GameUtil.eventOrder.clone();
        Arrays.sort(order);
        // The sorted order must be exactly 0..9, so the shuffle is a permutation with no
        // duplicates.
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", Arrays.toString(order));
        assertEquals("[-1, -1, -1, -1, -1, -1, -1, -1, -1, -1]", Arrays.toString(GameUtil.eventResults));
        assertEquals("six flags", 6, Emulator.field(menu(), "count"));
        pickNation(1);
        assertEquals(1, GameUtil.playerNation);
        // indexOf returns 5 when shotput is not among the five offered. The game is then ended
        // from the event menu and started again until shotput lands in the first five.
        while (indexOf(SHOTPUT) >= 5) { // a new game shuffles again
            endGame();
            newGame(0);
            pickNation(1);
        }
    }

    @Test
    public void b_eventMenuOffersFiveAtTheirLevelAndPlaysTheChosenOne() throws Exception {
        Menu events = events();
        assertEquals(5, Emulator.field(events, "count"));
        assertSame(GameUtil.eventOrder, events.order);
        assertSame(GameUtil.eventResults, events.markMap);
        assertEquals("the first five", 0, events.orderOffset);
        // The caption's last character is read as the event's level digit.
        char[] caption = GameUtil.menuLabels[44 + events.selectedCard()];
        assertEquals("level 1 in the caption", '1', caption[caption.length - 1]);
        played = playEvent(SHOTPUT);
        assertEquals("levelTable[0][0]", 0, played.variant);
        Image body = ((Sprite) Emulator.field(played, "player")).image;
        int[] px = new int[body.getWidth() * body.getHeight()];
        body.getRGB(px, 0, body.getWidth(), 0, 0, body.getWidth(), body.getHeight());
        byte[] row = GameUtil.bodyPalettes[1]; // nation 1's palette row; its first colour is the one drawn
        // The & 0xFF undoes Java's signed bytes before the channels are packed as opaque ARGB. For
        // example, a byte of -48 becomes channel 208.
        int colour = 0xFF000000 | (row[0] & 0xFF) << 16 | (row[1] & 0xFF) << 8 | row[2] & 0xFF;
        boolean seen = false;
        for (int p : px) {
            seen |= p == colour;
        }
        assertTrue("the athlete in nation 1's colour", seen);
        lose(played);
    }

    @Test
    public void c_afterTheEventItIsSavedAndUploaded() throws Exception {
        StandIn.waitForForm("请输入手机号");
        assertEquals("lost", 1, GameUtil.eventResults[SHOTPUT]);
        assertEquals("a loss costs a life", 2, GameUtil.lives);
        assertEquals(played.getBestScore(), GameUtil.tournamentScore);
        assertEquals("no record beaten", 0, GameUtil.recordsBroken);
        // Arrays are compared as strings so a failure prints both layouts side by side.
        assertEquals(Arrays.toString(state()), Arrays.toString(store()));
        upload("1370000555");
        assertEquals(played.bestScore, ((Map) Emulator.field(StandIn.stub, "best")).get("1370000555"));
        assertEquals(1, events().markMap[SHOTPUT]);
    }

    @Test
    public void d_endGameDuringAnEventGoesBackToTheTitle() throws Exception {
        before = state();
        // This plays whichever card is selected, not necessarily shotput, since the event is
        // abandoned anyway.
        playEvent(events().selectedCard());
        endGame();
        // Ending the game mid-event must leave every snapshot slot unchanged, including the saved
        // flag.
        assertEquals("nothing counted", Arrays.toString(before), Arrays.toString(state()));
        assertTrue(GameUtil.tournamentSaved);
    }

    @Test
    public void e_continueReturnsToTheEventMenuAsSaved() throws Exception {
        openTitleMenu();
        assertEquals("continue", GameDriver.item());
        choose(1);
        assertEquals(1, events().markMap[SHOTPUT]);
        assertEquals(Arrays.toString(before), Arrays.toString(state()));
        // Memory and the record store must also agree after the reload.
        assertEquals(Arrays.toString(store()), Arrays.toString(state()));
    }

    static void until(String what, Emulator.Condition c) throws Exception {
        // Every wait in the helpers shares this 60 s limit.
        Emulator.waitUntil(what, 60000, c);
    }

    /** Taps the key until done holds (3 s a tap); for readKey (menuKey) only once it takes keys again. */
    static void press(int key, boolean menuKey, Emulator.Condition done) throws Exception {
        // Each tap is followed by up to 3 s of waiting for done, so a key is tapped again only
        // when the earlier tap had no visible effect. With menuKey set, no tap is sent while
        // keyWaiting is 0, because a tap then would be lost.
        for (long end = System.currentTimeMillis() + 60000; !done.holds();) {
            assertTrue("timed out tapping " + key, System.currentTimeMillis() < end);
            if (menuKey && (Integer) Emulator.field(GameDriver.canvas, "keyWaiting") == 0) {
                Thread.sleep(20);
                continue;
            }
            GameDriver.tap(key);
            for (long t = System.currentTimeMillis() + 3000; !done.holds() && System.currentTimeMillis() < t;) {
                Thread.sleep(20);
            }
        }
    }

    static void choose(final int item) throws Exception {
        final Scene s = GameDriver.waitMenu();
        final char[] items = s.menuItems;
        // The menu counts as closed when the scene changes, the menu shuts, or its items array is
        // swapped for a submenu's.
        final Emulator.Condition closed = new Emulator.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.scene() != s || s.menuOpen == 0 || s.menuItems != items;
            }
        };
        // The cursor moves one step per press, and each press waits until cursorIndex leaves its
        // old value. A menu that closes on its own ends the loop early.
        while (s.cursorIndex != item && !closed.holds()) {
            final int at = s.cursorIndex;
            press(at < item ? GameDriver.DOWN : GameDriver.UP, true, new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return s.cursorIndex != at || closed.holds();
                }
            });
        }
        press(GameDriver.FIRE, true, closed);
    }

    static void openTitleMenu() throws Exception {
        title();
        press(GameDriver.FIRE, false, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.scene().menuOpen > 0;
            }
        });
    }

    static void newGame(int difficulty) throws Exception {
        openTitleMenu();
        choose(0);
        choose(difficulty);
        menu();
    }

    static void title() throws Exception {
        until("the title screen", new Emulator.Condition() {
            public boolean holds() throws Exception {
                Scene s = GameDriver.scene();
                // The title screen is recognised as a GameStage in mode 0 and state 1 while the
                // game canvas is showing, not the form overlay.
                return s instanceof GameStage && (Integer) Emulator.field(s, "mode") == 0 && s.state == 1
                        && Emulator.current() == GameDriver.canvas;
            }
        });
    }

    /** Waits for a Menu taking keys; closes the in-game menu should hideNotify have opened it. */
    static Menu menu() throws Exception {
        while (true) {
            until("a menu", new Emulator.Condition() {
                public boolean holds() throws Exception {
                    Scene s = GameDriver.scene();
                    return s instanceof Menu && (s.phase == 1 || s.menuOpen > 0) && Emulator.current() == GameDriver.canvas;
                }
            });
            // menuOpen > 0 means the in-game menu opened over the Menu scene. Choosing item 0
            // closes it, and the loop waits again for a Menu that takes keys.
            if (GameDriver.scene().menuOpen == 0) {
                return (Menu) GameDriver.scene();
            }
            choose(0);
        }
    }

    static Menu events() throws Exception {
        Menu m = menu();
        assertTrue("the event menu", m.showLevel);
        return m;
    }

    static void pick(final Menu m, final int at) throws Exception {
        while (cursor(m) != at) {
            // Card menus move with LEFT and RIGHT, one step at a time, rather than with UP and
            // DOWN.
            final int from = cursor(m);
            press(from < at ? GameDriver.RIGHT : GameDriver.LEFT, false, new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return cursor(m) != from;
                }
            });
        }
        press(GameDriver.FIRE, false, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Firing is done once the scene changes or the menu reaches phase 2.
                return GameDriver.scene() != m || m.phase == 2;
            }
        });
    }

    static int cursor(Menu m) throws Exception {
        return (Integer) Emulator.field(m, "cursor");
    }

    static void pickNation(int card) throws Exception {
        pick(menu(), card);
        events();
    }

    /** Position of the event among the five offered; 5 if not offered. */
    static int indexOf(int event) throws Exception {
        Menu m = events();
        int i = 0;
        // A linear scan over the five offered slots, which stops at 5 when the event is not found.
        while (i < 5 && m.mapIndex(i) != event) {
            i++;
        }
        return i;
    }

    /** Picks the event, starts it past its intro. */
    static Scene playEvent(int event) throws Exception {
        pick(events(), indexOf(event));
        until("the event's intro", new Emulator.Condition() {
            public boolean holds() throws Exception {
                // stage becomes non-negative once an event scene shows its intro.
                return GameDriver.scene() != null && GameDriver.scene().stage >= 0;
            }
        });
        final Scene s = GameDriver.scene();
        press(GameDriver.FIRE, true, new Emulator.Condition() {
            public boolean holds() {
                // FIRE is tapped until the event leaves its intro state 0.
                return s.state != 0;
            }
        });
        return s;
    }

    /** Waits for the event's own end (lost, no key pressed), leaves the result screen. */
    static void lose(final Scene event) throws Exception {
        until("the result screen", new Emulator.Condition() {
            public boolean holds() {
                // State 2 is the result screen; the test sends no input, so the event ends by
                // itself.
                return event.state == 2;
            }
        });
        assertFalse(event.won);
        press(GameDriver.FIRE, true, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return GameDriver.scene() != event;
            }
        });
    }

    static void endGame() throws Exception {
        Scene s = GameDriver.scene();
        GameDriver.tap(GameDriver.SOFT_LEFT);
        // The in-game menu is opened with SOFT_LEFT. Its end-game item sits at 2 on the event menu
        // (stage < 0) and at 3 inside an event. The confirm prompt's item 0 must read "yes".
        choose(s.stage < 0 ? 2 : 3);
        assertEquals("yes", GameDriver.item());
        choose(0);
        title();
    }

    /** Phone form, captcha (only the game's loop ticks the overlay to it), upload, back to the game. */
    static void upload(String phone) throws Exception {
        StandIn.answerForm("请输入手机号", phone);
        // Overlay state 15 is reached only when the game loop has fetched the captcha. State 4
        // follows the upload.
        overlayUntil(15);
        ImageItem captcha = (ImageItem) StandIn.waitForForm("请输入验证码").get(0);
        StandIn.answerForm("请输入验证码", StandIn.captchaDigits(captcha.getImage()));
        overlayUntil(4);
        // SOFT_RIGHT leaves the overlay and returns to the game canvas.
        Emulator.key(GameDriver.SOFT_RIGHT);
        until("the game canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == GameDriver.canvas;
            }
        });
    }

    /** Waits until GameCanvas3 reaches the state or its retry screen 5 (then fails with its message). */
    static void overlayUntil(final int state) throws Exception {
        final GameCanvas3 overlay = GameCanvas2.serviceCanvas;
        until("overlay state " + state, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (Byte) Emulator.field(overlay, "state") == state || (Byte) Emulator.field(overlay, "state") == 5;
            }
        });
        // If the overlay stopped at 5 instead, this fails with the score session's error message
        // as its text.
        assertEquals(((ServiceClient) Emulator.field(overlay, "scoreSession")).errorMessage, state, (byte) (Byte) Emulator.field(overlay, "state"));
    }

    /** Best scores, valid flag, then score, nation, lives, level, count and the slots while valid. */
    static int[] state() {
        int[] s = new int[29];
        int[] t = {GameUtil.bestScores[0], GameUtil.bestScores[1], GameUtil.bestScores[2], GameUtil.tournamentSaved ? 1 : 0,
            GameUtil.tournamentScore, GameUtil.playerNation, GameUtil.lives, GameUtil.level, GameUtil.recordsBroken};
        // Slots 4..8 are copied only while a tournament is saved; otherwise they, and the pairs
        // after them, stay 0.
        System.arraycopy(t, 0, s, 0, GameUtil.tournamentSaved ? 9 : 4);
        for (int i = 0; GameUtil.tournamentSaved && i < 10; i++) {
            // Event i fills slots 9+2i and 10+2i as a result then an order, so event 9 ends at
            // slots 27 and 28.
            s[9 + 2 * i] = GameUtil.eventResults[i];
            s[10 + 2 * i] = GameUtil.eventOrder[i];
        }
        return s;
    }

    /** The same, read from the record store "cs" as loadRecords reads it. */
    static int[] store() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("cs", false);
        // The record's bytes are read before the store is closed.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        int[] s = new int[29];
        for (int i = 0; i < 3; i++) {
            s[i] = in.readInt();
            // Each best score in the record is followed by a short that this layout does not keep.
            in.readShort();
        }
        for (int[] row : (int[][]) Emulator.field(GameUtil.class, "worldRecords")) {
            // The world-record table is skipped at 4 bytes an entry, sized by the game's own array
            // so the offsets follow it.
            in.skipBytes(4 * row.length);
        }
        s[3] = in.readBoolean() ? 1 : 0;
        for (int i = 4; s[3] == 1 && i < 29; i++) {
            // Slots 4..8 are ints and slots 9..28 are shorts, in the same interleaved order that
            // state() uses. Nothing past the flag is read when no tournament is saved.
            s[i] = i < 9 ? in.readInt() : in.readShort();
        }
        return s;
    }
}
