/*
 * Describes one playlist entry as an immutable value built from a Builder, and parcels it field by
 * field so it can travel in intents. Identity is the pair of address and source type: isSameItem
 * and areSame compare only those. equals adds the descriptive fields and duration. hashCode uses
 * only the address, which keeps it consistent with equals. The type decides where the audio is
 * read from: an asset, a device file or the network.
 */
package com.mivorio.dev459376.app683979;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One episode or track of a playlist: where its audio is and what it is about.
 */
public class AudioItem implements Parcelable {

    /** Where an item's audio comes from. */
    public enum Type {
        /** Bundled with the app, under the playlist's asset folder */
        ASSET,
        /** A file on the device */
        FILE,
        /** A remote file, streamed or downloaded */
        REMOTE,
        /** A live stream (Shoutcast) */
        STREAM,
        /** An RSS feed that expands into its episodes */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        /**
         * A builder left untouched yields a REMOTE item.
         */
        public Type type = Type.REMOTE;
        public String pubDate;
        public String author;
        public String category;
        public int duration;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * A shared item with an empty address, REMOTE type and no text.
     */
    private static final AudioItem EMPTY = new AudioItem(new Builder());

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String pubDate;
    public final String author;
    public final String category;
    /** Length in seconds, 0 when unknown */
    public final int duration;

    AudioItem(Builder builder) {
        // A null address becomes "", so uri is never null and the string methods below need no
        // null checks.
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        type = builder.type;
        pubDate = builder.pubDate;
        author = builder.author;
        category = builder.category;
        duration = builder.duration;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item don't.
        return a == null ? b == null : a.isSameItem(b);
    }

    /** True when both name the same audio */
    public boolean isSameItem(AudioItem other) {
        // An empty address never matches, not even against the same object, so an item without an
        // address is never the same as any item.
        return other != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Bundled with the app */
    public boolean isLocal() {
        return type == Type.ASSET;
    }

    /** Already a file on the device */
    public boolean isDownloaded() {
        // True only for FILE; a REMOTE item whose audio sits in the audio cache is still false.
        return type == Type.FILE;
    }

    public boolean isRemote() {
        // FEED is not counted as remote here.
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A remote address the player can't open */
    public boolean hasUnsupportedSource() {
        return isRemote() && !URLUtil.isNetworkUrl(uri);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameItem(other) && duration == other.duration && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(pubDate, other.pubDate)
                && ObjectUtils.equal(author, other.author) && ObjectUtils.equal(category, other.category);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type travels by name. A null type is written as null and read back as null, not as
        // the builder's REMOTE default.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(pubDate);
        dest.writeString(author);
        dest.writeString(category);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            String type = in.readString();
            // Type.valueOf throws for a name that isn't a constant.
            builder.type = type != null ? Type.valueOf(type) : null;
            builder.pubDate = in.readString();
            builder.author = in.readString();
            builder.category = in.readString();
            builder.duration = in.readInt();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
