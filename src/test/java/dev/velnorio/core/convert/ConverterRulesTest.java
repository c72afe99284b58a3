/*
 * Runs the converter chain in place on a temporary pack root for chosen version pairs, each test
 * checking one rule. The rules are renames across several eras, reference and variant rewrites,
 * lang format and locale case, pack.mcmeta trimming, cutting mob effect icons and composing the
 * bed texture. Several tests convert down and back up over the same files, so the second
 * conversion reads what the first wrote.
 */
package dev.velnorio.core.convert;

import static dev.velnorio.TestFiles.image;
import static dev.velnorio.TestFiles.png;
import static dev.velnorio.TestFiles.read;
import static dev.velnorio.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.velnorio.core.format.GameVersion;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the converter chain rests on, run through the chain as ConvertCli and the mod run it. */
class ConverterRulesTest {
    @TempDir
    Path root;

    /**
     * Each call builds a fresh context over the same root and discards all log messages, so calls
     * within one test build on one another's output.
     */
    private void convert(String from, String to) throws Exception {
        ConversionLog quiet = new ConversionLog() {
            @Override public void info(String message) {}

            @Override public void warn(String message, Throwable error) {}
        };
        new ConverterChain().run(new ConversionContext(GameVersion.of(from), GameVersion.of(to), root,
                Mappings.instance(), quiet));
    }

