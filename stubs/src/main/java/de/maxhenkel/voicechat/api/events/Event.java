package de.maxhenkel.voicechat.api.events;

/** Stand-in for Simple Voice Chat's event base. */
public interface Event {
}
