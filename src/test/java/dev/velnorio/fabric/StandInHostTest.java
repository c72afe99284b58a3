package dev.velnorio.fabric;

import static dev.velnorio.TestFiles.image;
import static dev.velnorio.TestFiles.png;
import static dev.velnorio.TestFiles.read;
import static dev.velnorio.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velnorio.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.launch.StandInHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 7: the mod started by the stand-in host, its mixins woven by Mixin, the game's part played. */
class StandInHostTest {
    /**
     * JUnit supplies a new temporary folder for each test, so config, packs and cache never carry
     * over from one test to another.
     */
    @TempDir
    Path game;

    /** Starts the host on the game dir and returns what the game's part printed. */
    private String run(String version) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The stream flushes on every write, so everything the game printed is in the buffer once
        // play returns.
        System.setOut(new PrintStream(printed, true));
        try {
            StandInHost.play(StandInHost.start(game, version), game, version);
        } finally {
            // Standard output is put back even when start or play throws, so later tests print
            // normally.
            System.setOut(out);
        }
        return printed.toString();
    }

    private Path packs(String name) {
        return game.resolve("resourcepacks").resolve(name);
    }

    private Path cache(String name) {
        return game.resolve("velnorio/cache").resolve(name);
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    @Test
    void startWritesTheConfigAndFallsBackToTheDeclaredGameVersion() throws Exception {
        Path config = game.resolve("config/velnorio.json");
        write(config, "{\"convertRegularPacks\": false}");
        // "snapshot" does not parse as a version, so the service falls back to the version the mod
        // declares.
        ClassLoader mod = StandInHost.start(game, "snapshot");
        // The host's loader defines dev.velnorio classes itself, so the service is reached by
        // reflection through that loader, not through the test's own VelnoRioService class.
        Object service = mod.loadClass(VelnoRioService.class.getName()).getMethod("get").invoke(null);
        assertEquals("1.21.11", service.getClass().getMethod("gameVersion").invoke(service).toString());
        JsonObject written = json(config);
        // Keys missing from the config are written with their defaults, while the value already
        // there (false) is kept.
        assertTrue(written.get("unlockAllPacks").getAsBoolean());
        assertFalse(written.get("convertRegularPacks").getAsBoolean());
    }

    @Test
    void velnorioPackIsServedFromTheCacheWithOverlaysAndRebuiltOnlyWhenChanged() throws Exception {
        Path pack = packs("Via Pack");
        // At 1.21.4, "new" (from 1.21.2) and "newer" (from 1.21.4) apply, but "old" (up to 1.20)
        // does not. b.txt exists in both applying overlays, and the later one, "newer", wins.
        write(pack.resolve("velnorio.mcmeta"), "{\"velnorio\":{\"format\":34,\"description\":\"Declared\",\"overlays\":["
                + "{\"directory\":\"new\",\"min_version\":\"1.21.2\"},{\"directory\":\"old\",\"max_version\":\"1.20\"},"
                + "{\"directory\":\"newer\",\"min_version\":\"1.21.4\"}]}}");
        write(pack.resolve("assets/minecraft/texts/a.txt"), "root");
        // Files under velnorio/ override the same path at the pack root.
        write(pack.resolve("velnorio/assets/minecraft/texts/a.txt"), "velnorio");
        write(pack.resolve("velnorio/overlays/new/assets/minecraft/texts/b.txt"), "new");
        write(pack.resolve("velnorio/overlays/newer/assets/minecraft/texts/b.txt"), "newer");
        write(pack.resolve("velnorio/overlays/old/assets/minecraft/texts/c.txt"), "old");

        String shown = run("1.21.4");
        // The cache folder name is an escaped form of the pack's folder name.
        Path served = cache("_0056ia_0020_0050ack");
        assertTrue(shown.contains("description: Declared\n"), shown);
        // Format 46 is the one for the running version, 1.21.4.
        assertTrue(shown.contains("open(): " + served.toUri() + " (pack_format 46)"), shown);
        assertEquals("velnorio", read(served.resolve("assets/minecraft/texts/a.txt")));
        assertEquals("newer", read(served.resolve("assets/minecraft/texts/b.txt")));
        assertFalse(Files.exists(served.resolve("assets/minecraft/texts/c.txt")));
        // The generated pack.mcmeta carries the description declared in velnorio.mcmeta.
        assertEquals("Declared", json(served.resolve("pack.mcmeta")).getAsJsonObject("pack").get("description").getAsString());

        // A file that only the test writes shows whether the cache was rebuilt: it survives an
        // unchanged run and is gone after the source pack gains a file.
        Path sentinel = write(served.resolve("sentinel"), "kept while the pack is unchanged");
        run("1.21.4");
        assertTrue(Files.exists(sentinel));
        write(pack.resolve("velnorio/assets/minecraft/texts/d.txt"), "added");
        run("1.21.4");
        assertFalse(Files.exists(sentinel));
        assertTrue(Files.exists(served.resolve("assets/minecraft/texts/d.txt")));
    }

    @Test
    void regularPacksAreConvertedOnlyWhenTheirFormatDiffersAndTheSettingAllows() throws Exception {
        Path old = game.resolve("made/old");
        write(old.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":3,\"description\":\"Own text\"}}");
        // One folder is zipped twice, under names that differ only in case and with different
        // plank colours, so the colour shows which zip each cache entry came from.
        png(old.resolve("assets/minecraft/textures/blocks/planks_oak.png"), 16, 16, 0xFF996633);
        Path zip = TestFiles.zip(old, packs("old.zip"));
        png(old.resolve("assets/minecraft/textures/blocks/planks_oak.png"), 16, 16, 0xFF000000);
        TestFiles.zip(old, packs("Old.zip"));
        write(packs("current/pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":\"Current\"}}");

        String shown = run("1.21.4");
        assertTrue(shown.contains("description: Own text\n"), shown);
        assertTrue(shown.contains("open(): " + cache("old.zip").toUri() + " (pack_format 46)"), shown);
        // Conversion moves the 1.12-style texture blocks/planks_oak.png to block/oak_planks.png
        // and keeps its pixels.
        assertEquals(0xFF996633, image(cache("old.zip").resolve("assets/minecraft/textures/block/oak_planks.png")).getRGB(0, 0));
        // The zip whose name differs only in case gets its own escaped cache entry, holding the
        // black texture.
        assertTrue(shown.contains("open(): " + cache("_004fld.zip").toUri() + " (pack_format 46)"), shown);
        assertEquals(0xFF000000, image(cache("_004fld.zip").resolve("assets/minecraft/textures/block/oak_planks.png")).getRGB(0, 0));
        // A pack already at the game's format is opened from its own folder, not from the cache.
        assertTrue(shown.contains("open(): " + packs("current").toUri() + " (pack_format 46)"), shown);

        write(game.resolve("config/velnorio.json"), "{\"convertRegularPacks\": false}");
        shown = run("1.21.4");
        // With conversion turned off, the old zip is opened in place through a jar URI and keeps
        // format 3.
        assertTrue(shown.contains("open(): jar:" + zip.toUri() + "!/ (pack_format 3)"), shown);
    }

    @Test
    void packListEntryCentresVelnorioPacksAndDrawsTheAuthorsHead() throws Exception {
        write(packs("a/velnorio.mcmeta"), "{\"velnorio\":{\"format\":46,\"author\":\"Notch\"}}");
        write(packs("b/velnorio.mcmeta"), "{\"velnorio\":{\"format\":46,\"author\":\"not a player!\"}}");
        write(packs("c/pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":\"Plain\"}}");
        // Only Notch has a head image in the heads folder.
        png(game.resolve("velnorio/heads/notch.png"), 8, 8, 0xFF336699);

        String shown = run("1.21.4");
        // Title "a" (6 px) and "by   Notch" (60 px) centred in the 157 px column from x 34, 5 px
        // lower; the head after "by" (12 px) and its 2 px margin, its shadow one pixel further.
        assertTrue(shown.contains("description: by   Notch\n"), shown);
        // The 128 pixels are the 8 by 8 head plus its 8 by 8 shadow, moved one pixel, which is why
        // each span covers 9 pixels.
        assertTrue(shown.contains("frame 2: title at 109,6; description at 82,17, rows at most 1; "
                + "128 pixels filled in x 96..104, y 17..25"), shown);
        assertTrue(shown.contains("description: by   not a player!\n"), shown);
        // "by   not a player!" has 18 characters, so it is 108 px wide: 34 + (157 - 108) / 2 gives
        // 58, and the head starts at 58 + 12 + 2 = 72.
        assertTrue(shown.contains("frame 1: title at 109,6; description at 58,17, rows at most 1; "
                + "128 pixels filled in x 72..80, y 17..25"), shown);
        assertTrue(shown.contains("description: Plain\n"), shown);
        // A plain pack keeps the row's default positions (34,1 and 34,12), no row limit, and no
        // head.
        assertTrue(shown.contains("frame 2: title at 34,1; description at 34,12, rows unlimited; nothing filled"), shown);
    }

    @Test
    void unlockAllPacksListsOlderPacksAsCompatible() throws Exception {
        write(packs("old/pack.mcmeta"), "{\"pack\":{\"pack_format\":3,\"description\":\"Old\"}}");
        // Format 3 is older than 1.21.4's, but with unlockAllPacks at its default the pack is
        // listed as compatible.
        assertTrue(run("1.21.4").contains("compatibility: COMPATIBLE"));
        write(game.resolve("config/velnorio.json"), "{\"unlockAllPacks\": false}");
        assertTrue(run("1.21.4").contains("compatibility: TOO_OLD"));
    }
}
