package dev.velnorio.core.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** File tree operations on a working pack directory. */
public final class PackIo {
    private PackIo() {}

    /** Deletes a file or a folder with everything in it; a missing path is fine. */
    public static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        // Files are deleted in visitFile, and each folder only in postVisitDirectory, after its
        // contents, since a non-empty folder cannot be deleted.
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Copies every file under {@code from} to the same relative place under {@code to}. */
    public static void copyTree(Path from, Path to) throws IOException {
        // An empty suffix matches every file. Empty folders are not recreated under to.
        for (Path file : filesWithSuffix(from, "")) {
            // Resolving the relative path as a string lets from and to lie on different file
            // systems.
            Path target = to.resolve(from.relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The folders directly inside {@code dir}, sorted; a missing dir gives none. */
    public static List<Path> subdirectories(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        // Files.list keeps the folder open until the stream closes, hence the try.
        try (Stream<Path> children = Files.list(dir)) {
            return children.filter(Files::isDirectory).sorted().toList();
        }
    }

    /** The files at any depth under {@code dir} whose name ends with the suffix, sorted. */
    public static List<Path> filesWithSuffix(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        // The result is sorted by full path, so the order is the same between runs.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(suffix))
                    .sorted().toList();
        }
    }

    /**
     * Renames the files directly in {@code dir} whose base name (the name less the suffix) the
     * map holds. All renames are decided from the names present before the call, so a chain or a
     * swap inside one table ends right. A missing dir is left alone.
     */
    public static void renameFiles(Path dir, String suffix, Map<String, String> names) throws IOException {
        if (!Files.isDirectory(dir) || names.isEmpty()) {
            return;
        }
        List<Path> parked = new ArrayList<>();
        List<Path> targets = new ArrayList<>();
        // The listing is collected in full before any move, so the temp files created below are
        // never visited.
        try (Stream<Path> children = Files.list(dir)) {
            for (Path file : children.sorted().toList()) {
                String fileName = file.getFileName().toString();
                if (!Files.isRegularFile(file) || !fileName.endsWith(suffix)) {
                    continue;
                }
                // Base name is the name less the suffix. With suffix ".png", "tallgrass.png" looks
                // up "tallgrass".
                String target = names.get(fileName.substring(0, fileName.length() - suffix.length()));
                // A file whose name is already its target is left in place and not parked.
                if (target != null && !(target + suffix).equals(fileName)) {
                    // Parked under a temporary name first, so no rename lands on a file that a
                    // later rename of this call still has to move away.
                    Path temp = Files.createTempFile(dir, "velnorio-", ".rename");
                    Files.move(file, temp, StandardCopyOption.REPLACE_EXISTING);
                    parked.add(temp);
                    targets.add(dir.resolve(target + suffix));
                }
            }
        }
        // Every source has been moved aside by now, so REPLACE_EXISTING only overwrites files this
        // call does not move. In a swap a->b, b->a, both are parked first, then land on the freed
        // names.
        for (int i = 0; i < parked.size(); i++) {
            Files.move(parked.get(i), targets.get(i), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Moves every file of folder {@code from} into {@code to}, keeping what {@code to} already
     * holds (a moved file replaces one of the same name), then removes {@code from}. A missing
     * {@code from} is left alone.
     */
    public static void mergeMove(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        for (Path file : filesWithSuffix(from, "")) {
            Path target = to.resolve(from.relativize(file).toString());
            Files.createDirectories(target.getParent());
            // A same-named file already in to is replaced; files in to with no counterpart stay.
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the now-empty folders of from remain to delete.
        deleteTree(from);
    }
}
