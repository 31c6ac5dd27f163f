// Stand-in for the product's backend server: its catalog of works, series, categories, collections, bundles, links and videos.
package com.cyrelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The catalog from data/catalog.json, kept as raw JSON by id. Entries refer to each other by id;
 * the references and the image paths are resolved on every request.
 */
final class Catalog {

    /** Keys that hold references; they are resolved, not copied. */
    private static final List<String> REFS = Arrays.asList("series", "nextWork", "related", "works", "objects", "sections");

    private final Map<String, JsonObject> items = new LinkedHashMap<>();

    Catalog(File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseString(text).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("items").entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", e.getKey());
            for (Map.Entry<String, JsonElement> field : e.getValue().getAsJsonObject().entrySet()) {
                item.add(field.getKey(), field.getValue());
            }
            items.put(e.getKey(), item);
        }
    }

    /** The raw entry with that id, or null; a type given must match. */
    JsonObject raw(String id, String type) {
        JsonObject item = id == null ? null : items.get(id);
        return item != null && (type == null || type.equals(str(item, "type"))) ? item : null;
    }

    /** Every raw entry, in file order. */
    Iterable<JsonObject> all() {
        return items.values();
    }

    /**
     * The full item: a work with its series (partial), nextWork and related (partial works); a
     * series with its works (full); a category with its objects; a collection or bundle with its
     * sections (full categories).
     */
    JsonObject full(JsonObject raw, String base) {
        JsonObject out = plain(raw, base);
        String type = str(raw, "type");
        if ("work".equals(type)) {
            JsonObject next = raw(str(raw, "nextWork"), "work");
            if (next != null) {
                out.add("nextWork", plain(next, base));
            }
            out.add("related", list(raw, "related", false, base));
        } else if ("series".equals(type)) {
            out.add("works", list(raw, "works", true, base));
        } else if ("category".equals(type)) {
            out.add("objects", list(raw, "objects", false, base));
        } else if (raw.has("sections")) {
            out.add("sections", list(raw, "sections", true, base));
        }
        return out;
    }

    /**
     * The item's own fields with absolute image URLs, `paid`, `skus` and `priceTier` always
     * present; a work also gets `subscriptions` and its series as a partial item.
     */
    JsonObject plain(JsonObject raw, String base) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : raw.entrySet()) {
            if (!REFS.contains(e.getKey())) {
                out.add(e.getKey(), absolute(e.getValue(), base));
            }
        }
        if (!out.has("paid")) {
            out.addProperty("paid", false);
        }
        if (!out.has("skus")) {
            out.add("skus", new JsonArray());
        }
        if (!out.has("priceTier")) {
            out.addProperty("priceTier", 0);
        }
        if ("work".equals(str(raw, "type"))) {
            if (!out.has("subscriptions")) {
                out.add("subscriptions", new JsonArray());
            }
            JsonObject series = raw(str(raw, "series"), "series");
            if (series != null) {
                out.add("series", plain(series, base));
            }
        }
        return out;
    }

    /** Works, series and bundles whose name, fullName or subName holds the query, any case. */
    JsonArray search(String query, String base) {
        JsonArray found = new JsonArray();
        if (query == null || query.trim().isEmpty()) {
            return found;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (JsonObject item : items.values()) {
            String type = str(item, "type");
            if (!"work".equals(type) && !"series".equals(type) && !"bundle".equals(type)) {
                continue;
            }
            for (String key : new String[] {"name", "fullName", "subName"}) {
                String value = str(item, key);
                if (value != null && value.toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(plain(item, base));
                    break;
                }
            }
        }
        return found;
    }

    /** True when a bundle's sections list the work. */
    boolean bundleHolds(String bundleId, String workId) {
        JsonObject bundle = raw(bundleId, "bundle");
        if (bundle == null || !bundle.has("sections")) {
            return false;
        }
        for (JsonElement section : bundle.getAsJsonArray("sections")) {
            JsonObject category = raw(section.getAsString(), "category");
            if (category != null && category.has("objects")
                    && category.getAsJsonArray("objects").contains(new JsonPrimitive(workId))) {
                return true;
            }
        }
        return false;
    }

    private JsonArray list(JsonObject raw, String key, boolean full, String base) {
        JsonArray out = new JsonArray();
        if (raw.has(key)) {
            for (JsonElement id : raw.getAsJsonArray(key)) {
                JsonObject item = raw(id.getAsString(), null);
                if (item != null) {
                    out.add(full ? full(item, base) : plain(item, base));
                }
            }
        }
        return out;
    }

    /** A copy in which every "/images/..." string is an absolute URL on base. */
    private static JsonElement absolute(JsonElement value, String base) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("/images/")) {
            return new JsonPrimitive(base + value.getAsString());
        }
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray()) {
                out.add(absolute(e, base));
            }
            return out;
        }
        if (value.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                out.add(e.getKey(), absolute(e.getValue(), base));
            }
            return out;
        }
        return value.deepCopy();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
