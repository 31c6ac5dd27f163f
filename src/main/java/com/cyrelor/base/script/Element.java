/*
 * Holds the fields every script element shares and maps a JSON type string to the element class
 * that parses it.
 */
package com.cyrelor.base.script;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedList;
import java.util.Locale;

public abstract class Element {

    public final String key;
    public final String type;
    public final String name;
    public final String altText;

    protected Element(String key, String type, JsonNode node) {
        this.key = key;
        this.type = type;
        this.name = node.path("name").asText();

        // altText is null when absent or JSON null, while a missing name reads as empty text.
        if (node.hasNonNull("altText")) {
            this.altText = node.path("altText").asText();
        } else {
            this.altText = null;
        }
    }

    /**
     * Returns null only for "sound", whose element goes into audioElements instead of the tree. An
     * unknown type is logged and parsed as a plain container labelled "container", so its children
     * are still read.
     */
    public static Container createElement(String key, JsonNode node, LinkedList<SoundElement> audioElements) {
        String type = node.path("type").asText();

        switch (type) {
            case "container":
                return new Container(key, type, node, audioElements);
            case "image":
                return new ImageElement(key, node, audioElements);
            case "parallax":
                return new ParallaxElement(key, node, audioElements);
            case "pano-cube":
                return new PanoCubeElement(key, node, audioElements);
            case "sound":
                audioElements.add(new SoundElement(key, node));
                return null;
            default:
                Log.i("Element", "ignoring unrecognized element type=" + type);
                return new Container(key, "container", node, audioElements);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Element<%s, %s, %s>", key, type, name);
    }
}
