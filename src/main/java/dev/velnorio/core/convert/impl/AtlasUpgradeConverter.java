/*
 * Upgrades a resource pack's vanilla textures when a conversion moves to a newer game version, by
 * slicing atlases into single sprites and rearranging pixels in sheets whose layout changed.
 * convert checks each version threshold through context.crossesUp and calls the matching steps in
 * the order written. Each step reads a PNG under the minecraft textures folder, rebuilds it with
 * ImageOps, then writes it back or replaces it with new files. Coordinates are written for a
 * reference sheet size and multiplied by a scale taken from the real width, so higher-resolution
 * packs map the same way. Only table-driven slicing catches and logs failures; an IOException from
 * any other step leaves convert.
 */
package dev.velnorio.core.convert.impl;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.Converter;
import dev.velnorio.core.convert.Upgrades;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.util.ImageOps;
import dev.velnorio.core.util.JsonUtil;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Applies the vanilla texture upgrades that are implemented as slicing or atlas relayout.
 * Slice rules come from {@link Upgrades}; the remaining steps are pixel math done here.
 */
public final class AtlasUpgradeConverter implements Converter {

    /**
     * Thresholds used only by this converter; the other thresholds come from constants on
     * GameVersion.
     */
    private static final GameVersion V1_12 = GameVersion.of("1.12");
    private static final GameVersion V1_20 = GameVersion.of("1.20");
    private static final GameVersion V1_20_2 = GameVersion.of("1.20.2");
    private static final GameVersion V1_20_5 = GameVersion.of("1.20.5");
    private static final GameVersion V1_21_9 = GameVersion.of("1.21.9");

    @Override
    public String name() {
        return "atlas-upgrade";
    }

    @Override
    public boolean shouldRun(ConversionContext context) {
        // When isUpgrade is false, convert is never called for this converter, so nothing here
        // changes.
        return context.isUpgrade();
    }

    @Override
    public void convert(ConversionContext context) throws IOException {
        Path textures = context.minecraftAssets().resolve("textures");
        // Without a textures folder there is nothing to upgrade.
        if (!Files.isDirectory(textures)) return;

        // When one conversion crosses several thresholds, their blocks run in the order written
        // here, each on the files the earlier blocks left.
        if (context.crossesUp(GameVersion.V1_9)) {
            splitStrip(context, textures.resolve("items"), "clock", 64);
            splitStrip(context, textures.resolve("items"), "compass", 32);
        }
        if (context.crossesUp(V1_12)) {
            composeBed(context, textures);
        }
        if (context.crossesUp(GameVersion.V1_13)) {
            grayscaleWater(context, textures.resolve("blocks"));
            remapMapIcons(context, textures.resolve("map").resolve("map_icons.png"));
            padParticles(context, textures.resolve("particle").resolve("particles.png"));
        }
        if (context.crossesUp(GameVersion.V1_14)) {
            splitExplosion(context, textures);
            splitSweep(context, textures);
            // Named slice tables are looked up in Upgrades; the other steps in this block are
            // hand-coded here.
            runSlices(context, textures, "particles_1_14");
            runSlices(context, textures, "paintings_1_14");
            runSlices(context, textures, "mob_effect_1_14");
        }
        // This 1.9 step runs after the 1.14 steps, apart from the other 1.9 block above.
        if (context.crossesUp(GameVersion.V1_9)) {
            convertTabInventory(context, textures);
        }
        if (context.crossesUp(GameVersion.V1_15)) {
            convertChests(context, textures.resolve("entity").resolve("chest"));
        }
        if (context.crossesUp(GameVersion.V1_19_3)) {
            convertCreativeTabs(context, textures);
        }
        if (context.crossesUp(V1_20)) convertTitleLogo(context, textures);
        if (context.crossesUp(V1_20_2)) runSlices(context, textures, "gui_1_20_2");
        if (context.crossesUp(V1_20_5)) runSlices(context, textures, "map_icons_1_20_5");
        if (context.crossesUp(V1_21_9)) runSlices(context, textures, "moon_phases_1_21_9");
    }

    // ------------------------------------------------------------------ declarative

