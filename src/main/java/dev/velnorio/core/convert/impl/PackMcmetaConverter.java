/*
 * Rebuilds pack.mcmeta in the pack root for the target version. It reads the existing object or
 * starts empty, then sets pack_format from context.toFormat() and drops range fields. It flattens
 * the description to a string, removes fields by target version and writes the file back, creating
 * it if it was absent.
 */
package dev.velnorio.core.convert.impl;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Rewrites {@code pack.mcmeta} for the target: fresh pack format, normalized description, and
 * removal of fields that do not exist in the target generation.
 */
public final class PackMcmetaConverter implements Converter {

    @Override
    public String name() {
        return "pack-mcmeta";
    }

    @Override
    public boolean shouldRun(ConversionContext context) {
        return true;
    }

    @Override
    public void convert(ConversionContext context) throws IOException {
        Path metaPath = context.root().resolve("pack.mcmeta");
        JsonObject root;
        if (Files.exists(metaPath)) {
            // Only runtime parse errors are caught, and they turn into an empty object with a
            // warning; an IOException from reading still propagates.
            try {
                root = JsonUtil.readObject(metaPath);
            } catch (RuntimeException e) {
                context.log().warn("Rebuilding unparseable pack.mcmeta", e);
                root = new JsonObject();
            }
        } else {
            root = new JsonObject();
        }

        // A missing or non-object pack entry is replaced with a fresh object, discarding whatever
        // was there.
        JsonObject pack = root.has("pack") && root.get("pack").isJsonObject()
                ? root.getAsJsonObject("pack")
                : new JsonObject();

        pack.add("pack_format", new JsonPrimitive(context.toFormat()));
        pack.remove("supported_formats");
        pack.remove("min_format");
        pack.remove("max_format");

        String description = JsonUtil.flattenText(pack.get("description"));
        pack.add("description", new JsonPrimitive(description));

        root.add("pack", pack);
        // overlays is removed for every target, while filter is kept only from 1.19 onward and
        // features only from 1.20.3 onward.
        root.remove("overlays");

        if (context.to().isBefore(GameVersion.V1_19)) {
            root.remove("filter");
        }
        if (context.to().isBefore(GameVersion.V1_20_3)) {
            root.remove("features");
        }

        JsonUtil.writeObject(metaPath, root);
    }
}
