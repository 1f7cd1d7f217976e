/*
 * Sends an activation GET request to the owner's order URL and records the outcome on the owner
 * through its static accessors. If the reply's hRet field starts with '0', the thread sets the
 * static ready flag, zeroes the first stored byte, turns status codes 1300 and 1301 into user
 * messages and writes the data back as record 1. Any other reply puts its status text in
 * errorMessage. Every error path writes errorMessage only while it is still null, so the first
 * failure recorded is the one kept.
 */
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class ActivationThread extends Thread {

    private final GameOrderMidlet owner;

    private ActivationThread(final GameOrderMidlet lt, final byte memLeft) { // memLeft = 0
        this.owner = lt;
    }


    public final void run() {

        int wanfur_size = 0;


        GameOrderMidlet.setConnection(this.owner,  (HttpConnection)null);
        try {
            GameOrderMidlet.closeConnection(this.owner);

            // Mode 3 is Connector.READ_WRITE with timeouts enabled; the X-Online-Host header
            // carries the owner's host name.
            GameOrderMidlet.setConnection(this.owner,  (HttpConnection) Connector.open(this.owner.orderUrl, 3, true));
            GameOrderMidlet.getConnection(this.owner).setRequestProperty("X-Online-Host", GameOrderMidlet.getHost(this.owner));
            GameOrderMidlet.getConnection(this.owner).setRequestMethod("GET");
        } catch (Exception e) {
            if (GameOrderMidlet.errorMessage == null) {
                GameOrderMidlet.errorMessage = "错误:413";
            }
        }
        String reply = null;
        reply = GameOrderMidlet.readResponse(this.owner);

        // If opening failed, error 413 is already set and stays, because 414 is written only when
        // no message exists yet.
        if (reply == null) {
            if (GameOrderMidlet.errorMessage == null) {
                GameOrderMidlet.errorMessage = "错误:414";
            }

            return;
        }
        // n points just past "hRet=": for a reply "hRet=0 status=1300" it is 5, and the character
        // there is '0'.
        final int n = reply.indexOf("hRet=") + "hRet=".length();

        if (reply.charAt(n) == '0') {
            GameOrderMidlet.getStoreData(this.owner)[0] = 0;
            GameOrderMidlet.ready = true;
            wanfur_size = reply.indexOf("status=") + "status=".length();
            GameOrderMidlet.setResponse(this.owner, (String)null);
            // Everything after "status=" is taken and trimmed, so status must be the reply's last
            // field for the 1300 and 1301 checks to match.
            GameOrderMidlet.setResponse(this.owner,  reply.substring(wanfur_size).trim());

            if (GameOrderMidlet.getResponse(this.owner).equals("1300")) {
                GameOrderMidlet.setResponse(this.owner, (String)null);
                GameOrderMidlet.setResponse(this.owner, "您已购买成功，请继续游戏。");
            } else if (GameOrderMidlet.getResponse(this.owner).equals("1301")) {
                GameOrderMidlet.setResponse(this.owner, (String)null);
                GameOrderMidlet.setResponse(this.owner, "激活成功，本次激活不扣费，请继续游戏。");
            }


            try {
                GameOrderMidlet.setRecordStore(this.owner,  (RecordStore) null);
                // Opening with createIfNecessary false and overwriting record 1 both throw
                // RecordStoreException subclasses when the store or the record is missing; these
                // are ignored, so only the in-memory data changes.
                GameOrderMidlet.setRecordStore(this.owner, RecordStore.openRecordStore(GameOrderMidlet.getStoreName(this.owner), false));
                if (GameOrderMidlet.getRecordStore(this.owner) != null) {
                    GameOrderMidlet.getRecordStore(this.owner).setRecord(1, GameOrderMidlet.getStoreData(this.owner), 0, GameOrderMidlet.getStoreData(this.owner).length);
                    GameOrderMidlet.getRecordStore(this.owner).closeRecordStore();
                }

            } catch (final RecordStoreException _ex) {
            }

            try {
                if (GameOrderMidlet.getConnection(this.owner) != null) {
                    ((Connection)GameOrderMidlet.getConnection(this.owner)).close();
                }
            } catch (final Exception _ex) {
            }

            return;
        } else {
            final int n2 = reply.indexOf("status=") + "status=".length();

            if (GameOrderMidlet.errorMessage == null) {
                GameOrderMidlet.errorMessage = reply.substring(n2);
            }


        }
    } ActivationThread(final GameOrderMidlet lt) {
        this(lt, (byte) 0);
    }

}
