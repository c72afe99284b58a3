package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's CustomValue: one string value of fabric.mod.json's "custom" object. */
public interface CustomValue {
    String getAsString();
}
