package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's ModMetadata: a mod's version and the "custom" values of its fabric.mod.json. */
public interface ModMetadata {
    Version getVersion();

    CustomValue getCustomValue(String key);
}
