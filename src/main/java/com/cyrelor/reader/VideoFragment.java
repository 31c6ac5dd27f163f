/*
 * Plays one Video and closes the activity when playback completes. The video comes from saved
 * state or the arguments and is handed to the VideoFragmentView together with a MediaController
 * that is created only once per fragment instance. onResume hands the video over again and starts
 * playback, and onDestroy releases the view.
 */
package com.cyrelor.reader;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.graphicpop.reader.asia.R;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.reader.views.VideoFragmentView;

public class VideoFragment extends Fragment implements MediaPlayer.OnCompletionListener {

    public Video video;
    private VideoFragmentView videoView;
    private MediaController mediaController;

    public static VideoFragment newInstance(Video video) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle b = getArguments();
        if (savedInstanceState != null) {
            video = savedInstanceState.getParcelable("video");
        } else if (b != null) {
            video = b.getParcelable("video");
        }
        // Hands the video over only when the view and controller from onCreateView exist and a
        // video was found.
        if (videoView != null && video != null && mediaController != null) {
            videoView.setVideo(video, mediaController, this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // finish is called only while attached, since getActivity returns null once the fragment
        // is detached.
        if (isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video, container, false);
        videoView = (VideoFragmentView) view.findViewById(R.id.video_fragment_view);

        // Created only when absent, so a recreated view reuses the same controller.
        if (mediaController == null) {
            mediaController = new MediaController(getActivity());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (videoView != null && mediaController != null) {
            // Runs on every resume, so returning to the fragment sets the video up again before
            // playback resumes.
            videoView.setVideo(video, mediaController, this);
            resumePlayback();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("video", video);
    }

    private void resumePlayback() {
        if (!videoView.isReady()) {
            videoView.start();
        }
    }
}
