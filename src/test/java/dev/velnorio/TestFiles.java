/*
 * Helpers that put test pack content on disk: text files, single-colour or given PNGs, and a zip
 * of a whole folder. Each helper creates the parent folders it needs and returns the written path,
 * and text goes in and out as UTF-8.
 */
package dev.velnorio;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Writes the files test packs are made of. */
public final class TestFiles {
    private TestFiles() {}

    public static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    public static String read(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** A PNG of the given size in one colour. */
    public static Path png(Path file, int width, int height, int argb) throws IOException {
        // TYPE_INT_ARGB keeps the colour's alpha, so transparent and partly transparent fills
        // survive into the PNG.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return png(file, image);
    }

    public static Path png(Path file, BufferedImage image) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    public static BufferedImage image(Path file) throws IOException {
        return ImageIO.read(file.toFile());
    }

    /** Zips every file under {@code folder} into {@code zip}. */
    public static Path zip(Path folder, Path zip) throws IOException {
        Files.createDirectories(zip.getParent());
        // Closing the zip stream writes the archive's central directory, so the file is complete
        // only after the try block ends.
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            // Sorting keeps the entry order the same on every run. Folders themselves get no
            // entries.
            for (Path file : Files.walk(folder).filter(Files::isRegularFile).sorted().toList()) {
                // Entry names use forward slashes whatever the platform separator is, as zip names
                // do.
                zipOut.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zipOut.write(Files.readAllBytes(file));
                zipOut.closeEntry();
            }
        }
        return zip;
    }
}
