/*
 * Builds one playable timeline from JSON and tracks a position along it. Commands are created by
 * name, linked, and walked from the first command through next to get the total length and the
 * last command. Boundary positions from the first command split the timeline into spans.
 * boundaryIndex tracks which span the position is in. SequencePlayer calls enterFromStart or
 * enterFromEnd, then asks maxMove how far it may go before each move. move changes position, hands
 * the step to the current command, and steps to neighbouring commands when the step runs past it.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public final class Sequence {
    private final Command firstCommand;
    private final Command lastCommand;
    private final long totalLength;
    public final String nextName;
    public final boolean startsAtZero;
    private long position;
    private final long[] boundaries;
    /**
     * Index into boundaries of the next boundary ahead when moving forwards; boundaries.length
     * means past the last one, and -1 means the array is empty.
     */
    private int boundaryIndex;
    private Command currentCommand;
    public final boolean advancesOnEnd;
    
    public Sequence(String name, JsonNode info) {
        info.path("name").asText();
        // A missing or null next leaves nextName null, which ends the chain SequencePlayer
        // follows.
        if(info.hasNonNull("next")){
            nextName = info.path("next").asText();
        }else{
            nextName = null;
        }
        
        String firstCommandName = info.path("firstCommand").asText();
        
        HashMap<String, Command> tmpCommands = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> commands = info.path("commands").fields();
        while(commands.hasNext()){
            Map.Entry<String, JsonNode> node = commands.next();
            String commandName = node.getKey();
            Command command = Command.create(commandName, node.getValue());
            tmpCommands.put(commandName, command);
        }
        
        // Links are resolved only after every command exists, so a command may name one declared
        // later in the JSON.
        for(Command command : tmpCommands.values()){
            command.resolveLinks(tmpCommands);
        }
        
        // An unknown first command name leaves this null, and the length walk below then throws
        // NullPointerException.
        firstCommand = tmpCommands.get(firstCommandName);
        
        // Walks the next chain from the first command, summing lengths; e.g. lengths 300, 0 and
        // 200 give totalLength 500 and make the 200 command lastCommand.
        long itrLength = 0;
        Command itrCommand = firstCommand;
        itrLength += itrCommand.getLength();
        
        while (itrCommand.next != null) {
            itrCommand = itrCommand.next;
            itrLength += itrCommand.getLength();
        }
        
        totalLength = itrLength;
        
        lastCommand = itrCommand;

        currentCommand = firstCommand;
        // Boundary positions come from the first command's getBoundaries list, which is edited in
        // place here.
        LinkedList<Long> bounds = currentCommand.getBoundaries();
        int bLength = bounds.size();
        // A boundary at 0 is dropped and recorded as startsAtZero, which SequencePlayer.play uses
        // to wait instead of playing.
        if (0 < bLength && bounds.get(0) == 0) {
            bounds.pop();
            bLength--;
            startsAtZero = true;
        } else {
            startsAtZero = false;
        }

        advancesOnEnd = "advance".equals(info.path("until").path("action").asText());
        
        // A trailing boundary equal to totalLength is dropped because the end already stops
        // movement; e.g. bounds 0, 200, 500 with length 500 leave boundaries {200}.
        if (0 < bLength && bounds.get(bLength - 1) == totalLength) {
            boundaries = new long[bLength - 1];
        } else {
            boundaries = new long[bLength];
        }
        
        for (int i = 0; i < boundaries.length; i++) {
            boundaries[i] = bounds.get(i);
        }
        
    }

    public void enterFromEnd(SequencePlayer player) {
        // Entering at the end calls exit on the last command, matching how advance calls exit on
        // commands it reaches backwards.
        currentCommand = lastCommand;
        currentCommand.exit(player, false);
        position = totalLength;
        boundaryIndex = boundaries.length > 0 ? boundaries.length : -1;
    }

    public void enterFromStart(SequencePlayer player) {
        currentCommand = firstCommand;
        currentCommand.enter(player, true);
        position = 0;
        boundaryIndex = boundaries.length > 0 ? 0 : -1;
    }
    
    //it returns true if it can keep moving forwards or backwards
    //returns false if it reaches an end (advance or continue)
    private boolean advance(SequencePlayer player, long length, boolean forwards) {
        // move has already updated position, so a boundary just reached or passed shifts the index
        // one step; maxMove keeps a single step from crossing more than one boundary.
        if(boundaryIndex != -1){//only change it if there is a boundary to switch onto next
            if(forwards){
                if(boundaryIndex < boundaries.length){
                    if(boundaries[boundaryIndex] <= position){
                        boundaryIndex++;
                    }
                }
            }else{
                if(boundaryIndex > 0){
                    if(position <= boundaries[boundaryIndex - 1]){
                        boundaryIndex--;
                    }
                }
            }
        }
        
        // Long.MAX_VALUE from clampMove is taken to mean the move stays inside the current
        // command; any other value is the movement left over after leaving it.
        long remainingMove = currentCommand.clampMove(player, length, forwards);
        if (remainingMove != Long.MAX_VALUE) {
            if (forwards) {
                currentCommand = currentCommand.next;
                // Running off either end re-enters this sequence at that end, which resets
                // position, and reports that no further movement is possible.
                if (currentCommand == null) {
                    enterFromEnd(player);
                    return false;
                }
                currentCommand.enter(player, true);
            } else {
                currentCommand = currentCommand.previous;
                if (currentCommand == null) {
                    enterFromStart(player);
                    return false;
                }
                currentCommand.exit(player, false);
            }
            // Leftover movement is passed on recursively to the neighbouring command unless a
            // command has set the player idle.
            if (remainingMove != 0 && !player.isIdle()) {//need to check to see if it's in a different state
                return advance(player, remainingMove, forwards);
            }
        }
        
        //we haven't reached the limit yet
        return !atLimit(forwards);
    }
    
    public boolean atLimit(boolean forwards){
        if (forwards) {
            return totalLength <= position;
        } else {
            return position <= 0;
        }
    }

    public boolean move(SequencePlayer player, long length, boolean forwards) {
        if (currentCommand == null) {
            return false;
        }
        
        position += length;
        return advance(player, length, forwards);
    }

    /**
     * Returns Long.MAX_VALUE when the whole signed length fits before the next boundary, otherwise
     * the exact distance that stops on it; e.g. at position 100 with boundary 200 ahead, length
     * 150 gives 100 and length 50 gives Long.MAX_VALUE.
     */
    public long maxMove(long length) {
        // Moves past either end of the timeline are clamped first, whatever the boundaries.
        if (position + length > totalLength) {
            return totalLength - position;
        }
        if (position + length < 0) {
            return -position;
        }
        
        if (0 < length) {//forwards
            long diff;
            if(boundaryIndex != -1 && boundaryIndex != boundaries.length){//this one is positive
                diff = boundaries[boundaryIndex] - position;
            }else{
                diff = totalLength - this.position;
            }
            if (diff > length) {
                return Long.MAX_VALUE;//we can't reach the next boundary yet
            }
            return diff;
        } else {//backwards
            long diff;
            if(boundaryIndex != -1 && boundaryIndex != 0){//this one is negative
                // Sitting exactly on the lower boundary imposes no stop, so playback can move back
                // off a boundary it paused on.
                if(boundaries[boundaryIndex - 1] == position){
                    return Long.MAX_VALUE;
                }
                diff = boundaries[boundaryIndex - 1] - position;
            }else{
                diff = -this.position;
            }
            if (diff < length) {
                return Long.MAX_VALUE;
            }
            return diff;
        }
    }
    
    /**
     * Returns the fraction covered of the span around position; e.g. with boundaries {200} and
     * length 500, position 100 gives 100/200 = 0.5 and position 350 gives (350-200)/300 = 0.5.
     */
    public float getProgress(){
        if(boundaryIndex == -1){//no boundaries so go from 0 - 1
            return (float)position / (float)totalLength;
        }
        
        if(boundaryIndex == boundaries.length){//past the last boundary: progress from it to the end
            long bound = boundaries[boundaryIndex - 1];
            // Sitting on a span's lower boundary reports 1, meaning the span just finished, rather
            // than 0.
            if(bound == position){
                return 1;
            }
            return (position - bound) / (float)(totalLength - bound);
        }
        
        if(boundaryIndex != 0){//it's between two boundaries
            long minorBound = boundaries[boundaryIndex - 1];
            if(position == minorBound){
                return 1;
            }
            return (position - minorBound) / ((float)boundaries[boundaryIndex] - minorBound);
        }
        
        //it's just before the first boundary
        long bound = boundaries[0];
        if(bound == position){
            return 1;
        }
        return position / (float)bound;
    }
}
