package standin;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Stand-in for Simple Voice Chat on the client: loads the "voicechat" entrypoints, follows the
 * connection, and sends the player's speech as 20 ms frames of 48 kHz audio.
 */
public final class VoiceChat implements VoicechatApi, EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private volatile boolean connected;

    /** Finds and starts the plugins, as the installed mod does. */
    public static VoiceChat start() {
        VoiceChat chat = new VoiceChat();
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(chat);
            plugin.registerEvents(chat);
            Host.print("[voicechat] plugin " + plugin.getPluginId() + " loaded");
        }
        return chat;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(e -> onEvent.accept((T) e));
    }

    private void fire(Class<?> type, Object event) {
        listeners.getOrDefault(type, List.of()).forEach(l -> l.accept(event));
    }

    public void connect(boolean on) {
        connected = on;
        fire(ClientVoicechatConnectionEvent.class, (ClientVoicechatConnectionEvent) () -> on);
        Host.print("[voicechat] " + (on ? "connected" : "disconnected"));
    }

    /** Sends 16 kHz speech as 48 kHz frames, in real time, from a thread of its own. */
    public void say(short[] samples16k) {
        if (!connected) {
            Host.print("[voicechat] not connected");
            return;
        }
        Thread t = new Thread(() -> {
            long start = System.nanoTime();
            for (int at = 0, n = 0; at < samples16k.length; at += 320, n++) {
                short[] frame = new short[960];
                // Speech is stretched to 48 kHz by repeating each 16 kHz sample three times,
                // whereas the installed mod captures 48 kHz audio from the microphone itself.
                for (int i = 0; i < 960 && at + i / 3 < samples16k.length; i++) {
                    frame[i] = samples16k[at + i / 3];
                }
                fire(ClientSoundEvent.class, (ClientSoundEvent) () -> frame);
                long due = start + (n + 1) * 20_000_000L;
                try {
                    Thread.sleep(Math.max(0, (due - System.nanoTime()) / 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "standin-voicechat");
        t.setDaemon(true);
        t.start();
    }
}