    private void runSlices(ConversionContext context, Path textures, String name) throws IOException {
        // Each atlas in the named table is filtered by its predicate against the source version,
        // and atlases whose file is absent are skipped.
        for (Upgrades.SliceAtlas atlas : Upgrades.instance().slices(name)) {
            if (!Upgrades.predicateMatches(context.from(), atlas.predicate)) continue;
            Path source = textures.resolve(atlas.source);
            if (! Files.isRegularFile(source)) continue;
            // A failure is logged and the loop moves on, so one broken atlas leaves the remaining
            // atlases in the table to be sliced.
            try {
                sliceAtlas(context, textures, atlas, source);
            } catch (IOException | RuntimeException e) {
                context.log().warn("Failed slicing " + atlas.source, e);
            }
        }
    }

    private void sliceAtlas(ConversionContext context, Path textures, Upgrades.SliceAtlas atlas, Path source)
            throws IOException {
        BufferedImage image = ImageOps.read(source);
        // The declared size is the atlas size that the sprite coordinates assume for this source
        // version; the scale maps them onto the real image. Example: declared 128x128, image
        // 256x256 gives scale 2, so a sprite at (16,8) of size 8x8 is cut at (32,16) with size
        // 16x16.
        int[] declared = atlas.declaredFor(context.from());
        double scaleX = image.getWidth() / (double) declared[0];
        double scaleY = image.getHeight() / (double) declared[1];

        // remaining stays null when the whole atlas is deleted; otherwise it is a full-size crop
        // that collects what is left after removed sprites are cleared.
        BufferedImage remaining = atlas.delete
                ? null
                : ImageOps.crop(image, 0, 0, image.getWidth(), image.getHeight());

        for (Upgrades.SliceSprite sprite : atlas.sprites) {
            if (!Upgrades.predicateMatches(context.from(), sprite.predicate)) continue;
            // Casting truncates, so fractional scales round each coordinate down.
            int x = (int) (sprite.x * scaleX);
            int y = (int) (sprite.y * scaleY);
            int w = (int) (sprite.width * scaleX);
            int h = (int) (sprite.height * scaleY);
            // Sprites that scale to zero size or run past the right or bottom edge are skipped
            // without writing anything.
            if (w <= 0 || h <= 0 || x + w > image.getWidth() || y + h > image.getHeight()) continue;

            BufferedImage cut = ImageOps.crop(image, x, y, w, h);
            // Clearing happens before the transparency check, so a sprite marked remove is cleared
            // from the remainder even when no file is written for it.
            if (sprite.remove && remaining != null) ImageOps.clearRegion(remaining, x, y, w, h);
            // A fully transparent cut produces no sprite file and no .mcmeta.
            if (ImageOps.isFullyTransparent(cut)) continue;

            Path target = textures.resolve(sprite.path);
            ImageOps.write(cut, target);
            if (sprite.mcmeta != null) {
                // The sidecar is named by appending .mcmeta to the sprite's full file name, and
                // its folder is created before the write.
                Files.createDirectories(target.getParent());
                JsonUtil.writeObject(target.resolveSibling(target.getFileName() + ".mcmeta"),
                        sprite.mcmeta);
            }
        }

        // Deleting the atlas also drops its own .mcmeta next to it.
        if (atlas.delete) {
            Files.deleteIfExists(source);
            Files.deleteIfExists(source.resolveSibling(source.getFileName() + ".mcmeta"));
        } else if (remaining != null) {
            // With a rename, the remainder goes to the new path and the old atlas file is deleted;
            // without one, the remainder overwrites the atlas in place.
            if (atlas.rename != null) {
                ImageOps.write(remaining, textures.resolve(atlas.rename));
                Files.deleteIfExists(source);
            } else {
                ImageOps.write(remaining, source);
            }
        }
    }

    // ------------------------------------------------------------------ imperative steps

    // --- 1.9: item strips ------------------------------------------------------------

