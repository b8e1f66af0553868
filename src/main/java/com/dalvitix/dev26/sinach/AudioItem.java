/*
 * Describes one playlist track and carries it between components as a Parcelable. isSameAs
 * compares source and title only. The stream type decides whether the item is live, shows its
 * address and can be downloaded.
 */
package com.dalvitix.dev26.sinach;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a stream or file address (or a bundled file's name) and its details. */
public class AudioItem implements Parcelable
{
    /**
     * One shared instance, which empty() returns every time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.STREAM);

    public String source;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    public AudioItem(String source, String title, String description, StreamType streamType)
    {
        this.source = source;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** A bundled file is named without a scheme; anything else is an address. */
    public boolean isAsset()
    {
        return source != null && !source.contains("://");
    }

    /** A live station is shared with its address. */
    public boolean showsSource()
    {
        return streamType.isLive();
    }

    public boolean isDownloadable()
    {
        // A live station or a bundled file gives false; only a non-live network source is
        // downloadable.
        return !streamType.isLive() && !isAsset();
    }

    public boolean isSameAs(AudioItem other)
    {
        // Description, artist, album, year and stream type are ignored.
        return other != null && equal(source, other.source) && equal(title, other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; a null and an item do not, in either order.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b)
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
        out.writeString(source);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name, and createFromParcel reads the fields in this same order;
        // changing one order without the other breaks unparcelling.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates the three reads left to right, so they fill source, title and
            // description in order; the type is filled in after the remaining strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
