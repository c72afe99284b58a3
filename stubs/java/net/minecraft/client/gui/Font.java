package net.minecraft.client.gui;

/** Stand-in for Minecraft's Font: a fixed advance of six pixels a character. */
public class Font {
    public static final int ADVANCE = 6;

    public int width(String text) {
        // Every character is six pixels wide here, unlike Minecraft, where width depends on each
        // glyph.
        return text.length() * ADVANCE;
    }
}
