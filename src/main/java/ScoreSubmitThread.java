import javax.microedition.io.HttpConnection;

final class ScoreSubmitThread extends Thread
{

    private final ServiceClient owner;

    public final void run()
    {
        // The status is cleared first, so the check below sees only what this request sets.
        ServiceClient.clearStatus(owner, (String) null);
        ServiceClient.openConnection(owner, new StringBuffer().append("http://").append(GameCanvas3.gateway()).append("/GameScore/servlet/GameScoreServlet").append("?SERVICEID=").append(ServiceClient.getServiceId(owner)).append("&MSISDN=").append(ServiceClient.getPrefix(owner)).append("&SCORE=").append(ServiceClient.getIndexText(owner)).append("&USERCAPTCHA=").append(ServiceClient.getKey(owner)).append("&MD5=").append(ServiceClient.getResponse(owner)).append("&TYPE=").append(2).toString());
        // A null message means the request itself produced no error.
        if(owner.errorMessage == null)
        {
            // Status "0" or "1021" marks the owner as loaded.
            if(ServiceClient.getStatus(owner) != null && (ServiceClient.getStatus(owner).equals("0") || ServiceClient.getStatus(owner).equals("1021")))
                ServiceClient.markLoaded(owner, true);
            // Status "1021" is treated as loaded but still shows the server message, without a
            // code suffix.
            if(!ServiceClient.checkLoaded(owner) || ServiceClient.getStatus(owner).equals("1021"))
            {
                String s;
                // Falls back to the raw response when there is no MESSAGE tag or decoding fails.
                if((s = ServiceClient.parseTag(owner, ServiceClient.getRawResponse(owner), "MESSAGE")) == null)
                {
                    owner.errorMessage = ServiceClient.getRawResponse(owner);
                } else
                {
                    try
                    {
                        // Other statuses get their code appended in parentheses.
                        owner.errorMessage = new String(Codec.decode(s.toCharArray()), "UTF-8");
                        if(!ServiceClient.getStatus(owner).equals("1021"))
                            owner.errorMessage = new StringBuffer().append(owner.errorMessage).append("(").append(ServiceClient.getStatus(owner)).append(")").toString();
                    }
                    catch(Exception ignored)
                    {
                        owner.errorMessage = ServiceClient.getRawResponse(owner);
                    }
                }
            }
        }
        // Shared state is reset on every path, and the not-loading flag goes last so callers see
        // the thread as finished only after cleanup.
        ServiceClient.clearConnection(owner, (HttpConnection)null);
        ServiceClient.clearRawResponse(owner, null);
        ServiceClient.clearStatus(owner, (String) null);
        ServiceClient.markNotLoading(owner, false);
    }

    private ScoreSubmitThread(ServiceClient owner, byte marker)
    {
        this.owner = owner;
    }

    ScoreSubmitThread(ServiceClient owner)
    {
        this(owner, (byte) 0);
    }
}
