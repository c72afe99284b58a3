package dev.velnorio.core;

/** Shared constants of the cross-version VelnoRio format. */
public final class VelnoRioCore {
    public static final String VELNORIO_DIR = "velnorio";
    public static final String VELNORIO_ASSETS = "velnorio/assets";
    public static final String VELNORIO_OVERLAYS = "velnorio/overlays";
    public static final String META_FILE = "velnorio.mcmeta";
    /**
     * The leading dot keeps the marker name apart from any pack file name used elsewhere in this
     * class.
     */
    public static final String CACHE_MARKER = ".velnorio-cache.json";

    /** Stored in the cache marker; a different value forces re-materialisation. */
    public static final int CACHE_SCHEMA = 3;

    private VelnoRioCore() {}
}
