package net.fabricmc.loader.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * The stand-in host's start, in place of Fabric Loader's launch: reads fabric.mod.json, applies
 * its mixin configs with the real Mixin library, calls the client entrypoints, then plays the
 * stand-in game's part ({@code net.minecraft.client.main.Main}).
 *
 * <p>Usage: {@code StandInHost <gameDir> [minecraftVersion]}; the version defaults to
 * fabric.mod.json's custom value {@code velnorio:game_version}.
 */
public final class StandInHost {
    private static IMixinTransformer transformer;

    private StandInHost() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: StandInHost <gameDir> [minecraftVersion]");
            System.exit(2);
        }
        Path gameDir = Path.of(args[0]);
        String version = args.length > 1 ? args[1]
                : modJson().getAsJsonObject("custom").get("velnorio:game_version").getAsString();
        play(start(gameDir, version), gameDir, version);
    }

    /**
     * The loader's part: the mods set up, the mixins applied to every class the returned class
     * loader defines, the client entrypoints called.
     */
    public static ClassLoader start(Path gameDir, String minecraftVersion) throws Exception {
        JsonObject mod = modJson();
        Map<String, ModContainer> mods = new HashMap<>();
        mods.put("minecraft", container(minecraftVersion, new JsonObject()));
        mods.put(mod.get("id").getAsString(), container(mod.get("version").getAsString(), mod.getAsJsonObject("custom")));
        FabricLoader.setUp(gameDir, mods);
        ClassLoader game = new GameClassLoader(StandInHost.class.getClassLoader(), mixinTransformer(mod.getAsJsonArray("mixins")));
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) game.loadClass(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
        }
        return game;
    }

    /** The game's part, run from the classes the given loader defines. */
    public static void play(ClassLoader game, Path gameDir, String minecraftVersion) throws Exception {
        game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class)
                .invoke(null, (Object) new String[] {gameDir.toString(), minecraftVersion});
    }

    private static JsonObject modJson() throws Exception {
        try (Reader reader = new InputStreamReader(StandInHost.class.getResourceAsStream("/fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static ModContainer container(String version, JsonObject custom) {
        ModMetadata metadata = new ModMetadata() {
            @Override
            public Version getVersion() {
                return () -> version;
            }

            @Override
            public CustomValue getCustomValue(String key) {
                return custom.has(key) ? custom.get(key)::getAsString : null;
            }
        };
        return () -> metadata;
    }

    /** Mixin is set up once a JVM; every later launch reuses its transformer. */
    private static synchronized IMixinTransformer mixinTransformer(JsonArray configs) throws Exception {
        if (transformer == null) {
            MixinBootstrap.init();
            for (JsonElement config : configs) {
                Mixins.addConfiguration(config.getAsString());
            }
            // Mixin leaves its start-up phase only through this internal call, which a loader
            // makes once the game is about to load.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        }
        return transformer;
    }

    /**
     * Defines the game's ({@code net.minecraft.*}) and the mod's ({@code dev.velnorio.*}) classes
     * itself, from their bytes passed through Mixin's transformer; everything else comes from the
     * parent.
     */
    private static final class GameClassLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super(parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("net.minecraft.") && !name.startsWith("dev.velnorio.")) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes = transformer.transformClassBytes(name, name, StandInMixinService.classBytes(name));
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(type);
                }
                return type;
            }
        }
    }
}
