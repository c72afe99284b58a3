/*
 * Renames asset files in every namespace under the pack's assets folder using era name maps from
 * the context's Mappings, with an upgrade or a downgrade pass for each namespace. The upgrade pass
 * renames only block models, blockstates and item models. It walks eras oldest first and passes
 * each era's map through inverted. The downgrade pass walks eras newest first and also renames
 * textures and their .png.mcmeta sidecars. It moves a few entity textures between flat and nested
 * paths, and at 1.13 renames entity texture files by walking subfolders recursively. All renaming
 * goes through PackIo.renameFiles with a folder, a file suffix and a map.
 */
package dev.velnorio.core.convert.impl;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.convert.Mappings;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Renames block/item/entity assets between era name generations.
 *
 * <p>Downgrades rename to the <em>older</em> era's names via each era's forward mapping; upgrades
 * rename to the <em>newer</em> era's names via the inverted mapping. Models and blockstates are
 * renamed together.
 */
public final class NameMappingConverter implements Converter {

    @Override
    public String name() {
        return "name-mappings";
    }

    @Override
    public boolean shouldRun(ConversionContext context) {
        // Runs for any change of version in either direction. Equality compares parsed segments,
        // so 1.13 and 1.13.0 count as the same version and this step is skipped.
        return !context.to().equals(context.from());
    }

    @Override
    public void convert(ConversionContext context) throws IOException {
        // Each direct subfolder of the assets folder is treated as a namespace and converted on
        // its own.
        for (Path namespace : PackIo.subdirectories(context.assets())) {
            if (context.isUpgrade()) {
                upgradeNamespace(context, namespace);
            } else {
                downgradeNamespace(context, namespace);
            }
        }
    }

    private void upgradeNamespace(ConversionContext context, Path namespace) throws IOException {
        Path blockModels = namespace.resolve("models").resolve("block");
        Path itemModels = namespace.resolve("models").resolve("item");
        Path blockStates = namespace.resolve("blockstates");
        Mappings mappings = context.mappings();

        // Eras go oldest first, so a name changed in more than one era is carried forward one
        // generation at a time. 1_19 appears only in this block list and not in the item list
        // below.
        for (String era : new String[] {"1_13", "1_14", "1_17", "1_19", "1_20_3"}) {
            if (!crossesUpEra(context, era)) continue;
            // Block models and blockstates get the same map, so a model and its blockstate keep
            // matching names.
            Map<String, String> blocks = mappings.inverted(mappings.blocks(era));
            PackIo.renameFiles(blockModels, ".json", blocks);
            PackIo.renameFiles(blockStates, ".json", blocks);
        }
        for (String era : new String[] {"1_13", "1_14", "1_17", "1_20_3"}) {
            if (!crossesUpEra(context, era)) continue;
            PackIo.renameFiles(itemModels, ".json", mappings.inverted(mappings.items(era)));
        }
    }

    private static boolean crossesUpEra(ConversionContext context, String era) {
        // Era keys use underscores; for example 1_20_3 becomes 1.20.3, which GameVersion parses to
        // the segments 1, 20, 3.
        return context.crossesUp(GameVersion.of(era.replace('_', '.')));
    }

