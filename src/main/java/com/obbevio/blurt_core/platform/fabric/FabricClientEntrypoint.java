/*
 * Fabric client entrypoint; all client setup is delegated to BlurtCoreClient.init when Fabric
 * starts the client.
 */
package com.obbevio.blurt_core.platform.fabric;

import com.obbevio.blurt_core.client.BlurtCoreClient;

import net.fabricmc.api.ClientModInitializer;

public class FabricClientEntrypoint implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        BlurtCoreClient.init();
    }
}
