package com.cyrelor.base.sequence;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * One step of a sequence. Commands are chained by the name in "next"; resolveLinks turns the
 * names into next and previous.
 */
public abstract class Command {

    public final String name;
    private final String nextName;
    Command next;
    Command previous;

    protected Command(String name, JsonNode info) {
        this.name = name;
        this.nextName = info.hasNonNull("next") ? info.path("next").asText() : null;
    }

    /**
     * "start" and "stop" start and stop the element named by "target.id"; "wait" pauses for input.
     * An unknown type is logged and built as a wait.
     */
    static Command create(String name, JsonNode info) {
        String type = info.path("type").asText();
        switch (type) {
            case "start":
                return new StartTargetCommand(name, info);
            case "stop":
                return new StopTargetCommand(name, info);
            case "wait":
                return new ZeroLengthCommand(name, info);
            default:
                Log.i("Command", "ignoring unrecognized command type=" + type);
                return new ZeroLengthCommand(name, info);
        }
    }

    void resolveLinks(HashMap<String, Command> all) {
        next = nextName != null ? all.get(nextName) : null;
        if (next != null) {
            next.previous = this;
        }
    }

    /**
     * Pause points in ms from the start of the command, in a new list the caller may change. A
     * plain command has none.
     */
    public LinkedList<Long> getBoundaries() {
        return new LinkedList<>();
    }

    public abstract long getLength();

    protected abstract void enter(SequencePlayer player, boolean forwards);

    protected abstract void exit(SequencePlayer player, boolean forwards);

    /**
     * Returns Long.MAX_VALUE when the move stays inside this command, otherwise the part of the
     * move left over for the neighbouring command.
     */
    public abstract long clampMove(SequencePlayer player, long move, boolean forwards);
}
