package de.maxhenkel.voicechat.api;

/** Stand-in for Simple Voice Chat's API handle; the plugin here calls nothing on it. */
public interface VoicechatApi {
}
