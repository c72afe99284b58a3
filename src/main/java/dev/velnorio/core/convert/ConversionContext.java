package dev.velnorio.core.convert;

import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.format.PackFormats;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Everything a converter needs: the source and target game versions and the
 * working directory the chain operates on in place.
 *
 * <p>The working directory is a plain minecraft-level directory, typically:
 * <pre>
 * {root}/pack.mcmeta
 * {root}/pack.png
 * {root}/assets/{namespace}/{textures,models,blockstates,...}
 * </pre>
 */
public final class ConversionContext {
    private final GameVersion from;
    private final GameVersion to;
    private final Path root;
    private final Mappings mappings;
    private final ConversionLog log;

    public ConversionContext(GameVersion from, GameVersion to, Path root,
                             Mappings mappings, ConversionLog log) {
        this.from = from;
        this.to = to;
        this.root = root;
        this.mappings = mappings;
        this.log = log;
    }

    public GameVersion from() {
        return from;
    }

    public GameVersion to() {
        return to;
    }

    public int fromFormat() {
        return PackFormats.formatFor(from);
    }

    public int toFormat() {
        return PackFormats.formatFor(to);
    }

    /** True when the conversion crosses the given boundary going down in time. */
    public boolean crossesDown(GameVersion boundary) {
        // Going down means the source is at or after the boundary and the target is strictly
        // before it; equal versions never cross.
        return from.isAtLeast(boundary) && to.isBefore(boundary);
    }

    /** True when the conversion crosses the given boundary going up in time. */
    public boolean crossesUp(GameVersion boundary) {
        // Going up means the source is strictly before the boundary and the target is at or after
        // it.
        return from.isBefore(boundary) && to.isAtLeast(boundary);
    }

    public boolean isUpgrade() {
        // False for equal versions and for downgrades.
        return from.isBefore(to);
    }

    public Path root() {
        return root;
    }

    /** The {@code assets/} directory of the working pack. */
    public Path assets() {
        return root.resolve("assets");
    }

    /** The {@code assets/minecraft/} directory of the working pack. */
    public Path minecraftAssets() {
        return root.resolve("assets").resolve("minecraft");
    }

    public Mappings mappings() {
        return mappings;
    }

    public ConversionLog log() {
        return log;
    }

    public boolean exists(Path path) {
        // Resolved paths are not checked to lie inside the root here.
        return Files.exists(path);
    }
}