    private Path mc(String path) {
        return root.resolve("assets/minecraft/" + path);
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    @Test
    void namesFollowEveryCrossedEraAndChainsInOneTableEndRight() throws Exception {
        // Going from 1.21.4 down to 1.12.2 must carry this texture through every rename on the
        // way, ending as tallgrass in the blocks folder.
        png(mc("textures/block/short_grass.png"), 16, 16, 0xFF00AA00);
        // melon_slice takes the name melon while melon moves on to melon_block. The renames must
        // therefore be decided from the names present before any file moves.
        write(mc("models/item/melon_slice.json"), "{\"parent\":\"item/generated\"}");
        write(mc("models/item/melon.json"), "{\"parent\":\"block/melon\"}");
        // A namespace other than minecraft still gets the blockstate rewrite: the empty variant
        // becomes normal, and mymod:block/gadget loses its block folder.
        write(root.resolve("assets/mymod/blockstates/gadget.json"), "{\"variants\":{\"\":{\"model\":\"mymod:block/gadget\"}}}");
        convert("1.21.4", "1.12.2");
        assertTrue(Files.isRegularFile(mc("textures/blocks/tallgrass.png")));
        assertEquals("mymod:gadget", json(root.resolve("assets/mymod/blockstates/gadget.json"))
                .getAsJsonObject("variants").getAsJsonObject("normal").get("model").getAsString());
        // melon.json now holds the former melon_slice content and melon_block.json the former
        // melon, which shows that neither overwrote the other.
        assertEquals("item/generated", json(mc("models/item/melon.json")).get("parent").getAsString());
        assertEquals("block/melon", json(mc("models/item/melon_block.json")).get("parent").getAsString());

        convert("1.12.2", "1.21.4");
        assertTrue(Files.isRegularFile(mc("textures/block/short_grass.png")));
        // Upgrading back restores the new names and leaves no copy under the old one.
        assertFalse(Files.exists(mc("textures/block/tallgrass.png")));
        assertEquals("item/generated", json(mc("models/item/melon_slice.json")).get("parent").getAsString());
        assertEquals("block/melon", json(mc("models/item/melon.json")).get("parent").getAsString());
    }

    @Test
    void upgradeRewritesModelAndBlockstateReferencesAndTheNormalVariant() throws Exception {
        // The blocks/planks_oak texture in the model and the bare planks_oak in both blockstate
        // forms must all end as block/oak_planks after the 1.13 boundary.
        write(mc("models/block/planks_oak.json"), "{\"parent\":\"block/cube_all\",\"textures\":{\"all\":\"blocks/planks_oak\"}}");
        write(mc("blockstates/planks_oak.json"), "{\"variants\":{\"normal\":[{\"model\":\"planks_oak\"}]},"
                + "\"multipart\":[{\"apply\":{\"model\":\"planks_oak\"}}]}");
        convert("1.12.2", "1.13");
        assertEquals("block/oak_planks",
                json(mc("models/block/oak_planks.json")).getAsJsonObject("textures").get("all").getAsString());
        JsonObject state = json(mc("blockstates/oak_planks.json"));
        // The normal variant is renamed to the empty key and keeps its array of models.
        assertFalse(state.getAsJsonObject("variants").has("normal"));
        assertEquals("block/oak_planks", state.getAsJsonObject("variants").getAsJsonArray("")
                .get(0).getAsJsonObject().get("model").getAsString());
        assertEquals("block/oak_planks", state.getAsJsonArray("multipart").get(0).getAsJsonObject()
                .getAsJsonObject("apply").get("model").getAsString());
    }

    @Test
    void langFilesSwitchFormatWithKeyRenamesAndLocaleCase() throws Exception {
        // In the JSON the value holds a real newline. The .lang form must carry it as the two
        // characters backslash and n, and the upgrade must turn it back into a newline.
        write(mc("lang/en_us.json"), "{\"block.minecraft.oak_sign\":\"Sign\",\"custom.key\":\"Line\\nbreak\"}");
        convert("1.14", "1.10");
        // The expected text puts custom.key before the renamed tile.sign.name, which is not the
        // input's order, and the file name takes the en_US case.
        assertEquals("custom.key=Line\\nbreak\ntile.sign.name=Sign\n", read(mc("lang/en_US.lang")));

        convert("1.10", "1.14");
        JsonObject lang = json(mc("lang/en_us.json"));
        assertEquals("Sign", lang.get("block.minecraft.oak_sign").getAsString());
        assertEquals("Line\nbreak", lang.get("custom.key").getAsString());
        assertFalse(Files.exists(mc("lang/en_US.lang")));
    }

    @Test
    void packMcmetaGetsTheTargetFormatAndLosesWhatTheTargetLacks() throws Exception {
        // Format 15 with a supported_formats list and an array description goes to 1.19.4.
        // pack_format must become 13, supported_formats must go, and the array must flatten to "A
        // B". Of the three top-level sections, only filter stays.
        write(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"supported_formats\":[15,22],"
                + "\"description\":[\"A \",{\"text\":\"B\"}]},\"filter\":{},\"features\":{},\"overlays\":{}}");
        convert("1.20", "1.19.4");
        JsonObject meta = json(root.resolve("pack.mcmeta"));
        assertEquals(13, meta.getAsJsonObject("pack").get("pack_format").getAsInt());
        assertFalse(meta.getAsJsonObject("pack").has("supported_formats"));
        assertEquals("A B", meta.getAsJsonObject("pack").get("description").getAsString());
        assertTrue(meta.has("filter"));
        assertFalse(meta.has("features") || meta.has("overlays"));
    }

    @Test
    void mobEffectSliceCutsIconsAndClearsThemFromTheInventory() throws Exception {
        // 512 by 512 is the 256-unit sheet at twice the scale, so each region doubles and the
        // speed cut must come out 36 wide.
        BufferedImage inventory = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // At 2x: the speed icon (0,198 18x18 in 256 units) red, the rest of the sheet blue,
                // the slowness icon's cell left empty.
                boolean speed = x < 36 && y >= 396 && y < 432;
                boolean slowness = x >= 36 && x < 72 && y >= 396 && y < 432;
                inventory.setRGB(x, y, speed ? 0xFFFF0000 : slowness ? 0 : 0xFF0000FF);
            }
        }
        png(mc("textures/gui/container/inventory.png"), inventory);
        convert("1.13.2", "1.14");
        BufferedImage speed = image(mc("textures/mob_effect/speed.png"));
        assertEquals(36, speed.getWidth());
        for (int y = 0; y < 36; y++) {
            for (int x = 0; x < 36; x++) {
                assertEquals(0xFFFF0000, speed.getRGB(x, y));
            }
        }
        assertFalse(Files.exists(mc("textures/mob_effect/slowness.png")), "a transparent cut gives no file");
        BufferedImage rest = image(mc("textures/gui/container/inventory.png"));
        // Pixel (10,400) lies inside the speed icon at 2x, so its alpha must be 0 after the cut.
        // Pixel (10,10) lies outside any icon and keeps its blue.
        assertEquals(0, rest.getRGB(10, 400) >>> 24);
        assertEquals(0xFF0000FF, rest.getRGB(10, 10));
    }

    @Test
    void bedIsComposedFromRotatedBlockTextures() throws Exception {
        BufferedImage headTop = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                headTop.setRGB(x, y, 0xFFAA0000);
            }
        }
        headTop.setRGB(0, 0, 0xFFFFFFFF);
        png(mc("textures/blocks/bed_head_top.png"), headTop);
        png(mc("textures/blocks/bed_feet_top.png"), 16, 16, 0xFF00BB00);
        convert("1.11.2", "1.12");
        BufferedImage bed = image(mc("textures/entity/bed/red.png"));
        // The head top turns a quarter clockwise into 6,6..21,21: its top-left corner lands top-right.
        assertEquals(0xFFFFFFFF, bed.getRGB(21, 6));
        assertEquals(0xFFAA0000, bed.getRGB(6, 6));
        // Pixel (6,28) lies where the feet top is placed, and (0,0) lies outside both pieces and
        // stays transparent.
        assertEquals(0xFF00BB00, bed.getRGB(6, 28));
        assertEquals(0, bed.getRGB(0, 0) >>> 24);
        // The source block texture is removed once the bed is built.
        assertFalse(Files.exists(mc("textures/blocks/bed_head_top.png")));
    }
}
