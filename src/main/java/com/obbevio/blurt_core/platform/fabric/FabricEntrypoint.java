/*
 * Runs at Fabric's common initialization, calling BlurtCore.records and then BlurtCore.init, in
 * that order.
 */
package com.obbevio.blurt_core.platform.fabric;

import com.obbevio.blurt_core.BlurtCore;

import net.fabricmc.api.ModInitializer;

/**
 * Fabric's common entrypoint.
 */
public class FabricEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        BlurtCore.records();
        BlurtCore.init();
    }
}
