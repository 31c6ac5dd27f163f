/*
 * Zero-length command that calls start on the object stored under target.id in the player's
 * targets when entered, and does nothing on exit. The target must implement StartListener, or the
 * cast throws.
 */
package com.cyrelor.base.sequence;

import com.fasterxml.jackson.databind.JsonNode;

public class StartTargetCommand extends Command {

    public interface StartListener {
        void start();
    }
    
    public final String targetId;

    public StartTargetCommand(String name, JsonNode info) {
        super(name, info);
        targetId = info.path("target").path("id").asText();
    }

    @Override
    protected void enter(SequencePlayer player, boolean forwards) {
        ((StartListener)player.targets.get(targetId)).start();
    }

    @Override
    protected void exit(SequencePlayer player, boolean forwards) {
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public long clampMove(SequencePlayer player, long move, boolean forwards) {
        return 0;
    }
}
