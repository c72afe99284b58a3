/*
 * Hooks the head of Pack.getDescription and asks VelnoRioService for replacement text keyed by the
 * pack id; a non-null answer short-circuits the vanilla method.
 */
package dev.velnorio.platform.mixin;

import dev.velnorio.fabric.VelnoRioService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the description of VelnoRio entries with the one supplied by {@link VelnoRioService}.
 */
@Mixin(Pack.class)
public abstract class PackDescriptionMixin {

    @Shadow
    public abstract String getId();

    @Inject(method = "getDescription", at = @At("HEAD"), cancellable = true)
    private void velnorio$useViaDescription(CallbackInfoReturnable<Component> cir) {
        String description = VelnoRioService.get().listDescription(getId());
        // Null covers packs that are not VelnoRio packs, unreadable metadata, and packs with no
        // description, author or skin head, so vanilla then builds the description.
        if (description != null) {
            cir.setReturnValue(Component.literal(description));
        }
    }
}
