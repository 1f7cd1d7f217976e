/*
 * Checks engine classes directly, mostly built by the tests themselves rather than taken from the
 * running game. Each test makes a TextLayout, Menu, Sprite, KeyCanvas or ResourceFile, plants
 * private fields through set or reads them through Emulator.field, and asserts on the fields that
 * result. The game is still started once for the class, and the audio test plays through the
 * AudioPlayer the running game holds in GameUtil.audioPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's parts that every event rests on: text layout, the card menu, sprites, touch, audio, resources. */
public class EngineTest {

    @BeforeClass
    public static void start() throws Exception {
        // Starts WorldSports once for every test here; false makes GameDriver answer the sound
        // question with the left soft key.
        GameDriver.start("WorldSports", false);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    /**
     * Writes only a field declared by the target's own class, unlike Emulator.field, which also
     * searches superclasses; an inherited field throws NoSuchFieldException here.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Class c = target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * lineRanges holds a start and an end offset per line, so line i is text from ranges[2i] up to
     * ranges[2i+1]; for %n%a%p%b this gives three lines, the first one empty.
     */
    private static String[] lines(TextLayout t) throws Exception {
        String text = (String) Emulator.field(t, "text");
        int[] ranges = (int[]) Emulator.field(t, "lineRanges");
        String[] lines = new String[ranges.length / 2];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = text.substring(ranges[2 * i], ranges[2 * i + 1]);
        }
        return lines;
    }

    @Test
    public void textLayoutFillsArgumentsBreaksPagesAndKeepsWordsWhole() throws Exception {
        TextLayout t = new TextLayout();
        t.setSize(200, 100);
        // The arguments are stored out of order and before any text, so setText must fill %k0% and
        // %k1% from whatever is stored when it runs.
        t.setArgument(1, "B");
        t.setArgument(0, "A");
        t.setText("%k0%-%k1%");
        assertEquals("A-B", Emulator.field(t, "text"));

        // Empty text must lay out as no lines at all, not as one empty line.
        t.setText("");
        assertEquals(0, lines(t).length);

        t.setText("a%p%b");
        assertEquals("the page starts after the marker's line", "[0, 1, 2]",
                java.util.Arrays.toString((int[]) Emulator.field(t, "pageStarts")));
        t.setText("%n%a%p%b");
        assertEquals("[, a, b]", java.util.Arrays.toString(lines(t)));

        String words = "ab Wordy cd USA. ef Wordy";
        Font font = Font.getFont(64, 0, 8);
        // Tries every width from just wider than the longest word up to one pixel short of the
        // whole sentence. At each width, every trimmed line must match a run of whole words
        // bounded by the string's start, its end or a space, so a line split inside Wordy or USA.
        // fails the match.
        for (int w = font.stringWidth("Wordy") + 8; w < font.stringWidth(words); w++) {
            t.setSize(w, 100);
            t.setText(words);
            for (String line : lines(t)) {
                assertTrue("width " + w + " keeps words whole: " + java.util.Arrays.toString(lines(t)),
                        words.matches("(.* )?" + java.util.regex.Pattern.quote(line.trim()) + "( .*)?"));
            }
        }
    }

