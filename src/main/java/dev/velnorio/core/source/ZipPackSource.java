/*
 * Serves the entries of a zip archive as pack files through one ZipFile, opened in the constructor
 * and shared by every call. Lookups go by the entry name as stored. paths lists only file entries,
 * and open refuses a name that is missing or names a folder. Closing the source closes the
 * ZipFile, which also closes the streams it handed out, so readers must finish before close.
 */
package dev.velnorio.core.source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Pack backed by a .zip file; the zip stays open until {@link #close()}. */
public final class ZipPackSource implements PackSource {

    private final Path file;
    private final ZipFile zip;

    public ZipPackSource(Path file) throws IOException {
        this.file = file;
        this.zip = new ZipFile(file.toFile());
    }

    @Override
    public String name() {
        return file.getFileName().toString();
    }

    @Override
    public List<String> paths() {
        List<String> result = new ArrayList<>();
        // Names come back unchanged, in the archive's entry order, including any ".." segments.
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                result.add(entry.getName());
            }
        }
        return result;
    }

    @Override
    public boolean contains(String path) {
        ZipEntry entry = zip.getEntry(path);
        return entry != null && !entry.isDirectory();
    }

    @Override
    public InputStream open(String path) throws IOException {
        if (!contains(path)) {
            throw new NoSuchFileException(path, null, "not in " + file);
        }
        return zip.getInputStream(zip.getEntry(path));
    }

    @Override
    public String fingerprint() throws IOException {
        return Fingerprints.of(file);
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
