package net.minecraft.server.packs.repository;

/** Stand-in for Minecraft's PackCompatibility: a pack's format against the game's own. */
public enum PackCompatibility {
    TOO_OLD,
    TOO_NEW,
    COMPATIBLE;

    /**
     * Compares one format, where Minecraft checks a declared format range.
     */
    public static PackCompatibility forFormat(int packFormat, int gameFormat) {
        return packFormat < gameFormat ? TOO_OLD : packFormat > gameFormat ? TOO_NEW : COMPATIBLE;
    }
}