    private void downgradeNamespace(ConversionContext context, Path namespace) throws IOException {
        Path blockModels = namespace.resolve("models").resolve("block");
        Path itemModels = namespace.resolve("models").resolve("item");
        Path blockStates = namespace.resolve("blockstates");
        Path blockTextures = namespace.resolve("textures").resolve("block");
        Path itemTextures = namespace.resolve("textures").resolve("item");
        Path entityTextures = namespace.resolve("textures").resolve("entity");

        Map<String, String> blocks13 = context.mappings().blocks("1_13");
        Map<String, String> items13 = context.mappings().items("1_13");

        // Eras are checked newest first, the reverse of the upgrade pass, so each rename sees the
        // names left by the newer era. Every crossed branch runs, not just the first.
        if (context.crossesDown(GameVersion.V1_20_3)) {
            renameEverywhere(context.mappings().blocks("1_20_3"),
                    blockModels, blockStates, blockTextures);
            // At this era only item textures are renamed; item models keep their names.
            PackIo.renameFiles(itemTextures, ".png", context.mappings().items("1_20_3"));
        }

        if (context.crossesDown(GameVersion.V1_19)) {
            renameEverywhere(context.mappings().blocks("1_19"),
                    blockModels, blockStates, blockTextures);
        }

        if (context.crossesDown(GameVersion.V1_17)) {
            renameEverywhere(context.mappings().blocks("1_17"),
                    blockModels, blockStates, blockTextures);
            PackIo.renameFiles(itemModels, ".json", context.mappings().items("1_17"));
            PackIo.renameFiles(itemTextures, ".png", context.mappings().items("1_17"));
            // Crossing below 1.17 moves the squid texture out of its own subfolder to a flat file,
            // replacing any file already at the target.
            moveIfPresent(entityTextures.resolve("squid").resolve("squid.png"),
                    entityTextures.resolve("squid.png"));
        }

        if (context.crossesDown(GameVersion.V1_16)) {
            // The iron golem texture is flattened the same way at the 1.16 boundary, which has no
            // name map here.
            moveIfPresent(entityTextures.resolve("iron_golem").resolve("iron_golem.png"),
                    entityTextures.resolve("iron_golem.png"));
        }

        if (context.crossesDown(GameVersion.V1_14)) {
            Map<String, String> blocks14 = context.mappings().blocks("1_14");
            Map<String, String> items14 = context.mappings().items("1_14");
            // Unlike renameEverywhere, this era also renames item models and item textures, each
            // with its .png.mcmeta sidecar.
            PackIo.renameFiles(blockModels, ".json", blocks14);
            PackIo.renameFiles(itemModels, ".json", items14);
            PackIo.renameFiles(blockStates, ".json", blocks14);
            PackIo.renameFiles(blockTextures, ".png", blocks14);
            PackIo.renameFiles(blockTextures, ".png.mcmeta", blocks14);
            PackIo.renameFiles(itemTextures, ".png", items14);
            PackIo.renameFiles(itemTextures, ".png.mcmeta", items14);
        }

        if (context.crossesDown(GameVersion.V1_13)) {
            PackIo.renameFiles(blockModels, ".json", blocks13);
            PackIo.renameFiles(itemModels, ".json", items13);
            PackIo.renameFiles(blockStates, ".json", blocks13);
            PackIo.renameFiles(blockTextures, ".png", blocks13);
            PackIo.renameFiles(blockTextures, ".png.mcmeta", blocks13);
            PackIo.renameFiles(itemTextures, ".png", items13);
            PackIo.renameFiles(itemTextures, ".png.mcmeta", items13);
            // The end crystal folder, if present, is merged into the old folder name before the
            // recursive walk, so its files are renamed in their final place.
            moveIfPresent(entityTextures.resolve("end_crystal"), entityTextures.resolve("endercrystal"));
            renameEntityFiles(context, entityTextures);
        }
    }

    /**
     * Applies one block map to block models, blockstates, block textures and texture sidecars, so
     * all four stay in step.
     */
    private void renameEverywhere(Map<String, String> mapping, Path blockModels,
                                  Path blockStates, Path blockTextures) throws IOException {
        PackIo.renameFiles(blockModels, ".json", mapping);
        PackIo.renameFiles(blockStates, ".json", mapping);
        PackIo.renameFiles(blockTextures, ".png", mapping);
        PackIo.renameFiles(blockTextures, ".png.mcmeta", mapping);
    }

    private void renameEntityFiles(ConversionContext context, Path entityTextures) throws IOException {
        // Only files inside subfolders, at any depth, are renamed; files lying directly in
        // entityTextures are not. Each folder's files are renamed before its children are visited.
        for (Path dir : PackIo.subdirectories(entityTextures)) {
            PackIo.renameFiles(dir, ".png", context.mappings().entities());
            PackIo.renameFiles(dir, ".png.mcmeta", context.mappings().entities());
            renameEntityFiles(context, dir);
        }
    }

    /**
     * A missing source does nothing. A folder is merged into the target with PackIo.mergeMove. A
     * single file overwrites the target after its parent folders are created.
     */
    private static void moveIfPresent(Path from, Path to) throws IOException {
        if (!Files.exists(from)) {
            return;
        }
        if (Files.isDirectory(from)) {
            PackIo.mergeMove(from, to);
        } else {
            Files.createDirectories(to.getParent());
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
