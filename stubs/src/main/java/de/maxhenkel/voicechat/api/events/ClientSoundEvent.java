package de.maxhenkel.voicechat.api.events;

/** Stand-in for Simple Voice Chat's microphone frame event: 20 ms of 48 kHz mono audio. */
public interface ClientSoundEvent extends Event {
    short[] getRawAudio();
}
