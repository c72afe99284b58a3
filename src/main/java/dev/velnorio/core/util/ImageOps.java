/*
 * Reads, writes and reshapes textures as TYPE_INT_ARGB images, moving pixels one by one with
 * getRGB and setRGB. Each copy, crop, rotation and flip builds a new blank image and fills it, so
 * the input stays unchanged; grayscale alone edits in place. Region copies skip any pixel that
 * falls outside either image, which leaves such parts of the result transparent.
 */
package dev.velnorio.core.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Pixel operations on ARGB textures. Regions that run past an image's edge are clipped. */
public final class ImageOps {
    private ImageOps() {}

    /** Reads an image as an ARGB copy, whatever the file's own colour model. */
    public static BufferedImage read(Path file) throws IOException {
        BufferedImage image = ImageIO.read(file.toFile());
        if (image == null) {
            throw new IOException("Not a readable image: " + file);
        }
        // Cropping to the full size converts the file's own colour model into ARGB, since each
        // pixel goes through getRGB into a fresh blank image.
        return crop(image, 0, 0, image.getWidth(), image.getHeight());
    }

    /** Writes a PNG, creating the parent folders. */
    public static void write(BufferedImage image, Path file) throws IOException {
        // The absolute path is used so that a bare file name, whose own parent is null, still
        // yields a folder to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // ImageIO.write reports a missing writer by returning false rather than throwing.
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("No PNG writer for " + file);
        }
    }

    /** A fully transparent ARGB image. */
    public static BufferedImage blank(int width, int height) {
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** An independent ARGB copy of a region. */
    public static BufferedImage crop(BufferedImage image, int x, int y, int width, int height) {
        BufferedImage out = blank(width, height);
        blit(image, x, y, width, height, out, 0, 0);
        return out;
    }

    /** Copies a region's pixels, alpha included, over what {@code dst} holds at (dx, dy). */
    public static void blit(BufferedImage src, int sx, int sy, int width, int height,
                            BufferedImage dst, int dx, int dy) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Both ends are checked per pixel, so a region hanging off either image is clipped
                // rather than failing. setRGB replaces the pixel, so a transparent source pixel
                // clears what was there.
                if (inside(src, sx + x, sy + y) && inside(dst, dx + x, dy + y)) {
                    dst.setRGB(dx + x, dy + y, src.getRGB(sx + x, sy + y));
                }
            }
        }
    }

    public static void clearRegion(BufferedImage image, int x, int y, int width, int height) {
        // This relies on blit overwriting rather than blending: copying transparent pixels sets
        // the whole region to alpha 0.
        blit(blank(width, height), 0, 0, width, height, image, x, y);
    }

    public static boolean isFullyTransparent(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Only the alpha byte counts. A zero-size image has no pixels and returns true.
                if ((image.getRGB(x, y) >>> 24) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Rotates a quarter turn clockwise. */
    public static BufferedImage rotate90(BufferedImage image) {
        int h = image.getHeight();
        // The output is h wide and w tall, and source (x, y) lands at (h - 1 - y, x). On a 16x64
        // image the top-left pixel goes to (63, 0), the top-right corner.
        return moved(image, h, image.getWidth(), (out, x, y, argb) -> out.setRGB(h - 1 - y, x, argb));
    }

    public static BufferedImage rotate180(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        return moved(image, w, h, (out, x, y, argb) -> out.setRGB(w - 1 - x, h - 1 - y, argb));
    }

    /** Rotates three quarter turns clockwise. */
    public static BufferedImage rotate270(BufferedImage image) {
        int w = image.getWidth();
        // Source (x, y) lands at (y, w - 1 - x), so the top-left pixel ends at the bottom-left.
        return moved(image, image.getHeight(), w, (out, x, y, argb) -> out.setRGB(y, w - 1 - x, argb));
    }

    /** Mirrors left to right. */
    public static BufferedImage flipX(BufferedImage image) {
        int w = image.getWidth();
        return moved(image, w, image.getHeight(), (out, x, y, argb) -> out.setRGB(w - 1 - x, y, argb));
    }

    /** Turns upside down. */
    public static BufferedImage flipY(BufferedImage image) {
        int h = image.getHeight();
        return moved(image, image.getWidth(), h, (out, x, y, argb) -> out.setRGB(x, h - 1 - y, argb));
    }

    /** Turns every pixel into its luminance grey, in place; alpha is kept. */
    public static void grayscale(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // The weights add up to 1, so grey stays in 0..255. For 0xFF996633, 0.299*153 +
                // 0.587*102 + 0.114*51 = 111.435, which rounds to 111 and gives 0xFF6F6F6F.
                int grey = (int) Math.round(0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF)
                        + 0.114 * (argb & 0xFF));
                image.setRGB(x, y, (argb & 0xFF000000) | (grey << 16) | (grey << 8) | grey);
            }
        }
    }

    private interface Placement {
        void put(BufferedImage out, int x, int y, int argb);
    }

    /**
     * Walks each source pixel once and lets the placement put it into a blank image of the
     * caller's size; quarter turns pass width and height swapped.
     */
    private static BufferedImage moved(BufferedImage image, int width, int height, Placement placement) {
        BufferedImage out = blank(width, height);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                placement.put(out, x, y, image.getRGB(x, y));
            }
        }
        return out;
    }

    private static boolean inside(BufferedImage image, int x, int y) {
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
    }
}
