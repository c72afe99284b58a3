/*
 * Supplies version-keyed upgrade data from classpath JSON. Texture moves grouped by boundary
 * version are loaded eagerly and sorted when the class initialises. Legacy slice-atlas
 * declarations are parsed on the first request for each resource name and then served from a
 * cache. Each slice atlas carries its declared texture size, optional rename and delete settings,
 * version predicates and the sprite boxes to cut, while era entries override the declared size for
 * older source versions. predicateMatches is the shared check for the optional inclusive min/max
 * version ranges found on atlases and sprites.
 */
package dev.velnorio.core.convert;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Boundary-keyed upgrade data loaded from {@code /velnorio/data/upgrades/}.
 */
public final class Upgrades {
    /**
     * Created eagerly, so a missing or unreadable textures.json fails class initialisation rather
     * than a later call.
     */
    private static final Upgrades INSTANCE = new Upgrades();

    /** One boundary version with its texture moves. */
    public static final class Boundary {
        public final GameVersion version;
        /**
         * Keeps the key order of the resource, since it is built from a LinkedHashMap before being
         * made unmodifiable.
         */
        public final Map<String, String> moves;

        Boundary(GameVersion version, Map<String, String> moves) {
            this.version = version;
            this.moves = moves;
        }
    }

    /** A legacy atlas (slice-based) declaration. */
    public static final class SliceAtlas {
        public final String source;
        public final int declaredWidth;
        public final int declaredHeight;
        public final boolean delete;
        public final String rename;
        /**
         * Null when the resource declares no predicate, which predicateMatches treats as matching
         * every version.
         */
        public final JsonObject predicate;
        public final List<SliceSprite> sprites;
        /** Declared texture sizes that apply to older source versions. */
        public final List<Era> eras;

        SliceAtlas(String source, int declaredWidth, int declaredHeight, boolean delete,
                   String rename, JsonObject predicate, List<SliceSprite> sprites, List<Era> eras) {
            this.source = source;
            this.declaredWidth = declaredWidth;
            this.declaredHeight = declaredHeight;
            this.delete = delete;
            this.rename = rename;
            this.predicate = predicate;
            this.sprites = sprites;
            this.eras = eras;
        }

        /** Declared texture size valid for the given source version. */
        public int[] declaredFor(GameVersion from) {
            // Eras are checked in resource order, and the first whose until lies after the source
            // version wins, so until is exclusive. With eras until 1.13 at 16x16 then until 1.14
            // at 32x32, source 1.12 gets 16x16, 1.13 gets 32x32 and 1.14 falls through to the
            // declared size.
            for (Era era : eras) {
                if (from.isBefore(era.until)) {
                    return new int[]{era.width, era.height};
                }
            }
            // A fresh array is returned on every call, so callers may change it without touching
            // the declaration.
            return new int[]{declaredWidth, declaredHeight};
        }
    }

    /** A {@code width}/{@code height} of an {@link SliceAtlas} declaration valid before {@code until}. */
    public static final class Era {
        public final GameVersion until;
        public final int width;
        public final int height;

        Era(GameVersion until, int width, int height) {
            this.until = until;
            this.width = width;
            this.height = height;
        }
    }

    /** One sprite cut out of a legacy atlas source. */
    public static final class SliceSprite {
        public final String path;
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        /**
         * False when the resource omits the remove key.
         */
        public final boolean remove;
        public final JsonObject predicate;
        public final JsonObject mcmeta;

        SliceSprite(String path, int x, int y, int width, int height, boolean remove,
                    JsonObject predicate, JsonObject mcmeta) {
            this.path = path;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.remove = remove;
            this.predicate = predicate;
            this.mcmeta = mcmeta;
        }
    }

    private final List<Boundary> textureBoundaries;
    /**
     * Guarded by the synchronized slices method; each name is parsed at most once as long as
     * parsing succeeds.
     */
    private final Map<String, List<SliceAtlas>> sliceCache = new LinkedHashMap<>();

    private Upgrades() {
        textureBoundaries = loadBoundaries();
    }

    public static Upgrades instance() {
        return INSTANCE;
    }

    /** All texture boundaries, ordered by version. */
    public List<Boundary> textureBoundaries() {
        return textureBoundaries;
    }

