package com.cyrelor.base.script;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A sound of a page, played from the asset named by "src".
 */
public class SoundElement extends Element {

    public final String src;

    public SoundElement(String key, JsonNode node) {
        super(key, "sound", node);
        this.src = node.path("src").asText();
    }
}