    @Test
    public void cardMenuWithEveryCardMarkedStartsOnACard() throws Exception {
        Menu m = new Menu();
        // The assertion accepts only cards 5 to 9, the entries from orderOffset on in this
        // identity order, while the marks alternate over all ten entries.
        m.layoutCards(5, 0, 120, 160, 3);
        m.order = new short[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        m.markMap = new short[] {0, 1, 0, 1, 0, 1, 0, 1, 0, 1};
        m.orderOffset = 5;
        m.resetState();
        int card = m.selectedCard();
        assertTrue("card " + card, card >= 5 && card < 10);
    }

    @Test
    public void spriteDrawsEachAttachedChildWithItsOwnEntry() throws Exception {
        Sprite s = new Sprite();
        // Each child gets four frame sizes, so frames 2 and 3, which the attachment assigns, are
        // in range.
        for (int i = 0; i < 2; i++) {
            s.children[i] = new Sprite();
            s.children[i].visible = false;
            set(s.children[i], "frameSizes", new short[][] {{1, 1}, {1, 1}, {1, 1}, {1, 1}});
        }
        set(s, "attachments", new short[][] {{0, 2, 5, 6, 1, 3, 7, 8}});
        // Frame 0 selects the single attachment row. The assertions read it as groups of four:
        // child index, frame, x, y. So 0,2,5,6 puts child 0 on frame 2 at x 5, and 1,3,7,8 puts
        // child 1 on frame 3 at (7, 8).
        s.frame = 0;
        s.drawChildren(Image.createImage(10, 10).getGraphics(), 0, 0, 10, 10, 0, 0);
        assertEquals(2, s.children[0].frame);
        assertEquals(5, s.children[0].x);
        assertEquals(3, s.children[1].frame);
        assertEquals(7, s.children[1].x);
        assertEquals(8, s.children[1].y);
    }

    @Test
    public void aTouchLiftedInAnotherCellReleasesTheKeyItPressed() throws Exception {
        KeyCanvas k = new KeyCanvas() {
        };
        // touchKeypad is static, so it is reset in finally, which keeps later tests on key input
        // even if a pointer call throws.
        GameCanvas2.touchKeypad = true;
        try {
            k.pointerPressed(20, 20); // the cell of key 1
            k.pointerReleased(120, 20); // the cell of key 2
        } finally {
            GameCanvas2.touchKeypad = false;
        }
        // The release lands in a different cell, yet once the state is taken, the key pressed in
        // the first cell must not stay held.
        k.takeKeyState();
        assertEquals(0, k.keysHeld);
    }

    @Test
    public void playingAnotherTrackStopsTheOneThatPlaysAndClosesTheOldPlayer() throws Exception {
        // Uses the player the running game owns, so the test ends with stopPlayback and leaves no
        // track playing.
        final AudioPlayer a = GameUtil.audioPlayer;
        final Player[] players = (Player[]) Emulator.field(a, "players");
        a.loadTrack(((byte[][]) Emulator.field(a, "tracks"))[0], 0, 6); // a second MIDI track (no WAV line here)
        a.play(0);
        Emulator.waitUntil("track 0 playing", 5000, new Emulator.Condition() {
            public boolean holds() {
                return players[0] != null && players[0].getState() == Player.STARTED;
            }
        });
        // The first player is kept to check two things: that it stops when slot 6 plays, and that
        // it is closed, not reused, when track 0 plays again.
        Player first = players[0];
        a.play(6);
        Emulator.waitUntil("track 6 playing", 5000, new Emulator.Condition() {
            public boolean holds() {
                return players[6] != null && players[6].getState() == Player.STARTED;
            }
        });
        assertFalse("track 0 stopped", first.getState() == Player.STARTED);
        a.play(0);
        Emulator.waitUntil("a new player for track 0", 5000, new Emulator.Condition() {
            public boolean holds() {
                return players[0] != null && players[0].getState() == Player.STARTED;
            }
        });
        assertTrue("the slot's old player is closed", players[0] != first && first.getState() == Player.CLOSED);
        a.stopPlayback();
    }

    @Test
    public void aMatrixWithNoRowsOrAnEmptyRowReads() throws Exception {
        // The two reads consume the same four bytes in sequence: the first yields a matrix with no
        // rows, the second one row with no bytes.
        ResourceFile r = new ResourceFile();
        set(r, "data", new byte[] {0, 1, 0, 0});
        assertEquals(0, r.readByteMatrix(1).length);
        byte[][] m = r.readByteMatrix(1);
        assertEquals(1, m.length);
        assertEquals(0, m[0].length);
    }
}
