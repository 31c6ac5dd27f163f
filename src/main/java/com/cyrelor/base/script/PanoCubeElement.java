package com.cyrelor.base.script;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;

/**
 * A "pano-cube" element; its faces are its children and it lays out like a container.
 */
public class PanoCubeElement extends Container {

    public PanoCubeElement(String key, JsonNode node, LinkedList<SoundElement> audioElements) {
        super(key, "pano-cube", node, audioElements);
    }
}
