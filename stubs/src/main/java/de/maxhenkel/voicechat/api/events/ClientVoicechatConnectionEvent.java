package de.maxhenkel.voicechat.api.events;

/** Stand-in for Simple Voice Chat's connection event. */
public interface ClientVoicechatConnectionEvent extends Event {
    boolean isConnected();
}
