package dev.velnorio.fabric;

import dev.velnorio.core.PackMaterializer;
import dev.velnorio.core.format.GameVersion;
import dev.velnorio.core.format.PackFormats;
import dev.velnorio.core.pack.ViaPackMeta;
import dev.velnorio.core.source.Fingerprints;
import dev.velnorio.core.source.PackSource;
import dev.velnorio.core.source.PackSources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Glue layer: wires the loader-independent core to Fabric's file system and caching.
 */
public final class VelnoRioService {

    /**
     * Created lazily by init() or get(); at most one instance, since init() is synchronized and
     * returns early once it exists.
     */
    private static VelnoRioService instance;

    private final GameVersion gameVersion;
    private final VelnoRioConfig config;
    private final PackMaterializer materializer = new PackMaterializer(Log.asConversionLog());
    private final SkinHeads skinHeads;

    /** In-memory memo of decisions already made this session (file name -> result). */
    private final Map<String, CachedResult> sessionCache = new HashMap<>();

    /** Memo of list-screen metadata (description override / skin head), keyed by file name. */
    private final Map<String, ViaListInfo> listInfoCache = new HashMap<>();

    /**
     * A null converted path is cached too, so a pack already judged fine as-is is not reopened
     * while its fingerprint holds.
     */
    private record CachedResult(String fingerprint, Path converted) {}

    private record ViaListInfo(String fingerprint, boolean viaPack, String description,
                               String author, String skinHead) {}

    private VelnoRioService(GameVersion gameVersion, VelnoRioConfig config) {
        this.gameVersion = gameVersion;
        this.config = config;
        this.skinHeads = new SkinHeads(FabricLoader.getInstance().getGameDir().resolve("velnorio").resolve("heads"));
    }

    public static synchronized void init() {
        if (instance != null) return;
        GameVersion gameVersion = detectGameVersion();
        VelnoRioConfig config = VelnoRioConfig.load(FabricLoader.getInstance().getConfigDir().resolve("velnorio.json"));
        instance = new VelnoRioService(gameVersion, config);
        Log.info("VelnoRio active on Minecraft " + gameVersion + " (pack format " + PackFormats.formatFor(gameVersion) + ")");
    }

    public static VelnoRioService get() {
        if (instance == null) init();
        return instance;
    }

    public GameVersion gameVersion() {
        return gameVersion;
    }

    public boolean forceCompatible() {
        return config.unlockAllPacks;
    }

    /* ---------------- list screen ---------------- */

    /** True if this pack's metadata marks it as a VelnoRio pack. */
    public synchronized boolean isViaPack(String profileName) {
        ViaListInfo info = listInfo(profileName);
        return info != null && info.viaPack;
    }

    /**
     * Text to show in place of the entry's description: an explicit {@code description} wins,
     * otherwise {@code "by   <author or skin head>"}. {@code null} when none is set.
     */
    public synchronized String listDescription(String profileName) {
        ViaListInfo info = listInfo(profileName);
        if (info == null) return null;
        if (info.description != null) return info.description;
        if (info.author == null && info.skinHead == null) return null;
        String name = info.author != null ? info.author : info.skinHead;
        return HEAD_LINE_PREFIX + HEAD_GAP + name;
    }

    /** Literal prefix the default description line takes; the head sits right after it. */
    public static final String HEAD_LINE_PREFIX = "by";
    private static final String HEAD_GAP = "   ";

    /** Pixels between the prefix and a player head. */
    public static final int HEAD_MARGIN = 2;

    /** Player-name token to render as a 2D head, or {@code null}. Only applies when no explicit
     *  description replaces the default line. */
    public synchronized String headPlayerName(String profileName) {
        ViaListInfo info = listInfo(profileName);
        if (info == null || info.description != null) return null;
        String name = info.skinHead != null ? info.skinHead : info.author;
        return name == null ? null : SkinHeads.resolvePlayerName(name);
    }

    /** ARGB head pixels for the pack's player head, or {@code null}. */
    public synchronized int[] headPixels(String profileName) {
        String name = headPlayerName(profileName);
        return name == null ? null : skinHeads.pixels(name);
    }

    /**
     * Returns null for anything that is not a readable pack file directly in the resourcepacks
     * folder; read failures are logged and yield null rather than propagating to the list screen.
     */
    private ViaListInfo listInfo(String profileName) {
        String fileName = fileNameOf(profileName);
        if (fileName == null) return null;
        Path source = resourcePacksDir().resolve(fileName);
        if (!PackSources.looksLikePack(source)) return null;
        try {
            String fp = Fingerprints.of(source);
            ViaListInfo cached = listInfoCache.get(fileName);
            // A changed fingerprint means the file changed on disk, so the stale entry is re-read
            // and overwritten.
            if (cached != null && cached.fingerprint.equals(fp)) return cached;
            try (PackSource pack = PackSources.open(source)) {
                boolean via = ViaPackMeta.isViaPack(pack);
                String description = null;
                String author = null;
                String skinHead = null;
                if (via) {
                    ViaPackMeta meta = ViaPackMeta.read(pack);
                    description = meta.description();
                    author = meta.author();
                    skinHead = meta.skinHead();
                }
                ViaListInfo info = new ViaListInfo(fp, via, description, author, skinHead);
                listInfoCache.put(fileName, info);
                return info;
            }
        } catch (IOException | RuntimeException e) {
            Log.warn("Could not read VelnoRio list metadata for " + fileName, e);
            return null;
        }
    }

