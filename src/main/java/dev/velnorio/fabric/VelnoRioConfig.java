/*
 * Loads the mod's two boolean options from a JSON file and writes the file back with the values in
 * effect. Both options default to true, and missing keys keep those defaults.
 */
package dev.velnorio.fabric;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.velnorio.core.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VelnoRioConfig {

    public boolean unlockAllPacks = true;

    public boolean convertRegularPacks = true;

    /**
     * Always rewrites the file after reading, which creates it on first run and adds any missing
     * key; a malformed file is logged and replaced by the defaults, though a key read before the
     * error keeps its value.
     */
    public static VelnoRioConfig load(Path file) {
        VelnoRioConfig config = new VelnoRioConfig();
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonUtil.readObject(file);
                if (root.has("unlockAllPacks")) {
                    config.unlockAllPacks = root.get("unlockAllPacks").getAsBoolean();
                }
                if (root.has("convertRegularPacks")) {
                    config.convertRegularPacks = root.get("convertRegularPacks").getAsBoolean();
                }
            } catch (IOException | RuntimeException e) {
                Log.warn("Could not read " + file + ", using defaults", e);
            }
        }
        try {
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.add("unlockAllPacks", new JsonPrimitive(config.unlockAllPacks));
            root.add("convertRegularPacks", new JsonPrimitive(config.convertRegularPacks));
            JsonUtil.writeObject(file, root);
        } catch (IOException e) {
            Log.warn("Could not write " + file, e);
        }
        return config;
    }

}
