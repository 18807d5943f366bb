/*
 * Holds one track's fields and decides from its track type and URI how it may be handled: only
 * http or https URIs are shareable, and only shareable tracks that are neither assets nor files
 * are cacheable. Items are matched by type, uri and title through isSameItem and areSame, and
 * travel between components as Parcelables.
 */
package id.pritafen.lagudayakoffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is its path in the playlist's assets folder.
 */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** The names the track type arrays use; anything else is a URL. */
        public static TrackType fromString(String type)
        {
            // Trimmed and lower-cased with Locale.US, so " Asset" and "ASSET" match whatever the
            // device language; null counts as empty and so as URL.
            type = type == null ? "" : type.trim().toLowerCase(Locale.US);
            if ("asset".equals(type)) return ASSET;
            if ("file".equals(type)) return FILE;
            if ("live_stream".equals(type) || "stream".equals(type)) return LIVE_STREAM;
            return URL;
        }
    }

    /**
     * Every empty() call returns this same instance, so a change to its public fields is seen by
     * all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String uri, title, description, album, artist, year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    public boolean isUriShareable()
    {
        String u = uri == null ? "" : uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isCacheable()
    {
        return isUriShareable() && trackType != TrackType.ASSET && trackType != TrackType.FILE;
    }

    public boolean isSameItem(AudioItem other)
    {
        // description, album, artist and year are ignored, so the same track with different tags
        // still matches.
        return other != null && trackType == other.trackType && eq(uri, other.uri) && eq(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; a null and an item are not, whichever side the null is on.
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean eq(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type is written by name as the last string; createFromParcel must read the fields in
        // exactly this order.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        public AudioItem createFromParcel(Parcel in)
        {
            // trackType stays null until the last string is read; valueOf throws
            // IllegalArgumentException for a name that is not a TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
