package net.minecraft.server.packs.repository;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

/** Stand-in for Minecraft's Pack: one pack the repository found, with what its pack.mcmeta declared. */
public class Pack {
    private final PackLocationInfo location;
    private final Path root;
    private final Component description;
    private final PackCompatibility compatibility;

    public Pack(PackLocationInfo location, Path root, Component description, PackCompatibility compatibility) {
        this.location = location;
        this.root = root;
        this.description = description;
        this.compatibility = compatibility;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public Component getDescription() {
        return description;
    }

    public PackCompatibility getCompatibility() {
        return compatibility;
    }

    /**
     * Unlike the game's Pack, which opens through the resources supplier it was built with, this
     * stub always wraps the stored root in a new PathPackResources.
     */
    public PackResources open() {
        return new PathPackResources(location, root);
    }
}
