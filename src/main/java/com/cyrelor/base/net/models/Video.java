/*
 * An Item describing a playable video, with URLs, a type such as hls or youtube, and a duration
 * both as text and in seconds. Its fields are appended to the parcel after Item's. It can read the
 * YouTube video id from the "v" query parameter of the first URL.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.List;

import okhttp3.HttpUrl;

public class Video extends Item {
    public static final String TYPE_HLS = "hls";
    public static final String TYPE_YOUTUBE = "youtube";

    public static final String YOUTUBE_VIDEO_QUERY_PARAMETER = "v";

    public List<String> urls;
    public String videoType;
    public String duration;
    public int durationInSeconds;
    /**
     * Not parceled, so it is null after a round trip through a Parcel.
     */
    public String youTubeVideoId;

    public Video() {}

    /**
     * After super, the fields are read in writeToParcel's order: urls, videoType, duration,
     * durationInSeconds.
     */
    protected Video(Parcel in) {
        super(in);
        urls = in.createStringArrayList();
        videoType = in.readString();
        duration = in.readString();
        durationInSeconds = in.readInt();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof Video)) { return false; }

        Video video = (Video) o;

        boolean urlsEquals = urls == null ? video.urls == null : urls.equals(video.urls);
        boolean durationEquals = duration == null ? video.duration == null : duration.equals(video.duration);
        // videoType is read without a null guard, so it must be set on this object;
        // durationInSeconds takes no part in equality.
        boolean videoTypeEquals = videoType.equals(video.videoType);
        return  super.equals(o) &&
                urlsEquals &&
                durationEquals &&
                videoTypeEquals;
    }

    public String getFirstUrl() {
        // Gives null both for a missing list and for an empty one.
        return (urls != null && !urls.isEmpty()) ? urls.get(0) : null;
    }

    public String getYouTubeVideoIdFromUrl() {
        // A first URL whose query is v=abc123 gives "abc123"; a URL without a v parameter gives
        // null.
        HttpUrl url = HttpUrl.get(URI.create(getFirstUrl()));
        return url.queryParameter(YOUTUBE_VIDEO_QUERY_PARAMETER);
    }

    @Override
    public String toString() {
        return id + " videoType = " + videoType + " duration = " + duration + " urls = " + urls;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The inherited fields go first, so the constructor's super(in) reads them before the
        // video fields.
        super.writeToParcel(dest, flags);
        dest.writeStringList(urls);
        dest.writeString(videoType);
        dest.writeString(duration);
        dest.writeInt(durationInSeconds);
    }
}
