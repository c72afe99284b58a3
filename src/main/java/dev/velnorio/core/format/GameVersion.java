package dev.velnorio.core.format;

import java.util.Arrays;

/**
 * An immutable, comparable game version such as {@code 1.20.3}.
 *
 * <p>Versions are compared segment by segment as integers, so {@code 1.9} &lt; {@code 1.10}
 * (a lexicographic comparison would get this wrong). Missing segments default to zero, so
 * {@code 1.13} equals {@code 1.13.0}.
 */
public final class GameVersion implements Comparable<GameVersion> {

    public static final GameVersion V1_9 = of("1.9");
    public static final GameVersion V1_11 = of("1.11");
    public static final GameVersion V1_12_2 = of("1.12.2");
    public static final GameVersion V1_13 = of("1.13");
    public static final GameVersion V1_14 = of("1.14");
    public static final GameVersion V1_15 = of("1.15");
    public static final GameVersion V1_16 = of("1.16");
    public static final GameVersion V1_17 = of("1.17");
    public static final GameVersion V1_19 = of("1.19");
    public static final GameVersion V1_19_3 = of("1.19.3");
    public static final GameVersion V1_20_3 = of("1.20.3");

    private final int[] parts;
    private final String raw;

    private GameVersion(final String raw, final int[] parts) {
        this.raw = raw;
        this.parts = parts;
    }

    /** Parses a dotted version, padding missing segments with zero. */
    public static GameVersion of(final String version) {
        // The trimmed text is kept as the display form, so "1.13" and "1.13.0" print differently
        // but compare equal.
        final String cleaned = version.trim();
        final String[] tokens = cleaned.split("\\.");
        final int[] parts = new int[3];
        for (int i = 0; i < 3; i++) {
            if (i < tokens.length) {
                try {
                    // A non-numeric segment such as "1.x" throws IllegalArgumentException; so does
                    // an empty segment, as in "1..2".
                    parts[i] = Integer.parseInt(tokens[i].trim());
                } catch (final NumberFormatException e) {
                    throw new IllegalArgumentException("Unparseable game version: " + version);
                }
            }
        }
        return new GameVersion(cleaned, parts);
    }

    /** Whether this version is at least the other. */
    public boolean isAtLeast(final GameVersion other) {
        return this.compareTo(other) >= 0;
    }

    /** Whether this version is strictly before the other. */
    public boolean isBefore(final GameVersion other) {
        return this.compareTo(other) < 0;
    }

    @Override
    public int compareTo(final GameVersion o) {
        for (int i = 0; i < 3; i++) {
            final int c = Integer.compare(this.parts[i], o.parts[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality uses the parsed segments, not the raw text, which keeps it consistent with
        // compareTo and hashCode.
        return o instanceof GameVersion && this.compareTo((GameVersion) o) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.parts);
    }

    @Override
    public String toString() {
        return this.raw;
    }
}