    /** Slice atlas declarations of one slice resource (cached). */
    public synchronized List<SliceAtlas> slices(String name) {
        List<SliceAtlas> cached = sliceCache.get(name);
        if (cached != null) {
            return cached;
        }
        List<SliceAtlas> result = new ArrayList<>();
        // The lookup and the parse happen under one lock, so concurrent first requests for a name
        // parse it only once. A resource that fails to parse is not cached and throws again on the
        // next request.
        JsonArray array = readResourceArray("/velnorio/data/upgrades/slices/" + name + ".json");
        for (JsonElement element : array) {
            JsonObject atlas = element.getAsJsonObject();
            List<SliceSprite> sprites = new ArrayList<>();
            for (JsonElement spriteElement : atlas.getAsJsonArray("textures")) {
                JsonObject sprite = spriteElement.getAsJsonObject();
                // The box, the path and the four box coordinates are required; a sprite lacking
                // any of them makes this call throw.
                JsonObject box = sprite.getAsJsonObject("box");
                sprites.add(new SliceSprite(
                        sprite.get("path").getAsString(),
                        box.get("x").getAsInt(),
                        box.get("y").getAsInt(),
                        box.get("width").getAsInt(),
                        box.get("height").getAsInt(),
                        sprite.has("remove") && sprite.get("remove").getAsBoolean(),
                        sprite.has("predicate") ? sprite.getAsJsonObject("predicate") : null,
                        sprite.has("mcmeta") ? sprite.getAsJsonObject("mcmeta") : null));
            }
            List<Era> eras = new ArrayList<>();
            // Without an eras array the list stays empty, and declaredFor always returns the
            // declared width and height.
            if (atlas.has("eras")) {
                for (JsonElement eraElement : atlas.getAsJsonArray("eras")) {
                    JsonObject era = eraElement.getAsJsonObject();
                    eras.add(new Era(GameVersion.of(era.get("until").getAsString()),
                            era.get("width").getAsInt(), era.get("height").getAsInt()));
                }
            }
            result.add(new SliceAtlas(
                    atlas.get("source").getAsString(),
                    atlas.get("width").getAsInt(),
                    atlas.get("height").getAsInt(),
                    atlas.get("delete").getAsBoolean(),
                    atlas.has("rename") ? atlas.get("rename").getAsString() : null,
                    atlas.has("predicate") ? atlas.getAsJsonObject("predicate") : null,
                    Collections.unmodifiableList(sprites),
                    Collections.unmodifiableList(eras)));
        }
        result = Collections.unmodifiableList(result);
        sliceCache.put(name, result);
        return result;
    }

    /** Evaluates a {@code {min, max}} predicate against a version (null = no constraint). */
    public static boolean predicateMatches(GameVersion from, JsonObject predicate) {
        if (predicate == null) {
            return true;
        }
        // Both bounds are inclusive: for min 1.9 and max 1.12, versions 1.9 through 1.12 match
        // while 1.8 and 1.13 do not.
        if (predicate.has("min") && from.isBefore(GameVersion.of(predicate.get("min").getAsString()))) {
            return false;
        }
        if (predicate.has("max") && GameVersion.of(predicate.get("max").getAsString()).isBefore(from)) {
            return false;
        }
        return true;
    }

    private static List<Boundary> loadBoundaries() {
        JsonObject root = readResourceObject("/velnorio/data/upgrades/textures.json");
        List<Boundary> result = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            Map<String, String> moves = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> move : entry.getValue().getAsJsonObject().entrySet()) {
                moves.put(move.getKey(), move.getValue().getAsString());
            }
            result.add(new Boundary(GameVersion.of(entry.getKey()), Collections.unmodifiableMap(moves)));
        }
        // Sorting by GameVersion order makes the result independent of the key order in the
        // resource.
        Collections.sort(result, new Comparator<Boundary>() {
            @Override
            public int compare(Boundary a, Boundary b) {
                return a.version.compareTo(b.version);
            }
        });
        return Collections.unmodifiableList(result);
    }

    /**
     * A missing resource or a read failure becomes an IllegalStateException, so callers deal with
     * one unchecked type.
     */
    private static JsonObject readResourceObject(String resource) {
        InputStream in = Upgrades.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing upgrade resource " + resource);
        }
        try {
            return JsonUtil.readObject(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable upgrade resource " + resource, e);
        }
    }

    /**
     * Same contract as readResourceObject, but expects a top-level JSON array, which is the shape
     * of each slice resource.
     */
    private static JsonArray readResourceArray(String resource) {
        InputStream in = Upgrades.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Missing upgrade resource " + resource);
        }
        try {
            return JsonUtil.readArray(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable upgrade resource " + resource, e);
        }
    }
}
