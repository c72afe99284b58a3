package dev.velnorio.core.source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/** Opens the pack behind a path of the resourcepacks folder: an unpacked folder or a .zip file. */
public final class PackSources {
    private PackSources() {}

    /**
     * True for any folder, or for a regular file whose name ends in .zip in any letter case.
     */
    public static boolean looksLikePack(Path path) {
        return Files.isDirectory(path) || (Files.isRegularFile(path)
                && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip"));
    }

    /**
     * Anything that is not a folder is opened as a zip, so callers check looksLikePack first.
     */
    public static PackSource open(Path path) throws IOException {
        return Files.isDirectory(path) ? new DirectoryPackSource(path) : new ZipPackSource(path);
    }
}
