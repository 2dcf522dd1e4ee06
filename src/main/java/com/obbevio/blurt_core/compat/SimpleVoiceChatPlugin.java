package com.obbevio.blurt_core.compat;

import com.obbevio.blurt_core.voice.ExternalAudio;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import org.slf4j.LoggerFactory;

/**
 * Listens to the Simple Voice Chat API so Blurt can hear the player's microphone.
 *
 * <p>Marks {@link ExternalAudio} as installed, tracks the voice chat connection and forwards
 * raw microphone audio to it.
 */
@ForgeVoicechatPlugin
public class SimpleVoiceChatPlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        // The plugin id, the same string used as the logger name in initialize.
        return "blurt_core";
    }

    @Override
    public void initialize(VoicechatApi api) {
        // Only set here, when Simple Voice Chat loads this plugin and calls initialize.
        ExternalAudio.installed = true;
        LoggerFactory.getLogger("blurt_core").info(
                "Simple Voice Chat found: Blurt listens to its microphone while it is connected");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // Runs on every connect and disconnect, so ExternalAudio.connected always holds the latest
        // connection state.
        registration.registerEvent(ClientVoicechatConnectionEvent.class,
                event -> ExternalAudio.connected = event.isConnected());

        // Every microphone frame, passed on as raw 48 kHz audio.
        registration.registerEvent(ClientSoundEvent.class,
                event -> ExternalAudio.push48k(event.getRawAudio()));
    }
}
