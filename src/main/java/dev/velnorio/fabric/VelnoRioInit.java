/*
 * Fabric client entry point that hands all startup work to VelnoRioService.init.
 */
package dev.velnorio.fabric;

import net.fabricmc.api.ClientModInitializer;

public final class VelnoRioInit implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        VelnoRioService.init();
    }
}
