package dev.velnorio.core.format;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static data: when each {@code pack_format} integer was introduced.
 *
 * <p>The table is loaded from a bundled resource and sorted by game version.
 */
public final class PackFormats {

    /** A {@code pack_format} value and the earliest game version that uses it. */
    public static final class Entry {
        public final GameVersion version;
        public final int format;

        Entry(final GameVersion version, final int format) {
            this.version = version;
            this.format = format;
        }
    }

    /**
     * The table is loaded once at class initialization; a missing or malformed resource stops this
     * class from loading.
     */
    private static final List<Entry> ENTRIES = load();

    private PackFormats() {
    }

    private static List<Entry> load() {
        final InputStream in = PackFormats.class.getResourceAsStream("/velnorio/data/formats.json");
        if (in == null) {
            throw new IllegalStateException("velnorio formats.json missing from classpath");
        }
        final JsonObject root;
        try {
            root = JsonUtil.readObject(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final JsonArray array = root.getAsJsonArray("formats");
        final List<Entry> entries = new ArrayList<>();
        for (final JsonElement element : array) {
            final JsonObject obj = element.getAsJsonObject();
            entries.add(new Entry(
                    GameVersion.of(obj.get("version").getAsString()),
                    obj.get("format").getAsInt()));
        }
        // Sorting by version lets formatFor stop at the first entry newer than the version it is
        // given.
        entries.sort((a, b) -> a.version.compareTo(b.version));
        return entries;
    }

    /** Returns the {@code pack_format} that corresponds to a game version. */
    public static int formatFor(final GameVersion version) {
        // Versions older than every entry get format 1.
        int format = 1;
        for (final Entry entry : ENTRIES) {
            // Entries at or below the version are taken, so the result is the last format
            // introduced at or before it, for example 1.14.2 gives the 1.14 entry's format.
            if (entry.version.compareTo(version) > 0) {
                break;
            }
            format = entry.format;
        }
        return format;
    }

    /** Returns a representative game version for a {@code pack_format} integer. */
    public static GameVersion versionFor(final int format) {
        // A format below every entry falls back to the oldest version in the table.
        GameVersion best = ENTRIES.get(0).version;
        for (final Entry entry : ENTRIES) {
            // The whole list is scanned with no break, so the last entry whose format is at or
            // below the input wins. Because the list is sorted by version, this is the newest such
            // version.
            if (entry.format <= format) {
                best = entry.version;
            }
        }
        return best;
    }

    /**
     * Resolves a {@code pack_format} value into a game version, accepting a number,
     * a bare-integer string, or a dotted version string.
     */
    public static GameVersion resolveVersion(final JsonElement declared) {
        if (declared.isJsonPrimitive() && declared.getAsJsonPrimitive().isNumber()) {
            return versionFor(declared.getAsInt());
        }
        // A non-primitive value makes getAsString throw.
        final String text = declared.getAsString().trim();
        // Integer strings such as "15" are read as pack formats; anything else is parsed as a
        // dotted game version.
        if (JsonUtil.isInteger(text)) {
            return versionFor(Integer.parseInt(text));
        }
        return GameVersion.of(text);
    }
}
