/*
 * Prepares a single-game order: it reads the host, sender, cpId, serviceId, fid and price settings
 * through GameCanvas3.findValue and, when all are present, builds orderUrl from the gateway and
 * those values. Lookup stops at the first missing setting and records a numbered error code in the
 * static errorMessage, which every instance shares and which is only set when empty. The
 * constructor then loads a one-byte record from a record store named after the MIDlet. An
 * ActivationThread started by startWorker does the network work, reaching the connection, response
 * and record store through the static accessors at the bottom.
 */
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameOrderMidlet
{

    public GameOrderMidlet(MIDlet midlet)
    {
        orderUrl = null;
        connection = null;
        this.midlet = midlet;
        // Each setting is read only after the previous one was found, so at most one of the codes
        // 405 to 410 is recorded, and orderUrl stays null unless all six exist.
        host = GameCanvas3.findValue("host");
        if(host == null)
        {
            if(errorMessage == null)
                errorMessage = "\u9519\u8BEF:405";
        } else
        {
            sender = GameCanvas3.findValue("sender");
            if(sender == null)
            {
                if(errorMessage == null)
                    errorMessage = "\u9519\u8BEF:406";
            } else
            {
                cpId = GameCanvas3.findValue("cpId");
                if(cpId == null)
                {
                    if(errorMessage == null)
                        errorMessage = "\u9519\u8BEF:407";
                } else
                {
                    serviceId = GameCanvas3.findValue("serviceId");
                    if(serviceId == null)
                    {
                        if(errorMessage == null)
                            errorMessage = "\u9519\u8BEF:408";
                    } else
                    {
                        fid = GameCanvas3.findValue("fid");
                        if(fid == null)
                        {
                            if(errorMessage == null)
                                errorMessage = "\u9519\u8BEF:409";
                        } else
                        {
                            price = GameCanvas3.findValue("price");
                            if(price == null)
                            {
                                if(errorMessage == null)
                                    errorMessage = "\u9519\u8BEF:410";
                            } else
                            {
                                try
                                {
                                    midlet.getAppProperty("MIDlet-Name");
                                }
                                catch(Exception ignored) { }
                                // serviceId is sent under the key cpServiceId; price is not part
                                // of the URL and is used only by buildPromptText.
                                orderUrl = new StringBuffer().append("http://").append(GameCanvas3.gateway()).append("/bizcontrol/OrderSingleGame").append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(serviceId).append("&fid=").append(fid).toString();
                            }
                        }
                    }
                }
            }
        }
        // Runs whether or not the settings were complete.
        initRecordStore();
    }

    private void initRecordStore()
    {
        try
        {
            // The store name is the MIDlet-Name property prefixed with a tilde; if reading it
            // throws, storeName stays null.
            storeName = new StringBuffer().append("~").append(midlet.getAppProperty("MIDlet-Name")).toString();
        }
        catch(Exception ignored) { }
        try
        {
            recordStore = null;
            // Passing true creates the store when it does not exist; if opening fails, recordStore
            // stays null and the method returns with storeData still null.
            recordStore = RecordStore.openRecordStore(storeName, true);
        }
        catch(RecordStoreException ignored) { }
        if(recordStore == null)
            return;
        try
        {
            storeData = null;
            storeData = recordStore.getRecord(1);
        }
        catch(RecordStoreException ignored) { }
        // A missing record, or one whose length is not exactly 1, is replaced by a single byte
        // with value 1.
        if(storeData == null || storeData.length != 1)
        {
            storeData = new byte[1];
            for(int i = 0; i < 1; i++)
                storeData[0] = 1;

            try
            {
                // An empty store gets addRecord, which gives the first record ID 1 so later
                // getRecord(1) finds it; otherwise record 1 is overwritten.
                if(recordStore.getNumRecords() > 0)
                    recordStore.setRecord(1, storeData, 0, storeData.length);
                else
                    recordStore.addRecord(storeData, 0, storeData.length);
            }
            catch(RecordStoreException ignored) { }
        }
        try
        {
            // The store is closed again here, but the recordStore field keeps referring to it.
            if(recordStore != null)
                recordStore.closeRecordStore();
        }
        catch(RecordStoreException ignored) { }
    }

    /**
     * Reads the whole body of the open connection into a string; the argument is not used.
     */
    private String readResponse(String s)
    {
        byte data[] = null;
        InputStream inputstream = null;
        if(connection == null)
        {
            // Without an open connection the call records code 415 and returns null.
            if(errorMessage == null)
                errorMessage = "\u9519\u8BEF:415";
            return null;
        }
        try
        {
            int i = 0;
            inputstream = ((InputConnection)connection).openInputStream();
            // The first byte is read on its own so an empty body leaves data null and yields code
            // 412 below.
            i = inputstream.read();
            if(i != -1)
            {
                data = new byte[1];
                data[0] = (byte)i;
            }
            int j;
            do
            {
                j = inputstream.read();
                if(j != -1)
                {
                    byte previous[] = data;
                    // Each further byte copies the array into one a byte longer; a body "abc"
                    // gives arrays of length 1, 2 and then 3.
                    data = new byte[previous.length + 1];
                    System.arraycopy(previous, 0, data, 0, previous.length);
                    data[previous.length] = (byte)j;
                }
            } while(j != -1);
            inputstream.close();
        }
        catch(Exception exception)
        {
            // A read failure records code 412 with the exception text, unless an error is already
            // recorded.
            if(errorMessage == null)
                errorMessage = new StringBuffer().append("\u9519\u8BEF:412:").append(exception.toString()).toString();
            if(inputstream != null)
                try
                {
                    inputstream.close();
                }
                catch(Exception ignored) { }
        }
        if(data == null)
        {
            if(errorMessage == null)
                errorMessage = "\u9519\u8BEF:412";
            return null;
        } else
        {
            // Any bytes read clear errorMessage, including one set by the catch above after a
            // partial read, and are decoded with the platform default charset.
            errorMessage = null;
            return new String(data);
        }
    }

    private void closeConnection()
    {
        try
        {
            if(connection != null)
            {
                ((Connection)connection).close();
                // The field is cleared only after close succeeds; if close throws, the connection
                // stays set and the exception message is recorded when no error is pending.
                connection = null;
            }
        }
        catch(Exception exception)
        {
            if(errorMessage == null)
                errorMessage = exception.getMessage();
        }
    }

    public final byte getStoreByte(int i)
    {
        // Reads the copy cached by the constructor, not the record store itself.
        return storeData[i];
    }

    public final boolean isWorkerAlive()
    {
        if(worker == null)
            return false;
        else
            return worker.isAlive();
    }

    public final void stop()
    {
        closeConnection();
        // Only the reference is dropped; the worker thread is not interrupted.
        worker = null;
    }

    public final String buildPromptText()
    {
        // price sits between the two prompt parts; a missing price appears as the text "null", as
        // StringBuffer.append writes null that way.
        return new StringBuffer().append(prompts[0]).append(price).append(prompts[1]).toString();
    }

    public final void startWorker()
    {
        // ready and errorMessage are reset before the new worker starts, so values from an earlier
        // run are not read as this run's result.
        ready = false;
        errorMessage = null;
        worker = null;
        worker = new ActivationThread(this);
        worker.start();
    }

    // Static accessors used by ActivationThread
    static HttpConnection setConnection(GameOrderMidlet owner, HttpConnection connection)
    {
        // Setters such as this one return the value they store, so a caller can assign and use it
        // in one expression.
        owner.connection = connection;
        return connection;
    }

    static void closeConnection(GameOrderMidlet owner)
    {
        owner.closeConnection();
    }

    static String getHost(GameOrderMidlet owner)
    {
        return owner.host;
    }

    static HttpConnection getConnection(GameOrderMidlet owner)
    {
        return owner.connection;
    }

    static String readResponse(GameOrderMidlet owner)
    {
        return owner.readResponse((String) null);
    }

    static byte[] getStoreData(GameOrderMidlet owner)
    {
        return owner.storeData;
    }

    static String setResponse(GameOrderMidlet owner, String response)
    {
        owner.response = response;
        return response;
    }

    static String getResponse(GameOrderMidlet owner)
    {
        return owner.response;
    }

    static RecordStore setRecordStore(GameOrderMidlet owner, RecordStore recordStore)
    {
        owner.recordStore = recordStore;
        return recordStore;
    }

    static String getStoreName(GameOrderMidlet owner)
    {
        return owner.storeName;
    }

    static RecordStore getRecordStore(GameOrderMidlet owner)
    {
        return owner.recordStore;
    }

    /**
     * Static, so every instance shares it; startWorker clears it.
     */
    public static boolean ready = false;
    private MIDlet midlet;
    private RecordStore recordStore;
    private String storeName;
    private byte storeData[];
    private String host;
    private String sender;
    private String cpId;
    private String serviceId;
    private String fid;
    private String price;
    public String orderUrl;
    private HttpConnection connection;
    private ActivationThread worker;
    private String response;
    /**
     * Static, so a code recorded by any instance stays visible to all until startWorker or a
     * successful readResponse clears it.
     */
    public static String errorMessage = null;
    private final String prompts[] = {
        "%n%\u8D44\u8D39\u8BF4\u660E\uFF1A", "\u5143\u5F00\u901A\u5168\u90E8\u5173\u5361%n%%c1%\u70B9\u51FB\u201C\u786E\u8BA4\u201D\u6309\u94AE\u786E\u8BA4\u8D2D\u4E70\u3002\u4E00\u6B21\u6FC0\u6D3B\uFF0C\u7EC8\u8EAB\u4F7F\u7528\uFF0C\u6FC0\u6D3B\u9700\u8054\u7F51,\u5982\u60A8\u66FE\u6FC0\u6D3B\u8FC7\u672C\u6E38\u620F\u5219\u6B64\u6B21\u6FC0\u6D3B\u4E0D\u6263\u8D39"
    };

}
