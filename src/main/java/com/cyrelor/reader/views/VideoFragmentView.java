/*
 * Wraps VideoView: setVideo wires the controller and completion listener before handing over the
 * first URL, isReady reports whether playback is running, and release stops it.
 */
package com.cyrelor.reader.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyrelor.base.net.models.Video;

/**
 * Plays a video's first URL with playback controls.
 */
public class VideoFragmentView extends VideoView {

    public VideoFragmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideo(Video video, MediaController controller, MediaPlayer.OnCompletionListener listener) {
        setMediaController(controller);
        setOnCompletionListener(listener);
        // The URI is set last, so the controller and listener are already in place when loading
        // begins.
        setVideoURI(Uri.parse(video.getFirstUrl()));
    }

    /**
     * True while the video plays.
     */
    public boolean isReady() {
        // Also false while paused or still preparing, not only before the video starts.
        return isPlaying();
    }

    public void release() {
        stopPlayback();
    }
}
