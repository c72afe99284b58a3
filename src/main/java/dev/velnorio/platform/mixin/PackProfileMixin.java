/*
 * After Pack.open returns, the pack id goes to VelnoRioService.replacementFor. A non-null folder
 * replaces the vanilla resources with a PathPackResources over that folder, reusing the original
 * location info, while null keeps what open produced.
 */
package dev.velnorio.platform.mixin;

import dev.velnorio.fabric.VelnoRioService;

import java.nio.file.Path;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Substitutes the pack's resources with the converted folder when {@link VelnoRioService}
 * provides one.
 */
@Mixin(Pack.class)
public abstract class PackProfileMixin {

    @Shadow
    @Final
    private PackLocationInfo location;

    @Shadow
    public abstract String getId();

    @Inject(method = "open", at = @At("RETURN"), cancellable = true)
    private void velnorio$substituteConvertedPack(CallbackInfoReturnable<PackResources> cir) {
        // On a cache miss this may convert and write the pack, so the first open can be slow;
        // later calls reuse the fingerprint-keyed session cache.
        Path converted = VelnoRioService.get().replacementFor(getId());
        if (converted != null) {
            cir.setReturnValue(new PathPackResources(location, converted));
        }
    }
}
