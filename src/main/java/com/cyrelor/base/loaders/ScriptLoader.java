package com.cyrelor.base.loaders;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrelor.base.assets.AssetProvider;
import com.cyrelor.base.assets.Snapshot;
import com.cyrelor.base.async.BackgroundLoader;
import com.cyrelor.base.script.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Loads a script index from path on a background thread and exposes what it parsed through the
 * Snapshot getters. Every field starts null, so the getters return null until parseScript has run.
 */
public final class ScriptLoader extends BackgroundLoader implements Snapshot {

    private String scriptId;
    private String firstPage;
    private String lastPage;

    private final String path;
    private final AssetProvider streamSource;

    private HashMap<String, PageInfo> pages;
    private HashMap<String, Snapshot.FlagObserver> pageFlags;
    private HashMap<String, String> previousPages;
    private HashMap<String, String> nextPages;
    private ArrayList<String> pageOrder;

    private boolean valid;
    private Throwable error;

    public ScriptLoader(Context context, String path, AssetProvider streamSource) {
        super(context);
        this.scriptId = null;
        this.firstPage = null;
        this.lastPage = null;
        this.pages = null;
        this.pageFlags = null;
        this.previousPages = null;
        this.nextPages = null;
        this.pageOrder = null;
        this.error = null;
        this.path = path;
        this.streamSource = streamSource;
    }

    @Override
    public Throwable getError() {
        return error;
    }

    @Override
    public HashMap<String, String> getPreviousPages() {
        return previousPages;
    }

    @Override
    public String getLastPageId() {
        return lastPage;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public HashMap<String, PageInfo> getPages() {
        return pages;
    }

    @Override
    public HashMap<String, String> getNextPages() {
        return nextPages;
    }

    @Override
    public String getScriptId() {
        return scriptId;
    }

    @Override
    public HashMap<String, Snapshot.FlagObserver> getPageFlags() {
        return pageFlags;
    }

    @Override
    public ArrayList<String> getPageList() {
        return pageOrder;
    }

    @Override
    public String getFirstPageId() {
        return firstPage;
    }

    /**
     * Any Throwable from parsing is logged and kept in error, and the loader is returned either
     * way. Callers must check getError() and isValid(); valid stays false when parsing throws
     * before its last step.
     */
    @Override
    public Snapshot loadInBackground() {
        try {
            parseScript();
        } catch (Throwable e) {
            Log.e("ScriptLoader", "onStartLoading: script load failed", e);
            this.error = e;
        }

        return this;
    }

    private void parseScript() throws IOException {
        InputStream indexStream = streamSource.openIndex(path);

        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(indexStream);

        scriptId = root.path("id").asText();
        root.path("version").asInt();
        root.path("schemaVersion").asInt();

        // size must be "WxH". For "768x1024" the parts are ["768", "1024"]. A value with no "x"
        // throws on parts[1], and a non-numeric part throws NumberFormatException; both reach the
        // catch in loadInBackground.
        String[] parts = root.path("size").asText().split("x");
        Integer.parseInt(parts[0]);
        Integer.parseInt(parts[1]);

        firstPage = root.path("firstPage").asText();

        pages = new HashMap<>();
        pageFlags = new HashMap<>();
        nextPages = new HashMap<>();

        Iterator<Map.Entry<String, JsonNode>> it = root.path("pages").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> pageNode = it.next();
            String key = pageNode.getKey();

            PageInfo info;

            JsonNode node = pageNode.getValue();
            // A page with "src" becomes a SplitPage, whose body is read from a separate asset
            // later. Any other page becomes an InlinePage, which parses its own JSON node on
            // demand.
            if (node.has("src")) {
                info = new SplitPage(path, key, node);
            } else {
                info = new InlinePage(path, key, node);
            }
            pages.put(key, info);

            // Only pages with a nextPageId enter nextPages. The chain walk below also uses this map
            // as the link from one page key to the next.
            if (info.nextPageId != null) {
                nextPages.put(key, info.nextPageId);
            }

            pageFlags.put(key, new Snapshot.FlagObserver(key, info.title) );
        }

        // Builds the reverse of nextPages. A next page id shared by two or more pages is dropped
        // entirely rather than kept for one of them: with a→"x" and b→"x", "x" ends up absent.
        previousPages = new HashMap<>();
        HashSet<String> duplicateNextPages = new HashSet<>();

        for (Map.Entry<String, String> entry : nextPages.entrySet()) {
            String value = entry.getValue();

            // This only flags repeats; the put below still overwrites. Removal happens after the
            // loop, once every duplicate is known.
            if (previousPages.containsKey( value )) {
                duplicateNextPages.add(value);
            }

            previousPages.put(value, entry.getKey());
        }

        for (String nextPage : duplicateNextPages) {
            previousPages.remove(nextPage);
        }

        // Follow the chain of linked pages from the first page; the script is valid
        // only when that chain covers every page. A chain that loops back stops once it is
        // longer than the page count, and the script is invalid.
        int count = 0;
        String next = firstPage;

        while (next != null && count <= pages.size()) {
            lastPage = next;
            next = nextPages.get(next);
            count++;
        }

        // count includes firstPage. With three pages and the chain a→b→c, where c has no nextPageId,
        // count is 3 and the script is valid.
        valid = count == pages.size();

        // An invalid script clears lastPage and leaves pageOrder null.
        if (!valid) {
            lastPage = null;
        } else {
            // Walks the same chain again to record the page order.
            pageOrder = new ArrayList<>();

            next = firstPage;
            while (next != null) {
                pageOrder.add(next);
                next = nextPages.get(next);
            }
        }
    }

    /**
     * Holds only the asset name from "src". The page body is opened and parsed each time parsePage
     * runs.
     */
    private static final class SplitPage extends PageInfo {
        private final String src;

        public SplitPage(String scriptPath, String pageId, JsonNode node) {
            super(scriptPath, pageId, node);
            this.src = node.path("src").asText();
        }

        @Override
        public ParsedPage parsePage(String scriptPath, AssetProvider streamSource) {
            // Stays null when opening or reading the asset throws IOException, so callers must
            // handle a null page.
            PageInfo.ParsedPage parsedPage = null;
            try {
                InputStream inputStream = streamSource.openAsset(scriptPath, src);

                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(inputStream);
                parsedPage = parseNode(root);
            } catch (IOException e) {
                Log.e("ScriptLoader", "Parse SplitPage failed: " + e.getMessage());
            }

            return parsedPage;
        }
    }

    /**
     * Keeps the page's JSON node and re-parses it on every parsePage call.
     */
    private static final class InlinePage extends PageInfo {
        private final JsonNode node;

        public InlinePage(String scriptPath, String pageId, JsonNode node) throws IOException {
            super(scriptPath, pageId, node);
            this.node = node;
        }

        @Override
        public ParsedPage parsePage(String scriptPath, AssetProvider streamSource) throws IOException {
            return parseNode(node);
        }
    }
}
