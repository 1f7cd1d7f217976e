/*
 * ScoreServer: a stand-in for the game's score server, which can't be had. It speaks just enough
 * of the protocol that ServiceClient and its threads use to let the score upload and the top-ten
 * list run for real, on this machine only.
 *
 *   java stubs/ScoreServer.java [port]     (listens on 127.0.0.1:port, default 18080; the game's
 *                                           soco.bin key "gateway" names it, default 127.0.0.1:18080)
 *
 * GET /GameScore/servlet/GameScoreServlet?...
 *   TYPE=1 SERVICEID, MSISDN                        -> KEY and a numeric CAPTCHA (base64 PNG)
 *   TYPE=2 SERVICEID, MSISDN, SCORE, USERCAPTCHA, MD5 -> checks the captcha and
 *          md5hex(MSISDN+SERVICEID+SCORE+USERCAPTCHA+KEY), then stores the score (best per MSISDN)
 *   TYPE=3 SERVICEID, TOP                           -> the ten best stored scores, each sent as
 *          score+1 (the client stores SCORE-1)
 * Every reply is HTTP 200 with an XML prolog and a STATUS; 0 is success, errors carry a base64
 * UTF-8 MESSAGE. Nothing is canned: all state is kept in memory while the server runs.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class ScoreServer {
    /** 3x5 pixel digits, row by row, so the PNG needs no font. */
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
        "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
        "111101111101111", "111101111001111"};
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> issued = new HashMap<>(); // MSISDN -> {captcha, key}
    private static final Map<String, Integer> best = new HashMap<>();    // MSISDN -> best score

    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("ScoreServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port); the tests call this. */
    public static HttpServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/GameScore/servlet/GameScoreServlet", ScoreServer::handle);
        server.start();
        return server;
    }

    private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String reply;
        try {
            reply = answer(q);
        } catch (Exception e) {
            reply = error(1, "请求有误: " + e); // bad request
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<RESULT>" + reply + "</RESULT>\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String answer(Map<String, String> q) throws Exception {
        String msisdn = q.get("MSISDN");
        switch (String.valueOf(q.get("TYPE"))) {
        case "1": {
            String captcha = String.valueOf(1000 + RANDOM.nextInt(9000));
            String key = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            issued.put(msisdn, new String[] {captcha, key});
            return "<STATUS>0</STATUS><KEY>" + key + "</KEY><CAPTCHA>"
                    + Base64.getEncoder().encodeToString(png(captcha)) + "</CAPTCHA>";
        }
        case "2": {
            String[] sent = issued.remove(msisdn); // a captcha answers one upload only
            if (sent == null || !sent[0].equals(q.get("USERCAPTCHA"))) return error(2, "验证码错误"); // wrong captcha
            String text = msisdn + q.get("SERVICEID") + q.get("SCORE") + q.get("USERCAPTCHA") + sent[1];
            if (!md5hex(text).equalsIgnoreCase(String.valueOf(q.get("MD5")))) return error(3, "校验失败"); // bad digest
            best.merge(msisdn, Integer.parseInt(q.get("SCORE")), Math::max);
            return "<STATUS>0</STATUS>";
        }
        case "3": {
            List<Map.Entry<String, Integer>> top = new ArrayList<>(best.entrySet());
            top.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            StringBuilder sb = new StringBuilder("<STATUS>0</STATUS>");
            for (int i = 0; i < Math.min(10, top.size()); i++) {
                String m = top.get(i).getKey();
                String label = m.length() > 7 ? m.substring(0, 3) + "****" + m.substring(m.length() - 4) : m;
                sb.append("<PLAYER ORDER=\"").append(i + 1).append("\" MOBILETELE=\"").append(label)
                        .append("\" SCORE=\"").append(top.get(i).getValue() + 1).append("\"/>");
            }
            return sb.toString();
        }
        default:
            return error(1, "未知请求"); // unknown request
        }
    }

    private static String error(int status, String message) {
        return "<STATUS>" + status + "</STATUS><MESSAGE>"
                + Base64.getEncoder().encodeToString(message.getBytes(StandardCharsets.UTF_8)) + "</MESSAGE>";
    }

    static String md5hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The digits drawn in 4x4-pixel cells, dark on light, as a PNG of a few hundred bytes. */
    private static byte[] png(String digits) throws Exception {
        BufferedImage img = new BufferedImage(digits.length() * 16 + 4, 28, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, 0xF0F0E0);
        }
        for (int d = 0; d < digits.length(); d++) {
            String cells = DIGITS[digits.charAt(d) - '0'];
            for (int c = 0; c < 15; c++) {
                if (cells.charAt(c) != '1') continue;
                for (int x = 0; x < 4; x++) {
                    for (int y = 0; y < 4; y++) img.setRGB(4 + d * 16 + c % 3 * 4 + x, 4 + c / 3 * 4 + y, 0x203060);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
