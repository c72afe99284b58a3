package net.minecraft.client.gui.screens.packs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;

/** Stand-in for Minecraft's TransferableSelectionList: only its pack entry. */
public class TransferableSelectionList {
    /** One row of the pack list: the pack's title and, below it, its description, right of the icon. */
    public static class PackEntry {
        private static final int TEXT_X = 34;

        private final PackSelectionModel.Entry pack;
        protected final Minecraft minecraft;
        private final StringWidget nameWidget;
        private final MultiLineTextWidget descriptionWidget;

        public PackEntry(Minecraft minecraft, PackSelectionModel.Entry pack) {
            this.minecraft = minecraft;
            this.pack = pack;
            this.nameWidget = new StringWidget(pack.getTitle(), minecraft.font);
            this.descriptionWidget = new MultiLineTextWidget(pack.getDescription(), minecraft.font);
        }

        /** Lays the row out and draws it for one frame. */
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            nameWidget.setPosition(TEXT_X, 1);
            descriptionWidget.setPosition(TEXT_X, 12);
        }

        public StringWidget getNameWidget() {
            return nameWidget;
        }

        public MultiLineTextWidget getDescriptionWidget() {
            return descriptionWidget;
        }
    }
}
