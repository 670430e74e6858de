package com.soldetro.kantalagadjdoll;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream or a playlist entry.
 */
public class AudioItem implements Parcelable {

    /** Track types; the track-types array holds these names. */
    public enum Type {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /** Case-insensitive; null or an unknown name gives ASSET. */
        static Type parse(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    public String url, title, description, artist, album, year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A remote file that can be downloaded to the cache */
    boolean isDownloadable() {
        return type == Type.REMOTE && isRemote();
    }

    /** True when the url is an http or https address */
    boolean isRemote() {
        String lower = url != null ? url.toLowerCase(Locale.ROOT) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A bundled file under the playlist's asset folder */
    boolean isAssetFile() {
        return type == Type.ASSET && !isRemote();
    }

    /** An item with no url, title or description */
    static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /** Same item when both are null, or when the normalized urls match ignoring case */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    /** Trims the url and strips one trailing '/'; null gives "" */
    static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(url, other.url) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, title, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
