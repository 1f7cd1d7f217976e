/**
 * Sends a score to the gateway's GameScoreServlet on its own thread and turns the reply into a
 * result on the ServiceClient that created it, reaching that object only through static accessors.
 * The request carries the service id, phone number, score text, captcha and digest, with TYPE
 * fixed at 2.
 */
final class ScoreSubmitThread extends Thread
{

    private final ServiceClient owner;

    public final void run()
    {
        // Cleared first so a status left from an earlier request is not taken as this reply's.
        ServiceClient.setStatus(owner, null);
        ServiceClient.sendRequest(owner, new StringBuffer().append("http://").append(GameCanvas3.gateway()).append("/GameScore/servlet/GameScoreServlet").append("?SERVICEID=").append(ServiceClient.getServiceId(owner)).append("&MSISDN=").append(ServiceClient.getPhoneNumber(owner)).append("&SCORE=").append(ServiceClient.getScoreText(owner)).append("&USERCAPTCHA=").append(ServiceClient.getCaptcha(owner)).append("&MD5=").append(ServiceClient.getDigest(owner)).append("&TYPE=").append(2).toString());
        if(owner.errorMessage == null)
        {
            // Status "0" or "1021" marks the score as accepted.
            if(ServiceClient.getStatus(owner) != null && (ServiceClient.getStatus(owner).equals("0") || ServiceClient.getStatus(owner).equals("1021")))
                ServiceClient.setLoaded(owner, true);
            if(!ServiceClient.checkLoaded(owner) || ServiceClient.getStatus(owner).equals("1021"))
            {
                String message;
                if((message = ServiceClient.parseTag(owner, ServiceClient.getRawResponse(owner), "MESSAGE")) == null)
                {
                    owner.errorMessage = ServiceClient.getRawResponse(owner);
                } else
                {
                    try
                    {
                        owner.errorMessage = new String(Codec.decode(message.toCharArray()), "UTF-8");
                        // Other statuses get their code appended, so message "X" with status "2"
                        // becomes "X(2)"; for 1021 the message is kept alone.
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
        // These resets run after every request, failed or not, with loading cleared last.
        ServiceClient.setConnection(owner, null);
        ServiceClient.setRawResponse(owner, null);
        ServiceClient.setStatus(owner, null);
        ServiceClient.setLoading(owner, false);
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
