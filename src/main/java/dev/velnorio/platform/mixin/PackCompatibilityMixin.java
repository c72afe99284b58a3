package dev.velnorio.platform.mixin;

import dev.velnorio.fabric.VelnoRioService;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lists every pack as compatible when {@code unlockAllPacks} is set, since VelnoRio serves packs
 * of other formats converted to the running game.
 */
@Mixin(Pack.class)
public abstract class PackCompatibilityMixin {

    /** Runs before vanilla; with the setting off the game's own answer stands. */
    @Inject(method = "getCompatibility", at = @At("HEAD"), cancellable = true)
    private void velnorio$unlockAllPacks(CallbackInfoReturnable<PackCompatibility> cir) {
        // Setting a return value cancels the game's own method; leaving it unset lets
        // getCompatibility run as usual. The setting is read on every call.
        if (VelnoRioService.get().forceCompatible()) {
            cir.setReturnValue(PackCompatibility.COMPATIBLE);
        }
    }
}
