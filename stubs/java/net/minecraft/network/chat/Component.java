package net.minecraft.network.chat;

/** Stand-in for Minecraft's Component: a piece of display text. */
public interface Component {
    String getString();

    /**
     * Returns a bare lambda, where Minecraft returns a MutableComponent.
     */
    static Component literal(String text) {
        return () -> text;
    }
}