    private void splitStrip(ConversionContext context, Path itemsDir, String name, int frameCount)
            throws IOException {
        // The strip is a column of square frames, each as tall as the strip is wide.
        Path strip = itemsDir.resolve(name + ".png");
        if (!Files.isRegularFile(strip)) return;
        BufferedImage image = ImageOps.read(strip);
        int frameSize = image.getWidth();
        int sourceFrames = image.getHeight() / frameSize;
        // Zero when the strip is shorter than it is wide, and then the file is left alone.
        if (sourceFrames <= 0) return;
        for (int i = 0; i < frameCount; i++) {
            // Nearest-frame resampling, done in long so the product cannot overflow. With 16
            // source frames and 64 targets each source frame repeats four times (i=5 gives
            // 5*16/64=1); with 64 source frames and 32 targets every other frame is kept (i=3
            // gives 3*64/32=6).
            int sourceFrame = (int) ((long) i * sourceFrames / frameCount);
            BufferedImage frame = ImageOps.crop(image, 0, sourceFrame * frameSize, frameSize, frameSize);
            // Indices are padded to two digits, giving clock_07 or compass_31.
            String index = i < 10 ? "0" + i : String.valueOf(i);
            ImageOps.write(frame, itemsDir.resolve(name + "_" + index + ".png"));
        }
        // The strip is known to exist from the check above, so a plain delete is used, while the
        // .mcmeta may be absent.
        Files.delete(strip);
        Files.deleteIfExists(itemsDir.resolve(name + ".png.mcmeta"));
        context.log().info("Split " + name + ".png strip into " + frameCount + " frames");
    }

    // --- 1.12: compose the red bed ---------------------------------------------------
    // Recipe rows: destX, destY, width, height, source texture, transform, srcX, srcY.

    private static final String[][] BED_RECIPE = {
            {"6", "0", "16", "6", "bed_head_end", "flipy", "0", "3"},
            {"0", "6", "6", "16", "bed_head_side", "flipx_rot270", "3", "0"},
            {"6", "6", "16", "16", "bed_head_top", "rot90", "0", "0"},
            {"22", "6", "6", "16", "bed_head_side", "rot90", "7", "0"},
            {"28", "6", "16", "16", "planks_oak", "none", "0", "0"},
            {"22", "22", "16", "6", "bed_feet_end", "flipy", "0", "3"},
            {"0", "28", "6", "16", "bed_feet_side", "flipx_rot270", "3", "0"},
            {"6", "28", "16", "16", "bed_feet_top", "rot90", "0", "0"},
            {"22", "28", "6", "16", "bed_feet_side", "rot90", "7", "0"},
            {"28", "28", "16", "16", "planks_oak", "none", "0", "0"}
    };

    /**
     * Transform modes for move, used by the chest relayouts only.
     */
    private static final int COPY = 0, FLIP_V = 1, ROT_180 = 2;

