package com.cyrelor.base.script;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * A "parallax" element; its layers are its children and it lays out like a container.
 */
public class ParallaxElement extends Container {

    public ParallaxElement(String key, JsonNode node, LinkedList<SoundElement> audioElements) {
        super(key, "parallax", node, audioElements);
    }
}
