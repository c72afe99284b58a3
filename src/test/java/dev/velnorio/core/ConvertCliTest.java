/*
 * Runs ConvertCli's main on folders built in a temporary directory and checks the converted output
 * tree in each direction across the texture, model, blockstate and lang format changes. One test
 * builds a 1.21.4 pack and converts it to 1.12.2, and one goes from 1.8.9 to 1.21.4. A third
 * starts a separate JVM to observe the exit status on bad arguments.
 */
package dev.velnorio.core;

import static dev.velnorio.TestFiles.image;
import static dev.velnorio.TestFiles.png;
import static dev.velnorio.TestFiles.read;
import static dev.velnorio.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: converting a pack folder with ConvertCli, down and up, as a user runs it. */
class ConvertCliTest {
    @TempDir
    Path dir;

    /**
     * Parses a written file as a JSON object; anything other than an object makes getAsJsonObject
     * throw and fails the test.
     */
    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    @Test
    void downgradesA1214PackTo1122() throws Exception {
        Path pack = dir.resolve("modern");
        Path mc = pack.resolve("assets/minecraft");
        // The description is a text component whose "text" and "extra" parts must be flattened
        // into one string. The filter, features and overlays sections must all be gone after the
        // downgrade.
        write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":46,\"description\":{\"text\":\"Hello \","
                + "\"extra\":[{\"text\":\"world\"}]}},\"filter\":{\"block\":[]},\"features\":{\"enabled\":[]},"
                + "\"overlays\":{\"entries\":[]}}");
        png(mc.resolve("textures/block/oak_planks.png"), 16, 16, 0xFF996633);
        write(mc.resolve("textures/block/oak_planks.png.mcmeta"), "{\"animation\":{}}");
        write(mc.resolve("models/block/oak_planks.json"),
                "{\"parent\":\"minecraft:block/cube_all\",\"textures\":{\"all\":\"minecraft:block/oak_planks\"}}");
        // The empty variant name must become "normal", and the model reference must lose its
        // namespace and folder, as checked below.
        write(mc.resolve("blockstates/oak_planks.json"), "{\"variants\":{\"\":{\"model\":\"minecraft:block/oak_planks\"}}}");
        write(mc.resolve("lang/en_us.json"), "{\"block.minecraft.oak_planks\":\"Oak Planks\"}");

        Path out = dir.resolve("out");
        ConvertCli.main(new String[] {pack.toString(), "1.21.4", "1.12.2", out.toString()});

        Path outMc = out.resolve("assets/minecraft");
        assertTrue(Files.isRegularFile(outMc.resolve("textures/blocks/planks_oak.png")));
        assertTrue(Files.isRegularFile(outMc.resolve("textures/blocks/planks_oak.png.mcmeta")));
        assertFalse(Files.exists(outMc.resolve("textures/block")));
        // Texture references inside models follow the folder and name change, so
        // minecraft:block/oak_planks becomes blocks/planks_oak.
        assertEquals("blocks/planks_oak",
                json(outMc.resolve("models/block/planks_oak.json")).getAsJsonObject("textures").get("all").getAsString());
        assertEquals("planks_oak", json(outMc.resolve("blockstates/planks_oak.json"))
                .getAsJsonObject("variants").getAsJsonObject("normal").get("model").getAsString());
        // The JSON lang file becomes a key=value .lang file with the key renamed, and the JSON
        // file is removed.
        assertEquals("tile.wood.oak.name=Oak Planks\n", read(outMc.resolve("lang/en_us.lang")));
        assertFalse(Files.exists(outMc.resolve("lang/en_us.json")));
        JsonObject meta = json(out.resolve("pack.mcmeta"));
        assertEquals(3, meta.getAsJsonObject("pack").get("pack_format").getAsInt());
        assertEquals("Hello world", meta.getAsJsonObject("pack").get("description").getAsString());
        assertFalse(meta.has("filter") || meta.has("features") || meta.has("overlays"));
        // Conversion writes into out and must leave the source folder as it was.
        assertTrue(Files.isRegularFile(pack.resolve("assets/minecraft/textures/block/oak_planks.png")), "input untouched");
    }

    @Test
    void upgradesA189PackTo1214() throws Exception {
        Path pack = dir.resolve("old");
        Path textures = pack.resolve("assets/minecraft/textures");
        write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":1,\"description\":\"Old\"}}");
        // A 16x64 strip of four 16x16 clock frames. Each row's blue value is y / 16 + 1, so the
        // frames read 1, 2, 3 and 4 from the top.
        BufferedImage clock = new BufferedImage(16, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 16; x++) {
                clock.setRGB(x, y, 0xFF000000 | (y / 16 + 1));
            }
        }
        png(textures.resolve("items/clock.png"), clock);
        png(textures.resolve("blocks/planks_oak.png"), 16, 16, 0xFF996633);
        png(textures.resolve("blocks/bed_head_top.png"), 16, 16, 0xFFAA0000);
        png(textures.resolve("blocks/bed_feet_top.png"), 16, 16, 0xFFBB0000);
        png(textures.resolve("particle/particles.png"), 128, 128, 0xFF00FF00);
        write(pack.resolve("assets/minecraft/lang/en_US.lang"), "tile.wood.oak.name=Oak Planks\n");

        Path out = dir.resolve("out");
        ConvertCli.main(new String[] {pack.toString(), "1.8.9", "1.21.4", out.toString()});

        Path outTextures = out.resolve("assets/minecraft/textures");
        // The single strip is split into 64 numbered frame files: clock_00 carries the first frame
        // (blue 1), clock_63 the last (blue 4), and the strip file itself disappears.
        assertEquals(0xFF000001, image(outTextures.resolve("item/clock_00.png")).getRGB(0, 0));
        assertEquals(0xFF000004, image(outTextures.resolve("item/clock_63.png")).getRGB(0, 0));
        assertFalse(Files.exists(outTextures.resolve("item/clock.png")));
        assertTrue(Files.isRegularFile(outTextures.resolve("block/oak_planks.png")));
        assertFalse(Files.exists(outTextures.resolve("blocks")));
        // The two bed block textures are replaced by one entity texture 64 pixels wide.
        assertEquals(64, image(outTextures.resolve("entity/bed/red.png")).getWidth());
        assertFalse(Files.exists(outTextures.resolve("block/bed_head_top.png")));
        // The particle sheet's green fill shows that its content reaches particle/generic_0.png.
        assertEquals(0xFF00FF00, image(outTextures.resolve("particle/generic_0.png")).getRGB(0, 0));
        assertFalse(Files.exists(outTextures.resolve("particle/particles.png")));
        assertEquals("Oak Planks", json(out.resolve("assets/minecraft/lang/en_us.json"))
                .get("block.minecraft.oak_planks").getAsString());
        assertEquals(46, json(out.resolve("pack.mcmeta")).getAsJsonObject("pack").get("pack_format").getAsInt());
    }

    @Test
    void wrongArgumentCountPrintsUsageAndExits2() throws Exception {
        // A child JVM with the test's own classpath lets the test read the CLI's exit status from
        // the process. Only three arguments are given where four are needed.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ConvertCli.class.getName(), "a", "1.8.9", "1.21.4")
                .redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a full pipe cannot stall the child;
        // redirectErrorStream merges stderr into the same stream.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(2, process.waitFor());
        assertTrue(output.startsWith("Usage: ConvertCli <packDir> <fromVersion> <toVersion> <outputDir>"), output);
    }
}
