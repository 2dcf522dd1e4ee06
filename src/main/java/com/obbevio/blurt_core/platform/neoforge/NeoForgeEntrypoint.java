/*
 * The mod constructor, which NeoForge calls with the mod bus, container and side. The common
 * platform gets the mod bus before BlurtCore sets up, so its registration calls can add listeners.
 * The client platform is bootstrapped before client init, and only on the client.
 */
package com.obbevio.blurt_core.platform.neoforge;

import com.obbevio.blurt_core.BlurtCore;
import com.obbevio.blurt_core.client.BlurtCoreClient;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod("blurt_core")
public class NeoForgeEntrypoint {

    public NeoForgeEntrypoint(IEventBus modBus, ModContainer container, Dist dist) {
        NeoForgePlatform.bootstrap(modBus);

        BlurtCore.records();
        BlurtCore.init();

        if (dist.isClient()) {
            NeoForgeClientPlatform.bootstrap(modBus, container);
            BlurtCoreClient.init();
        }
    }
}
