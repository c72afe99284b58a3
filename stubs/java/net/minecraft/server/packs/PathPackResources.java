package net.minecraft.server.packs;

import java.nio.file.Path;

/** Stand-in for Minecraft's PathPackResources: a pack read from a folder (or a zip's root). */
public record PathPackResources(PackLocationInfo location, Path root) implements PackResources {
}
