package net.minecraft.server.packs;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's PackLocationInfo: a pack's id ("file/<name>") and title. */
public record PackLocationInfo(String id, Component title) {
}
