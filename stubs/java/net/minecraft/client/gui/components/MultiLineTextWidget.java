package net.minecraft.client.gui.components;

import java.util.OptionalInt;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's MultiLineTextWidget: text that wraps, up to an optional row limit. */
public class MultiLineTextWidget extends AbstractWidget {
    private OptionalInt maxRows = OptionalInt.empty();

    public MultiLineTextWidget(Component message, Font font) {
        super(font.width(message.getString()));
    }

    public MultiLineTextWidget setMaxRows(int maxRows) {
        this.maxRows = OptionalInt.of(maxRows);
        return this;
    }

    public OptionalInt getMaxRows() {
        return maxRows;
    }
}