    private void composeBed(ConversionContext context, Path textures) throws IOException {
        Path blocks = textures.resolve("blocks");
        Map<String, BufferedImage> sources = new HashMap<>();
        String[] names = {"bed_head_top", "bed_head_end", "bed_head_side", "bed_feet_top",
                "bed_feet_end", "bed_feet_side", "planks_oak"};
        for (String name : names) {
            Path file = blocks.resolve(name + ".png");
            if (Files.isRegularFile(file)) sources.put(name, ImageOps.read(file));
        }
        // Both top textures are required; each other source is optional, and the recipe rows that
        // need a missing one are skipped.
        if (!sources.containsKey("bed_head_top") || !sources.containsKey("bed_feet_top")) return;

        // Scale is the head top width over 16: 16 px gives 1, 32 px gives 2, and narrower images
        // are clamped to 1.
        int scale = sources.get("bed_head_top").getWidth() / 16;
        if (scale < 1) scale = 1;
        // The bed canvas is a 64x64 base layout times the scale.
        BufferedImage bed = ImageOps.blank(64 * scale, 64 * scale);

        for (String[] step : BED_RECIPE) {
            BufferedImage src = sources.get(step[4]);
            if (src == null) continue;
            // The transform is applied to the whole source before the region at srcX,srcY is cut.
            // The first recipe row flips bed_head_end vertically and copies its 16x6 area from
            // (0,3) to (6,0); at scale 2 that is a 32x12 area from (0,6) to (12,0).
            BufferedImage transformed = transform(src, step[5]);
            ImageOps.blit(transformed,
                    Integer.parseInt(step[6]) * scale, Integer.parseInt(step[7]) * scale,
                    Integer.parseInt(step[2]) * scale, Integer.parseInt(step[3]) * scale,
                    bed, Integer.parseInt(step[0]) * scale, Integer.parseInt(step[1]) * scale);
        }

        // Leg patches of 3x3 px, taken from the rotated head side and the foot end.
        BufferedImage legA = sources.containsKey("bed_head_side")
                ? ImageOps.crop(ImageOps.rotate180(sources.get("bed_head_side")), 0, 0, 3 * scale, 3 * scale)
                : null;
        // Without the foot end texture, legB falls back to the head side patch.
        BufferedImage legB = sources.containsKey("bed_feet_end")
                ? ImageOps.crop(sources.get("bed_feet_end"), 0, 13 * scale, 3 * scale, 3 * scale)
                : legA;
        // Legs are drawn only when the head side exists.
        if (legA != null) {
            if (legB == null) legB = legA;
            // Each of the four legs uses a 6-pixel band from y = leg*6: two patches at x 53 and 56
            // on its first row, then four at x 50, 53, 56 and 59 three pixels lower. For leg 2 the
            // rows are y 12 and 15, times the scale.
            for (int leg = 0; leg < 4; leg++) {
                int base = leg * 6;
                blitPatch(legB, bed, 53, base, scale);
                blitPatch(legB, bed, 56, base, scale);
                blitPatch(legA, bed, 50, base + 3, scale);
                blitPatch(legB, bed, 53, base + 3, scale);
                blitPatch(legB, bed, 56, base + 3, scale);
                blitPatch(legA, bed, 59, base + 3, scale);
            }
        }

        ImageOps.write(bed, textures.resolve("entity").resolve("bed").resolve("red.png"));
        // The bed block textures are deleted whether or not each one was used; planks_oak is left
        // in place.
        for (String name : names) {
            if (!name.equals("planks_oak")) {
                Files.deleteIfExists(blocks.resolve(name + ".png"));
            }
        }
        context.log().info("Composed entity/bed/red.png from pre-1.12 bed block textures");
    }

    /**
     * x and y are base-layout pixels, scaled here, and the patch is always 3x3 base pixels.
     */
    private static void blitPatch(BufferedImage patch, BufferedImage dst, int x, int y, int scale) {
        ImageOps.blit(patch, 0, 0, 3 * scale, 3 * scale, dst, x * scale, y * scale);
    }

    /**
     * Any name not listed, such as "none", returns the image unchanged; the combined names flip
     * first and rotate second.
     */
    private static BufferedImage transform(BufferedImage image, String name) {
        if (name.equals("rot90")) return ImageOps.rotate90(image);
        if (name.equals("rot180")) return ImageOps.rotate180(image);
        if (name.equals("rot270")) return ImageOps.rotate270(image);
        if (name.equals("flipx")) return ImageOps.flipX(image);
        if (name.equals("flipy")) return ImageOps.flipY(image);
        if (name.equals("flipx_rot270")) return ImageOps.rotate270(ImageOps.flipX(image));
        if (name.equals("flipx_rot90")) return ImageOps.rotate90(ImageOps.flipX(image));
        return image;
    }

    // --- 1.13: map icons -------------------------------------------------------------

    private void remapMapIcons(ConversionContext context, Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        BufferedImage src = ImageOps.read(file);
        // The scale assumes an old sheet 32 base pixels wide, holding 8-pixel icons four to a row,
        // and never goes below 1.
        int scale = Math.max(1, src.getWidth() / 32);
        if (src.getWidth() >= 128 * scale) return;
        BufferedImage out = ImageOps.blank(128 * scale, 128 * scale);
        // The ten icons are moved from the four-per-row grid into one row at 8-pixel steps; the
        // icon at (8,8) lands at (40,0).
        int[][] mapping = { // srcX, srcY, dstX, dstY (pixels, multiplied by scale)
                {0, 0, 0, 0}, {8, 0, 8, 0}, {16, 0, 16, 0}, {24, 0, 24, 0},
                {0, 8, 32, 0}, {8, 8, 40, 0}, {16, 8, 48, 0}, {24, 8, 56, 0},
                {0, 16, 64, 0}, {8, 16, 72, 0}
        };
        for (int[] m : mapping) {
            ImageOps.blit(src, m[0] * scale, m[1] * scale, 8 * scale, 8 * scale,
                    out, m[2] * scale, m[3] * scale);
        }
        ImageOps.write(out, file);
    }

