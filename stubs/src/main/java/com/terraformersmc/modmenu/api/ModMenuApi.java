package com.terraformersmc.modmenu.api;

/** Stand-in for ModMenu's entrypoint: the host's "modmenu" verb opens what the factory builds. */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
