package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

/** Stand-in for the game's GUI state: the open screen. */
public class Gui {
    private volatile Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Set by Minecraft.setScreen. */
    public void show(Screen screen) {
        this.screen = screen;
    }
}
