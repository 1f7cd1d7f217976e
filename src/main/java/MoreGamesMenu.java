/*
 * Loads a "more games" description and link plus a numbered list of recommended games from
 * GameCanvas3.findValue settings, and opens a chosen link with MIDlet.platformRequest.
 * Recommendations are kept in three parallel arrays of names, descriptions and links that grow
 * together, so index i refers to the same game in each and count holds their length.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MoreGamesMenu
{

    public MoreGamesMenu(GameCanvas3 config, MIDlet midlet)
    {
        count = 0;
        this.config = config;
        this.midlet = midlet;
        moreDescription = null;
        moreUrl = null;
        names = null;
        descriptions = null;
        urls = null;
        moreDescription = GameCanvas3.findValue("\u66F4\u591A\u6E38\u620F_\u63CF\u8FF0");
        moreUrl = GameCanvas3.findValue("\u66F4\u591A\u6E38\u620F_\u94FE\u63A5\u5730\u5740");
        loadRecommendations();
    }

    public final boolean isAvailable()
    {
        if(moreDescription == "")
            return false;
        if(moreUrl == "")
            return false;
        else
            return true;
    }

    public final void openMoreGames()
    {
        try
        {
            // platformRequest asks the device to open the link; any exception it throws is
            // ignored.
            midlet.platformRequest(moreUrl);
        }
        catch(Exception ignored) { }
    }

    private void loadRecommendations()
    {
        // Keys are a fixed prefix plus count, so entries are read as 0, 1, 2 and so on until any
        // of the three lookups for an index returns "", which ends the list.
        do
        {
            String name;
            if((name = GameCanvas3.findValue(new StringBuffer().append("\u7CBE\u5F69\u63A8\u8350_\u6E38\u620F\u540D_").append(count).toString())) == "")
                break;
            String description;
            if((description = GameCanvas3.findValue(new StringBuffer().append("\u7CBE\u5F69\u63A8\u8350_\u6E38\u620F\u7B80\u4ECB_").append(count).toString())) == "")
                break;
            String url;
            if((url = GameCanvas3.findValue(new StringBuffer().append("\u7CBE\u5F69\u63A8\u8350_\u94FE\u63A5\u5730\u5740_").append(count).toString())) == "")
                break;
            // count rises only after all three parts of an entry were found, so an incomplete
            // entry is never stored.
            count++;
            if(count == 1)
            {
                names = new String[count];
                descriptions = new String[count];
                urls = new String[count];
                names[0] = name;
                descriptions[0] = description;
                urls[0] = url;
            } else
            {
                // Each added game copies the old arrays into new ones one longer; with two games
                // stored, a third makes arrays of length 3 holding the old two at 0 and 1.
                String newNames[] = new String[count];
                System.arraycopy(names, 0, newNames, 0, count - 1);
                newNames[count - 1] = name;
                names = newNames;
                String newDescriptions[] = new String[count];
                System.arraycopy(descriptions, 0, newDescriptions, 0, count - 1);
                newDescriptions[count - 1] = description;
                descriptions = newDescriptions;
                String newUrls[] = new String[count];
                System.arraycopy(urls, 0, newUrls, 0, count - 1);
                newUrls[count - 1] = url;
                urls = newUrls;
            }
        } while(true);
    }

    public final int getCount()
    {
        // When no entry was found this is 0 and names, descriptions and urls stay null.
        return count;
    }

    public final String getName(int i)
    {
        return names[i];
    }

    public final String getDescription(int i)
    {
        return descriptions[i];
    }

    public static Image loadImage(int i)
    {
        Image image = null;
        try
        {
            // Images are looked up by index as /rec0.png, /rec1.png and so on among the
            // application resources; a missing or unreadable image gives null.
            image = Image.createImage(new StringBuffer().append("/rec").append(i).append(".png").toString());
        }
        catch(Exception ignored) { }
        return image;
    }

    public final void openRecommendation(int i)
    {
        try
        {
            // i must be below getCount.
            midlet.platformRequest(urls[i]);
        }
        catch(Exception ignored) { }
    }

    private GameCanvas3 config;
    private MIDlet midlet;
    private int count;
    private String names[];
    private String descriptions[];
    private String urls[];
    private String moreDescription;
    private String moreUrl;
}
