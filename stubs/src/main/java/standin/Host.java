package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableSource;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The stand-in game: an integrated server with its one local player and the client, run on one
 * thread. Verbs: {@code /…}, {@code console /…}, {@code join|leave|op NAME}, {@code tick [N]},
 * {@code wait SECONDS}, {@code press|hold|release KEY}, {@code lang CODE}, {@code screen},
 * {@code click LABEL}, {@code esc}, {@code hud}, {@code png FILE}, {@code modmenu},
 * {@code disconnect}, {@code say FILE.wav}, {@code voicechat connect|disconnect|say FILE.wav},
 * {@code tab ID}, {@code break X Y Z}, {@code use X Y Z}, {@code loot ID}, {@code quit}.
 */
public final class Host {
    private static final List<String> PRINTED = new ArrayList<>();
    private static MinecraftServer server;
    private static ServerPlayer local;
    private static CommandDispatcher<CommandSourceStack> dispatcher;
    private static VoiceChat voiceChat;
    private static boolean stopped;

    private Host() {}

    /** Boots once: every "main" entrypoint, then every "client" one, then the server and its player. */
    public static synchronized void boot() {
        if (server != null) return;
        FabricLoader loader = FabricLoader.getInstance();
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        if (loader.isModLoaded("voicechat")) {
            voiceChat = VoiceChat.start();
        }
        // No SERVER_STARTING or SERVER_STARTED event is fired here, though Fabric fires both while
        // the game's server starts.
        server = new MinecraftServer();
        dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext(),
                Commands.CommandSelection.INTEGRATED);
        local = join("Player");
        Minecraft.getInstance().player = new LocalPlayer();
    }

    public static ServerPlayer localPlayer() {
        return local;
    }

    public static CommandDispatcher<CommandSourceStack> dispatcher() {
        return dispatcher;
    }

    /** Prints a line (without § codes) and keeps it for {@link #take}. */
    public static void print(String line) {
        String plain = Font.plain(line);
        System.out.println(plain);
        synchronized (PRINTED) {
            PRINTED.add(plain);
        }
    }

    /** The lines printed since the last call. */
    public static List<String> take() {
        synchronized (PRINTED) {
            List<String> out = List.copyOf(PRINTED);
            PRINTED.clear();
            return out;
        }
    }

    /** A system message to a player: chat on this client for the local player. */
    public static void toPlayer(ServerPlayer player, String message) {
        if (player == local && Minecraft.getInstance().player != null) {
            print("[chat] " + message);
        } else {
            print("[to " + player.getName().getString() + "] " + message);
        }
    }

    /** Runs one action; false once the game has quit. */
    public static boolean exec(String line) {
        String[] w = line.split(" ", 2);
        String arg = w.length > 1 ? w[1].trim() : "";
        Minecraft mc = Minecraft.getInstance();
        try {
            switch (line.startsWith("/") ? "/" : w[0]) {
                case "/" -> command(local, line);
                case "console" -> command(null, arg);
                case "join" -> join(arg);
                case "leave" -> leave(player(arg));
                case "op" -> {
                    player(arg).setOpLevel(4);
                    print("[server] Made " + arg + " a server operator");
                }
                case "tick" -> ticks(arg.isEmpty() ? 1 : Integer.parseInt(arg), false);
                case "wait" -> ticks((int) Math.round(Double.parseDouble(arg) * 20), true);
                case "press" -> {
                    key(arg).setDown(true);
                    key(arg).setDown(false);
                }
                case "hold" -> key(arg).setDown(true);
                case "release" -> key(arg).setDown(false);
                case "lang" -> mc.options.languageCode = arg;
                case "screen" -> screen(mc.gui.screen());
                case "click" -> click(mc.gui.screen(), arg);
                case "esc" -> {
                    if (mc.gui.screen() != null) mc.gui.screen().onClose();
                }
                case "hud" -> frame(false).texts().forEach(t -> print("[hud] " + t));
                case "png" -> {
                    ImageIO.write(frame(true).image(), "png", new File(arg));
                    print("[png] " + arg);
                }
                case "modmenu" -> modMenu(mc);
                case "disconnect" -> disconnect(mc);
                case "say" -> {
                    if (!Microphones.say(wav(arg))) print("[mic] no live microphone is open");
                }
                case "voicechat" -> voiceChat(arg);
                case "tab" -> tab(arg);
                // Every break reports a stone block state and a null block entity, whatever stands
                // at the position, unlike the game, where Fabric passes the broken block's own
                // state and block entity.
                case "break" -> PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(local.level(), local, pos(arg),
                        new BlockState(Identifier.withDefaultNamespace("stone")), null);
                case "use" -> {
                    InteractionResult r = UseBlockCallback.EVENT.invoker().interact(local, local.level(),
                            InteractionHand.MAIN_HAND, new BlockHitResult(pos(arg)));
                    print("[world] use " + arg + ": " + r + (r == InteractionResult.PASS ? " (vanilla handles it)" : " (claimed)"));
                }
                case "loot" -> loot(Identifier.parse(arg));
                case "quit" -> {
                    if (!stopped) {
                        stopped = true;
                        // Only SERVER_STOPPED is fired; Fabric fires SERVER_STOPPING before it
                        // when the game's server shuts down.
                        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
                        print("[server] stopped");
                    }
                    return false;
                }
                default -> print("[error] unknown action: " + w[0]);
            }
        } catch (Exception e) {
            print("[error] " + e);
        }
        return true;
    }

    private static void command(ServerPlayer player, String line) {
        if (!line.startsWith("/")) {
            print("[error] a command starts with /");
            return;
        }
        try {
            int result = dispatcher.execute(line.substring(1), new CommandSourceStack(server, player));
            print("[result] " + result);
        } catch (CommandSyntaxException e) {
            print("[error] " + e.getMessage());
        }
    }

    private static ServerPlayer join(String name) {
        ServerPlayer p = new ServerPlayer(server.overworld(), name);
        server.getPlayerList().getPlayers().add(p);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(p),
                payload -> Network.toClient(p, payload), server);
        print("[server] " + name + " joined the game");
        return p;
    }

    private static void leave(ServerPlayer p) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ServerGamePacketListenerImpl(p), server);
        server.getPlayerList().getPlayers().remove(p);
        print("[server] " + p.getName().getString() + " left the game");
    }

    private static ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private static KeyMapping key(String name) {
        KeyMapping k = KeyMapping.ALL.get(name);
        if (k == null) throw new IllegalArgumentException("no key mapping " + name);
        return k;
    }

    /** Ticks the server, its levels and the client; in real time, 50 ms a tick. */
    public static void ticks(int n, boolean realTime) throws InterruptedException {
        long start = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            // Each tick fires only the END events; Fabric also fires the matching START server,
            // level and client tick events at the start of the game's ticks.
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            for (ServerLevel level : server.getAllLevels()) {
                ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(level);
            }
            mc.runTasks();
            if (mc.gui.screen() != null) mc.gui.screen().tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            if (realTime) {
                Thread.sleep(Math.max(0, (start + (i + 1) * 50_000_000L - System.nanoTime()) / 1_000_000));
            }
        }
    }

    /** Draws a frame: the HUD layers, then the open screen when withScreen. */
    public static GuiGraphicsExtractor frame(boolean withScreen) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(),
                mc.getWindow().getGuiScaledHeight());
        HudElementRegistry.ELEMENTS.values().forEach(e -> e.extractRenderState(g, runsNormally -> 0f));
        if (withScreen && mc.gui.screen() != null) {
            mc.gui.screen().extractRenderState(g, 0, 0, 0f);
        }
        return g;
    }

    private static void screen(Screen s) {
        if (s == null) {
            print("[screen] none");
            return;
        }
        print("[screen] " + s.getClass().getSimpleName() + ": " + s.getTitle().getString());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(s.width, s.height);
        s.extractRenderState(g, 0, 0, 0f);
        List<String> labels = s.buttons().stream().map(b -> b.getMessage().getString()).toList();
        g.texts().stream().filter(t -> !labels.contains(t.substring(t.indexOf(' ') + 1)))
                .forEach(t -> print("[text] " + t));
        s.buttons().forEach(b -> print("[button] " + b));
    }

    private static void click(Screen s, String label) {
        Button b = s == null ? null : s.buttons().stream()
                .filter(x -> x.getMessage().getString().startsWith(label)).findFirst().orElse(null);
        if (b == null) {
            print("[error] no button " + label);
        } else if (!b.active) {
            print("[error] button " + label + " is inactive");
        } else {
            b.onPress();
        }
    }

    private static void modMenu(Minecraft mc) {
        for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = api.getModConfigScreenFactory();
            if (factory != null) {
                mc.setScreen(factory.create(mc.gui.screen()));
                return;
            }
        }
        print("[modmenu] no config screen");
    }

    private static void disconnect(Minecraft mc) throws InterruptedException {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), mc);
        ticks(1, false);
        leave(local);
        mc.player = null;
        print("[client] disconnected");
    }

    private static void voiceChat(String arg) throws Exception {
        if (voiceChat == null) {
            print("[error] Simple Voice Chat is not installed (-Dstandin.voicechat=true)");
            return;
        }
        switch (arg.split(" ")[0]) {
            case "connect" -> voiceChat.connect(true);
            case "disconnect" -> voiceChat.connect(false);
            case "say" -> voiceChat.say(wav(arg.substring(4)));
            default -> print("[error] voicechat connect|disconnect|say FILE.wav");
        }
    }

    /** The samples of a 16 kHz mono 16-bit WAV file. */
    static short[] wav(String file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file.trim()))) {
            if (!in.getFormat().matches(Microphones.FORMAT)) {
                throw new IllegalArgumentException(file + " is not 16 kHz 16-bit mono little-endian: " + in.getFormat());
            }
            byte[] b = in.readAllBytes();
            short[] s = new short[b.length / 2];
            for (int i = 0; i < s.length; i++) s[i] = (short) ((b[2 * i] & 0xFF) | (b[2 * i + 1] << 8));
            return s;
        }
    }

    private static BlockPos pos(String xyz) {
        String[] p = xyz.split(" ");
        return new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    private static void tab(String id) {
        List<String> items = new ArrayList<>();
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.parse(id)))
                .invoker().modifyOutput(item -> items.add(String.valueOf(BuiltInRegistries.ITEM.getKey(item.asItem()))));
        print("[tab] " + id + ": " + items);
    }

    /** Loads a table: tables of the minecraft namespace are the game's own, others a data pack's. */
    private static void loot(Identifier id) {
        // Picks VANILLA or DATA_PACK by namespace alone and passes null registries, whereas Fabric
        // also reports MOD and REPLACED sources and hands listeners the registry lookup.
        LootTableSource source = id.namespace().equals("minecraft") ? LootTableSource.VANILLA : LootTableSource.DATA_PACK;
        LootTable.Builder table = new LootTable.Builder();
        LootTableEvents.MODIFY.invoker().modifyLootTable(ResourceKey.create(ResourceKey.createRegistryKey(
                Identifier.withDefaultNamespace("loot_table")), id), table, source, null);
        print("[loot] " + id + " (" + source + "): " + table.pools());
    }
}
