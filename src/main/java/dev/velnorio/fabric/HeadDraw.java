/*
 * Draws an 8×8 head image pixel by pixel through a caller-supplied fill callback, with a darkened
 * drop shadow. The shadow pass runs first so the head pass paints over it; swapping them would put
 * the shadow on top.
 */
package dev.velnorio.fabric;

public final class HeadDraw {

    public static final int WIDTH = 8;

    private static final int SHADOW_OFFSET = 1;

    public interface Filler {

        /**
         * Fills the rectangle from (x1, y1) to (x2, y2) with an ARGB colour; each call here covers
         * one pixel.
         */
        void fill(int x1, int y1, int x2, int y2, int argb);
    }

    private HeadDraw() {
    }

    /**
     * pixels must hold at least WIDTH*WIDTH entries in row-major order; null draws nothing, which
     * lets callers pass a head that is still loading.
     */
    public static void draw(int[] pixels, int x, int y, Filler filler) {
        if (pixels == null) {
            return;
        }
        for (int row = 0; row < WIDTH; row++) {
            for (int column = 0; column < WIDTH; column++) {
                int argb = pixels[row * WIDTH + column];
                // Fully transparent pixels cast no shadow and are not drawn.
                if ((argb >>> 24) == 0) {
                    continue;
                }
                int sx = x + column + SHADOW_OFFSET;
                int sy = y + row + SHADOW_OFFSET;
                filler.fill(sx, sy, sx + 1, sy + 1, shadowColor(argb));
            }
        }
        for (int row = 0; row < WIDTH; row++) {
            for (int column = 0; column < WIDTH; column++) {
                int argb = pixels[row * WIDTH + column];
                if ((argb >>> 24) == 0) {
                    continue;
                }
                filler.fill(x + column, y + row, x + column + 1, y + row + 1, argb);
            }
        }
    }

    private static int shadowColor(int argb) {
        // Keeps alpha and quarters each colour channel; masking with 0xFC first drops each
        // channel's low two bits so the shift cannot push them into the next channel, e.g.
        // 0xFF808080 becomes 0xFF202020.
        return (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2);
    }
}
