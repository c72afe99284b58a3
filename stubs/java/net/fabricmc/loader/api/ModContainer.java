package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader's ModContainer: one loaded mod (or the game itself). */
public interface ModContainer {
    ModMetadata getMetadata();
}
