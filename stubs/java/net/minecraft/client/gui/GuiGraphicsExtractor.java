package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's GuiGraphicsExtractor: records the rectangles filled in one frame. */
public class GuiGraphicsExtractor {
    private final List<int[]> fills = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new int[] {x1, y1, x2, y2, argb});
    }

    /** Each fill as {x1, y1, x2, y2, argb}. */
    public List<int[]> fills() {
        return fills;
    }
}
