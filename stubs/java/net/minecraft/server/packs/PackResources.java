package net.minecraft.server.packs;

import java.nio.file.Path;

/** Stand-in for Minecraft's PackResources: an opened pack the game reads its files from. */
public interface PackResources {
    /** The folder, or the root of the zip, the game reads. */
    Path root();
}
