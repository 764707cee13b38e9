// Stand-in for Simple Voice Chat's Bukkit service: a registered plug-in gets its events registered, then the server-started event.
package de.maxhenkel.voicechat.api;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;

public class BukkitVoicechatService {
    private final VoicechatServerApi api;

    public BukkitVoicechatService(File recordingFolder) {
        this.api = new VoicechatServerApi(recordingFolder);
    }

    @SuppressWarnings("unchecked")
    public void registerPlugin(VoicechatPlugin plugin) {
        Map<Class<?>, Consumer<Event>> handlers = new HashMap<>();
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
                handlers.put(eventClass, (Consumer<Event>) onEvent);
            }
        });
        // Fires the started event inside registerPlugin itself, whereas Simple Voice Chat sends it
        // when its voice server starts.
        Consumer<Event> started = handlers.get(VoicechatServerStartedEvent.class);
        if (started != null) {
            started.accept(new VoicechatServerStartedEvent(api));
        }
    }
}
