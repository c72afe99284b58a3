package net.minecraft.client;

import net.minecraft.client.gui.Font;

/** Stand-in for Minecraft's client: only its font. */
public class Minecraft {
    public final Font font = new Font();
}