    // --- 1.13: particles grid 128 -> 256 ---------------------------------------------

    private void padParticles(ConversionContext context, Path file) throws IOException {
        if (!Files.isRegularFile(file)) return;
        BufferedImage src = ImageOps.read(file);
        // Sheets already 256 wide or wider are treated as converted.
        if (src.getWidth() >= 256) return;
        // Each side is doubled, e.g. 128x128 becomes 256x256, with the old grid kept in the
        // top-left quarter.
        BufferedImage out = ImageOps.blank(256 * src.getWidth() / 128, 256 * src.getHeight() / 128);
        ImageOps.blit(src, 0, 0, src.getWidth(), src.getHeight(), out, 0, 0);
        ImageOps.write(out, file);
    }

    // --- 1.13: grayscale water textures ----------------------------------------------

    private void grayscaleWater(ConversionContext context, Path blocks) throws IOException {
        String[] names = {"water_still.png", "water_flow.png", "water_overlay.png"};
        for (String name : names) {
            Path file = blocks.resolve(name);
            if (Files.isRegularFile(file)) {
                BufferedImage image = ImageOps.read(file);
                // The same image object is then written, so this step relies on grayscale changing
                // the pixels in place.
                ImageOps.grayscale(image);
                ImageOps.write(image, file);
            }
        }
    }

    // --- 1.14: explosion 4x4 grid -> 16 particle frames ------------------------------

    private void splitExplosion(ConversionContext context, Path textures) throws IOException {
        Path sheet = textures.resolve("entity").resolve("explosion.png");
        if (!Files.isRegularFile(sheet)) return;
        BufferedImage image = ImageOps.read(sheet);
        // Square cells of a quarter of the sheet width; frame i comes from column i%4 and row i/4,
        // so frame 6 is column 2, row 1.
        int cell = image.getWidth() / 4;
        for (int i = 0; i < 16; i++) {
            BufferedImage frame = ImageOps.crop(image, (i % 4) * cell, (i / 4) * cell, cell, cell);
            // These names are unpadded, unlike the item strips, giving explosion_0 to
            // explosion_15.
            ImageOps.write(frame, textures.resolve("particle").resolve("explosion_" + i + ".png"));
        }
        Files.delete(sheet);
    }

    private void splitSweep(ConversionContext context, Path textures) throws IOException {
        Path sheet = textures.resolve("entity").resolve("sweep.png");
        if (!Files.isRegularFile(sheet)) return;
        BufferedImage image = ImageOps.read(sheet);
        // Sweep cells sit in a 4x2 grid; each is placed in a square frame as wide as the cell and
        // centred vertically.
        int cellW = image.getWidth() / 4;
        int cellH = image.getHeight() / 2;
        // A 128x32 sheet gives 32x16 cells and an 8-pixel pad above each; a 128x64 sheet gives
        // square cells and no pad.
        int pad = (cellW - cellH) / 2;
        for (int i = 0; i < 8; i++) {
            BufferedImage frame = ImageOps.blank(cellW, cellW);
            ImageOps.blit(image, (i % 4) * cellW, (i / 4) * cellH, cellW, cellH,
                    frame, 0, pad);
            ImageOps.write(frame, textures.resolve("particle").resolve("sweep_" + i + ".png"));
        }
        Files.delete(sheet);
    }

    // --- 1.9: creative inventory tab -------------------------------------------------

