/*
 * Holds the parsed status as public counters plus a genre kept non-null; parseStatus builds a
 * fresh instance for each status text, while empty() always returns the one shared instance, so no
 * caller may change its fields.
 */
package com.dalvitix.dev26.sinach;

/**
 * What a station's SHOUTcast status line (7.html) and its stream headers tell about it: online
 * status, listener figures, bitrate, the song now playing and the genre. A file's lookup fills the
 * genre and bitrate only.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    /** The server's listener limit: MAX in the status line. */
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** Kilobits per second. */
    public int bitrate;
    /**
     * Never null: it starts empty and parseStatus sets it only from a split field.
     */
    public String songTitle = "";
    private String genre = "";

    /** The one instance meaning "no info"; the screen compares with it by reference. */
    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    public String getGenre()
    {
        return genre;
    }

    public void setGenre(String genre)
    {
        this.genre = genre != null ? genre : "";
    }

    /**
     * Reads "CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE", the body of 7.html;
     * null when the text is not such a line.
     */
    public static ShoutcastInfo parseStatus(String html)
    {
        // Tags are removed before splitting, and the limit of 7 keeps commas inside the song
        // title. Example: "<body>3,1,10,50,7,128,Artist - Song, Live</body>" gives 3 current
        // listeners, online 1, peak 10, max 50, 7 unique, 128 kbps and the title "Artist - Song,
        // Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try
        {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e)
        {
            // One non-numeric counter rejects the whole line.
            return null;
        }
        // The line has no separate limit field; the limit mirrors MAX.
        info.listenerLimit = info.maxListeners;
        info.songTitle = fields[6].trim();
        return info;
    }
}
