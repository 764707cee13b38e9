// Stand-in for Simple Voice Chat's Event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
