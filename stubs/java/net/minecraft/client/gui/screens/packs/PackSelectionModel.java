package net.minecraft.client.gui.screens.packs;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's PackSelectionModel: only its entry type. */
public class PackSelectionModel {
    /** One pack as the pack screen lists it. */
    public interface Entry {
        String getId();

        Component getTitle();

        Component getDescription();
    }
}
