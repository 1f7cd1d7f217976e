/*
 * Fetches a session key and a captcha image from the score service on a background thread and
 * leaves the outcome on the owning ServiceClient. run builds a query from the owner's service id
 * and phone number and sends it through ServiceClient.sendRequest, then reads tags from the raw
 * response. On status "0" it stores the KEY tag and the captcha image and marks the owner loaded;
 * otherwise it builds errorMessage from the MESSAGE tag. The loading flag going false signals that
 * the thread has finished.
 */
import javax.microedition.lcdui.Image;

final class ScoreFetchThread
extends Thread {
    private final ServiceClient owner;

    private ScoreFetchThread(ServiceClient owner, byte unused) {
        this.owner = owner;
    }

    public final void run() {
        // Clearing status first keeps a status left by an earlier request from being read as this
        // one's.
        ServiceClient.setStatus(this.owner, null);
        String query = "";
        query = new StringBuffer().append(query).append("SERVICEID=").toString() + ServiceClient.getServiceId(this.owner);
        query = new StringBuffer().append(query).append("&MSISDN=").toString() + ServiceClient.getPhoneNumber(this.owner);
        query = new StringBuffer().append(query).append("&TYPE=").toString() + "1";
        // The URL is the gateway host, then the GameScore servlet path, then the SERVICEID, MSISDN
        // and TYPE=1 query built above.
        String url = new StringBuffer().append("http://").append(GameCanvas3.gateway()).append("/").append("GameScore").append("/servlet/").append("GameScoreServlet").append("?").toString();
        ServiceClient.sendRequest(this.owner, new StringBuffer().append(url).append(query).toString());
        // A null errorMessage after sendRequest means the request itself succeeded. Status "0"
        // marks success, and any other status is read as an error reply.
        if (this.owner.errorMessage == null) {
            if (ServiceClient.getStatus(this.owner) != null && ServiceClient.getStatus(this.owner).equals("0")) {
                ServiceClient.setSessionKey(this.owner, ServiceClient.parseTag(this.owner, ServiceClient.getRawResponse(this.owner), "KEY"));
                ServiceClient.parseTag(this.owner, ServiceClient.getRawResponse(this.owner), "URL");
                String imageData = ServiceClient.parseTag(this.owner, ServiceClient.getRawResponse(this.owner), "CAPTCHA");
                // A missing CAPTCHA tag decodes as no bytes. Decoded bytes
                // that are not a valid image raise IllegalArgumentException, which is handled
                // below.
                if (imageData == null) {
                    imageData = "";
                }
                byte[] imageBytes = Codec.decode(imageData.toCharArray());
                try {
                    ServiceClient.setImage(this.owner, Image.createImage(imageBytes, 0, imageBytes.length));
                }
                catch (IllegalArgumentException e) {
                    this.owner.errorMessage = "\u9a8c\u8bc1\u7801\u56fe\u5f62\u89e3\u7801\u9519\u8bef";
                    ServiceClient.setLoading(this.owner, false);
                    ServiceClient.setConnection(this.owner, null);
                    return;
                }
                ServiceClient.setLoaded(this.owner, true);
            } else {
                String message = ServiceClient.parseTag(this.owner, ServiceClient.getRawResponse(this.owner), "MESSAGE");
                if (message == null) {
                    // Without a MESSAGE tag, the whole raw response becomes the error text.
                    this.owner.errorMessage = ServiceClient.getRawResponse(this.owner);
                } else {
                    try {
                        // The message is Codec-decoded and read as UTF-8, then the status is
                        // appended in brackets, so text X with status 7 becomes X(7). Any failure
                        // along the way falls back to the raw response.
                        this.owner.errorMessage = new StringBuffer().append(new String(Codec.decode(message.toCharArray()), "UTF-8")).toString();
                        this.owner.errorMessage = new StringBuffer().append(this.owner.errorMessage).append("(").toString();
                        this.owner.errorMessage = new StringBuffer().append(this.owner.errorMessage).append(ServiceClient.getStatus(this.owner)).append(")").toString();
                    }
                    catch (Exception e) {
                        this.owner.errorMessage = ServiceClient.getRawResponse(this.owner);
                    }
                }
            }
        }
        // Cleanup runs in this order on every path except the image failure. setLoading comes
        // last, so anyone polling the loading flag sees the final errorMessage.
        ServiceClient.setConnection(this.owner, null);
        ServiceClient.setRawResponse(this.owner, null);
        ServiceClient.setStatus(this.owner, null);
        ServiceClient.setLoading(this.owner, false);
    }

    ScoreFetchThread(ServiceClient owner) {
        this(owner, (byte)0);
    }
}
