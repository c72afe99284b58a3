/*
 * Holds the metadata of a pack: the game version it was written for, an optional description,
 * author and skin head name, and overlay directories tied to version ranges. read picks the best
 * available file in a PackSource and either hands the JSON of the dedicated meta file to parse or
 * builds a bare instance from pack.mcmeta. Instances are only built by parse and read, and the
 * overlay list is never null: it is unmodifiable or empty.
 */
package dev.velnorio.core.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.velnorio.core.VelnoRioCore;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.format.PackFormats;
import dev.velnorio.core.source.PackSource;
import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ViaPackMeta {

    /**
     * The game version the pack's content targets; read falls back to the Integer.MAX_VALUE
     * version when no format is found.
     */
    private final GameVersion sourceVersion;
    private final String description;
    private final String author;
    /**
     * Raw value from the meta file; skinHead() substitutes the author when this is null.
     */
    private final String skinHead;
    /**
     * Unmodifiable, so callers of overlays() cannot change the parsed order.
     */
    private final List<Overlay> overlays;

    /**
     * A directory whose content is meant only for game versions inside [minVersion, maxVersion];
     * either bound may be null.
     */
    public static final class Overlay {
        public final String directory;
        public final GameVersion minVersion;
        public final GameVersion maxVersion;

        Overlay(String directory, GameVersion minVersion, GameVersion maxVersion) {
            this.directory = directory;
            this.minVersion = minVersion;
            this.maxVersion = maxVersion;
        }

        /**
         * Both bounds are inclusive as far as isBefore allows: the version is rejected only when
         * it comes before minVersion or maxVersion comes before it, and a null bound leaves that
         * side open.
         */
        public boolean appliesTo(GameVersion version) {
            if (minVersion != null && version.isBefore(minVersion)) {
                return false;
            }
            return maxVersion == null || !maxVersion.isBefore(version);
        }
    }

    private ViaPackMeta(GameVersion sourceVersion, String description, String author, String skinHead,
                        List<Overlay> overlays) {
        this.sourceVersion = sourceVersion;
        this.description = description;
        this.author = author;
        this.skinHead = skinHead;
        this.overlays = overlays;
    }

    public GameVersion sourceVersion() {
        return sourceVersion;
    }

    public String description() {
        return description;
    }

    public String author() {
        return author;
    }

    /**
     * Falls back to the author, so a pack with an author but no skin head still has a player name
     * to show; both can be null.
     */
    public String skinHead() {

        return skinHead != null ? skinHead : author;
    }

    public List<Overlay> overlays() {
        return overlays;
    }

    /**
     * Fields may sit under a "velnorio" object or directly at the top level. With no "format", the
     * version resolved for Integer.MAX_VALUE is used.
     */
    public static ViaPackMeta parse(JsonObject root) {
        // When a "velnorio" object exists, top-level fields are ignored entirely rather than
        // merged.
        JsonObject section = root.has("velnorio") ? root.getAsJsonObject("velnorio") : root;
        GameVersion source = section.has("format")
                ? PackFormats.resolveVersion(section.get("format"))
                : PackFormats.versionFor(Integer.MAX_VALUE);
        String description = section.has("description")
                ? JsonUtil.flattenText(section.get("description")) : null;
        String author = section.has("author") ? section.get("author").getAsString() : null;

        // "skin_head" wins when both spellings are present.
        String skinHead = null;
        if (section.has("skin_head")) {
            skinHead = section.get("skin_head").getAsString();
        } else if (section.has("skinHead")) {
            skinHead = section.get("skinHead").getAsString();
        }
        List<Overlay> overlays = new ArrayList<>();
        if (section.has("overlays")) {
            JsonArray array = section.getAsJsonArray("overlays");
            for (JsonElement element : array) {
                // Each entry must be an object with a "directory" string, otherwise parsing
                // throws; missing version bounds become null, meaning open-ended.
                JsonObject obj = element.getAsJsonObject();
                overlays.add(new Overlay(
                        obj.get("directory").getAsString(),
                        obj.has("min_version") ? PackFormats.resolveVersion(obj.get("min_version")) : null,
                        obj.has("max_version") ? PackFormats.resolveVersion(obj.get("max_version")) : null));
            }
        }
        return new ViaPackMeta(source, description, author, skinHead, Collections.unmodifiableList(overlays));
    }

    /**
     * Lookup order: velnorio.mcmeta, then pack_format from pack.mcmeta, then the Integer.MAX_VALUE
     * version. A pack.mcmeta with no "pack" object or no pack_format falls through to the last
     * case.
     */
    public static ViaPackMeta read(PackSource source) throws IOException {
        // The dedicated meta file takes priority, and its parse result is returned even if it
        // lacks a format.
        if (source.contains(VelnoRioCore.META_FILE)) {
            try (InputStream in = source.open(VelnoRioCore.META_FILE)) {
                return parse(JsonUtil.readObject(in));
            }
        }
        if (source.contains("pack.mcmeta")) {
            try (InputStream in = source.open("pack.mcmeta")) {
                JsonObject packMeta = JsonUtil.readObject(in);
                // getAsJsonObject yields null for a missing "pack" key, which the next check turns
                // into the final fallback.
                JsonObject pack = packMeta.getAsJsonObject("pack");
                if (pack != null && pack.has("pack_format")) {
                    GameVersion version = PackFormats.versionFor(pack.get("pack_format").getAsInt());
                    return new ViaPackMeta(version, null, null, null, Collections.<Overlay>emptyList());
                }
            }
        }
        return new ViaPackMeta(PackFormats.versionFor(Integer.MAX_VALUE), null, null, null, Collections.<Overlay>emptyList());
    }

    /**
     * Only checks for the dedicated meta file; a pack with just pack.mcmeta is not counted.
     */
    public static boolean isViaPack(PackSource source) throws IOException {
        return source.contains(VelnoRioCore.META_FILE);
    }
}
