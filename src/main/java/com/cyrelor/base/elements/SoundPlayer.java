package com.cyrelor.base.elements;

import android.animation.ValueAnimator;
import android.media.MediaPlayer;
import android.util.Log;

import com.cyrelor.base.script.SoundElement;
import com.cyrelor.base.sequence.StartTargetCommand;
import com.cyrelor.base.sequence.StopTargetCommand;

import java.io.File;
import java.io.IOException;

/**
 * Plays one page sound from a file of its own, which release deletes. Sequences start and stop
 * it; the reader pauses it and fades it back in. A sound that cannot be prepared stays silent.
 */
public class SoundPlayer implements StartTargetCommand.StartListener, StopTargetCommand.StopListener {
    private static final long FADE_MS = 500;

    private final File file;
    private MediaPlayer player;
    /**
     * Set by pause when the sound was playing, so fadeIn resumes only what pause stopped.
     */
    private boolean resumeOnFadeIn;
    private ValueAnimator fade;

    public SoundPlayer(SoundElement element, File file) {
        this.file = file;
        player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w("SoundPlayer", "cannot play " + element.src, e);
            player.release();
            player = null;
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.seekTo(0);
            player.start();
        }
    }

    @Override
    public void stop() {
        resumeOnFadeIn = false;
        if (player != null && player.isPlaying()) {
            player.pause();
            player.seekTo(0);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            resumeOnFadeIn = true;
        }
    }

    /**
     * Resumes a sound stopped by pause, raising its volume from silence.
     */
    public void fadeIn() {
        if (player == null || !resumeOnFadeIn) {
            return;
        }
        resumeOnFadeIn = false;
        player.setVolume(0, 0);
        player.start();
        fade = ValueAnimator.ofFloat(0, 1).setDuration(FADE_MS);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float volume = (float) animation.getAnimatedValue();
                player.setVolume(volume, volume);
            }
        });
        fade.start();
    }

    public void release() {
        if (fade != null) {
            fade.cancel();
        }
        if (player != null) {
            player.release();
            player = null;
        }
        file.delete();
    }
}
