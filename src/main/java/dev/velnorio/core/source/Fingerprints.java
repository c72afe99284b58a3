/*
 * Builds a cheap change-detection string for a pack on disk from file metadata instead of content.
 * A folder is summarised by its file count and newest modification time; anything else is treated
 * as an archive and summarised by its size and modification time.
 */
package dev.velnorio.core.source;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public final class Fingerprints {

    private Fingerprints() {
    }

    public static String of(Path path) throws IOException {
        if (Files.isDirectory(path)) {
            // One-element arrays let the anonymous visitor update these counters.
            final long[] newest = {0};
            final long[] count = {0};
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    newest[0] = Math.max(newest[0], attrs.lastModifiedTime().toMillis());
                    count[0]++;
                    return FileVisitResult.CONTINUE;
                }
            });
            // E.g. three files whose newest was modified at 1000 ms gives "dir:3:1000"; an empty
            // folder gives "dir:0:0".
            return "dir:" + count[0] + ":" + newest[0];
        }
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        return "zip:" + attributes.size() + ":" + attributes.lastModifiedTime().toMillis();
    }
}
