/*
 * Gives ModMenu the settings-screen factory stored in FabricClientPlatform.settingsScreen, or null
 * while none is set.
 */
package com.obbevio.blurt_core.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Reading the volatile field once keeps the check and the return consistent.
        Function<Screen, Screen> factory = FabricClientPlatform.settingsScreen;
        if (factory == null) return null;
        return factory::apply;
    }
}
