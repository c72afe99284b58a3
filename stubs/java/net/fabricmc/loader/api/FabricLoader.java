package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Fabric Loader's FabricLoader: the game folders and mods the stand-in host's launch sets up. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final Map<String, ModContainer> mods;

    private FabricLoader(Path gameDir, Map<String, ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
    }

    /** Called by the stand-in host's launch. */
    public static void setUp(Path gameDir, Map<String, ModContainer> mods) {
        instance = new FabricLoader(gameDir, mods);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }
}