    private void convertTabInventory(ConversionContext context, Path textures) throws IOException {
        Path file = textures.resolve("gui").resolve("container").resolve("creative_inventory")
                .resolve("tab_inventory.png");
        if (!Files.isRegularFile(file)) return;
        BufferedImage src = ImageOps.read(file);
        // All coordinates below are in a 256-pixel-wide atlas and are scaled by s.
        double s = src.getWidth() / 256.0;

        BufferedImage out = ImageOps.crop(src, 0, 0, src.getWidth(), src.getHeight());
        // The fill colour is sampled from base point (150,30) and paints over the 74x47 area at
        // (7,4) before slots are placed on it.
        int background = src.getRGB((int) (150.0 * s), (int) (30.0 * s));
        fillRect(out, s, 7, 4, 74, 47, background);

        int[][] slotMoves = { // srcX, srcY, dstX, dstY of 18px slots (256px atlas coords)
                {8, 5, 53, 5}, {62, 5, 107, 5}, {8, 32, 53, 32}, {62, 32, 107, 32}
        };
        // Each of these four 18-pixel slots moves 45 pixels right on the same row.
        for (int[] m : slotMoves) {
            copyRect(src, out, s, m[0], m[1], 18, 18, m[2], m[3]);
        }
        // One more slot goes from (8,53) to (34,19), then a 36x45 block moves from (26,5) to
        // (71,5).
        copyRect(src, out, s, 8, 53, 18, 18, 34, 19);
        copyRect(src, out, s, 26, 5, 36, 45, 71, 5);
        ImageOps.write(out, file);
        context.log().info("Re-laid-out creative tab_inventory.png for 1.9+");
    }

    private static void copyRect(BufferedImage src, BufferedImage dst, double s,
                                 int x, int y, int w, int h, int dx, int dy) {
        // Each value is scaled and truncated on its own; at s=2 the rect (8,5,18,18) becomes
        // (16,10,36,36).
        ImageOps.blit(src, (int) (x * s), (int) (y * s), (int) (w * s), (int) (h * s),
                dst, (int) (dx * s), (int) (dy * s));
    }

    private static void fillRect(BufferedImage image, double s, int x, int y, int w, int h, int argb) {
        // The range is scaled as half-open and clipped to the image, so a scaled rect past the
        // edge stops at the border.
        for (int py = (int) (y * s); py < (int) ((y + h) * s) && py < image.getHeight(); py++) {
            for (int px = (int) (x * s); px < (int) ((x + w) * s) && px < image.getWidth(); px++) {
                image.setRGB(px, py, argb);
            }
        }
    }

    // --- 1.19.3: creative inventory tabs ---------------------------------------------

