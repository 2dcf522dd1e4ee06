package com.obbevio.blurt_example;

import com.mojang.blaze3d.platform.InputConstants;
import com.obbevio.blurt_core.client.MicrophoneScreen;
import com.obbevio.blurt_core.platform.ClientPlatform;
import com.obbevio.blurt_core.voice.Voice;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;

import net.fabricmc.api.ClientModInitializer;

/** The example's client side: one call of each ClientPlatform member, and a Voice listener. */
public class ExampleClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientPlatform c = ClientPlatform.I;
        c.entityRenderer(() -> ExampleMod.echo, EntityRenderer::new);
        c.hudLayer(ExampleMod.id("hello"), (graphics, delta) ->
                graphics.text(Minecraft.getInstance().font, "Example HUD", 6, 6, 0xFFFFFF55, true));
        KeyMapping hello = new KeyMapping("key.blurt_example.hello", InputConstants.Type.KEYBOARD, 72,
                KeyMapping.Category.register(ExampleMod.id("main")));
        c.registerKey(hello);
        int[] ticks = new int[1];
        c.onClientTickEnd(() -> {
            if (ticks[0]++ == 0) ExampleMod.say("client tick end");
            while (hello.consumeClick()) {
                boolean open = c.serverHasChannel(ExampleMod.Ping.TYPE);
                ExampleMod.say("hello pressed; server takes ping: " + open);
                if (open) c.sendToServer(new ExampleMod.Ping("hello"));
            }
        });
        c.onWorldLeave(() -> ExampleMod.say("left the world"));
        c.receivePacket(ExampleMod.Pong.TYPE, pong -> ExampleMod.say("client got " + pong));
        c.settingsScreen(parent -> {
            ExampleMod.say("settings screen asked, parent " + parent);
            return new MicrophoneScreen(parent);
        });
        Voice.get().listen(ExampleMod.ID, "en", List.of(), Voice.Mode.OPEN,
                u -> ExampleMod.say("heard \"" + u.text() + "\" at " + Math.round(u.db()) + " dB"));
    }
}
