import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The score upload and top-ten list through GameCanvas3, ServiceClient and its threads, in
 * MicroEmulator, against stubs/ScoreServer.java started here on a free loopback port.
 */
public class ScoreRoundTripTest {

    private static HttpServer server;
    private static Class<?> stub;
    private static File testSoco;

    @BeforeClass
    public static void startStandInAndGame() throws Exception {
        File out = Files.createTempDirectory("score-stub").toFile();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.getPath(), "stubs/ScoreServer.java"));
        stub = new URLClassLoader(new URL[] {out.toURI().toURL()}).loadClass("ScoreServer");
        server = (HttpServer) stub.getMethod("start", int.class).invoke(null, 0);
        // The game reads gateway from /soco.bin: a copy pointing at the stand-in goes ahead of
        // the shipped one on the classpath (test classes come first).
        InputStream in = ScoreRoundTripTest.class.getResourceAsStream("/soco.bin");
        ByteArrayOutputStream soco = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            soco.write(b);
        }
        in.close();
        testSoco = new File(new File(ScoreRoundTripTest.class.getResource("/Emulator.class").toURI())
                .getParentFile(), "soco.bin");
        FileOutputStream fo = new FileOutputStream(testSoco);
        fo.write(soco.toString("UTF-8").replaceAll("gateway=[^\r]*",
                "gateway=127.0.0.1:" + server.getAddress().getPort()).getBytes("UTF-8"));
        fo.close();
        Emulator.start("ScoreMidlet");
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
        server.stop(0);
        testSoco.delete();
    }

    @Test
    public void uploadedScoreReachesTheTopTen() throws Exception {
        ScoreMidlet.overlay.promptPhone(0, 4321);
        answerForm("请输入手机号", "1370000333");
        Form captcha = waitForForm("请输入验证码");
        Image image = ((ImageItem) captcha.get(0)).getImage();
        String digits = readDigits(image);
        assertTrue(digits, digits.matches("[0-9]{4}"));
        answerForm("请输入验证码", digits);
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
        answerForm("请输入手机号", "1370000444");
        waitForForm("请输入验证码");
        answerForm("请输入验证码", "123"); // the captcha has four digits
        assertEquals(5, waitForState("the retry screen", 4, 5));
        assertEquals("验证码错误(2)", session().errorMessage);
        leave();
    }

    private static ServiceClient session() throws Exception {
        return (ServiceClient) Emulator.field(ScoreMidlet.overlay, "scoreSession");
    }

    private static Form waitForForm(final String title) throws Exception {
        Emulator.waitUntil("form " + title, 10000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Form && title.equals(Emulator.current().getTitle());
            }
        });
        return (Form) Emulator.current();
    }

    private static void answerForm(String title, String text) throws Exception {
        waitForForm(title);
        Emulator.type(text);
        Emulator.command("确认");
    }

    /** Waits until GameCanvas3's state is one of the two; returns it. */
    private static int waitForState(String what, final int a, final int b) throws Exception {
        final int[] state = new int[1];
        Emulator.waitUntil(what, 10000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                state[0] = ((Byte) Emulator.field(ScoreMidlet.overlay, "state")).intValue();
                return state[0] == a || state[0] == b;
            }
        });
        return state[0];
    }

    /** Right soft key: back to the game's screen. */
    private static void leave() throws Exception {
        Emulator.key(-7);
        Emulator.waitUntil("the home screen", 5000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() == ScoreMidlet.home;
            }
        });
    }

    /** Reads the stand-in's 3x5-cell digits (4 px cells from 4,4; 16 px apart) off the image. */
    private static String readDigits(Image image) throws Exception {
        int w = image.getWidth();
        int[] px = new int[w * image.getHeight()];
        image.getRGB(px, 0, w, 0, 0, w, image.getHeight());
        java.util.List<String> font = Arrays.asList((String[]) Emulator.field(stub, "DIGITS"));
        StringBuilder digits = new StringBuilder();
        for (int d = 0; d < (w - 4) / 16; d++) {
            StringBuilder cells = new StringBuilder();
            for (int c = 0; c < 15; c++) {
                cells.append((px[(5 + c / 3 * 4) * w + 5 + d * 16 + c % 3 * 4] & 0xFF) < 0x80 ? '1' : '0');
            }
            digits.append(font.indexOf(cells.toString()));
        }
        return digits.toString();
    }
}
