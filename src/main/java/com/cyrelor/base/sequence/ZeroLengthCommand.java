/*
 * Zero-length marker command that does nothing on enter or exit. It adds a boundary at 0 ahead of
 * the boundaries from Command, so playback pauses where it sits.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * A command with no length that adds a boundary at its start.
 */
public final class ZeroLengthCommand extends Command {
    
    public ZeroLengthCommand(String name, JsonNode info) {
        super(name, info);
    }

    @Override
    protected void enter(SequencePlayer player, boolean forwards) {
        
    }

    @Override
    protected void exit(SequencePlayer player, boolean forwards) {
        //noop
    }

    @Override
    public LinkedList<Long> getBoundaries() {
        LinkedList<Long> boundaries = new LinkedList<>();
        // 0 leads the list, so a sequence that opens with this command gets startsAtZero.
        boundaries.add(0L);
        boundaries.addAll(super.getBoundaries());
        
        return boundaries;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public long clampMove(SequencePlayer player, long move, boolean forwards) {
        // Returning the move unchanged rather than Long.MAX_VALUE makes Sequence pass the whole
        // move on to the neighbouring command.
        return move;//noop
    }
    
}
