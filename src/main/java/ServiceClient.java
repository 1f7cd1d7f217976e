import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Talks to the score service over HTTP on worker threads; the loading and loaded flags and
 * errorMessage report the result.
 */
public final class ServiceClient {

    /* 请求地址前缀 */
    private String prefix;

    private String signature;

    private String[] names;

    private String[][] values;

    private String serviceId;

    private int[][] counts;

    /* 请求是否在进行中 */
    private boolean loading;

    /* 请求是否已完成 */
    private boolean loaded;

    private Image image;

    private HttpConnection connection;

    /* 由prefix, serviceId, index, key和signature编码得到 */
    private String response;

    private String key;

    private String indexText;

    /* 最后一次读到的响应内容 */
    private String rawResponse;

    /* 响应中STATUS标签的内容 */
    private String statusValue;

    public String errorMessage;

    /* 构造器 */
    public ServiceClient(MIDlet midlet) {
        // The missing-id error set here is cleared again at once, so the constructor always ends
        // with errorMessage null.
        serviceId = GameCanvas3.findValue("serviceId");

        if (serviceId == null && errorMessage == null) {
            errorMessage = "错误:408";
        }

        errorMessage = null;
    }

    public final void fetch(String prefix) {
        this.prefix = prefix;
        signature = null;
        loaded = false;
        loading = true;
        errorMessage = null;

        new ScoreFetchThread(this).start();
    }

    /* 只在第一次调用时生效 */
    public final void setNames(String[] names) {
        // Later calls keep the first names and the value tables sized for them.
        if (this.names != null) {
            return;
        }

        this.names = names;
        values = new String[this.names.length][10];
        counts = new int[this.names.length][10];
    }

    public final Image getImage() {
        return image;
    }

    public final void fetchItem(String key, int index) {
        this.key = key;
        indexText = new StringBuffer().append(index).append("")
                .toString();
        errorMessage = null;
        image = null;
        response = null;

        // The signature field is cleared by fetch, and the text is built from the current prefix,
        // serviceId, index, key and signature.
        response = Codec.encode(new StringBuffer().append(prefix)
                .append(serviceId).append(index).append(key).append(signature)
                .toString());
        loaded = false;
        loading = true;
        new ScoreSubmitThread(this).start();
    }

    public final void refresh() {
        loaded = false;
        loading = true;
        errorMessage = null;

        new ScoreFetcher(this).start();
    }

    public final String getName(int index) {
        if (names == null || index < 0 || index >= names.length) {
            return null;
        }
        return names[index];
    }

    /* 返回数量与内容交替的数组, 没有有效项时返回null */
    public final String[] getValues(int index) {
        boolean v = true;
        String[] values = null;

        if (names == null || index < 0 || index >= names.length) {
            return null;
        }

        values = new String[20];

        // Slot 2i holds the count and slot 2i+1 holds the value; a count of 0 or less leaves slot
        // 2i null.
        for (int i = 9; i >= 0; i--) {
            if (counts[index][i] > 0) {
                values[i << 1] = new StringBuffer().append(counts[index][i])
                        .append("").toString();
            }

            values[(i << 1) + 1] = this.values[index][i];

            // null is returned unless at least one entry has both a positive count and a non-empty
            // value.
            if (v && (counts[index][i] > 0) && (this.values[index][i] != null)
                    && !this.values[index][i].equals("")) {
                v = false;
            }
        }

        if (v) {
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
        String _res = null;

        if (connection == null) {
            if (errorMessage == null) {
                errorMessage = "连接失败";
            }
            return null;
        }

        try {
            in = ((InputConnection) connection).openInputStream();
            if (in == null) {
                return null;
            }

            // The buffer grows by one byte for each byte read, so a response of n bytes does n
            // copies.
            int bt = in.read();
            if (bt != -1) {
                res = new byte[1];
                res[0] = (byte) bt;
            }
            do {
                bt = in.read();
                if (bt != -1) {
                    byte[] temp = res;
                    res = new byte[res.length + 1];
                    System.arraycopy(temp, 0, res, 0, temp.length);
                    res[temp.length] = (byte) bt;
                }
            } while (bt != -1);
        } catch (Exception e) {
            if (errorMessage == null) {
                errorMessage = "连接失败";
            }
            res = null;
        } finally {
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

        // A successful read clears any earlier error; the bytes are decoded with the platform's
        // default charset.
        errorMessage = null;
        _res = new String(res);
        return _res;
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
    static void openConnection(ServiceClient client, String url) {
        try {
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
            // Without STATUS, a go tag in the response gives a second URL to request; without
            // either, the original URL is requested once more.
            client.statusValue = extractTag(client.rawResponse, "go");
            if (client.statusValue != null) {
                try {
                    client.connection = null;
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
                    // A short pause and a garbage collection run before the second read.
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
                // STATUS is read only once after the retry; if it is still missing, statusValue
                // stays null.
                client.statusValue = extractTag(client.rawResponse, "STATUS");
            } else {
                /* 没有go地址时重新请求原地址 */
                try {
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

    static String clearRawResponse(ServiceClient owner, String rawResponse) {
        owner.rawResponse = rawResponse;
        return rawResponse;
    }

    static String getStatus(ServiceClient owner) {
        return owner.statusValue;
    }

    static String clearStatus(ServiceClient owner, String statusValue) {
        owner.statusValue = statusValue;
        return statusValue;
    }

    static boolean markLoaded(ServiceClient owner, boolean loaded) {
        owner.loaded = loaded;
        return loaded;
    }

    static boolean checkLoaded(ServiceClient owner) {
        return owner.loaded;
    }

    static boolean markNotLoading(ServiceClient owner, boolean loading) {
        owner.loading = loading;
        return loading;
    }

    static HttpConnection clearConnection(ServiceClient owner, HttpConnection connection) {
        owner.connection = connection;
        return connection;
    }

    static String getServiceId(ServiceClient owner) {
        return owner.serviceId;
    }

    static String getPrefix(ServiceClient owner) {
        return owner.prefix;
    }

    static String parseTag(ServiceClient owner, String source, String tag) {
        return extractTag(source, tag);
    }

    static String setSignature(ServiceClient owner, String signature) {
        owner.signature = signature;
        return signature;
    }

    static Image setImage(ServiceClient owner, Image image) {
        owner.image = image;
        return image;
    }

    static String[][] getValueTable(ServiceClient owner) {
        return owner.values;
    }

    static int[][] getCountTable(ServiceClient owner) {
        return owner.counts;
    }

    static String getIndexText(ServiceClient owner) {
        return owner.indexText;
    }

    static String getKey(ServiceClient owner) {
        return owner.key;
    }

    static String getResponse(ServiceClient owner) {
        return owner.response;
    }
}
