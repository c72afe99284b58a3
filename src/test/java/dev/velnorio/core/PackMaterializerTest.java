/*
 * Checks that materializing a zip whose entry name climbs out of the output folder fails with an
 * IOException and writes nothing outside that folder. It also checks that the failure leaves
 * nothing isUpToDate would accept.
 */
package dev.velnorio.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.velnorio.core.convert.ConversionLog;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.source.PackSource;
import dev.velnorio.core.source.PackSources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackMaterializerTest {
    @Test
    void anEntryOutsideTheOutputFolderStopsTheBuildWithoutAMarker(@TempDir Path dir) throws Exception {
        Path zip = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pack.mcmeta"));
            out.write("{\"pack\":{\"pack_format\":3}}".getBytes());
            // Resolved under cache/evil.zip, this name normalizes to cache/escaped.txt: assets/..
            // cancels out, and the second .. steps out of evil.zip.
            out.putNextEntry(new ZipEntry("assets/../../escaped.txt"));
            out.write("outside".getBytes());
        }
        ConversionLog quiet = new ConversionLog() {
            @Override public void info(String message) {}

            @Override public void warn(String message, Throwable error) {}
        };
        PackMaterializer materializer = new PackMaterializer(quiet);
        Path output = dir.resolve("cache/evil.zip");
        try (PackSource source = PackSources.open(zip)) {
            assertThrows(IOException.class, () -> materializer.materialize(source, GameVersion.of("1.21.4"), output));
            assertFalse(Files.exists(dir.resolve("cache/escaped.txt")));
            // After the failed build, isUpToDate must still be false, so a later call does not
            // take the failed output as current.
            assertFalse(materializer.isUpToDate(source, GameVersion.of("1.21.4"), output));
        }
    }
}
