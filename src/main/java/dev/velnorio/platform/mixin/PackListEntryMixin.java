/*
 * Restyles VelnoRio entries in the pack selection list and leaves other entries to vanilla. After
 * construction the description widget is capped at one row. During extractContent, the title and
 * description setPosition calls are redirected to center each widget in a 157-pixel column, 5
 * pixels lower. At the tail of extractContent a player head is drawn after the description prefix,
 * at the position that the description redirect stored in two per-entry fields. Every check asks
 * VelnoRioService by pack id, and the service memoizes its answers by file fingerprint.
 */
package dev.velnorio.platform.mixin;

import dev.velnorio.fabric.HeadDraw;
import dev.velnorio.fabric.VelnoRioService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.TransferableSelectionList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Makes VelnoRio entries read top-down: name centered up top, then the author line centered
 * below it. Everything stays vanilla for regular packs by redirecting only the
 * position calls, per entry, when the entry is a ViaPack.
 */
@Mixin(TransferableSelectionList.PackEntry.class)
public abstract class PackListEntryMixin {

    /**
     * Column width both widgets are centered in; wider widgets are clamped to it so the centering
     * offset never goes negative.
     */
    @Unique
    private static final int VELNORIO_TEXT_WIDTH = 157;

    @Shadow
    @Final
    private PackSelectionModel.Entry pack;

    @Shadow
    @Final
    protected Minecraft minecraft;

    @Shadow
    @Final
    private MultiLineTextWidget descriptionWidget;

    /**
     * Integer.MIN_VALUE means no centered description position is known yet, so velnorio$drawHead
     * skips drawing.
     */
    @Unique
    private int velnorio$descX = Integer.MIN_VALUE;

    @Unique
    private int velnorio$descY;

    /** An overflowing description must not wrap onto a second line or overlap the title. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void velnorio$singleLineDescription(CallbackInfo ci) {
        if (!velnorio$isViaEntry()) return;
        descriptionWidget.setMaxRows(1);
    }

    @Redirect(method = "extractContent",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/StringWidget;setPosition(II)V"))
    private void velnorio$centerTitle(StringWidget widget, int x, int y) {
        if (!velnorio$isViaEntry()) {
            widget.setPosition(x, y);
            return;
        }
        int width = Math.min(widget.getWidth(), VELNORIO_TEXT_WIDTH);
        // Example: a 97-pixel title lands at x + (157 - 97) / 2 = x + 30.
        widget.setPosition(x + (VELNORIO_TEXT_WIDTH - width) / 2, y + 5);
    }

    @Redirect(method = "extractContent",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/MultiLineTextWidget;setPosition(II)V"))
    private void velnorio$centerDescription(MultiLineTextWidget widget, int x, int y) {
        if (!velnorio$isViaEntry()) {
            widget.setPosition(x, y);
            // Cleared so the tail hook finds no stored position after a non-VelnoRio pass.
            velnorio$descX = Integer.MIN_VALUE;
            return;
        }
        int width = Math.min(widget.getWidth(), VELNORIO_TEXT_WIDTH);
        velnorio$descX = x + (VELNORIO_TEXT_WIDTH - width) / 2;
        velnorio$descY = y + 5;
        widget.setPosition(velnorio$descX, velnorio$descY);
    }

    /** Draws the player head right after the prefix of the description line. */
    @Inject(method = "extractContent", at = @At("TAIL"))
    private void velnorio$drawHead(GuiGraphicsExtractor context, int mouseX, int mouseY,
                                   boolean hovered, float tickDelta, CallbackInfo ci) {
        if (velnorio$descX == Integer.MIN_VALUE || !velnorio$isViaEntry()) return;
        int[] pixels = VelnoRioService.get().headPixels(pack.getId());
        if (pixels == null) return;

        // "by" plus its margin
        int headX = velnorio$descX + minecraft.font.width(VelnoRioService.HEAD_LINE_PREFIX)
                + VelnoRioService.HEAD_MARGIN;
        // The lambda adapts context.fill to HeadDraw's fill callback, so HeadDraw only deals with
        // rectangles and ARGB colours.
        HeadDraw.draw(pixels, headX, velnorio$descY, (x1, y1, x2, y2, argb) -> context.fill(x1, y1, x2, y2, argb));
    }

    @Unique
    private boolean velnorio$isViaEntry() {
        return VelnoRioService.get().isViaPack(pack.getId());
    }
}
