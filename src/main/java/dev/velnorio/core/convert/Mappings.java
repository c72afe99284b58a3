/*
 * Holds name tables loaded once, when the class initialises, from four JSON resources. In each
 * resource the top-level keys are eras and the values map modern names to legacy names. Lookups by
 * era return an empty map for an unknown era, and entity names live under the single era key "*".
 * inverted() derives and caches the legacy-to-modern view of any table it is given. A missing or
 * unreadable resource throws during class initialisation, so no instance exists without all four
 * tables.
 */
package dev.velnorio.core.convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Era-keyed name tables loaded from {@code /velnorio/data/mappings/*.json}.
 *
 * <p>The maps express {@code modern name -> legacy name}.
 */
public final class Mappings {
    private static final Mappings INSTANCE = new Mappings();

    private final Map<String, Map<String, String>> blocks;
    private final Map<String, Map<String, String>> items;
    private final Map<String, Map<String, String>> entities;
    private final Map<String, Map<String, String>> lang;
    /**
     * Keyed by map equality, so tables with equal content share one inverse, and every empty table
     * shares one empty inverse.
     */
    private final Map<Map<String, String>, Map<String, String>> invertedCache = new HashMap<>();

    private Mappings() {
        blocks = loadFile("blocks");
        items = loadFile("items");
        entities = loadFile("entities");
        lang = loadFile("lang");
    }

    public static Mappings instance() {
        return INSTANCE;
    }

    public Map<String, String> blocks(String era) {
        return table(blocks, era);
    }

    public Map<String, String> items(String era) {
        return table(items, era);
    }

    public Map<String, String> entities() {
        return table(entities, "*");
    }

    public Map<String, String> lang(String era) {
        return table(lang, era);
    }

    /** The legacy-to-modern view of a forward mapping table (cached). */
    public synchronized Map<String, String> inverted(Map<String, String> table) {
        // The method is synchronized because this cache is a plain HashMap shared by every caller
        // of the singleton.
        Map<String, String> cached = invertedCache.get(table);
        if (cached != null) {
            return cached;
        }
        Map<String, String> result = new HashMap<>();
        // If two modern names map to the same legacy name, the one iterated last wins and the
        // other is lost from the inverse.
        for (Map.Entry<String, String> entry : table.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        result = Collections.unmodifiableMap(result);
        invertedCache.put(table, result);
        return result;
    }

    private static Map<String, String> table(Map<String, Map<String, String>> source, String era) {
        Map<String, String> result = source.get(era);
        // Callers never see null: an era absent from the resource yields an immutable empty map.
        return result != null ? result : Collections.emptyMap();
    }

    private static Map<String, Map<String, String>> loadFile(String name) {
        String resource = "/velnorio/data/mappings/" + name + ".json";
        InputStream in = Mappings.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing mapping resource " + resource);
        }
        try {
            JsonObject root = JsonUtil.readObject(in);
            Map<String, Map<String, String>> result = new HashMap<>();
            for (Map.Entry<String, JsonElement> eraEntry : root.entrySet()) {
                Map<String, String> table = new HashMap<>();
                for (Map.Entry<String, JsonElement> mapping
                        : eraEntry.getValue().getAsJsonObject().entrySet()) {
                    // Each value must be a JSON primitive; for example {"e": {"a": "b"}} gives era
                    // e the table a to b, which inverted() turns into b to a.
                    table.put(mapping.getKey(), mapping.getValue().getAsString());
                }
                result.put(eraEntry.getKey(), Collections.unmodifiableMap(table));
            }
            return result;
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable mapping resource " + resource, e);
        }
    }
}
