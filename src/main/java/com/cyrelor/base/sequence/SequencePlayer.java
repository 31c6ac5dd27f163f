/*
 * Runs a scene's sequences as one playback state machine. The constructor builds every Sequence
 * from JSON and orders them by following firstSequence and then each nextName. play, playForward,
 * playBackward, togglePause and resume change the PlayState, and these need a view to be set
 * first. update runs per frame: it turns wall-clock time into a signed step and trims it with
 * maxMove so the step stops at the next boundary. It then moves the current sequence, pauses at
 * boundaries, and notifies the progress and end listeners.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;
import com.cyrelor.base.views.RootView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SequencePlayer {
    public interface ProgressListener {
        void onProgress(float progress, boolean fast);
    }

    public interface OnEndListener {
        void next();
    }

    /**
     * Shared instance with no sequences; playForward on it only reports progress 1 and returns
     * false.
     */
    public static final SequencePlayer instance = new SequencePlayer();
    private PlayState state;
    private boolean forward;
    private boolean paused;
    private int index;
    private long lastTime;
    /**
     * Objects that target commands such as StartTargetCommand look up by id; these must be set
     * before such commands are entered.
     */
    HashMap<String, Object> targets;
    private RootView view;
    private ProgressListener progressListener;
    private OnEndListener endListener;
    private final Sequence[] sequences;
    
    private SequencePlayer() {
        this.sequences = null;
        reset();
    }
    
    public SequencePlayer(JsonNode scene) {
        String firstName = scene.path("firstSequence").asText();
        HashMap<String, Sequence> sequencesByName = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> nodes = scene.path("sequences").fields();
        
        while(nodes.hasNext()){
            Map.Entry<String, JsonNode> node = nodes.next();
            String name = node.getKey();
            Sequence sequence = new Sequence(name, node.getValue());
            sequencesByName.put(name, sequence);
        }
        
        // The array has a slot for every parsed sequence but is filled only along the next chain,
        // so unreachable sequences leave trailing nulls; an unknown name throws
        // NullPointerException.
        sequences = new Sequence[sequencesByName.size()];
        int index = 0;
        String name = firstName;
        
        while(name != null){
            Sequence sequence = sequencesByName.get(name);
            sequences[index] = sequence;
            name = sequence.nextName;
            index++;
        }
        
        reset();
    }

    public void setTargets(HashMap<String, Object> targets) {
        this.targets = targets;
    }

    public void play() {
        reset();
        // After reset the index is -1, so playForward's IDLE case enters sequence 0 from its
        // start; if the first sequence has a boundary at 0, playback instead waits and reports
        // progress 1.
        if (sequences != null && !sequences[0].startsAtZero) {
            playForward();
        } else if (progressListener != null) {
            progressListener.onProgress(1.0f, false);
        }
        
    }
    
    public void onAttach() {
        
    }

    public void onDetach() {
        
    }
    
    public boolean playForward() {
        if(view == null){
            return false;
        }
        if (sequences == null) {
            if (progressListener != null) {
                progressListener.onProgress(1.0f, false);
            }
            
            return false;
        }
        
        lastTime = System.currentTimeMillis();
        
        switch (state) {
            case IDLE://if it's idle
                // If the current sequence is idle and not yet at its end, it just resumes;
                // otherwise playback moves on to the next non-null sequence, or refuses at the
                // last one.
                if (-1 < index && index < sequences.length && !sequences[index].atLimit(true)) {//the index must match and we haven't reached the end (advance or continue)
                    state = PlayState.FORWARD;//now we are playing forward
                    forward = true;
                    break;
                } else if (index + 1 < sequences.length && sequences[index + 1] != null) {//if there is a next sequence (moving on one past it)
                    index++;//set the index to the next sequence
                    sequences[index].enterFromStart(this);//enter this sequence and at the beginning
                    state = PlayState.FORWARD;
                    forward = true;
                    break;
                } else {
                    return false;
                }
            // Repeated forward requests escalate FORWARD to FAST_FORWARD; FAST_FORWARD returns
            // without another invalidate.
            case FORWARD://if it's already forward, then switch to fast forward
                state = PlayState.FAST_FORWARD;
                break;
            case FAST_FORWARD://already at full speed
                return true;
            default://if anything else then just make it forward
                state = PlayState.FORWARD;
                forward = true;
                break;
        }

        view.invalidate();
        return true;
    }
    
    public boolean isIdle() {
        return state == PlayState.IDLE;
    }

    public boolean playBackward() {
        if(view == null){
            return false;
        }
        if (sequences == null) {
            return false;
        }

        lastTime = System.currentTimeMillis();
        switch (state) {
            case IDLE:
                if (-1 < index && index < sequences.length && !sequences[index].atLimit(false)) {
                    state = PlayState.BACKWARD;
                    forward = false;
                    break;
                } else if (0 <= index) {
                    sequences[index].enterFromEnd(this);
                    state = PlayState.BACKWARD;
                    forward = false;
                    break;
                } else {
                    return false;
                }
            case BACKWARD:
                state = PlayState.FAST_BACKWARD;
                break;
            case FAST_BACKWARD:
                return true;
            default:
                state = PlayState.BACKWARD;
                forward = false;
                break;
        }
        view.invalidate();
        return true;
    }

    public boolean togglePause() {
        if(view == null){
            return false;
        }
        // Any moving state becomes IDLE and paused; calling it while IDLE only clears paused, so
        // resume or a play call is needed to move again.
        switch (state) {
            default:
                paused = true;
                state = PlayState.IDLE;
                break;
            case IDLE:
                paused = false;
                break;
        }

        return true;
    }

    public void reset() {
        state = PlayState.IDLE;
        forward = true;
        paused = false;
        index = -1;
    }

    public boolean resume() {
        // Only a pause set by togglePause, including the automatic one at a boundary, can be
        // resumed, and the direction comes from forward.
        if (!paused) {
            return false;
        }

        if (forward) {
            return playForward();
        } else {
            return playBackward();
        }
    }

    public void update() {
        if (state == PlayState.IDLE || index == -1) {
            return;
        }
        view.invalidate();
        
        long time = System.currentTimeMillis();
        // Movement is the milliseconds since the last step, scaled below by 10 when fast and
        // negated backwards; e.g. 16 ms in FAST_BACKWARD becomes -160.
        long elapsed = time - lastTime;
        //nothing to do if no time has passed
        if (elapsed <= 0) {
            return;
        }
        
        switch (state) {
            case FAST_FORWARD:
                elapsed *= 10;
                break;
            case BACKWARD:
                elapsed *= -1;
                break;
            case FAST_BACKWARD:
                elapsed *= -10;
                break;
        }

        Sequence seq = this.sequences[index];
        boolean didPause = false;
        final boolean forwards = 0 < elapsed;
        // maxMove shortens the step so it stops exactly on the next boundary or end, and didPause
        // then idles the player there.
        long maxMove = seq.maxMove(elapsed);
        if (maxMove != Long.MAX_VALUE) {
            didPause = true;
            elapsed = maxMove;
        }
        
        // move returning false means an end was reached; when going backwards the index drops, so
        // the next playBackward enters the previous sequence from its end.
        if (!seq.move(this, elapsed, forwards)) {
            if (state == PlayState.BACKWARD || state == PlayState.FAST_BACKWARD) {
                index--;
            }
            state = PlayState.IDLE;
            
            // The end listener fires only at forward ends of sequences whose until.action is not
            // advance.
            if(forwards && !seq.advancesOnEnd){
                if(endListener != null){
                    endListener.next();
                }
            }
        }
        
        lastTime = time;
        // togglePause runs after move, so a boundary stop sets paused and resume can continue in
        // the same direction.
        if (didPause) {
            togglePause();
        }
        
        if (progressListener != null && index != -1) {
            progressListener.onProgress(sequences[index].getProgress(), (state == PlayState.FAST_FORWARD || state == PlayState.FAST_BACKWARD));
        }else if(progressListener != null){
            progressListener.onProgress(forwards ? 1.0f : 0.0f, false);
        }
    }

    private enum PlayState {
        IDLE,
        FORWARD,
        FAST_FORWARD,
        BACKWARD,
        FAST_BACKWARD;
    }
    
    public void setView(RootView view){
        this.view = view;
    }

    /**
     * The progress listener is primed with 0 as soon as it is set.
     */
    public void setListeners(OnEndListener listener, ProgressListener progressListener) {
        this.progressListener = progressListener;
        if (progressListener != null) {
            progressListener.onProgress(0.0f, false);
        }
        this.endListener = listener;
    }
}
