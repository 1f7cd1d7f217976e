/*
 * Runs a phone-number based score service over HTTP: fetchCaptcha, submitScore and fetchRankList
 * each reset the loading and loaded flags and start a worker thread. The workers reach this
 * object's private fields through the static accessors at the end. sendRequest and readResponse,
 * called with a client, fill connection, rawResponse, statusValue and errorMessage. Callers poll
 * isLoading and isLoaded, then read the results through getImage, getName and getRankRows.
 * setNames has to run before any rank rows exist, and submitScore builds its digest from the
 * phoneNumber stored by fetchCaptcha and the sessionKey that workers can store through
 * setSessionKey.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ServiceClient {

    /* 手机号 */
    private String phoneNumber;

    /**
     * Cleared by fetchCaptcha, stored through setSessionKey, and appended last in the digest text.
     */
    private String sessionKey;

    /**
     * One entry per ranking list, fixed by the first setNames call.
     */
    private String[] names;

    /**
     * Phone strings per list for rank positions 0 to 9, filled through getPhoneTable.
     */
    private String[][] rankPhones;

    private String serviceId;

    /**
     * Scores per list matching rankPhones; getRankRows treats a score that is not above 0 as an
     * empty position.
     */
    private int[][] rankScores;

    /* 请求是否在进行中 */
    private boolean loading;

    /* 请求是否已完成 */
    private boolean loaded;

    private Image image;

    /**
     * Opened by sendRequest and read, then closed, by readResponse.
     */
    private HttpConnection connection;

    /* 由phoneNumber, serviceId, score, captcha和sessionKey编码得到 */
    private String digest;

    /**
     * Stored by submitScore for the worker, which reads it through getCaptcha.
     */
    private String captcha;

    private String scoreText;

    /* 最后一次读到的响应内容 */
    private String rawResponse;

    /* 响应中STATUS标签的内容 */
    private String statusValue;

    public String errorMessage;

    /* 构造器 */
    public ServiceClient(MIDlet midlet) {
        // serviceId is taken from GameCanvas3.findValue and is later sent in the digest text and
        // read through getServiceId.
        serviceId = GameCanvas3.findValue("serviceId");

        if (serviceId == null && errorMessage == null) {
            errorMessage = "错误:408";
        }

        errorMessage = null;
    }

    public final void fetchCaptcha(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        sessionKey = null;
        loaded = false;
        loading = true;
        errorMessage = null;

        // The phone number is stored before the thread starts, so the worker can read it through
        // getPhoneNumber.
        new ScoreFetchThread(this).start();
    }

    /* 只在第一次调用时生效 */
    public final void setNames(String[] names) {
        // Later calls are ignored, which keeps both table sizes matched to the first names array.
        if (this.names != null) {
            return;
        }

        this.names = names;
        // Each list gets 10 rank positions.
        rankPhones = new String[this.names.length][10];
        rankScores = new int[this.names.length][10];
    }

    public final Image getImage() {
        return image;
    }

    public final void submitScore(String captcha, int score) {
        this.captcha = captcha;
        // The score as decimal text, so 1500 becomes "1500", which the worker reads through
        // getScoreText.
        scoreText = new StringBuffer().append(score).append("")
                .toString();
        errorMessage = null;
        image = null;
        digest = null;

        // The sessionKey field is cleared by fetch, and the text is built from the current
        // phoneNumber, serviceId, score, captcha and sessionKey.
        digest = Codec.md5(new StringBuffer().append(phoneNumber)
                .append(serviceId).append(score).append(captcha).append(sessionKey)
                .toString());
        loaded = false;
        // loading is set before the thread starts, so a caller polling isLoading sees the request
        // as running at once.
        loading = true;
        new ScoreSubmitThread(this).start();
    }

    public final void fetchRankList() {
        loaded = false;
        loading = true;
        errorMessage = null;

        new ScoreFetcher(this).start();
    }

    public final String getName(int index) {
        // An index outside the names array, or no names yet, gives null.
        if (names == null || index < 0 || index >= names.length) {
            return null;
        }
        return names[index];
    }

    /* 返回数量与内容交替的数组, 没有有效项时返回null */
    public final String[] getRankRows(int index) {
        boolean empty = true;
        String[] values = null;

        if (names == null || index < 0 || index >= names.length) {
            return null;
        }

        // Twenty slots, two per rank position: score text at 2i and phone at 2i + 1.
        values = new String[20];

        // Position 3, for example, fills slots 6 and 7, and a score of 0 leaves its score slot
        // null.
        for (int i = 9; i >= 0; i--) {
            if (rankScores[index][i] > 0) {
                values[i << 1] = new StringBuffer().append(rankScores[index][i])
                        .append("").toString();
            }

            values[(i << 1) + 1] = rankPhones[index][i];

            // The result counts as non-empty once a single position has a positive score and a
            // non-empty phone.
            if (empty && (rankScores[index][i] > 0) && (rankPhones[index][i] != null)
                    && !rankPhones[index][i].equals("")) {
                empty = false;
            }
        }

        if (empty) {
            return null;
        }
        return values;
    }

    public final int getCount() {
        if (names == null) {
            return 0;
        }
        return names.length;
    }

    public final boolean isLoading() {
        return loading;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /* 读出连接的全部内容 */
    private String readResponse(String url) {
        byte[] res = null;
        InputStream in = null;

        // With no open connection the read fails at once and sets the connection error.
        if (connection == null) {
            if (errorMessage == null) {
                errorMessage = "连接失败";
            }
            return null;
        }

        try {
            in = connection.openInputStream();
            if (in == null) {
                return null;
            }

            // The body is collected one byte at a time, and each byte grows the array by one: a
            // 3-byte body goes through arrays of length 1, 2 and 3.
            int bt = in.read();
            if (bt != -1) {
                res = new byte[1];
                res[0] = (byte) bt;
            }
            do {
                bt = in.read();
                if (bt != -1) {
                    byte[] previous = res;
                    res = new byte[res.length + 1];
                    System.arraycopy(previous, 0, res, 0, previous.length);
                    res[previous.length] = (byte) bt;
                }
            } while (bt != -1);
        } catch (Exception e) {
            if (errorMessage == null) {
                errorMessage = "连接失败";
            }
            res = null;
        } finally {
            // The stream and the connection are closed on every path, and any error from closing
            // is ignored.
            try {
                if (in != null) {
                    in.close();
                }
                connection.close();
            } catch (Exception e) {
            }
        }

        // An empty body or a read that fails gives null and a connection
        // error message.
        if (res == null) {
            if (errorMessage == null) {
                errorMessage = "连接失败";
            }
            return null;
        }

        // A successful read clears any earlier error message.
        errorMessage = null;
        return new String(res);
    }

    /* 取出<tag>与</tag>之间的内容 */
    private static String extractTag(String source, String tag) {
        String result = null;
        int start = 0;
        String startTag = null;
        String endTag = null;

        if (source == null || tag == null) {
            return null;
        }

        startTag = new StringBuffer().append("<").append(tag).append(">")
                .toString();
        // Only the first occurrence of each tag is used: "<STATUS> 0 </STATUS>" with tag STATUS
        // gives "0" after trim.
        start = source.indexOf(startTag);
        // A tag that does not appear at all is treated as absent.
        if (start < 0) {
            return null;
        }
        endTag = new StringBuffer().append("</").append(tag).append(">")
                .toString();
        // A missing end tag is treated as absent too.
        if (source.indexOf(endTag) < 0) {
            return null;
        }
        result = source.substring(start + startTag.length(), source
                .indexOf(endTag));
        result = result.trim();
        return result;
    }

    /* 请求url并读出STATUS; 响应里有go地址时改为请求该地址 */
    static void sendRequest(ServiceClient client, String url) {
        try {
            client.connection = null;
            // The third argument to Connector.open asks for timeout exceptions, and the
            // X-Online-Host header is set on this request.
            client.connection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE, true);
            client.connection.setRequestProperty("X-Online-Host",
                    "game.gateway.example");
            client.connection.setRequestMethod("GET");
        } catch (Exception e) {
            if (client.errorMessage == null) {
                client.errorMessage = "网络连接已取消";
            }
            client.loading = false;
            client.connection = null;
            return;
        }

        // A failed open or a failed read ends the request with loading false and no connection,
        // and keeps any error message already set.
        client.rawResponse = client.readResponse(null);
        if (client.rawResponse == null) {
            if (client.errorMessage == null) {
                client.errorMessage = "连接失败";
            }
            client.loading = false;
            client.connection = null;
            return;
        }

        client.statusValue = extractTag(client.rawResponse, "STATUS");
        if (client.statusValue == null) {
            // Without a STATUS tag, a go tag names a second address, and that address is requested
            // once instead.
            client.statusValue = extractTag(client.rawResponse, "go");
            if (client.statusValue != null) {
                try {
                    client.connection = null;
                    // The go address is opened without the extra arguments or the header that the
                    // first request uses.
                    client.connection = (HttpConnection) Connector.open(client.statusValue);
                    client.connection.setRequestMethod("GET");
                } catch (Exception e) {
                    if (client.errorMessage == null) {
                        client.errorMessage = "网络连接已取消";
                    }
                    client.loading = false;
                    client.connection = null;
                    return;
                }

                try {
                    // Pauses 100 ms and calls System.gc() before reading the second response.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                System.gc();

                client.rawResponse = null;
                client.rawResponse = client.readResponse(null);
                if (client.rawResponse == null) {
                    if (client.errorMessage == null) {
                        client.errorMessage = "连接失败";
                    }
                    client.loading = false;
                    client.connection = null;
                    return;
                }

                client.statusValue = null;
                client.statusValue = extractTag(client.rawResponse, "STATUS");
            } else {
                /* 没有go地址时重新请求原地址 */
                try {
                    // Without either tag, the original url is requested once more with the same
                    // setup, and STATUS is read again.
                    client.connection = null;
                    client.connection = (HttpConnection) Connector.open(url,
                            Connector.READ_WRITE, true);
                    client.connection.setRequestProperty("X-Online-Host",
                            "game.gateway.example");
                    client.connection.setRequestMethod("GET");
                } catch (Exception e) {
                    if (client.errorMessage == null) {
                        client.errorMessage = "网络连接已取消";
                    }
                    client.loading = false;
                    client.connection = null;
                    return;
                }

                client.rawResponse = null;
                client.rawResponse = client.readResponse(null);
                if (client.rawResponse == null) {
                    if (client.errorMessage == null) {
                        client.errorMessage = "连接失败";
                    }
                    client.loading = false;
                    client.connection = null;
                    return;
                }

                client.statusValue = null;
                client.statusValue = extractTag(client.rawResponse, "STATUS");
            }
        }
    }

    // Static accessors used by ScoreFetcher, ScoreFetchThread and ScoreSubmitThread
    static String getRawResponse(ServiceClient owner) {
        return owner.rawResponse;
    }

    static String setRawResponse(ServiceClient owner, String rawResponse) {
        // Each setter here returns the value it stores, so a caller can store and test it in one
        // expression.
        owner.rawResponse = rawResponse;
        return rawResponse;
    }

    static String getStatus(ServiceClient owner) {
        return owner.statusValue;
    }

    static String setStatus(ServiceClient owner, String statusValue) {
        owner.statusValue = statusValue;
        return statusValue;
    }

    static boolean setLoaded(ServiceClient owner, boolean loaded) {
        owner.loaded = loaded;
        return loaded;
    }

    static boolean checkLoaded(ServiceClient owner) {
        return owner.loaded;
    }

    static boolean setLoading(ServiceClient owner, boolean loading) {
        owner.loading = loading;
        return loading;
    }

    static HttpConnection setConnection(ServiceClient owner, HttpConnection connection) {
        owner.connection = connection;
        return connection;
    }

    static String getServiceId(ServiceClient owner) {
        return owner.serviceId;
    }

    static String getPhoneNumber(ServiceClient owner) {
        return owner.phoneNumber;
    }

    static String parseTag(ServiceClient owner, String source, String tag) {
        // owner is not used; the tag is read from source alone.
        return extractTag(source, tag);
    }

    static String setSessionKey(ServiceClient owner, String sessionKey) {
        owner.sessionKey = sessionKey;
        return sessionKey;
    }

    static Image setImage(ServiceClient owner, Image image) {
        owner.image = image;
        return image;
    }

    static String[][] getPhoneTable(ServiceClient owner) {
        // The arrays themselves are returned, so entries a worker writes through them show up in
        // getRankRows.
        return owner.rankPhones;
    }

    static int[][] getScoreTable(ServiceClient owner) {
        return owner.rankScores;
    }

    static String getScoreText(ServiceClient owner) {
        return owner.scoreText;
    }

    static String getCaptcha(ServiceClient owner) {
        return owner.captcha;
    }

    static String getDigest(ServiceClient owner) {
        return owner.digest;
    }
}
