/*
 * Exposes a pack stored as a plain folder through the PackSource interface, resolving every
 * requested path against the root folder. Paths are reported relative to the root with forward
 * slashes, so they match the form callers pass back to contains and open.
 */
package dev.velnorio.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryPackSource implements PackSource {

    private final Path root;

    public DirectoryPackSource(Path root) {
        this.root = root;
    }

    @Override
    public String name() {
        // The folder's own name, e.g. "MyPack" for a root of packs/MyPack.
        return root.getFileName().toString();
    }

    @Override
    public List<String> paths() throws IOException {
        // Only files are listed; visitFile is not called for directories, so empty folders produce
        // no entries.
        List<String> result = new ArrayList<String>();
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                result.add(relative(file));
                return FileVisitResult.CONTINUE;
            }
        });
        return result;
    }

    @Override
    public boolean contains(String path) {
        // A directory at that path counts as absent.
        return Files.isRegularFile(root.resolve(path));
    }

    @Override
    public InputStream open(String path) throws IOException {
        return Files.newInputStream(root.resolve(path));
    }

    @Override
    public String fingerprint() throws IOException {
        return Fingerprints.of(root);
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    private String relative(Path file) {
        // Backslashes are replaced so Windows paths such as textures\a.png become textures/a.png.
        return root.relativize(file).toString().replace('\\', '/');
    }
}
