import static org.junit.Assert.assertEquals;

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
import javax.tools.ToolProvider;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: the score server stand-in (stubs/ScoreServer.java) on a free loopback port, and a
 * copy of /soco.bin pointing the game at it (test classes come first on the classpath). Call
 * start() before the MIDlet starts and stop() after.
 *
 * <pre>
 *   StandIn.start("");                       // or with extra soco.bin lines (CRLF-ended) put first
 *   StandIn.answerForm("请输入手机号", "1370000333");
 *   String digits = StandIn.captchaDigits(((ImageItem) StandIn.waitForForm("请输入验证码").get(0)).getImage());
 * </pre>
 */
public final class StandIn {

    static HttpServer server;
    static Class<?> stub;
    private static File testSoco;

    private StandIn() {
    }

    public static void start(String extraSocoLines) throws Exception {
        File out = Files.createTempDirectory("score-stub").toFile();
        // The stub is compiled into a fresh temp directory on each start. run returns 0 only on
        // success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.getPath(), "stubs/ScoreServer.java"));
        // The stub lives in its own class loader, so its static fields are reached through stub by
        // reflection.
        stub = new URLClassLoader(new URL[] {out.toURI().toURL()}).loadClass("ScoreServer");
        // Port 0 lets the system choose a free port. The real port is read back from getAddress.
        server = (HttpServer) stub.getMethod("start", int.class).invoke(null, 0);
        InputStream in = StandIn.class.getResourceAsStream("/soco.bin");
        ByteArrayOutputStream soco = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            soco.write(b);
        }
        in.close();
        // The copy is written beside Emulator.class, in the test classes directory, so it is found
        // before the game's own file.
        testSoco = new File(new File(StandIn.class.getResource("/Emulator.class").toURI())
                .getParentFile(), "soco.bin");
        FileOutputStream fo = new FileOutputStream(testSoco);
        // Each gateway value up to the CR is replaced by the loopback address and port. This is
        // why extra lines must be CRLF-ended, and they are prepended.
        fo.write((extraSocoLines + soco.toString("UTF-8").replaceAll("gateway=[^\r]*",
                "gateway=127.0.0.1:" + server.getAddress().getPort())).getBytes("UTF-8"));
        fo.close();
    }

    public static void stop() {
        server.stop(0);
        // Deleting the copy makes later runs read the game's own soco.bin.
        testSoco.delete();
    }

    public static Form waitForForm(final String title) throws Exception {
        Emulator.waitUntil("form " + title, 20000, new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Form && title.equals(Emulator.current().getTitle());
            }
        });
        return (Form) Emulator.current();
    }

    public static void answerForm(String title, String text) throws Exception {
        waitForForm(title);
        Emulator.type(text);
        Emulator.command("确认");
    }

    /** Reads the stand-in's 3x5-cell digits (4 px cells from 4,4; 16 px apart) off the captcha. */
    public static String captchaDigits(Image image) throws Exception {
        int w = image.getWidth();
        int[] px = new int[w * image.getHeight()];
        image.getRGB(px, 0, w, 0, 0, w, image.getHeight());
        java.util.List<String> font = Arrays.asList((String[]) Emulator.field(stub, "DIGITS"));
        StringBuilder digits = new StringBuilder();
        // One digit fits every 16 px after the 4 px margin, so w = 68 gives 4 digits.
        for (int d = 0; d < (w - 4) / 16; d++) {
            StringBuilder cells = new StringBuilder();
            for (int c = 0; c < 15; c++) {
                // This samples 1 px inside cell c, at x = 5 + 16d + 4(c % 3) and y = 5 + 4(c / 3).
                // A low blue byte counts as a dark, set cell.
                cells.append((px[(5 + c / 3 * 4) * w + 5 + d * 16 + c % 3 * 4] & 0xFF) < 0x80 ? '1' : '0');
            }
            // A pattern not in DIGITS gives indexOf -1, which is appended as "-1".
            digits.append(font.indexOf(cells.toString()));
        }
        return digits.toString();
    }
}
