/*
 * On upgrades, walks the texture boundaries from Upgrades in the order returned. For each boundary
 * the upgrade crosses, it moves the listed paths under the minecraft namespace's textures folder,
 * together with their .mcmeta sidecars. Merging the old blocks and items folders into block and
 * item across all namespaces happens once, at a point in that walk, and only when the upgrade
 * crosses 1.13.
 */
package dev.velnorio.core.convert.impl;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.convert.Upgrades;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Moves relocated vanilla textures to their newer paths when upgrading.
 *
 * <p>Also merges the pre-1.13 {@code blocks}/{@code items} texture folders into
 * {@code block}/{@code item} once the upgrade crosses 1.13.
 */
public final class TexturePathUpgradeConverter implements Converter {

    @Override
    public String name() {
        return "texture-path-upgrade";
    }

    @Override
    public boolean shouldRun(ConversionContext context) {
        return context.isUpgrade();
    }

    @Override
    public void convert(ConversionContext context) throws IOException {
        boolean foldersMoved = false;
        Path textures = context.minecraftAssets().resolve("textures");
        for (Upgrades.Boundary boundary : Upgrades.instance().textureBoundaries()) {
            // Folder merge happens before the first boundary at or after 1.13, whose moves use the new layout.
            if (!foldersMoved && !boundary.version.isBefore(GameVersion.V1_13)) {
                moveFlattenedFolders(context);
                foldersMoved = true;
            }
            if (!context.crossesUp(boundary.version)) {
                continue;
            }
            for (Map.Entry<String, String> move : boundary.moves.entrySet()) {
                moveTexture(textures, move.getKey(), move.getValue());
            }
        }
        // If no boundary is at or after 1.13, the merge still happens once, after all moves.
        if (!foldersMoved) {
            moveFlattenedFolders(context);
        }
    }

    private void moveFlattenedFolders(ConversionContext context) throws IOException {
        if (!context.crossesUp(GameVersion.V1_13)) {
            return;
        }
        for (Path namespace : PackIo.subdirectories(context.assets())) {
            Path textures = namespace.resolve("textures");
            PackIo.mergeMove(textures.resolve("blocks"), textures.resolve("block"));
            PackIo.mergeMove(textures.resolve("items"), textures.resolve("item"));
        }
    }

    private static void moveTexture(Path textures, String from, String to) throws IOException {
        moveFile(textures.resolve(from), textures.resolve(to));
        // A sidecar follows its texture; for a move of a/b.png to c/d.png, a/b.png.mcmeta goes to
        // c/d.png.mcmeta.
        moveFile(textures.resolve(from + ".mcmeta"), textures.resolve(to + ".mcmeta"));
    }

    private static void moveFile(Path from, Path to) throws IOException {
        // Missing sources and directories are skipped, and an existing target file is overwritten.
        if (!Files.isRegularFile(from)) {
            return;
        }
        Files.createDirectories(to.getParent());
        Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
