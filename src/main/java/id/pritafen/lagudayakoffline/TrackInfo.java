/*
 * Immutable holder for one track's artist, album and year, handed to a TrackInfoListener.
 */
package id.pritafen.lagudayakoffline;

/**
 * The tags a file or asset lookup found.
 */
public class TrackInfo
{
    public final String artist, album, year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
