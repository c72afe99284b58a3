/*
 * Rewrites block-state JSON files under each namespace's blockstates directory when a pack changes
 * version. convert finds the files, convertState parses one and walks its variants map and
 * multipart list, and rewriteVariant descends into each model entry. The new model reference comes
 * from remapModelRef and applyBlockRenames. A shared one-element flag records whether anything
 * changed, so a file is written back only when a model reference or variant key differs from what
 * was read.
 */
package dev.velnorio.core.convert.impl;

import com.google.gson.JsonArray;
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

public final class BlockStateJsonConverter implements Converter {

    @Override
    public String name() {
        return "blockstate-json";
    }

    @Override
    public boolean shouldRun(ConversionContext ctx) {
        // Runs for any version change in either direction and is skipped only when source and
        // target are equal.
        return !ctx.to().equals(ctx.from());
    }

    @Override
    public void convert(ConversionContext ctx) throws IOException {
        // Each direct subdirectory of the assets root is treated as a namespace, and only .json
        // files in its blockstates folder are converted.
        for (Path namespace : PackIo.subdirectories(ctx.assets())) {
            Path stateDir = namespace.resolve("blockstates");
            for (Path state : PackIo.filesWithSuffix(stateDir, ".json")) {
                convertState(ctx, state);
            }
        }
    }

    private void convertState(ConversionContext ctx, Path file) throws IOException {
        JsonObject root;
        // A file that fails to parse is logged and left untouched instead of aborting the
        // conversion; only runtime exceptions are caught, so an IOException still propagates.
        try {
            root = JsonUtil.readObject(file);
        } catch (RuntimeException e) {
            ctx.log().warn("Skipping unparseable blockstate " + file, e);
            return;
        }

        // Held in a one-element array so rewriteVariant, including its recursive calls, can set it
        // without returning a value.
        boolean[] modified = {false};

        if (root.has("variants") && root.get("variants").isJsonObject()) {
            JsonObject variants = root.getAsJsonObject("variants");
            for (Map.Entry<String, JsonElement> entry : variants.entrySet()) {
                rewriteVariant(ctx, entry.getValue(), modified);
            }
            // rename the "normal" variant key across the flattening boundary
            if (ctx.crossesUp(GameVersion.V1_13) && variants.has("normal") && !variants.has("")) {
                JsonElement value = variants.get("normal");
                variants.remove("normal");
                variants.add("", value);
                modified[0] = true;
            } else if (ctx.crossesDown(GameVersion.V1_13) && variants.has("") && !variants.has("normal")) {
                JsonElement value = variants.get("");
                variants.remove("");
                variants.add("normal", value);
                modified[0] = true;
            }
        }

        // Only the "apply" value of a multipart entry is rewritten; its other fields are left as
        // they are.
        if (root.has("multipart") && root.get("multipart").isJsonArray()) {
            JsonArray parts = root.getAsJsonArray("multipart");
            for (JsonElement part : parts) {
                if (part.isJsonObject() && part.getAsJsonObject().has("apply")) {
                    rewriteVariant(ctx, part.getAsJsonObject().get("apply"), modified);
                }
            }
        }

        if (modified[0]) {
            JsonUtil.writeObject(file, root);
        }
    }

    private void rewriteVariant(ConversionContext ctx, JsonElement variant, boolean[] modified) {
        // Array values are walked element by element, recursing so nested arrays are handled too.
        if (variant.isJsonArray()) {
            for (JsonElement element : variant.getAsJsonArray()) {
                rewriteVariant(ctx, element, modified);
            }
            return;
        }
        if (!variant.isJsonObject()) {
            return;
        }
        JsonObject obj = variant.getAsJsonObject();
        // Entries whose "model" is missing, an object or an array are left alone.
        if (!obj.has("model") || !obj.get("model").isJsonPrimitive()) {
            return;
        }
        String ref = obj.get("model").getAsString();
        String remapped = remapModelRef(ctx, ref);
        if (!remapped.equals(ref)) {
            obj.add("model", new JsonPrimitive(remapped));
            modified[0] = true;
        }
    }

    /**
     * Going down across 1.13 drops both the "minecraft" namespace and the "block/" prefix, e.g.
     * "minecraft:block/stone" becomes "stone"; other namespaces are kept. Going up always adds
     * "block/", and any other move keeps the prefix as it was.
     */
    private String remapModelRef(ConversionContext ctx, String ref) {
        String namespace = null;
        String path = ref;
        // Only the first colon separates the namespace; with no colon the namespace stays null and
        // no prefix is written back.
        int colon = ref.indexOf(':');
        if (colon >= 0) {
            namespace = ref.substring(0, colon);
            path = ref.substring(colon + 1);
        }
        boolean hasBlockPrefix = path.startsWith("block/");
        String name = hasBlockPrefix ? path.substring("block/".length()) : path;
        // Renames see only the bare name, after the namespace and any block/ prefix are removed.
        name = applyBlockRenames(ctx, name);

        if (ctx.crossesDown(GameVersion.V1_13)) {
            return (namespace != null && !namespace.equals("minecraft") ? namespace + ":" : "") + name;
        }
        if (ctx.crossesUp(GameVersion.V1_13)) {
            return (namespace != null ? namespace + ":" : "") + "block/" + name;
        }
        String prefix = hasBlockPrefix ? "block/" : "";
        return (namespace != null ? namespace + ":" : "") + prefix + name;
    }

    private String applyBlockRenames(ConversionContext ctx, String name) {
        // Tables are collected in application order: oldest to newest with inverted tables when
        // upgrading, newest to oldest as stored when downgrading.
        List<Map<String, String>> maps = new ArrayList<>();
        if (ctx.isUpgrade()) {
            Mappings m = ctx.mappings();
            if (ctx.crossesUp(GameVersion.V1_13)) {
                maps.add(m.inverted(m.blocks("1_13")));
            }
            if (ctx.crossesUp(GameVersion.V1_14)) {
                maps.add(m.inverted(m.blocks("1_14")));
            }
            if (ctx.crossesUp(GameVersion.V1_17)) {
                maps.add(m.inverted(m.blocks("1_17")));
            }
            if (ctx.crossesUp(GameVersion.V1_19)) {
                maps.add(m.inverted(m.blocks("1_19")));
            }
            if (ctx.crossesUp(GameVersion.V1_20_3)) {
                maps.add(m.inverted(m.blocks("1_20_3")));
            }
        } else {
            if (ctx.crossesDown(GameVersion.V1_20_3)) {
                maps.add(ctx.mappings().blocks("1_20_3"));
            }
            if (ctx.crossesDown(GameVersion.V1_19)) {
                maps.add(ctx.mappings().blocks("1_19"));
            }
            if (ctx.crossesDown(GameVersion.V1_17)) {
                maps.add(ctx.mappings().blocks("1_17"));
            }
            if (ctx.crossesDown(GameVersion.V1_14)) {
                maps.add(ctx.mappings().blocks("1_14"));
            }
            if (ctx.crossesDown(GameVersion.V1_13)) {
                maps.add(ctx.mappings().blocks("1_13"));
            }
        }
        // Each table is looked up with the current name and a miss keeps it, so a name found in
        // two tables is chained: A to B in one and B to C in the next yields C.
        for (Map<String, String> map : maps) {
            String mapped = map.get(name);
            if (mapped != null) {
                name = mapped;
            }
        }
        return name;
    }
}
