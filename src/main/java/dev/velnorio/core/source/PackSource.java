/*
 * Read-only view of a pack's files addressed by relative path strings, with a fingerprint for
 * change detection.
 */
package dev.velnorio.core.source;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface PackSource extends Closeable {

    String name();

    List<String> paths() throws IOException;

    boolean contains(String path) throws IOException;

    InputStream open(String path) throws IOException;

    String fingerprint() throws IOException;
}
