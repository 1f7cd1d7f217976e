/**
 * Runs on its own thread and works only through static accessors on its owner. The status, raw
 * response and error message left by sendRequest decide which branch runs. A status of "0" leads
 * to a plain string search over the response. Any other status turns the response, or its decoded
 * MESSAGE tag, into errorMessage. Every path clears the connection and the loading flag before the
 * thread ends.
 */
final class ScoreFetcher extends Thread
{
    private final ServiceClient owner;

    /**
     * The byte argument is ignored; the package constructor passes 0.
     */
    private ScoreFetcher(ServiceClient owner, byte unused)
    {
        this.owner = owner;
        
    }

    /**
     * Fetches the top-10 table and fills the phone and score tables by scanning the raw response
     * for attribute strings.
     */
    public final void run()
    {
        int scoreStart = 0;
        int searchFrom = 0;
        int rank = 0;

    	// 清空状态
        ServiceClient.setStatus(this.owner,null);
    
        //打开连接
        ServiceClient.sendRequest(this.owner, "http://" + GameCanvas3.gateway() + "/GameScore/servlet/GameScoreServlet?SERVICEID=" + ServiceClient.getServiceId(this.owner) + "&TOP=" + 10 + "&TYPE=" + 3);
        
        // 请求未出错
        if (this.owner.errorMessage == null)
        {
           
        	//当前状态不为空且为0
            if ((ServiceClient.getStatus(this.owner) != null) && (ServiceClient.getStatus(this.owner).equals("0")))
            {
                int orderAt;
                // 依次解析每条排行记录
                while ((scoreStart >= 0) && ((orderAt = ServiceClient.getRawResponse(this.owner).indexOf("PLAYER ORDER=\"", searchFrom)) >= 0)) 
                
                {
                    int orderStart = "PLAYER ORDER=\"".length() + orderAt;
                    int orderEnd = ServiceClient.getRawResponse(this.owner).indexOf("\"", orderStart);
                    
                    try
                    {
                        // rank is 10 minus ORDER, so order 1 lands in slot 9 and order 10 in slot
                        // 0; an order that fails to parse keeps the previous rank.
                        rank = 10 - Integer.parseInt(ServiceClient.getRawResponse(this.owner).substring(orderStart, orderEnd));
                      
                    }
                    catch (NumberFormatException nfe) {}
                    
                    int telAt;
                    // A missing phone or score attribute stops parsing and keeps the entries
                    // already stored.
                    if ((telAt = ServiceClient.getRawResponse(this.owner).indexOf("MOBILETELE=\"", orderEnd)) < 0) 
                    break;

                  
                    int telStart = telAt + "MOBILETELE=\"".length();
                 
                    int telEnd = ServiceClient.getRawResponse(this.owner).indexOf("\"", telStart);
                    
                    ServiceClient.getPhoneTable(this.owner)[0][rank] = ServiceClient.getRawResponse(this.owner).substring(telStart, telEnd);
                   
                    int scoreAt;
                    if ((scoreAt = ServiceClient.getRawResponse(this.owner).indexOf("SCORE=\"", telEnd)) < 0) break;
                 
                    scoreStart = scoreAt + "SCORE=\"".length();
                    
                    searchFrom = ServiceClient.getRawResponse(this.owner).indexOf("\"", scoreStart);
                   
                    try
                    {
                        // The stored score is the parsed value minus 1, e.g. "500" stores 499; a
                        // bad number leaves that slot unchanged.
                        ServiceClient.getScoreTable(this.owner)[0][rank] = (Integer.parseInt(ServiceClient.getRawResponse(this.owner).substring(scoreStart, searchFrom)) - 1);
                    }
                    catch (NumberFormatException nfe) {}
                }
                // The table is marked loaded even when no entry matched.
                ServiceClient.setLoaded(this.owner, true);
            } else {
                if (ServiceClient.getRawResponse(this.owner) == null) 
               
                {
                	// With no response this sets the connection error and clears the connection and
                	// loading state before it returns, so another fetch can start.
                	this.owner.errorMessage = "连接失败";
                	ServiceClient.setConnection(this.owner, null);
                	ServiceClient.setLoading(this.owner, false);
                	return;
                    
                }
               
                // Without a MESSAGE tag, or when decoding fails, the raw response becomes the
                // error; otherwise the decoded UTF-8 text is followed by the status in
                // parentheses.
                String msg = ServiceClient.parseTag(this.owner, ServiceClient.getRawResponse(this.owner), "MESSAGE");
                
                if (msg == null) 
                
                {this.owner.errorMessage = ServiceClient.getRawResponse(this.owner);
                }
                else
                {
                    try 
                    {
                        this.owner.errorMessage = new StringBuffer().append(new String(Codec.decode(msg.toCharArray()), "UTF-8")).append("(").append(ServiceClient.getStatus(this.owner)).append(")").toString();
                    }
                    catch (Exception e)
                    {
                        this.owner.errorMessage = ServiceClient.getRawResponse(this.owner);
                        
                    }
                }
               
            }
           
        }
        
      
        ServiceClient.setConnection(this.owner, null);
        
        ServiceClient.setRawResponse(this.owner,null);
        
        ServiceClient.setStatus(this.owner, null);
        ServiceClient.setLoading(this.owner,false);
    }

    ScoreFetcher(ServiceClient owner)
    {
        this(owner, (byte) 0);
    }
}
