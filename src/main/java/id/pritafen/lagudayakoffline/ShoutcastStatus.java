/*
 * Turns the text of a SHOUTcast status page into listener counts, stream state, bitrate and song
 * title. parse strips the HTML, splits the line into at most seven comma fields and fills a new
 * instance, giving null for a short line or a non-numeric count; empty() hands out one shared
 * instance with zero counts and an empty title.
 */
package id.pritafen.lagudayakoffline;

import android.text.Html;

/**
 * A SHOUTcast (v1) server's status, from its /7.html page.
 */
public class ShoutcastStatus
{
    /**
     * Never filled by parse, so all its counts stay 0 and its title stays empty.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus();

    /**
     * online holds the page's second field, the stream status.
     */
    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String songTitle = "";

    /**
     * The one status that stands for "none"; callers compare it by reference.
     */
    public static ShoutcastStatus empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the page's text, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE" inside HTML tags (the song title may hold commas).
     * Returns null when the page holds no such line.
     */
    static ShoutcastStatus parse(String html)
    {
        // The limit of 7 keeps commas inside the title: "3,1,10,100,2,128,Song, Part 2" gives
        // seven fields, the last being "Song, Part 2".
        String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        ShoutcastStatus status = new ShoutcastStatus();
        try
        {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.online = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