    private void convertCreativeTabs(ConversionContext context, Path textures) throws IOException {
        Path file = textures.resolve("gui").resolve("container").resolve("creative_inventory")
                .resolve("tabs.png");
        if (!Files.isRegularFile(file)) return;
        BufferedImage src = ImageOps.read(file);
        // Coordinates are in a 256-pixel-wide sheet; areas not copied stay as ImageOps.blank
        // leaves them.
        double s = src.getWidth() / 256.0;
        BufferedImage out = ImageOps.blank(src.getWidth(), src.getHeight());
        // Pairs are new index, old index; old tab 4 fills new tabs 4 and 5, old tabs 5 and 6 move
        // up to 6 and 7, and old tab 7 is not carried over.
        int[][] tabs = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 4}, {6, 5}, {7, 6}};
        for (int[] tab : tabs) {
            int newIndex = tab[0], oldIndex = tab[1];
            // Old tabs are 28 pixels wide and new ones 26: the 14-pixel left and right halves go
            // to offsets 0 and 12, and the right half, drawn second, covers the two overlapping
            // columns. Old tab 5 to new tab 6 copies x 140 to 156 and x 154 to 168.
            copyRect(src, out, s, oldIndex * 28, 0, 14, 160, newIndex * 26, 0);
            copyRect(src, out, s, oldIndex * 28 + 14, 0, 14, 160, newIndex * 26 + 12, 0);
        }
        // The 24x15 area at (232,0) is kept where it was.
        copyRect(src, out, s, 232, 0, 24, 15, 232, 0);
        ImageOps.write(out, file);
        context.log().info("Re-laid-out creative tabs.png for 1.19.3+");
    }

    // --- 1.20: title logo 256x256 -> 1024x256 ----------------------------------------

    private void convertTitleLogo(ConversionContext context, Path textures) throws IOException {
        Path file = textures.resolve("gui").resolve("title").resolve("minecraft.png");
        if (!Files.isRegularFile(file)) return;
        BufferedImage src = ImageOps.read(file);
        // Only a square image is taken as the old layout; any other shape is left unchanged.
        if (src.getWidth() != src.getHeight()) return; // already new format
        double s = src.getWidth() / 256.0;

        // The word is rebuilt as one 274x44 strip: the top 155 pixels of the first row, then 119
        // pixels from the row starting at y=45 placed right after them.
        BufferedImage word = ImageOps.blank((int) (274.0 * s), (int) (44.0 * s));
        ImageOps.blit(src, 0, 0, (int) (155.0 * s), (int) (44.0 * s), word, 0, 0);
        ImageOps.blit(src, 0, (int) (45.0 * s), (int) (119.0 * s), (int) (44.0 * s),
                word, (int) (155.0 * s), 0);

        int outW = (int) (1024.0 * s);
        int outH = (int) (256.0 * s);
        BufferedImage out = ImageOps.blank(outW, outH);
        Graphics2D g = out.createGraphics();
        // The strip is stretched into the top 1024x176 of the new 1024x256 canvas (both times s),
        // about 3.7 times wider and 4 times taller; the rest of the canvas stays blank.
        g.drawImage(word, 0, 0, outW, (int) (176.0 * s), null);
        g.dispose();
        ImageOps.write(out, file);
        context.log().info("Converted title logo to the 1.20 layout");
    }

    // --- 1.15: chest atlas relayout --------------------------------------------------

    private void convertChests(ConversionContext context, Path chestDir) throws IOException {
        if (!Files.isDirectory(chestDir)) return;
        String[] doubles = {"normal", "trapped", "christmas"};
        // Each double chest is split into _left and _right files and then deleted, which leaves
        // the single-chest names below untouched.
        for (String name : doubles) {
            Path file = chestDir.resolve(name + "_double.png");
            if (Files.isRegularFile(file)) {
                splitDoubleChest(ImageOps.read(file), chestDir, name); Files.delete(file);
            }
        }
        // Only single chests, ender included, are relaid out in place under their own names.
        String[] singles = {"normal", "trapped", "christmas", "ender"};
        for (String name : singles) {
            Path file = chestDir.resolve(name + ".png");
            if (Files.isRegularFile(file)) {
                ImageOps.write(relayoutSingleChest(ImageOps.read(file)), file);
            }
        }
        context.log().info("Re-laid-out chest textures for the 1.15 format");
    }

    private static BufferedImage relayoutSingleChest(BufferedImage src) {
        // Coordinates are in a 64-pixel-wide texture. The first two moves swap the 14x14 blocks at
        // x 14 and x 28, flipping each; at s=2 the first copies 28x28 from (28,0) to (56,0).
        double s = src.getWidth() / 64.0;
        BufferedImage out = ImageOps.blank(src.getWidth(), src.getHeight());
        move(src, out, s, 14, 0, 28, 14, 28, 0, FLIP_V);
        move(src, out, s, 28, 0, 42, 14, 14, 0, FLIP_V);
        move(src, out, s, 28, 19, 42, 33, 14, 19, FLIP_V);
        move(src, out, s, 14, 19, 28, 33, 28, 19, FLIP_V);
        move(src, out, s, 28, 14, 42, 19, 28, 14, ROT_180);
        move(src, out, s, 42, 14, 56, 19, 14, 14, ROT_180);
        move(src, out, s, 14, 14, 28, 19, 42, 14, ROT_180);
        move(src, out, s, 0, 14, 14, 19, 0, 14, ROT_180);
        move(src, out, s, 0, 33, 14, 43, 0, 33, ROT_180);
        move(src, out, s, 42, 33, 56, 43, 14, 33, ROT_180);
        move(src, out, s, 28, 33, 42, 43, 28, 33, ROT_180);
        move(src, out, s, 14, 33, 28, 43, 42, 33, ROT_180);
        move(src, out, s, 0, 1, 1, 5, 0, 1, FLIP_V);
        move(src, out, s, 3, 0, 5, 1, 1, 0, COPY);
        move(src, out, s, 1, 0, 3, 1, 3, 0, COPY);
        move(src, out, s, 1, 1, 3, 5, 4, 1, ROT_180);
        move(src, out, s, 3, 1, 6, 5, 1, 1, ROT_180);
        return out;
    }

    private static void splitDoubleChest(BufferedImage src, Path chestDir, String name) throws IOException {
        // Source coordinates are in a 128-pixel-wide texture, and each half is a 64x64 layout at
        // the same scale.
        double s = src.getWidth() / 128.0;

        BufferedImage left = ImageOps.blank((int) (64.0 * s), (int) (64.0 * s));
        move(src, left, s, 59, 19, 74, 33, 14, 19, FLIP_V);
        move(src, left, s, 59, 0, 74, 14, 14, 0, FLIP_V);
        move(src, left, s, 29, 19, 44, 33, 29, 19, FLIP_V);
        move(src, left, s, 29, 14, 44, 19, 43, 14, ROT_180);
        move(src, left, s, 29, 0, 44, 14, 29, 0, FLIP_V);
        move(src, left, s, 44, 33, 58, 43, 29, 33, ROT_180);
        move(src, left, s, 29, 33, 44, 43, 43, 33, ROT_180);
        move(src, left, s, 58, 33, 73, 43, 14, 33, ROT_180);
        move(src, left, s, 44, 14, 58, 19, 29, 14, ROT_180);
        move(src, left, s, 58, 14, 73, 19, 14, 14, ROT_180);
        move(src, left, s, 4, 0, 5, 1, 1, 0, COPY);
        move(src, left, s, 2, 0, 3, 1, 2, 0, COPY);
        move(src, left, s, 2, 1, 5, 5, 1, 1, ROT_180);
        ImageOps.write(left, chestDir.resolve(name + "_left.png"));

        BufferedImage right = ImageOps.blank((int) (64.0 * s), (int) (64.0 * s));
        move(src, right, s, 44, 0, 59, 14, 14, 0, FLIP_V);
        move(src, right, s, 14, 0, 29, 14, 29, 0, FLIP_V);
        move(src, right, s, 14, 19, 29, 33, 29, 19, FLIP_V);
        move(src, right, s, 0, 14, 14, 19, 0, 14, ROT_180);
        move(src, right, s, 73, 14, 88, 19, 14, 14, ROT_180);
        move(src, right, s, 14, 14, 29, 19, 43, 14, ROT_180);
        move(src, right, s, 44, 19, 59, 33, 14, 19, FLIP_V);
        move(src, right, s, 14, 33, 29, 43, 43, 33, ROT_180);
        move(src, right, s, 0, 33, 14, 43, 0, 33, ROT_180);
        move(src, right, s, 73, 33, 88, 43, 14, 33, ROT_180);
        move(src, right, s, 3, 0, 4, 1, 1, 0, COPY);
        move(src, right, s, 1, 0, 2, 1, 2, 0, COPY);
        move(src, right, s, 0, 1, 1, 5, 0, 1, FLIP_V);
        move(src, right, s, 5, 1, 6, 5, 1, 1, FLIP_V);
        move(src, right, s, 1, 1, 2, 5, 3, 1, FLIP_V);
        ImageOps.write(right, chestDir.resolve(name + "_right.png"));
    }

    /** Copy a rectangle; mode FLIP_V = flip vertically, ROT_180 = rotate 180. */
    private static void move(BufferedImage src, BufferedImage dst, double s,
                             int x1, int y1, int x2, int y2, int dx, int dy, int mode) {
        // Width and height come from the difference of the scaled corners rather than a scaled
        // size, so neighbouring rectangles still meet at fractional scales: at s=1.5, x1=3 and
        // x2=5 give sx=4 and w=7-4=3.
        int sx = (int) (x1 * s);
        int sy = (int) (y1 * s);
        int w = (int) (x2 * s) - sx;
        int h = (int) (y2 * s) - sy;
        BufferedImage part = ImageOps.crop(src, sx, sy, w, h);
        // Any other mode, such as COPY, copies without transforming.
        if (mode == FLIP_V) part = ImageOps.flipY(part);
        else if (mode == ROT_180) part = ImageOps.rotate180(part);
        // The part is drawn at its own size with its top-left at the scaled destination point.
        ImageOps.blit(part, 0, 0, w, h, dst, (int) (dx * s), (int) (dy * s));
    }
}
