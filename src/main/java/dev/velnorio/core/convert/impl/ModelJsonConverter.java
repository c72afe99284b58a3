/*
 * Rewrites model JSON files under each namespace's models directory when a pack changes version.
 * convertModel renames the parent model reference and each texture reference, and drops the
 * "overrides" section for targets before 1.9. The file is written back only if one of these steps
 * changed something. Ref splits each reference into namespace, first directory and name; the name
 * is passed through the block or item tables and the reference rebuilt, leaving out the
 * "minecraft" namespace when going down across 1.13.
 */
package dev.velnorio.core.convert.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.convert.Mappings;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.JsonUtil;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ModelJsonConverter implements Converter {

    @Override
    public String name() {
        return "model-json";
    }

    @Override
    public boolean shouldRun(ConversionContext ctx) {
        return !ctx.to().equals(ctx.from());
    }

    @Override
    public void convert(ConversionContext ctx) throws IOException {
        for (Path namespace : PackIo.subdirectories(ctx.assets())) {
            Path modelDir = namespace.resolve("models");
            for (Path model : PackIo.filesWithSuffix(modelDir, ".json")) {
                convertModel(ctx, model);
            }
        }
    }

    private void convertModel(ConversionContext ctx, Path file) throws IOException {
        JsonObject root;
        // Parse failures are logged and the file skipped; an IOException from the read is not
        // caught here.
        try {
            root = JsonUtil.readObject(file);
        } catch (RuntimeException e) {
            ctx.log().warn("Skipping unparseable model " + file, e);
            return;
        }

        boolean changed = false;

        if (root.has("parent") && root.get("parent").isJsonPrimitive()) {
            String parent = root.get("parent").getAsString();
            String remapped = remapModelRef(ctx, parent);
            if (!remapped.equals(parent)) {
                root.add("parent", new JsonPrimitive(remapped));
                changed = true;
            }
        }

        if (root.has("textures") && root.get("textures").isJsonObject()) {
            JsonObject textures = root.getAsJsonObject("textures");
            // Keys are copied first so the textures object is not written to while its entry set
            // is being iterated.
            List<String> keys = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : textures.entrySet()) {
                keys.add(entry.getKey());
            }
            for (String key : keys) {
                JsonElement value = textures.get(key);
                // Non-string values are skipped; a value such as "#all" parses with an empty
                // directory, is not renamed and comes back unchanged.
                if (!value.isJsonPrimitive()) {
                    continue;
                }
                String ref = value.getAsString();
                String remapped = remapTextureRef(ctx, ref);
                if (!remapped.equals(ref)) {
                    textures.add(key, new JsonPrimitive(remapped));
                    changed = true;
                }
            }
        }

        // Targets older than 1.9 lose the whole overrides section.
        if (ctx.to().isBefore(GameVersion.V1_9) && root.has("overrides")) {
            root.remove("overrides");
            changed = true;
        }

        if (changed) {
            JsonUtil.writeObject(file, root);
        }
    }

    private String remapModelRef(ConversionContext ctx, String ref) {
        Ref r = Ref.parse(ref);
        // Only the name is renamed and the directory is kept, so going down
        // "minecraft:block/stone" becomes "block/stone", with stone passed through the block
        // tables.
        if (r.directory.equals("block")) {
            r.name = applyBlockRenames(ctx, r.name);
        } else if (r.directory.equals("item")) {
            r.name = applyItemRenames(ctx, r.name);
        }
        boolean pre13 = ctx.crossesDown(GameVersion.V1_13);
        return r.format(r.directory, pre13);
    }

    private String remapTextureRef(ConversionContext ctx, String ref) {
        Ref r = Ref.parse(ref);
        boolean pre13 = ctx.crossesDown(GameVersion.V1_13);
        boolean post13 = ctx.crossesUp(GameVersion.V1_13);
        String newDir = r.directory;
        // The plural directories blocks and items are matched only when going up, and are produced
        // when going down. Going up, "blocks/stone" becomes "block/stone"; going down,
        // "minecraft:block/stone" becomes "blocks/stone". In both cases the name is renamed too.
        if (r.directory.equals("block") || (post13 && r.directory.equals("blocks"))) {
            r.name = applyBlockRenames(ctx, r.name);
            newDir = pre13 ? "blocks" : "block";
        } else if (r.directory.equals("item") || (post13 && r.directory.equals("items"))) {
            r.name = applyItemRenames(ctx, r.name);
            newDir = pre13 ? "items" : "item";
        }
        return r.format(newDir, pre13);
    }

    /**
     * Tables are applied one after another, oldest first and inverted when upgrading, newest first
     * as stored when downgrading, so a name renamed at several boundaries is chained through each.
     */
    private String applyBlockRenames(ConversionContext ctx, String name) {
        if (ctx.isUpgrade()) {
            Mappings m = ctx.mappings();
            if (ctx.crossesUp(GameVersion.V1_13)) {
                name = remap(m.inverted(m.blocks("1_13")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_14)) {
                name = remap(m.inverted(m.blocks("1_14")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_17)) {
                name = remap(m.inverted(m.blocks("1_17")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_19)) {
                name = remap(m.inverted(m.blocks("1_19")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_20_3)) {
                name = remap(m.inverted(m.blocks("1_20_3")), name);
            }
            return name;
        }
        if (ctx.crossesDown(GameVersion.V1_20_3)) {
            name = remap(ctx.mappings().blocks("1_20_3"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_19)) {
            name = remap(ctx.mappings().blocks("1_19"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_17)) {
            name = remap(ctx.mappings().blocks("1_17"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_14)) {
            name = remap(ctx.mappings().blocks("1_14"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_13)) {
            name = remap(ctx.mappings().blocks("1_13"), name);
        }
        return name;
    }

    /**
     * Same scheme as the block renames, but with no 1.19 step.
     */
    private String applyItemRenames(ConversionContext ctx, String name) {
        if (ctx.isUpgrade()) {
            Mappings m = ctx.mappings();
            if (ctx.crossesUp(GameVersion.V1_13)) {
                name = remap(m.inverted(m.items("1_13")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_14)) {
                name = remap(m.inverted(m.items("1_14")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_17)) {
                name = remap(m.inverted(m.items("1_17")), name);
            }
            if (ctx.crossesUp(GameVersion.V1_20_3)) {
                name = remap(m.inverted(m.items("1_20_3")), name);
            }
            return name;
        }
        if (ctx.crossesDown(GameVersion.V1_20_3)) {
            name = remap(ctx.mappings().items("1_20_3"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_17)) {
            name = remap(ctx.mappings().items("1_17"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_14)) {
            name = remap(ctx.mappings().items("1_14"), name);
        }
        if (ctx.crossesDown(GameVersion.V1_13)) {
            name = remap(ctx.mappings().items("1_13"), name);
        }
        return name;
    }

    /**
     * A name absent from the table is returned unchanged.
     */
    private static String remap(Map<String, String> map, String name) {
        String mapped = map.get(name);
        return mapped != null ? mapped : name;
    }

    /** A resource reference of the form {@code [namespace:]directory/name}. */
    static final class Ref {
        /**
         * Null when the reference had no colon.
         */
        String namespace;
        String directory;
        String name;

        /**
         * Splits at the first colon and then the first slash, so "minecraft:block/a/b" gives
         * namespace minecraft, directory block and name a/b. With no slash the directory is empty
         * and the name is the whole rest.
         */
        static Ref parse(String ref) {
            Ref r = new Ref();
            String rest = ref;
            int colon = ref.indexOf(':');
            if (colon >= 0) {
                r.namespace = ref.substring(0, colon);
                rest = ref.substring(colon + 1);
            }
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                r.directory = rest.substring(0, slash);
                r.name = rest.substring(slash + 1);
            } else {
                r.directory = "";
                r.name = rest;
            }
            return r;
        }

        /**
         * Rebuilds the reference with the given directory. The namespace is left out when it is
         * null, or when pre13 is set and it is minecraft; an empty directory adds no slash.
         */
        String format(String dir, boolean pre13) {
            StringBuilder out = new StringBuilder();
            if (namespace != null && !(pre13 && namespace.equals("minecraft"))) {
                out.append(namespace).append(':');
            }
            if (!dir.isEmpty()) {
                out.append(dir).append('/');
            }
            out.append(name);
            return out.toString();
        }
    }
}
