/*
 * For downgrades that cross 1.13, merges each namespace's textures/block and textures/item folders
 * into textures/blocks and textures/items using PackIo.mergeMove.
 */
package dev.velnorio.core.convert.impl;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.nio.file.Path;

/** Renames the 1.13+ texture folders ({@code block}, {@code item}) to the pre-1.13 names ({@code blocks}, {@code items}). */
public final class TextureLayoutConverter implements Converter {

    @Override
    public String name() {
        return "texture-layout";
    }

    @Override
    public boolean shouldRun(ConversionContext context) {
        return context.crossesDown(GameVersion.V1_13);
    }

    @Override
    public void convert(ConversionContext context) throws IOException {
        for (Path namespace : PackIo.subdirectories(context.assets())) {
            Path textures = namespace.resolve("textures");
            // Both folders are handled in every namespace, not only the minecraft one, which is
            // the reverse of the merge TexturePathUpgradeConverter does on upgrade.
            PackIo.mergeMove(textures.resolve("block"), textures.resolve("blocks"));
            PackIo.mergeMove(textures.resolve("item"), textures.resolve("items"));
        }
    }
}
