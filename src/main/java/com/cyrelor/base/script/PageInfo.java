package com.cyrelor.base.script;

import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.layout.PageLayout;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * One page of a script, read from its entry in the index: "next" is the id of the following page
 * (kept in nextPageId, null on the last page) and "title" maps languages to page titles. The body,
 * parsed by parseNode, holds "size" ("WxH"), "elements" (an object of elements by key) and an
 * optional "scene" (the page's motion sequences).
 */
public abstract class PageInfo {

    /**
     * The path the script was opened with, which the asset provider resolves page files against.
     */
    public final String scriptPath;
    public final String nextPageId;
    public final HashMap<String, String> title = new HashMap<>();

    protected PageInfo(String scriptPath, String pageId, JsonNode node) {
        this.scriptPath = scriptPath;
        this.nextPageId = node.hasNonNull("next") ? node.path("next").asText() : null;

        Iterator<Map.Entry<String, JsonNode>> it = node.path("title").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            title.put(entry.getKey(), entry.getValue().asText());
        }
    }

    public abstract ParsedPage parsePage(String scriptPath, AssetProvider streamSource) throws IOException;

    protected ParsedPage parseNode(JsonNode root) {
        return new ParsedPage(root);
    }

    /**
     * A page body: its size, its top-level containers sorted by zIndex, the sounds found anywhere
     * in it, and its scene, which is null for a page without motion.
     */
    public static final class ParsedPage {
        public final PageLayout.Size size;
        public final LinkedList<Container> containers = new LinkedList<>();
        public final LinkedList<SoundElement> sounds = new LinkedList<>();
        public final JsonNode scene;

        ParsedPage(JsonNode root) {
            // "768x1024" gives 768 by 1024; anything else throws.
            String[] parts = root.path("size").asText().split("x");
            size = new PageLayout.Size(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));

            Iterator<Map.Entry<String, JsonNode>> it = root.path("elements").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                Container container = Element.createElement(entry.getKey(), entry.getValue(), sounds);
                if (container != null) {
                    containers.add(container);
                }
            }
            Container.sortByZIndex(containers);

            scene = root.hasNonNull("scene") ? root.path("scene") : null;
        }
    }
}
