/*
 * Checks how game versions compare, how they map to and from pack formats, and how pack metadata
 * is read, both from a VelnoRio section and from a plain pack.mcmeta in a folder or a zip.
 */
package dev.velnorio.core.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.velnorio.TestFiles;
import dev.velnorio.core.pack.ViaPackMeta;
import dev.velnorio.core.source.PackSource;
import dev.velnorio.core.source.PackSources;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Game version order, the pack format table and the VelnoRio pack metadata. */
class VersionsAndMetaTest {

    @Test
    void versionsCompareSegmentBySegment() {
        // Segments compare as numbers, so 9 < 10 puts 1.9 first, even though "1.9" sorts after
        // "1.10" as text.
        assertTrue(GameVersion.of("1.9").isBefore(GameVersion.of("1.10")));
        assertEquals(GameVersion.of("1.13"), GameVersion.of("1.13.0"));
        assertTrue(GameVersion.of("1.20.3").isAtLeast(GameVersion.of("1.20")));
        // A segment that is not a number is rejected.
        assertThrows(IllegalArgumentException.class, () -> GameVersion.of("1.x"));
    }

    @Test
    void packFormatsMapBothWays() {
        // Each formatFor case is looked up in the format table: 1.12.2 gives 3 and 1.21.4 gives
        // 46.
        assertEquals(3, PackFormats.formatFor(GameVersion.of("1.12.2")));
        assertEquals(46, PackFormats.formatFor(GameVersion.of("1.21.4")));
        // 1.5 still maps to format 1.
        assertEquals(1, PackFormats.formatFor(GameVersion.of("1.5")));
        // versionFor gives the version that introduced a format, such as 1.21 for 34 and 1.19 for
        // 11.
        assertEquals(GameVersion.of("1.21"), PackFormats.versionFor(34));
        assertEquals(GameVersion.of("1.19"), PackFormats.versionFor(11));
        // Format 0 still resolves, here to 1.6.1.
        assertEquals(GameVersion.of("1.6.1"), PackFormats.versionFor(0));
        // A string that holds a whole number is read as a pack format (15 gives 1.20); any other
        // string is read as a version.
        assertEquals(GameVersion.of("1.20"), PackFormats.resolveVersion(new JsonPrimitive("15")));
        assertEquals(GameVersion.of("1.20.3"), PackFormats.resolveVersion(new JsonPrimitive("1.20.3")));
    }

    @Test
    void viaPackMetaReadsItsSectionAndGatesOverlays() {
        // Here "format" is a version string, the description is a text component, and one overlay
        // gate is a pack format while the other is a version.
        ViaPackMeta meta = ViaPackMeta.parse(JsonParser.parseString("{\"velnorio\":{\"format\":\"1.20.3\","
                + "\"description\":{\"text\":\"A\",\"extra\":[\"B\"]},\"author\":\"Notch\",\"skinHead\":\"jeb_\","
                + "\"overlays\":[{\"directory\":\"new\",\"min_version\":34},{\"directory\":\"old\",\"max_version\":\"1.20\"}]}}")
                .getAsJsonObject());
        assertEquals(GameVersion.of("1.20.3"), meta.sourceVersion());
        // The description flattens its text and its extra parts in order: "A" then "B".
        assertEquals("AB", meta.description());
        assertEquals("jeb_", meta.skinHead());
        ViaPackMeta.Overlay newer = meta.overlays().get(0);
        ViaPackMeta.Overlay older = meta.overlays().get(1);
        // min_version 34 resolves to 1.21 and includes it, so 1.20.6 is below it.
        assertTrue(newer.appliesTo(GameVersion.of("1.21")));
        assertFalse(newer.appliesTo(GameVersion.of("1.20.6")));
        // max_version includes its own version, so 1.20 passes and 1.20.1 does not.
        assertTrue(older.appliesTo(GameVersion.of("1.20")));
        assertFalse(older.appliesTo(GameVersion.of("1.20.1")));

        // With no velnorio section, keys are read from the top level, and the author stands in for
        // a missing skinHead.
        ViaPackMeta topLevel = ViaPackMeta.parse(JsonParser.parseString("{\"author\":\"Notch\"}").getAsJsonObject());
        assertEquals("Notch", topLevel.skinHead());
        assertNull(topLevel.description());
        // With no format, the source version is the one for the largest possible format.
        assertEquals(PackFormats.versionFor(Integer.MAX_VALUE), topLevel.sourceVersion());
    }

    @Test
    void plainPacksAreReadFromPackMcmetaInFoldersAndZips(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("plain");
        // pack_format 3 resolves to 1.11 as the source version.
        TestFiles.write(folder.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":3}}");
        Path zip = TestFiles.zip(folder, dir.resolve("plain.zip"));
        // The same checks run on the folder and on a zip of it, so both sources must agree.
        for (Path path : new Path[] {folder, zip}) {
            assertTrue(PackSources.looksLikePack(path));
            try (PackSource source = PackSources.open(path)) {
                assertFalse(ViaPackMeta.isViaPack(source));
                assertEquals(GameVersion.of("1.11"), ViaPackMeta.read(source).sourceVersion());
                // Paths are relative to the pack root in both kinds of source.
                assertEquals(java.util.List.of("pack.mcmeta"), source.paths());
            }
        }
        // The pack.mcmeta file on its own is not taken for a pack.
        assertFalse(PackSources.looksLikePack(folder.resolve("pack.mcmeta")));
    }
}
