package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for the game client: options, the open screen, the player, a font and a window. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** Null while no world is joined. */
    public LocalPlayer player;
    private final Window window = new Window(427, 240);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The game language, for translations. */
    public static String languageCode() {
        return INSTANCE.options.languageCode;
    }

    public Window getWindow() {
        return window;
    }

    /** Runs the task on the client thread, at the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The host's tick: runs the queued tasks. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
        }
    }

    /** Opens a screen (null closes it): the old one is removed, the new one initialised. */
    public void setScreen(Screen screen) {
        Screen old = gui.screen();
        if (old != null) {
            old.removed();
        }
        gui.show(screen);
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }
}
