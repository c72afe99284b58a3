package net.minecraft.client.gui.components;

/** Stand-in for Minecraft's AbstractWidget: a position and a width. */
public abstract class AbstractWidget {
    /**
     * Final here, unlike width in Minecraft's widgets, which setWidth can change.
     */
    private final int width;
    private int x;
    private int y;

    protected AbstractWidget(int width) {
        this.width = width;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }
}
