package com.cyrelor.base.script;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A sound of a page: the asset "src", played once or, with "loop", until stopped.
 */
public class SoundElement extends Element {

    public final String src;
    public final boolean loop;

    public SoundElement(String key, JsonNode node) {
        super(key, "sound", node);
        this.src = node.path("src").asText();
        this.loop = node.path("loop").asBoolean(false);
    }
}