    /**
     * Strips the "file/" profile prefix and rejects empty names or any separator, so the resolved
     * path cannot leave the resourcepacks folder; e.g. "file/a/b.zip" gives null.
     */
    private static String fileNameOf(String profileName) {
        if (profileName == null) return null;
        String fileName = profileName.startsWith("file/")
                ? profileName.substring("file/".length())
                : profileName;
        return (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")) ? null : fileName;
    }

    /* ---------------- loading ---------------- */

    /**
     * Returns a path Minecraft should load in place of the given pack, or {@code null} to load
     * the original file unmodified. Cheap after the first call for a given pack + game version.
     *
     * <p>A pack is converted either because it is a merged VelnoRio pack, or - when
     * {@code convertRegularPacks} is enabled - because it is a plain pack for a different format.
     */
    public synchronized Path replacementFor(String profileName) {
        String fileName = fileNameOf(profileName);
        if (fileName == null) return null;
        Path source = resourcePacksDir().resolve(fileName);
        if (!PackSources.looksLikePack(source)) return null;
        try {
            String fingerprint = Fingerprints.of(source);
            CachedResult cached = sessionCache.get(fileName);
            // Even with a matching fingerprint, a cached folder that has since been deleted falls
            // through to a fresh conversion below.
            if (cached != null && cached.fingerprint.equals(fingerprint)) {
                // Null means "original is fine"; a substituted folder must still exist.
                if (cached.converted == null || Files.isDirectory(cached.converted)) {
                    return cached.converted;
                }
            }
            Path result = convertIfNeeded(fileName, source);
            sessionCache.put(fileName, new CachedResult(fingerprint, result));
            return result;
        } catch (IOException | RuntimeException e) {
            Log.warn("Failed to convert pack " + fileName + "; using it unmodified", e);
            return null;
        }
    }

    /**
     * Returns null to keep the original file, otherwise the cache folder holding the converted
     * copy.
     */
    private Path convertIfNeeded(String fileName, Path sourcePath) throws IOException {
        Path output = cacheDirFor(fileName);
        try (PackSource source = PackSources.open(sourcePath)) {
            boolean viaPack = ViaPackMeta.isViaPack(source);
            if (!viaPack) {
                // Regular pack: only rewrite the format fields when asked to, and only when the
                // declared version actually disagrees with the running game.
                if (!config.convertRegularPacks) return null;
                ViaPackMeta meta = ViaPackMeta.read(source);
                if (PackFormats.formatFor(meta.sourceVersion())
                        == PackFormats.formatFor(gameVersion)) {
                    return null;
                }
            }
            // Skips rewriting when the output already matches this source and game version, which
            // keeps repeat loads cheap.
            if (!materializer.isUpToDate(source, gameVersion, output)) {
                materializer.materialize(source, gameVersion, output);
            }
            return output;
        }
    }

    public Path resourcePacksDir() {
        return FabricLoader.getInstance().getGameDir().resolve("resourcepacks");
    }

    /**
     * Keeps every char in [a-z0-9.-] and writes any other as '_' and its four hex digits, e.g.
     * "My Pack!.zip" becomes "_004dy_0020pack_0021.zip"; distinct names therefore get distinct
     * cache folders, also where the file system ignores case.
     */
    private Path cacheDirFor(String fileName) {
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            safe.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                    ? String.valueOf(c) : String.format("_%04x", (int) c));
        }
        return FabricLoader.getInstance().getGameDir().resolve("velnorio").resolve("cache").resolve(safe.toString());
    }

    private static GameVersion detectGameVersion() {
        String raw = FabricLoader.getInstance().getModContainer("minecraft")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
        // Keep only the leading digit/dot run, so "1.21.4-rc1" reduces to "1.21.4".
        StringBuilder version = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (!(Character.isDigit(c) || c == '.')) break;
            version.append(c);
        }
        // An empty or unparsable prefix falls back to the version declared in this mod's own
        // metadata.
        try {
            return GameVersion.of(version.toString());
        } catch (IllegalArgumentException e) {
            String fallback = FabricLoader.getInstance().getModContainer("velnorio")
                    .orElseThrow().getMetadata().getCustomValue("velnorio:game_version").getAsString();
            Log.warn("Could not parse game version '" + raw + "', assuming " + fallback, null);
            return GameVersion.of(fallback);
        }
    }
}
