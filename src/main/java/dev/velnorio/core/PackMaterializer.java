package dev.velnorio.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.velnorio.core.convert.ConversionContext;
import dev.velnorio.core.convert.ConversionLog;
import dev.velnorio.core.convert.ConverterChain;
import dev.velnorio.core.convert.Mappings;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.pack.ViaPackMeta;
import dev.velnorio.core.source.PackSource;
import dev.velnorio.core.util.JsonUtil;
import dev.velnorio.core.util.PackIo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Materialises a pack source into a minecraft-level directory at a concrete
 * target game version:
 * <ol>
 *   <li>copy the pack root ({@code pack.mcmeta}, {@code pack.png},
 *       everything under {@code assets/});</li>
 *   <li>add {@code velnorio/assets/} content over {@code assets/};</li>
 *   <li>apply every matching overlay in declaration order (later overlays win
 *       per file);</li>
 *   <li>write the declared description into {@code pack.mcmeta};</li>
 *   <li>run the converter chain from the source version to the target version.</li>
 * </ol>
 *
 * <p>The result is cached via a marker file keyed on the source fingerprint,
 * the target version and the cache schema.
 */
public final class PackMaterializer {
    private final ConverterChain chain = new ConverterChain();
    private final ConversionLog log;

    public PackMaterializer(ConversionLog log) {
        this.log = log;
    }

    /** True when the output directory already holds this exact materialisation. */
    public boolean isUpToDate(PackSource source, GameVersion target, Path outputDir) {
        // A missing marker means the directory was never finished, because the marker is written
        // only after conversion completes.
        Path marker = outputDir.resolve(VelnoRioCore.CACHE_MARKER);
        if (!Files.isRegularFile(marker)) {
            return false;
        }
        try {
            JsonObject cached = JsonUtil.readObject(marker);
            // All three keys must be present and equal; a change to the source, the target or
            // CACHE_SCHEMA forces a rebuild.
            return cached.has("fingerprint")
                    && cached.get("fingerprint").getAsString().equals(source.fingerprint())
                    && cached.has("target")
                    && cached.get("target").getAsString().equals(target.toString())
                    && cached.has("schema")
                    && cached.get("schema").getAsInt() == VelnoRioCore.CACHE_SCHEMA;
        } catch (IOException | RuntimeException e) {
            // An unreadable or malformed marker counts as stale rather than failing, so the caller
            // simply rebuilds.
            return false;
        }
    }

    /** Builds the materialised pack in {@code outputDir} (replacing its content). */
    public void materialize(PackSource source, GameVersion target, Path outputDir) throws IOException {
        ViaPackMeta meta = ViaPackMeta.read(source);
        GameVersion from = meta.sourceVersion();
        log.info("Materializing pack '" + source.name() + "' (" + from + " -> " + target + ")");

        // Deleting the tree first keeps stale files and any earlier marker from surviving a
        // partial rebuild.
        PackIo.deleteTree(outputDir);
        Files.createDirectories(outputDir);

        List<String> paths = source.paths();
        // The velnorio/assets step below runs only for packs in the VelnoRio layout.
        boolean viaLayout = ViaPackMeta.isViaPack(source);

        // 1. Vanilla pack root: pack.mcmeta, pack.png and assets/.
        for (String path : paths) {
            boolean keep = path.equals("pack.mcmeta") || path.equals("pack.png")
                    || path.startsWith("assets/");
            if (keep) {
                extract(source, path, resolveInside(outputDir, path));
            }
        }

        // 2. VelnoRio layout: velnorio/assets/ over assets/.
        if (viaLayout) {
            String prefix = VelnoRioCore.VELNORIO_ASSETS + "/";
            for (String path : paths) {
                if (path.startsWith(prefix)) {
                    // This is extracted after step 1, so a file here replaces the vanilla assets
                    // file with the same relative path.
                    extract(source, path, resolveInside(outputDir, "assets/" + path.substring(prefix.length())));
                }
            }
        }

        // 3. Overlays in declaration order (later wins), each gated on the
        //    target version.
        for (ViaPackMeta.Overlay overlay : meta.overlays()) {
            // Overlays that do not apply are skipped entirely; the ones that apply copy in
            // declaration order, so a later overlay replaces an earlier one's file.
            if (!overlay.appliesTo(target)) {
                continue;
            }
            String prefix = VelnoRioCore.VELNORIO_OVERLAYS + "/" + overlay.directory + "/";
            for (String path : paths) {
                if (path.startsWith(prefix)) {
                    // The overlay prefix is stripped, so "velnorio/overlays/x/assets/a.png" lands
                    // at "assets/a.png" in the output.
                    extract(source, path, resolveInside(outputDir, path.substring(prefix.length())));
                }
            }
        }

        // 4. pack.mcmeta: declared description overrides the vanilla pack's.
        if (meta.description() != null) {
            Path metaPath = outputDir.resolve("pack.mcmeta");
            // A pack with no pack.mcmeta gets a new one holding only the description.
            JsonObject root = Files.exists(metaPath) ? JsonUtil.readObject(metaPath) : new JsonObject();
            // A "pack" value that is missing or not an object is replaced by a fresh object.
            JsonObject pack = root.has("pack") && root.get("pack").isJsonObject()
                    ? root.getAsJsonObject("pack") : new JsonObject();
            pack.add("description", new JsonPrimitive(meta.description()));
            root.add("pack", pack);
            JsonUtil.writeObject(metaPath, root);
        }

        // 5. Conversion from the source version to the target version.
        ConversionContext context = new ConversionContext(
                from, target, outputDir, Mappings.instance(), log);
        // Conversion runs after all layering, so converters see the merged pack and the overlays
        // stay in source-version form.
        chain.run(context);

        // 6. Cache marker.
        JsonObject marker = new JsonObject();
        marker.add("fingerprint", new JsonPrimitive(source.fingerprint()));
        marker.add("target", new JsonPrimitive(target.toString()));
        marker.add("schema", new JsonPrimitive(VelnoRioCore.CACHE_SCHEMA));
        // The marker is written last; if any earlier step throws, no marker exists and isUpToDate
        // reports stale.
        JsonUtil.writeObject(outputDir.resolve(VelnoRioCore.CACHE_MARKER), marker);
    }

    /**
     * Resolves an entry path under the output root and rejects any path that escapes it, such as
     * "../x", as well as one naming the root itself.
     */
    private static Path resolveInside(Path base, String relative) throws IOException {
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(relative).normalize();
        // Both paths are normalised and absolute, so the check compares real path segments and
        // "a/../../b" is caught.
        if (!resolved.startsWith(root) || resolved.equals(root)) {
            throw new IOException("Pack entry outside the output directory: " + relative);
        }
        return resolved;
    }

    private static void extract(PackSource source, String path, Path destination) throws IOException {
        // Parent directories are created on demand because entries may arrive without separate
        // directory entries.
        Files.createDirectories(destination.getParent());
        try (InputStream in = source.open(path)) {
            // An existing file is overwritten, which is how later layers win.
            Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
