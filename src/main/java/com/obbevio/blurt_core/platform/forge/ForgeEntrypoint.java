package com.obbevio.blurt_core.platform.forge;

import com.obbevio.blurt_core.BlurtCore;
import com.obbevio.blurt_core.client.BlurtCoreClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Forge entrypoint for "blurt_core".
 */
@Mod("blurt_core")
public class ForgeEntrypoint {

    /**
     * ForgePlatform.bootstrap must run first. modEventBus(), which every later registration and
     * ForgeClientPlatform.bootstrap use, throws until the bus is cached.
     */
    public ForgeEntrypoint() {
        // mod-bus discovered and cached.
        ForgePlatform.bootstrap();

        // Common setup first; client setup only on the client.
        BlurtCore.records();
        BlurtCore.init();
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientPlatform.bootstrap();
            BlurtCoreClient.init();
        }
    }
}
