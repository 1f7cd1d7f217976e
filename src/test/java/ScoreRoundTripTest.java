/*
 * Runs ScoreMidlet in the emulator and drives GameCanvas3's score flow through its phone-number
 * and captcha forms. The forms are answered through StandIn, and the overlay's private state and
 * session are read by reflection. Each test starts a flow on the shared overlay and waits for the
 * state byte to settle on accepted (4) or retry with an error message (5). It then leaves to the
 * home screen with the right soft key, so the next test starts from the same place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The score upload and top-ten list through GameCanvas3, ServiceClient and its threads, in
 * MicroEmulator, against stubs/ScoreServer.java started here on a free loopback port.
 */
public class ScoreRoundTripTest {

    @BeforeClass
    public static void startStandInAndGame() throws Exception {
        StandIn.start("");
        Emulator.start("ScoreMidlet");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        StandIn.stop();
    }

    @Test
    public void uploadedScoreReachesTheTopTen() throws Exception {
        // Uploads 4321 to board 0; the same number must later appear in the top ten.
        ScoreMidlet.overlay.promptPhone(0, 4321);
        StandIn.answerForm("请输入手机号", "1370000333");
        Form captcha = StandIn.waitForForm("请输入验证码");
        Image image = ((ImageItem) captcha.get(0)).getImage();
        // The captcha digits are read back from the form's image so the correct four can be typed
        // in.
        String digits = StandIn.captchaDigits(image);
        assertTrue(digits, digits.matches("[0-9]{4}"));
        StandIn.answerForm("请输入验证码", digits);
        // Waiting for either 4 or 5 ends the wait as soon as the upload settles, without a
        // timeout; the asserts then tell which state it reached.
        int state = waitForState("the upload's end", 4, 5);
        assertNull(session().errorMessage);
        assertEquals(4, state); // the back button: upload accepted
        leave();

        ScoreMidlet.overlay.showRankList();
        Emulator.waitUntil("the rank list", 10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.field(ScoreMidlet.overlay, "rankRows") != null;
            }
        });
        String[] rows = (String[]) Emulator.field(ScoreMidlet.overlay, "rankRows");
        // ORDER 1 fills the last pair (score text, label); the client shows SCORE-1
        assertEquals(Arrays.asList("4321", "137****0333"), Arrays.asList(rows[18], rows[19]));
        leave();
    }

    @Test
    public void wrongCaptchaShowsTheServersMessageAndCode() throws Exception {
        ScoreMidlet.overlay.promptPhone(0, 99);
        StandIn.answerForm("请输入手机号", "1370000444");
        StandIn.waitForForm("请输入验证码");
        // Three digits can never match a four-digit captcha, so the server's error message, with
        // its code in brackets, must reach errorMessage.
        StandIn.answerForm("请输入验证码", "123"); // the captcha has four digits
        assertEquals(5, waitForState("the retry screen", 4, 5));
        assertEquals("验证码错误(2)", session().errorMessage);
        leave();
    }

    @Test
    public void successWithoutTheCaptchaImageShowsAnError() throws Exception {
        // A second loopback server on a free port answers every request with status 0 and a key
        // but no captcha image.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        odd.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                        + "<RESULT><STATUS>0</STATUS><KEY>5f3a</KEY></RESULT>\r\n").getBytes("US-ASCII");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        odd.start();
        // the game's gateway points at it for this case only
        Field soco = GameCanvas3.class.getDeclaredField("resourceText");
        soco.setAccessible(true);
        String socoText = (String) soco.get(null);
        soco.set(null, "gateway=127.0.0.1:" + odd.getAddress().getPort() + "\r\n" + socoText);
        try {
            ScoreMidlet.overlay.promptPhone(0, 99);
            StandIn.answerForm("请输入手机号", "1370000555");
            // The wait accepts 5 or 15, but only 5 passes the assert.
            assertEquals(5, waitForState("the retry screen", 5, 15));
            assertEquals("验证码图形解码错误", session().errorMessage);
        } finally {
            soco.set(null, socoText);
            odd.stop(0);
        }
        leave();
    }

    private static ServiceClient session() throws Exception {
        return (ServiceClient) Emulator.field(ScoreMidlet.overlay, "scoreSession");
    }

    /** Waits until GameCanvas3's state is one of the two; returns it. */
    private static int waitForState(String what, final int a, final int b) throws Exception {
        // A one-element array lets the anonymous condition hand out the last state it read.
        final int[] state = new int[1];
        Emulator.waitUntil(what, 10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                // state is a byte field, so reflection yields a Byte.
                state[0] = ((Byte) Emulator.field(ScoreMidlet.overlay, "state")).intValue();
                return state[0] == a || state[0] == b;
            }
        });
        return state[0];
    }

    /** Right soft key: back to the game's screen. */
    private static void leave() throws Exception {
        // -7 is the right soft key code that ScoreMidlet passes to GameCanvas3.
        Emulator.key(-7);
        Emulator.waitUntil("the home screen", 5000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == ScoreMidlet.home;
            }
        });
    }
}
